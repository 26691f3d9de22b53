/*
 * Offers two ways to get counseling: one button opens the counselor detail screen and the other
 * opens the server's chatbot page in a WebFragment. Both buttons share mListener, which picks the
 * target by view id. Each time the screen resumes, onResume checks login state and chatbot
 * permission; if either is missing, it removes the chat button's listener and greys the button
 * out.
 */
package com.alnotra.alnotra.Fragment.Study;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alnotra.alnotra.DataManager.UserDataManager;
import com.alnotra.alnotra.Fragment.CustomFragment;
import com.alnotra.alnotra.Fragment.Popup.WebFragment;
import com.alnotra.alnotra.Fragment.TeacherDetail.CounselorDetailFragment;
import com.alnotra.alnotra.Network.NetworkHelper;
import com.alnotra.alnotra.R;

public class CounselingFragment extends CustomFragment {

    private View mConsultByLessonBtn;
    private View mConsultByChatBtn;

    @Override
    protected void initActionBar(ViewGroup headerContainer) {
        super.initActionBar(headerContainer);
        if (headerContainer != null) {
            TextView title = headerContainer.findViewById(R.id.actionBar_textView_title);
            title.setText("カウンセリング");
        }
    }

    @Override
    protected View initViews(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_counseling, container, false);

        mConsultByLessonBtn = v.findViewById(R.id.lesson_consult_button);
        mConsultByChatBtn = v.findViewById(R.id.chat_consult_button);

        // onResume replaces the chat button's listener according to login and chatbot state, so
        // this assignment only holds until then.
        mConsultByLessonBtn.setOnClickListener(mListener);
        mConsultByChatBtn.setOnClickListener(mListener);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        UserDataManager userDataManager = UserDataManager.getInstance();

        // Reset listener / button image by login state and chatbot availability.
        mConsultByChatBtn.setOnClickListener(NetworkHelper.isUserLoggedIn() && userDataManager.canUseChatBot() ? mListener : null);

        // Uses the same condition as the listener above, so the button's enabled look and its
        // click behaviour always change together.
        mConsultByChatBtn.setBackgroundResource(
                NetworkHelper.isUserLoggedIn() && userDataManager.canUseChatBot()
                        ? R.drawable.bg_separator_bottom_selectable_margin
                        : R.drawable.button_common_gray);
    }

    private View.OnClickListener mListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // fragment stays null for any other view id, so such a click opens nothing.
            CustomFragment fragment = null;
            switch (v.getId()) {
                case R.id.lesson_consult_button:
                    fragment = new CounselorDetailFragment();
                    break;

                case R.id.chat_consult_button:
                    fragment = new WebFragment();
                    // The page address is the shared server base followed by the chatbot path.
                    fragment.setArguments(WebFragment.createUrlArguments(NetworkHelper.SERVER_BASE + "/mobapp/chatbot_screen"));
                    break;
            }

            if (fragment != null) {
                showFragment(fragment, v, false);
            }
        }
    };
}
