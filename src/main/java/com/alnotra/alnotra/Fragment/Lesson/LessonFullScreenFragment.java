/*
 * A blank lesson page that toggles full-screen mode. Each tap on its view hides or shows the
 * action bar, and hides or shows the host's bottom menu along with it, animated. The toggle
 * follows the action bar's current state, so the two stay in step.
 */
package com.alnotra.alnotra.Fragment.Lesson;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;

import com.alnotra.alnotra.Activity.CustomActivity;
import com.alnotra.alnotra.R;

public class LessonFullScreenFragment extends LessonBaseFragment {
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_lesson_brank, container, false);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Assumes the host is a CustomActivity; any other host makes this cast throw.
                ActionBar actionBar = ((CustomActivity) getActivity()).getSupportActionBar();

                // Nothing changes when the activity has no action bar or does not implement the
                // lesson callback.
                if (actionBar != null && mCallback != null) {
                    if (actionBar.isShowing()) {
                        actionBar.hide();
                        mCallback.setBottomMenuVisibility(false, true);
                    } else {
                        actionBar.show();
                        mCallback.setBottomMenuVisibility(true, true);
                    }
                }
            }
        });

        return view;
    }
}
