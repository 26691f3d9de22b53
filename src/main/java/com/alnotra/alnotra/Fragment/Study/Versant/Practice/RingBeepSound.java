/*
 * Beep step between preparation and recording: execute hides the skip button, speaker and mic
 * around ringing the beep, and goNext moves to the recordingAnswer state.
 */
package com.alnotra.alnotra.Fragment.Study.Versant.Practice;

/**
 * Ringing beep sound.
 */

public class RingBeepSound implements SpeakingTrainingState {

    private SpeakingTrainingFragment fragment;

    RingBeepSound(SpeakingTrainingFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void execute() {
        fragment.hideSkipButton();
        fragment.ringBeep();  // ring beep sound.
        fragment.hideSpeaker();
        fragment.hideMic();
    }

    @Override
    public void goNext() {
        fragment.setTrainingState(fragment.recordingAnswer);
    }
}
