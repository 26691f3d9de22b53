/*
 * Shows one lesson message as a list of titled sections, with the teacher's name, date, textbook,
 * lesson number and icon above it. A caller builds the arguments with one of the two
 * createArguments builders, onCreate copies them into fields, and initViews parses the message
 * JSON into MessageText rows for the inner adapter. Each row can carry a translate button and
 * clickable links: taps go through mTranslateButtonListener and sendTranslate, or through
 * processLinkClick. Translations are kept in PreferencesManager by lesson id and key, so they
 * outlive the fragment.
 */
package com.alnotra.alnotra.Fragment.Study;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alnotra.alnotra.DataManager.PreferencesManager;
import com.alnotra.alnotra.DataManager.TextBookDataManager;
import com.alnotra.alnotra.Fragment.CustomFragment;
import com.alnotra.alnotra.Fragment.TeacherDetail.AvatarDetailFragment;
import com.alnotra.alnotra.Fragment.TeacherDetail.CounselorDetailFragment;
import com.alnotra.alnotra.Fragment.TeacherDetail.TeacherDetailFragment;
import com.alnotra.alnotra.Fragment.TextSelect.TextBookSelectFragment;
import com.alnotra.alnotra.Model.LessonHistory;
import com.alnotra.alnotra.Model.Message;
import com.alnotra.alnotra.Network.NetworkHelper;
import com.alnotra.alnotra.R;
import com.alnotra.alnotra.Util.AppDateUtils;
import com.alnotra.alnotra.Util.DialogUtils;
import com.alnotra.alnotra.Util.MutableLinkMovementMethod;
import com.alnotra.alnotra.Util.TextUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Detail screen for a single message. All state comes from the arguments bundle read in onCreate,
 * so both builders must use the same key names that onCreate reads.
 */
public class MessageDetailFragment extends CustomFragment {

    /**
     * Order in which the "message_N" keys are read and shown; each value is also the index into
     * the message_item_title string array. A key not in this array, such as message_18, is never
     * displayed even if the JSON has it.
     */
    private static final int[] CONTENTS_PRIORITY = {0, 1, 12, 13, 20, 19, 2, 3, 4, 5, 11, 6, 7, 8, 9, 10, 14, 15, 16, 17};

    private String mLessonNumber;
    private String mTeacherName;
    private String mIconImageUrl;
    private String mCreateAt;
    private String mMessage;
    private String mTextbookTitle;
    private boolean mIsCounselor;
    private boolean mIsBlocked;
    private boolean mIsAvatar;
    private ListView mListView;
    private MessageAdapter mAdapter;
    private PreferencesManager mPreferencesManager;
    /**
     * Stays 0 unless the arguments carry "lesson_id". The translation lookup in initViews treats 0
     * as "no lesson".
     */
    private int mLessonId = 0;
    private int mTeacherId;
    /**
     * Null unless the arguments carry "chat_hash". onResume reports the message as read only when
     * this is set.
     */
    private String mChatHash = null;

    /**
     * A null message gives an empty bundle. onCreate then leaves mMessage null, and initViews
     * returns the bare layout with nothing filled in.
     */
    public static Bundle createArguments(Message message) {
        Bundle bundle = new Bundle();
        if (message != null) {
            bundle.putInt("lesson_id", message.getLessonId());
            bundle.putString("lesson_number", message.getLessonNumber());
            // An avatar id of 0 means "not an avatar", so the teacher's own id is used. Example:
            // avatar id 0 and id 57 store 57, while avatar id 9 stores 9. The "is_avatar" flag
            // below uses the same test.
            bundle.putInt("teacher_id", message.getTeacher().getAvatarId() != 0 ? message.getTeacher().getAvatarId() : message.getTeacher().getId());
            bundle.putString("teacher_name", message.getTeacher().getEnglishName());
            bundle.putString("date", AppDateUtils.getStringFromDate(message.getCreatedAt(), AppDateUtils.FORMAT_ID_YMDHM));
            bundle.putString("textbook_title", message.getTextBookTitle());
            bundle.putString("teacher_image", message.getTeacher().getIconImageUrl());
            bundle.putString("jsonString", message.getMessageJsonString());
            bundle.putBoolean("is_counselor", message.getTeacher().isCounselor());
            bundle.putBoolean("is_blocked", message.isBlocked());
            bundle.putString("chat_hash", message.getChatHash());
            bundle.putBoolean("is_avatar", message.getTeacher().getAvatarId() != 0);
        }
        return bundle;
    }

    /**
     * Builds the same keys from a lesson history entry, but puts no "lesson_id" and no
     * "chat_hash". A detail opened this way is therefore never marked as read in onResume.
     */
    public static Bundle createArguments(LessonHistory history) {
        Bundle bundle = new Bundle();
        if (history != null) {
            bundle.putString("teacher_name", history.getTeacher().getName());
            bundle.putString("lesson_number", history.getLessonNumber());
            // Here the avatar choice comes from isAvatar() rather than a nonzero avatar id. The
            // stored "teacher_id" still decides in initViews whether the teacher button works at
            // all.
            bundle.putInt("teacher_id", history.getTeacher().isAvatar() ? history.getTeacher().getAvatarId() : history.getTeacher().getId());
            bundle.putString("date", AppDateUtils.getStringFromDate(history.getLessonDate(), AppDateUtils.FORMAT_ID_YMDHM));
            bundle.putString("teacher_image", history.getTeacher().getIconImageUrl());
            bundle.putString("jsonString", history.getMessageJsonString());
            bundle.putBoolean("is_counselor", history.getTeacher().isCounselor());
            bundle.putString("textbook_title", history.getTextBookName());
            bundle.putBoolean("is_blocked", history.isBlocked());
            bundle.putBoolean("is_avatar", history.getTeacher().isAvatar());
        }
        return bundle;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mShowFailedTimeZoneDialog = true;
        // Missing keys fall back to 0, false or null, which initViews reads as "nothing to show"
        // for the lesson number and the teacher button.
        if (getArguments() != null) {
            mLessonId = getArguments().getInt("lesson_id", 0);
            mLessonNumber = getArguments().getString("lesson_number");
            mTeacherName = getArguments().getString("teacher_name");
            mTeacherId = getArguments().getInt("teacher_id", 0);
            mCreateAt = getArguments().getString("date");
            mIconImageUrl = getArguments().getString("teacher_image");
            mMessage = getArguments().getString("jsonString");
            mIsCounselor = getArguments().getBoolean("is_counselor");
            mTextbookTitle = getArguments().getString("textbook_title");
            mIsBlocked = getArguments().getBoolean("is_blocked");
            mChatHash = getArguments().getString("chat_hash", null);
            mIsAvatar = getArguments().getBoolean("is_avatar");
        }
        mPreferencesManager = PreferencesManager.getInstance(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, not just the first. The null callback means the result of the read
        // update is ignored here.
        if (mChatHash != null && getCustomActivity() != null && getCustomActivity().getNetworkHelper() != null) {
            getCustomActivity().getNetworkHelper().updateMessageIsRead(mChatHash, null);
        }
    }

    @Override
    protected View initViews(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_message_detail, container, false);
        // Without a message body the adapter is never created and the header labels stay empty.
        if (mMessage == null)
            return v;

        // The shadow is hidden here, and initActionBar hides the toolbar, in the same case where
        // transition animation is off.
        if (!mEnabledTransitionAnimation)
            v.findViewById(R.id.actionBarShadow).setVisibility(View.GONE);

        mListView = v.findViewById(R.id.listView);
        mAdapter = new MessageAdapter(getActivity());
        mListView.setAdapter(mAdapter);

        ((TextView) v.findViewById(R.id.message_text_teacherName)).setText(mTeacherName);
        ((TextView) v.findViewById(R.id.message_text_createAt)).setText(mCreateAt);
        ((TextView) v.findViewById(R.id.message_text_textbook)).setText(mTextbookTitle);

        TextView lessonNumberTextView = v.findViewById(R.id.message_text_lessonId);
        // The lesson number row is removed from layout when absent, rather than shown empty.
        if (mLessonNumber != null) {
            lessonNumberTextView.setVisibility(View.VISIBLE);
            lessonNumberTextView.setText(getString(R.string.item_lesson_id, mLessonNumber));
        } else {
            lessonNumberTextView.setVisibility(View.GONE);
        }

        ArrayList<MessageText> messageTextList = new ArrayList<MessageText>();
        String[] messageTitleList = getResources().getStringArray(R.array.message_item_title);
        try {
            Log.d("alnotra", "jsonStr : "+mMessage);
            // Only this constructor can throw here, so a malformed mMessage lands in the catch
            // below. The adapter then keeps its empty list, while the image and teacher button are
            // still set up.
            JSONObject jsonObject = new JSONObject(mMessage);

            for (int key : CONTENTS_PRIORITY) {

                // Keys are visited in CONTENTS_PRIORITY order, so list rows follow that order and
                // not the order in the JSON.
                if (jsonObject.has("message_" + key)) {
                    MessageText messageText = new MessageText();
                    // If the title array is shorter than the key, the row keeps a null title
                    // instead of throwing.
                    if (messageTitleList.length > key)
                        messageText.setTitle(messageTitleList[key]);

                    StringBuilder message = new StringBuilder();
                    String messageString = "";
                    // A JSON null leaves messageString as "", so the row is dropped below unless
                    // the key is 19.
                    if (!jsonObject.isNull("message_" + key)) {
                        if (jsonObject.opt("message_" + key) instanceof JSONArray) {
                            JSONArray messageArray = jsonObject.optJSONArray("message_" + key);
                            Log.d("alnotra", messageArray.toString());
                            // Non-empty elements are joined with "\n", and the newline is added
                            // unless the element is the last index. Example: ["a","","b"] gives
                            // "a\nb". ["a","b",""] gives "a\nb\n", because the empty last element
                            // is skipped after "b" already got its newline.
                            for (int arrayIndex = 0; arrayIndex < messageArray.length(); arrayIndex++) {
                                // The builder is cleared and refilled from messageString on each
                                // kept element, so messageString always holds the joined text so
                                // far.
                                message.setLength(0);
                                if (!messageArray.optString(arrayIndex).equals("")) {
                                    message.append(messageString);
                                    message.append(messageArray.optString(arrayIndex));
                                    if (messageArray.length() > (arrayIndex + 1))
                                        message.append("\n");
                                    messageString = message.toString();
                                    Log.d("alnotra", messageArray.optString(arrayIndex) + ", " + messageString);
                                }
                            }
                        } else {
                            // optString turns a number or boolean value into its text form, so
                            // such values still display.
                            messageString = jsonObject.optString("message_" + key);
                        }
                    }

                    // 내용이 비어있는 컨텐츠를 제외
                    if (!messageString.equals("") || key == 19) {
                        messageText.setText(messageString);
                        // Keys 4 and 10 can be translated. The saved translation is looked up by
                        // lesson id and key. mLessonId stays 0 when the arguments came from a
                        // LessonHistory, because that builder puts no lesson id, so no saved
                        // translation is used there.
                        if (key == 4 || key == 10) {
                            messageText.setHasTranslateButton(true);
                            messageText.setKey(key);
                            if (mLessonId != 0 && mPreferencesManager.getTranslateMessage(mLessonId, key) != null)
                                messageText.setTranslateText(mPreferencesManager.getTranslateMessage(mLessonId, key));
                            messageText.setIsTransformUrl(true);
                        } else if (key == 19) {
                            messageText.setIsTransformUrl(true);
                        }

                        messageTextList.add(messageText);
                    }
                }
            }
            // The whole list is swapped in at once, after every key has been parsed.
            mAdapter.setMessageTextList(messageTextList);
            mAdapter.notifyDataSetChanged();
            mListView.invalidateViews();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ImageView teacherImage = v.findViewById(R.id.message_image_teacherImage);
        NetworkHelper.loadCacheableImage(getActivity(), mIconImageUrl, teacherImage);

        // With no teacher id, or when blocked, no click listener is attached, so the button does
        // nothing.
        if (mTeacherId != 0 && !mIsBlocked) {
            v.findViewById(R.id.message_button_teacher).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (getActivity() != null) {
                        CustomFragment fragment = null;
                        // The counselor check comes first, so a counselor flagged as an avatar
                        // still opens the counselor screen. The counselor screen is opened without
                        // the teacher id.
                        if (mIsCounselor) {
                            fragment = new CounselorDetailFragment();
                            fragment.setArguments(CounselorDetailFragment.createArguments(false));
                        } else {
                            if (mIsAvatar) {
                                fragment = new AvatarDetailFragment();
                                fragment.setArguments(AvatarDetailFragment.createArguments(mTeacherId, false, null));
                            } else {
                                fragment = new TeacherDetailFragment();
                                fragment.setArguments(TeacherDetailFragment.createArguments(mTeacherId, mTeacherName, false, -1));
                            }
                        }
                        showFragment(fragment, false);
                    }
                }
            });
        }

        return v;
    }

    @Override
    protected void initActionBar(ViewGroup toolbar) {
        // The parent builds the toolbar first. Only the title is set here, and only when the
        // toolbar is visible.
        super.initActionBar(toolbar);
        if (toolbar != null) {
            if (!mEnabledTransitionAnimation) {
                toolbar.setVisibility(View.GONE);
            } else {
                mActionBarTitleView.setText(R.string.title_activity_message);
            }
        }
    }

    @Override
    public void reload() {
        // Only works when hosted inside MessageListFragment. It closes this detail and calls
        // fetch(1) on the list; under any other parent it does nothing.
        if (getParentFragment() instanceof MessageListFragment) {
            ((MessageListFragment) getParentFragment()).closeDetail();
            ((MessageListFragment) getParentFragment()).fetch(1);
        }
    }



    /***
     *
     * 메시지 어댑터
     *
     */
    private class MessageAdapter extends BaseAdapter {

        private LayoutInflater mLayoutInflater = null;
        private ArrayList<MessageText> mMessageTextList = null;

        /**
         * Starts with an empty list so getCount is valid before initViews calls
         * setMessageTextList.
         */
        public MessageAdapter(Context context) {
            mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (mMessageTextList == null) {
                mMessageTextList = new ArrayList<MessageText>();
            }
        }

        /**
         * Keeps the caller's list itself, without a copy. Callers must call notifyDataSetChanged
         * afterwards, as initViews does.
         */
        public void setMessageTextList(ArrayList<MessageText> messageTextList) {
            mMessageTextList = messageTextList;
        }

        @Override
        public int getCount() {
            return mMessageTextList.size();
        }

        /**
         * Returns null for a position past the end. mTranslateButtonListener checks for this
         * before using a row.
         */
        @Override
        public MessageText getItem(int i) {
            if (i >= mMessageTextList.size()) {
                return null;
            }
            return mMessageTextList.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        /**
         * Rows cannot be selected or clicked as a whole. Taps reach only the translate button and
         * the links handled by the movement method.
         */
        @Override
        public boolean isEnabled(int i) {
            return false;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            MessageText messageText = getItem(i);
            ViewHolder holder;
            // New rows get the shared translate listener once, at inflation. Recycled rows keep it
            // and get only a new position tag below.
            if (view == null) {
                view = mLayoutInflater.inflate(R.layout.list_message_item, viewGroup, false);
                holder = new ViewHolder();
                holder.titleView = view.findViewById(R.id.message_item_title);
                holder.textView = view.findViewById(R.id.message_item_main);
                holder.translateButton = view.findViewById(R.id.message_item_button_translate);
                holder.translateButton.setOnClickListener(mTranslateButtonListener);

                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            holder.titleView.setText(messageText.getTitle());
            String showMessageText;
            // The translate flag picks which text is drawn, so toggling it and refreshing switches
            // a row between original and translation.
            if (messageText.isShowTranslateText()) {
                showMessageText = messageText.getTranslateText();
            } else {
                showMessageText = messageText.getText();
            }

            // Links are built only while the hosting activity exists; otherwise the text is shown
            // plain. Only a plain click on a link is handled, and the other gestures are ignored.
            if (messageText.isTransformUrl() && getCustomActivity() != null) {
                holder.textView.setText(TextUtils.createUrlFromString(getContext(), showMessageText, true));
                MutableLinkMovementMethod linkMovement = new MutableLinkMovementMethod(getCustomActivity());
                linkMovement.setOnUrlClickListener(new MutableLinkMovementMethod.OnUrlClickListener() {
                    @Override
                    public void onUrlClick(Uri url) {
                        processLinkClick(url);
                    }

                    @Override
                    public void onUrlLongPress(Uri url) {}

                    @Override
                    public void onTextClick() {}

                    @Override
                    public void onTextLongPress() {}
                });
                holder.textView.setMovementMethod(linkMovement);
            } else {
                holder.textView.setText(showMessageText);
            }
            holder.translateButton.setVisibility(messageText.hasTranslateButton() ? View.VISIBLE : View.GONE);

            // While a request is in flight the button is disabled and shows the in-progress label,
            // so it cannot send a second request for the same row.
            if (messageText.isTranslating()) {
                holder.translateButton.setEnabled(false);
                holder.translateButton.setText(R.string.common_translation_in_progress);
            } else {
                holder.translateButton.setEnabled(true);
                holder.translateButton.setText(messageText.isShowTranslateText() ? R.string.common_show_original : R.string.common_translate);
            }

            // The position is written on every bind, because recycled rows move between positions
            // and the listener reads it back from this tag.
            holder.translateButton.setTag(i);


            return view;
        }

        /**
         * Reuses convertView when one is passed, otherwise inflates the loading layout.
         */
        public View getFooterView(View convertView, ViewGroup viewGroup) {
            View view = convertView;
            if (view  == null) {
                view = mLayoutInflater.inflate(R.layout.list_loading, viewGroup, false);
            }
            return view;
        }

    }

    /**
     * Caches the three row views so getView skips findViewById on recycled rows.
     */
    private static class ViewHolder {
        TextView titleView;
        TextView textView;
        TextView translateButton;
    }

    /**
     * Three-way toggle per row: if the translation is showing, go back to the original; if one is
     * stored, show it; otherwise request one. Only the last case touches the network.
     */
    private View.OnClickListener mTranslateButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag was set by getView to the row's current position.
            int i = (Integer) v.getTag();
            if (mAdapter != null && mAdapter.getItem(i) != null) {
                final MessageText messageText = mAdapter.getItem(i);
                if (messageText.isShowTranslateText()) {
                    messageText.setIsShowTranslateText(false);
                    mAdapter.notifyDataSetChanged();
                    mListView.invalidateViews();
                } else if (messageText.getTranslateText() != null) {
                    messageText.setIsShowTranslateText(true);
                    mAdapter.notifyDataSetChanged();
                    mListView.invalidateViews();
                } else {
                    sendTranslate(messageText);
                }
            }
        }
    };

    /**
     * The translating flag is set before the request, so the row shows the in-progress state
     * whenever it is next drawn. The empty string and "message" are passed to requestTranslate
     * as-is.
     */
    private void sendTranslate(final MessageText messageText) {
        messageText.setTranslating(true);
        getCustomActivity().getNetworkHelper().requestTranslate(messageText.getText(), "", "message", new NetworkHelper.NetworkCallback() {
            @Override
            public void finish(JSONObject json) {
                // On success the phrase is also saved under the lesson id and key. On reopening
                // this lesson, the translate button then shows it without a new request.
                messageText.setTranslating(false);
                // If "translated" is missing or false, nothing is stored. The row returns to its
                // normal button, and the next tap requests again.
                if (json.optBoolean("translated", false)) {
                    mPreferencesManager.setTranslateMessage(mLessonId, messageText.getKey(), json.optString("phrase"));
                    messageText.setTranslateText(json.optString("phrase"));
                    messageText.setIsShowTranslateText(true);
                }
                mAdapter.notifyDataSetChanged();
                mListView.invalidateViews();
            }

            @Override
            public void error(String error, String msg) {
                // On error only the flag is cleared. The toast is skipped if the fragment has lost
                // its activity.
                messageText.setTranslating(false);
                mAdapter.notifyDataSetChanged();
                if (getCustomActivity() != null)
                    Toast.makeText(getCustomActivity(), R.string.common_error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * App-scheme links open a textbook category taken from the "category" query parameter. Plain
     * web URLs open in an outside viewer, and any other URL is ignored.
     */
    private void processLinkClick(Uri url) {
        if (TextUtils.URL_SCHEME_MATCH_PATTERN.matcher(url.toString()).matches()) {
            String textCategoryId = url.getQueryParameter("category");
            // A missing or empty parameter becomes 0, which the next check turns into no action.
            // Example: "?category=12" gives 12, and "?category=" gives 0.
            final int categoryId = textCategoryId != null && !textCategoryId.isEmpty() ? Integer.parseInt(textCategoryId) : 0;
            if (categoryId == 0) {
                return;
            }
            if (TextBookDataManager.getInstance() == null) {
                return;
            }
            // An unknown category means the local textbook list may be stale. It is fetched behind
            // a progress dialog, then the category is shown once the fetch finishes.
            if (TextBookDataManager.getInstance().getTextBookCategoryFromId(categoryId) == null) {
                if (getCustomActivity() == null || getCustomActivity().getNetworkHelper() == null) {
                    return;
                }
                final Dialog dialog = DialogUtils.createProgressDialog(getCustomActivity(), getCustomActivity().getNetworkHelper());
                dialog.show();
                TextBookDataManager.getInstance().fetchTextBookList(getCustomActivity().getNetworkHelper(), new TextBookDataManager.DataManagerCallback() {
                    @Override
                    public void finish() {
                        // The dialog is closed before navigation in both callbacks, so it cannot
                        // stay on screen.
                        dialog.dismiss();
                        showTextbook(categoryId);
                    }

                    @Override
                    public void error(String error, String msg) {
                        dialog.dismiss();
                        // The error dialog is shown only while the activity is attached and not
                        // finishing.
                        if (getCustomActivity() != null && !getCustomActivity().isFinishing())
                            DialogUtils.showNetworkErrorDialog(getCustomActivity());
                    }
                });
            } else {
                showTextbook(categoryId);
            }
        } else if (TextUtils.URL_MATCH_PATTERN.matcher(url.toString()).matches()) {
            if (getActivity() != null) {
                // Leaves the URL to whatever app handles ACTION_VIEW for it.
                Intent intent = new Intent(Intent.ACTION_VIEW, url);
                getActivity().startActivity(intent);
            }
        }
    }

    /**
     * Opens the textbook picker on the given category, passing null and 0 for the other two
     * arguments.
     */
    private void showTextbook(int categoryId) {
        TextBookSelectFragment fragment = new TextBookSelectFragment();
        fragment.setArguments(TextBookSelectFragment.createArguments(null, 0, categoryId));
        showFragment(fragment, false);
    }

    /**
     * One list row: the title, the original text, an optional stored translation, and the flags
     * getView reads. mKey is set only for translatable rows and is used as the storage key for
     * their translations.
     */
    private class MessageText {
        private String mTitle;
        private String mText;
        private boolean mHasTranslateButton;
        private String mTranslateText;
        /**
         * True means getView draws mTranslateText instead of mText. Only the translate listener
         * and a successful request change it.
         */
        private boolean mIsShowTranslateText;
        /**
         * Set for as long as a translate request is pending. getView uses it to disable the
         * button.
         */
        private boolean mIsTranslating;
        /**
         * When true, getView turns URLs in the text into clickable links that go to
         * processLinkClick.
         */
        private boolean mIsTransformUrl;
        private int mKey;

        public String getTitle() {
            return mTitle;
        }

        public String getText() {
            return mText;
        }

        public boolean hasTranslateButton() {
            return mHasTranslateButton;
        }

        public void setTitle(String title) {
            mTitle = title;
        }

        public void setText(String text) {
            mText = text;
        }

        public void setHasTranslateButton(boolean hasTranslateButton) {
            mHasTranslateButton = hasTranslateButton;
        }

        public String getTranslateText() {
            return mTranslateText;
        }

        public void setTranslateText(String translateText) {
            mTranslateText = translateText;
        }

        public boolean isShowTranslateText() {
            return mIsShowTranslateText;
        }

        public void setIsShowTranslateText(boolean isShowTranslateText) {
            mIsShowTranslateText = isShowTranslateText;
        }

        public boolean isTranslating() {
            return mIsTranslating;
        }

        public void setTranslating(boolean isTranslating) {
            mIsTranslating = isTranslating;
        }

        public void setIsTransformUrl(boolean isTransformUrl) {
            mIsTransformUrl = isTransformUrl;
        }

        public boolean isTransformUrl() {
            return mIsTransformUrl;
        }

        public int getKey() {
            return mKey;
        }

        public void setKey(int key) {
            mKey = key;
        }
    }
}
