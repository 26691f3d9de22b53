/*
 * Represents one teacher message tied to a lesson, read from the "messages" array of a server
 * response. createMessageList fills each instance, keeps the message body as a raw JSON string,
 * and parses that string once to pick out a textbook title. Afterwards only setRead changes state,
 * marking the message read locally.
 */
package com.alnotra.alnotra.Model;

import com.alnotra.alnotra.Util.AppDateUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Message implements Serializable {
	private String mChatHash;
	private Teacher mTeacher;
	private Date mCreatedAt;
	private String mMessageJsonString;
	private String mTextBookTitle;
	private String mLessonNumber;
	private boolean mIsRead;
	private int mLessonId;
	private boolean mIsBlocked;

	public String getChatHash () {
		return mChatHash;
	}

	public String getLessonNumber () {
		return mLessonNumber;
	}

	public Date getCreatedAt () {
		return mCreatedAt;
	}

	public int getLessonId() {
		return mLessonId;
	}

	public String getMessageJsonString() {
		return mMessageJsonString;
	}

	public Teacher getTeacher() {
		return mTeacher;
	}


	public String getTextBookTitle() {
		return mTextBookTitle;
	}

	public boolean isRead() {
		return mIsRead;
	}

	public void setRead() {
		mIsRead = true;
	}

	public boolean isBlocked() {
		return mIsBlocked;
	}

	/**
	 * Returns an empty list when "messages" is missing; JSON null entries are skipped.
	 */
	public static ArrayList<Message> createMessageList(JSONObject jsonObject) {
		ArrayList<Message> messageList = new ArrayList<>();
		JSONArray messages = jsonObject.optJSONArray("messages");

		if (messages == null) {
			return messageList;
		}


		for(int i=0; i < messages.length(); i++) {

			if (messages.isNull(i)) continue;
			JSONObject jsonItem = messages.optJSONObject(i);
			Message message = new Message();
			message.mLessonId           = jsonItem.optInt("lesson_id");
			message.mTeacher            = Teacher.createTeacherFromMinimumData(jsonItem);
			message.mCreatedAt          = AppDateUtils.getDateFromString(jsonItem.optString("created_date"));
			// The body stays a JSON string; a missing "todays_lesson" gives "", which the parse
			// below rejects.
			message.mMessageJsonString  = jsonItem.optString("todays_lesson");
			message.mChatHash           = jsonItem.optString("chathash");
			// A missing "is_read" reads as false, meaning unread.
			message.mIsRead             = jsonItem.optBoolean("is_read");
			message.mIsBlocked          = jsonItem.optInt("blocked_by_teacher_flg", 0) == 1;
			if (!jsonItem.isNull("lesson_number")) {
				message.mLessonNumber = jsonItem.optString("lesson_number");
			}

			// The title comes from the first present key in this order: message_5 (first array
			// element), message_13, message_12, message_14, message_20 (first array element); with
			// none present it is "".
			try {
				JSONObject messageJson = new JSONObject(message.mMessageJsonString);
				if (!messageJson.isNull("message_5")) {
					message.mTextBookTitle = messageJson.getJSONArray("message_5").getString(0);
				} else if (!messageJson.isNull("message_13")) {
					message.mTextBookTitle = messageJson.getString("message_13");
				} else if (!messageJson.isNull("message_12")) {
					message.mTextBookTitle = messageJson.getString("message_12");
				} else if (!messageJson.isNull("message_14")) {
					message.mTextBookTitle = messageJson.getString("message_14");
				} else if (!messageJson.isNull("message_20")) {
					message.mTextBookTitle = messageJson.getJSONArray("message_20").getString(0);
				} else {
					message.mTextBookTitle = "";
				}


			} catch (JSONException e) {
				// A body that is not a JSON object, a key holding the wrong type, or an empty
				// array ends here and leaves the title "".
				e.printStackTrace();
				message.mTextBookTitle = "";
			}

			messageList.add(message);
		}

		return messageList;
	}

}
