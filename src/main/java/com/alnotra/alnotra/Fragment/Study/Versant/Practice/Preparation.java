/*
 * Preparation step of the fragment's training cycle: execute starts the green-or-otherwise
 * preparation countdown and offers a skip button, and goNext moves on to the beep state.
 */
package com.alnotra.alnotra.Fragment.Study.Versant.Practice;

/**
 * Shows the time bar for preparing to answer.
 */

public class Preparation implements SpeakingTrainingState {

    private SpeakingTrainingFragment fragment;

    Preparation(SpeakingTrainingFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void execute() {
        fragment.changeTimeBarColor(true);
        // A preparation time of 20 reaches showTimeBar as 20000.
        fragment.showTimeBar(fragment.getPreparationTime() * 1000);  // ms는 1000으로 곱하여 인식.
        fragment.showPrepareTime();
        fragment.hideSpeaker();
        fragment.setVolume(-1, -1);
        fragment.showSkipButton();
    }

    @Override
    public void goNext() {
        fragment.setTrainingState(fragment.ringBeepSound);
    }
}
