/*
 * Shows one of two admission promotion pages, chosen by the page number in the arguments, and
 * fills in a title, a caption and an image. Page 1 picks its caption by whether the user has
 * already used the free trial, and only users who have not see the trial wording. Any page number
 * other than 1 or 2 leaves the layout's own texts and image unchanged.
 */
package com.alnotra.alnotra.Fragment.Introduction;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.alnotra.alnotra.DataManager.UserDataManager;
import com.alnotra.alnotra.R;

public class AdmissionPublicityFragment extends Fragment {
    /**
     * Argument key for the page number; the switch below handles the values 1 and 2.
     */
    public static final String ARG_PARAM_PAGE_NUM = "page_num";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.page_admission_publicity, container, false);
        // A bundle without this key yields page 1.
        int pageNum = getArguments().getInt(ARG_PARAM_PAGE_NUM, 1);
        TextView titleText = view.findViewById(R.id.admission_text_title);
        TextView captionText = view.findViewById(R.id.admission_text_caption);
        ImageView publicityImage = view.findViewById(R.id.admission_image_publicity);
        UserDataManager userDataManager = UserDataManager.getInstance();

        switch (pageNum) {
            case 1:
                if (userDataManager.userIsAlreadyUsedFreeTrial()) {
                    captionText.setText(R.string.plan_admission_caption_page01);
                } else {
                    captionText.setText(R.string.plan_admission_caption_page01_trial);
                }
                titleText.setText(R.string.plan_admission_title_page01);
                publicityImage.setImageResource(R.drawable.plan_publicity_image01);
                break;
            case 2:
                titleText.setText(R.string.plan_admission_title_page02);
                captionText.setText(R.string.plan_admission_caption_page02);
                publicityImage.setImageResource(R.drawable.plan_publicity_image02);
                break;
        }
        return view;
    }
}
