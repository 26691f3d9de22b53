/*
 * Shows a dialog with a volume seek bar and a checkbox that together drive the shared audio volume
 * held in SingletonCommon. Arguments set the bar's maximum, starting value and checkbox state in
 * onCreateDialog. After that, each bar change and each checkbox toggle shows a brief progress
 * dialog, pushes the level to SingletonCommon.lVolumeHandler, sends changeVolumeRequest and
 * reports to a callback taken from the target fragment or host activity. Checking the box enables
 * the bar and restores a saved level, while unchecking sets the level to 0 and disables the bar.
 * setVolumeBar and setMuteButtonChecked let outside code move the controls from any thread, and
 * they re-enter the same listeners.
 */
package com.alnotra.alnotra.Dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.fragment.app.DialogFragment;

import com.alnotra.alnotra.Handler.LessonVideoHandler;
import com.alnotra.alnotra.R;
import com.alnotra.alnotra.SingletonCommon;
import com.alnotra.alnotra.Util.DialogUtils;

public class VolumeDialogFragment extends DialogFragment {
    public static final String ARGS_MAX_VOLUME = "max_volume";
    public static final String ARGS_DEFAULT_VOLUME = "default_volume";
    public static final String ARGS_DEFAULT_IS_MUTE = "is_mute";
    /**
     * Passed to DialogUtils.createProgressDialog each time a control change shows a progress
     * dialog.
     */
    private static final int PROGRESS_TIME = 500;
    /**
     * Stays 1 unless the arguments supply another value; it becomes the seek bar's maximum and the
     * clamp limit in onProgressChanged.
     */
    private int mMaxVolume = 1;             // ボリュームバーのボリューム最大値
    /**
     * Starting bar position; the checkbox listener overwrites it with SingletonCommon.savedVolume
     * when that is positive, so it then holds the level restored on re-check.
     */
    private int mDefaultVolume = 1;         // ボリュームバーのボリューム初期値
    /**
     * When true the checkbox starts checked and the bar starts enabled with its normal color; when
     * false the bar starts gray and disabled.
     */
    private boolean mIsMute = false;        // 消音フラグ
    private AppCompatSeekBar mVolumeBar;    // ボリュームバー
    private CheckBox mMuteButton;           // 消音ボタン
    private VolumeDialogCallback mCallBack; // コールバック
    /**
     * Holds only the most recently created progress dialog, since each bar or checkbox change
     * replaces it.
     */
    private Dialog mProgressDialog;         // プログレスダイアログ
    /**
     * Both methods are called from the UI listeners; onChangedMuteButton receives the inverse of
     * the checkbox state, so true means the box was unchecked and the volume set to 0.
     */
    public interface VolumeDialogCallback {
        void onChangedMuteButton(boolean isChecked);
        void onChangedVolumeBar(int volume);
    }

    // ダイアログ生成
    @Override
    @NonNull
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // Without arguments the defaults stay: maximum 1, start 1, box unchecked.
        if (getArguments() != null) {
            mMaxVolume = getArguments().getInt(ARGS_MAX_VOLUME, 1);
            mDefaultVolume = getArguments().getInt(ARGS_DEFAULT_VOLUME, 1);
            mIsMute = getArguments().getBoolean(ARGS_DEFAULT_IS_MUTE);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppTheme_AlertDialog);
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // リスナー用
        View volume_dialog = inflater.inflate(R.layout.dialog_volume, null);
        // The activity check below runs afterwards without else, so when both the target fragment
        // and the activity implement the callback, the activity wins.
        if (getTargetFragment() != null && getTargetFragment() instanceof VolumeDialogCallback) {
            mCallBack = (VolumeDialogCallback) getTargetFragment();
        }
        if (getActivity() != null && getActivity() instanceof VolumeDialogCallback) {
            mCallBack = (VolumeDialogCallback) getActivity();
        }
        mVolumeBar = volume_dialog.findViewById(R.id.volume_seekBar);
        mMuteButton = volume_dialog.findViewById(R.id.volume_button_mute);
        // ミュートでないならプログレスバーの色を変える
        if (!mIsMute) {
            mVolumeBar.getProgressDrawable().setColorFilter(getResources().getColor(R.color.common_darker_gray), PorterDuff.Mode.SRC_ATOP);
        }
        // These starting values are set before any listener is attached, so building the dialog
        // sends no volume request and shows no progress dialog.
        mVolumeBar.setMax(mMaxVolume);
        mVolumeBar.setProgress(mDefaultVolume);
        mMuteButton.setChecked(mIsMute);
        // The bar starts enabled only when the box starts checked, matching the checkbox listener,
        // which enables it on check and disables it on uncheck.
        mVolumeBar.setEnabled(mIsMute);
        mMuteButton.setEnabled(true);

        // ボリュームバー
        mVolumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar volume, int progress, boolean fromUser) {
                // fromUser is ignored, so programmatic setProgress calls from the checkbox
                // listener, the key handler and setVolumeBar also land here when they change the
                // value. Example: with max 10, a progress of 12 is forced to 10 before being
                // applied.
                if (progress > mMaxVolume) {
                    progress = mMaxVolume;
                    volume.setProgress(mMaxVolume);
                }
                // A failure to create or show the progress dialog is logged and swallowed, so the
                // volume below is still applied.
                try {
                    if (getActivity() != null) {
                        mProgressDialog = DialogUtils.createProgressDialog(getActivity(), PROGRESS_TIME);
                        mProgressDialog.show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The handler receives the level first, and only then does changeVolumeRequest
                // read SingletonCommon.micVolume(), so the request carries the value read after
                // the update.
                SingletonCommon.lVolumeHandler.setVolumeControl(progress);
                SingletonCommon.changeVolumeRequest("own", SingletonCommon.micVolume());
                if (mCallBack != null) {
                    mCallBack.onChangedVolumeBar(progress);
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { /*nothing*/ }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { /*nothing*/ }
        });
        // 消音ボタン
        mMuteButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                try {
                    if (getActivity() != null) {
                        mProgressDialog = DialogUtils.createProgressDialog(getActivity(), PROGRESS_TIME);
                        mProgressDialog.show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Unchecked: volume 0 goes to the handler and the bar. Because setProgress(0)
                // re-enters onProgressChanged when the bar was above 0, the handler call, the
                // request and onChangedVolumeBar(0) can each run a second time.
                if (!isChecked) {
                    SingletonCommon.lVolumeHandler.setVolumeControl(0);
                    mVolumeBar.setProgress(0);
                    mVolumeBar.getProgressDrawable().setColorFilter(getResources().getColor(R.color.common_darker_gray), PorterDuff.Mode.SRC_ATOP);
                    SingletonCommon.changeVolumeRequest("own", SingletonCommon.micVolume());
                } else {
                    // 保持している音量があればそれに戻す
                    if (SingletonCommon.savedVolume > 0) {
                        mDefaultVolume = SingletonCommon.savedVolume;
                    }
                    // The bar position is taken from SingletonCommon.speakerVolume(micVolume())
                    // rather than from mDefaultVolume, and clearing the filter restores the bar's
                    // normal color.
                    SingletonCommon.lVolumeHandler.setVolumeControl(mDefaultVolume);
                    mVolumeBar.setProgress(SingletonCommon.speakerVolume(SingletonCommon.micVolume()));
                    mVolumeBar.getProgressDrawable().clearColorFilter();
                    SingletonCommon.changeVolumeRequest("own", SingletonCommon.micVolume());
                }
                if (mCallBack != null) {
                    mCallBack.onChangedMuteButton(!isChecked);
                }
                // ボリュームバー
                LessonVideoHandler.ownAudio = isChecked;
                // The bar is enabled exactly while the box is checked, which also gates the
                // volume-down key below.
                mVolumeBar.setEnabled(isChecked);
            }
        });
        builder.setView(volume_dialog);
        final AlertDialog dialog = builder.create();

        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Only key-down events act; key-up returns false and falls through to default
                // handling.
                if (event.getAction() != KeyEvent.ACTION_DOWN) {
                    return false;
                }
                switch (keyCode) {
                    // Volume keys are consumed here, so they step the bar by 1 from
                    // SingletonCommon.savedVolume (3 gives 4). The SeekBar keeps the value within
                    // 0..max. Other keys keep their default handling.
                    case KeyEvent.KEYCODE_VOLUME_UP:
                        setVolumeBar(SingletonCommon.savedVolume + 1);
                        return true;
                    case KeyEvent.KEYCODE_VOLUME_DOWN:
                        // Volume-down steps only while the bar is enabled, yet the key is consumed
                        // either way; volume-up has no such check.
                        if (mVolumeBar.isEnabled()) {
                            setVolumeBar(SingletonCommon.savedVolume - 1);
                        }
                        return true;
                    default:
                        return false;
                }
            }
        });

        return dialog;
    }

    /**
     * MuteButtonの状態（チェック・非チェック）を変える
     * @param isChecked 消音フラグ（true:消音）
     */
    public void setMuteButtonChecked(final boolean isChecked) {
        // Does nothing before onCreateDialog has created the checkbox or once the fragment is
        // detached. Posting to the UI thread makes it callable from any thread, and a real state
        // change fires the checkbox listener with its full volume handling.
        if (getActivity() != null && mMuteButton != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mMuteButton.setChecked(isChecked);
                }
            });
        }
    }

    /**
     * Volumeの状態を変える
     * @param volume ボリューム
     */
    public void setVolumeBar(final int volume) {
        // Same guards and threading as setMuteButtonChecked; a changed value fires
        // onProgressChanged, so the level is applied and reported just like a user drag.
        if (getActivity() != null && mVolumeBar != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mVolumeBar.setProgress(volume);
                }
            });
        }
    }

}
