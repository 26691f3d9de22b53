/*
 * Lets the user pick a textbook during a lesson. initViews builds a TextBookSelectFragment from
 * the current lesson's teacher and textbook and replaces the container's content with it. The
 * background fades in on every resume and fades out on stop. A short back press first goes to the
 * fragment. Only when the fragment does not handle it does the activity report RESULT_CANCELED and
 * dismiss.
 */
package com.alnotra.alnotra.Activity.Lesson.LessonMenu;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.fragment.app.FragmentTransaction;

import com.alnotra.alnotra.DataManager.LessonDataManager;
import com.alnotra.alnotra.Fragment.TextSelect.TextBookSelectFragment;
import com.alnotra.alnotra.R;

public class LessonMenuTextSelectActivity extends LessonMenuBaseActivity {

    private TextBookSelectFragment mFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_lesson_menu_text_select);

        initViews();
    }

    @Override
    protected void initViews() {
        super.initViews();

        LessonDataManager lessonDataManager = LessonDataManager.getInstance();
        if( ! lessonDataManager.isDuringLesson() ){
            // The base initViews has already set mRootView at this point, so dismiss animates out,
            // and the return skips building the fragment.
            dismiss();
            return;
        }

        mFragment = new TextBookSelectFragment();
        mFragment.setDisplayType(0);

        // The category argument carries the textbook's category id only when the changeable range
        // is 2. Any other range sends -1, so a range of 1 with category 5 passes -1.
        mFragment.setArguments(TextBookSelectFragment.createArguments(
                lessonDataManager.getTeacher().getId(),
                7,
                lessonDataManager.getTeacher().getBadgeIdList(),
                lessonDataManager.getTextBook().getChangeableRange(),
                // 同じカテゴリの中での変更のみ
                (lessonDataManager.getTextBook().getChangeableRange() == 2) ? lessonDataManager.getTextBook().getCategoryId() : -1,
                null,
                -1,
                null
        ));

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // replace swaps out whatever the container holds instead of stacking another fragment, and
        // no back stack entry is added.
        fragmentTransaction.replace(R.id.container, mFragment);
        fragmentTransaction.commit();
    }

    @Override
    protected void onResume() {
        super.onResume();

        Animation animation = AnimationUtils.loadAnimation(this, R.anim.alpha_enter);
        // Attached on each resume, so the fade-in also runs when the activity comes back to the
        // foreground, not only on the first start.
        findViewById(R.id.background).setAnimation(animation);
    }

    @Override
    protected void onStop() {
        super.onStop();

        Animation animation = AnimationUtils.loadAnimation(this, R.anim.alpha_exit);
        findViewById(R.id.background).setAnimation(animation);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        // backボタンの処理
        if (keyCode == KeyEvent.KEYCODE_BACK && (event.getEventTime() - event.getDownTime()) < 400) {

            // If the fragment returns true, it handled the key and the menu stays open. If there
            // is no fragment, or it returns false, the caller gets RESULT_CANCELED and the menu
            // closes.
            if( mFragment == null || ! mFragment.onPushBackKey() ) {
                // テキスト選択中でない場合
                setResult(Activity.RESULT_CANCELED);
                dismiss();
            }

            return true;

        } else {
            return super.onKeyUp( keyCode, event );
        }
    }

}
