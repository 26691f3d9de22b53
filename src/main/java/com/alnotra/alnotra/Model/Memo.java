/*
 * Holds one memo read from the "memos" array of a server response, with its author names, text,
 * and created and modified times. createMemoList writes each instance's fields directly, reading a
 * key only when it is present and not JSON null, and then derives whether the memo came from a
 * teacher's message. Setters let callers change the text, both flags and the modified time
 * afterwards.
 */
package com.alnotra.alnotra.Model;

import com.alnotra.alnotra.Util.AppDateUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class Memo implements Serializable {

	/**
	 * Filled from the "lesson_id" key.
	 */
	private int mId;
	private String mUserName;
	private String mTeacherName;
	private Date mCreatedAt;
	private String mText;
	private boolean mIsKeepMemo;
	private boolean mIsFromTeacherMsg;
	private Date mModifiedAt;
	/**
	 * mIsKeepMemo: メモはKeepNote上にあるか（書き込み可能かどうか）
	 * mIsFromTeacherMsg: 講師からのメッセージからメモされたかどうか
	 */

	public int getId() {
		return mId;
	}

	public String getUserName() {
		return mUserName;
	}

	public String getTeacherName() {
		return mTeacherName;
	}

	public Date getCreatedAt() {
		return mCreatedAt;
	}

	public String getText() {
		return mText;
	}

	public void setText(String text){mText = text; }

	public boolean isKeepMemo() {
		return mIsKeepMemo;
	}

	public void setIsKeepMemo(boolean isKeepMemo) {
		mIsKeepMemo = isKeepMemo;
	}

	public boolean isFromTeacherMsg() {
		return mIsFromTeacherMsg;
	}

	public void setIsFromTeacherMsg(boolean isFromTeacherMsg) {
		mIsFromTeacherMsg = isFromTeacherMsg;
	}

	public Date getModifiedAt() {
		return mModifiedAt;
	}

	public void setModifiedAt(Date modifiedAt) {
		mModifiedAt = modifiedAt;
	}

	/**
	 * Returns an empty list when "memos" is missing; JSON null entries are skipped, so the list
	 * can be shorter than the array.
	 */
	public static ArrayList<Memo> createMemoList(JSONObject jsonObject) {
		ArrayList<Memo> memoList = new ArrayList<>();
		JSONArray memoArray = jsonObject.optJSONArray("memos");

		if (memoArray == null) {
			return memoList;
		}

		for(int i=0; i < memoArray.length(); i++) {

			if (memoArray.isNull(i)) continue;
			JSONObject jsonItem = memoArray.optJSONObject(i);
			Memo memo = new Memo();

			memo.mId = jsonItem.optInt("lesson_id");
			// Keys that are missing or JSON null leave their field at its default: null for
			// strings and dates, false for the keep flag.
			if (!jsonItem.isNull("user")) {
				memo.mUserName = jsonItem.optString("user");
			}

			if (!jsonItem.isNull("teacher")) {
				memo.mTeacherName = jsonItem.optString("teacher");
			}

			if (!jsonItem.isNull("created")) {
				memo.mCreatedAt = AppDateUtils.getDateFromString(jsonItem.optString("created"));
			}

			if (!jsonItem.isNull("text")) {
				memo.mText = jsonItem.optString("text");
			}

			if (!jsonItem.isNull("keep_memo")) {
				memo.mIsKeepMemo = jsonItem.optBoolean("keep_memo", false);
			}

			if (!jsonItem.isNull("modified")) {
				memo.mModifiedAt = AppDateUtils.getDateFromString(jsonItem.optString("modified"));
			}

			// Counted as from a teacher message when it has a non-empty teacher name and is not on
			// the keep note; for example teacher "X" with keep_memo false gives true, while
			// keep_memo true leaves it false.
			if (memo.mTeacherName != null && !memo.mTeacherName.isEmpty() && !memo.mIsKeepMemo) {
				memo.mIsFromTeacherMsg = true;
			}

			memoList.add(memo);
		}

		return memoList;
	}
}
