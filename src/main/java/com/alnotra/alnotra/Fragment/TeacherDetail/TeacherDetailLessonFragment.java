/*
 * Shows a teacher's most recent lesson and a kept memo on a detail screen, and opens dialogs for
 * the full lesson history and for editing the memo. Calling showTeacherDetail stores the teacher
 * if none is held and runs fetch, which sends two separate network requests. Their callbacks fill
 * the shared fields mLessonHistory and mKeepMemoId and update the views, so onCreateView must have
 * assigned the view fields before any response arrives. Both detail buttons start disabled: the
 * history button is enabled and shown only after a non-empty history arrives, and the memo button
 * once the memo request finishes, whether it succeeds or fails.
 */
package com.alnotra.alnotra.Fragment.TeacherDetail;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alnotra.alnotra.Dialog.TeacherLessonHistoryDialogFragment;
import com.alnotra.alnotra.Dialog.TeacherMemoDialogFragment;
import com.alnotra.alnotra.Model.LessonHistory;
import com.alnotra.alnotra.Model.Teacher;
import com.alnotra.alnotra.Network.NetworkHelper;
import com.alnotra.alnotra.R;
import com.alnotra.alnotra.Util.AppDateUtils;

import java.util.ArrayList;

import org.json.JSONObject;

public class TeacherDetailLessonFragment extends TeacherDetailSubFragment {

    private ArrayList<LessonHistory> mLessonHistory;

    private TextView mTeacherLessonHistoryDetail;
    private View mTeacherLessonHistoryDetailBtn;

    private TextView mMemoHistoryDetail;
    private View mMemoHistoryDetailBtn;

    /**
     * Id read from the memo response's "lesson_id" and passed to the memo dialog as
     * "keep_memo_id"; it stays 0 until a memo loads and goes back to 0 when the dialog returns
     * empty text.
     */
    private int mKeepMemoId;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_teacher_detail_lesson, container, false);

        mTeacherLessonHistoryDetail = view.findViewById(R.id.teacher_lesson_history_detail);
        mTeacherLessonHistoryDetailBtn = view.findViewById(R.id.teacher_lesson_history_detail_btn);

        mMemoHistoryDetail = view.findViewById(R.id.memo_history_detail);
        mMemoHistoryDetailBtn = view.findViewById(R.id.memo_history_detail_btn);

        // Initialize.
        mTeacherLessonHistoryDetailBtn.setEnabled(false);
        // Hidden as well as disabled, so it takes no space until updateLessonHistoryView finds at
        // least one record.
        mTeacherLessonHistoryDetailBtn.setVisibility(View.GONE);
        // Stays disabled until the keepMemo callback runs, so the dialog cannot open before the
        // kept memo's id and text have loaded.
        mMemoHistoryDetailBtn.setEnabled(false);

        mTeacherLessonHistoryDetailBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a fragment manager the dialog cannot be shown, so the click does
                // nothing.
                if (getFragmentManager() == null) {
                    return;
                }

                TeacherLessonHistoryDialogFragment dialogFragment = new TeacherLessonHistoryDialogFragment();
                dialogFragment.setLessonHistory(mLessonHistory);
                dialogFragment.setCancelable(false);
                dialogFragment.show(getFragmentManager(), "teacherLessonHistory");

            }
        });

        mMemoHistoryDetailBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getFragmentManager() == null) {
                    return;
                }

                Bundle bundle = new Bundle();
                bundle.putInt("teacher_id", mTeacher.getId());
                bundle.putBoolean("is_counselor", true);
                bundle.putInt("keep_memo_id", mKeepMemoId);
                // The dialog starts from the text currently on screen, so an edit from an earlier
                // dialog carries over without a new request.
                bundle.putString("keep_memo", mMemoHistoryDetail.getText().toString());

                TeacherMemoDialogFragment dialogFragment = new TeacherMemoDialogFragment();
                dialogFragment.setArguments(bundle);
                dialogFragment.setCancelable(true);
                dialogFragment.show(getFragmentManager(), "teacherKeepMemo");
                dialogFragment.setOnDismissListener(new TeacherMemoDialogFragment.DismissCallback() {
                    @Override
                    public void onDismiss(DialogInterface dialog, String text) {
                        // The returned text is shown only while the user is logged in; empty text
                        // also clears the id, so the next dialog opens with id 0.
                        if (NetworkHelper.isUserLoggedIn()) {
                            mMemoHistoryDetail.setText(text);
                            if (text.isEmpty()) mKeepMemoId = 0;
                        }
                    }
                });
            }
        });

        return view;
    }

    @Override
    public void showTeacherDetail(Teacher teacher) {
        super.showTeacherDetail(teacher);

        // The given teacher is stored only if mTeacher is still null after the superclass call.
        if (mTeacher == null) {
            mTeacher = teacher;
        }

        fetch();
    }

    private void fetch() {
        final NetworkHelper networkHelper;
        // With no activity or network helper, nothing is requested and both buttons keep their
        // initial disabled state.
        if (getCustomActivity() == null
                || getCustomActivity().getNetworkHelper() == null) {
            return;
        } else {
            networkHelper = getCustomActivity().getNetworkHelper();
        }

        // 강의 내역.
        networkHelper.requestLessonHistory(null, null, 1, 0, true, true, new NetworkHelper.NetworkCallback() {
            @Override
            public void finish(JSONObject result) {
                // The list is replaced as a whole on each response; the error callback changes
                // nothing, so the view keeps its earlier text.
                mLessonHistory = LessonHistory.createLessonHistoryList(result);
                updateLessonHistoryView();
            }

            @Override
            public void error(String code, String detail) {

            }
        });

        // Keep Memo.
        networkHelper.keepMemo(0, true, new NetworkHelper.NetworkCallback() {
            @Override
            public void finish(JSONObject result) {
                // Enabled before parsing, so the memo dialog can be opened even when the response
                // holds no memo.
                mMemoHistoryDetailBtn.setEnabled(true);
                JSONObject memoObject = result.optJSONObject("memo");
                // A missing or empty "memo" object, such as {"memo":{}}, leaves the id and the
                // text as they were.
                if (memoObject != null && memoObject.length() > 0) {
                    mKeepMemoId = memoObject.optInt("lesson_id");
                    mMemoHistoryDetail.setText(memoObject.optString("text", ""));
                }
            }

            @Override
            public void error(String code, String detail) {
                mMemoHistoryDetailBtn.setEnabled(true);
            }
        });
    }

    private void updateLessonHistoryView() {

        // This runs from a network callback, and getString needs an attached context.
        if (getContext() == null || isDetached()) {
            return;
        }

        if (mLessonHistory != null &&
                mLessonHistory.size() > 0 &&
                mLessonHistory.get(0) != null) {


            // Only the first list element is shown, as the most recent lesson.
            String recentLessonTime = getString(R.string.teacher_lesson_history_lesson_date_time) +
                    " " +
                    AppDateUtils.getStringFromDate(mLessonHistory.get(0).getLessonDate(), AppDateUtils.FORMAT_ID_YMDEHMDASH);

            String recentLesson = getString(R.string.teacher_lesson_history_lesson_textbook) +
                    " " +
                    mLessonHistory.get(0).getTextbookCourseTitle() +
                    "\n" +
                    mLessonHistory.get(0).getTextBookName();

            // Gives three lines: the date label and date, the textbook label and course title,
            // then the textbook name.
            String lessonHistoryDetail = String.format("%1$s\n%2$s",
                    recentLessonTime, recentLesson);

            mTeacherLessonHistoryDetail.setText(lessonHistoryDetail);
            mTeacherLessonHistoryDetailBtn.setEnabled(true);
            mTeacherLessonHistoryDetailBtn.setVisibility(View.VISIBLE);

        } else {
            mTeacherLessonHistoryDetail.setText(R.string.teacher_lesson_history_none);
            // The button is hidden here but not disabled, so an enabled state from an earlier load
            // remains.
            mTeacherLessonHistoryDetailBtn.setVisibility(View.GONE);
        }
    }
}
