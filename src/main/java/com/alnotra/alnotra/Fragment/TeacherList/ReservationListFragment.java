/*
 * Shows the signed-in user's lesson reservations as a paged, pull-to-refresh list and lets the
 * user open a reservation's teacher or textbook, change its textbook, set its substitute-teacher
 * flag or cancel it. Every list load goes through the private fetch(page, start), which stamps
 * each request with a generation number so only the newest response or error updates the adapter,
 * the refresh spinner and the no-data view. The adapter calls back into this fragment for row
 * actions; a menu choice stores the row in mSelectedTeacher, which the change, substitute and
 * cancel flows then read. Each server change that succeeds reloads page 1, and onResume can open a
 * cancel dialog for a reservation named in the fragment arguments.
 */
package com.alnotra.alnotra.Fragment.TeacherList;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;
import com.alnotra.alnotra.Activity.Popup.WebPopupActivity;
import com.alnotra.alnotra.CustomView.NoDataView;
import com.alnotra.alnotra.DataManager.PreferencesManager;
import com.alnotra.alnotra.DataManager.UserDataManager;
import com.alnotra.alnotra.Dialog.CancelReservationDialogFragment;
import com.alnotra.alnotra.Dialog.SelectDialogBuilder;
import com.alnotra.alnotra.Fragment.Reservation.ReservationSubstituteTeacherFragment;
import com.alnotra.alnotra.Fragment.TeacherDetail.AvatarDetailFragment;
import com.alnotra.alnotra.Fragment.TeacherDetail.CounselorDetailFragment;
import com.alnotra.alnotra.Fragment.TeacherDetail.TeacherDetailFragment;
import com.alnotra.alnotra.Fragment.TeacherList.SearchOption.SearchOption;
import com.alnotra.alnotra.Fragment.TextSelect.TextBookConfirmFragment;
import com.alnotra.alnotra.Fragment.TextSelect.TextBookSelectFragment;
import com.alnotra.alnotra.Model.ReproCustom;
import com.alnotra.alnotra.Model.Teacher;
import com.alnotra.alnotra.Model.TextBook.TextBook;
import com.alnotra.alnotra.Network.NetworkHelper;
import com.alnotra.alnotra.R;
import com.alnotra.alnotra.Util.AppDateUtils;
import com.alnotra.alnotra.Util.DebugLog;
import com.alnotra.alnotra.Util.DialogUtils;

import io.repro.android.Repro;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reuses the teacher-list screen for reservations and serves as the adapter's callback for row
 * taps and the change/cancel menu.
 */
public class ReservationListFragment extends TeacherListFragment implements ReservationListAdapter.Callback {

    /**
     * True while a list request is in flight; it blocks new list fetches and the textbook change
     * until that request's response or error clears it, or until changeState resets it.
     */
    private boolean mIsLoading;
    /**
     * Last page number whose response was applied to the adapter; fetchNextPage asks for the one
     * after it.
     */
    private int mPage;
    /**
     * Increased once per list request; callbacks carrying an older value return without touching
     * any state.
     */
    private int mFetchGeneration;

    /**
     * Reservation filter sent with each list request; it starts as RESERVED and changeState
     * replaces it from a spinner position.
     */
    private Teacher.ReservationState mReservationState;
    /**
     * Row chosen from the change/cancel menu, or found from the announcement arguments; the
     * change, substitute and cancel flows read their reservation id and dialog text from it.
     */
    private Teacher mSelectedTeacher;
    /**
     * Total from the response's reservation_count, or -1 when the response omits it.
     */
    private int mCount;
    private View mInfoView;

    /**
     * Resets paging and loading state to the RESERVED filter, removes the row click listener so
     * rows act only through the adapter callbacks, and starts loading page 1 with a visible
     * progress indicator.
     */
    @Override
    protected void init() {
        super.init();

        mReservationState = Teacher.ReservationState.RESERVED;

        mCount = 0;
        mPage = 1;
        mIsLoading = false;
        mListView.setOnItemClickListener(null);
        fetch(1, true);
    }

    @Override
    protected void initActionBar(ViewGroup container) {
        super.initActionBar(container);
        if (container != null) {
            mActionBarTitleView.setText(R.string.title_activity_reservation_list);
        }
    }

    /**
     * The adapter starts empty with no next page, so nothing is shown until the first response
     * arrives.
     */
    @Override
    protected void initAdapter() {
        ReservationListAdapter adapter = new ReservationListAdapter(getCustomActivity());
        adapter.setTeacherList(new ArrayList<>());
        adapter.setHasNext(false);
        adapter.setCallback(this);
        mAdapter = adapter;
    }

    /**
     * Binds the list, the reservation-guide banner, the pull-to-refresh layout and the no-data
     * view; fetch needs these views to be bound before it can run.
     */
    @Override
    protected void initView() {
        mListView = mContainerView.findViewById(R.id.listView);
        mListView.setDivider(null);
        setScrollableView(mListView);

        mInfoView = mContainerView.findViewById(R.id.reservation_list_button_about);
        // Opening the guide records the screen as shown, so the banner stays hidden the next time
        // this view is built.
        mInfoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PreferencesManager.getInstance(getCustomActivity()).setShowedScreen("reservation_list_info");
                WebPopupActivity.startActivity(getCustomActivity(), NetworkHelper.SERVER_BASE + "/mobapp/reserveguide");
            }
        });
        if (PreferencesManager.getInstance(getCustomActivity()).isShowedScreen("reservation_list_info")) {
            mInfoView.setVisibility(View.GONE);
            mInfoView.setVisibility(View.GONE);
        }

        // The close button hides the banner only for this view instance and writes no preference,
        // so the banner returns on the next build until the guide itself has been opened.
        mContainerView.findViewById(R.id.reservation_list_button_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mInfoView.setVisibility(View.GONE);
            }
        });

        mSwipeRefresh = mContainerView.findViewById(R.id.reservationList_pullToRefresh);
        mSwipeRefresh.setColorSchemeResources(R.color.colorAccent);
        mSwipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                fetch(1, true);
            }
        });
        mNoDataView = mContainerView.findViewById(R.id.noDataView);
        mNoDataView.setSwipeRefreshLayout(mSwipeRefresh);
        mNoDataView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fetch(1, false);
            }
        });
    }

    /**
     * Each resume with arguments tries to parse the "json" string and open the cancel dialog for
     * the reservation it names; a parse failure is only printed.
     */
    @Override
    public void onResume() {
        super.onResume();
        Bundle args = getArguments();
        if (args != null) {
            try {
                startCancelReservationFromAnnouncement(new JSONObject(args.getString("json")));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The search option is ignored, because the list here is filtered only by reservation state.
     */
    @Override
    public void fetch(int page, SearchOption option, boolean start) {
        fetch(page, start);
    }

    /**
     * Central list loader, where page 1 replaces the adapter contents and later pages are
     * appended. A signed-out user gets an emptied list with no request sent. A call that comes
     * while a request is running, or with no activity or network helper, is only logged and
     * dropped.
     */
    private void fetch(int page, boolean start) {
        // A time-zone refresh is asked for on every load, before the login check, as long as a
        // network helper exists.
        if (mNetworkHelper != null) {
            UserDataManager.getInstance().requestFetchTimeZone(mNetworkHelper, null);
        }
        if (!NetworkHelper.isUserLoggedIn()) {
            // The view check keeps an early signed-out call from touching views that are not bound
            // yet; the method returns either way.
            if (mAdapter != null && mListView != null && mSwipeRefresh != null && mNoDataView != null) {
                mAdapter.setTeacherList(new ArrayList<Teacher>());
                mAdapter.notifyDataSetChanged();
                mListView.invalidateViews();
                mSwipeRefresh.setRefreshing(false);
                mNoDataView.updateDataCount(mAdapter.getTeacherCount());
            }
            return;
        } else if (mIsLoading || getCustomActivity() == null || mNetworkHelper == null) {
            DebugLog.d("mIsLoading: " + mIsLoading + ", getCustomActivity() == null: " + (getCustomActivity() == null) + ", mNetworkHelper == null: " +(mNetworkHelper == null));
            return;
        }

        // start chooses where progress shows: on the no-data view while it is visible, otherwise
        // on the swipe spinner.
        if (start) {
            // No data / Searching
            if (mNoDataView.getVisibility() == View.VISIBLE) {
                mNoDataView.showProgress();
            } else {
                mSwipeRefresh.setRefreshing(true);
            }
        }

        mIsLoading = true;
        // Example: a page-1 request takes generation 3, then changeState sends generation 4; the
        // reply for 3 no longer matches and is dropped, so it cannot overwrite the list for the
        // new filter.
        final int generation = ++mFetchGeneration;
        // The current request's response or error clears mIsLoading, so fetch, paging and the
        // textbook change stay blocked while it is in flight; a state change supersedes it.
        mNetworkHelper.requestReservationList(page, mReservationState, new NetworkHelper.NetworkCallback() {
            @Override
            public void finish(JSONObject jsonObject) {
                if (generation != mFetchGeneration) {
                    return;
                }
                mSwipeRefresh.setRefreshing(false);
                mIsLoading = false;

                ArrayList<Teacher> list = Teacher.createTeacherList(jsonObject, Teacher.DataType.Reservation);
                // A page-1 reply for the RESERVED filter also records the reservation count and
                // the first row's begin date as ReproCustom user-profile values.
                if (page == 1) {
                    mAdapter.setTeacherList(list);
                    if (mReservationState == Teacher.ReservationState.RESERVED && list != null) {
                        ReproCustom.setIntUserProfile("\u4e88\u7d04\u6570", list.size());
                        if (!list.isEmpty()) {
                            ReproCustom.setDateUserProfile("\u76f4\u8fd1\u4e88\u7d04\u65e5", list.get(0).getReservationBeginDate());
                        }
                    }
                } else {
                    mAdapter.addTeacherList(list);
                }
                // hasNext works in two ways. With a count, for example 25, it stays true while the
                // adapter holds fewer rows: 20 after page 1 gives true, 25 after page 2 gives
                // false. Without a count it is true while the last page returned at least one row.
                mCount = jsonObject.optInt("reservation_count", -1);
                if (mCount == -1) {
                    mAdapter.setHasNext(list != null && list.size() > 0);
                } else {
                    mAdapter.setHasNext(mCount > mAdapter.getTeacherCount());
                }
                mAdapter.notifyDataSetChanged();
                mListView.invalidateViews();
                // mPage advances only after a successful reply, so a failed request for page 3
                // leaves the next fetchNextPage asking for page 3 again.
                mPage = page;

                // A profile flag is set once the adapter holds at least one row.
                mNoDataView.updateDataCount(mAdapter.getTeacherCount());
                if (mAdapter != null && mAdapter.getTeacherCount() > 0) {
                    ReproCustom.setStringUserProfile("\u4e88\u7d04\u7d4c\u9a13\u306e\u6709\u7121", "\u6709\u308a");
                }
            }

            // On error the current list is kept and only the spinner and no-data state are
            // updated, after a network error dialog.
            @Override
            public void error(String code, String message) {
                if (generation != mFetchGeneration) {
                    return;
                }
                mIsLoading = false;
                mSwipeRefresh.setRefreshing(false);

                DialogUtils.showNetworkErrorDialog(getCustomActivity());
                mNoDataView.updateDataCount(mAdapter.getTeacherCount());
            }
        });
    }

    /**
     * The hasNext check stops paging past the end. An in-flight load still blocks the call inside
     * fetch.
     */
    @Override
    public void fetchNextPage() {
        if (mAdapter != null && mAdapter.hasNext()) {
            fetch(mPage + 1, false);
        }
    }

    @Override
    public void fetch() {
        fetch(1, true);
    }

    /**
     * Clearing mIsLoading lets the new filter load right away even while an older request runs;
     * the generation check then discards that older reply.
     */
    @Override
    public void changeState(int pos) {
        mReservationState = Teacher.ReservationState.fromSpinnerPosition(pos);
        mIsLoading = false;
        fetch(1, true);
    }

    @Override
    public void showTextbook(TextBook textBook, View targetView) {
        TextBookConfirmFragment fragment = new TextBookConfirmFragment();
        fragment.setArguments(TextBookConfirmFragment.createArguments(textBook, 0, false));
        showFragment(fragment, targetView, false);
    }

    /**
     * Avatars open by avatar id and counselors open with no arguments. Other teachers open only
     * when not hidden, so tapping a hidden teacher does nothing.
     */
    @Override
    public void showTeacher(Teacher teacher, View targetView) {
        if (teacher.isAvatar()) {
            AvatarDetailFragment fragment = new AvatarDetailFragment();
            fragment.setArguments(AvatarDetailFragment.createArguments(teacher.getAvatarId(), false, null));
            showFragment(fragment, targetView, false);
        } else if (teacher.isCounselor()){
            CounselorDetailFragment fragment = new CounselorDetailFragment();
            showFragment(fragment, targetView, false);
        } else {
            if (!teacher.isHidden()) {
                TeacherDetailFragment fragment = new TeacherDetailFragment();
                fragment.setArguments(TeacherDetailFragment.createArguments(teacher));
                showFragment(fragment, targetView, false);
            }
        }
    }

    /**
     * Counselor reservations go straight to the cancel confirmation with no menu.
     */
    @Override
    public void showChangeAndCancelList(Teacher teacher, boolean isSpeak) {
        mSelectedTeacher = teacher;
        if (mSelectedTeacher.isCounselor()){
            startCancelReservation();
        } else {
            String[] valuesSpeak = { getResources().getString(R.string.reservation_list_cancel_reservation_item) };
            String[] valuesListen;
            valuesListen = ((ReservationListAdapter) mAdapter).getChangeReservationOptions();
            // Speak lessons get a single cancel item handled by mDisableTeachingMaterialsListener.
            // Other lessons get the adapter's change options handled by mItemClickListener.
            SelectDialogBuilder.createDialog(getCustomActivity(), null, (isSpeak ? valuesSpeak : valuesListen), (isSpeak ?
                    mDisableTeachingMaterialsListener : mItemClickListener)).show();
        }
    }

    /**
     * Opens textbook selection for mSelectedTeacher. The change request itself uses the adapter
     * row at getSelectedPosition, which must be below the row count. The selection is ignored
     * while a list load is running or when no book was chosen.
     */
    public void startChangeReservationTextbook() {
        TextBookSelectFragment fragment = new TextBookSelectFragment();
        fragment.setDisplayType(0);
        fragment.setArguments(TextBookSelectFragment.createArguments(mSelectedTeacher, 2, -1));
        fragment.setCallback(new TextBookSelectFragment.Callback() {
            @Override
            public void onSelectTextBook(TextBook selectedBook) {
                if (!mIsLoading && getCustomActivity() != null && mNetworkHelper != null && selectedBook != null) {
                    DebugLog.d("selected textbook id = " + selectedBook.getConnectId());
                    if (mAdapter != null && mAdapter.getSelectedPosition() < mAdapter.getCount()) {
                        Teacher teacher = mAdapter.getItem(mAdapter.getSelectedPosition());
                        final Dialog dialog = DialogUtils.createProgressDialog(getCustomActivity(), mNetworkHelper);
                        dialog.show();
                        mNetworkHelper.requestChangeReservationTextBook(teacher.getReservationId(), selectedBook.getConnectId(), new NetworkHelper.NetworkCallback() {
                            @Override
                            public void finish(JSONObject jsonObject) {
                                dialog.dismiss();
                                // The server must report change as true; any other reply counts as
                                // a failure, and only a success reloads page 1.
                                if (jsonObject.optBoolean("change")) {
                                    fetch(1, true);
                                } else {
                                    DialogUtils.showNetworkErrorDialog(getCustomActivity());
                                }
                            }

                            @Override
                            public void error(String code, String message) {
                                dialog.dismiss();
                                // This error code gets its own change-textbook dialog; every other
                                // code gets the generic network error dialog.
                                if (code.equals("cannot_change_to_callan_material")) {
                                    new android.app.AlertDialog.Builder(getActivity())
                                            .setTitle(R.string.dialog_reservation_change_textbook_error_title)
                                            .setMessage(R.string.dialog_reservation_change_textbook_error_message)
                                            .setNegativeButton(R.string.common_ok, null)
                                            .show();
                                } else {
                                    DialogUtils.showNetworkErrorDialog(getCustomActivity());
                                }
                            }
                        });
                    }
                }
            }
        });
        showFragment(fragment, false);

    }

    /**
     * Opens the substitute-teacher screen seeded with the selected reservation's id and current
     * request-substitute flag; the callback sends isPrivate to the server as 1 or 0.
     */
    public void startChangeSubstituteTeacherFlag() {
        ReservationSubstituteTeacherFragment fragment = new ReservationSubstituteTeacherFragment();
        fragment.setArguments(ReservationSubstituteTeacherFragment.createArguments(mSelectedTeacher.getReservationId(), mSelectedTeacher.isRequestSubstitute()));
        fragment.setCallback(new ReservationSubstituteTeacherFragment.Callback() {
            @Override
            public void setSubstituteTeachers(int reserveId, boolean isPrivate) {
                final Dialog dialog = DialogUtils.createProgressDialog(getActivity(), mNetworkHelper);
                dialog.show();
                mNetworkHelper.requestSubstituteUpdate(reserveId, isPrivate ? 1 : 0, new NetworkHelper.NetworkCallback() {

                    @Override
                    public void finish(JSONObject jsonObject) {
                        // The progress dialog is dismissed and the error dialog shown only while
                        // the fragment still has an activity, so a reply that arrives after
                        // detaching does not touch a dead activity.
                        if (getActivity() != null) {
                            dialog.dismiss();
                        }
                        // Only a reply with changed set to true reloads page 1.
                        if (jsonObject.optBoolean("changed")) {
                            fetch(1, true);
                        } else if (getActivity() != null) {
                            DialogUtils.showNetworkErrorDialog(getActivity());
                        }
                    }

                    @Override
                    public void error(String code, String message) {
                        if (getActivity() != null) {
                            dialog.dismiss();
                            DialogUtils.showNetworkErrorDialog(getActivity());
                        }
                    }
                });
            }

        });
        showFragment(fragment, false);
    }

    /**
     * Shows the cancel confirmation for mSelectedTeacher; only the positive button sends the
     * cancel request.
     */
    public void startCancelReservation() {
        CancelReservationDialogFragment fragment = new CancelReservationDialogFragment();
        fragment.setOnClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                if (which == AlertDialog.BUTTON_POSITIVE) {
                    startCancelReservation(mSelectedTeacher.getReservationId());
                }
            }
        });
        Bundle args = new Bundle();
        args.putString("teacher_name", mSelectedTeacher.getName());
        args.putString("lesson_date", AppDateUtils.getStringFromDate(mSelectedTeacher.getReservationBeginDate(), AppDateUtils.FORMAT_ID_YMDEHM));
        args.putBoolean("is_substitute", mSelectedTeacher.isSubstituteTeacher());
        args.putBoolean("is_counselor", mSelectedTeacher.isCounselor());
        args.putBoolean("is_avatar", mSelectedTeacher.isAvatar());
        fragment.setArguments(args);
        fragment.show(getChildFragmentManager(), "cancelReservation");
    }

    /**
     * Reloads page 1 on its own, outside the generation and loading guards and without filling the
     * adapter, to find the reservation whose id equals substitute_lesson_id. It then offers to
     * cancel that reservation. A missing or zero id, or no matching row, opens nothing.
     */
    public void startCancelReservationFromAnnouncement(JSONObject jsonObject) {
        if (jsonObject == null) {
            return;
        }
        final int substitute_id = jsonObject.optInt("substitute_lesson_id", 0);
        if (substitute_id == 0) {
            return;
        }
        mNetworkHelper.requestReservationList(1, mReservationState, new NetworkHelper.NetworkCallback() {
            @Override
            public void finish(JSONObject jsonObject) {
                ArrayList<Teacher> list = Teacher.createTeacherList(jsonObject, Teacher.DataType.Reservation);

                Teacher found = null;
                if (list != null) {
                    // The loop checks every row, so if several rows share the id the last one is
                    // used.
                    for (Teacher teacher: list) {
                        if (teacher.getReservationId() ==  substitute_id) {
                            found = teacher;
                        }
                    }
                }

                if (found == null) {
                    return;
                }
                mSelectedTeacher = found;

                CancelReservationDialogFragment fragment = new CancelReservationDialogFragment();
                fragment.setOnClickListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        if (which == AlertDialog.BUTTON_POSITIVE) {
                            startCancelReservation(mSelectedTeacher.getReservationId());
                        } else {
                            recheckLessonReservationTime();
                        }
                    }
                });
                Bundle args = new Bundle();
                args.putString("teacher_name", mSelectedTeacher.getName());
                args.putString("lesson_date", AppDateUtils.getStringFromDate(mSelectedTeacher.getReservationBeginDate(), AppDateUtils.FORMAT_ID_YMDEHM));
                args.putBoolean("is_substitute", mSelectedTeacher.isSubstituteTeacher());
                args.putBoolean("is_substitute_announcement", true);
                args.putBoolean("is_counselor", mSelectedTeacher.isCounselor());
                fragment.setArguments(args);
                fragment.show(getChildFragmentManager(), "cancelReservation");
            }

            @Override
            public void error(String code, String message) {
                mSwipeRefresh.setRefreshing(false);

                DialogUtils.showNetworkErrorDialog(getCustomActivity());
                mNoDataView.updateDataCount(mAdapter.getTeacherCount());
            }
        });
    }

    /**
     * Sends the cancel request behind a progress dialog. recheckLessonReservationTime runs on
     * every reply that finishes, whether or not the server reports cancelled as true.
     */
    private void startCancelReservation(int reserveId) {
        final Dialog dialog = DialogUtils.createProgressDialog(getCustomActivity(), mNetworkHelper);
        dialog.show();
        mNetworkHelper.requestCancelReservation(reserveId, new NetworkHelper.NetworkCallback() {
            @Override
            public void finish(JSONObject jsonObject) {
                dialog.dismiss();
                recheckLessonReservationTime();
                // A confirmed cancel tracks a Repro event, shows a white-text snackbar and reloads
                // page 1; a reply without the flag shows the network error dialog.
                if (jsonObject.optBoolean("cancelled")) {
                    Repro.track("\u3010\u5b8c\u4e86\u3011\u30ad\u30e3\u30f3\u30bb\u30eb");
                    Snackbar snackbar = Snackbar.make(mListView, R.string.dialog_lesson_cancel_finish, Snackbar.LENGTH_SHORT);
                    ((TextView)snackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.WHITE);
                    snackbar.show();
                    fetch(1, true);
                } else {
                    DialogUtils.showNetworkErrorDialog(getCustomActivity());
                }
            }

            @Override
            public void error(String code, String message) {
                dialog.dismiss();
                // This error code for too many cancellations in one day gets its own dialog; every
                // other code gets the generic network error dialog.
                if (code.equals("you_have_made_reservation_cancellation_more_than_3_times_in_1_day")) {
                    new AlertDialog.Builder(getCustomActivity())
                            .setTitle(R.string.dialog_cancel_reservation_over_title)
                            .setMessage(R.string.dialog_cancel_reservation_over_message)
                            .setNegativeButton(R.string.common_ok, null)
                            .show();
                } else {
                    DialogUtils.showNetworkErrorDialog(getCustomActivity());
                }
            }
        });
    }

    /**
     * Handles the one-item menu shown for speak lessons, where index 0 is the cancel action.
     */
    private DialogInterface.OnClickListener mDisableTeachingMaterialsListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (mSelectedTeacher == null) {
                return;
            }

            // The only item in this list is the cancel action
            if (which == 0) {
                startCancelReservation();
            }
        }
    };

    /**
     * Handles the change-options menu. The cast requires the dialog to be an androidx AlertDialog,
     * and the first list row is disabled before the choice is dispatched.
     */
    private DialogInterface.OnClickListener mItemClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (mSelectedTeacher == null) {
                return;
            }

            AlertDialog alertDialog = (AlertDialog)dialog;
            alertDialog.getListView().getChildAt(0).setEnabled(false);

            // The case indexes must follow the order of the adapter's change options.
            switch (which){
                case 0: // 予約変更
                    // A textbook change is offered only when the reservation allows it; otherwise
                    // an error dialog explains that the textbook cannot be changed.
                    if (mSelectedTeacher.canChangeTextBook()) {
                        startChangeReservationTextbook();
                    } else {
                        new android.app.AlertDialog.Builder(getActivity())
                                .setTitle(R.string.dialog_reservation_change_textbook_error_title)
                                .setMessage(R.string.dialog_reservation_change_textbook_error_message)
                                .setNegativeButton(R.string.common_ok, null)
                                .show();
                    }
                    break;
                case 1: // 代講設定
                    startChangeSubstituteTeacherFlag();
                    break;
                case 2: // 予約キャンセル
                    startCancelReservation();
                    break;
            }
        }
    };

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_reservation_list;
    }
}
