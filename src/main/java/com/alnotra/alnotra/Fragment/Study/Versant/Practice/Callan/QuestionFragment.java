/*
 * Shows one practice question with its answer and steps the user through a start, stop and next
 * button cycle, while the parent CallanTrainingFragment does the beeping, stopping of the
 * recording and moving on. setQuestion reads the chosen lesson and the current question index from
 * the shared CallanTrainingDataManager singleton and resets the buttons to the start state.
 * Tapping start hides it, asks the parent to beep, and one second later shows the stop button with
 * a ripple animation and a 39 second timer bar. The public showNextButton clears the stop state
 * and shows Next three seconds later; Next disables itself on tap until setQuestion enables it
 * again.
 */
package com.alnotra.alnotra.Fragment.Study.Versant.Practice.Callan;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;

import com.alnotra.alnotra.DataManager.CallanTrainingDataManager;
import com.alnotra.alnotra.Model.SpeakingTraining.CallanPp;
import com.alnotra.alnotra.R;
import com.alnotra.alnotra.Util.ProgressBarAnimation;

public class QuestionFragment extends Fragment {

    private TextView mPpNumberView;
    private TextView mQuestionNumberView;
    private TextView mQuestionTotalView;
    private TextView mDescriptionTextView;
    private TextView mQuestionTextView;
    private TextView mAnswerTextView;

    private TextView mButtonDescriptionTextView;
    private View mButtonWhiteBackground;

    private ScrollView mScrollView;

    private ImageButton mStartButton;
    private ImageButton mStopButton;
    private ImageButton mNextButton;
    private AppCompatButton mStopButtonRipple;
    private View mButtonBackground;
    private AnimationDrawable mRippleAnimation;

    private View mAnswerTimer;
    private ProgressBar mAnswerProgressBar;

    protected View mLoadingView;

    /**
     * Lives on the fragment instance rather than the view, so when the view is inflated again for
     * the same instance the question is not reloaded here; only the first inflation with a parent
     * fragment calls setQuestion.
     */
    private boolean isFirstCreate = true;

    /**
     * Shared singleton also read by the parent, so the question shown depends on the index the
     * data manager holds when setQuestion runs.
     */
    CallanTrainingDataManager mDataManager = CallanTrainingDataManager.getInstance();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_callan_training_question, container, false);

        mScrollView = view.findViewById(R.id.callan_question_scroll_view);
        mPpNumberView = view.findViewById(R.id.callan_question_textView_pp_number);
        mQuestionNumberView = view.findViewById(R.id.callan_question_textView_question_number);
        mQuestionTotalView = view.findViewById(R.id.callan_question_textView_question_total);
        mDescriptionTextView = view.findViewById(R.id.callan_question_textView_description);
        mQuestionTextView = view.findViewById(R.id.callan_question_textView_question);
        mAnswerTextView = view.findViewById(R.id.callan_question_textView_answer);

        mButtonDescriptionTextView = view.findViewById(R.id.callan_question_button_description);
        mButtonWhiteBackground = view.findViewById(R.id.callan_question_button);
        mStartButton = view.findViewById(R.id.callan_question_start_button);
        mStopButton = view.findViewById(R.id.callan_question_stop_button);
        mStopButtonRipple = view.findViewById(R.id.callan_question_stop_button_ripple);
        mNextButton = view.findViewById(R.id.callan_question_next_button);
        mButtonBackground = view.findViewById(R.id.callan_question_button_background);
        mLoadingView = view.findViewById(R.id.speaking_training_view_loading);
        // Assumes the ripple button's background is an AnimationDrawable; any other drawable makes
        // this cast throw while the view is created.
        mRippleAnimation = (AnimationDrawable)mStopButtonRipple.getBackground();

        mAnswerTimer = view.findViewById(R.id.answer_timer);
        mAnswerProgressBar = view.findViewById(R.id.progressBar_timer);

        mStartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mStartButton.setVisibility(View.GONE);
                mButtonDescriptionTextView.setVisibility(View.GONE);
                mButtonWhiteBackground.setVisibility(View.GONE);
                recordAnswer();

                // The no-argument Handler binds to the looper of the clicking thread, the main
                // thread, so the one second delay gives the beep time before the stop controls
                // appear.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showStopButton();
                    }
                },1000);

            }
        });

        mStopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stopRecording();
            }
        });

        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled before calling the parent so a second tap cannot call goNext twice;
                // setQuestion turns it back on through enableNextButton.
                mNextButton.setEnabled(false);
                showResult();
            }
        });

        if(isFirstCreate){
            isFirstCreate=false;
            // Without a parent fragment nothing is loaded, and because the flag is already
            // cleared, later view creations will not load either.
            if(getParentFragment() != null){
                setQuestion();
            }
        }

        return view;
    }

    public void setQuestion(){
        // Resets scroll so a long previous answer does not leave the new question scrolled out of
        // view.
        mScrollView.scrollTo(0,0);
        enableNextButton();

        // The list element is cast to CallanPp, so the data manager's lesson list must hold that
        // type at the chosen index.
        int ppNum = ((CallanPp) mDataManager.getPpList().get(mDataManager.getChoicePpNum())).getNumber();
        int currentQuestionNum = mDataManager.getCurrentQuestionNum();
        int questionTotal = mDataManager.getQuestionList().size();
        String questionText = mDataManager.getQuestion(currentQuestionNum).getQuestionText();
        String answerText = mDataManager.getQuestion(currentQuestionNum).getAnswerText();

        // The description only shows on the first question of a lesson, index 0.
        mDescriptionTextView.setVisibility(currentQuestionNum == 0 ? View.VISIBLE : View.GONE);
        mPpNumberView.setText(getString(R.string.callan_training_pp_number, ppNum));
        // The stored index is zero-based, so index 0 of a 10-question list shows as 1 and the
        // total as /10.
        mQuestionNumberView.setText(String.valueOf(currentQuestionNum+1));
        mQuestionTotalView.setText(new StringBuffer("/").append(questionTotal));
        mQuestionTextView.setText(questionText);
        mAnswerTextView.setText(answerText);

        showStartButton();
    }

    private void showResult(){
        if(getParentFragment() != null){
            // Assumes the parent is a CallanTrainingFragment; any other parent type makes this
            // cast throw.
            CallanTrainingFragment fragment = (CallanTrainingFragment) getParentFragment();
            fragment.goNext();
        }
    }

    private void recordAnswer(){
        if(getParentFragment() == null){
            return;
        }
        CallanTrainingFragment fragment = (CallanTrainingFragment) getParentFragment();

        // Only the beep is triggered here; the start-to-stop switch is handled by the delayed call
        // in the start listener.
        fragment.ringBeep();
    }

    private void stopRecording(){
        if(getParentFragment() == null){
            return;
        }
        CallanTrainingFragment fragment = (CallanTrainingFragment) getParentFragment();
        fragment.stopRecord();
    }

    /**
     * Returns silently when detached from an activity, so calls that arrive after the fragment
     * leaves its activity change nothing.
     */
    private void showStartButton(){
        if(getActivity()==null){
            return;
        }

        // Posting through runOnUiThread lets the parent call these view methods from a worker
        // thread without touching views off the main thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mButtonWhiteBackground.setVisibility(View.VISIBLE);
                mStartButton.setVisibility(View.VISIBLE);
                mNextButton.setVisibility(View.GONE);
                mStopButton.setVisibility(View.GONE);

                mAnswerTimer.setVisibility(View.GONE);
                mStopButtonRipple.setVisibility(View.GONE);

                mButtonDescriptionTextView.setVisibility(View.VISIBLE);
                mButtonDescriptionTextView.setText(R.string.callan_training_start_button);
            }
        });

    }

    private void showStopButton(){
        if(getActivity()==null){
            return;
        }

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mAnswerTimer.setVisibility(View.VISIBLE);
                mStopButton.setVisibility(View.VISIBLE);
                mButtonWhiteBackground.setVisibility(View.VISIBLE);

                mNextButton.setVisibility(View.GONE);
                mStartButton.setVisibility(View.GONE);

                mButtonDescriptionTextView.setVisibility(View.VISIBLE);
                mButtonDescriptionTextView.setText(R.string.callan_training_stop_button);
                mStopButtonRipple.setVisibility(View.VISIBLE);
                // The ripple keeps running until showNextButton stops it; the view is hidden in
                // showStartButton but the animation is not stopped there.
                mRippleAnimation.start();

                // Runs on the UI thread because startAnimation changes the progress bar view.
                startTimer();
            }
        });

    }

    public void showNextButton(){
        if(getActivity()==null){
            return;
        }

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mStopButton.setVisibility(View.GONE);
                mAnswerTimer.setVisibility(View.GONE);
                mButtonDescriptionTextView.setVisibility(View.GONE);
                mStopButtonRipple.setVisibility(View.GONE);
                mButtonWhiteBackground.setVisibility(View.GONE);
                // Stops the ripple before the three second pause so it is not left animating
                // behind the hidden stop button.
                mRippleAnimation.stop();

                // Created inside the UI thread runnable, so this Handler uses the main looper and
                // the delayed block may touch views directly.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mButtonWhiteBackground.setVisibility(View.VISIBLE);
                        mNextButton.setVisibility(View.VISIBLE);
                        // Start is hidden again in case setQuestion ran during the three second
                        // pause and had shown it.
                        mStartButton.setVisibility(View.GONE);

                        mButtonDescriptionTextView.setVisibility(View.VISIBLE);
                        mButtonDescriptionTextView.setText(R.string.callan_training_next_button);
                    }
                },3*1000);
            }
        });
    }

    public void enableNextButton(){
        if(getActivity()==null){
            return;
        }

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Runs on the UI thread because setQuestion, which calls this, may itself be
                // invoked from another thread.
                mNextButton.setEnabled(true);
            }
        });
    }

    private void startTimer(){

        // Both the animation duration and the bar maximum are 39 * 1000, putting the bar on a
        // millisecond scale over 39 seconds; the constructor gets 39000 and 0 as its two numeric
        // values.
        ProgressBarAnimation progressBarAnimation = new ProgressBarAnimation(mAnswerProgressBar,39*1000,0);
        progressBarAnimation.setDuration(39*1000);
        // Set after the animation is built but before it starts, so the first animated frame
        // already uses the 39000 maximum.
        mAnswerProgressBar.setMax(39*1000);
        mAnswerProgressBar.startAnimation(progressBarAnimation);
    }
}
