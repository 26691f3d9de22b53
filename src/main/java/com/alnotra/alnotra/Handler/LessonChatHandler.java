package com.alnotra.alnotra.Handler;

import android.app.Activity;
import android.text.Html;
import android.view.Gravity;
import android.widget.Toast;

import com.alnotra.alnotra.DataManager.LessonDataManager;
import com.alnotra.alnotra.Model.ChatAttachment;
import com.alnotra.alnotra.Model.ChatMessage;
import com.alnotra.alnotra.SingletonCommon;
import com.alnotra.alnotra.Util.FileAttachmentUtils;

import java.util.Date;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONObject;

/**
 * Adds system, teacher and own messages to the lesson chat kept in LessonDataManager and asks the
 * lesson screen to reload its chat lists. A message from anyone but the student also shows as a
 * toast while the chat page is not on screen.
 */
public class LessonChatHandler extends LessonHandler {

    /**
     * Distance in pixels of the toast from the bottom of the screen. The lesson screens set it to
     * sit above the bottom menu of the page shown.
     */
    private static int sToastMargin = 0;

    public LessonChatHandler(Activity activity) {
        super(activity);
    }

    public static void setToastMargin(int margin) {
        sToastMargin = margin;
    }

    public void addChatMessage(String message, String iconImageUrl, int messageType) {
        addChatMessage(message, iconImageUrl, messageType, false);
    }

    /**
     * isNotNotify true adds the message without a toast, as for the lesson requests at the start.
     */
    public void addChatMessage(String message, String iconImageUrl, int messageType, boolean isNotNotify) {
        addMessage(new ChatMessage(messageType, message, new Date(), iconImageUrl), message, isNotNotify);
    }

    /**
     * A message from the teacher. params is the socket message's "params" (temp id and flags). For
     * a file message the text is the file's url, and the toast shows its name.
     */
    public void addChatMessage(String message, JSONObject params, String iconImageUrl, int messageType) {
        if (messageType == ChatMessage.MESSAGE_TYPE_FILE_TEACHER) {
            String fileName = FileAttachmentUtils.getAttachmentFileNameFromURL(FilenameUtils.getName(message));
            ChatAttachment chatAttachment = new ChatAttachment(message, fileName, FilenameUtils.getExtension(fileName));
            addMessage(new ChatMessage(messageType, chatAttachment, new Date(), iconImageUrl, params), fileName, false);
        } else {
            addMessage(new ChatMessage(messageType, message, new Date(), iconImageUrl, params), message, false);
        }
    }

    private void addMessage(ChatMessage chatMessage, final String toastText, boolean isNotNotify) {
        LessonDataManager.getInstance().addChatMessageList(chatMessage);
        if (mUpdateActivityInterface != null) {
            mUpdateActivityInterface.updateChatList(true);
        }

        final int messageType = chatMessage.getMessageType();
        final Activity activity = SingletonCommon.activity;
        if (isNotNotify || SingletonCommon.isLessonChatFragment || activity == null
                || messageType == ChatMessage.MESSAGE_TYPE_SELF || messageType == ChatMessage.MESSAGE_TYPE_FILE_STUDENT
                || toastText == null || toastText.isEmpty()) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (activity.isFinishing()) {
                    return;
                }
                // Textbook messages carry a link tag; the toast shows its plain text.
                Toast toast = Toast.makeText(activity, Html.fromHtml(toastText), Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, sToastMargin);
                toast.show();
            }
        });
    }
}
