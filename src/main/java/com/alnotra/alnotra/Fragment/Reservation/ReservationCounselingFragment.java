package com.alnotra.alnotra.Fragment.Reservation;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.alnotra.alnotra.Activity.CustomActivity;
import com.alnotra.alnotra.Activity.Popup.TextInputPopupActivity;
import com.alnotra.alnotra.DataManager.PreferencesManager;
import com.alnotra.alnotra.DataManager.ReservationDataManager;
import com.alnotra.alnotra.Fragment.CustomFragment;
import com.alnotra.alnotra.Model.CounselingSheet;
import com.alnotra.alnotra.R;

import io.repro.android.Repro;

import java.util.ArrayList;
import java.util.Iterator;

public class ReservationCounselingFragment extends CustomFragment {

    /**
     * Upper limit sent as the "max_count" extra to the text input popup that edits the other-score
     * field.
     */
    private final static int OTHER_SCORE_INPUT_MAX = 1000;

    /**
     * Set before the early return in initViews, so onFinishInputSheet can always reach it.
     */
    private ReservationDataManager mReservationDataManager;
    /**
     * Set only after the early return in initViews; when that return is taken,
     * createCounselingSheet returns null and saveCounselingSheet skips this manager.
     */
    private PreferencesManager mPreferencesManager;

    private Spinner mOutlineSpinner;
    private Spinner mJobSpinner;
    private TextView mOtherScoreTextView;
    private Spinner mPhysicalSchoolSpinner;
    private Spinner mEikenSpinner;
    private Spinner mToeicSpinner;
    private Spinner mWhenSpinner;

    private Spinner mAbroadSpinner;
    private Spinner mOverseaPurposeSpinner;
    private Spinner mEnglishSchoolSpinner;
    private TextView mShowGoalDialogView;

    /**
     * Free text tied to the OTHERS goal; it is kept here and reaches a sheet only when OTHERS is
     * in mGoalList at build time.
     */
    private String mTodo;
    /**
     * Selected goals, each indexing the goal string array through getPosition. The order of
     * entries is the order shown in the summary text.
     */
    private ArrayList<CounselingSheet.GoalEnum> mGoalList;
    /**
     * Replaced each time getTodoView inflates a new dialog view; the dialog's listeners read
     * whichever instance is current.
     */
    private EditText mTodoEditText;

    /**
     * Clears the spinner's selected state after each pick. Only the outline, job, online school,
     * physical school and abroad spinners get it.
     */
    private AdapterView.OnItemSelectedListener mItemSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // selectedを外す
            parent.setSelected(false);
        }


        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    @Override
    protected View initViews(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_reservation_counseling, container,
                false);

        mReservationDataManager = ReservationDataManager.getInstance();
        // Without a teacher or an activity, the layout is returned with no widgets bound; every
        // widget field stays null, which makes createCounselingSheet return null.
        if (mReservationDataManager.getTeacher() == null || getActivity() == null) {
            return view;
        }

        mOutlineSpinner = view.findViewById(R.id.counseling_spinner_outline);
        mJobSpinner = view.findViewById(R.id.counseling_spinner_job);
        mOtherScoreTextView = view.findViewById(R.id.counseling_editText_other_score);
        mAbroadSpinner = view.findViewById(R.id.counseling_spinner_abroad);
        mOverseaPurposeSpinner = view.findViewById(R.id.counseling_spinner_purpose);
        mEnglishSchoolSpinner = view.findViewById(R.id.counseling_spinner_online_english_school);
        mPhysicalSchoolSpinner = view.findViewById(R.id.counseling_spinner_physical_school);
        mEikenSpinner = view.findViewById(R.id.counseling_spinner_eiken);
        mToeicSpinner = view.findViewById(R.id.counseling_spinner_toeic);
        mWhenSpinner = view.findViewById(R.id.counseling_spinner_when);
        mShowGoalDialogView = view.findViewById(R.id.counseling_show_goal_dialog);

        mGoalList = new ArrayList<>();

        // Each spinner shows a string array, and only the selected position is stored, so each
        // array's order must match the positions used by the matching CounselingSheet enum or int
        // field.
        ArrayAdapter outlineAdapter = new ArrayAdapter(getActivity(), R.layout.view_spinner_counseling_sheet, getResources().getStringArray(R.array.counseling_sheet_selector_outline));
        outlineAdapter.setDropDownViewResource(R.layout.list_search_option_popup);
        mOutlineSpinner.setAdapter(outlineAdapter);

        ArrayAdapter jobAdapter = new ArrayAdapter(getActivity(), R.layout.view_spinner_counseling_sheet, getResources().getStringArray(R.array.counseling_sheet_selector_job));
        jobAdapter.setDropDownViewResource(R.layout.list_search_option_popup);
        mJobSpinner.setAdapter(jobAdapter);

        ArrayAdapter abroadAdapter = new ArrayAdapter(getActivity(), R.layout.view_spinner_counseling_sheet, getResources().getStringArray(R.array.counseling_sheet_selector_abroad_experience));
        abroadAdapter.setDropDownViewResource(R.layout.list_search_option_popup);
        mAbroadSpinner.setAdapter(abroadAdapter);

        ArrayAdapter abroadPurposeAdapter = new ArrayAdapter(getActivity(), R.layout.view_spinner_counseling_sheet, getResources().getStringArray(R.array.counseling_sheet_selector_abroad_purpose));
        abroadPurposeAdapter.setDropDownViewResource(R.layout.list_search_option_popup);
        mOverseaPurposeSpinner.setAdapter(abroadPurposeAdapter);

        ArrayAdapter onlineAdapter = new ArrayAdapter(getActivity(), R.layout.view_spinner_counseling_sheet, getResources().getStringArray(R.array.counseling_sheet_selector_online_english_school));
        onlineAdapter.setDropDownViewResource(R.layout.list_search_option_popup);
        mEnglishSchoolSpinner.setAdapter(onlineAdapter);

        ArrayAdapter physicalAdapter = new ArrayAdapter(getActivity(), R.layout.view_spinner_counseling_sheet, getResources().getStringArray(R.array.counseling_sheet_selector_physical_english_school));
        physicalAdapter.setDropDownViewResource(R.layout.list_search_option_popup);
        mPhysicalSchoolSpinner.setAdapter(physicalAdapter);

        ArrayAdapter eikenAdapter = new ArrayAdapter(getActivity(), R.layout.view_spinner_counseling_sheet, getResources().getStringArray(R.array.counseling_sheet_selector_eiken));
        eikenAdapter.setDropDownViewResource(R.layout.list_search_option_popup);
        mEikenSpinner.setAdapter(eikenAdapter);

        ArrayAdapter toeicAdapter = new ArrayAdapter(getActivity(), R.layout.view_spinner_counseling_sheet, getResources().getStringArray(R.array.counseling_sheet_selector_toeic));
        toeicAdapter.setDropDownViewResource(R.layout.list_search_option_popup);
        mToeicSpinner.setAdapter(toeicAdapter);

        ArrayAdapter whenAdapter = new ArrayAdapter(getActivity(), R.layout.view_spinner_counseling_sheet, getResources().getStringArray(R.array.counseling_sheet_selector_until));
        whenAdapter.setDropDownViewResource(R.layout.list_search_option_popup);
        mWhenSpinner.setAdapter(whenAdapter);

        mPreferencesManager = PreferencesManager.getInstance(getActivity());
        CounselingSheet counselingSheet = mPreferencesManager.getCounselingSheet();
        // With no stored sheet the fixed defaults are applied; otherwise the stored choices are
        // restored.
        if (counselingSheet == null) {
            automaticallySelect();
        } else {
            loadCounselingSheet(counselingSheet);
        }

        // Must run after the branch above, since both paths set mGoalList.
        setTextToGoalView();

        mOtherScoreTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getActivity() != null) {
                    Intent intent = new Intent(getActivity(), TextInputPopupActivity.class);
                    // The current text is sent as the popup's starting value; the edited text
                    // returns through onActivityResult.
                    intent.putExtra("default_text", mOtherScoreTextView.getText().toString());
                    intent.putExtra("max_count", OTHER_SCORE_INPUT_MAX);
                    // Started from the fragment, so the result is delivered to this fragment's
                    // onActivityResult with the TEXT_INPUT request code.
                    startActivityForResult(intent, CustomActivity.IntentCode.TEXT_INPUT);
                    getActivity().overridePendingTransition(R.anim.popup_open_enter, R.anim.popup_open_exit);
                }
            }
        });

        mOutlineSpinner.setOnItemSelectedListener(mItemSelectedListener);
        mJobSpinner.setOnItemSelectedListener(mItemSelectedListener);
        mEnglishSchoolSpinner.setOnItemSelectedListener(mItemSelectedListener);
        mPhysicalSchoolSpinner.setOnItemSelectedListener(mItemSelectedListener);
        mAbroadSpinner.setOnItemSelectedListener(mItemSelectedListener);

        // カウンセリングシート入力完了
        View confirmButton = view.findViewById(R.id.counseling_button_confirm);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onFinishInputSheet();
            }
        });

        // カウンセリングシート一時保存ボタン
        View saveButton = view.findViewById(R.id.counseling_button_save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stores the current input before leaving; the arguments to backFragment are
                // passed through unchanged.
                saveCounselingSheet(createCounselingSheet());
                if (mMainActivityCallback != null) {
                    mMainActivityCallback.backFragment(1, true);
                }
            }
        });

        mShowGoalDialogView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showGoalSelectDialog();
            }
        });

        return view;
    }

    @Override
    protected void initActionBar(ViewGroup view) {
        super.initActionBar(view);

        if (view != null) {
            mActionBarTitleView.setText(R.string.title_activity_counseling_sheet);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sends a screen-view event each time the fragment resumes.
        Repro.track("【画面】カウンセリングシート");
    }

    /**
     * カウンセリングシートの自動選択
     */
    private void automaticallySelect() {
        // Defaults: abroad goes to index 0 and HOBBY becomes the only goal. The purpose, physical
        // school, eiken, toeic and when spinners keep the adapter's initial position.
        mOutlineSpinner.setSelection(CounselingSheet.OutlineEnum.INFO_TEXTBOOK.getPosition());
        mJobSpinner.setSelection(CounselingSheet.JobEnum.OTHERS.getPosition());
        mAbroadSpinner.setSelection(0);
        mEnglishSchoolSpinner.setSelection(CounselingSheet.OnlineEnglishSchoolEnum.FIRST_TIME.getPosition());
        mGoalList.add(CounselingSheet.GoalEnum.HOBBY);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a TEXT_INPUT result with RESULT_OK changes the field; a cancelled popup leaves the
        // previous text.
        if (requestCode == CustomActivity.IntentCode.TEXT_INPUT) {
            if(resultCode == Activity.RESULT_OK) {
                String result = data.getStringExtra("result_text");
                mOtherScoreTextView.setText(result);
            }
        }
    }

    /**
     * 1度選択済みの場合、その情報を初期表示させる
     */
    private void loadCounselingSheet(CounselingSheet counselingSheet) {
        // UNSELECTED values are skipped, leaving the spinner at its current position, the
        // adapter's first item.
        if (counselingSheet.getOutline() != CounselingSheet.OutlineEnum.UNSELECTED) {
            mOutlineSpinner.setSelection(counselingSheet.getOutline().getPosition());
        }
        if (counselingSheet.getJob() != CounselingSheet.JobEnum.UNSELECTED) {
            mJobSpinner.setSelection(counselingSheet.getJob().getPosition());
        }
        mAbroadSpinner.setSelection(counselingSheet.getAbroad());
        mOverseaPurposeSpinner.setSelection(counselingSheet.getAbroadPurpose().getPosition());

        if (counselingSheet.getOnlineEnglishSchool() != CounselingSheet.OnlineEnglishSchoolEnum.UNSELECTED) {
            mEnglishSchoolSpinner.setSelection(counselingSheet.getOnlineEnglishSchool().getPosition());
        }
        if (counselingSheet.getPhysicalEnglishSchool() != CounselingSheet.PhysicalEnglishSchoolEnum.UNSELECTED) {
            mPhysicalSchoolSpinner.setSelection(counselingSheet.getPhysicalEnglishSchool().getPosition());
        }

        mEikenSpinner.setSelection(counselingSheet.getEiken());
        mToeicSpinner.setSelection(counselingSheet.getToeic());
        // A stored value of a single space is treated as empty and not shown, as is null.
        if (counselingSheet.getOtherScore() != null && !counselingSheet.getOtherScore().equals(" ")) {
            mOtherScoreTextView.setText(counselingSheet.getOtherScore());
        }
        mWhenSpinner.setSelection(counselingSheet.getWhen());

        mTodo = counselingSheet.getTodo();
        mGoalList = counselingSheet.getGoals();
        if (mTodo != null && mTodo.length() > 0) {
            mGoalList.add(CounselingSheet.GoalEnum.OTHERS);
        }
    }

    private CounselingSheet createCounselingSheet() {
        // Returns null when initViews returned early and left the widgets unbound.
        if (mOutlineSpinner == null || mJobSpinner == null || mAbroadSpinner == null || mOverseaPurposeSpinner == null || mEnglishSchoolSpinner == null || mPhysicalSchoolSpinner == null || mEikenSpinner == null || mToeicSpinner == null || mOtherScoreTextView == null || mWhenSpinner == null || mGoalList == null) {
            return null;
        }

        CounselingSheet counselingSheet = new CounselingSheet();

        counselingSheet.setOutlineFromPosition(mOutlineSpinner.getSelectedItemPosition());
        counselingSheet.setJobfromPosition(mJobSpinner.getSelectedItemPosition());
        counselingSheet.setAbroad(mAbroadSpinner.getSelectedItemPosition());
        counselingSheet.setAbroadPurposeFromPosition(mOverseaPurposeSpinner.getSelectedItemPosition());
        counselingSheet.setOnlineEnglishSchoolFromPosition(mEnglishSchoolSpinner.getSelectedItemPosition());
        counselingSheet.setPhysicalEnglishSchoolFromPosition(mPhysicalSchoolSpinner.getSelectedItemPosition());
        counselingSheet.setEiken(mEikenSpinner.getSelectedItemPosition());
        counselingSheet.setToeic(mToeicSpinner.getSelectedItemPosition());
        counselingSheet.setOtherScore(mOtherScoreTextView.getText().toString());
        counselingSheet.setWhen(mWhenSpinner.getSelectedItemPosition());
        if (mGoalList.contains(CounselingSheet.GoalEnum.OTHERS)) {
            counselingSheet.setTodo(mTodo);
            mGoalList.remove(CounselingSheet.GoalEnum.OTHERS);
        }
        counselingSheet.setGoals(mGoalList);

        return counselingSheet;
    }

    private void saveCounselingSheet(CounselingSheet counselingSheet) {
        if (counselingSheet != null) {
            mPreferencesManager.setCounselingSheet(counselingSheet);
        }
    }

    private void onFinishInputSheet() {
        // Reached only from the confirm button, which is wired only after every widget is bound,
        // so the sheet built here is not null.
        CounselingSheet sheet = createCounselingSheet();
        saveCounselingSheet(sheet);
        mReservationDataManager.setCounselingSheet(sheet);

        Repro.track("【完了】カウンセリングシート記入");

        // Opens the calendar step after the sheet is both stored and handed to
        // ReservationDataManager.
        showFragment(new ReservationCalendarFragment(), false);
    }

    @Override
    public boolean onPushBackKey() {
        // Leaving with the back key stores the current input the same way the save button does.
        saveCounselingSheet(createCounselingSheet());
        return false;
    }

    /**
     * 　ゴール選択ダイアログを表示
     */
    private void showGoalSelectDialog() {
        if (getActivity() == null) {
            return;
        }
        // The dialog edits a copy of mGoalList, so cancel discards the changes; only OK replaces
        // mGoalList and mTodo.
        final String[] goals = getGoalArrayResource();
        final boolean[] checkedState = getBoolListForGoalDialog();
        final ArrayList<CounselingSheet.GoalEnum> selectedGoals = new ArrayList<>(mGoalList);
        // Must be called before the listeners run, since it assigns the mTodoEditText they toggle
        // and read.
        final View todoView = getTodoView();
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.counseling_sheet_row_goal)
                .setMultiChoiceItems(goals, checkedState, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        if (isChecked) {
                            selectedGoals.add(CounselingSheet.GoalEnum.getFromPosition(which));
                            if (which == CounselingSheet.GoalEnum.OTHERS.getPosition()) {
                                mTodoEditText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            selectedGoals.remove(CounselingSheet.GoalEnum.getFromPosition(which));
                            if (which == CounselingSheet.GoalEnum.OTHERS.getPosition()) {
                                mTodoEditText.setVisibility(View.GONE);
                            }
                        }
                    }
                })
                .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The text is read even when OTHERS was unchecked; it stays in mTodo but
                        // is not written to a sheet unless OTHERS is selected.
                        mTodo = mTodoEditText.getText().toString();
                        mGoalList = selectedGoals;

                        // Refreshes the summary text from the new list; cancel skips this, so the
                        // summary keeps the old goals.
                        setTextToGoalView();
                    }
                })
                .setNegativeButton(R.string.common_cancel, null)
                .setView(todoView)
                .show();
    }

    private boolean[] getBoolListForGoalDialog() {
        // Sized to the goal string array, with true at each selected goal's position; a position
        // past the array's end would throw.
        boolean[] result = new boolean[getResources().getStringArray(R.array.counseling_sheet_selector_goal).length];
        for (CounselingSheet.GoalEnum goal : mGoalList) {
            result[goal.getPosition()] = true;
        }
        return result;
    }

    /**
     * Joins the labels of mGoalList in list order with commas: goals at positions 0 and 2 give
     * "label0,label2". An empty list gives an empty string.
     */
    private void setTextToGoalView() {
        String[] goals = getGoalArrayResource();
        String goalText = "";
        for (CounselingSheet.GoalEnum goal : mGoalList) {
            // カンマで区切る
            goalText += goals[goal.getPosition()] + ",";
        }
        // 末尾のカンマを削除
        if (goalText.length() > 0) {
            // Drops the single trailing comma added by the loop; skipped when there are no goals.
            goalText = goalText.substring(0, goalText.length() - 1);
        }

        mShowGoalDialogView.setText(goalText);
    }

    /**
     * ゴールダイアログ内のtodo要View
     * @return todo要View
     */
    private View getTodoView() {
        // Inflated without a parent because the dialog hosts it through setView.
        View layout = getLayoutInflater().inflate(R.layout.view_edittext_goal_select_dialog, null);
        mTodoEditText = layout.findViewById(R.id.counseling_editText_goal);
        mTodoEditText.setHint(getResources().getString(R.string.counseling_sheet_blank));
        mTodoEditText.setText(mTodo);
        // Visible only when OTHERS is currently in mGoalList, matching the dialog's initial
        // checked state.
        mTodoEditText.setVisibility(mGoalList.contains(CounselingSheet.GoalEnum.OTHERS) ? View.VISIBLE : View.GONE);
        return layout;
    }

    private String[] getGoalArrayResource() {
        return  getResources().getStringArray(R.array.counseling_sheet_selector_goal);
    }

}
