/*
 * Shows one monthly test question: its number, its guide text in the app language, and then the
 * reading text, a picture, or neither, depending on the type. After that it asks the parent
 * MonthlyTestFragment to play the question audio. For picture questions the audio starts only when
 * the image load reports finish. Tapping the picture passes its URL to the parent's
 * Callback.showImage. playQuestionAudio casts the parent to MonthlyTestFragment, so this fragment
 * expects that parent.
 */
package com.alnotra.alnotra.Fragment.Study.MonthlyTest;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.github.chuross.AspectRatioImageView;
import com.alnotra.alnotra.DataManager.MonthlyTestDataManager;
import com.alnotra.alnotra.Model.MonthlyTestQuestion;
import com.alnotra.alnotra.AlnoTraApplication;
import com.alnotra.alnotra.Network.NetworkHelper;
import com.alnotra.alnotra.R;
import com.alnotra.alnotra.Util.DebugLog;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import org.json.JSONObject;

public class MonthlyTestQuestionFragment extends Fragment {

    public interface Callback {
        void showImage(String imageUrl);
    }

    private TextView mQuestionNumberView;
    private TextView mGuideTextView;
    private TextView mQuestionTextView;
    private AspectRatioImageView mQuestionImageView;
    private View mScalingGuideView;

    /**
     * Holds the picture URL only for the EasyPicture and HardPicture types and is null for the
     * rest. This is why the click handler does nothing for text questions.
     */
    private String mImageUrl;

    private Callback mCallback;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_monthly_question, container, false);
        mQuestionNumberView = rootView.findViewById(R.id.monthly_question_textView_question_number);
        mGuideTextView = rootView.findViewById(R.id.monthly_question_textView_guide);
        mQuestionTextView = rootView.findViewById(R.id.monthly_question_textView_question);
        mQuestionImageView = rootView.findViewById(R.id.monthly_question_imageView_question);
        mScalingGuideView = rootView.findViewById(R.id.monthly_question_view_scaling_guide);

        mQuestionImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click is ignored when there is no callback, no picture, or no attached
                // activity.
                if (mCallback != null && mImageUrl != null && getActivity() != null) {
                    mCallback.showImage(mImageUrl);
                }
            }
        });

        if (getParentFragment() instanceof Callback) {
            mCallback = (Callback) getParentFragment();
        }

        return rootView;
    }

    public void setQuestion(MonthlyTestQuestion question) {
        // The level comes from the enum order: the first QuestionType constant maps to level 1,
        // the second to 2, and so on.
        int questionLevel = question.getType().ordinal() + 1;
        int number = MonthlyTestDataManager.getInstance().getIndex(questionLevel, question.getId());


        // The displayed number is one more than the value from getIndex, so an index of 0 is shown
        // as 1.
        mQuestionNumberView.setText(getString(R.string.versant_monthly_question_number, ++number));

        switch (question.getType()) {
            case Reading:
                mGuideTextView.setText(question.getGuideText(AlnoTraApplication.getLanguage()));
                mQuestionTextView.setText(question.getQuestionText());
                mQuestionTextView.setVisibility(View.VISIBLE);
                mQuestionImageView.setVisibility(View.GONE);
                mScalingGuideView.setVisibility(View.GONE);
                mImageUrl = null;
                playQuestionAudio();
                break;
            case EasyPicture:
            case HardPicture:
                mGuideTextView.setText(question.getGuideText(AlnoTraApplication.getLanguage()));
                mQuestionTextView.setVisibility(View.GONE);
                mQuestionImageView.setVisibility(View.VISIBLE);
                mScalingGuideView.setVisibility(View.VISIBLE);
                // A 4:3 shape is set before loading, so the box keeps that shape whatever the
                // picture's own size.
                mQuestionImageView.setWidthRatio(4);
                mQuestionImageView.setHeightRatio(3);
                mImageUrl = question.getQuestionImageUrl();

                // Audio waits for the image to finish loading. The error callback is empty, so if
                // the load fails no audio is played.
                NetworkHelper.loadImageByPicasso(mImageUrl, mQuestionImageView, R.drawable.img_loading, R.drawable.img_error, new NetworkHelper.NetworkCallback() {
                    @Override
                    public void finish(JSONObject response) {
                        playQuestionAudio();
                    }
                    @Override
                    public void error(String title, String alert) {

                    }
                });
                break;
            case OpenQuestion:
                mGuideTextView.setText(question.getGuideText(AlnoTraApplication.getLanguage()));
                mQuestionTextView.setVisibility(View.GONE);
                mQuestionImageView.setVisibility(View.GONE);
                mScalingGuideView.setVisibility(View.GONE);
                mImageUrl = null;
                playQuestionAudio();
                break;
        }
    }

    /**
     * Plays the question at the parent's current question number, not the question passed to
     * setQuestion. A parent of any other fragment type makes the cast throw ClassCastException.
     */
    private void playQuestionAudio() {
        if (getParentFragment() != null) {
            MonthlyTestDataManager manager = MonthlyTestDataManager.getInstance();
            int questionNum = ((MonthlyTestFragment)getParentFragment()).getCurrentQuestionNum();
            ((MonthlyTestFragment)getParentFragment()).startAudio(manager.getQuestion(questionNum));
        }
    }

    /**
     * When a bitmap loads through Universal Image Loader, this sets the view's ratio to the
     * bitmap's real size. For example, 1024×768 keeps the same 4:3 shape as the default.
     */
    private class QuestionImageLoadingListener extends SimpleImageLoadingListener {
        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            super.onLoadingComplete(imageUri, view, loadedImage);
            if (loadedImage != null) {
                DebugLog.d("LoadedImage " + imageUri + " width: " + loadedImage.getWidth() + ", height: " + loadedImage.getHeight());
                mQuestionImageView.setWidthRatio(loadedImage.getWidth());
                mQuestionImageView.setHeightRatio(loadedImage.getHeight());
            }
        }
    }
}
