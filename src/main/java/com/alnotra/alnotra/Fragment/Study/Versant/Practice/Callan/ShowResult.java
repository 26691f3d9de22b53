/*
 * The result page state: execute shows the result page and hides the question page, and goNext
 * moves to the next question only when the parent has one, otherwise leaving the state unchanged.
 */
package com.alnotra.alnotra.Fragment.Study.Versant.Practice.Callan;

import com.alnotra.alnotra.Fragment.Study.Versant.Practice.SpeakingTrainingState;

public class ShowResult implements SpeakingTrainingState {
    private CallanTrainingFragment fragment;

    ShowResult(CallanTrainingFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void execute() {
        fragment.showResultPage();
        fragment.hideQuestionPage();
    }

    @Override
    public void goNext() {
        if (fragment.hasNextQuestion()) {
            fragment.incrementQuestionNum();
            fragment.setTrainingState(fragment.showQuestion);
        }
    }
}
