/*
 * Hosts TextBookSelectFragment in a blank layout so the user can pick a textbook during a lesson.
 * onCreate finishes unless a lesson is in progress with both a teacher and a textbook set. It then
 * passes the teacher's id and badge list and the current textbook's changeable range to the
 * fragment. A RESULT_OK that comes back under IntentCode.CHANGE_TEXTBOOK is forwarded as this
 * activity's own result, which lets a choice made on a later screen reach
 * LessonStartActivity.onActivityResult.
 */
package com.alnotra.alnotra.Activity.Lesson;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.alnotra.alnotra.DataManager.LessonDataManager;
import com.alnotra.alnotra.DataManager.PreferencesManager;
import com.alnotra.alnotra.DataManager.TextBookDataManager;
import com.alnotra.alnotra.Fragment.TextSelect.TextBookSelectFragment;
import com.alnotra.alnotra.Model.Teacher;
import com.alnotra.alnotra.Model.TextBook.TextBook;
import com.alnotra.alnotra.R;
import com.alnotra.alnotra.Util.ScreenUtils;

import java.util.Date;

public class LessonTextSelectActivity extends LessonBaseActivity {

    PreferencesManager mPreferencesManager;

    private TextBookSelectFragment mFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_blank);
        View containerView = findViewById(R.id.container);
        // Adds 48 dp of top padding, converted to pixels, above the fragment container.
        containerView.setPadding(0, (int)ScreenUtils.dipToPixel(this, 48), 0, 0);

        mPreferencesManager = PreferencesManager.getInstance(this);
        // mSingletonCommon is pointed at this activity before the lesson check, so this happens
        // even when the screen finishes right after.
        mSingletonCommon.setContext(this);
        mSingletonCommon.setActivity(this);

        // モデル
        LessonDataManager lessonDataManager = LessonDataManager.getInstance();
        if (!lessonDataManager.isDuringLesson() || null == lessonDataManager.getTeacher() || null == lessonDataManager.getTextBook())
        {
            finish();
            return;
        }

        mFragment = new TextBookSelectFragment();
        mFragment.setDisplayType(0);

        Teacher teacher = lessonDataManager.getTeacher();
        mFragment.setArguments(TextBookSelectFragment.createArguments(
                teacher.getId(),
                6,
                teacher.getBadgeIdList(),
                lessonDataManager.getTextBook().getChangeableRange(),
                lessonDataManager.getTextBook().getChangeableRange() == 2 ? lessonDataManager.getTextBook().getCategoryId() : -1,
                null,
                -1,
                null));

        FragmentManager mFragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = mFragmentManager.beginTransaction();
        // replace puts mFragment in the container, removing any fragment already there.
        transaction.replace(R.id.container, mFragment);
        transaction.commit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == IntentCode.CHANGE_TEXTBOOK) {
            if (resultCode == RESULT_OK) {
                // The data is forwarded unchanged, including "textbook_id". Any other result code
                // leaves this screen open so the user can pick again.
                setResult(RESULT_OK, data);
                finish();
            }
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            boolean isLongPress = (event.getEventTime() - event.getDownTime() >= 400);
            if (!isLongPress) {
                // A short back press goes to the fragment first; the activity finishes only when
                // onPushBackKey returns false. Either way the event is consumed.
                if (!mFragment.onPushBackKey()) {
                    finish();
                }
                return true;
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Unlike the other two screens, this sets the last-opened date on the cached textbook only and
     * makes no updateLastViewedTextBook request. Video again comes from the saved camera
     * preference.
     */
    @Override
    public void startLesson() {
        TextBookDataManager textBookDataManager = TextBookDataManager.getInstance();
        LessonDataManager lessonDataManager = LessonDataManager.getInstance();
        // 最後に開いた日時を更新
        TextBook textBook = textBookDataManager.getTextBookFromId(lessonDataManager.getTextBook().getConnectId());
        if (null != textBook) {
            textBook.setLastOpenedDate(new Date());
        }

        mSingletonCommon.initVideo(mPreferencesManager.isCameraEnabled());
        Intent intent = new Intent(this, LessonActivity.class);
        this.startActivity(intent);
    }
}
