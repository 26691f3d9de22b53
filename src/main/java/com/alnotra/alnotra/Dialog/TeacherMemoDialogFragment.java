/*
 * Shows the memo kept about one teacher and lets the user edit, create or delete it through a
 * separate text input activity. onCreateDialog reads the memo text, memo id, teacher id and
 * counselor flag from the arguments into fields. The edit button launches TextInputPopupActivity.
 * onActivityResult then sends the returned text to the server through NetworkHelper and updates
 * mMemoDetail and mMemoId from the replies, with a progress dialog covering each request. When the
 * dialog closes, onDismiss passes the memo text as then displayed to a DismissCallback, which is
 * how callers learn of changes.
 */
package com.alnotra.alnotra.Dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.alnotra.alnotra.Activity.CustomActivity;
import com.alnotra.alnotra.Activity.Popup.TextInputPopupActivity;
import com.alnotra.alnotra.Network.NetworkHelper;
import com.alnotra.alnotra.R;
import com.alnotra.alnotra.Util.DialogUtils;

import io.repro.android.Repro;

import org.json.JSONObject;

public class TeacherMemoDialogFragment extends DialogFragment {

    private NetworkHelper mNetworkHelper;
    private Dialog mDialog;
    private TextView mMemoDetail;
    private View mButtonClose;
    private View mMemoHistoryEditBtn;
    /**
     * Zero means no memo exists yet, which routes a save to create instead of update. It becomes
     * nonzero from the arguments or after a create.
     */
    private int mMemoId = 0;
    private int mTeacherId = 0;
    /**
     * Passed to both createMemo and keepMemo together with the teacher id.
     */
    private boolean mIsCounselor = false;

    public TeacherMemoDialogFragment() {}

    @Override
    public @NonNull
    Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppTheme_AlertDialog);

        // Without an activity, no views or network helper are set up and those fields stay null;
        // onActivityResult and onDismiss check for that.
        if ((getActivity()) == null) {
            return super.onCreateDialog(savedInstanceState);
        }

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService( Context.LAYOUT_INFLATER_SERVICE );

        // Created before initViews so the helper exists by the time an edit result can arrive.
        mNetworkHelper = new NetworkHelper(getActivity());

        if (inflater != null) {
            View mView = inflater.inflate(R.layout.fragment_teacher_memo_dialog, null);
            initViews(mView);
            builder.setView(mView);
        }
        mDialog = builder.create();

        if (mDialog.getWindow() != null) {
            mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        return mDialog;
    }

    private void initViews(View view) {

        mMemoDetail = view.findViewById(R.id.memo_detail);
        mButtonClose = view.findViewById(R.id.dialog_button_close);
        mMemoHistoryEditBtn = view.findViewById(R.id.memo_history_edit_btn);

        // Starts blank so that a dialog with no arguments shows no memo.
        mMemoDetail.setText("");

        mButtonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
            }
        });

        mMemoHistoryEditBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Skips launching the editor while the host activity is gone or finishing.
                if (getActivity() == null || getActivity().isFinishing()) {
                    return;
                }

                Intent intent = new Intent(getActivity(), TextInputPopupActivity.class);
                // The current memo seeds the editor. Input is capped at 3000 characters, and the
                // done button uses the save label, passed as a resource id.
                intent.putExtra("default_text", mMemoDetail.getText().toString());
                intent.putExtra("max_count", 3000);
                intent.putExtra("done_button_title", R.string.common_save);

                // Started from the fragment, so the result comes back to this fragment's
                // onActivityResult with the TEXT_INPUT code.
                startActivityForResult(intent, CustomActivity.IntentCode.TEXT_INPUT);
                getActivity().overridePendingTransition(R.anim.popup_open_enter, R.anim.popup_open_exit);
            }
        });

        Bundle arg = getArguments();
        if (arg != null) {
            String memo = arg.getString("keep_memo");
            // getInt returns 0 when an id key is absent, which the code treats as no memo.
            mMemoId = arg.getInt("keep_memo_id");
            mTeacherId = arg.getInt("teacher_id");
            mIsCounselor = arg.getBoolean("is_counselor", false);

            mMemoDetail.setText(memo);
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Requires the network helper and an attached activity, because the callbacks show dialogs
        // on that activity.
        if (requestCode == CustomActivity.IntentCode.TEXT_INPUT &&
                mNetworkHelper != null &&
                getActivity() != null &&
                getContext() != null) {
            if (resultCode == Activity.RESULT_OK) {
                final String newText = data.getStringExtra("result_text");
                final Dialog dialog = DialogUtils.createProgressDialog(getActivity(), mNetworkHelper);
                dialog.show();
                // Only spaces are stripped, so text made of nothing but spaces counts as empty and
                // means delete.
                if (newText.replace(" ", "").isEmpty()) {
                    // With no stored memo there is nothing to delete, so the progress dialog is
                    // closed and no request is sent.
                    if (mMemoId <= 0) {
                        dialog.dismiss();
                        return;
                    }

                    mNetworkHelper.deleteMemo(mMemoId, new NetworkHelper.NetworkCallback() {
                        @Override
                        public void finish(JSONObject jsonObject) {
                            dialog.dismiss();
                            // Clearing the text and the id makes the next save create a new memo.
                            mMemoDetail.setText("");
                            mMemoId = 0;
                        }

                        @Override
                        public void error(String errorCode, String message) {
                            dialog.dismiss();
                            DialogUtils.showNetworkErrorDialog(getActivity());
                        }
                    });
                } else {
                    // メモを上書き
                    if (mMemoId != 0) {
                        mNetworkHelper.updateMemo(mMemoId, newText, new NetworkHelper.NetworkCallback() {
                            @Override
                            public void finish(JSONObject jsonObject) {
                                dialog.dismiss();
                                // The update counts as done only if the reply's updated flag is
                                // true; otherwise the old text stays shown.
                                boolean isUpdate = jsonObject.optBoolean("updated");
                                if (isUpdate) {
                                    mMemoDetail.setText(newText);
                                } else {
                                    DialogUtils.showNetworkErrorDialog(getActivity());
                                }
                            }

                            @Override
                            public void error(String errorCode, String message) {
                                dialog.dismiss();
                                DialogUtils.showNetworkErrorDialog(getActivity());
                            }
                        });
                    } else {
                        // メモの新規作成
                        mNetworkHelper.createMemo(newText, mTeacherId, true, mIsCounselor, new NetworkHelper.NetworkCallback() {
                            @Override
                            public void finish(JSONObject jsonObject) {
                                // The progress dialog stays up across this create and the
                                // following keepMemo call. It closes only when keepMemo answers or
                                // the create is rejected.
                                boolean isCreate = jsonObject.optBoolean("created");
                                if (isCreate) {
                                    Repro.track("【完了】メモ作成");
                                    mMemoDetail.setText(newText);
                                    // The create reply is not used for the id. Instead, keepMemo
                                    // fetches the kept memo and its lesson_id value becomes
                                    // mMemoId. If that call fails, the id stays 0, so a later save
                                    // takes the create path again.
                                    mNetworkHelper.keepMemo(mTeacherId, mIsCounselor, new NetworkHelper.NetworkCallback() {
                                        @Override
                                        public void finish(JSONObject jsonObject) {
                                            dialog.dismiss();
                                            JSONObject memo = jsonObject.optJSONObject("memo");
                                            if (memo != null && memo.length() > 0) {
                                                mMemoId = memo.optInt("lesson_id");
                                            }
                                        }

                                        @Override
                                        public void error(String errorCode, String message) {
                                            dialog.dismiss();
                                        }
                                    });
                                } else {
                                    dialog.dismiss();
                                    DialogUtils.showNetworkErrorDialog(getActivity());
                                }
                            }

                            @Override
                            public void error(String errorCode, String message) {
                                dialog.dismiss();
                                DialogUtils.showNetworkErrorDialog(getActivity());
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Receives the memo text shown when the dialog closes, which reflects any successful save or
     * delete.
     */
    public interface DismissCallback {
        void onDismiss(DialogInterface dialog, String memoDetail);
    }

    private DismissCallback mDismissListener;

    public void setOnDismissListener(DismissCallback listener) {
        mDismissListener = listener;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // mMemoDetail is null when onCreateDialog returned early, so no callback is made in that
        // case.
        if (mDismissListener != null && mMemoDetail != null) {
            mDismissListener.onDismiss(dialog, mMemoDetail.getText().toString());
        }
    }
}
