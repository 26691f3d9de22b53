package com.alnotra.alnotra.Handler;

import android.app.Activity;

import com.alnotra.alnotra.Dialog.VolumeDialogFragment;

/**
 * Holds the lesson's teacher-sound level on the volume dialog's scale (0 mutes). The dialog's bar
 * sets it, a changeVolume from the teacher sets it through SingletonCommon.speakerVolume, and
 * LessonActivity applies it to the voice-call stream before it opens the dialog.
 */
public class LessonVolumeHandler extends LessonHandler {

    private int mVolumeControl = 0;

    private VolumeDialogFragment mVolumeDialogFragment;

    public LessonVolumeHandler(Activity activity) {
        super(activity);
    }

    public int getVolumeControl() {
        return mVolumeControl;
    }

    public void setVolumeControl(int volumeControl) {
        mVolumeControl = volumeControl;
    }

    public void setVolumeDialogFragment(VolumeDialogFragment volumeDialogFragment) {
        mVolumeDialogFragment = volumeDialogFragment;
    }

    /**
     * Moves the bar of the volume dialog, if one has been opened, to the current level.
     */
    public void volumeProgress() {
        if (mVolumeDialogFragment != null) {
            mVolumeDialogFragment.setVolumeBar(mVolumeControl);
        }
    }
}
