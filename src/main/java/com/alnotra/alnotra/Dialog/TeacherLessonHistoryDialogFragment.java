/*
 * Shows a read-only list of past lessons with one teacher in a dialog, with row 0 labelled as the
 * previous lesson. The list must be handed in with setLessonHistory before the dialog is created.
 * At that point initViews gives the same list reference to a TeacherLessonHistoryList adapter. The
 * adapter turns each LessonHistory into a row of labelled text: how many lessons ago, the date,
 * whole minutes, the textbook and the review score. A close button dismisses the dialog held in
 * mDialog.
 */
package com.alnotra.alnotra.Dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.alnotra.alnotra.Model.LessonHistory;
import com.alnotra.alnotra.Network.NetworkHelper;
import com.alnotra.alnotra.R;
import com.alnotra.alnotra.Util.AppDateUtils;

import java.util.ArrayList;
import java.util.Locale;

public class TeacherLessonHistoryDialogFragment extends DialogFragment {

    private ListView mteacherLessonHistoryList;
    private View mButtonClose;
    private Dialog mDialog;
    private ArrayList<LessonHistory> mLessonHistory;

    public ArrayList<LessonHistory> getLessonHistory() {
        return mLessonHistory;
    }

    public void setLessonHistory(ArrayList<LessonHistory> lessonHistory) {
        this.mLessonHistory = lessonHistory;
    }

    @Override
    public @NonNull
    Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppTheme_AlertDialog);

        // Without an activity there is no inflater, so the base DialogFragment dialog is returned
        // with no list.
        if ((getActivity()) == null) {
            return super.onCreateDialog(savedInstanceState);
        }

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        // If no inflater is found, the dialog is still built, just without the custom view.
        if (inflater != null) {
            View mView = inflater.inflate(R.layout.fragment_teacher_lesson_history_dialog, null);
            initViews(mView);
            builder.setView(mView);
        }
        mDialog = builder.create();

        // Clears the window background so only the inflated layout's own drawing shows around the
        // content.
        if (mDialog.getWindow() != null) {
            mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        return mDialog;
    }

    /**
     * The close handler needs mDialog, which is assigned right after this returns in
     * onCreateDialog and before the dialog can be shown.
     */
    private void initViews(View view) {

        mteacherLessonHistoryList = view.findViewById(R.id.teacher_lesson_history_list);

        mButtonClose = view.findViewById(R.id.dialog_button_close);
        mButtonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
            }
        });

        TeacherLessonHistoryList list = new TeacherLessonHistoryList(getActivity());
        list.setTeacherLessonHistory(mLessonHistory);

        mteacherLessonHistoryList.setAdapter(list);

    }

    /**
     * This is an inner class so that getView can call the fragment's getString for labels. It
     * keeps a reference to the list passed to setTeacherLessonHistory rather than a copy, so
     * changes to that list appear once the adapter is told to refresh.
     */
    public class TeacherLessonHistoryList extends BaseAdapter {

        private Activity mActivity;
        private ArrayList<LessonHistory> mLessonHistoryList;
        private LayoutInflater mLayoutInflater = null;
        private NetworkHelper mNetworkHelper;
        private boolean mHasNext = false;

        public TeacherLessonHistoryList(Activity activity) {
            mActivity = activity;
            mLayoutInflater = (LayoutInflater) mActivity.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
            mNetworkHelper = new NetworkHelper(mActivity);
        }

        @Override
        public int getCount() {
            // A null list shows as an empty list instead of failing.
            if (mLessonHistoryList != null) {
                return mLessonHistoryList.size();
            }
            return 0;
        }

        @Override
        public LessonHistory getItem(int position) {
            // Out-of-range positions and a null list return null, which getView treats as nothing
            // to bind.
            if (mLessonHistoryList != null && position < mLessonHistoryList.size() && position >= 0) {
                return mLessonHistoryList.get(position);
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            TeacherLessonHistoryHolder holder;
            final View view;
            // Recycled rows reuse the holder stored in the view tag, so findViewById runs only
            // when a row is first inflated.
            if (convertView == null) {
                holder = new TeacherLessonHistoryHolder();
                view = mLayoutInflater.inflate(R.layout.list_teacher_lesson_history, parent, false);

                holder.lessonAgoTextview = view.findViewById(R.id.lesson_ago_textview);
                holder.lessonDateTime = view.findViewById(R.id.lesson_date_time);
                holder.lessonDuration = view.findViewById(R.id.lesson_duration);
                holder.lessonTextbook = view.findViewById(R.id.lesson_textbook);
                holder.lessonEvaluation = view.findViewById(R.id.lesson_evaluation);

                view.setTag(holder);
            } else {
                view = convertView;
                holder = (TeacherLessonHistoryHolder) convertView.getTag();
            }

            if (getItem(position) != null) {
                LessonHistory his = getItem(position);

                // Divides the lesson time by 60000. For 1,530,000 this gives 25.5, and the int
                // cast in the duration text shows 25min, so partial minutes are dropped.
                double timeDouble = (double) his.getLessonTime() / 60000.0;
                long l = his.getLessonTime() % 60000L;
                int sign = l < 0 ? -1 : l == 0 ? 0 : 1;

                // A positive review is printed as an integer with %d; zero or less switches to %s
                // so the label is followed by a dash. Review 4 gives the label then 4, and review
                // 0 gives the label then -.
                String evaluationString = his.getReview() > 0 ? "%1$s %2$d": "%1$s %2$s";
                // Positions 0 and 1 use fixed strings. From position 2 the count is position + 1,
                // so the third row reads as three lessons ago.
                if (position == 0) {
                    holder.lessonAgoTextview.setText(R.string.teacher_lesson_history_previous_lesson);
                } else if (position == 1) {
                    holder.lessonAgoTextview.setText(R.string.teacher_lesson_history_two_lesson_ago);
                } else {
                    holder.lessonAgoTextview.setText(getString(R.string.teacher_lesson_history_n_lesson_ago, position + 1));
                }

                holder.lessonDateTime.setText(String.format("%1$s %2$s", getString(R.string.teacher_lesson_history_lesson_date_time), AppDateUtils.getStringFromDate(his.getLessonDate(),  AppDateUtils.FORMAT_ID_YMDEHMDASH)));
                // Locale.US keeps the minute and review digits in Western form whatever the device
                // language.
                holder.lessonDuration.setText(String.format(Locale.US,"%1$s %2$dmin", getString(R.string.teacher_lesson_history_lesson_time), (int) timeDouble));
                // The course title follows the label on the first line, and the textbook name goes
                // on a second line.
                holder.lessonTextbook.setText(String.format("%1$s %2$s\n%3$s", getString(R.string.teacher_lesson_history_lesson_textbook), his.getTextbookCourseTitle(), his.getTextBookName()));
                holder.lessonEvaluation.setText(String.format(Locale.US,evaluationString, getString(R.string.teacher_esson_history_evaluation), his.getReview() > 0 ? his.getReview() : "-"));
            }

            return view;
        }

        /**
         * Caches the five row TextViews in the view tag so that binding a recycled row skips the
         * lookups.
         */
        private class TeacherLessonHistoryHolder {
            TextView lessonAgoTextview;
            TextView lessonDateTime;
            TextView lessonDuration;
            TextView lessonTextbook;
            TextView lessonEvaluation;
        }

        public void setTeacherLessonHistory(ArrayList<LessonHistory> mLesson) {
            mLessonHistoryList = mLesson;
        }

        public void setHasNext(boolean hasNext) {
            mHasNext = hasNext;
        }

        public boolean hasNext() {
            return mHasNext;
        }
    }
}
