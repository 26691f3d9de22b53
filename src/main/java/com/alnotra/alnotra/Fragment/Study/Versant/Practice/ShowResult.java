/*
 * Result step of each question: execute shows the loading view and result page, and goNext returns
 * to playQuestionAudio for the next question only when Next is hidden and another question
 * remains.
 */
package com.alnotra.alnotra.Fragment.Study.Versant.Practice;

import android.view.View;

/**
 * Displays the user's result.
 */

public class ShowResult implements SpeakingTrainingState {

    private SpeakingTrainingFragment fragment;

    ShowResult(SpeakingTrainingFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void execute() {
        fragment.showLoadingView();
        fragment.hideNextButton();
        fragment.hideAnswerTime();
        fragment.hideTimeBar();
        fragment.hideMic();
        fragment.showSpeaker();
        fragment.showResultPage();
        fragment.hideQuestionPage();

        fragment.setVolume(-1, -1);
    }

    @Override
    public void goNext() {
        if (isNextButtonClicked() && fragment.hasNextQuestion()) {
            fragment.stopQuestionAudio();  // stop any audio still playing.
            fragment.incrementQuestionNum();  // CurrentQuestion 카운트 증가.
            fragment.setTrainingState(fragment.playQuestionAudio);
        }
    }

    /**
     * A GONE Next button is read as already clicked, so this checks the fragment's view state
     * rather than a separate flag.
     */
    private boolean isNextButtonClicked() {
        return fragment.mNextButton.getVisibility() == View.GONE;
    }

}
