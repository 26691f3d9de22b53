/*
 * A state of the parent's training state machine: execute dismisses loading and shows the question
 * page with its contents, and goNext always switches the parent to its showResult state.
 */
package com.alnotra.alnotra.Fragment.Study.Versant.Practice.Callan;

import com.alnotra.alnotra.Fragment.Study.Versant.Practice.SpeakingTrainingState;

public class ShowQuestion implements SpeakingTrainingState {
    private CallanTrainingFragment fragment;

    ShowQuestion(CallanTrainingFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void execute() {
        fragment.dismissLoadingView();
        fragment.showQuestionPage();
        fragment.hideResultPage();
        fragment.setQuestionContents();
    }

    @Override
    public void goNext() {
        fragment.setTrainingState(fragment.showResult);
    }
}
