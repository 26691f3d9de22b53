/*
 * Holds a chat file attachment: its URL, file name, optional extension, and a temporary id. Only
 * the four-argument constructor sets the temporary id, so with the three-argument one getTempId
 * returns null.
 */
package com.alnotra.alnotra.Model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class ChatAttachment {

	@Nullable
	private String mTempId;
	
	@NonNull
	private String mFileName;

	@Nullable
	private String mFileExtension;

	@NonNull
	private String mFileUrl;

	public ChatAttachment(@NonNull String tempId, @NonNull String fileUrl, @NonNull String fileName, @Nullable String fileExtension) {
		mTempId = tempId;
		mFileName = fileName;
		mFileExtension = fileExtension;
		mFileUrl = fileUrl;
	}
	
	public ChatAttachment(@NonNull String fileUrl, @NonNull String fileName, @Nullable String fileExtension) {
		mFileName = fileName;
		mFileExtension = fileExtension;
		mFileUrl = fileUrl;
	}

	@NonNull
	public String getFileName() {
		return mFileName;
	}

	@Nullable
	public String getFileExtension() {
		return mFileExtension;
	}

	@NonNull
	public String getFileUrl() {
		return mFileUrl;
	}
	
	@Nullable
	public String getTempId() {
		return mTempId;
	}
}
