/*
 * Answer step of the training cycle: execute switches the screen from preparation to answer mode
 * and starts recording, then reveals the Next button two seconds later. goNext only stops the
 * recording and does not change the training state itself.
 */
package com.alnotra.alnotra.Fragment.Study.Versant.Practice;

import android.os.Handler;

/**
 * Records the user's answer.
 */

public class RecordingAnswer implements SpeakingTrainingState {

    private SpeakingTrainingFragment fragment;

    RecordingAnswer(SpeakingTrainingFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void execute() {
        fragment.hideNextButton();
        fragment.hidePrepareTime();
        fragment.setAnswerTimeView();
        fragment.changeTimeBarColor(false);
        // An answer time of 15 reaches setTimeBar as 15000.
        fragment.setTimeBar(fragment.getAnswerTime() * 1000);  // ms는 1000으로 곱하여 인식.
        fragment.showAnswerTime();
        fragment.hideSkipButton();
        fragment.showMic();
        fragment.hideSpeaker();
        fragment.showStartRecordingMessage();

        fragment.startRecord();  // 녹음 시작

        Runnable showNextButtonTask = new Runnable() {
            @Override
            public void run() {
                fragment.showNextButton();
            }
        };

        // new Handler() takes the current thread's Looper, so execute must run on a thread that
        // has one, such as the main thread.
        Handler showNextButtonHandler = new Handler();
        showNextButtonHandler.postDelayed(showNextButtonTask, 2000); // 2초가 지난 후 Next Button 뜸.
    }

    @Override
    public void goNext() {
        fragment.stopRecord(); // stop recording.
    }

}
