/*
 * Shows the lesson's memo list inside the pop-up frame. onCreate calls dismiss when no lesson is
 * running. It reuses a MemoListFragment already in the container or adds a new one to the back
 * stack, then runs the base initViews. The header view goes to the fragment through the action bar
 * callback. Back presses are passed to the fragment rather than closing the menu directly.
 */
package com.alnotra.alnotra.Activity.Lesson.LessonMenu;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import androidx.fragment.app.FragmentTransaction;

import com.alnotra.alnotra.DataManager.LessonDataManager;
import com.alnotra.alnotra.Fragment.CustomFragment;
import com.alnotra.alnotra.Fragment.Study.MemoListFragment;
import com.alnotra.alnotra.R;

public class LessonMenuMemoActivity extends LessonMenuBaseActivity implements CustomFragment.CustomActionBarCallBack {

    private LessonDataManager mLessonDataManager;
    private MemoListFragment mFragment;
    private View mHeaderView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_lesson_menu_memo);

        mLessonDataManager = LessonDataManager.getInstance();
        if( ! mLessonDataManager.isDuringLesson() ) dismiss();

        mHeaderView = findViewById(R.id.lessonMenu_layout_header);

        // After the activity is recreated, the fragment manager may already hold the fragment in
        // R.id.container, so looking it up first avoids adding a second copy.
        mFragment = (MemoListFragment) getSupportFragmentManager().findFragmentById(R.id.container);
        if (mFragment == null) {
            mFragment = new MemoListFragment();
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.add(R.id.container, mFragment);
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
        }

        initViews();
    }

    @Override
    protected void initViews() {
        super.initViews();
    }

    @Override
    public View initActionBarCustomView(int sectionNumber) {
        // Returns the same header view for any section number.
        return mHeaderView;
    }


    /**
     * Uses the base class's 400 ms short-press test. A short press goes to the fragment's
     * onPushBackKey, not dismiss, and the key is consumed in both branches. Without a fragment,
     * finish is called directly, which skips the exit animation.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        // backボタンの処理
        if (keyCode == KeyEvent.KEYCODE_BACK && (event.getEventTime() - event.getDownTime()) < 400) {

            if( mFragment != null ) {
                mFragment.onPushBackKey();
            } else {
                finish();
            }

            return true;

        } else {
            return super.onKeyUp( keyCode, event );
        }
    }
}
