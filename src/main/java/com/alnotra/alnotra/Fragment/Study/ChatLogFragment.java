/*
 * Shows the paged chat log between the user and one teacher in a list with sticky headers. fetch
 * requests a page through the activity's NetworkHelper, and createChatMessageList turns each JSON
 * message into one or more ChatLogMessage rows: each attachment file gets its own row and each
 * translation gets a copy row. ChatLogAdapter renders these rows, with a loading row at position 0
 * while more pages exist. Page 1 replaces the list and scrolls to its last row. Higher pages are
 * prepended when the list reaches its top, and headers group rows by day and lesson. The adapter
 * also owns one MediaPlayer for audio attachments, which onPause stops.
 */
package com.alnotra.alnotra.Fragment.Study;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.graphics.ColorUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.alnotra.alnotra.Activity.Lesson.LessonChatFileActivity;
import com.alnotra.alnotra.DataManager.UserDataManager;
import com.alnotra.alnotra.Dialog.SelectDialogBuilder;
import com.alnotra.alnotra.Fragment.CustomFragment;
import com.alnotra.alnotra.Fragment.TeacherDetail.AvatarDetailFragment;
import com.alnotra.alnotra.Fragment.TeacherDetail.CounselorDetailFragment;
import com.alnotra.alnotra.Fragment.TeacherDetail.TeacherDetailFragment;
import com.alnotra.alnotra.Model.Teacher;
import com.alnotra.alnotra.Network.NetworkHelper;
import com.alnotra.alnotra.R;
import com.alnotra.alnotra.Util.AppDateUtils;
import com.alnotra.alnotra.Util.AppUtils;
import com.alnotra.alnotra.Util.DialogUtils;
import com.alnotra.alnotra.Util.FileAttachmentUtils;
import com.alnotra.alnotra.Util.MutableLinkMovementMethod;
import com.alnotra.alnotra.Util.ScreenUtils;
import com.alnotra.alnotra.Util.TextUtils;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Fields filled from the arguments in onCreate are read later by the adapter's icon loading and
 * click handlers.
 */
public class ChatLogFragment extends CustomFragment {
    private String mTeacherName;
    private String mUserImageUrl;

    /**
     * Stays null when the arguments lack "teacher_image"; it is passed unchanged to
     * loadCacheableImage.
     */
    private String mTeacherImageUrl = null;
    /**
     * A non-zero value makes the teacher icon open an avatar detail instead of a counselor or
     * teacher detail; 0 is the default when the key is absent.
     */
    private int mAvatarId;
    private boolean mIsCounselor = false;

    private StickyListHeadersListView mListView;
    private SwipyRefreshLayout mSwipeRefresh;
    private ChatLogAdapter mAdapter;
    /**
     * Optional, because createArguments stores it only when non-null; when it is absent,
     * requestChatLog receives null.
     */
    private String mChatHash;
    private int mTeacherId;

    /**
     * Set while a request is in flight, so repeated onScroll and refresh calls start only one
     * request; both finish and error clear it.
     */
    private boolean mIsLoading = false;
    /**
     * Last page that finished loading, and the scroll listener asks for mPage + 1. It advances
     * only in finish, so after a failed request the next scroll asks for the same page again.
     */
    private int mPage;

    /**
     * Packs the keys that onCreate reads; the fragment learns which teacher's log to request only
     * through these keys.
     */
    public static Bundle createArguments(Teacher teacher, String hash) {
        Bundle bundle = new Bundle();

        bundle.putString("teacher_name", teacher.getEnglishName());
        bundle.putInt("teacher_id", teacher.getId());
        bundle.putString("teacher_image", teacher.getIconImageUrl());
        bundle.putInt("avatar_id", teacher.getAvatarId());
        bundle.putBoolean("is_counselor", teacher.isCounselor());

        if (hash != null) {
            bundle.putString("chat_hash", hash);
        }

        return bundle;
    }

    /**
     * Reads the arguments and makes sure the user's icon URL is known for SELF rows. Without
     * arguments every field keeps its default: teacher id 0 and no hash.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mShowFailedTimeZoneDialog = true;

        Bundle arguments = getArguments();
        if (arguments != null) {
            mTeacherName = arguments.getString("teacher_name");
            mTeacherId = arguments.getInt("teacher_id", 0);
            mChatHash = arguments.getString("chat_hash");
            mTeacherImageUrl = arguments.getString("teacher_image");
            mAvatarId = arguments.getInt("avatar_id", 0);
            mIsCounselor = arguments.getBoolean("is_counselor", false);

            final UserDataManager manager = UserDataManager.getInstance();
            // A cached user gives the URL at once; otherwise it is fetched, and rows drawn before
            // the reply get a null URL until the callback redraws them.
            if (manager.isFetchedUser()) {
                mUserImageUrl = manager.getUser().getIconImageUrl();
            } else {
                manager.requestFetchUser(getCustomActivity().getNetworkHelper(), new UserDataManager.Callback() {
                    @Override
                    public void finish(boolean isSuccess) {
                        if (isSuccess) {
                            manager.updateAccountType(getActivity());
                            mUserImageUrl = manager.getUser().getIconImageUrl();
                            // Forces visible rows to rebind so SELF icons pick up the URL that
                            // just arrived; on failure mUserImageUrl stays null.
                            mListView.invalidateViews();
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stops and releases the player so audio does not keep playing once the fragment is
        // paused; mAdapter is null if the views were never created.
        if (mAdapter != null) {
            mAdapter.stopAudio();
        }
    }

    @Override
    protected View initViews(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_chatlog, container, false);
        mListView = view.findViewById(R.id.listView);
        mSwipeRefresh = view.findViewById(R.id.chatLog_pullToRefresh_list);

        // The scroll listener drives paging, and pull-to-refresh below always reloads page 1,
        // which replaces the whole list.
        mListView.setOnScrollListener(mScrollListener);
        mAdapter = new ChatLogAdapter(getCustomActivity());
        mListView.setAdapter(mAdapter);

        mSwipeRefresh.setColorSchemeResources(R.color.colorAccent);
        mSwipeRefresh.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(SwipyRefreshLayoutDirection direction) {
                fetch(1);
            }
        });

        return view;
    }

    @Override
    protected void initActionBar(ViewGroup actionBarFrameLayout) {
        super.initActionBar(actionBarFrameLayout);

        if (actionBarFrameLayout != null) {
            mActionBarTitleView.setText(getString(R.string.title_activity_chatlog_detail, mTeacherName));
        }
    }

    /**
     * Resets paging and requests the first page; after this, later pages are requested only by the
     * scroll listener.
     */
    @Override
    protected void init() {
        super.init();

        mPage = 1;
        fetch(1);
    }

    /**
     * Makes the same request as pull-to-refresh; mPage returns to 1 when it finishes.
     */
    @Override
    public void reload() {
        fetch(1);
    }

    /**
     * Triggers loading of the next page when the top of the list is reached.
     */
    private final AbsListView.OnScrollListener mScrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView absListView, int i) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (mAdapter != null) {
                if (mAdapter.hasNext()) {
                    // onScroll fires many times while the top row stays visible, but fetch ignores
                    // calls while mIsLoading is set, so only one request goes out. hasNext is true
                    // exactly when the adapter shows its loading row at position 0.
                    if (firstVisibleItem == 0) {
                        fetch(mPage + 1);
                    }
                }
            }
        }
    };

    /**
     * Loads one page of the log. Page 1 replaces the adapter list and jumps to the last row; any
     * other page is prepended and the scroll position is moved by the number of inserted rows. A
     * response that arrives in time, or an error, clears mIsLoading and the refresh spinner.
     */
    private void fetch(final int page) {
        if (mIsLoading) {
            return;
        }

        mIsLoading = true;
        // Only the first page shows the pull-to-refresh spinner; later pages rely on the adapter's
        // loading row instead.
        if (page == 1) {
            mSwipeRefresh.setRefreshing(true);
        }

        getCustomActivity().getNetworkHelper().requestChatLog(mTeacherId, mChatHash, page, new NetworkHelper.NetworkCallback() {
            @Override
            public void finish(JSONObject json) {
                // The response may arrive after the activity is gone, and touching views then
                // would fail, so it is dropped. mIsLoading stays set in that case.
                if (getCustomActivity() == null || getCustomActivity().isDestroyed()) {
                    return;
                }

                // Captures the first visible position and its pixel offset before the data
                // changes, so the view can be repositioned after rows are prepended.
                int pos = mListView.getFirstVisiblePosition();
                int y = 0;

                if (mListView.getListChildCount() > 0) {
                    View view = mListView.getListChildAt(0);
                    y = view.getTop();
                }

                // Stays -1 on page 1, which marks that no repositioning is needed.
                int size = -1;

                if (page == 1) {
                    ArrayList<ChatLogMessage> chatLogList = createChatMessageList(json);
                    // The parsed page is reversed before display: [A, B, C] from the parser shows
                    // C, B, A from top to bottom.
                    Collections.reverse(chatLogList);

                    mAdapter.setChatLogList(chatLogList);
                    // Jumps to the last message row. The loading row, when present, sits at the
                    // top, so it is never the last row.
                    mListView.setSelection(mAdapter.getCount() - 1);
                } else {
                    ArrayList<ChatLogMessage> chatLogList = createChatMessageList(json);
                    Collections.reverse(chatLogList);
                    // Number of rows inserted above the current ones; the saved position is
                    // shifted by this count.
                    size = chatLogList.size();
                    mAdapter.addChatLogList(chatLogList);
                }

                // A missing "has_next" reads as false, which removes the loading row and stops
                // further paging.
                mAdapter.setHasNext(json.optBoolean("has_next"));
                mAdapter.notifyDataSetChanged();
                mListView.invalidateViews();

                if (size != -1) {
                    Log.d("alnotra", "pos : " + pos + ", y : " + y);
                    // Example: first visible position 0 with offset -10, 20 rows prepended and
                    // has_next true gives position 21, and the offset becomes -10 plus 64 dp in
                    // pixels.
                    pos += size;

                    // One more position is counted while the loading row stays at the top.
                    if (json.optBoolean("has_next")) {
                        pos++;
                    }

                    // Adds a fixed 64 dp to the saved top offset before restoring it.
                    y += (int) ScreenUtils.dipToPixel(getCustomActivity(), 64);
                    Log.d("alnotra", "pos : " + pos + ", y : " + y);
                    mListView.setSelectionFromTop(pos, y);
                }

                // Recorded only after a successful load, so the next scroll asks for the page
                // after the one actually shown.
                mPage = page;
                mIsLoading = false;
                if (mSwipeRefresh.isRefreshing()) {
                    mSwipeRefresh.setRefreshing(false);
                }
            }

            @Override
            public void error(String code, String msg) {
                // Clearing the flag lets the next scroll or refresh try again; mPage is left
                // unchanged.
                mIsLoading = false;
                if (mSwipeRefresh.isRefreshing()) {
                    mSwipeRefresh.setRefreshing(false);
                }

                DialogUtils.showNetworkErrorDialog(getCustomActivity());
            }
        });
    }

    /**
     * Turns the "chatlog" array into display rows. Each attachment file becomes its own row and a
     * plain message becomes one row. A message with a non-empty "text_ja" becomes two rows, with
     * the translation placed before the original. fetch then reverses the list, so each original
     * ends up directly above its translation: [t1, m1, t2, m2] becomes m2, t2, m1, t1. A missing
     * array yields an empty list.
     */
    private ArrayList<ChatLogMessage> createChatMessageList(JSONObject json) {
        ArrayList<ChatLogMessage> chatLogList = new ArrayList<>();
        JSONArray chatArray = json.optJSONArray("chatlog");
        if (chatArray == null) {
            return chatLogList;
        }

        for (int i = 0; i < chatArray.length(); i++) {
            // Null entries are skipped rather than turned into empty rows.
            if (chatArray.isNull(i)) {
                continue;
            }

            JSONObject chatJson = chatArray.optJSONObject(i);
            JSONArray fileArray = null;

            // A message whose text is JSON with a "file" array carries attachments
            try {
                // getString and getJSONArray throw when "text" is absent, is not a JSON object, or
                // has no "file" array. The catch then leaves fileArray null, and the entry is
                // handled as a plain message.
                String text = chatJson.getString("text");
                fileArray = new JSONObject(text).getJSONArray("file");
                if (fileArray != null) {
                    for (int j = 0; j < fileArray.length(); j++) {
                        String url = URLDecoder.decode("https://" + fileArray.getString(j), "UTF-8");
                        // Takes the text after the last dot, which is "pdf" for the example above.
                        // With no dot, lastIndexOf gives -1 and the whole URL is kept.
                        String extension = url.substring(url.lastIndexOf(".") + 1);
                        // Takes the text after the first underscore anywhere in the URL, which is
                        // "notes.pdf" for the example. With no underscore the whole URL is kept.
                        String fileName = url.substring(url.indexOf("_") + 1);

                        ChatLogMessage fileMessage = new ChatLogMessage(url, fileName, extension, chatJson);
                        fileMessage.setIsTranslation(false);
                        chatLogList.add(fileMessage);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            // Once fileArray is assigned, the entry counts only as attachments, so its raw JSON
            // text is never shown as a message.
            if (fileArray == null) {
                ChatLogMessage message = new ChatLogMessage(chatJson);
                message.setIsTranslation(false);

                // An empty "text_ja" produces no translation row.
                if (message.getmMessageTranslation() != null && !message.getmMessageTranslation().isEmpty()) {
                    // The copy carries the text, translation, type, lesson number and date. It is
                    // flagged so getView shows the translated text and hides its time; on teacher
                    // rows it also uses the translation icon.
                    ChatLogMessage translation = new ChatLogMessage(message);
                    translation.setIsTranslation(true);
                    chatLogList.add(translation);
                }

                chatLogList.add(message);
            }
        }

        return chatLogList;
    }

    /**
     * Message kinds as sent in "member_type". Each number equals the declaration order, which
     * fromIndex relies on, and getItemViewType uses index - 1 as the list view type.
     */
    public enum ChatMessageType {
        NONE(0),
        SELF(1),
        TEACHER(2),
        UNUSED(3),
        SPEECH(4),
        SELF_FILE(5),
        TEACHER_FILE(6),
        SPEAKING_TRAINING(7);

        private final int mIndex;

        ChatMessageType(final int index) {
            mIndex = index;
        }

        /**
         * Looks a kind up by ordinal; an index outside 0..7 throws ArrayIndexOutOfBoundsException.
         */
        public static ChatMessageType fromIndex(int index) { return values()[index]; }

        public int getIndex() {
            return mIndex;
        }
    }

    /**
     * One display row: a text message, a translation copy of one, or a single attachment file.
     * Only the attachment constructor sets the file fields.
     */
    class ChatLogMessage {
        private Date mDate;
        private String mMessageText;
        private String mFileUrl;
        private String mFileName;
        private String mFileExtension;
        private String mLessonNumber;
        private String mMessageTranslation;
        private ChatMessageType mMessageType;

        private boolean mIsTranslation;

        public ChatLogMessage(JSONObject chatJson) {
            mMessageText = chatJson.optString("text");
            // Null when the key is absent, which lets createChatMessageList skip the translation
            // row.
            mMessageTranslation = chatJson.optString("text_ja", null);

            // A missing "member_type" reads as 0 and maps to NONE.
            mMessageType = ChatMessageType.fromIndex(chatJson.optInt("member_type"));

            // Stays null when the key is absent or JSON null. A null lesson number makes the
            // header show only the date, and getHeaderId uses index 0 for it.
            if (!chatJson.isNull("lesson_number")) {
                mLessonNumber = chatJson.optString("lesson_number");
            }

            mDate = AppDateUtils.getDateFromString(chatJson.optString("time"));
        }

        /**
         * Builds an attachment row. mMessageText and mMessageTranslation stay null, so only the
         * file fields are rendered.
         */
        public ChatLogMessage(String url, String fileName, String extension, JSONObject chatJson) {
            mMessageType = ChatMessageType.fromIndex(chatJson.optInt("member_type"));

            if (!chatJson.isNull("lesson_number")) {
                mLessonNumber = chatJson.optString("lesson_number");
            }

            mDate = AppDateUtils.getDateFromString(chatJson.optString("time"));
            mFileUrl = url;
            mFileName = fileName;
            mFileExtension = extension;
        }

        /**
         * The file fields and the translation flag are not copied; createChatMessageList sets the
         * flag afterwards.
         */
        public ChatLogMessage(ChatLogMessage chatLogMessage) {
            mMessageText = chatLogMessage.getMessageText();
            mMessageTranslation = chatLogMessage.getmMessageTranslation();

            mMessageType = chatLogMessage.getMessageType();

            mLessonNumber = chatLogMessage.getLessonNumber();

            mDate = chatLogMessage.getDate();
        }

        public Date getDate() {
            return mDate;
        }

        public String getMessageText() {
            return mMessageText;
        }

        public ChatMessageType getMessageType() {
            return mMessageType;
        }

        public String getLessonNumber() {
            return mLessonNumber;
        }

        public String getmMessageTranslation() {
            return mMessageTranslation;
        }

        public boolean isTranslation() {
            return mIsTranslation;
        }

        public void setIsTranslation(boolean bool) {
            mIsTranslation = bool;
        }

        public String getFileName() {
            return mFileName;
        }

        public String getFileExtension() {
            return mFileExtension;
        }

        public String getFileUrl() {
            return mFileUrl;
        }
    }

    /**
     * Holds the views looked up once per inflated row and kept in the row's tag. Fields that
     * belong to another layout stay null: SPEAKING_TRAINING rows fill only webView and dateView.
     */
    private static class ViewHolder {
        View messageParentView;
        ImageView attachmentImageView;
        ImageView expiredImageView;
        ImageView iconImageView;
        ImageView audioControlImageView;
        ImageView playVideoImageView;
        ImageView downloadButton;
        TextView messageTextView;
        TextView dateView;
        WebView webView;
    }

    /**
     * Backs the list. When mHasNext is true, position 0 is a loading row with no ChatLogMessage,
     * so positions are offset by one. Every accessor subtracts that offset before indexing
     * mChatMessageList.
     */
    class ChatLogAdapter extends BaseAdapter implements StickyListHeadersAdapter {
        private LayoutInflater mLayoutInflater = null;
        /**
         * Rows in display order from top to bottom; rows from later-requested pages are inserted
         * at index 0.
         */
        private ArrayList<ChatLogMessage> mChatMessageList = null;
        /**
         * Controls the extra loading row; it is set from "has_next" after each page.
         */
        private boolean mHasNext;

        private Context mContext;
        private MediaPlayer mPlayer = null;

        /**
         * Icon of the row now playing audio, which stopAudio resets to the play image. getView
         * reassigns it when the playing row is bound to a recycled view.
         */
        private ImageView mPlayerIcon = null;
        /**
         * URL of the audio now playing, or null when nothing plays; getView compares it for each
         * row to decide whether to show the stop icon.
         */
        private String mFileUrl = null;

        /**
         * Lesson numbers in the order getHeaderId first met them; a lesson's position here becomes
         * the last digits of its header id.
         */
        private ArrayList<String> mIdList = null;

        public ChatLogAdapter(Context context) {
            mContext = context;
            mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            mHasNext = false;

            if (mChatMessageList == null) {
                mChatMessageList = new ArrayList<>();
                mIdList = new ArrayList<>();
            }
        }

        /**
         * Stores the given list itself, not a copy; fetch passes a fresh list each time.
         */
        public void setChatLogList(ArrayList<ChatLogMessage> logList) {
            mChatMessageList = logList;
        }

        public void addChatLogList(ArrayList<ChatLogMessage> logList) {
            if (mChatMessageList != null) {
                // Inserts the new rows above the existing ones, which is why fetch shifts the
                // scroll position by their count.
                mChatMessageList.addAll(0, logList);
            } else {
                mChatMessageList = logList;
            }
        }

        public void setHasNext(boolean bool) {
            mHasNext = bool;
        }

        public boolean hasNext() {
            return mHasNext;
        }

        /**
         * Covers view types 0 to 6, one for each ChatMessageType from SELF onward; the loading row
         * reuses type 2.
         */
        @Override
        public int getViewTypeCount() {
            return 7;
        }

        /**
         * Example: 20 rows with mHasNext true give a count of 21.
         */
        @Override
        public int getCount() {
            return mChatMessageList.size() + (mHasNext ? 1 : 0);
        }

        /**
         * Returns null for the loading row, so callers check the view type or header id before
         * calling it.
         */
        @Override
        public ChatLogMessage getItem(int position) {
            if (mHasNext && position == 0) {
                return null;
            }

            return mChatMessageList.get(position - (mHasNext ? 1 : 0));
        }

        /**
         * -1 marks the loading row; every other id is an index into mChatMessageList.
         */
        @Override
        public long getItemId(int position) {
            if (mHasNext && position == 0) {
                return -1;
            }

            return position - (mHasNext ? 1 : 0);
        }

        /**
         * Maps each position to a view type so that convertView always comes from a row inflated
         * with the matching layout.
         */
        @Override
        public int getItemViewType(int position) {
            long itemId = getItemId(position);
            // The loading row returns 2. An UNUSED message also maps to 2, so getView renders such
            // positions as the loading row too.
            if (itemId == -1) {
                return 2;
            }

            if (position - (mHasNext ? 1 : 0) < mChatMessageList.size()) {
                // Example: a TEACHER message (index 2) gives type 1, and SPEAKING_TRAINING (index
                // 7) gives type 6.
                return getItem(position).getMessageType().getIndex() - 1;
            }

            // Reached only for positions past the end of the list.
            Log.d("alnotra", "can not get id : " + position);
            return 0;
        }

        /**
         * Starts playback of one attachment and records it as the current one. MediaPlayer.create
         * prepares synchronously and returns null on failure; nothing is recorded then and the
         * icon keeps its play image. On completion, stopAudio turns the icon back to play.
         */
        private void playAudio(final ImageView imageView, final String url) {
            mPlayer = MediaPlayer.create(getContext(), Uri.parse(url));
            if (mPlayer == null) {
                return;
            }
            mPlayer.start();
            imageView.setImageResource(R.drawable.ic_chat_audio_stop);
            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    stopAudio();
                }
            });

            mFileUrl = url;
            mPlayerIcon = imageView;
        }

        /**
         * Resets the icon, releases the player, then clears the current URL so that a later tap
         * starts playback again. When nothing is playing, as with a call from onPause, only the
         * clearing runs.
         */
        private void stopAudio() {
            if (mPlayerIcon != null && mPlayer != null) {
                mPlayerIcon.setImageResource(R.drawable.ic_chat_video_play);
                mPlayer.release();
            }
            mPlayer = null;
            mFileUrl = null;
        }

        /**
         * Binds one message row. A new view is inflated by message kind, and a recycled one is
         * reused through its ViewHolder. It then fills in the icon, the content and the time; the
         * content is an attachment, a speaking result in a WebView, or linkified text. Recycled
         * rows keep state from earlier messages, so each branch resets the views it uses.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;

            // The loading row has no ChatLogMessage, so it is handled before getItem.
            if (getItemViewType(position) == 2) {
                return getMoreItemView(convertView, parent);
            }

            final ChatLogMessage chatMessage = getItem(position);

            ViewHolder holder;

            if (null == convertView) {
                holder = new ViewHolder();
                // The layout is chosen only when inflating; a recycled view matches because it has
                // the same view type.
                switch (chatMessage.getMessageType()) {
                    case SELF:
                    case SELF_FILE:
                        view = mLayoutInflater.inflate(R.layout.list_chatlog_self, parent, false);
                        holder.messageTextView = view.findViewById(R.id.textView_message);
                        holder.attachmentImageView = view.findViewById(R.id.imageView_image);
                        holder.expiredImageView = view.findViewById(R.id.expiredFile_image);
                        holder.audioControlImageView = view.findViewById(R.id.imageView_audio_control);
                        holder.messageParentView = view.findViewById(R.id.chat_text_parent_layout);
                        holder.downloadButton = view.findViewById(R.id.chat_message_button_download);
                        holder.iconImageView = view.findViewById(R.id.imageView_icon);
                        holder.playVideoImageView = view.findViewById(R.id.imageView_playIcon);
                        break;
                    // This layout has no text, icon or attachment views, and none of the later
                    // steps touch them for this kind.
                    case SPEAKING_TRAINING:
                        view = mLayoutInflater.inflate(R.layout.list_chat_ai_speech_new, parent, false);
                        holder.webView = view.findViewById(R.id.ai_result_webview);
                        break;
                    case TEACHER:
                    case TEACHER_FILE:
                    default:
                        view = mLayoutInflater.inflate(R.layout.list_chatlog_teacher, parent, false);
                        holder.messageTextView = view.findViewById(R.id.textView_message);
                        holder.attachmentImageView = view.findViewById(R.id.imageView_image);
                        holder.expiredImageView = view.findViewById(R.id.expiredFile_image);
                        holder.audioControlImageView = view.findViewById(R.id.imageView_audio_control);
                        holder.messageParentView = view.findViewById(R.id.chat_text_parent_layout);
                        holder.downloadButton = view.findViewById(R.id.chat_message_button_download);
                        holder.iconImageView = view.findViewById(R.id.imageView_icon);
                        holder.playVideoImageView = view.findViewById(R.id.imageView_playIcon);
                        break;
                }
                // Every layout has the date view.
                holder.dateView = view.findViewById(R.id.textView_date);

                view.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final ViewHolder innerHolder = holder;

            // Translation copies of SELF messages still show the user icon; only teacher rows swap
            // to the translation icon.
            if (chatMessage.getMessageType() == ChatMessageType.SELF || chatMessage.getMessageType() == ChatMessageType.SELF_FILE) {
                NetworkHelper.loadCacheableImage(getCustomActivity(), mUserImageUrl, innerHolder.iconImageView);
            } else if (chatMessage.getMessageType() == ChatMessageType.TEACHER || chatMessage.getMessageType() == ChatMessageType.TEACHER_FILE) {
                if (chatMessage.isTranslation()) {
                    innerHolder.iconImageView.setImageResource(R.drawable.img_user_translate);
                } else {
                    NetworkHelper.loadCacheableImage(getCustomActivity(), mTeacherImageUrl, innerHolder.iconImageView);

                    // A tap opens a detail screen. It is an avatar when mAvatarId is set, the
                    // counselor screen when mIsCounselor is true, and the teacher detail
                    // otherwise. Network errors are ignored, so a failed request shows nothing.
                    innerHolder.iconImageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mAvatarId != 0) {
                                getCustomActivity().getNetworkHelper().requestAvatarDetail(mAvatarId, new NetworkHelper.NetworkCallback() {
                                    @Override
                                    public void finish(JSONObject json) {
                                        Teacher avatar = Teacher.createTeacherFromDetail(json);
                                        // A teacher who is preparing for or is in a lesson counts
                                        // as having one, and that flag is passed to the avatar
                                        // screen.
                                        boolean hasLesson = avatar.getState() == Teacher.State.PREPARING || avatar.getState() == Teacher.State.LESSON;
                                        AvatarDetailFragment fragment = new AvatarDetailFragment();
                                        fragment.setArguments(AvatarDetailFragment.createArguments(avatar, false, null, hasLesson));
                                        showFragment(fragment, false);
                                    }

                                    @Override
                                    public void error(String code, String msg) {

                                    }
                                });
                            } else if (mIsCounselor) {
                                CounselorDetailFragment fragment = new CounselorDetailFragment();
                                fragment.setArguments(CounselorDetailFragment.createArguments(false));
                                showFragment(fragment, false);
                            } else {
                                getCustomActivity().getNetworkHelper().requestTeacherDetail(mTeacherId, new NetworkHelper.NetworkCallback() {
                                    @Override
                                    public void finish(JSONObject json) {
                                        Teacher teacher = Teacher.createTeacherFromDetail(json);
                                        boolean hasLesson = teacher.getState() == Teacher.State.PREPARING || teacher.getState() == Teacher.State.LESSON;

                                        TeacherDetailFragment fragment = new TeacherDetailFragment();
                                        fragment.setArguments(TeacherDetailFragment.createArguments(teacher, false, null));
                                        showFragment(fragment, false);
                                    }

                                    @Override
                                    public void error(String code, String msg) {

                                    }
                                });
                            }
                        }
                    });
                }
            }

            String message;
            // A translation row shows the translation first, then the original on a new line using
            // the source-message format string.
            if (chatMessage.isTranslation()) {
                message = chatMessage.getmMessageTranslation() + "\n" +
                        getString(R.string.lesson_chat_message_src_message, chatMessage.getMessageText());
            } else {
                message = chatMessage.getMessageText();
            }

            // All attachment views are hidden first, so a recycled row shows only what this file
            // needs.
            if (chatMessage.getMessageType() == ChatMessageType.SELF_FILE || chatMessage.getMessageType() == ChatMessageType.TEACHER_FILE) {
                holder.downloadButton.setVisibility(View.GONE);
                holder.attachmentImageView.setVisibility(View.GONE);
                holder.expiredImageView.setVisibility(View.GONE);
                holder.messageParentView.setVisibility(View.GONE);
                holder.audioControlImageView.setVisibility(View.GONE);
                holder.playVideoImageView.setVisibility(View.GONE);

                // Expiry is judged from the message date. An expired file shows only the expired
                // image, and tapping it shows a dialog saying the file has expired. The download
                // button also stays hidden.
                if (FileAttachmentUtils.isExpiredAttachment(chatMessage.getDate())) {
                    holder.expiredImageView.setVisibility(View.VISIBLE);
                    holder.expiredImageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            new AlertDialog.Builder(getContext())
                                    .setTitle(R.string.common_error)
                                    .setMessage(R.string.chat_file_expired)
                                    .setPositiveButton(R.string.common_ok, null)
                                    .show();
                        }
                    });
                } else if (FileAttachmentUtils.isImageFile(chatMessage.getFileExtension())) {
                    Glide.with(getContext())
                            .load(chatMessage.getFileUrl())
                            .placeholder(FileAttachmentUtils.getImagePlaceHolder(getContext()))
                            .error(R.drawable.img_error)
                            .into(holder.attachmentImageView);
                    holder.attachmentImageView.setVisibility(View.VISIBLE);
                    // Clears the dimming that a recycled video row may have set.
                    holder.attachmentImageView.clearColorFilter();

                    holder.attachmentImageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(getContext(), LessonChatFileActivity.class);
                            intent.putExtra(LessonChatFileActivity.CHAT_ATTACHMENT_FILE_URL, chatMessage.getFileUrl());
                            intent.putExtra(LessonChatFileActivity.CHAT_ATTACHMENT_FILE_EXTENSTION, chatMessage.getFileExtension());
                            startActivity(intent);
                        }
                    });
                } else if (FileAttachmentUtils.isVideoFile(chatMessage.getFileExtension())) {
                    // Loads a tenth-size thumbnail first. The play icon appears only once an image
                    // is ready, so a failed load shows the error image without it.
                    Glide.with(getContext())
                            .load(chatMessage.getFileUrl())
                            .thumbnail(0.1f)
                            .listener(new RequestListener<Drawable>() {
                                @Override
                                public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                    innerHolder.playVideoImageView.setVisibility(View.VISIBLE);
                                    return false;
                                }
                            })
                            .error(R.drawable.img_error)
                            .placeholder(FileAttachmentUtils.getImagePlaceHolder(getContext()))
                            .into(holder.attachmentImageView);
                    // Darkens the preview with the dark background color at half alpha: 0x80 out
                    // of 0xFF.
                    holder.attachmentImageView.setColorFilter(ColorUtils.setAlphaComponent(getResources().getColor(R.color.bb_darkBackgroundColor), 0x80));
                    holder.attachmentImageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(getContext(), LessonChatFileActivity.class);
                            intent.putExtra(LessonChatFileActivity.CHAT_ATTACHMENT_FILE_URL, chatMessage.getFileUrl());
                            intent.putExtra(LessonChatFileActivity.CHAT_ATTACHMENT_FILE_EXTENSTION, chatMessage.getFileExtension());
                            startActivity(intent);
                        }
                    });
                    holder.attachmentImageView.setVisibility(View.VISIBLE);
                } else if (FileAttachmentUtils.isAudioFile(chatMessage.getFileExtension())) {
                    // An audio file shows its name in italics with a play/stop icon instead of a
                    // preview.
                    holder.messageParentView.setVisibility(View.VISIBLE);
                    holder.audioControlImageView.setVisibility(View.VISIBLE);

                    String messageText = chatMessage.getFileName();
                    holder.messageTextView.setText(messageText + " ");
                    holder.messageTextView.setTypeface(holder.messageTextView.getTypeface(), Typeface.ITALIC);

                    // Rows are recycled, so the URL decides whether this row is the one playing.
                    // Taking its icon as mPlayerIcon lets stopAudio reset the icon that is
                    // actually on screen.
                    if (mFileUrl != null && mFileUrl.equals(chatMessage.getFileUrl())) {
                        holder.audioControlImageView.setImageResource(R.drawable.ic_chat_audio_stop);
                        mPlayerIcon = holder.audioControlImageView;
                    } else {
                        holder.audioControlImageView.setImageResource(R.drawable.ic_chat_video_play);
                    }

                    // A tap toggles playback. With nothing playing it starts this file; with
                    // another file playing it stops that file first; with this file playing it
                    // stops.
                    holder.messageParentView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mFileUrl == null) {
                                playAudio(innerHolder.audioControlImageView, chatMessage.getFileUrl());
                                return;
                            }

                            if (mFileUrl != null && !mFileUrl.equals(chatMessage.getFileUrl())) {
                                stopAudio();
                                playAudio(innerHolder.audioControlImageView, chatMessage.getFileUrl());
                                return;
                            }

                            stopAudio();
                        }
                    });
                } else {
                    // Other file types show only their name and open the file viewer on tap.
                    holder.messageParentView.setVisibility(View.VISIBLE);

                    String messageText = chatMessage.getFileName();
                    holder.messageTextView.setText(messageText + " ");
                    holder.messageTextView.setTypeface(holder.messageTextView.getTypeface(), Typeface.ITALIC);

                    holder.messageParentView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(getContext(), LessonChatFileActivity.class);
                            intent.putExtra(LessonChatFileActivity.CHAT_ATTACHMENT_FILE_URL, chatMessage.getFileUrl());
                            intent.putExtra(LessonChatFileActivity.CHAT_ATTACHMENT_FILE_EXTENSTION, chatMessage.getFileExtension());
                            startActivity(intent);
                        }
                    });
                }

                // The button shows for any attachment that has not expired, and saves the file to
                // a destination built from its extension.
                if (holder.downloadButton != null && !FileAttachmentUtils.isExpiredAttachment(chatMessage.getDate())) {
                    holder.downloadButton.setVisibility(View.VISIBLE);
                    holder.downloadButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String extenstion = chatMessage.getFileExtension();
                            FileAttachmentUtils.saveFile(getContext(), chatMessage.getFileUrl(),
                                    FileAttachmentUtils.generateFileDestination(extenstion));
                        }
                    });
                }
            } else if (chatMessage.getMessageType() == ChatMessageType.SPEAKING_TRAINING) {
                // Speaking-training results are HTML; the android_res base URL lets the paths that
                // processHtml inserts load the bundled drawables.
                holder.dateView.setTextColor(getResources().getColor(R.color.text_chat_time));
                holder.webView.loadDataWithBaseURL("file:///android_res/", processHtml(message),
                        "text/html", "utf-8", null);
            } else {
                // Null or empty text clears the view instead of leaving a recycled row's text.
                if (message != null && !message.isEmpty()) {
                    holder.messageTextView.setText(TextUtils.createUrlLinkString(getActivity(), message));

                    // A new movement method is created for each bind, so its listeners capture
                    // this row's message.
                    MutableLinkMovementMethod method = new MutableLinkMovementMethod(getCustomActivity());
                    method.setOnUrlClickListener(new MutableLinkMovementMethod.OnUrlClickListener() {
                        @Override
                        public void onUrlClick(Uri uri) {
                            String path = uri.getPath();

                            // A plain tap is handled in the app only when the link's path contains
                            // "/waiting/detail" and its last path segment parses as an integer
                            // teacher id; other links do nothing on a tap.
                            if (path != null && path.contains("/waiting/detail")) {
                                String teacherId = uri.getLastPathSegment();

                                if (teacherId != null) {
                                    int intId;
                                    try {
                                        intId = Integer.parseInt(teacherId);
                                    } catch (NumberFormatException e) {
                                        return;
                                    }
                                    getCustomActivity().getNetworkHelper().requestTeacherDetail(intId, new NetworkHelper.NetworkCallback() {
                                        @Override
                                        public void finish(JSONObject json) {
                                            Teacher teacher = Teacher.createTeacherFromDetail(json);

                                            TeacherDetailFragment fragment = new TeacherDetailFragment();
                                            fragment.setArguments(TeacherDetailFragment.createArguments(teacher));
                                            showFragment(fragment, false);

                                        }

                                        @Override
                                        public void error(String code, String msg) {

                                        }
                                    });
                                }
                            }
                        }

                        @Override
                        public void onUrlLongPress(final Uri uri) {
                            String[] items = {getString(R.string.dialog_chat_url_go), getString(R.string.dialog_chat_url_copy)};
                            SelectDialogBuilder.createDialog(getCustomActivity(), null, items, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The dialog can outlive the activity, and acting on it then
                                    // would fail.
                                    if (getActivity() == null || getActivity().isDestroyed()) {
                                        return;
                                    }

                                    // Choice 0 opens the link in another app if one can handle it;
                                    // choice 1 copies it to the clipboard.
                                    switch (which) {
                                        case 0:
                                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                            if (getActivity() != null && AppUtils.hasIntent(getActivity(), intent)) {
                                                startActivity(intent);
                                            }
                                            break;
                                        case 1:
                                            ClipData.Item item = new ClipData.Item(uri.toString());
                                            String[] mime = {"text/plain"};
                                            ClipData data = new ClipData(new ClipDescription("text_data", mime), item);
                                            ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                                            clipboard.setPrimaryClip(data);
                                            Toast.makeText(getCustomActivity(), R.string.dialog_chat_url_copy_finish, Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }). show();
                        }

                        @Override
                        public void onTextClick() {
                        }

                        @Override
                        public void onTextLongPress() {
                            // Choice 0 copies the text; the cancel item matches no case and only
                            // closes the dialog.
                            String[] items = {getString(R.string.dialog_chat_message_copy), getString(R.string.common_cancel)};
                            SelectDialogBuilder.createDialog(getCustomActivity(), null, items, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case 0:
                                            // Copies the original text, so on a translation row
                                            // the translation itself is not copied.
                                            ClipData.Item item = new ClipData.Item(chatMessage.getMessageText());
                                            String[] mime = {"text/plain"};
                                            ClipData data = new ClipData(new ClipDescription("text_data", mime), item);
                                            ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                                            clipboard.setPrimaryClip(data);
                                            Toast.makeText(getCustomActivity(), R.string.dialog_chat_message_copy_finish, Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }). show();
                        }
                    });

                    holder.messageTextView.setMovementMethod(method);
                } else {
                    holder.messageTextView.setText("");
                }
            }

            // A translation row hides its time, because the original row next to it shows the same
            // time.
            holder.dateView.setVisibility(chatMessage.mIsTranslation ? View.GONE : View.VISIBLE);
            holder.dateView.setText(AppDateUtils.getStringFromDate(chatMessage.getDate(), AppDateUtils.FORMAT_ID_HM));

            return view;
        }

        /**
         * Builds the loading row at position 0; a recycled view of type 2 is returned unchanged.
         */
        public View getMoreItemView(View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.list_loading, parent, false);
                return convertView;
            }

            return convertView;
        }

        /**
         * Builds the header shown above each group of rows that share a header id. It shows the
         * date, with the year only when it differs from the current year, plus the lesson number
         * when the message has one.
         */
        @Override
        public View getHeaderView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.list_chat_section_header, parent, false);
            }

            TextView headerView = convertView.findViewById(R.id.chat_header_date);

            long headerId = getHeaderId(position);

            // The loading row has no message, so its header is hidden.
            if (headerId == -1) {
                headerView.setVisibility(View.GONE);
                return convertView;
            }

            ChatLogMessage chatMessage = getItem(position);
            String headerText;
            GregorianCalendar chatCalendar = new GregorianCalendar();
            // The year is compared after converting the date with getTimeZoneDateFromJst, while
            // the text is formatted from the stored date.
            chatCalendar.setTime(AppDateUtils.getTimeZoneDateFromJst(chatMessage.getDate()));

            GregorianCalendar currentCalendar = new GregorianCalendar();
            if (chatCalendar.get(Calendar.YEAR) == currentCalendar.get(Calendar.YEAR)) {
                headerText = AppDateUtils.getStringFromDate(chatMessage.getDate(), AppDateUtils.FORMAT_ID_MDE);
            } else {
                headerText = AppDateUtils.getStringFromDate(chatMessage.getDate(), AppDateUtils.FORMAT_ID_YMDE);
            }

            if (chatMessage.getLessonNumber() != null) {
                headerText = getString(R.string.chatlog_header_title, headerText, chatMessage.getLessonNumber());
            }

            headerView.setVisibility(View.VISIBLE);
            headerView.setText(headerText);

            return convertView;
        }

        /**
         * Builds an id from the message's day and lesson, so rows of the same day and lesson share
         * one sticky header. For example, a day formatted as the eight digits D with the lesson at
         * mIdList index 3 gives the number D followed by 3.
         */
        @Override
        public long getHeaderId(int i) {
            int viewType = getItemViewType(i);

            if (viewType == 2) {
                return -1;
            }
            ChatLogMessage message = getItem(i);
            int index = 0;

            // Messages without a lesson number use index 0, as does the first lesson seen, so on
            // the same day they share a header. An index of 10 or more adds two digits.
            if (message.getLessonNumber() != null) {
                if (mIdList.contains(message.getLessonNumber())) {
                    index = mIdList.indexOf(message.getLessonNumber());
                } else {
                    mIdList.add(message.getLessonNumber());
                    index = mIdList.indexOf(message.getLessonNumber());
                }
            }

            String dateText = AppDateUtils.getStringFromDateWithFormat(message.getDate(), "yyyyMMdd");
            return Long.parseLong(dateText + index);
        }

        /**
         * Replaces every good_image and bad_image token in the result HTML with a path to the
         * matching bundled small drawable.
         */
        private String processHtml(String message) {
            String src = "file:///android_res/drawable/";
            String good = "good_image";
            String bad = "bad_image";

            return message.replace(good, src + "pop_good_small.png")
                    .replace(bad, src + "pop_bad_small.png");
        }
    }
}
