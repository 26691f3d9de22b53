package com.alnotra.alnotra.Activity.Login;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.FragmentTransaction;

import com.alnotra.alnotra.Activity.CustomActivity;
import com.alnotra.alnotra.DataManager.UserDataManager;
import com.alnotra.alnotra.Fragment.Register.ProfileSettingBirthDayFragment;
import com.alnotra.alnotra.Fragment.Register.ProfileSettingConfirmFragment;
import com.alnotra.alnotra.Fragment.Register.ProfileSettingCountryFragment;
import com.alnotra.alnotra.Fragment.Register.ProfileSettingGenderFragment;
import com.alnotra.alnotra.Fragment.Register.ProfileSettingImageFragment;
import com.alnotra.alnotra.Fragment.Register.RegisterBaseFragment;
import com.alnotra.alnotra.Model.Gender;
import com.alnotra.alnotra.Model.User;
import com.alnotra.alnotra.R;
import com.alnotra.alnotra.Util.DialogUtils;

import java.util.Date;

/**
 * プロフィール設定画面（利用（登録）後に使用します）
 * <p>
 * Walks through the icon, gender, birthday and country pages and a confirm page. Each page writes
 * its value into the signed-in user through RegisterBaseFragment.Callback; "Next" keeps the value
 * and "Skip" stores the page's default. The confirm page saves the whole profile, and the image if
 * one was chosen, and returns RESULT_OK. Back on the first page leaves without saving.
 * </p>
 */
public class ProfileSettingActivity extends CustomActivity implements RegisterBaseFragment.Callback {

    private static final int PAGE_IMAGE = 0;
    private static final int PAGE_GENDER = 1;
    private static final int PAGE_BIRTHDAY = 2;
    private static final int PAGE_COUNTRY = 3;
    private static final int PAGE_CONFIRM = 4;

    private static final String STATE_PAGE = "page";

    private User mUser;
    private int mPage = PAGE_IMAGE;
    private RegisterBaseFragment mFragment;
    private Button mNextButton;
    private View mSkipButton;
    private Dialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_setting);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.menu_row_profile);
        }

        mProgressDialog = DialogUtils.createProgressDialog(this, mNetworkHelper);
        mNextButton = findViewById(R.id.profile_setting_button_next);
        mSkipButton = findViewById(R.id.profile_setting_button_skip);

        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pushNext();
            }
        });
        mSkipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mFragment != null && mUser != null) {
                    mFragment.closeKeyboard();
                    mFragment.skip();
                    showPage(mPage + 1);
                }
            }
        });

        if (savedInstanceState != null) {
            // The fragment manager has restored the page itself.
            mPage = savedInstanceState.getInt(STATE_PAGE, PAGE_IMAGE);
            mFragment = (RegisterBaseFragment) getSupportFragmentManager().findFragmentById(R.id.profile_setting_container);
        }

        final UserDataManager userDataManager = UserDataManager.getInstance();
        if (userDataManager.isFetchedUser()) {
            startPages();
        } else {
            mProgressDialog.show();
            userDataManager.requestFetchUser(mNetworkHelper, new UserDataManager.Callback() {
                @Override
                public void finish(boolean isSuccess) {
                    mProgressDialog.dismiss();
                    if (isSuccess) {
                        startPages();
                    } else {
                        DialogUtils.showNetworkErrorDialog(ProfileSettingActivity.this, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ProfileSettingActivity.this.finish();
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * The pages edit the cached user itself, because the save sends its whole profile.
     */
    private void startPages() {
        mUser = UserDataManager.getInstance().getUser();
        if (mFragment == null) {
            showPage(mPage);
        } else {
            if (mPage == PAGE_CONFIRM) {
                mFragment.setUserData(mUser);
            }
            updateButtons();
        }
    }

    private RegisterBaseFragment createPage(int page) {
        switch (page) {
            case PAGE_GENDER:
                return new ProfileSettingGenderFragment();
            case PAGE_BIRTHDAY:
                return new ProfileSettingBirthDayFragment();
            case PAGE_COUNTRY:
                return new ProfileSettingCountryFragment();
            case PAGE_CONFIRM:
                return new ProfileSettingConfirmFragment();
            default:
                return new ProfileSettingImageFragment();
        }
    }

    private void showPage(int page) {
        mPage = page;
        mFragment = createPage(page);
        if (page == PAGE_CONFIRM) {
            // Stored now and drawn once the page's views exist.
            mFragment.setUserData(mUser);
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.profile_setting_container, mFragment);
        transaction.commit();
        updateButtons();
    }

    private void updateButtons() {
        boolean isConfirm = mPage == PAGE_CONFIRM;
        mSkipButton.setVisibility(isConfirm ? View.INVISIBLE : View.VISIBLE);
        mNextButton.setText(isConfirm ? R.string.common_done : R.string.common_next);
    }

    private void pushNext() {
        if (mFragment == null || mUser == null) {
            return;
        }
        mFragment.closeKeyboard();
        if (!mFragment.canGoNext()) {
            return;
        }
        if (mPage == PAGE_CONFIRM) {
            saveProfile();
        } else {
            showPage(mPage + 1);
        }
    }

    private void saveProfile() {
        mProgressDialog.show();
        UserDataManager.getInstance().requestUpdateUser(mNetworkHelper, mUser, new UserDataManager.Callback() {
            @Override
            public void finish(boolean isSuccess) {
                mProgressDialog.dismiss();
                if (isSuccess) {
                    setResult(RESULT_OK);
                    ProfileSettingActivity.this.finish();
                } else {
                    DialogUtils.showNetworkErrorDialog(ProfileSettingActivity.this);
                }
            }
        });
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // A short back press returns to the previous page; on the first page it leaves.
        if (keyCode == KeyEvent.KEYCODE_BACK && (event.getEventTime() - event.getDownTime()) < 400) {
            if (mPage > PAGE_IMAGE && mUser != null) {
                showPage(mPage - 1);
            } else {
                cancel();
            }
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_BACK && event.isTracking() && !event.isCanceled()) {
            // A long back press leaves the screen as the default handling would, without saving.
            cancel();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Leaves without saving. The cached user may hold values of the pages already passed, so it is
     * fetched again from the server.
     */
    private void cancel() {
        if (mUser != null) {
            UserDataManager.getInstance().requestFetchUser(mNetworkHelper, null);
        }
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_PAGE, mPage);
    }

    @Override
    public void setNationality(int id, boolean share) {
        mUser.setNationality(id, share);
    }

    @Override
    public void setResidence(int id, boolean share) {
        mUser.setResidence(id, share);
    }

    @Override
    public void setBirthDay(Date date, boolean share) {
        mUser.setBirthDay(date, share);
    }

    @Override
    public void setGender(Gender gender, boolean share) {
        mUser.setGender(gender, share);
    }

    @Override
    public void setUploadImage(Bitmap bitmap) {
        mUser.setUploadImage(bitmap);
    }
}
