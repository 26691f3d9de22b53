package com.alnotra.alnotra.Fragment.Study.Versant.Practice;

/**
 * Shows the question page and sets up the question contents.
 */

public class PlayQuestionAudio implements SpeakingTrainingState {

    private SpeakingTrainingFragment fragment;

    PlayQuestionAudio(SpeakingTrainingFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Entry state for each question. ShowResult also returns here after the question number has
     * been incremented.
     */
    @Override
    public void execute() {
        fragment.stopQuestionAudio();  // stop any audio still playing.

        fragment.dismissLoadingView();
        fragment.hideNextButton();
        fragment.setQuestionCount();
        fragment.hideMic();
        fragment.showSpeaker();
        fragment.showQuestionPage();
        fragment.hideResultPage();
        fragment.setQuestionContents();
    }

    @Override
    public void goNext() {
        fragment.stopQuestionAudio(); // finish audio.
        // Audio stops first so the question cannot keep playing under the preparation timer.
        fragment.setTrainingState(fragment.preparation);
    }


}
