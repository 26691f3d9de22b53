/*
 * Shows one speaking-training question, laid out by the selected part's format, and then starts
 * its audio through the parent SpeakingTrainingFragment. The question number and part format come
 * from SpeakingTrainingDataManager. The question itself comes from the parent on the first
 * onCreateView, or from later setQuestion calls. For the image formats 2 and 3, audio starts only
 * after the image has loaded, and a failed load calls the parent's finish(). Image taps go to the
 * parent through Callback when the parent implements it.
 */
package com.alnotra.alnotra.Fragment.Study.Versant.Practice;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.github.chuross.AspectRatioImageView;
import com.alnotra.alnotra.DataManager.SpeakingTrainingDataManager;
import com.alnotra.alnotra.DataManager.UserDataManager;
import com.alnotra.alnotra.Model.SpeakingTraining.SpeakingTrainingPart;
import com.alnotra.alnotra.Model.SpeakingTraining.SpeakingTrainingQuestion;
import com.alnotra.alnotra.Network.NetworkHelper;
import com.alnotra.alnotra.R;

import org.json.JSONObject;

public class SpeakingTrainingQuestionFragment extends Fragment {
    /**
     * Ensures only the first onCreateView on this instance pulls the question from the parent;
     * later view recreations skip that load.
     */
    private boolean isFirstCreate = true;
    private TextView mQuestionNumberView;
    private TextView mGuideTextView;
    private TextView mQuestionTextView;
    private AspectRatioImageView mQuestionImageView;
    private View mScalingGuideView;
    /**
     * Null for formats 1 and 4, which makes image taps do nothing there.
     */
    private String mImageUrl;
    private Callback mCallback;
    SpeakingTrainingDataManager mDataManager = SpeakingTrainingDataManager.getInstance();
    /**
     * True only when the user manager and its user both exist and the language id equals "en";
     * otherwise Japanese text is chosen.
     */
    boolean isEnglish = UserDataManager.getInstance() != null && UserDataManager.getInstance().getUser() != null && UserDataManager.getInstance().getUser().getLanguageId().equals("en");
    /**
     * Shown while a question image loads in formats 2 and 3, and hidden once loading succeeds.
     */
    protected View mLoadingView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_speaking_training_question, container, false);

        mQuestionNumberView = rootView.findViewById(R.id.monthly_question_textView_question_number);
        mGuideTextView = rootView.findViewById(R.id.monthly_question_textView_guide);
        mQuestionTextView = rootView.findViewById(R.id.monthly_question_textView_question);
        mQuestionImageView = rootView.findViewById(R.id.monthly_question_imageView_question);
        mScalingGuideView = rootView.findViewById(R.id.monthly_question_view_scaling_guide);
        mLoadingView = rootView.findViewById(R.id.speaking_training_view_loading);

        mQuestionImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Forwards the tap only when a parent callback exists, an image URL is set and the
                // fragment is attached to an activity.
                if (mCallback != null && mImageUrl != null && getActivity() != null) {
                    mCallback.showImage(mImageUrl);
                }
            }
        });

        // Assigned after the click listener is created; this works because the listener reads
        // mCallback only at tap time.
        if (getParentFragment() instanceof Callback) {
            mCallback = ((Callback) getParentFragment());
        }

        if (isFirstCreate) {
            isFirstCreate = false;
            if (getParentFragment() != null) {
                setQuestion(((SpeakingTrainingFragment) getParentFragment()).getQuestion());
            }
        }
        return rootView;
    }

    /**
     * Needs the views from onCreateView, since it writes into them straight away. The question
     * number shown is the zero-based index plus 1.
     */
    public void setQuestion(SpeakingTrainingQuestion question) {

        SpeakingTrainingPart partData = (SpeakingTrainingPart) mDataManager.getPartDataList().get(mDataManager.getChoicePart());
        int questionNum = mDataManager.getCurrentQuestionNumber() + 1;
        mQuestionNumberView.setText(getString(R.string.versant_monthly_question_number, questionNum));
        // Format 1 shows situation text as the guide with the English question text and no image.
        // Format 2 shows the English question as the guide above an image. Format 3 shows
        // situation text in the user's language above an image. Format 4 shows only the English
        // situation text. An unknown format updates only the number and plays no audio.
        switch(partData.getFormat()) {
            case 1:{
                mGuideTextView.setText(isEnglish ? question.getSituationTextEN(): question.getSituationTextJP());
                mQuestionTextView.setText(question.getQuestionTextEN());
                mQuestionTextView.setVisibility(View.VISIBLE);
                mQuestionImageView.setVisibility(View.GONE);
                mScalingGuideView.setVisibility(View.GONE);
                mImageUrl = null;

                playQuestionAudio();
                break;
            }
            case 2:{
                mLoadingView.setVisibility(View.VISIBLE);
                mGuideTextView.setText(question.getQuestionTextEN());
                mQuestionTextView.setVisibility(View.GONE);
                mQuestionImageView.setVisibility(View.VISIBLE);
                mScalingGuideView.setVisibility(View.VISIBLE);
                mQuestionImageView.setWidthRatio(4);
                mQuestionImageView.setHeightRatio(3);
                mImageUrl = question.getImageUrl();
                // Audio waits for the image. On error the parent's finish() is called, and the
                // local loading view is left visible.
                NetworkHelper.loadImageByGuide(getActivity(), mImageUrl , mQuestionImageView, R.drawable.img_loading, R.drawable.img_error, new NetworkHelper.NetworkCallback() {
                    @Override
                    public void finish(JSONObject json) {
                        if (getParentFragment() != null) {
                            ((SpeakingTrainingFragment) getParentFragment()).dismissLoadingView();
                        }

                        mLoadingView.setVisibility(View.GONE);

                        playQuestionAudio();
                    }

                    @Override
                    public void error(String errorCode, String errorMessage) {
                        if (getParentFragment() != null) {
                            ((SpeakingTrainingFragment) getParentFragment()).finish();
                        }
                    }
                });
                break;
            }
            case 3:{
                mLoadingView.setVisibility(View.VISIBLE);
                mGuideTextView.setText(isEnglish ? question.getSituationTextEN(): question.getSituationTextJP());
                mQuestionTextView.setVisibility(View.GONE);
                mQuestionImageView.setVisibility(View.VISIBLE);
                mScalingGuideView.setVisibility(View.VISIBLE);
                mQuestionImageView.setWidthRatio(4);
                mQuestionImageView.setHeightRatio(3);
                mImageUrl = question.getImageUrl();

                // Same flow as format 2, so the learner sees the picture before the question audio
                // plays.
                NetworkHelper.loadImageByGuide(getActivity(), mImageUrl , mQuestionImageView, R.drawable.img_loading, R.drawable.img_error, new NetworkHelper.NetworkCallback() {
                    @Override
                    public void finish(JSONObject json) {
                        if (getParentFragment() != null) {
                            ((SpeakingTrainingFragment) getParentFragment()).dismissLoadingView();
                        }

                        mLoadingView.setVisibility(View.GONE);

                        playQuestionAudio();
                    }

                    @Override
                    public void error(String errorCode, String errorMessage) {
                        if (getParentFragment() != null) {
                            ((SpeakingTrainingFragment) getParentFragment()).finish();
                        }
                    }
                });
                break;
            }
            case 4:{
                mGuideTextView.setText(question.getSituationTextEN());
                mQuestionTextView.setVisibility(View.GONE);
                mQuestionImageView.setVisibility(View.GONE);
                mQuestionTextView.setVisibility(View.GONE);
                mScalingGuideView.setVisibility(View.GONE);
                mImageUrl = null;

                playQuestionAudio();
                break;
            }
        }
    }

    /**
     * Asks the parent for the audio URL of the parent's current question, not of the question
     * passed to setQuestion. It then starts that audio and shows the parent's skip button.
     */
    private void playQuestionAudio() {
        if (getParentFragment() != null) {
            ((SpeakingTrainingFragment) getParentFragment()).startQuestionAudio(((SpeakingTrainingFragment) getParentFragment()).getQuestionAudioUrl(((SpeakingTrainingFragment) getParentFragment()).getQuestion()));
            ((SpeakingTrainingFragment) getParentFragment()).showSkipButton();
        }
    }


    /**
     * Lets the parent display the full question image for the given URL when it is tapped.
     */
    public interface Callback {
        void showImage(String url);
    }



}
