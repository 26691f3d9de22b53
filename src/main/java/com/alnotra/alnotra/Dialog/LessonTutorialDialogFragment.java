/*
 * Walks the user through a tutorial in a dialog that cannot be cancelled, showing title, message
 * and image triples from three parallel resource arrays with a cross-fade between pages.
 * onCreateDialog inflates the layout, collects the pager indicator children into mPagerViews and
 * shows page 0. The previous and next listeners change mPosition and the button states, then call
 * updatePage, which animates the content swap and refreshes the indicators via setPagerSelection.
 * OK closes the dialog; the "don't ask again" button first records the tutorial as shown through
 * PreferencesManager. Both are enabled only on the last page, and the resource arrays are indexed
 * by mPosition, so their length must cover every indicator.
 */
package com.alnotra.alnotra.Dialog;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.alnotra.alnotra.DataManager.PreferencesManager;
import com.alnotra.alnotra.R;

public class LessonTutorialDialogFragment extends DialogFragment {

    /**
     * Entry i of each of the three arrays belongs to page i.
     */
    private static final int[] RES_ID_TITLE = {
            R.string.dialog_lesson_tutorial_1_title,
            R.string.dialog_lesson_tutorial_2_title,
            R.string.dialog_lesson_tutorial_3_title,
    };

    private static final int[] RES_ID_MESSAGE = {
            R.string.dialog_lesson_tutorial_1_message,
            R.string.dialog_lesson_tutorial_2_message,
            R.string.dialog_lesson_tutorial_3_message,
    };

    private static final int[] RES_ID_IMAGE = {
            R.drawable.dialog_lesson_tutorial_1,
            R.drawable.dialog_lesson_tutorial_2,
            R.drawable.dialog_lesson_tutorial_3_new,
    };

    private PreferencesManager mPreferencesManager;

    /**
     * Indicator views copied from the pager layout; their count, not the resource arrays, decides
     * where paging stops.
     */
    private View[] mPagerViews;
    /**
     * Current page index, shared by every listener and by updatePage.
     */
    private int mPosition;

    /**
     * OK and "don't ask again" start disabled and become usable only once the last page is
     * reached.
     */
    private View mOkButton;
    private View mDontAskButton;
    private View mPreviousButton;
    private View mNextButton;

    private TextView mTitleView;
    private TextView mMessageView;
    private ImageView mImageView;
    /**
     * Kept so the button listeners and updatePage can dismiss the dialog themselves.
     */
    private Dialog mDialog;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppTheme_AlertDialog);

        LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dialog_lesson_tutorial, null);

        // Needed later by the "don't ask again" listener to record the tutorial as seen.
        mPreferencesManager = PreferencesManager.getInstance(getActivity());

        mTitleView = view.findViewById(R.id.dialog_lesson_tutorial_title);
        mMessageView = view.findViewById(R.id.dialog_lesson_tutorial_message);
        mImageView = view.findViewById(R.id.dialog_lesson_tutorial_image);

        mOkButton = view.findViewById(R.id.dialog_lesson_tutorial_ok);
        mOkButton.setOnClickListener(mOkButtonListener);

        mDontAskButton = view.findViewById(R.id.dialog_lesson_tutorial_dont_ask_again);
        mDontAskButton.setOnClickListener(mDontShowButtonListener);

        mPreviousButton = view.findViewById(R.id.dialog_lesson_tutorial_previous_page);
        mPreviousButton.setOnClickListener(mPreviousButtonListener);

        mNextButton = view.findViewById(R.id.dialog_lesson_tutorial_next_page);
        mNextButton.setOnClickListener(mNextButtonListener);

        //OK/Don't ask buttons initially are disabled
        mOkButton.setEnabled(false);
        mDontAskButton.setEnabled(false);

        ViewGroup layout = view.findViewById(R.id.dialog_lesson_tutorial_pager);
        // Copying the children lets each indicator be addressed by its page index.
        mPagerViews = new View[layout.getChildCount()];
        for (int i = 0; i < layout.getChildCount(); i++) {
            mPagerViews[i] = layout.getChildAt(i);
        }

        mPosition = 0;
        // Page 0's indicator is forced visible; indicators the layout leaves GONE are skipped by
        // updatePage.
        mPagerViews[mPosition].setVisibility(View.VISIBLE);
        mTitleView.setText(RES_ID_TITLE[mPosition]);
        mMessageView.setText(RES_ID_MESSAGE[mPosition]);
        mImageView.setImageResource(RES_ID_IMAGE[mPosition]);

        //set initial pager selection
        setPagerSelection();

        builder.setView(view);

        //set mDialog
        mDialog = builder.create();
        if(mDialog != null && mDialog.getWindow() != null) {
            // Clears the window background so only the inflated view is drawn.
            mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        }
        // Back presses and outside taps do not close the dialog, so it ends only through OK or
        // "don't ask again".
        setCancelable(false);
        return mDialog;
    }

    @Override
    public void onResume(){
        super.onResume();

    }

    /**
     * Selects only the indicator at mPosition and clears all others.
     */
    private void setPagerSelection() {
        for(int i=0; i<mPagerViews.length; ++i) {
            mPagerViews[i].setSelected(i == mPosition);
        }
    }

    /**
     * Moves to the page at mPosition: past the last indicator it dismisses the dialog; on a GONE
     * indicator it advances and recurses; otherwise it fades title, message and image out over 250
     * ms, swaps the content, then fades them back in over 250 ms.
     */
    private void updatePage() {

        if(mPosition >= mPagerViews.length) {
            if(mDialog != null) {
                mDialog.dismiss();
            }
            return;
        }

        if(mPagerViews[mPosition].getVisibility() == View.GONE) {
            mPosition++;
            updatePage();
            return;
        }

        //cross fade
        ValueAnimator valueAnimatorOut = ValueAnimator.ofFloat(1.0f, 0.0f);
        valueAnimatorOut.setDuration(250);
        valueAnimatorOut.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                float value = (float) animator.getAnimatedValue();
                mTitleView.setAlpha(value);
                mMessageView.setAlpha(value);
                mImageView.setAlpha(value);
            }
        });
        valueAnimatorOut.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                ValueAnimator valueAnimatorIn = ValueAnimator.ofFloat(0.0f, 1.0f);
                valueAnimatorIn.setDuration(250);
                valueAnimatorIn.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animator) {
                        float value = (float) animator.getAnimatedValue();
                        mTitleView.setAlpha(value);
                        mMessageView.setAlpha(value);
                        mImageView.setAlpha(value);
                    }
                });
                valueAnimatorIn.start();

                // Content is swapped at full transparency and reads mPosition at that moment, so a
                // click made during the fade-out shows the newest page.
                mTitleView.setText(RES_ID_TITLE[mPosition]);
                mMessageView.setText(RES_ID_MESSAGE[mPosition]);
                mImageView.setImageResource(RES_ID_IMAGE[mPosition]);
            }

        });

        valueAnimatorOut.start();

        // Indicator selection changes at once, before the fade finishes.
        setPagerSelection();
    }


    /**
     * Closes without storing anything, so the tutorial can be shown again.
     */
    private View.OnClickListener mOkButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if(mDialog != null) {
                mDialog.dismiss();
            }
        }
    };

    private View.OnClickListener mDontShowButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The key lesson_tutorial_all is stored before dismissing.
            mPreferencesManager.setShowedScreen("lesson_tutorial_all");

            if(mDialog != null) {
                mDialog.dismiss();
            }
        }
    };

    private View.OnClickListener mPreviousButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Stepping back from the last page disables the closing buttons again until the last
            // page is reached once more.
            --mPosition;
            mNextButton.setVisibility(View.VISIBLE);
            mOkButton.setEnabled(false);
            mDontAskButton.setEnabled(false);
            if(mPosition == 0) {
                mPreviousButton.setVisibility(View.GONE);
            }
            updatePage();
        }
    };

    private View.OnClickListener mNextButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ++mPosition;
            mPreviousButton.setVisibility(View.VISIBLE);
            // With three indicators this fires when mPosition becomes 2: Next hides and both
            // closing buttons turn on.
            if(mPosition == mPagerViews.length-1) {
                mNextButton.setVisibility(View.GONE);
                mOkButton.setEnabled(true);
                mDontAskButton.setEnabled(true);
            }
            updatePage();
        }
    };
}
