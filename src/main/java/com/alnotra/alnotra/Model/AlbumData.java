/*
 * Models one album entry for a teacher, either an image URL or a YouTube entry that also carries a
 * tag, and builds a teacher's list of entries. createAlbumListTeacher puts the video entry first,
 * then each album image URL in order, and falls back to the icon alone when nothing else was
 * added. Avatar teachers always get just the icon.
 */
package com.alnotra.alnotra.Model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;

public class AlbumData {

	public static enum Type {
		Image, Youtube
	}

	private Type mType;

	private String mImageUrl;

	@Nullable
	private String mYoutubeTag;

	/**
	 * getType records which constructor built the entry, and Image entries leave mYoutubeTag null,
	 * so getYoutubeTag is non-null only for Youtube entries.
	 */
	public AlbumData(@NonNull String imageUrl) {
		mType = Type.Image;
		mImageUrl = imageUrl;
	}

	public AlbumData(@NonNull String youtubeTag, @NonNull String imageUrl) {
		mType = Type.Youtube;
		mYoutubeTag = youtubeTag;
		mImageUrl = imageUrl;
	}

	public Type getType() {
		return mType;
	}

	@Nullable
	public String getYoutubeTag() {
		return mYoutubeTag;
	}

	public String getImageUrl() {
		return mImageUrl;
	}

	/**
	 * アルバムデータを含むリストを生成する
	 * 
	 * @param teacher
	 *            AlbumData を生成するための情報
	 * @return 先生のアルバムデータリスト
	 */
	@NonNull
	public static ArrayList<AlbumData> createAlbumListTeacher(@NonNull Teacher teacher) {
		ArrayList<AlbumData> albums = new ArrayList<AlbumData>();

		if(teacher.isAvatar()) {
			//アバターの場合
			AlbumData album = new AlbumData(teacher.getIconImageUrl());
			albums.add(album);
		} else {
			// 動画あり
			if(teacher.hasVideo()) {
				AlbumData album = new AlbumData(teacher.getYoutubeTag(), teacher.getYoutubeTag());
				albums.add(album);
			}
			// 画像
			if(null != teacher.getAlbumImageUrls()) {
				for(String url : teacher.getAlbumImageUrls()) {
					AlbumData album = new AlbumData(url);
					albums.add(album);
				}
			}
			//ヘッダーアイコンのみというケースがありうる
			if(albums.isEmpty()) {
				AlbumData album = new AlbumData(teacher.getIconImageUrl());
				albums.add(album);
			}
		}
		return albums;
	}
}
