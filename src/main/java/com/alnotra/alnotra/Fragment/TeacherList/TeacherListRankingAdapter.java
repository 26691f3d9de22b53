/*
 * Renders ranking rows: each row is built by TeacherListTopAdapter, no header is shown, and every
 * row gets a visible rank label. The rank is the adapter position plus one, so position 0 shows
 * rank 1; ranks 1 to 3 each get their own background, and all later ranks share one.
 */
package com.alnotra.alnotra.Fragment.TeacherList;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alnotra.alnotra.Model.Teacher;
import com.alnotra.alnotra.R;

public class TeacherListRankingAdapter extends TeacherListTopAdapter {

    private Activity mActivity;

    public TeacherListRankingAdapter(Activity act) {
        super(act);
        mActivity = act;
    }

    @Override
    public boolean isShowHeader() {
        return false;
    }

    @Override
    protected View getTeacherView(int position, View v, ViewGroup parent, Teacher teacher) {
        // ListViewのセル
        v = super.getTeacherView(position, v, parent, teacher);

        int rank = position + 1;

        // ランキング順位を表示
        TextView rankingTextView = v.findViewById(R.id.teacherList_text_ranking);
        rankingTextView.setVisibility(View.VISIBLE);
        rankingTextView.setText(mActivity.getString(R.string.common_number_int, rank));

        // The background is set on every bind, so a reused row never keeps an earlier rank's
        // style.
        if (rank == 1) {
            rankingTextView.setBackgroundResource(R.drawable.bg_ranking_rank_1);
        } else if (rank == 2) {
            rankingTextView.setBackgroundResource(R.drawable.bg_ranking_rank_2);
        } else if (rank == 3) {
            rankingTextView.setBackgroundResource(R.drawable.bg_ranking_rank_3);
        } else {
            rankingTextView.setBackgroundResource(R.drawable.bg_ranking_other);
        }

        return v;
    }

}
