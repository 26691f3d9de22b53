/*
 * Shows the user's lesson messages as a paged list, and lets them open any message in a swipeable
 * detail pager that grows out of the tapped row. Both the ListView adapter and the pager adapter
 * read the shared mMessageList field on every call. fetch fills that list from the network: page 1
 * replaces it and later pages are appended. When the server reports has_next, the list shows a
 * loading footer, and a further page is requested as the user reaches the end. Long-pressing a row
 * opens a delete popup, and deleting a message makes the pager rebuild its pages. init uses the
 * adapters and views created in initViews, so initViews must run first.
 */
package com.alnotra.alnotra.Fragment.Study;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.snackbar.Snackbar;
import com.alnotra.alnotra.CustomView.NoDataView;
import com.alnotra.alnotra.DataManager.PreferencesManager;
import com.alnotra.alnotra.Fragment.CustomFragment;
import com.alnotra.alnotra.Model.Message;
import com.alnotra.alnotra.Model.ReproCustom;
import com.alnotra.alnotra.Network.NetworkHelper;
import com.alnotra.alnotra.R;
import com.alnotra.alnotra.Util.AppDateUtils;
import com.alnotra.alnotra.Util.DialogUtils;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageListFragment extends CustomFragment {
    /**
     * Stops fetch from starting overlapping requests. It is set when a request starts and cleared
     * in both network callbacks, and in init when the arguments already supply page 1.
     */
    private boolean mIsLoading = false;

    private ViewPager mViewPager;
    private ListView mListView;
    private SwipeRefreshLayout mSwipeRefresh;
    private View mListLayout;
    private View mBackgroundView;

    private View mListActionBarView;
    private View mDetailActionBarView;

    private Button mPrevButton;
    private Button mNextButton;
    private View mAllReadButton;

    private TextView mTeacherNameView;

    /**
     * True from openDetail until closeDetail. The back key and the read-marking in pageSelected
     * depend on it.
     */
    private boolean mIsShowingDetail;
    private MessageAdapter mAdapter;
    private MessagesPagerAdapter mPagerAdapter;
    /**
     * A page-1 load replaces this list with a new object rather than clearing it, so code that
     * needs the current messages must read the field at the time of use.
     */
    private ArrayList<Message> mMessageList;
    // True only while a deletion notifies the pager, so the shifted detail pages are rebuilt.
    private boolean mIsRemovingMessage;
    /**
     * Taken from the server's has_next flag. It adds a footer row to the list and allows the next
     * page to be fetched.
     */
    private boolean mHasNext;
    /**
     * The last page loaded successfully. Further requests ask for mPage + 1.
     */
    private int mPage;
    private NoDataView mNoDataView;
    private View mRootView;
    private View mCautionView;
    private PreferencesManager mPreferencesManager;
    private PopupWindow mPopupWindow;

    /**
     * Bounds of the tapped row, offset by the height of the caution banner. Both the open and
     * close animations start from or end at this rect, so it must be set before openDetail runs.
     */
    private Rect mSelectedViewRect;

    /**
     * Packs a JSON response string so that init can show the first page without making a network
     * request.
     */
    public static Bundle createArguments(String jsonString) {
        Bundle bundle = new Bundle();
        bundle.putString("jsonString", jsonString);
        return bundle;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mMessageList = new ArrayList<>();
        mHasNext = false;
        mPage = 1;
    }

    @Override
    protected void init() {
        super.init();

        // If the arguments hold a JSON string that parses, it becomes page 1 directly. If parsing
        // fails or the string is missing, page 1 is fetched. With no arguments at all, nothing is
        // loaded here.
        Bundle arguments = getArguments();
        if (arguments != null) {
            String jsonString = arguments.getString("jsonString");
            if (jsonString != null) {
                try {
                    JSONObject jsonObject = new JSONObject(jsonString);
                    mMessageList = Message.createMessageList(jsonObject);
                    mHasNext = jsonObject.optBoolean("has_next");
                    mAdapter.notifyDataSetChanged();
                    mPagerAdapter.notifyDataSetChanged();
                    mListView.invalidateViews();
                    mSwipeRefresh.setRefreshing(false);
                    mIsLoading = false;
                    mPage = 1;
                    // Sets the detail action bar for the first message. No message is marked read
                    // because the detail view is not showing yet.
                    pageSelected(0);
                } catch (JSONException e) {
                    e.printStackTrace();
                    fetch(mPage);
                }
            } else {
                fetch(mPage);
            }
        }
    }

    @Override
    protected View initViews(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.initViews(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(R.layout.fragment_message_list, container, false);
        mRootView = rootView.findViewById(R.id.rootView);

        mListView = rootView.findViewById(R.id.listView);
        mSwipeRefresh = rootView.findViewById(R.id.message_pullToRefresh_list);
        View closeButton = rootView.findViewById(R.id.message_button_close);
        mCautionView = rootView.findViewById(R.id.message_layout_caution);

        mViewPager = rootView.findViewById(R.id.message_viewPager);
        mListLayout = rootView.findViewById(R.id.message_layout_list);
        mBackgroundView = rootView.findViewById(R.id.message_view_background);

        mPreferencesManager = PreferencesManager.getInstance(getCustomActivity());
        // The caution banner stays hidden once the user has closed it on an earlier visit.
        boolean isMessageScreenButton = mPreferencesManager.isPushedMessageScreenCloseButton();

        if (isMessageScreenButton) {
            mCautionView.setVisibility(View.GONE);
        }

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPreferencesManager.onPushedMessageScreenCloseButton();

                // Saves the dismissal, then shrinks the banner's height from full to zero over 250
                // ms. For example, a 120 px banner is 60 px tall at value 0.5. The banner ends at
                // zero height and keeps VISIBLE.
                final int originalHeight = mCautionView.getHeight();
                ValueAnimator valueAnimator = ValueAnimator.ofFloat(1f, 0f);
                valueAnimator.setDuration(250);
                valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(final ValueAnimator animation) {
                        final float value = (float) (animation.getAnimatedValue());

                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mCautionView.getLayoutParams();
                        params.height = (int) (originalHeight * value);
                        mCautionView.setLayoutParams(params);
                    }
                });
                valueAnimator.start();
            }
        });

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Adds the banner's current height to the row's top, so the rect is measured with
                // the banner above the list included. A collapsed banner adds 0.
                int top = view.getTop() + mCautionView.getHeight();
                mSelectedViewRect = new Rect(0, top, view.getWidth(), top + view.getHeight());
                openDetail(position);
            }
        });

        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
                showDeleteMenu(view, position);
                // Returning true consumes the long press, so the item click listener does not also
                // open the detail.
                return true;
            }
        });

        mAdapter = new MessageAdapter(getCustomActivity());
        mListView.setAdapter(mAdapter);
        setScrollableView(mListView);

        // Uses the child fragment manager, so the detail pages belong to this fragment.
        mPagerAdapter = new MessagesPagerAdapter(getChildFragmentManager());
        mViewPager.setAdapter(mPagerAdapter);
        mViewPager.addOnPageChangeListener(mPageChangeListener);

        mSwipeRefresh.setColorSchemeResources(R.color.colorAccent);
        mSwipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh and a tap on the no-data view both reload from page 1.
                fetch(1);
            }
        });

        mNoDataView = rootView.findViewById(R.id.noDataView);
        mNoDataView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fetch(1);
            }
        });

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Dismisses the delete popup so it does not stay over a paused screen.
        if (mPopupWindow != null) {
            mPopupWindow.dismiss();
        }
    }

    @Override
    protected void initActionBar(ViewGroup actionBar) {
        super.initActionBar(actionBar);

        mListActionBarView = actionBar.findViewById(R.id.message_layout_list_actionbar);
        mAllReadButton = actionBar.findViewById(R.id.message_button_all_read);
        mDetailActionBarView = actionBar.findViewById(R.id.message_layout_detail_actionbar);
        mTeacherNameView = actionBar.findViewById(R.id.message_text_teacherName);
        mNextButton = actionBar.findViewById(R.id.message_button_next);
        mPrevButton = actionBar.findViewById(R.id.message_button_prev);

        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Moves the pager by one page. pageSelected hides the button that would step past
                // either end.
                mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1);
            }
        });

        mPrevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1);
            }
        });

        mAllReadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAllReadDialog();
            }
        });
    }

    @Override
    public void reload() {
        fetch(1);
    }

    /**
     * Returns at once while another request is pending, so extra triggers are dropped, not queued.
     * Before each request it cancels all outstanding requests on the shared network helper. For
     * page 1 it clears the list and shows the spinner right away. With the list empty,
     * getItemPosition returns POSITION_NONE, so the pager drops its detail pages.
     */
    public void fetch(int page) {
        if (mIsLoading) {
            return;
        }

        getCustomActivity().getNetworkHelper().cancelAll();

        mIsLoading = true;

        if (page == 1) {
            mSwipeRefresh.setRefreshing(true);
            mMessageList = new ArrayList<>();
            mAdapter.notifyDataSetChanged();
            mPagerAdapter.notifyDataSetChanged();
        }

        getCustomActivity().getNetworkHelper().requestMessages(page, new NetworkHelper.NetworkCallback() {
            @Override
            public void finish(final JSONObject result) {
                // The result is posted to the UI thread before it touches views. It is skipped
                // when the activity is gone or finishing.
                if (getActivity() == null || getActivity().isFinishing()) return;

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Page 1 replaces the list and later pages are appended. mPage changes
                        // only here, on success. For example, if a request for page 3 fails, mPage
                        // stays 2 and the next attempt asks for page 3 again.
                        if (page == 1) {
                            mMessageList = Message.createMessageList(result);
                        } else {
                            mMessageList.addAll(Message.createMessageList(result));
                        }

                        mHasNext = result.optBoolean("has_next");
                        mAdapter.notifyDataSetChanged();
                        mPagerAdapter.notifyDataSetChanged();
                        mListView.invalidateViews();

                        mPage = page;

                        mIsLoading = false;

                        if (mSwipeRefresh.isRefreshing()) {
                            mSwipeRefresh.setRefreshing(false);
                        }

                        // Updates the action bar for the pager's current item. After a refresh
                        // shortens the list, that index may be out of range, and pageSelected then
                        // returns without doing anything.
                        pageSelected(mViewPager.getCurrentItem());

                        // The count passed here includes the footer row while has_next is true.
                        mNoDataView.updateDataCount(mAdapter.getCount());
                    }
                });
            }

            @Override
            public void error(String code, String title) {
                // On failure it clears the loading flag and spinner and shows an error dialog. For
                // a page-1 refresh the list stays empty, because fetch cleared it before the
                // request.
                mIsLoading = false;

                if (mSwipeRefresh.isRefreshing()) {
                    mSwipeRefresh.setRefreshing(false);
                }

                DialogUtils.showNetworkErrorDialog(getCustomActivity());
                mNoDataView.updateDataCount(mAdapter.getCount());
            }
        });
    }

    @Override
    public boolean onPushBackKey() {
        // Consumes the back key only while a detail is open. It returns false otherwise so the
        // host handles the key.
        if (mIsShowingDetail) {
            closeDetail();
            return true;
        } else {
            return false;
        }
    }

    private ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageSelected(int position) {
            pageSelected(position);

            // Reaching the last loaded message while the server has more requests the next page.
            // For example, with 20 messages loaded, landing on index 19 fetches mPage + 1.
            if (mHasNext && position == mMessageList.size() - 1) {
                fetch(mPage + 1);
            }
        }
    };

    /**
     * Ignores positions beyond the list. Both arrow buttons are hidden first, then prev is shown
     * for position > 0 and next for any position before the last. With a single message, both stay
     * hidden.
     */
    private void pageSelected(int position) {
        if (mMessageList.size() <= position) {
            return;
        }

        Message message = mMessageList.get(position);
        mTeacherNameView.setText(message.getTeacher().getEnglishName());

        mNextButton.setVisibility(View.INVISIBLE);
        mPrevButton.setVisibility(View.INVISIBLE);

        if (position > 0) {
            mPrevButton.setVisibility(View.VISIBLE);
        }
        if (position < mMessageList.size() - 1) {
            mNextButton.setVisibility(View.VISIBLE);
        }

        // A message is marked read only while the detail is showing, because fetch and init also
        // call this method in list mode. The server update passes a null callback, so its result
        // is not observed.
        if (mIsShowingDetail && !message.isRead()) {
            message.setRead();

            getCustomActivity().getNetworkHelper().updateMessageIsRead(message.getChatHash(), null);
            mAdapter.notifyDataSetChanged();
            mPagerAdapter.notifyDataSetChanged();
            mListView.invalidateViews();
        }
    }

    /**
     * Marks the tapped message read, both locally and on the server. It then jumps the pager to
     * that position without smooth scrolling, swaps the action bars, and disables the list so taps
     * do not reach it under the pager.
     */
    private void openDetail(int position) {
        if (mMessageList.size() <= position) {
            return;
        }

        Message message = mMessageList.get(position);
        message.setRead();

        getCustomActivity().getNetworkHelper().updateMessageIsRead(message.getChatHash(), null);
        mAdapter.notifyDataSetChanged();
        mPagerAdapter.notifyDataSetChanged();
        mListView.invalidateViews();

        mViewPager.setVisibility(View.VISIBLE);
        mViewPager.setCurrentItem(position, false);
        mIsShowingDetail = true;
        mDetailActionBarView.setVisibility(View.VISIBLE);
        mListActionBarView.setVisibility(View.GONE);

        mListView.setEnabled(false);

        // The animated value runs from 0 to 1. The top margin shrinks from rect.top to 0, the
        // height grows from the row height to the list layout height, and the background fades in.
        // For example, with top 300, row height 100 and list height 1500, value 0.5 gives a margin
        // of 150 and a height of 800.
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(0, 1);
        valueAnimator.setDuration(250);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(final ValueAnimator animation) {
                final float value = (float) (animation.getAnimatedValue());

                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mViewPager.getLayoutParams();
                params.topMargin = (int) (mSelectedViewRect.top * (1 - value));
                params.height = (int) (mSelectedViewRect.height() + (mListLayout.getHeight() - mSelectedViewRect.height()) * value);
                mViewPager.setLayoutParams(params);
                mBackgroundView.setAlpha(value);
            }
        });

        // When getPastDays reports a positive count from the stored next-show date to now, a swipe
        // tip appears after the animation ends. OK pushes the next showing back by 86,400,000 ms,
        // which is one day. "Don't ask again" records that choice. Either button then chains to
        // the translate tip.
        int days = AppDateUtils.getPastDays(mPreferencesManager.getNextDialogShowDate("message_swipe"), new Date());

        if (days > 0) {
            valueAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(final Animator animation) {
                    // Guards against the animation ending after the fragment has left its
                    // activity.
                    if (getActivity() == null || isDetached()) return;

                    super.onAnimationEnd(animation);
                    new AlertDialog.Builder(getCustomActivity()).setTitle(R.string.dialog_message_feature_title_01)
                            .setMessage(R.string.dialog_message_feature_mesage_01)
                            .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    mPreferencesManager.setNextDialogShowDate("message_swipe", new Date(new Date().getTime() + 1000 * 60 * 60 * 24));

                                    showTranslateTutorialDialog();
                                }
                            })
                            .setNegativeButton(R.string.common_dont_ask_again, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    mPreferencesManager.setDontAskMeAgain("message_swipe");

                                    showTranslateTutorialDialog();
                                }
                            }).show();
                }
            });
        } else {
            // Without the swipe tip, the translate tip check runs at once, before the animation
            // starts.
            showTranslateTutorialDialog();
        }

        valueAnimator.start();
    }

    private void showDeleteMenu(View v, int position) {
        // Works only with a non-empty list and an available network helper. Any exception while
        // building or showing the popup is caught and only logged.
        ArrayList<Message> messageList = mMessageList;

        if (messageList != null && messageList.size() > 0) {
            if (getCustomActivity() != null && getCustomActivity().getNetworkHelper() != null) {
                try {
                    LayoutInflater layoutInflater
                            = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View popupView = layoutInflater.inflate(R.layout.delete_menu, null);
                    popupView.measure(0, 0);

                    // The popup is focusable and has a background set, so a touch outside it
                    // dismisses it.
                    mPopupWindow = new PopupWindow(
                            popupView,
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            true);

                    mPopupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_help_white));

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        mPopupWindow.setElevation(20);
                    }

                    View contentView = mPopupWindow.getContentView();

                    // A tap anywhere on the popup dismisses it and deletes the message at the
                    // long-pressed position, which the listener keeps from when the popup was
                    // built.
                    contentView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mPopupWindow != null) {
                                mPopupWindow.dismiss();
                            }

                            requestDeleteMessage(position);
                        }
                    });

                    // The popup's width and height are WRAP_CONTENT, so both measure specs come
                    // out UNSPECIFIED and the content reports its natural size.
                    contentView.measure(
                            makeDropDownMeasureSpec(mPopupWindow.getWidth()),
                            makeDropDownMeasureSpec(mPopupWindow.getHeight())
                    );

                    int popupViewWidth = mPopupWindow.getContentView().getMeasuredWidth();
                    // The negative vertical offset of one row height pulls the popup up over the
                    // long-pressed row. The measured width is used as the horizontal offset, with
                    // END gravity.
                    int popupViewHeight = -v.getHeight();

                    // Skips showing the popup when the activity is finishing or destroyed.
                    if (!getCustomActivity().isFinishing() && !getCustomActivity().isDestroyed()) {
                        mPopupWindow.showAsDropDown(v, popupViewWidth, popupViewHeight, Gravity.END);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void requestDeleteMessage(int position) {
        // The loading footer row has no message behind it
        if (position >= mMessageList.size()) {
            return;
        }

        // The delete request uses the message's lesson id. A reply that contains a "message" key
        // counts as success and removes that row locally.
        getCustomActivity().getNetworkHelper().deleteLessonMessage(mMessageList.get(position).getLessonId(), new NetworkHelper.NetworkCallback() {
            @Override
            public void finish(JSONObject result) {
                if (result != null) {
                    if (result.has("message")) {
                        if (result.optString("message") != null) {
                            mMessageList.remove(position);

                            mAdapter.notifyDataSetChanged();
                            // The flag covers only the pager notification, so getItemPosition
                            // returns POSITION_NONE for this one pass and the detail pages after
                            // the removed one are rebuilt. Clearing it right after keeps later
                            // notifications from rebuilding pages.
                            mIsRemovingMessage = true;
                            mPagerAdapter.notifyDataSetChanged();
                            mIsRemovingMessage = false;
                            mListView.invalidateViews();
                            // Server pages are numbered, so while more remain the list reloads from page 1.
                            if (mHasNext)
                                fetch(1);
                        }
                    }
                }
            }

            @Override
            public void error(String code, String message) {
                // The lesson_category_type_invalid code gets its own explanatory dialog. Any other
                // error shows the generic network dialog, but only while the fragment still has an
                // activity.
                if (code != null && message != null && code.equals("lesson_category_type_invalid")) {

                    new AlertDialog.Builder(MessageListFragment.this.getContext()).setTitle(R.string.delete_message_error_title)
                            .setMessage(R.string.delete_message_error_message)
                            .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();

                } else {
                    if (getActivity() != null) {
                        DialogUtils.showNetworkErrorDialog(getActivity());
                    }
                }
            }
        });
    }

    /**
     * Returns unless the stored next-show date for the translate tip has passed. OK postpones the
     * tip by one day, and "don't ask again" records the opt-out.
     */
    private void showTranslateTutorialDialog() {
        int days = AppDateUtils.getPastDays(mPreferencesManager.getNextDialogShowDate("message_translate"), new Date());

        if (days <= 0) {
            return;
        }

        new AlertDialog.Builder(getCustomActivity()).setTitle(R.string.dialog_message_feature_title_02)
                .setMessage(R.string.dialog_message_feature_mesage_02)
                .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mPreferencesManager.setNextDialogShowDate("message_translate", new Date(new Date().getTime() + 1000 * 60 * 60 * 24));
                    }
                })
                .setNegativeButton(R.string.common_dont_ask_again, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mPreferencesManager.setDontAskMeAgain("message_translate");
                    }
                }).show();
    }

    /**
     * After the user confirms, a progress dialog is created with the network helper and the
     * mark-all-read request is sent. Success requires unread_message_count to equal 0. A missing
     * key defaults to -1 and is treated like a failure.
     */
    private void showAllReadDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getCustomActivity());
        builder.setTitle(R.string.dialog_message_all_read_sure_title)
                .setMessage(R.string.dialog_message_all_read_sure_message)
                .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final Dialog escapeDialog = DialogUtils.createProgressDialog(getCustomActivity(), getCustomActivity().getNetworkHelper());
                        escapeDialog.show();

                        getCustomActivity().getNetworkHelper().updateAllMessagesIsRead(new NetworkHelper.NetworkCallback() {
                            @Override
                            public void finish(final JSONObject result) {
                                if (getActivity() == null || getActivity().isFinishing()) return;
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        escapeDialog.dismiss();
                                        int unread_message_count = result.optInt("unread_message_count", -1);
                                        if (unread_message_count == 0) {
                                            // Only the messages loaded so far are marked read
                                            // locally. Pages not yet fetched get their state from
                                            // the server when they load.
                                            for (Message message : mMessageList) {
                                                message.setRead();
                                            }
                                            mAdapter.notifyDataSetChanged();
                                            mPagerAdapter.notifyDataSetChanged();
                                            mListView.invalidateViews();

                                            Snackbar snackbar = Snackbar.make(mRootView, R.string.dialog_message_all_read_done, Snackbar.LENGTH_SHORT);
                                            TextView snackbarTextView = snackbar.getView().findViewById(R.id.snackbar_text);
                                            snackbarTextView.setTextColor(Color.WHITE);
                                            snackbar.show();
                                        } else {
                                            DialogUtils.showNetworkErrorDialog(getCustomActivity());
                                        }
                                    }
                                });
                            }

                            @Override
                            public void error(String code, String message) {
                                escapeDialog.dismiss();
                                DialogUtils.showNetworkErrorDialog(getCustomActivity());
                            }
                        });
                    }
                })
                .setNegativeButton(R.string.common_cancel, null).show();
    }

    /**
     * Reverses the open animation, running the value from 1 to 0 back to the rect saved at the
     * last tap. The pager is hidden and the list re-enabled only when the animation ends, so the
     * list stays untappable while it shrinks.
     */
    public void closeDetail() {
        mViewPager.setVisibility(View.VISIBLE);
        mIsShowingDetail = false;
        mDetailActionBarView.setVisibility(View.GONE);
        mListActionBarView.setVisibility(View.VISIBLE);

        ValueAnimator valueAnimator = ValueAnimator.ofFloat(1, 0);
        valueAnimator.setDuration(250);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(final ValueAnimator animation) {
                final float value = (float) (animation.getAnimatedValue());

                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mViewPager.getLayoutParams();
                params.topMargin = (int) (mSelectedViewRect.top * (1 - value));
                params.height = (int) (mSelectedViewRect.height() + (mListLayout.getHeight() - mSelectedViewRect.height()) * value);
                mViewPager.setLayoutParams(params);
                mBackgroundView.setAlpha(value);
            }
        });

        valueAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(final Animator animation) {
                super.onAnimationEnd(animation);
                mViewPager.setVisibility(View.INVISIBLE);
                mListView.setEnabled(true);
            }
        });

        valueAnimator.start();
    }

    /**
     * Builds one MessageDetailFragment per loaded message. The page count follows
     * mMessageList.size(), so the footer row has no page.
     */
    public class MessagesPagerAdapter extends FragmentStatePagerAdapter {
        public MessagesPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public MessageDetailFragment getItem(int position) {
            MessageDetailFragment messageDetailFragment = new MessageDetailFragment();

            // A position beyond the list gets a detail fragment with no arguments.
            if (position < mMessageList.size()) {
                messageDetailFragment.setArguments(MessageDetailFragment.createArguments(mMessageList.get(position)));
            }

            return messageDetailFragment;
        }

        @Override
        public int getCount() {
            return mMessageList.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getResources().getStringArray(R.array.teacher_detail_tab_title)[position];
        }

        /**
         * instantiateItem returns the fragment already held for that position, or builds one
         * through getItem.
         */
        public MessageDetailFragment findFragmentByPosition(ViewPager container, int position) {
            return (MessageDetailFragment) instantiateItem(container, position);
        }

        /**
         * POSITION_NONE is returned when the list is empty (page-1 refresh) or a message was just
         * removed, so those changes rebuild the cached detail pages; otherwise they stay in place.
         */
        @Override
        public int getItemPosition(Object object) {
            return mMessageList.size() == 0 || mIsRemovingMessage ? POSITION_NONE : POSITION_UNCHANGED;
        }
    }

    /**
     * Lists one row per message plus one loading footer while has_next is true. For example, 20
     * messages with more pending give 21 rows, and row 20 is the footer.
     */
    private class MessageAdapter extends BaseAdapter {
        private Context mContext;
        private LayoutInflater mLayoutInflater = null;

        public MessageAdapter(Context context) {
            super();

            mContext = context;
            mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return mMessageList.size() + (mHasNext ? 1 : 0);
        }

        @Override
        public Message getItem(int position) {
            if (position >= mMessageList.size()) {
                return null;
            }

            return mMessageList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Footer positions get id -1, which getItemViewType uses to pick type 1. Keeping two
            // view types stops a recycled footer view from being bound as a message row.
            if (position >= mMessageList.size()) {
                return -1;
            }

            return position;
        }

        @Override
        public int getItemViewType(int position) {
            return getItemId(position) != -1 ? 0 : 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // While the fragment is detached, the recycled view is returned unbound, and it may be
            // null.
            if (getActivity() == null || isDetached()) return convertView;

            int viewType = getItemViewType(position);

            if (viewType == 1) {
                return getFooterView(convertView, parent);
            }

            ViewHolder viewHolder;
            Message item = getItem(position);

            // New rows store their subviews in a ViewHolder kept as the view's tag, so recycled
            // rows skip the findViewById lookups.
            if (convertView == null) {
                viewHolder = new ViewHolder();

                convertView = mLayoutInflater.inflate(R.layout.list_message, parent, false);
                viewHolder.teacherNameView = convertView.findViewById(R.id.message_text_teacherName);
                viewHolder.teacherImageView = convertView.findViewById(R.id.message_image_teacherImage);
                viewHolder.lessonDateView = convertView.findViewById(R.id.message_text_createAt);
                viewHolder.lessonIdView = convertView.findViewById(R.id.message_text_lessonId);
                viewHolder.textbookView = convertView.findViewById(R.id.message_text_textbook);
                viewHolder.badgeView = convertView.findViewById(R.id.message_badge_unread);
                convertView.setTag(viewHolder);

            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            viewHolder.teacherNameView.setText(item.getTeacher().getEnglishName());
            viewHolder.lessonDateView.setText(AppDateUtils.getStringFromDate(item.getCreatedAt(), AppDateUtils.FORMAT_ID_YMDHM));

            // The lesson-number line is hidden for messages that have no lesson number.
            if (item.getLessonNumber() != null) {
                viewHolder.lessonIdView.setVisibility(View.VISIBLE);
                viewHolder.lessonIdView.setText(getString(R.string.item_lesson_id, item.getLessonNumber()));
            } else {
                viewHolder.lessonIdView.setVisibility(View.GONE);
            }

            viewHolder.textbookView.setText(item.getTextBookTitle());

            // The unread badge follows isRead, so it updates when notifyDataSetChanged runs after
            // a message is marked read.
            viewHolder.badgeView.setVisibility(item.isRead() ? View.GONE : View.VISIBLE);
            NetworkHelper.loadCacheableImage(getCustomActivity(), item.getTeacher().getIconImageUrl(), viewHolder.teacherImageView);

            // カウンセリング受講の有無
            if (item.getTeacher().isCounselor()) {
                // This runs on every bind, so the profile value is set again each time a
                // counselor's row is drawn.
                ReproCustom.setStringUserProfile("カウンセリング受講の有無", "有り");
            }

            return convertView;
        }

        public View getFooterView(View view, ViewGroup viewGroup) {
            if (view == null) {
                view = mLayoutInflater.inflate(R.layout.list_loading, viewGroup, false);
            }

            return view;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }
    }

    /**
     * Turns a popup dimension into a measure spec. WRAP_CONTENT becomes UNSPECIFIED, and any other
     * value becomes EXACTLY with that value's size.
     */
    private int makeDropDownMeasureSpec(int measureSpec) {
        int mode = measureSpec == ViewGroup.LayoutParams.WRAP_CONTENT ? View.MeasureSpec.UNSPECIFIED :
                View.MeasureSpec.EXACTLY;

        return View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.getSize(measureSpec), mode);
    }


    /**
     * Holds the subviews of one message row between recycles.
     */
    private static class ViewHolder {
        TextView teacherNameView, lessonIdView, lessonDateView, textbookView;
        ImageView teacherImageView;
        View badgeView;
    }

    @Override
    public void fetchNextPage() {
        super.fetchNextPage();

        if (mAdapter != null && mHasNext) fetch(mPage + 1);
    }

}
