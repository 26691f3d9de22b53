/*
 * Shows a dialog for changing the user's email address or password, set up entirely from fragment
 * arguments: label resources, input type, length limits and which item is being edited. On OK,
 * `goUpdate` checks the fields in order and stops at the first failure, setting an error on that
 * field. If the user has a password, it calls sign-in with the stored email and the typed current
 * password before reporting success. `processUpdateSuccess` then passes the new value to the
 * `ProfileUpdateCallback` setter chosen by the edit id and dismisses the dialog.
 */
package com.alnotra.alnotra.Dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.alnotra.alnotra.DataManager.PreferencesManager;
import com.alnotra.alnotra.DataManager.UserDataManager;
import com.alnotra.alnotra.Network.NetworkHelper;
import com.alnotra.alnotra.R;
import com.alnotra.alnotra.Util.DialogUtils;

import org.json.JSONObject;

public class PassChangeDialogFragment extends DialogFragment {

    private int mItemNameResId;
    private int mPasswordTextResId;
    /**
     * Both limits at 0, as when the arguments omit them, turn off the character-set and length
     * checks in `goUpdate`.
     */
    private int mMinTextCount;
    private int mMaxTextCount;
    private int mInputType;
    private int mEditId;
    public static final String ARGS_PLEASE_PASS_TITLE_RES_ID = "pleasePassResId";
    public static final String ARGS_ITEM_NAME_RES_ID = "item_name_res_id";
    public static final String ARGS_MIN_COUNT = "minCount";
    public static final String ARGS_MAX_COUNT = "maxCount";
    public static final String ARGS_EDIT_TYPE = "edit_type";
    public static final String ARGS_EDIT_ID = "edit_id";
    public static final int EDIT_ID_EMAIL = 1;
    public static final int EDIT_ID_PASSWORD = 2;
    /**
     * Set from the current user in `onCreateDialog`; it controls whether the current-password
     * field is shown, required and verified by sign-in.
     */
    private boolean hasPassword = false;

    private EditText mPleasePass;
    private EditText mNewItem;
    private EditText mNewItemAgain;

    private ProfileUpdateCallback mCallBack;
    private AlertDialog mParentDialog;

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppTheme_AlertDialog);

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dialog_change_user_pass, null);

        if (getArguments() != null) {
            mItemNameResId = getArguments().getInt(ARGS_ITEM_NAME_RES_ID);
            // A default of -1 means no input type was given, so the new-item fields keep their
            // layout defaults.
            mInputType = getArguments().getInt(ARGS_EDIT_TYPE, -1);
            // Any value other than `EDIT_ID_EMAIL` or `EDIT_ID_PASSWORD` makes success call no
            // setter, but the dialog still closes.
            mEditId = getArguments().getInt(ARGS_EDIT_ID);
            mMinTextCount = getArguments().getInt(ARGS_MIN_COUNT);
            mMaxTextCount = getArguments().getInt(ARGS_MAX_COUNT);
            mPasswordTextResId = getArguments().getInt(ARGS_PLEASE_PASS_TITLE_RES_ID);
        }

        // ターゲットフラグメントが存在し、コールバックのメソッドを実装している場合、そのフラグメントをコールバックに
        Fragment targetFragment = getTargetFragment();
        if (targetFragment != null && targetFragment instanceof ProfileUpdateCallback) {
            mCallBack = (ProfileUpdateCallback) targetFragment;
        } else if (getActivity() != null && getActivity() instanceof ProfileUpdateCallback) {
            // アクティビティをコールバックにする
            mCallBack = (ProfileUpdateCallback) getActivity();
        }

        mPleasePass = view.findViewById(R.id.dialog_editText_please_pass);
        mNewItem = view.findViewById(R.id.dialog_editText_new_item);
        mNewItemAgain = view.findViewById(R.id.dialog_editText_new_item_again);
        TextView pleasePassText = view.findViewById(R.id.dialog_textView_please_pass);
        TextView newitemText = view.findViewById(R.id.dialog_textView_new_item);
        TextView newitemAgainText = view.findViewById(R.id.dialog_textView_new_item_again);

        // ユーザデータからパスワード使用のフラグをロードする
        hasPassword = UserDataManager.getInstance().getUser() != null && UserDataManager.getInstance().getUser().isWithPassword();

        // パスワードを持つ場合のみパスワード入力欄を表示する
        mPleasePass.setVisibility(hasPassword ? View.VISIBLE : View.GONE);
        pleasePassText.setVisibility(hasPassword ? View.VISIBLE : View.GONE);

        // 入力タイプが指定されている場合、新アイテム入力フィールドに適用
        if (mInputType != -1) {
            mNewItem.setInputType(mInputType);
            mNewItemAgain.setInputType(mInputType);
        }

        pleasePassText.setText(mPasswordTextResId);
        newitemText.setText(getString(R.string.dialog_input_new_item, getString(mItemNameResId)));
        newitemAgainText.setText(getString(R.string.dialog_input_new_item_again, getString(mItemNameResId)));

        view.findViewById(R.id.dialog_button_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mParentDialog.dismiss();
            }
        });

        view.findViewById(R.id.dialog_button_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goUpdate();
            }
        });

        builder.setView(view);
        builder.setMessage(getString(R.string.dialog_title_change_item, getString(mItemNameResId)));

        mParentDialog = builder.create();

        return mParentDialog;
    }

    /**
     * Clears old errors, then validates in a fixed order: current password (only when
     * `hasPassword`), new item, repeat, match, character set, length. Each failure marks one field
     * and returns, so at most one error shows at a time.
     */
    private void goUpdate() {
        // クリア可能なエラーを全てリセットする
        mPleasePass.setError(null);
        mNewItem.setError(null);
        mNewItemAgain.setError(null);
        // 入力フィールドから値を読み込む
        String password = mPleasePass.getText().toString();
        final String newItem = mNewItem.getText().toString();
        String newItemAgain = mNewItemAgain.getText().toString();

        // 入力検証
        if (password.length() == 0 && hasPassword) { // パスワードが未入力とき
            mPleasePass.setError(getText(R.string.dialog_error_not_input));

            return;
        }

        if (newItem.length() == 0) { // 新しい入力が未入力のとき
            mNewItem.setError(getText(R.string.dialog_error_not_input));

            return;
        }

        if (newItemAgain.length() == 0) { // もう一度新しい入力が未入力のかとき
            mNewItemAgain.setError(getText(R.string.dialog_error_not_input));

            return;
        }

        if (!newItem.equals(newItemAgain)) { // 新アイテムと再入力が一致しないとき
            mNewItemAgain.setError(getString(R.string.dialog_error_wrong_item, getString(mItemNameResId)));

            return;
        }

        // 新アイテムの文字数制限をチェックする
        if (mMinTextCount != 0 && mMaxTextCount != 0) {
            // 新アイテムが半角英数字で入力されていない場合
            if (!newItem.matches("[a-zA-Z0-9]+")) {
                // The character set is checked before the length and both share one message; with
                // limits 6 and 12, `abc!1234` fails here, and `abc12` fails the length check
                // below.
                mNewItem.setError(getString(R.string.dialog_error_item_short_or_long, mMinTextCount, mMaxTextCount));

                return;
            }

            // 新アイテムが短すぎたり長すぎたりするとき
            if (newItem.length() < mMinTextCount || newItem.length() > mMaxTextCount) {
                mNewItem.setError(getString(R.string.dialog_error_item_short_or_long, mMinTextCount, mMaxTextCount));

                return;
            }
        }

        // With no activity attached, nothing is sent and the dialog stays open.
        if (getActivity() != null) {
            final PreferencesManager preferencesManager = PreferencesManager.getInstance(getActivity());
            // 全ての入力内容は正しいので、通信の準備をする
            final NetworkHelper networkHelper = new NetworkHelper(getActivity());
            final Dialog dialog = DialogUtils.createProgressDialog(getActivity(), networkHelper);

            // ロード中の表示を出す
            dialog.show();
            // ユーザがパスワードを持つ場合
            if (hasPassword) {
                // 現在のパスワードを確認するためにサインインをリクエストする
                networkHelper.requestSignIn(preferencesManager.getEMailAddress(), password, new NetworkHelper.NetworkCallback() {
                    // A successful sign-in with the stored email and typed password confirms the
                    // current password, so the change is reported only after that check succeeds.
                    @Override
                    public void finish(JSONObject jsonObject) {
                        dialog.dismiss();
                        processUpdateSuccess(newItem);
                    }

                    @Override
                    public void error(String errorCode, String message) {
                        dialog.dismiss();

                        // Only a wrong-credentials code marks the password field; any other error
                        // just closes the progress dialog and leaves the form unchanged.
                        if (errorCode.equals("email_and_password_is_incorrect")) {
                            // パスワード＋E-mail認証エラーのとき
                            mPleasePass.setError(getString(R.string.dialog_error_wrong_password));
                        }
                    }
                });
            } else { // ユーザがパスワードを持たない場合
                // Users without a password skip verification, and the change is reported at once.
                dialog.dismiss();
                processUpdateSuccess(newItem);
            }
        }
    }

    // 指定された編集が成功したとき、新アイテム値とともにコールバックに
    private void processUpdateSuccess(String newItem) {
        // When no callback was found, the dialog is not dismissed either, so OK appears to do
        // nothing once validation passes.
        if (mCallBack != null) {
            switch (mEditId) {
                case EDIT_ID_EMAIL:
                    mCallBack.setMailAddress(newItem);
                    break;
                case EDIT_ID_PASSWORD:
                    mCallBack.setPassword(newItem);
                    break;
            }

            // ダイアログを閉じる
            mParentDialog.dismiss();
        }
    }
}
