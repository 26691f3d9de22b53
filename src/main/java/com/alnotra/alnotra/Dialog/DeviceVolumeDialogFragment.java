/*
 * Shows a dialog with two volume sliders, one for the voice-call stream (teacher) and one for the
 * music stream (textbook), and applies each slider change to the device through SingletonCommon.
 * Each slider's listener only acts for user drags or for changes that the volume-key handler
 * starts, using the shared mIsVolumeKeyChanged flag. The key handler picks the music stream if
 * SingletonCommon.mp is playing, or the voice-call stream if not, and moves the matching slider,
 * and that slider's listener then sets the volume. A host fragment or activity that implements
 * DeviceVolumeDialogCallback is told each new level.
 */
package com.alnotra.alnotra.Dialog;

import android.app.Dialog;
import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.alnotra.alnotra.R;
import com.alnotra.alnotra.SingletonCommon;

public class DeviceVolumeDialogFragment extends DialogFragment {
    private CheckBox mTeacherMuteButton;
    private CheckBox mTextBookMuteButton;
    private AppCompatSeekBar mTeacherVolumeBar;
    private AppCompatSeekBar mTextBookVolumeBar;
    private AudioManager mAudioManager;
    /**
     * True only while a volume-key press is being handled. It lets the slider listeners accept a
     * programmatic setProgress, which reports fromUser as false.
     */
    private boolean mIsVolumeKeyChanged;

    private DeviceVolumeDialogCallback mCallBack;

    public interface DeviceVolumeDialogCallback {
        void onChangedCallVolume(int volume);
        void onChangedMediaVolume(int volume);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Returning null here assumes the fragment is attached; every later step needs the
        // activity's services.
        if(getActivity() == null) return null;

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppTheme_AlertDialog);
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.dialog_device_volume, null);

        mAudioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);

        Fragment targetFragment = getTargetFragment();
        if(targetFragment!= null && targetFragment instanceof DeviceVolumeDialogCallback) {
            mCallBack = (DeviceVolumeDialogCallback) targetFragment;
        }

        // This check runs after the target-fragment check, so when both implement the callback,
        // the activity wins.
        FragmentActivity activity = getActivity();
        if(activity != null && activity instanceof DeviceVolumeDialogCallback) {
            mCallBack = (DeviceVolumeDialogCallback) activity;
        }

        mTeacherVolumeBar = v.findViewById(R.id.volume_seekBar_teacher);
        mTeacherMuteButton = v.findViewById(R.id.volume_button_mute_teacher);

        mTextBookVolumeBar = v.findViewById(R.id.volume_seekBar_textbook);
        mTextBookMuteButton = v.findViewById(R.id.volume_button_mute_textbook);

        // On open, with a Bluetooth headset connected, only the stream now in use is passed to
        // setConvertedAudioVolume: music while the player plays, voice call otherwise.
        if(SingletonCommon.isBluetoothHeadsetConnected()) {
            SingletonCommon.setConvertedAudioVolume(SingletonCommon.mp.isPlaying() ? AudioManager.STREAM_MUSIC : AudioManager.STREAM_VOICE_CALL, 6, 0);
        }

        mTeacherVolumeBar.setProgress(mAudioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
        mTeacherVolumeBar.setMax(mAudioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL));
        mTeacherMuteButton.setChecked(mAudioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL) != 0);
        // The mute checkboxes are disabled, so they only show whether the stream is non-zero, and
        // a tap never changes the volume.
        mTeacherMuteButton.setEnabled(false);

        mTeacherVolumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Programmatic progress changes outside a key press, such as setVolumeBar from
                // other code, only move the slider and leave the device volume as it is.
                if(fromUser || mIsVolumeKeyChanged) {
                    SingletonCommon.setVolume(AudioManager.STREAM_VOICE_CALL, progress, 0);
                    if(SingletonCommon.isBluetoothHeadsetConnected()) {
                        if(!SingletonCommon.mp.isPlaying()) {
                            // After a voice-call change, the Bluetooth conversion runs only when
                            // the player is idle. That is the case where the voice-call stream is
                            // the one in use.
                            SingletonCommon.setConvertedAudioVolume(AudioManager.STREAM_VOICE_CALL, 6, 0);
                        }
                    }
                    // The checkbox is read back from AudioManager, not from progress, so it shows
                    // the level the system actually applied.
                    mTeacherMuteButton.setChecked(mAudioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL) != 0);

                    if(mCallBack != null) mCallBack.onChangedCallVolume(progress);
                    // The flag is cleared after the first accepted change, so at most one
                    // programmatic update per key press is applied.
                    if(mIsVolumeKeyChanged) mIsVolumeKeyChanged = false;
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        mTextBookVolumeBar.setProgress(mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        mTextBookVolumeBar.setMax(mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        mTextBookMuteButton.setChecked(mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC) != 0);
        mTextBookMuteButton.setEnabled(false);

        mTextBookVolumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if(fromUser || mIsVolumeKeyChanged) {
                    SingletonCommon.setVolume(AudioManager.STREAM_MUSIC, progress, 0);
                    if(SingletonCommon.isBluetoothHeadsetConnected()) {
                        if(SingletonCommon.mp.isPlaying()) {
                            // This mirrors the teacher slider: the music stream is converted only
                            // while the player is playing.
                            SingletonCommon.setConvertedAudioVolume(AudioManager.STREAM_MUSIC, 6,0);
                        }
                    }
                    mTextBookMuteButton.setChecked(mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC) != 0);

                    if(mCallBack != null) mCallBack.onChangedMediaVolume(progress);
                    if(mIsVolumeKeyChanged) mIsVolumeKeyChanged = false;
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        builder.setView(v);

        builder.setOnKeyListener((dialogInterface, keyCode, event) -> {
            // Only ACTION_DOWN of the volume keys is consumed. Returning true stops the system
            // from also changing the volume, so only this dialog's logic applies.
            boolean eventHandled = (keyCode == KeyEvent.KEYCODE_VOLUME_UP
                    || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) && event.getAction() == KeyEvent.ACTION_DOWN;
            if (eventHandled) {
                mIsVolumeKeyChanged = true;
                int direction = keyCode == KeyEvent.KEYCODE_VOLUME_UP ? 1 : -1;
                setVolumeUpDown(direction);
                // On the UI thread, runOnUiThread in setVolumeUpDown runs at once. So the slider
                // listener has already run with the flag true before it is reset here.
                mIsVolumeKeyChanged = false;
            }

            return eventHandled;
        });

        return builder.create();
    }

    /**
     * Callable from any thread; the checkbox change is posted to the UI thread. It does nothing
     * before onCreateDialog has found the views.
     */
    public void setMuteButtonChecked(boolean checked) {
        if(getActivity() == null) return;
        if(mTeacherMuteButton != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mTeacherMuteButton.setChecked(checked);
                }
            });
        }
    }

    /**
     * A progress set here reaches the device volume only during a key press. Otherwise it only
     * moves the slider.
     */
    public void setVolumeBar(int volume) {
        if(getActivity() == null) return;
        if(mTeacherVolumeBar != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mTeacherVolumeBar.setProgress(volume);
                }
            });
        }
    }

    public void setTextbookVolumeBar(int volume) {
        if(getActivity() == null) return;
        if(mTextBookVolumeBar != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mTextBookVolumeBar.setProgress(volume);
                }
            });
        }
    }

    /**
     * Steps the active stream by one level in the given direction, +1 or -1, through the slider,
     * so the listener applies the volume, the Bluetooth conversion and the callback.
     */
    private void setVolumeUpDown(int direction) {
        if(getActivity() == null || mAudioManager == null || mTeacherVolumeBar == null || mTextBookVolumeBar == null) {
            return;
        }

        int whichStream = SingletonCommon.mp.isPlaying() ? AudioManager.STREAM_MUSIC : AudioManager.STREAM_VOICE_CALL;
        int nextVolumeLevel = mAudioManager.getStreamVolume(whichStream) + direction;
        // At the ends of the range the key is ignored. For example, with max 15 and current 15, up
        // gives 16 > 15 and returns; with current 0, down gives -1 and returns.
        if(nextVolumeLevel < 0 && direction == -1 || nextVolumeLevel > mAudioManager.getStreamMaxVolume(whichStream) && direction == 1) {
            return;
        }

        if(whichStream == AudioManager.STREAM_VOICE_CALL) {
            // A setProgress to the value already shown fires no listener, so the step skips one
            // further. For example, with volume 3, up gives 4; if the bar already shows 4, it is
            // set to 5.
            setVolumeBar(nextVolumeLevel == mTeacherVolumeBar.getProgress() ? nextVolumeLevel + direction : nextVolumeLevel);
        } else if(whichStream == AudioManager.STREAM_MUSIC) {
            setTextbookVolumeBar(nextVolumeLevel == mTextBookVolumeBar.getProgress() ? nextVolumeLevel + direction : nextVolumeLevel);
        }

    }
}
