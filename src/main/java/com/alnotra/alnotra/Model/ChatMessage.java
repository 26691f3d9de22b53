/*
 * Represents one chat line: its type from the MESSAGE_TYPE constants, text or a file attachment, a
 * timestamp, an icon URL, and flags for translation, deletion and modification. Five constructors
 * cover text or attachment messages, each with or without a JSONObject whose temp_id and flags are
 * read, plus a translation line that carries translated and source text. After construction only
 * the text, the translated flag, the temp id and the delete and modify flags change, through
 * setters.
 */
package com.alnotra.alnotra.Model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Date;

import org.json.JSONObject;

public class ChatMessage {

	public static final int MESSAGE_TYPE_SYSTEM = 0;

	public static final int MESSAGE_TYPE_SELF = 1;

	public static final int MESSAGE_TYPE_TEACHER = 2;
	
	public static final int MESSAGE_TYPE_SPEECH = 4;
	
	public static final int MESSAGE_TYPE_FILE_STUDENT = 5;
	
	public static final int MESSAGE_TYPE_FILE_TEACHER = 6;

	public static final int MESSAGE_TYPE_AI_SPEECH = 7;


	/**
	 * Null only for messages from the three-argument translation constructor, which sets no date
	 * or icon.
	 */
	@Nullable
	private Date mDate;

	@Nullable
	private String mIconImageUrl;

	@Nullable
	private String mMessage;

	@Nullable
	private String mSrcMessage;

	private int mMessageType;

	private boolean mIsTranslated;

	/**
	 * True only for the three-argument constructor. isTranslated is a separate flag that starts
	 * false and changes only through setTranslated.
	 */
	private boolean mIsTranslateMessage;

	/**
	 * Null unless set by a JSONObject constructor or setTempId. Those constructors store an empty
	 * string when temp_id is absent.
	 */
	@Nullable
	private String mTempId;
	
	private boolean mIsDeleteChat;
	
	private boolean mIsModifiedChat;
	
	@Nullable
	private ChatAttachment mChatAttachment;
	
	public ChatMessage(int messageType, @Nullable String message, @NonNull Date date, @NonNull String iconImageUrl) {
		mMessageType = messageType;
		mMessage = message;
		mDate = date;
		mIconImageUrl = iconImageUrl;
		mIsTranslateMessage = false;
	}
	
	public ChatMessage(int messageType, @Nullable ChatAttachment chatAttachment, @NonNull Date date, @NonNull String iconImageUrl) {
		mMessageType = messageType;
		mChatAttachment = chatAttachment;
		mDate = date;
		mIconImageUrl = iconImageUrl;
		mIsTranslateMessage = false;
	}

	public ChatMessage(int messageType, @Nullable String message, @Nullable String srcMessage) {
		mMessageType = messageType;
		mMessage = message;
		mSrcMessage = srcMessage;
		mIsTranslateMessage = true;
	}
	
	public ChatMessage(int messageType, @Nullable ChatAttachment chatAttachment, @NonNull Date date, @NonNull String iconImageUrl, @NonNull JSONObject data) {
		// This constructor reads only temp_id and delete_chat from data, defaulting them to an
		// empty string and false.
		mTempId = data.optString("temp_id", "");
		
		mIsDeleteChat = data.optBoolean("delete_chat", false);
		
		mMessageType = messageType;
		mChatAttachment = chatAttachment;
		mDate = date;
		mIconImageUrl = iconImageUrl;
		mIsTranslateMessage = false;
	}

	public ChatMessage(int messageType, @Nullable String message, @NonNull Date date, @NonNull String iconImageUrl, @NonNull JSONObject data) {
		mMessageType = messageType;
		mMessage = message;
		mDate = date;
		mIconImageUrl = iconImageUrl;
		mIsTranslateMessage = false;

		// Also reads modified_chat, and each missing key falls back to an empty string or false.
		mTempId = data.optString("temp_id", "");
		mIsDeleteChat = data.optBoolean("delete_chat", false);
		mIsModifiedChat = data.optBoolean("modified_chat", false);
	}

	@Nullable
	public Date getDate() {
		return mDate;
	}

	@Nullable
	public String getIconImageUrl() {
		return mIconImageUrl;
	}

	@Nullable
	public String getMessage() {
		return mMessage;
	}

	public void setMessage(@Nullable String message) {
		mMessage = message;
	}

	public int getMessageType() {
		return mMessageType;
	}

	public boolean isTranslateMessage() {
		return mIsTranslateMessage;
	}

	@Nullable
	public String getSrcMessage() {
		return mSrcMessage;
	}

	public boolean isTranslated() {
		return mIsTranslated;
	}

	public void setTranslated(boolean isTranslated) {
		mIsTranslated = isTranslated;
	}

	@Nullable
	public String getTempId() {
		return mTempId;
	}

	public void setTempId(@Nullable String tempId) {
		mTempId = tempId;
	}

	public boolean isDeleteChat() {
		return mIsDeleteChat;
	}

	public void setIsDeleteChat(boolean isDeleteChat) {
		mIsDeleteChat = isDeleteChat;
	}
	
	public boolean isModifiedChat() {
		return mIsModifiedChat;
	}

	public void setIsModifiedChat(boolean isModifiedChat) {
		mIsModifiedChat = isModifiedChat;
	}
	
	@Nullable
	public ChatAttachment getChatAttachment() {
		return mChatAttachment;
	}
}
