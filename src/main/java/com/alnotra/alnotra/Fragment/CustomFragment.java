/*
 * Base fragment that puts a subclass's content inside a shared layout holding a shadow, a snapshot
 * image and a background view. It plays an entry and exit animation that either zooms from a
 * tapped view's snapshot or slides. onCreateView builds the layout, asks the subclass for its
 * content and action bar, then waits for the first layout pass before starting the entry
 * animation. Each resume runs a chain of network checks: cancelled reservations are shown one
 * dialog at a time, then an upcoming-lesson reminder, plus a device clock check. Navigation and
 * back actions go to the host activity through MainActivityCallback, and list scrolling feeds
 * overridable paging and top-button hooks.
 */
package com.alnotra.alnotra.Fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.interpolator.view.animation.FastOutLinearInInterpolator;
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator;

import com.alnotra.alnotra.Activity.CustomActivity;
import com.alnotra.alnotra.Activity.MainActivity;
import com.alnotra.alnotra.Activity.Popup.WrongDatePopupActivity;
import com.alnotra.alnotra.DataManager.LessonDataManager;
import com.alnotra.alnotra.DataManager.PreferencesManager;
import com.alnotra.alnotra.DataManager.UserDataManager;
import com.alnotra.alnotra.Dialog.ChangeReservationDialogFragment;
import com.alnotra.alnotra.Dialog.FailedTimezoneDialogFragment;
import com.alnotra.alnotra.Fragment.TeacherDetail.AvatarDetailFragment;
import com.alnotra.alnotra.Fragment.TeacherDetail.CounselorDetailFragment;
import com.alnotra.alnotra.Fragment.TeacherDetail.TeacherDetailFragment;
import com.alnotra.alnotra.Fragment.TeacherList.ReservationListFragment;
import com.alnotra.alnotra.Fragment.Top.TopFragment;
import com.alnotra.alnotra.Model.Teacher;
import com.alnotra.alnotra.Network.NetworkHelper;
import com.alnotra.alnotra.R;
import com.alnotra.alnotra.Util.AppDateUtils;
import com.alnotra.alnotra.Util.DebugLog;
import com.alnotra.alnotra.Util.ImageUtils;
import com.alnotra.alnotra.Util.ScreenUtils;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * setEnabledTransitionAnimation must be called before onCreateView, because
 * initTransitionAnimation reads the flag there. The snapshot from setTransitionItemImageView must
 * exist before the delayed show animation runs.
 */
public class CustomFragment extends Fragment {

    protected boolean mEnabledHideBottomNavigation = false;

    /**
     * Absolute position of the tapped view as returned by ScreenUtils. Index 0 is used as the X
     * offset and index 1 as the Y offset that the zoom animation starts from and returns to.
     */
    private int[] mStartViewPosition = null;
    /**
     * Snapshot of the tapped view. Together with mStartViewPosition it selects the zoom path over
     * the slide path, and clearTransitionImage drops it.
     */
    private Bitmap mTransitionItemImage = null;

    protected ViewGroup mRootContainerView;
    protected ViewGroup mActionBarContainer;
    protected ViewGroup mScrollableView;
    /**
     * Set in onCreate only when the host activity implements the interface. While it is null,
     * every showFragment wrapper and the back button's pop do nothing.
     */
    protected MainActivityCallback mMainActivityCallback;
    protected CurationCallback mCurationCallback;

    protected ImageView mActionBarBackButton;
    protected TextView mActionBarTitleView;
    protected JSONArray objecty;
    /**
     * Subclass opt-in. The failed time zone dialog appears on resume only when this is true and
     * UserDataManager also reports the dialog as due.
     */
    protected boolean mShowFailedTimeZoneDialog = false;

    /**
     * Set when a transition starts; the show animation clears it when it ends.
     * startDismissAnimation drops any call while it is set.
     */
    protected boolean mIsAnimating = false;
    /**
     * Read in initTransitionAnimation during onCreateView, so changing it after the view exists
     * has no effect on the entry animation. startDismissAnimation also reads it.
     */
    protected boolean mEnabledTransitionAnimation = false;

    protected ImageView mTransitionItemImageView;
    protected View mAnimateBackground;
    protected View mShadowView;
    protected CloseCallback mCloseCallback;
    /**
     * Holds the last lesson reminder so that a second one is not stacked while the first is still
     * showing.
     */
    private AlertDialog mDialog;
    /**
     * Together with mNavigatePage, records a pending page jump; isNavigateToPage shows how the two
     * combine.
     */
    private boolean mNavigateToPage = false;
    private int mNavigatePage;
    private JSONObject mLastCancelledLesson;

    /**
     * First visible list index that must be exceeded before showTopButton is called. With the
     * default of 1, the button shows once index 2 is the first visible row.
     */
    protected int mShowTopButtonItemCount = 1;
    protected AvatarCallback mAvatarCallback;

    /**
     * Call before the show animation runs, which happens after the first layout plus 50 ms. Both
     * captured values are used by startShowAnimation and startDismissAnimation; if either is null
     * the slide animation is used instead.
     */
    public void setTransitionItemImageView(Activity activity, View transitionItemView) {
        mStartViewPosition = ScreenUtils.getAbsoluteViewPosition(activity, transitionItemView);
        mTransitionItemImage = ImageUtils.createViewImage(transitionItemView);
    }

    /**
     * Returns null when the fragment is detached or hosted by an activity of another type, so
     * callers in this class check the result before using it.
     */
    public CustomActivity getCustomActivity() {
        if (getActivity() instanceof CustomActivity) {
            return (CustomActivity) getActivity();
        }

        return null;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The content container, shadow, snapshot image and background views all come from the
        // shared base layout; subclass content is nested inside container_root.
        View view = inflater.inflate(R.layout.fragment_base, container, false);
        mRootContainerView = view.findViewById(R.id.container_root);
        mShadowView = view.findViewById(R.id.shadowView);

        mTransitionItemImageView = view.findViewById(R.id.transitionItemImage);
        mAnimateBackground = view.findViewById(R.id.animateBackgroundView);

        // Subclasses override initViews to return their content view. It receives
        // mRootContainerView as its container argument, and the returned view is added here.
        View customView = initViews(inflater, mRootContainerView, savedInstanceState);
        mRootContainerView.addView(customView);

        //overlayで下のviewにclickイベントがイベント伝播しないようにするためのlistener
        mRootContainerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // The action bar is looked up inside the subclass content. A subclass without an
        // actionBar_container passes a null container, and initActionBar skips all wiring.
        mActionBarContainer = customView.findViewById(R.id.actionBar_container);
        initActionBar(mActionBarContainer);

        // Runs after the views and action bar exist, so subclasses can use their views in init.
        // The transition setup comes last because it may hide the whole container.
        init();

        initTransitionAnimation();

        DebugLog.d("onCreateView: " + getClass().getSimpleName());
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Caches the activity as callbacks before the view is created. The casts happen only when
        // the activity implements the interface, so otherwise the fields stay null.
        if (getActivity() instanceof MainActivityCallback) {
            DebugLog.d("init MainActivityCallback");
            mMainActivityCallback = (MainActivityCallback) getActivity();
        }

        if (getActivity() instanceof CurationCallback) {
            DebugLog.d("init MainActivityCallback");
            mCurationCallback = (CurationCallback) getActivity();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Both conditions must hold: the global flag from UserDataManager and this fragment's
        // opt-in field.
        if (UserDataManager.getInstance().isShowChangeTimeZoneDialog(getActivity()) && mShowFailedTimeZoneDialog) {
            FailedTimezoneDialogFragment dialogFragment = new FailedTimezoneDialogFragment();
            dialogFragment.show(getChildFragmentManager(), "dialog");
        }

        // レッスン中の場合は出さないほうが良い
        if (!(this instanceof TopFragment)) {
            // A missing LessonDataManager instance counts as not being in a lesson, so the
            // cancellation check still runs.
            if (LessonDataManager.getInstance() == null || !LessonDataManager.getInstance().isDuringLesson()) {
                // Under MainActivity, the activity-wide flag limits the cancellation check to the
                // first resume of any fragment. Under other activities it runs on every resume.
                if (getCustomActivity() != null && getCustomActivity() instanceof MainActivity) {
                    if (!((MainActivity) getCustomActivity()).getIsNotificationCancellationChecked()) {
                        ((MainActivity) getCustomActivity()).setIsNotificationCancellationChecked(true);
                        checkCancelReservation();
                    }
                } else {
                    checkCancelReservation();
                }
            }
        }
        DebugLog.d("onResume: " + getClass().getSimpleName());

        // The clock check runs on every resume, whichever reservation branch was taken.
        checkDateSetting();

    }

    /**
     * Starts the resume chain: cancelled reservations first, then checkReservationTime once they
     * are used up or absent. Does nothing without an activity, a network helper or a logged-in
     * user.
     */
    public void checkCancelReservation() {
        if (getCustomActivity() != null && getCustomActivity().getNetworkHelper() != null && NetworkHelper.isUserLoggedIn()) {
            getCustomActivity().getNetworkHelper().requestCancelReservationList(new NetworkHelper.NetworkCallback() {
                @Override
                public void finish(JSONObject res) {
                    // optJSONArray gives null when "lessons" is missing or not an array, and that
                    // case is handled like an empty list.
                    JSONArray lessons = res.optJSONArray("lessons");

                    if (lessons != null && lessons.length() != 0) {
                        showReservationCancelDialog(lessons, 0);
                    } else {
                        // With no cancelled lessons left, the remembered last-shown reservation is
                        // overwritten. Otherwise a later cancellation with the same fields would
                        // be skipped as a duplicate.
                        PreferencesManager.getInstance(getCustomActivity()).setLastReservationData("");
                        checkReservationTime();
                    }
                }

                @Override
                public void error(String errorCode, String errorMessage) {
                    // A failed cancellation request still lets the reminder check run.
                    checkReservationTime();
                }
            });
        }
    }

    /**
     * 日付情報を取得
     */
    protected void checkDateSetting() {
        // Fetches a reference time through the network helper and compares it with the device
        // clock as converted by AppDateUtils. A failed fetch shows nothing.
        if (getCustomActivity() == null || getCustomActivity().getNetworkHelper() == null) {
            return;
        }

        AppDateUtils.getCurrentTimeFromNict(getCustomActivity().getNetworkHelper(), new AppDateUtils.DateUtilCallback() {
            @Override
            public void finish(boolean success, Date date) {
                if (!success) {
                    return;
                }

                Date currentTime = AppDateUtils.getTimeZoneDateFromJst(AppDateUtils.getCurrentTimeFromDevice());
                // A positive diff means the device is ahead. Example: a device 6 hours ahead gives
                // 21,600,000 ms, above the 19,800,000 ms (5.5 h) limit, so the popup opens. A
                // device 22 hours behind gives -79,200,000 ms, below -77,400,000 ms (-21.5 h), so
                // it opens too.
                long diff = currentTime.getTime() - date.getTime();
                DebugLog.d("time:" + diff / (float) (60 * 60 * 1000));
                if (diff > (60 * 60 * 1000 * (5.5)) || diff < (60 * 60 * 1000 * (-21.5))) {
                    // The callback is asynchronous, so the fragment may have been detached in the
                    // meantime; without an activity there is no context for the Intent.
                    if (getActivity() == null) {
                        return;
                    }
                    Intent intent = new Intent(getActivity(), WrongDatePopupActivity.class);
                    startActivity(intent);
                    if (getActivity() != null) {
                        // Replaces the default activity transition with the popup's open
                        // animations.
                        getActivity().overridePendingTransition(R.anim.popup_open_enter, R.anim.popup_open_exit);
                    }
                }
            }
        });
    }

    /**
     * Shows a reminder for the first reservation in the lesson-time list. Requires an activity, a
     * network helper and a login; request errors are ignored.
     */
    private void checkReservationTime() {
        if (getCustomActivity() == null || getCustomActivity().getNetworkHelper() == null || !NetworkHelper.isUserLoggedIn()) {
            return;
        }

        getCustomActivity().getNetworkHelper().requestReservationList(1, Teacher.ReservationState.LESSON_TIME, new NetworkHelper.NetworkCallback() {
            @Override
            public void finish(JSONObject res) {
                // Only the first entry is considered, so the order of the server's list decides
                // which lesson gets the reminder.
                ArrayList<Teacher> list = Teacher.createTeacherList(res, Teacher.DataType.Reservation);

                if (!list.isEmpty() && getActivity() != null) {
                    Date currentTime = AppDateUtils.getDateFromString(res.optString("current_time"));
                    PreferencesManager preferencesManager = PreferencesManager.getInstance(getActivity());
                    // Both times in this throttle come from the server's current_time, because the
                    // stored date is also set from it; the device clock does not affect it.
                    long diffTime = currentTime.getTime() - preferencesManager.getReservationDialogLastShowDate().getTime();
                    long diff = currentTime.getTime() - list.get(0).getReservationBeginDate().getTime();
                    // Shows when more than a minute has passed since the last reminder and the
                    // lesson began less than 6 minutes ago, or has not begun, since diff is then
                    // negative. Example: begin 10:00, current 10:04 gives 240,000 ms, under
                    // 360,000 ms, so the dialog shows. At 10:07 the diff is 420,000 ms and nothing
                    // shows.
                    if (diffTime > 60 * 1000 && diff < (60 * 1000) * 6) {
                        // Stored before showing, so resumes within the next minute skip the
                        // reminder.
                        preferencesManager.setReservationDialogLastShowDate(currentTime);
                        showReservationLessonDialog(list.get(0));
                    }
                }
            }

            @Override
            public void error(String errorCode, String errorMessage) {

            }
        });
    }

    /**
     * Non-cancelable reminder whose only button opens the detail screen that matches the
     * reservation's kind.
     */
    private void showReservationLessonDialog(Teacher teacher) {
        if (isDetached() || getActivity() == null) {
            return;
        }

        // A ReservationListFragment opened from a cancellation dialog sets this flag. The reminder
        // stays suppressed until recheckLessonReservationTime clears it.
        if (getCustomActivity() != null && getCustomActivity().getIsCancelDialogShowing()) {
            return;
        }

        String message = getString(R.string.dialog_reservation_lesson_time_message,
                AppDateUtils.getStringFromDate(teacher.getReservationBeginDate(), AppDateUtils.FORMAT_ID_YMDEHM),
                teacher.getName());

        // Checked after the message is built, since the activity may be closing by now. It also
        // prevents stacking on top of a reminder that is still visible.
        if (getActivity().isFinishing() || getActivity().isDestroyed() || (mDialog != null && mDialog.isShowing())) {
            return;
        }

        mDialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_reservation_lesson_time_title)
                .setMessage(message)
                .setPositiveButton(R.string.dialog_reservation_lesson_time_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // アバター
                        if (teacher.isAvatar()) {
                            // The avatar detail is skipped when the host reports checkTopFragment
                            // as true. With no callback at all, showFragment would not forward
                            // anything anyway.
                            if (mMainActivityCallback == null || !mMainActivityCallback.checkTopFragment()) {
                                AvatarDetailFragment detailFragment = new AvatarDetailFragment();
                                detailFragment.setArguments(AvatarDetailFragment.createArguments(teacher.getAvatarId(), false, teacher.getReservationTextBook()));
                                showFragment(detailFragment, false);
                            }

                        // カウンセラー
                        } else if (teacher.isCounselor()) {
                            // The counselor detail is opened without arguments.
                            CounselorDetailFragment fragment = new CounselorDetailFragment();
                            showFragment(fragment, false);

                        // 講師
                        } else {
                            TeacherDetailFragment fragment = new TeacherDetailFragment();
                            Bundle args = new Bundle();
                            // The teacher detail's arguments are built from the whole Teacher
                            // object.
                            fragment.setArguments(TeacherDetailFragment.createArguments(teacher));
                            showFragment(fragment, false);
                        }
                    }
                })
                .setCancelable(false)
                .show();
    }

    /**
     * 2重表示判定
     * @param lastReservation 現在保持しているデータ
     * @param reservation 表示するデータ
     * @return true: 2重 false: 非2重
     */
    private boolean isDuplicateReservationData(JSONObject lastReservation, JSONObject reservation) {
        boolean isDuplicate;

        // With no stored reservation, nothing counts as a duplicate, so the dialog is shown.
        if (lastReservation == null) {
            return false;
        }

        // All five fields must match. Strings compare case-insensitively, and optString returns
        // the same default for a key missing from both objects, so such a key counts as matching.
        // A missing type gives 0 from optInt on both sides.
        isDuplicate = lastReservation.optString("teachers_name").equalsIgnoreCase(reservation.optString("teachers_name"));
        isDuplicate = isDuplicate && lastReservation.optString("date").equalsIgnoreCase(reservation.optString("date"));
        isDuplicate = isDuplicate && lastReservation.optString("textbook_category_name").equalsIgnoreCase(reservation.optString("textbook_category_name"));
        isDuplicate = isDuplicate && lastReservation.optString("textbook_title").equalsIgnoreCase(reservation.optString("textbook_title"));
        isDuplicate = isDuplicate && lastReservation.optInt("type") == reservation.optInt("type");

        return isDuplicate;
    }

    /**
     * 予約変更ダイアログをindexの予約から順に表示
     * @param lessons 予約一覧
     * @param index 表示する予約の位置
     */
    private void showReservationCancelDialog(JSONArray lessons, int index) {
        // Ends the chain when the fragment or activity can no longer show dialogs. The remaining
        // lessons are not shown and checkReservationTime is not reached.
        if (isDetached() || getCustomActivity() == null || getCustomActivity().isPaused()) {
            return;
        }

        // All entries are handled, so the chain moves on to the lesson reminder.
        if (index >= lessons.length()) {
            checkReservationTime();
            return;
        }

        JSONObject reservation = lessons.optJSONObject(index);
        JSONObject lastReservation = null;

        try {
            // A stored value that does not parse as JSON leaves lastReservation null, so the
            // current reservation is treated as new.
            lastReservation = new JSONObject(PreferencesManager.getInstance(getCustomActivity()).getLastReservation());

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // 重複の場合表示させない
        if (isDuplicateReservationData(lastReservation, reservation)) {
            // Skips a duplicate by recursing to the next index. A list made only of duplicates
            // ends at checkReservationTime.
            showReservationCancelDialog(lessons, index + 1);
            return;
        }

        ChangeReservationDialogFragment fragment = new ChangeReservationDialogFragment();
        Bundle arguments = new Bundle();
        arguments.putString("json", reservation.toString());
        fragment.setArguments(arguments);

        // The positive button dismisses this dialog and moves to the next cancelled lesson, so the
        // dialogs appear one after another.
        fragment.setOnClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                fragment.dismiss();
                showReservationCancelDialog(lessons, index + 1);
            }
        });
        // The negative button opens the reservation list with this reservation's JSON and sets the
        // cancel-dialog flag. No further dialog of this chain is shown, and reminders stay blocked
        // until recheckLessonReservationTime runs.
        fragment.setNegativeOnClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                fragment.dismiss();
                ReservationListFragment resFragment = new ReservationListFragment();
                Bundle arg = new Bundle();
                arg.putString("json", reservation.toString());
                resFragment.setArguments(arg);

                if (getCustomActivity() != null) {
                    getCustomActivity().setIsCancelDialogShowing(true);
                }
                showFragmentWithTab(resFragment, true);
            }
        });
        fragment.show(getChildFragmentManager(), "dialog");

        // Recorded right after showing, so the same reservation counts as a duplicate on later
        // resumes even if no button is tapped.
        PreferencesManager.getInstance(getCustomActivity()).setLastReservationData(reservation.toString());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Any returning activity can ask for a refresh by putting need_reload=true in the result
        // intent; the base reload does nothing.
        if (intent != null && intent.getBooleanExtra("need_reload", false)) {
            reload();
        }
    }

    /**
     * Subclasses return their content view, which onCreateView adds to the root container and
     * searches for the action bar.
     */
    protected View initViews(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        DebugLog.d("initViews: " + getClass().getSimpleName());
        // 親Viewで使用する
        return null;
    }

    protected void initActionBar(ViewGroup actionBarContainer) {
        DebugLog.d("initActionBar: " + getClass().getSimpleName());
        Log.d("ログ", "initActionBar: " + getClass().getSimpleName());
        // The title and back button are optional; a missing view leaves its field null.
        if (actionBarContainer != null) {
            mActionBarTitleView = actionBarContainer.findViewById(R.id.actionBar_textView_title);
            mActionBarBackButton = actionBarContainer.findViewById(R.id.actionBar_button_back);
            if (mActionBarBackButton != null) {
                mActionBarBackButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Subclasses get the first chance at back handling through onPushBackKey.
                        // Only when it returns false is one fragment popped with animation.
                        if (!CustomFragment.this.onPushBackKey()) {
                            if (mMainActivityCallback != null) {
                                mMainActivityCallback.backFragment(1, true);
                            }
                        }
                    }
                });

                //タブレットの場合、一番最初に開かれたページの場合は戻るボタンを非表示にする
                if (mMainActivityCallback != null && mMainActivityCallback.isTabletLayout() && mMainActivityCallback.isRootFragment(this)) {
                    mActionBarBackButton.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Does nothing before onCreateView has set mRootContainerView.
     */
    public void initTransitionAnimation() {
        DebugLog.d("initTransitionAnimation: " + getClass().getSimpleName());
        if (mRootContainerView != null) {
            if (mEnabledTransitionAnimation) {
                // Everything starts invisible and mIsAnimating is set now, so dismiss requests are
                // dropped until the entry animation finishes.
                mIsAnimating = true;
                mRootContainerView.setVisibility(View.INVISIBLE);
                mTransitionItemImageView.setVisibility(View.INVISIBLE);
                mShadowView.setVisibility(View.INVISIBLE);
                if (mAnimateBackground != null) {
                    mAnimateBackground.setVisibility(View.INVISIBLE);
                }

                // startAnimationが呼ばれるよりviewのサイズ計算が遅いためlayoutが計算させるよう待機
                mRootContainerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        startShowAnimation();
                        if (mRootContainerView != null && mRootContainerView.getViewTreeObserver() != null) {
                            // Removed on the first call so the animation starts only once, even
                            // though global layout fires again on every later layout change.
                            mRootContainerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                    }
                });

            } else {
                // Without a transition the content shows at once; only the transition helpers stay
                // hidden.
                mRootContainerView.setVisibility(View.VISIBLE);
                mTransitionItemImageView.setVisibility(View.INVISIBLE);
                mShadowView.setVisibility(View.INVISIBLE);
                if (mAnimateBackground != null) {
                    mAnimateBackground.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    /**
     * mStartViewPositionの指定がある場合、そのviewの位置からのtransitionAnimationを、
     * ない場合はマテリアル推奨のslideAnimationを発火
     */
    private void startShowAnimation() {
        DebugLog.d("startShowAnimation: " + getClass().getSimpleName());
        // Runs 50 ms after the first layout, on the looper of the calling thread. The fragment may
        // be gone by then, which is why the activity and root view are checked inside.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                LinearOutSlowInInterpolator sharpCurve = new LinearOutSlowInInterpolator();
                FastOutLinearInInterpolator fastCurve = new FastOutLinearInInterpolator();

                if (getActivity() == null || mRootContainerView == null) {
                    return;
                }

                DebugLog.d("startShowAnimation");
                mRootContainerView.setVisibility(View.VISIBLE);
                mShadowView.setVisibility(View.VISIBLE);

                // The zoom path needs both a start position and a snapshot; otherwise the slide
                // path below is used.
                if (mStartViewPosition != null && mTransitionItemImage != null) {
                    AnimationSet imageAnimationSet;
                    mTransitionItemImageView.setVisibility(View.VISIBLE);
                    if (mAnimateBackground != null) {
                        mAnimateBackground.setVisibility(View.VISIBLE);
                    }

                    mTransitionItemImageView.setImageBitmap(mTransitionItemImage);

                    // The start scale maps the container down to the snapshot's size. Example: a
                    // 270x480 snapshot in a 1080x1920 container gives 0.25 on both axes, growing
                    // to 1 over 250 ms.
                    float scaleBeginX = (float) mTransitionItemImage.getWidth() / mRootContainerView.getWidth();
                    float scaleBeginY = (float) mTransitionItemImage.getHeight() / mRootContainerView.getHeight();

                    ScaleAnimation animation = new ScaleAnimation(scaleBeginX, 1f, scaleBeginY, 1f);
                    animation.setInterpolator(sharpCurve);
                    animation.setDuration(250);

                    // Moves from the tapped view's absolute position to the container's own origin
                    // over the same 250 ms.
                    TranslateAnimation translateAnimation = new TranslateAnimation(
                            Animation.ABSOLUTE, mStartViewPosition[0],
                            Animation.ABSOLUTE, 0f,
                            Animation.ABSOLUTE, mStartViewPosition[1],
                            Animation.ABSOLUTE, 0f);
                    translateAnimation.setDuration(250);
                    translateAnimation.setInterpolator(sharpCurve);

                    // The fade-in lasts only 75 ms, so the content is opaque early while the scale
                    // and move still run.
                    AlphaAnimation alphaAnimation = new AlphaAnimation(0f, 1f);
                    alphaAnimation.setInterpolator(sharpCurve);
                    alphaAnimation.setDuration(75);

                    // Passing false keeps each child's own interpolator instead of one shared by
                    // the set.
                    AnimationSet animationSet = new AnimationSet(false);
                    animationSet.addAnimation(animation);
                    animationSet.addAnimation(translateAnimation);
                    animationSet.addAnimation(alphaAnimation);

                    animationSet.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // Only the container set's end clears the flag; the image, background
                            // and shadow animations have no listener.
                            mIsAnimating = false;
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    mRootContainerView.startAnimation(animationSet);

                    // The snapshot view is scaled up by container width over its own width while
                    // it fades out in 75 ms on the accelerating curve. Example: 1080 / 270 gives
                    // 4.
                    float scale2 = (float) mRootContainerView.getWidth() / (float) mTransitionItemImageView.getWidth();
                    ScaleAnimation scaleAnimation = new ScaleAnimation(1f, scale2, 1f, scale2);
                    scaleAnimation.setInterpolator(sharpCurve);
                    scaleAnimation.setDuration(250);

                    alphaAnimation = new AlphaAnimation(1f, 0f);
                    alphaAnimation.setInterpolator(fastCurve);
                    alphaAnimation.setDuration(75);

                    imageAnimationSet = new AnimationSet(false);
                    imageAnimationSet.addAnimation(scaleAnimation);
                    imageAnimationSet.addAnimation(translateAnimation);
                    imageAnimationSet.addAnimation(alphaAnimation);
                    mTransitionItemImageView.startAnimation(imageAnimationSet);

                    // The background reuses the container's scale and move but not its fade.
                    AnimationSet backgroundAnimationSet = new AnimationSet(false);
                    backgroundAnimationSet.addAnimation(animation);
                    backgroundAnimationSet.addAnimation(translateAnimation);

                    if (mAnimateBackground != null) {
                        mAnimateBackground.startAnimation(backgroundAnimationSet);
                    }

                    AlphaAnimation shadowAnimation = new AlphaAnimation(0f, 1f);
                    shadowAnimation.setDuration(250);
                    shadowAnimation.setInterpolator(sharpCurve);
                    mShadowView.startAnimation(shadowAnimation);

                } else {
                    mTransitionItemImageView.setVisibility(View.INVISIBLE);
                    if (mAnimateBackground != null) {
                        mAnimateBackground.setVisibility(View.INVISIBLE);
                    }
                    // The slide path uses the activity_open_enter resource, and the end of that
                    // animation clears mIsAnimating.
                    Animation slideUpAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.activity_open_enter);
                    slideUpAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            mIsAnimating = false;
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    mRootContainerView.startAnimation(slideUpAnimation);

                    // The shadow fades in over 250 ms on both paths.
                    AlphaAnimation shadowAnimation = new AlphaAnimation(0f, 1f);
                    shadowAnimation.setDuration(250);
                    shadowAnimation.setInterpolator(sharpCurve);
                    mShadowView.startAnimation(shadowAnimation);
                }
            }
        }, 50);
    }

    /**
     * mStartViewPositionの指定がある場合、そのviewの位置へのtransitionAnimationを、
     * ない場合はマテリアル推奨のslideAnimationを発火
     * @param runnable Animationの終了時に呼ばれる
     */
    public void startDismissAnimation(final Runnable runnable) {
        // While any transition runs, the request is dropped and the runnable is not called for it.
        if (mIsAnimating) {
            return;
        }

        // Without the transition or any of the required views, the runnable runs at once.
        // onDestroyView nulls mAnimateBackground, so after the view is destroyed this path is
        // always taken.
        if (!mEnabledTransitionAnimation || mRootContainerView == null || mShadowView == null || mTransitionItemImageView == null || mAnimateBackground == null) {
            if (runnable != null) {
                runnable.run();
            }
            return;
        }

        LinearOutSlowInInterpolator sharpCurve = new LinearOutSlowInInterpolator();
        FastOutLinearInInterpolator fastCurve = new FastOutLinearInInterpolator();

        if (getActivity() == null) {
            return;
        }

        // Nothing in this method clears the flag at the end, so later dismiss calls on the same
        // instance are dropped.
        mIsAnimating = true;

        DebugLog.d("startDismissAnimation");
        if (mStartViewPosition != null && mTransitionItemImage != null) {
            AnimationSet imageAnimationSet;
            // Uses the same ratios as the show path, here as end values, so the content shrinks
            // back to the snapshot's size and position.
            float scaleBeginX = (float) mTransitionItemImage.getWidth() / mRootContainerView.getWidth();
            float scaleBeginY = (float) mTransitionItemImage.getHeight() / mRootContainerView.getHeight();

            ScaleAnimation animation = new ScaleAnimation(1f, scaleBeginX, 1f, scaleBeginY);
            animation.setInterpolator(sharpCurve);
            animation.setDuration(250);

            TranslateAnimation translateAnimation = new TranslateAnimation(
                    Animation.ABSOLUTE, 0f,
                    Animation.ABSOLUTE, mStartViewPosition[0],
                    Animation.ABSOLUTE, 0f,
                    Animation.ABSOLUTE, mStartViewPosition[1]);
            translateAnimation.setInterpolator(sharpCurve);
            translateAnimation.setDuration(250);

            // The content fades out within the first 75 ms on the accelerating curve.
            AlphaAnimation alphaAnimation = new AlphaAnimation(1f, 0f);
            alphaAnimation.setInterpolator(fastCurve);
            alphaAnimation.setDuration(75);

            AnimationSet animationSet = new AnimationSet(false);
            animationSet.addAnimation(animation);
            animationSet.addAnimation(translateAnimation);
            animationSet.addAnimation(alphaAnimation);

            animationSet.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // All transition views are hidden before the caller's runnable runs, so none
                    // of them stays visible once the animation ends.
                    mRootContainerView.setVisibility(View.INVISIBLE);
                    mTransitionItemImageView.setVisibility(View.INVISIBLE);
                    mShadowView.setVisibility(View.INVISIBLE);
                    if (mAnimateBackground != null) {
                        mAnimateBackground.setVisibility(View.INVISIBLE);
                    }
                    if (runnable != null) {
                        runnable.run();
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            mRootContainerView.startAnimation(animationSet);


            // The image view shrinks from its enlarged size back to 1 while moving to the tapped
            // position; it is not faded.
            float scale2 = (float) mRootContainerView.getWidth() / (float) mTransitionItemImageView.getWidth();
            ScaleAnimation scaleAnimation = new ScaleAnimation(scale2, 1f, scale2, 1f);
            scaleAnimation.setInterpolator(sharpCurve);
            scaleAnimation.setDuration(250);

            imageAnimationSet = new AnimationSet(false);
            imageAnimationSet.addAnimation(scaleAnimation);
            imageAnimationSet.addAnimation(translateAnimation);

            mTransitionItemImageView.startAnimation(imageAnimationSet);

            AnimationSet backgroundAnimationSet = new AnimationSet(false);
            backgroundAnimationSet.addAnimation(animation);
            backgroundAnimationSet.addAnimation(translateAnimation);

            if (mAnimateBackground != null) {
                mAnimateBackground.startAnimation(backgroundAnimationSet);
            }

            AlphaAnimation shadowAnimation = new AlphaAnimation(1f, 0f);
            shadowAnimation.setDuration(250);
            shadowAnimation.setInterpolator(sharpCurve);
            mShadowView.startAnimation(shadowAnimation);

        } else {
            // The slide path uses activity_close_exit. Only the root and shadow are hidden at its
            // end, because the snapshot and background were kept invisible on this path.
            Animation slideDownAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.activity_close_exit);
            slideDownAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mRootContainerView.setVisibility(View.INVISIBLE);
                    mShadowView.setVisibility(View.INVISIBLE);
                    if (runnable != null) {
                        runnable.run();
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            mRootContainerView.startAnimation(slideDownAnimation);

            // The shadow fades out over 250 ms on both paths.
            AlphaAnimation shadowAnimation = new AlphaAnimation(1f, 0f);
            shadowAnimation.setDuration(250);
            shadowAnimation.setInterpolator(sharpCurve);
            mShadowView.startAnimation(shadowAnimation);
        }
    }

    /**
     * Hook that runs after the views and action bar are ready and before the transition setup.
     */
    protected void init() {
    }

    /**
     * Return true to consume back; false lets the action bar back button pop one fragment.
     */
    public boolean onPushBackKey() {
        return false;
    }

    /**
     * Requires onCreateView to have run, since the first three views are used without null checks.
     */
    public void hideFragment() {
        mRootContainerView.setVisibility(View.GONE);
        mTransitionItemImageView.setVisibility(View.GONE);
        mShadowView.setVisibility(View.GONE);
        if (mAnimateBackground != null) {
            mAnimateBackground.setVisibility(View.GONE);
        }
    }

    /**
     * Drops the snapshot so later transitions take the slide path. The image view must already
     * exist.
     */
    public void clearTransitionImage() {
        mTransitionItemImage = null;
        mTransitionItemImageView.setVisibility(View.INVISIBLE);
        if (mAnimateBackground != null) {
            mAnimateBackground.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Counterpart of the negative button in showReservationCancelDialog: it clears the flag that
     * blocked reminders and checks for an upcoming lesson again.
     */
    protected void recheckLessonReservationTime() {
        if (getCustomActivity() != null) {
            getCustomActivity().setIsCancelDialogShowing(false);
            checkReservationTime();
        }
    }

    public class FragmentPage {
        /**
         * A nonzero page id, so passing it to setNavigateToPage makes isNavigateToPage return
         * true.
         */
        public static final int CS_PAGE = 1;
    }

    // Callback
    public interface MainActivityCallback {
        /**
         * Implemented by the host activity. The showFragment wrappers of this class forward to
         * these overloads, and the action bar back button calls backFragment(1, true).
         */
        void showFragment(CustomFragment fragment, View transitionItem, boolean hidePrevFragment, boolean addToBackStack, int page);
        void showFragment(CustomFragment fragment, View transitionItem, boolean hidePrevFragment, boolean addToBackStack);
        void showFragment(CustomFragment fragment, View transitionItem, boolean hidePrevFragment);
        void showFragment(CustomFragment fragment, boolean addToBackStack);
        void showFragmentWithTab(CustomFragment fragment, boolean addToBackStack);
        void backFragment(int position, boolean animation);
        void reloadFragment();
        boolean isTabletLayout();
        boolean isRootFragment(CustomFragment customFragment);
        boolean checkTopFragment();
    }

    public interface CurationCallback {
        /**
         * Cached in onCreate when the host activity implements it.
         */
        void setFullScreenVideo(boolean video);
    }

    public interface CustomActionBarCallBack {
        View initActionBarCustomView(int layoutResId);
    }

    // アバター
    public interface AvatarCallback {
        void onAvatarDisplayChanged(int avatarId);
    }

    public interface CloseCallback {
        /**
         * Called from onDestroy, after the framework's own onDestroy.
         */
        void onClose();
    }

    /**
     * Only one listener is kept; a later call replaces the earlier one.
     */
    public void setCloseCallback(CloseCallback closeCallback) {
        mCloseCallback = closeCallback;
    }

    /**
     * スクロールリストリスナー
     */
    protected AbsListView.OnScrollListener mListViewScrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

            // スクロールが止まったら発火
            if (scrollState == SCROLL_STATE_IDLE) {
                int firstVisibleItemIndex = view.getFirstVisiblePosition();
                int lastVisibleItemIndex = view.getLastVisiblePosition();
                onScrollListStateChanged(firstVisibleItemIndex, lastVisibleItemIndex);
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            // Paging fires on every scroll callback while the last visible row is within three of
            // the end, so fetchNextPage must handle repeated calls. Example: 20 items, first 10
            // and 8 visible gives 18 > 17, so it fires. An empty list gives 0 > -3 and also fires.
            if ((firstVisibleItem + visibleItemCount) > totalItemCount - 3) {
                fetchNextPage();
            }

            // The comparison is strict: with the default count of 1, first rows 0 and 1 keep the
            // button hidden.
            if (firstVisibleItem > mShowTopButtonItemCount) {
                showTopButton();
            } else {
                hideTopButton();
            }
        }
    };

    /**
     * スクロール停止時に表示中の先頭・末尾の位置を通知
     * @param firstVisibleItemIndex 表示中の先頭の位置
     * @param lastVisibleItemIndex 表示中の末尾の位置
     */
    public void onScrollListStateChanged(int firstVisibleItemIndex, int lastVisibleItemIndex) {

    }

    /**
     * Only ListView and StickyListHeadersListView get the scroll listener; any other view group is
     * stored without scroll hooks.
     */
    protected void setScrollableView(ViewGroup scrollableView) {
        mScrollableView = scrollableView;

        if (mScrollableView instanceof ListView) {
            ((ListView) mScrollableView).setOnScrollListener(mListViewScrollListener);
        } else if (mScrollableView instanceof StickyListHeadersListView) {
            ((StickyListHeadersListView) mScrollableView).setOnScrollListener(mListViewScrollListener);
        }
    }

    /**
     * Overridden by paging subclasses; the onScroll threshold above decides when it is called.
     */
    public void fetchNextPage() {

    }

    /**
     * Called on every scroll event past the threshold, not only when the state changes, so
     * implementations should tolerate repeats.
     */
    public void showTopButton() {

    }

    /**
     * Like showTopButton, called on every scroll event below the threshold.
     */
    public void hideTopButton() {

    }

    public void onScroll() {

    }

    /**
     * Forwards to the host activity; without MainActivityCallback the request is dropped.
     */
    public void showFragment(CustomFragment fragment, View transitionItem, boolean hidePrevFragment, boolean addToBackStack, int page) {
        if (mMainActivityCallback != null) {
            mMainActivityCallback.showFragment(fragment, transitionItem, hidePrevFragment, addToBackStack, page);
        }
    }

    public void showFragment(CustomFragment fragment, View transitionItem, boolean hidePrevFragment) {
        if (mMainActivityCallback != null) {
            mMainActivityCallback.showFragment(fragment, transitionItem, hidePrevFragment);
        }
    }

    public void showFragment(CustomFragment fragment, boolean addToBackStack) {
        if (mMainActivityCallback != null) {
            mMainActivityCallback.showFragment(fragment, addToBackStack);
        }
    }

    /**
     * Uses the host's tab variant of showFragment; the cancellation dialog's negative button goes
     * through here.
     */
    public void showFragmentWithTab(CustomFragment fragment, boolean addToBackStack) {
        if (mMainActivityCallback != null) {
            mMainActivityCallback.showFragmentWithTab(fragment, addToBackStack);
        }
    }

    /**
     * Hook for subclasses; the base does nothing.
     */
    public void navigateToPage(int page) {
    }

    /**
     * Bundle argument keys shared across fragments, so that sender and receiver use the same
     * names.
     */
    public class ArgumentsCode {
        public static final String TEACHER_ID = "teacher_id";
        public static final String TEACHER_NAME = "teacher_name";
        public static final String IS_AVATAR = "is_avatar";
        public static final String LESSON_ID = "lesson_id";
        public static final String CHAT_HASH = "chat_hash";
        public static final String JSON_DATA = "jsonString";
        public static final String IS_FIRST_LOGIN = "is_first_login";
        public static final String WEB_URL = "web_url";
        public static final String SHOW_DIALOG = "show_dialog";
        public static final String BADGE_LIST = "badge_list";
        public static final String BADGE_INQUIRY = "badge_inquiry";
        public static final String AVATAR_ID = "avatar_id";
        public static final String START_DATE = "start_date";
        public static final String GENRE_INDEX = "genre_index";
        public static final String END_DATE = "end_date";
        public static final String IMAGE_URL = "image_url";
        public static final String LESSON_NUMBER = "lesson_number";
        public static final String TEXTBOOK_TITLE = "textbook_title";
        public static final String FROM_MAIN = "from_main";
        public static final String START_TIME = "selected_start_time";
        public static final String END_TIME = "selected_end_time";
        public static final String COMMENT_COUNT = "comment_count";
        public static final String SELF_COMMENT_COUNT = "self_comment_count";
        public static final String KEEP_MEMO = "keep_memo";
        public static final String KEEP_MEMO_ID = "keep_memo_id";
        public static final String IS_COUNSELOR = "is_counselor";
        public static final String IS_SHOW_MENU = "is_show_menu";
        public static final String GENRE_OPTION = "genre_option";
        public static final String URL_SCHEME = "url_scheme";
        public static final String IS_POPUP = "is_popup";
        public static final String TEXTBOOK_URL = "textbook_url";
        public static final String TEACHER_IMAGE = "teacher_image";
        public static final String RESERVATION_ID = "reservation_id";
        public static final String IS_FAVORITE_TEACHER = "is_favorite_teacher";
        public static final String LAYOUT_RES_ID = "layout_res_id";
        public static final String IS_ALLOWED = "is_allowed";
        public static final String TEST_TYPE = "test_type";
        public static final String IS_FIRST_RECOMMEND = "is_first_recommend";
        public static final String IS_DIRECT_TO_LOGIN = "is_direct_to_login";
        public static final String TEXTBOOK_IMAGE = "textbook_image";
        public static final String FROM_HISTORY = "from_history";
        public static final String MONTH = "month";
        public static final String YEAR = "year";
        public static final String LESSON_COUNT = "lesson_count";
        public static final String LESSON_PROGRESS_CUSTOM_TIME = "custom_time";
        public static final String PURCHASED_COINS = "purchased_coins";
        public static final String CHANGEABLE_RANGE = "changeable_range";
        public static final String COIN = "coin";
        public static final String TARGET_PAGE = "target_page";
        public static final String FAVORITES_SEARCH_OPTION = "favorites_search_option";
        public static final String FAVORITES_TEACHER_LIST = "favorites_teacher_list";
        public static final String FAVORITES_CATEGORY_LIST = "favorites_category_names_edit_list";
        public static final String CATEGORY_ID = "category_id";
        public static final String SEARCH_TEXT = "search_text";
        public static final String TEXTBOOK_ID = "textbook_id";
        public static final String TEXTBOOK_SELECT_TYPE = "select_type";
        public static final String SHOW_IN_BROWSER_URL = "show_in_browser";
        public static final String GENRE_TITLE = "genre_title";
        public static final String COUNTRY_ID = "country_id";
        public static final String DATE = "date";
        public static final String VIDEO_ID = "video_ID";
        public static final String IS_BLOCKED = "is_blocked";
        public static final String WEB_HTML = "web_html";
        public static final String SNS_TYPE = "sns_type";
        public static final String SNS_ERROR_CODE = "sns_error_code";
        public static final String IS_ENV_CHECK_SHOWN_FROM_TEACHER_DETAILS = "is_env_check_shown_from_teacher_details";
        public static final String NEEDS_RELOAD_BUTTON = "needs_reload_button";
    }

    /**
     * Must be called before onCreateView to affect the entry animation.
     */
    public void setEnabledTransitionAnimation(boolean show) {
        mEnabledTransitionAnimation = show;
    }

    public boolean isAnimating() {
        return mIsAnimating;
    }

    /**
     * Returns 0 when the fragment is not hosted by a CustomActivity.
     */
    protected int getColorResource(int resid) {
        if (getCustomActivity() != null) {
            return getCustomActivity().getColorResource(resid);
        }

        return 0;
    }

    public boolean isNavigateToPage() {
        // Both parts must hold. Example: setNavigateToPage(true) resets the page to 0, so this
        // returns false; setNavigateToPage(true, CS_PAGE) returns true.
        return mNavigateToPage && mNavigatePage != 0;
    }

    public void setNavigateToPage(boolean needNavigate) {
        // Clears the target page even when needNavigate is true.
        mNavigateToPage = needNavigate;
        mNavigatePage = 0;
    }

    public void setNavigateToPage(boolean needNavigate, int page) {
        mNavigateToPage = needNavigate;
        mNavigatePage = page;
    }

    public int getNavigatePage() {
        return mNavigatePage;
    }

    /**
     * Called from onActivityResult when need_reload is set; subclasses override it to refresh.
     */
    public void reload() {
    };

    @Override
    public void onDestroyView() {
        // With mAnimateBackground null, startDismissAnimation runs its runnable immediately, and
        // the other places that use it skip it through their null checks.
        super.onDestroyView();

        // 背景アニメーション用Viewの参照をクリア
        mAnimateBackground = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs once per destruction of the fragment, so the close listener learns that this screen
        // is gone.
        if (mCloseCallback != null) {
            mCloseCallback.onClose();
        }
    }
}
