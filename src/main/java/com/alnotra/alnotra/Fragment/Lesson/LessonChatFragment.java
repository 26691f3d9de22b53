/*
 * Shows the lesson chat as a list and sends the student's text messages, file attachments and
 * speech results into it. Outgoing messages are written into the static JSON objects on
 * SingletonCommon and emitted on its socket as "room.generalCommand". They are then added to the
 * shared LessonDataManager chat list, which the inner ChatAdapter renders with one row layout per
 * message type. After each change the list is refreshed through LessonActivity.updateChatList when
 * the host is a LessonActivity, and through reloadChatData otherwise. Text entry happens in a
 * separate activity started by openKeyboard and handled in onActivityResult, while speech states
 * arrive through the LessonChatCallback methods; list padding and scrolling follow the keyboard
 * height and whether the old-style layout is in use.
 */
package com.alnotra.alnotra.Fragment.Lesson;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.alnotra.alnotra.Activity.Lesson.LessonActivity;
import com.alnotra.alnotra.Activity.Lesson.LessonChatFileActivity;
import com.alnotra.alnotra.Activity.Lesson.LessonMenu.LessonMenuInputMessageActivity;
import com.alnotra.alnotra.DataManager.LessonDataManager;
import com.alnotra.alnotra.DataManager.UserDataManager;
import com.alnotra.alnotra.Dialog.SelectDialogBuilder;
import com.alnotra.alnotra.Model.ChatAttachment;
import com.alnotra.alnotra.Model.ChatMessage;
import com.alnotra.alnotra.Network.AsyncTask.FileAttachmentUploadTask;
import com.alnotra.alnotra.Network.NetworkHelper;
import com.alnotra.alnotra.R;
import com.alnotra.alnotra.SingletonCommon;
import com.alnotra.alnotra.Util.AppDateUtils;
import com.alnotra.alnotra.Util.DebugLog;
import com.alnotra.alnotra.Util.FileAttachmentUtils;
import com.alnotra.alnotra.Util.MutableLinkMovementMethod;
import com.alnotra.alnotra.Util.ScreenUtils;
import com.alnotra.alnotra.Util.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself with LessonActivity as its chat callback in onCreateView, so the activity can
 * push reloads, scroll positions, keyboard heights and speech events into it.
 */
public class LessonChatFragment extends LessonBaseFragment implements LessonActivity.LessonChatCallback {
    // def
    public interface LessonMenuInputCallback {
        /**
         * Lets the host close the keyboard; the instance comes from the attached context or from
         * setLessonMenuInputCallback.
         */
        void closeKeyboardInterface();
    }
    /**
     * Message type codes stored in ChatMessage and returned directly by
     * ChatAdapter.getItemViewType, so each code must stay within 0 to 7 to match getViewTypeCount;
     * code 3 is not defined here.
     */
    private final static int CHAT_TYPE_SYSTEM = 0;
    private final static int CHAT_TYPE_STUDENT = 1;
    private final static int CHAT_TYPE_TEACHER = 2;
    private final static int CHAT_TYPE_SPEECH = 4;
    private final static int CHAT_TYPE_STUDENT_FILE = 5;
    private final static int CHAT_TYPE_TEACHER_FILE = 6;
    private final static int CHAT_TYPE_SPEECH_AI = 7;

    /**
     * Request code that ties the input activity's result back to onActivityResult.
     */
    private final static int REQUEST_INPUT_MESSAGE = 101;

    /**
     * Used by translateMessage to request translations of chat messages.
     */
    private NetworkHelper mNetworkHelper;

    // data
    private LessonDataManager mLessonDataManager;
    /**
     * Supplies the student's icon URL once isFetchedUser reports the user as loaded.
     */
    private UserDataManager mUserDataManager;

    /**
     * Created in onCreateView; scrollToBottom and translateMessage read its count and items, so it
     * must exist before setKeyboardHeight is first called.
     */
    private ChatAdapter mAdapter;

    /**
     * Holds the last non-empty text returned by the input activity.
     */
    private String mSendMessage;
    /**
     * True from openKeyboard until the input activity's result arrives.
     */
    private boolean mIsInputtingChatMessage;
    /**
     * Snapshot taken in openKeyboard of whether the bottom menu should come back when input ends;
     * onActivityResult reads it.
     */
    private boolean mShowBottomMenu;

    // UI
    private TextView mTextToSpeechMessage;
    /**
     * Shows the processing text chosen by speechProcess; it is hidden again when a speech result
     * is sent or the indicators are hidden.
     */
    private TextView mTextToSpeechProcessMessage;
    /**
     * Indicator shown while voice is being recognized; hidden when processing starts or on error.
     */
    private LinearLayout mTextToSpeechIndicator;
    private LinearLayout mSpeechPanel;
    private ListView mListView;
    /**
     * Button that opens text input. It may be absent from the inflated layout, so onCreateView,
     * openKeyboard and onActivityResult check it for null, while the speech methods use it
     * directly.
     */
    private View mOpenButton;
    private LessonMenuInputCallback mLessonMenuInputCallback;
    /**
     * True when the old-style layouts are used; read from the "is_old_style" argument and forced
     * true by updateListViewPaddingForOldStyle. It picks the row layouts and the default bottom
     * padding, and decides whether the bottom menu is restored in landscape.
     */
    private boolean mIsOldLayout;

    /**
     * Builds the view, connects chat through the shared singleton and wires the list to a new
     * ChatAdapter.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        if( args != null ){
            mIsOldLayout = args.getBoolean("is_old_style", false);
        }
        else{
            mIsOldLayout = false;
        }
        // Both layouts are read with the same view ids below, so each must provide them or accept
        // a null result.
        View v = mIsOldLayout ? inflater.inflate(R.layout.fragment_lesson_chat_old_style, container, false) :
                inflater.inflate(R.layout.fragment_lesson_chat, container, false);

        mIsInputtingChatMessage = false;

        mNetworkHelper = new NetworkHelper(getActivity());

        mLessonDataManager = LessonDataManager.getInstance();
        mUserDataManager = UserDataManager.getInstance();

        // The context is set on the singleton before connectChat is called, and the activity is
        // set after it.
        mSingletonCommon.setContext(getActivity());
        mSingletonCommon.connectChat();
        mSingletonCommon.setActivity(getActivity());

        if(getActivity() instanceof LessonActivity)
            ((LessonActivity) getActivity()).setLessonChatCallback(this);

        mSpeechPanel = v.findViewById(R.id.text_to_speech_panel);
        mListView = v.findViewById(R.id.listView);
        mOpenButton = v.findViewById(R.id.chat_button_open);
        mTextToSpeechMessage = v.findViewById(R.id.text_to_speech_textView);
        mTextToSpeechProcessMessage = v.findViewById(R.id.text_to_speech_process_textView);
        mTextToSpeechIndicator = v.findViewById(R.id.text_to_speech_current);

        if( mOpenButton != null ) {
            mOpenButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openKeyboard();
                }
            });
        }

        mAdapter = new ChatAdapter(getActivity());

        mListView.setAdapter(mAdapter);
        // Called after the adapter is attached, because it sets the default bottom padding and
        // queues a scroll to the last row, and both steps need mListView and mAdapter.
        setKeyboardHeight(0);

        return v;
    }

    /**
     * Stops any chat audio LessonActivity is playing when the fragment stops; the cast expects the
     * host to be a LessonActivity.
     */
    @Override
    public void onStop(){
        super.onStop();
        ((LessonActivity)getActivity()).stopAudio();
    }

    /**
     * Used by the old-style parent to reserve room for the video: it marks the layout as old-style
     * and pads the list bottom by videoModeHeight, where 0 gives no padding in old style.
     */
    public void updateListViewPaddingForOldStyle(int videoModeHeight){
        mIsOldLayout = true;
        setKeyboardHeight(videoModeHeight);
    }

    /**
     * Refreshes the list only when the data manager, its chat list and the adapter all exist and
     * an activity is attached; otherwise the call does nothing.
     */
    @Override
    public void reloadChatData(final boolean scroll){
        DebugLog.d("reloadChatData: LessonChatFragment / scroll: " + scroll);

        if (mLessonDataManager != null &&
                mLessonDataManager.getChatMessageList() != null &&
                mAdapter != null) {
            if (getActivity() != null) {
                // Adapter and list view changes must happen on the UI thread, so the refresh is
                // posted there and the method can be called from any thread.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mAdapter.notifyDataSetChanged();
                        mListView.invalidateViews();

                        // Resetting the keyboard height to 0 restores the default padding and
                        // schedules a scroll to the last row; a non-scrolling reload keeps the
                        // current position.
                        if (scroll) {
                            setKeyboardHeight(0);
                        }
                    }
                });
            }
        }
    }

    /**
     * Sends one file in two phases. It first adds a placeholder message whose attachment URL is
     * empty, which ChatAdapter draws with a loading icon, and refreshes the list. The upload task
     * then runs. On success the returned path is announced on the socket and a message with the
     * final URL is passed to loadChatAttachment; on error the placeholder is passed back and an
     * error dialog is shown. Both messages use the same uniqueID, date, file name and extension,
     * so they describe the same attachment.
     */
    private void sendFile(final Uri uri, final int messageType){
        final Date sendDate = new Date();
        final String fileName = FileAttachmentUtils.getAttachmentFileName(getContext(), uri);
        final String fileExtension = FileAttachmentUtils.getMimeTypeExtension(getContext(), uri);
        // Random id shared by the placeholder and the final attachment.
        final String uniqueID = UUID.randomUUID().toString();
        final ChatAttachment chatAttachment = new ChatAttachment(
                uniqueID,
                "",
                fileName,
                fileExtension
        );
        final ChatMessage uploadingMsg = new ChatMessage(messageType, chatAttachment, sendDate, mSingletonCommon.stud_image);

        FileAttachmentUploadTask fileAttachmentUploadTask = new FileAttachmentUploadTask(
                getContext(),
                uri,
                fileName,
                new NetworkHelper.NetworkCallback() {
                    @Override
                    public void finish(JSONObject data) {
                        // Builds {"file":["path"]} as the chat message text. url is a one-element
                        // array so it can be wrapped in a JSONArray here and later rewritten with
                        // the https prefix inside the callback.
                        JSONObject file = new JSONObject();
                        final String[] url = new String[1];
                        String copiedFile;
                        try {
                            // Example: a "file" value of ["uploads\/a b.png"] becomes uploads/a
                            // b.png after trimFileUrl removes the backslashes, quotes and square
                            // brackets.
                            url[0] = trimFileUrl(data.getString("file"));

                            file.put("file", new JSONArray(url));

                            // org.json escapes '/' as "\/" in toString, so every backslash is
                            // stripped: {"file":["uploads\/a.png"]} is sent as
                            // {"file":["uploads/a.png"]}. A JSONException returns here, before
                            // anything is emitted or the placeholder is replaced.
                            copiedFile = file.toString().replaceAll("\\\\", "");
                        } catch (JSONException e) {
                            e.printStackTrace();
                            return;
                        }

                        try {
                            // These shared static objects are also filled by sendChat. conf stores
                            // a reference to paramsInfo, and paramsInfo stores one to
                            // connectConfig, so the puts made afterwards still appear inside conf.
                            // The memberType "student_file" marks the message as an attachment.
                            SingletonCommon.conf.put("chatHash", mSingletonCommon.chatHash);
                            SingletonCommon.conf.put("params", SingletonCommon.paramsInfo);
                            SingletonCommon.connectConfig.put("memberType", "student_file");
                            SingletonCommon.paramsInfo.put("info", SingletonCommon.connectConfig);
                            SingletonCommon.paramsInfo.put("message", copiedFile);

                            SingletonCommon.sendMessage.put("command", "sendChat");
                            SingletonCommon.sendMessage.put("content", SingletonCommon.conf);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // Without a socket nothing is emitted, but the local message is still
                        // updated below.
                        if(mSingletonCommon.ioSocket != null)
                            mSingletonCommon.ioSocket.emit("room.generalCommand", SingletonCommon.sendMessage);

                        try {
                            url[0] = "https://" + URLDecoder.decode(url[0], "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }

                        ChatAttachment chatAttachment = new ChatAttachment(
                                uniqueID,
                                url[0],
                                fileName,
                                fileExtension
                        );

                        // Same type, date and icon as the placeholder, now carrying the real URL.
                        ChatMessage chatMessage = new ChatMessage(messageType, chatAttachment, sendDate, mSingletonCommon.stud_image);

                        if(mLessonDataManager != null)
                            mLessonDataManager.loadChatAttachment(chatMessage);

                        if(getActivity() instanceof LessonActivity)
                            ((LessonActivity) getActivity()).updateChatList(true);
                        else
                            reloadChatData(true);
                    }

                    // Runs when the upload fails; mLessonDataManager is used here without a null
                    // check.
                    @Override
                    public void error(String errorCode, String errorMessage) {
                        // The placeholder passed here still has an empty file URL.
                        mLessonDataManager.loadChatAttachment(uploadingMsg);

                        // The dialog needs a context, so it is skipped when the fragment is
                        // detached; the list refresh below still runs.
                        if (getContext() != null)
                        new AlertDialog.Builder(getContext())
                                .setTitle(R.string.common_error)
                                .setMessage(errorMessage)
                                .setPositiveButton(R.string.common_ok, null)
                                .show();

                        if(getActivity() instanceof LessonActivity)
                            ((LessonActivity) getActivity()).updateChatList(true);
                        else
                            reloadChatData(true);
                    }
                }
        );

        // The placeholder is added and shown before the upload starts, so the loading row appears
        // at once.
        if(mLessonDataManager != null)
            mLessonDataManager.addChatMessageList(uploadingMsg);

        if(getActivity() instanceof LessonActivity)
            ((LessonActivity) getActivity()).updateChatList(true);
        else
            reloadChatData(true);

        // Posts the file to the lesson upload endpoint; finish or error above runs when the upload
        // completes.
        fileAttachmentUploadTask.execute(NetworkHelper.SERVER_API + "lesson/upload_file_attachment");
    }

    /**
     * Strips backslashes, double quotes and square brackets, so a JSON-array style value such as
     * ["a\/b"] becomes the plain path a/b.
     */
    private String trimFileUrl(String fileUrl){
        return fileUrl
                .replaceAll("\\\\", "")
                .replace("\"", "")
                .replaceAll("\\[", "")
                .replaceAll("\\]", "");
    }

    //Upload Message -> socket.emit
    private void sendChat(String msg, int messageType){
        // Speech and AI speech results are only added to the local list; all other types are also
        // emitted on the socket.
        if (messageType != CHAT_TYPE_SPEECH && messageType != CHAT_TYPE_SPEECH_AI) {
            try {
                SingletonCommon.conf.put("chatHash", mSingletonCommon.chatHash);
                SingletonCommon.conf.put("params", SingletonCommon.paramsInfo);
                // "student" marks a plain text message, unlike "student_file" in sendFile; both
                // reuse the same static objects, so whichever ran last leaves its values in them.
                SingletonCommon.connectConfig.put("memberType", "student");
                SingletonCommon.paramsInfo.put("info", SingletonCommon.connectConfig);
                SingletonCommon.paramsInfo.put("message", msg);

                SingletonCommon.sendMessage.put("command", "sendChat");
                SingletonCommon.sendMessage.put("content", SingletonCommon.conf);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if(mSingletonCommon.ioSocket != null)
                mSingletonCommon.ioSocket.emit("room.generalCommand", SingletonCommon.sendMessage);
        }

        // The local copy gets the current time and the student's image from the singleton without
        // waiting for the server.
        Date sendDate = new Date();
        ChatMessage chatMessage = new ChatMessage(messageType, msg, sendDate, mSingletonCommon.stud_image);
        if(mLessonDataManager != null)
            mLessonDataManager.addChatMessageList( chatMessage );

        // Passing true asks for a scroll to the new last row.
        if(getActivity() instanceof LessonActivity)
            ((LessonActivity)getActivity()).updateChatList(true);
        else
            reloadChatData(true);
    }

    /**
     * Starts text input in LessonMenuInputMessageActivity and hides the bottom menu and the open
     * button until onActivityResult runs.
     */
    public void openKeyboard() {
        mIsInputtingChatMessage = true;

        // && binds tighter than ||, so the menu is restored for the new layout, or for the old
        // layout only when the parent LessonOldStyleFragment has its video height switch checked.
        // For example, mIsOldLayout true under any other parent gives false.
        mShowBottomMenu = !mIsOldLayout || getParentFragment() instanceof LessonOldStyleFragment &&
                ((LessonOldStyleFragment) getParentFragment()).isVideoHeightSwitchChecked();

        if (mCallback != null) {
            mCallback.setBottomMenuVisibility(false, false);
        }

        if(mOpenButton != null)
            mOpenButton.setVisibility(View.GONE);

        if(getActivity() instanceof LessonActivity)
            ((LessonActivity)getActivity()).setShowKeyboard(true);

        Intent intent = new Intent(getActivity(), LessonMenuInputMessageActivity.class);
        startActivityForResult(intent, REQUEST_INPUT_MESSAGE);
        // The fade-in transition is applied only while an activity is attached.
        if( getActivity() != null ) {
            getActivity().overridePendingTransition(R.anim.alpha_enter, R.anim.no_change);
        }
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
    }

    /**
     * Handles only REQUEST_INPUT_MESSAGE. It undoes what openKeyboard changed and then, on
     * RESULT_OK, sends either the text message or each returned file.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_INPUT_MESSAGE) {
            mIsInputtingChatMessage = false;
            setKeyboardHeight(0);
            // The menu comes back only when openKeyboard recorded that it should, and never in
            // landscape with the old layout; a landscape old-style screen keeps it hidden.
            if (mShowBottomMenu && mCallback != null  &&
                    getActivity() != null &&
                    !(mLessonDataManager.getOrientation() == Configuration.ORIENTATION_LANDSCAPE &&
                            mIsOldLayout) ) {
                mCallback.setBottomMenuVisibility(true, true);
            }

            if(mOpenButton != null)
                mOpenButton.setVisibility(View.VISIBLE);

            if( getActivity() instanceof LessonActivity )
                ((LessonActivity)getActivity()).setShowKeyboard(false);

            if (resultCode == Activity.RESULT_OK) {
                // A text result takes priority, and file paths are read only when
                // "intent_send_message" is absent. Empty or null text sends nothing.
                if(data.hasExtra("intent_send_message")){
                    String msg = data.getStringExtra("intent_send_message");
                    if(msg != null && !msg.equals("")){
                        mSendMessage = msg;
                        sendChat(msg, CHAT_TYPE_STUDENT);
                    }
                } else if (data.getExtras().getStringArrayList("intent_send_file") != null){
                    ArrayList<String> filePaths = data.getExtras().getStringArrayList("intent_send_file");
                    // Each entry is parsed as a Uri string and uploaded on its own, so several
                    // placeholders can be loading at once, each with its own id.
                    for (int i=0; i<filePaths.size(); i++){
                        sendFile(Uri.parse(filePaths.get(i)), CHAT_TYPE_STUDENT_FILE);
                    }
                }
            }

        }
    }

    /**
     * Requests a translation of parentMessage and inserts it as a new message tied to the parent.
     * The click handler hides the button and marks the message translated before calling this; on
     * error both are reverted so the user can retry.
     */
    private void translateMessage(final View button, final ChatMessage parentMessage){
        mNetworkHelper.requestTranslate(parentMessage.getMessage(), parentMessage.getTempId(), "lesson", new NetworkHelper.NetworkCallback() {
            @Override
            public void finish(JSONObject data) {
                // Decides before the insert whether to follow it: if the parent is the last
                // visible row or the row above it, the list later scrolls one past the last
                // visible position. When the last visible position is 0, getItem(-1) returns null,
                // so only the first check can match.
                boolean scroll = mAdapter.getItem(mListView.getLastVisiblePosition()) == parentMessage ||
                        mAdapter.getItem(mListView.getLastVisiblePosition()-1) == parentMessage;

                String translatedMessage = data.optString("phrase");

                // The translation keeps the parent's type and stores the original text as its
                // source, which getView shows in place of the time.
                ChatMessage chatMessage = new ChatMessage(parentMessage.getMessageType(), translatedMessage, parentMessage.getMessage());
                if(mLessonDataManager != null){
                    mLessonDataManager.addChatMessageList( chatMessage, parentMessage );

                    // false skips the jump to the bottom; the smooth scroll below is used only
                    // when the parent was near the end.
                    if(getActivity() instanceof LessonActivity)
                        ((LessonActivity)getActivity()).updateChatList(false);
                    else
                        reloadChatData(false);

                    if( scroll && getActivity() != null ) {
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                mListView.smoothScrollToPosition(mListView.getLastVisiblePosition() + 1);
                            }
                        });
                    }
                }
            }

            @Override
            public void error(String errorCode, String errorMessage) {
                // Restores the button the click handler hid, so the translation can be requested
                // again.
                button.setVisibility(View.VISIBLE);
                parentMessage.setTranslated(false);
            }
        });
    }

    /**
     * Several fragments share this callback; only a name equal to this class's name moves this
     * list.
     */
    @Override
    public void setScrollY(int y, String fragmentName){
        if(fragmentName.equals(LessonChatFragment.class.getName())){
            mListView.scrollTo(0, y);
        }
    }

    /**
     * A non-zero height becomes the list's bottom padding, and 0 restores the default: 60dp in the
     * new layout, none in the old one. Every call also queues a scroll to the last row.
     */
    @Override
    public void setKeyboardHeight(int height){
        super.setKeyboardHeight(height);
        if(height != 0){
            mListView.setPadding(0, 0, 0, height);
        }else{
            mListView.setPadding(0, 0, 0, mIsOldLayout ? 0 : (int)ScreenUtils.dipToPixel(getActivity(), 60));
        }

        scrollToBottom();
    }

    /**
     * Waits for the next layout pass so the new count and padding apply before scrolling, then
     * removes the listener so it runs once per call.
     */
    private void scrollToBottom(){
        mListView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                // The count is one past the last index and the list clamps it; setSelection jumps
                // there at once while the smooth scroll may still be animating.
                mListView.smoothScrollToPositionFromTop(mAdapter.getCount(), mAdapter.getCount());
                mListView.setSelection(mAdapter.getCount() );

                mListView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    /**
     * Does nothing before the view exists or while the list is empty.
     */
    public void scrollToTop(){
        if(mListView != null && mListView.getCount() > 0) {
            mListView.setSelectionAfterHeaderView();
        }
    }

    @Override
    public void onAttach(Context context){
        super.onAttach(context);
        // The context is used as the input callback only when it implements the interface;
        // otherwise the field is left as it is.
        if( context instanceof LessonMenuInputCallback ){
            mLessonMenuInputCallback = (LessonMenuInputCallback)context;
        }
    }

    /**
     * Shows the listening panel and hides the open button; the work is posted to the list's queue
     * so the view changes run on the UI thread.
     */
    @Override
    public void speechInput(){
        mListView.post(new Runnable() {
            @Override
            public void run() {
                mTextToSpeechMessage.setText("Recognizing voice ... Speak ...");
                mTextToSpeechIndicator.setVisibility(View.VISIBLE);
                mOpenButton.setVisibility(View.INVISIBLE);
                mSpeechPanel.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void speechProcess(final boolean isSendingAiSpeech){
        // Runs 100 ms after being queued: it hides the panel, shows the open button and chooses
        // the AI or the plain processing text.
        mListView.postDelayed(new Runnable() {
            @Override
            public void run() {
                mTextToSpeechMessage.setText(getString(R.string.text_to_speech_processing_message));
                mTextToSpeechIndicator.setVisibility(View.INVISIBLE);
                String processMessage = isSendingAiSpeech ?
                                        getString(R.string.ai_processing_text_message) :
                                        getString(R.string.text_to_speech_processing_message);
                mTextToSpeechProcessMessage.setText(processMessage);
                mTextToSpeechProcessMessage.setVisibility(View.VISIBLE);
                mSpeechPanel.setVisibility(View.INVISIBLE);
                mOpenButton.setVisibility(View.VISIBLE);
            }
        }, 100);
    }

    /**
     * If the recognizer did not open, an empty message is replaced by the speaking error text and
     * added as a speech message; otherwise a non-null message is added as an AI speech result.
     * sendChat emits neither type on the socket.
     */
    @Override
    public void speechSendMessage(String message, boolean isSpeechRecognizerOpeningSuccessful){
        if(!isSpeechRecognizerOpeningSuccessful) {
            String speakingErrorMessage = getString(R.string.speaking_indicator_error);
            final String sendingMessage = "".equals(message) ? speakingErrorMessage : message;
            sendChat(sendingMessage, CHAT_TYPE_SPEECH);
        }
        else{
            if( message != null ) {
                sendChat(message, CHAT_TYPE_SPEECH_AI);
            }
        }
        mTextToSpeechProcessMessage.setVisibility(View.GONE);
    }

    /**
     * Clears the shared processing flag, adds the speaking error as a speech message and returns
     * the panel to its idle state with the open button visible.
     */
    @Override
    public void hideTextToSpeechIndicators(){
        SingletonCommon.isTextToSpeechProcessing = false;
        String errorMessage = getString(R.string.speaking_indicator_error);
        sendChat(errorMessage, CHAT_TYPE_SPEECH);
        mTextToSpeechIndicator.setVisibility(View.INVISIBLE);
        mTextToSpeechProcessMessage.setVisibility(View.INVISIBLE);
        mSpeechPanel.setVisibility(View.INVISIBLE);
        mOpenButton.setVisibility(View.VISIBLE);
    }

    /**
     * Replaces any callback taken from the context in onAttach.
     */
    public void setLessonMenuInputCallback(LessonMenuInputCallback callback ){
        mLessonMenuInputCallback = callback;
    }

    /**
     * Caches the views of a row. Only the fields that match the inflated row type are filled, so
     * loadingIconView exists only on student rows and webView only on AI speech rows.
     */
    private static class ViewHolder{
        ImageView iconImageView;
        ImageView messageImageView;
        TextView dateView;
        TextView messageTextView;
        View messageParentView;
        View translateButton;
        View loadingIconView;
        View downloadButton;
        ImageView audioControlImageView;
        ImageView playVideoImageView;
        WebView webView;
    }

    /**
     * Adapts the data manager's chat list. Each message's type selects the row layout, and getView
     * resets the attachment, translation, link and date parts of recycled rows.
     */
    private class ChatAdapter extends BaseAdapter {
        /**
         * The same singleton the fragment holds, read on each call so the count follows the live
         * list.
         */
        private LessonDataManager mLessonDataManager;
        private LayoutInflater mLayoutInflater = null;

        private Activity mActivity;
        /**
         * Index 0 opens the link and index 1 copies it; these match the dialog's "which" values in
         * onUrlLongPress.
         */
        private String[] URL_MENU_ITEMS = new String[2];

        public ChatAdapter(Activity activity){
            mActivity = activity;
            URL_MENU_ITEMS[0] = mActivity.getString(R.string.dialog_chat_url_go);
            URL_MENU_ITEMS[1] = mActivity.getString(R.string.dialog_chat_url_copy);
            mLessonDataManager = LessonDataManager.getInstance();

            mLayoutInflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        @Override
        public int getCount() {
            if( mLessonDataManager != null && mLessonDataManager.getChatMessageList() != null)
                return mLessonDataManager.getChatMessageList().size();

            return 0;
        }

        @Override
        public ChatMessage getItem(int position) {
            // Negative positions return null, which keeps translateMessage's check of the row
            // above position 0 from throwing.
            if( mLessonDataManager != null && mLessonDataManager.getChatMessageList() != null && position >= 0)
                return mLessonDataManager.getChatMessageList().get(position);
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Message types are used directly as view types, so this must stay greater than the
         * largest code, 7.
         */
        @Override
        public int getViewTypeCount() {
            return 8;
        }

        /**
         * Rows are recycled only between items of the same type, which is why getView can reuse a
         * cached ViewHolder without checking its layout.
         */
        @Override
        public int getItemViewType(int position) {
            if (mLessonDataManager != null &&
                    mLessonDataManager.getChatMessageList() != null) {
                if (position < mLessonDataManager.getChatMessageList().size())
                    return getItem(position).getMessageType();
            }

            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Without an activity no view is built, and the given convertView, possibly null, is
            // returned.
            if( LessonChatFragment.this.getActivity() == null ){
                return convertView;
            }

            // With no messages a system row is returned, reusing convertView if one is given.
            if( mLessonDataManager == null ||
                    mLessonDataManager.getChatMessageList() == null ||
                    mLessonDataManager.getChatMessageList().isEmpty() ) {
                if (convertView == null) {
                    convertView = mLayoutInflater.inflate(R.layout.list_chat_system, parent, false);
                }
                return convertView;
            }
            ChatMessage chatMessage = getItem(position);
            View v;
            final int messageType = chatMessage.getMessageType();
            // Student and teacher file messages share the attachment branch below.
            final boolean isAttachmentMessage = messageType == CHAT_TYPE_STUDENT_FILE ||
                    messageType == CHAT_TYPE_TEACHER_FILE;
            ViewHolder viewHolder;

            if( convertView == null ){
                viewHolder = new ViewHolder();
                // Only types with a case here get a fresh row; the views shared by all layouts are
                // looked up after the switch.
                switch (messageType){
                    case CHAT_TYPE_TEACHER:
                    case CHAT_TYPE_TEACHER_FILE:
                        v = mIsOldLayout ? mLayoutInflater.inflate(R.layout.list_chat_teacher_old_style, parent, false)
                            : mLayoutInflater.inflate(R.layout.list_chat_teacher, parent, false);
                        viewHolder.iconImageView = v.findViewById(R.id.imageView_icon);
                        viewHolder.messageImageView = v.findViewById(R.id.imageView_image);
                        viewHolder.downloadButton = v.findViewById(R.id.chat_message_button_download);
                        viewHolder.audioControlImageView = v.findViewById(R.id.imageView_audio_control);
                        viewHolder.playVideoImageView = v.findViewById(R.id.imageView_playIcon);
                        break;

                    case CHAT_TYPE_STUDENT:
                    case CHAT_TYPE_STUDENT_FILE:
                        v = mIsOldLayout ? mLayoutInflater.inflate(R.layout.list_chat_self_old_style, parent, false) :
                            mLayoutInflater.inflate(R.layout.list_chat_self, parent, false);
                        viewHolder.iconImageView = v.findViewById(R.id.imageView_icon);
                        viewHolder.loadingIconView = v.findViewById(R.id.loading_icon);
                        viewHolder.messageImageView = v.findViewById(R.id.imageView_image);
                        viewHolder.downloadButton = v.findViewById(R.id.chat_message_button_download);
                        viewHolder.audioControlImageView = v.findViewById(R.id.imageView_audio_control);
                        viewHolder.playVideoImageView = v.findViewById(R.id.imageView_playIcon);
                        break;

                    // System rows have no icon, so iconImageView stays null.
                    case CHAT_TYPE_SYSTEM:
                        v = mIsOldLayout ? mLayoutInflater.inflate(R.layout.list_chat_system_old, parent, false) :
                            mLayoutInflater.inflate(R.layout.list_chat_system, parent, false);
                        viewHolder.iconImageView = null;
                        break;

                    case CHAT_TYPE_SPEECH:
                        v = mIsOldLayout ? mLayoutInflater.inflate(R.layout.list_chat_self_speech, parent, false) :
                            mLayoutInflater.inflate(R.layout.list_chat_self_speech_new, parent, false);
                        viewHolder.iconImageView = v.findViewById(R.id.imageView_icon);
                        break;

                    case CHAT_TYPE_SPEECH_AI:
                        v = mIsOldLayout ? mLayoutInflater.inflate(R.layout.list_chat_ai_speech_old, parent, false) :
                            mLayoutInflater.inflate(R.layout.list_chat_ai_speech_new, parent, false);
                        viewHolder.webView = v.findViewById(R.id.ai_result_webview);
                        break;

                    default:
                        v = convertView;
                        break;
                    }

                // The holder is attached before the shared lookups; an id missing from a layout
                // leaves its field null, as findViewById returns null.
                v.setTag(viewHolder);
                viewHolder.translateButton = v.findViewById(R.id.chat_message_button_translate);
                viewHolder.messageTextView = v.findViewById(R.id.textView_message);
                viewHolder.messageParentView = v.findViewById(R.id.chat_text_parent_layout);
                viewHolder.dateView = v.findViewById(R.id.textView_date);
            }
            else{
                // A recycled view comes from a row of the same type, so its tag is a ViewHolder
                // built for that layout.
                v = convertView;
                viewHolder = (ViewHolder)convertView.getTag();
            }

            // Every attachment row first resets the views a recycled row may have changed, then
            // picks a display by upload state and file extension: uploading, image, video, audio
            // or other.
            if(isAttachmentMessage){
                final ChatAttachment chatAttachment = chatMessage.getChatAttachment();

                viewHolder.playVideoImageView.setVisibility(View.GONE);
                if(messageType == CHAT_TYPE_STUDENT_FILE)
                    viewHolder.loadingIconView.setVisibility(View.GONE);
                viewHolder.translateButton.setVisibility(View.GONE);
                viewHolder.dateView.setVisibility(View.VISIBLE);
                viewHolder.audioControlImageView.setVisibility(View.GONE);
                viewHolder.messageParentView.setVisibility(View.GONE);

                // Only the student's own uploads can have an empty URL; such a row shows the
                // loading icon and hides the image and the date.
                if(messageType == CHAT_TYPE_STUDENT_FILE &&
                        chatAttachment.getFileUrl().isEmpty()){
                    // Upload still in progress
                    viewHolder.messageImageView.setVisibility(View.GONE);
                    viewHolder.loadingIconView.setVisibility(View.VISIBLE);
                    viewHolder.dateView.setVisibility(View.GONE);
                } else if(FileAttachmentUtils.isImageFile(chatAttachment.getFileExtension())) {
                    Glide.with(getContext())
                            .load(chatAttachment.getFileUrl())
                            .error(R.drawable.img_error)
                            .placeholder(FileAttachmentUtils.getImagePlaceHolder(getContext()))
                            .into(viewHolder.messageImageView);

                    viewHolder.messageImageView.setVisibility(View.VISIBLE);
                    // Clears the dark tint a recycled row may still carry from a video thumbnail.
                    viewHolder.messageImageView.clearColorFilter();
                    viewHolder.messageImageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(getContext(), LessonChatFileActivity.class);
                            intent.putExtra(LessonChatFileActivity.CHAT_ATTACHMENT_FILE_URL, chatAttachment.getFileUrl());
                            intent.putExtra(LessonChatFileActivity.CHAT_ATTACHMENT_FILE_EXTENSTION, chatAttachment.getFileExtension());
                            startActivity(intent);
                        }
                    });
                } else if(FileAttachmentUtils.isVideoFile(chatAttachment.getFileExtension())){
                    final ViewHolder holder = viewHolder;
                    // thumbnail(0.1f) shows a tenth-size version first. The play icon appears only
                    // when the image is ready, so a failed load shows the error image without it;
                    // returning false lets Glide still set the image itself.
                    Glide.with(getContext())
                            .load(chatAttachment.getFileUrl())
                            .thumbnail(0.1f)
                            .listener(new RequestListener<Drawable>() {
                                @Override
                                public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                    holder.playVideoImageView.setVisibility(View.VISIBLE);
                                    return false;
                                }
                            })
                            .error(R.drawable.img_error)
                            .placeholder(FileAttachmentUtils.getImagePlaceHolder(getContext()))
                            .into(viewHolder.messageImageView);
                    // Dims the thumbnail with the dark background color at alpha 0x80, about half
                    // of 0xFF.
                    viewHolder.messageImageView.setColorFilter(ColorUtils.setAlphaComponent(ContextCompat.getColor(getContext(), R.color.bb_darkBackgroundColor), 0x80));
                    viewHolder.messageImageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(getContext(), LessonChatFileActivity.class);
                            intent.putExtra(LessonChatFileActivity.CHAT_ATTACHMENT_FILE_URL, chatAttachment.getFileUrl());
                            intent.putExtra(LessonChatFileActivity.CHAT_ATTACHMENT_FILE_EXTENSTION, chatAttachment.getFileExtension());
                            startActivity(intent);
                        }
                    });
                    viewHolder.messageImageView.setVisibility(View.VISIBLE);
                } else if(FileAttachmentUtils.isAudioFile(chatAttachment.getFileExtension())){
                    String fileName = chatAttachment.getFileName();

                    viewHolder.audioControlImageView.setVisibility(View.VISIBLE);
                    viewHolder.messageParentView.setVisibility(View.VISIBLE);
                    viewHolder.messageTextView.setText(fileName + " ");
                    viewHolder.messageImageView.setVisibility(View.GONE);
                    viewHolder.messageTextView.setTypeface(viewHolder.messageTextView.getTypeface(), Typeface.ITALIC);

                    // Casts the adapter's activity to LessonActivity; its current file URL tells
                    // which audio is playing.
                    final LessonActivity lessonActivity = ((LessonActivity)mActivity);
                    // The row of the playing file shows the stop icon and is handed to the
                    // activity as the player icon, so the activity can update it.
                    if(lessonActivity.getFileUrl() != null &&
                            lessonActivity.getFileUrl().equals(chatAttachment.getFileUrl())){
                        viewHolder.audioControlImageView.setImageResource(R.drawable.ic_chat_audio_stop);
                        lessonActivity.setPlayerIcon(viewHolder.audioControlImageView);
                    } else{
                        viewHolder.audioControlImageView.setImageResource(R.drawable.ic_chat_video_play);
                    }

                    final ViewHolder holder = viewHolder;
                    viewHolder.messageParentView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Three cases: with nothing playing, this file starts; with another
                            // file playing, that one is stopped and this one started; with this
                            // file playing, it is stopped.
                            if(lessonActivity.getFileUrl() == null){
                                lessonActivity.playAudio(holder.audioControlImageView, chatAttachment.getFileUrl());
                            } else if(lessonActivity.getFileUrl() != null &&
                                    !lessonActivity.getFileUrl().equals(chatAttachment.getFileUrl())){
                                lessonActivity.stopAudio();
                                lessonActivity.playAudio(holder.audioControlImageView, chatAttachment.getFileUrl());
                            } else {
                                lessonActivity.stopAudio();
                            }
                        }
                    });

                } else{
                    String fileName = chatAttachment.getFileName();

                    viewHolder.messageParentView.setVisibility(View.VISIBLE);
                    viewHolder.messageTextView.setText(fileName + " ");
                    viewHolder.messageImageView.setVisibility(View.GONE);
                    viewHolder.messageTextView.setTypeface(viewHolder.messageTextView.getTypeface(), Typeface.ITALIC);

                    viewHolder.messageParentView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(getContext(), LessonChatFileActivity.class);
                            intent.putExtra(LessonChatFileActivity.CHAT_ATTACHMENT_FILE_URL, chatAttachment.getFileUrl());
                            intent.putExtra(LessonChatFileActivity.CHAT_ATTACHMENT_FILE_EXTENSTION, chatAttachment.getFileExtension());
                            startActivity(intent);
                        }
                    });

                }

                // Only row layouts with a download button get one. It is hidden while the URL is
                // empty, so an upload still in progress cannot be saved.
                if(viewHolder.downloadButton != null) {
                    if (chatAttachment.getFileUrl().isEmpty()) {
                        viewHolder.downloadButton.setVisibility(View.GONE);
                    } else {
                        viewHolder.downloadButton.setVisibility(View.VISIBLE);
                        viewHolder.downloadButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                String fileExtension = chatMessage.getChatAttachment().getFileExtension();
                                FileAttachmentUtils.saveFile(getContext(),
                                        chatAttachment.getFileUrl(),
                                        FileAttachmentUtils.generateFileDestination(fileExtension));
                            }
                        });
                    }
                }
            }

            // Translations get the translation icon. Student rows use the user's icon once
            // fetched, and teacher rows the teacher's icon when known; other types keep their icon
            // unchanged.
            if( chatMessage.isTranslateMessage() ){
                viewHolder.iconImageView.setImageResource(R.drawable.img_user_translate);
            }
            else if ( messageType == CHAT_TYPE_STUDENT
                    || messageType == CHAT_TYPE_STUDENT_FILE ) {
                if( getActivity() != null && mUserDataManager.isFetchedUser() ) {
                    NetworkHelper.loadCacheableImage(getActivity(), mUserDataManager.getUser().getIconImageUrl(), viewHolder.iconImageView);
                }
            } else if (messageType == CHAT_TYPE_TEACHER
                    || messageType == CHAT_TYPE_TEACHER_FILE) {
                if( getActivity() != null && mLessonDataManager.getTeacher() != null ) {
                    NetworkHelper.loadCacheableImage(getActivity(), mLessonDataManager.getTeacher().getIconImageUrl(), viewHolder.iconImageView);
                }
            }

            String message = chatMessage.getMessage();

            // Student or system textbook announcements that contain an href tag have the link
            // removed before display.
            if( (messageType == CHAT_TYPE_STUDENT || messageType == CHAT_TYPE_SYSTEM)
                    && message.startsWith("The Student choose textbook ")
                    && TextUtils.HREF_TAG_MATCH_PATTERN.matcher(message).find()){
                message = TextUtils.removeLinkFromString(message);
            }

            // Edited messages get the small gray suffix built by getEditIndicator, wrapped in HTML
            // font tags.
            String modifyText = chatMessage.isModifiedChat() ? getEditIndicator() : "";
            final boolean isUrl;

            if( !isAttachmentMessage ) {
                // Textbook announcements are built from their tag into a link and flagged isUrl,
                // so a tap changes the lesson textbook instead of opening a browser.
                if (message.startsWith("The Student choose textbook ") ||
                        message.startsWith("Teacher chose textbook ")) {
                    viewHolder.messageTextView.setText(TextUtils.createUrlFromTag(getActivity(), message + modifyText));
                    isUrl = true;
                } else {
                    if( messageType != CHAT_TYPE_SPEECH_AI ) {
                        viewHolder.messageTextView.setText(TextUtils.createUrlLinkString(getActivity(), message + modifyText, false));
                    }
                    else {
                        // AI speech results are HTML shown in the WebView; the base URL lets the
                        // drawable paths inserted by processHtml load.
                        viewHolder.webView.loadDataWithBaseURL("file:///android_res/", processHtml(message), "text/html", "utf-8", null);
                    }
                    isUrl = false;
                }
            }
            else{
                isUrl = false;
            }

            {
                // A new movement method is made for each bound row. By default a link tap opens
                // the URI through Chrome's launch intent, or shows a toast when no such intent
                // exists, and a long press offers open or copy.
                MutableLinkMovementMethod lm = new MutableLinkMovementMethod( mActivity );
                lm.setOnUrlClickListener(new MutableLinkMovementMethod.OnUrlClickListener() {
                    @Override
                    public void onUrlClick(Uri uri) {
                        PackageManager manager = getActivity().getPackageManager();
                        Intent in = manager.getLaunchIntentForPackage("com.android.chrome");
                        if (in == null) {
                            Toast.makeText(getActivity(), "Chrome not found", Toast.LENGTH_SHORT).show();
                        } else {
                            in.setData(uri);
                            getActivity().startActivity(in);
                        }
                    }

                    @Override
                    public void onUrlLongPress(final Uri uri) {

                        SelectDialogBuilder.createDialog(mActivity, null, URL_MENU_ITEMS, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case 0:
                                        if(getActivity() != null &&
                                                !getActivity().isFinishing()) {
                                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
                                            mActivity.startActivity(browserIntent);
                                        }
                                        break;

                                    case 1:
                                        ClipData.Item clipDataItem = new ClipData.Item(uri.toString());
                                        ClipData clipData = new ClipData(
                                                new ClipDescription(
                                                        "text_data",
                                                        new String[]{ClipDescription.MIMETYPE_TEXT_PLAIN }),
                                                clipDataItem);

                                        ClipboardManager clipboardManager = (ClipboardManager)mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
                                        clipboardManager.setPrimaryClip(clipData);
                                        Toast.makeText(mActivity, R.string.dialog_chat_url_copy_finish, Toast.LENGTH_SHORT).show();
                                        break;
                                }
                            }
                        }).show();
                    }

                    public void onTextClick(){
                    }

                    @Override
                    public void onTextLongPress(){
                        // A long press on text offers copy or cancel. Only index 0 acts, copying
                        // the message's raw text rather than the formatted text on screen.
                        String[] MESSAGE_MENU_ITEMS = new String[2];

                        MESSAGE_MENU_ITEMS[0] = mActivity.getString(R.string.dialog_chat_message_copy);
                        MESSAGE_MENU_ITEMS[1] = mActivity.getString(R.string.common_cancel);

                        SelectDialogBuilder.createDialog(mActivity, null, MESSAGE_MENU_ITEMS, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case 0:
                                        ClipData.Item clipDataItem = new ClipData.Item(chatMessage.getMessage());
                                        ClipData clipData = new ClipData(
                                                new ClipDescription(
                                                        "text_data",
                                                        new String[]{ClipDescription.MIMETYPE_TEXT_PLAIN}),
                                                clipDataItem);

                                        ClipboardManager clipboardManager = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
                                        clipboardManager.setPrimaryClip(clipData);
                                        Toast.makeText(mActivity, R.string.dialog_chat_message_copy_finish, Toast.LENGTH_SHORT).show();
                                        break;
                                }
                            }
                        }).show();
                    }
                });

                // Attachment and AI speech rows get no movement method.
                if( !isAttachmentMessage && messageType != CHAT_TYPE_SPEECH_AI) {
                    if (isUrl) {
                        // Textbook links switch the lesson textbook instead of opening a browser
                        lm.setOnUrlClickListener(new MutableLinkMovementMethod.OnUrlClickListener() {
                            @Override
                            public void onUrlClick(Uri uri) {
                                if (getActivity() instanceof  LessonActivity) {
                                    ((LessonActivity) getActivity()).changeLessonTextBookUrl(uri);
                                }
                            }

                            @Override
                            public void onUrlLongPress(Uri uri) {

                            }

                            @Override
                            public void onTextClick() {

                            }

                            @Override
                            public void onTextLongPress() {

                            }
                        });
                    }

                    viewHolder.messageTextView.setMovementMethod(lm);
                }
            }

            // Translation is offered only on text rows that are not speech, AI speech or system
            // messages.
            if (messageType != CHAT_TYPE_SPEECH &&
                    messageType != CHAT_TYPE_SPEECH_AI &&
                    messageType != CHAT_TYPE_SYSTEM &&
                    !isAttachmentMessage){
                final ViewHolder holder = viewHolder;
                viewHolder.translateButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        holder.translateButton.setVisibility(View.GONE);
                        chatMessage.setTranslated(true);

                        translateMessage(holder.translateButton, chatMessage);
                    }
                });
                // The button stays hidden once a message has been translated or is itself a
                // translation.
                if (!chatMessage.isTranslated() && !chatMessage.isTranslateMessage() && !isAttachmentMessage)
                    viewHolder.translateButton.setVisibility(View.VISIBLE);
                else
                    viewHolder.translateButton.setVisibility(View.GONE);
            }

            // Translation rows show their source text where other rows show the time.
            if( chatMessage.isTranslateMessage() ){
                viewHolder.dateView.setText(getString(R.string.lesson_chat_message_src_message, chatMessage.getSrcMessage()));
            }
            else {
                String date = AppDateUtils.getStringFromDate(chatMessage.getDate(), AppDateUtils.FORMAT_ID_HM);
                viewHolder.dateView.setText(date);
            }

            return v;
        }
    }

    private String processHtml(String message){
        return message.replace("good_image", "file:///android_res/drawable/pop_good_small.png").
                replace("bad_image", "file:///android_res/drawable/pop_bad_small.png");
    }

    /**
     * Sets only the bottom margin and resets top, left and right to 0.
     */
    public void changeChatListBottomMargin(int px){
        changeChatListMargin(0, px, 0, 0);
    }

    /** Sets the margins of the chat list. */
    public void changeChatListMargin(int top, int bottom, int left, int right){
        // The arguments are in the order top, bottom, left, right, and the cast expects the list's
        // parent to be a FrameLayout. Nothing happens before the view is created.
        if( mListView == null ) return;

        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mListView.getLayoutParams();
        lp.bottomMargin = bottom;
        lp.topMargin = top;
        lp.leftMargin = left;
        lp.rightMargin = right;

        mListView.setLayoutParams(lp);
    }

    /**
     * Returns "" when the shared context is not set, so edited messages then show no indicator.
     */
    private String getEditIndicator(){
        if( SingletonCommon.context == null ) return "";
        String editIndicator = SingletonCommon.context.getString(R.string.edited_indicator);
        int color = ContextCompat.getColor(SingletonCommon.context, R.color.common_darker_gray);
        // Drops the alpha byte; for example 0xFF777777 becomes "#777777".
        String hexColor = "#" + Integer.toHexString(color & 0x00ffffff);
        // Wraps the text in a font tag with that color and a small tag, with a leading space that
        // separates it from the message.
        return "<font color=" + hexColor + ">" + " <small>" + editIndicator + "</small> </font>";
    }
}
