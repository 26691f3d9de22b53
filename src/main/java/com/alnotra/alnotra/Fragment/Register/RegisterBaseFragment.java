/*
 * Serves as the base for registration pages. In onStart it takes the host activity as the Callback
 * when it implements one, and it gives every page default hooks that do nothing. Subclasses report
 * values through mCallback and check it for null, since it is null before onStart and stays null
 * when the activity lacks Callback.
 */
package com.alnotra.alnotra.Fragment.Register;

import android.graphics.Bitmap;

import com.alnotra.alnotra.Fragment.CustomFragment;
import com.alnotra.alnotra.Model.Gender;
import com.alnotra.alnotra.Model.User;

import java.util.Date;

/**
 * 利用（登録）画面のベースFragment
 */
public class RegisterBaseFragment extends CustomFragment {

    /**
     * In each setter, share true means the value may be shown. An id of -1 and a null date or
     * bitmap mean unset, as the pages report on skip.
     */
    public interface Callback{
        void setNationality(int id, boolean share);
        void setResidence(int id, boolean share);
        void setBirthDay(Date date, boolean share);
        void setGender(Gender gender, boolean share);
        void setUploadImage(Bitmap bitmap);
    }

    protected Callback mCallback;

    @Override
    public void onStart() {
        super.onStart();

        if (getActivity() instanceof Callback) {
            // Reassigned on every start, so it follows the current host activity.
            mCallback = (Callback) getActivity();
        }
    }

    /**
     *次の画面に遷移して良いかを確認します
     * @return 次の画面に進む
     */
    public boolean canGoNext() {
        // Returning false would keep the user on the current page.
        return true;
    }

    /**
     * 設定がない場合のデフォルト設定を行います
     */
    public void skip() {
    }

    /**
     * ユーザーデータを設定します
     * @param user セットするユーザーデータ
     */
    public void setUserData(User user) {
    }

    /**
     * キーボードを閉じ、フォーカスを外します
     */
    public void closeKeyboard() {
    }
}
