/*
 * A slide-in panel that edits a search condition for the teacher list and hands it back through
 * Callback.setSearchOption on search, on clear, or at once when lesson-now is switched on. Gender
 * and age buttons come from string arrays when the view is created. Feature, coin and country
 * controls come from SearchOptionDataManager lists, which are fetched from the server first if
 * they are missing. Each toggle writes into mSearchOption and calls updateSearchCount, which asks
 * the server how many teachers match and shows the number on the search button through
 * SearchCountCallback. openSearchOption loads the option from Callback and mirrors it into the
 * controls with setSearchOptionData. Logged-in users can also save, load and delete saved
 * conditions through helper callbacks and dialogs.
 */
package com.alnotra.alnotra.Fragment.TeacherList.SearchOption;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.SwitchCompat;

import com.github.chuross.library.ExpandableLayout;
import com.alnotra.alnotra.Activity.CustomActivity;
import com.alnotra.alnotra.CustomView.CheckableFrameLayout;
import com.alnotra.alnotra.CustomView.WrapLayout;
import com.alnotra.alnotra.DataManager.DataManagerCallback;
import com.alnotra.alnotra.DataManager.SearchOptionDataManager;
import com.alnotra.alnotra.DataManager.UserDataManager;
import com.alnotra.alnotra.Dialog.CommonOkDialogFragment;
import com.alnotra.alnotra.Dialog.CommonOkNoDialogFragment;
import com.alnotra.alnotra.Dialog.SavedSearchOptionEditDialogFragment;
import com.alnotra.alnotra.Fragment.CustomFragment;
import com.alnotra.alnotra.Interface.CloseInterface;
import com.alnotra.alnotra.Interface.SearchOptionInterface;
import com.alnotra.alnotra.Model.SearchOptionData;
import com.alnotra.alnotra.Network.NetworkHelper;
import com.alnotra.alnotra.R;
import com.alnotra.alnotra.Util.DialogUtils;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.ArrayList;

// 필터 검색 옵션
public class FilterSearchOptionFragment extends CustomFragment implements SearchOptionInterface, CloseInterface,
        CommonOkDialogFragment.Callback, CommonOkNoDialogFragment.Callback {

    // 검색 옵션이 닫힐 때 액티비티에 알리기 위한 인터페이스
    public interface CloseCallback
    {
        /**
         * Called on the activity, if it implements this interface, each time the panel closes,
         * whether it is animated out or hidden at once.
         */
        void closeSearchOption ();
    }

    // 강사 리스트 데이터 처리를 위한 인터페이스
    public interface Callback
    {
        /**
         * Read when the panel opens and passed through copyData. It is also read directly by the
         * switch listeners if a switch changes before the panel has ever been opened.
         */
        SearchOption getSearchOption ();
        /**
         * Receives the edited option on search, on clear, when lesson-now is switched on, and from
         * TeacherListRefreshCallback.
         */
        void setSearchOption (SearchOption searchOption);
    }

    // 검색 옵션 화면이 열려 있는지 여부
    private boolean mIsOpen;

    // 강사 리스트 데이터 처리를 위한 인터페이스
    Callback mCallback;

    /**
     * The panel container. It is shown and hidden by the open and close animations, sized by
     * setWidth and setMargin, and also read by PopupCloseAnimationListener in this package.
     */
    View mRootView;

    // TextView
    private View mSearchOptionTextFeature, mSearchOptionTextRequireCoin;

    // Wrap Linear Layout
    private WrapLayout mFeatureTagLayout, mCoinTagLayout;

    // SwitchCompat 처리
    SwitchCompat mFiveMinutesSwitch, mLessonNowSwitch, mFavoriteSwitch;
    /**
     * The five-minutes row is visible only while lesson-now is on and isSapuriUser is false. The
     * mask covers the favorite switch whenever that switch is disabled.
     */
    private View mFiveMinutesSwitchView, mFavoriteSwitchMask;

    // 팝업 로딩과 검색할 수 있는 강사 수
    TextView mSearchButton;
    /**
     * Visible while a count request is running. SearchCountCallback hides it, and so does
     * SavedSearchCallback.error.
     */
    AVLoadingIndicatorView mLoadingView;

    // 저장된 검색 조건 버튼
    TextView mSavedSearchButton;

    // 저장된 검색 조건 편집 다이얼로그와 삭제 확인 중인 조건의 위치
    private SavedSearchOptionEditDialogFragment mSavedSearchDialog;
    /**
     * Set by showConfirmDialog and read by onOkButton, because the confirm dialog's OK callback
     * carries no position.
     */
    private int mDeletePosition;

    /**
     * Shared instance. It holds the feature, coin, country and saved-condition lists that the
     * button tags index into.
     */
    SearchOptionDataManager mSearchOptionDataManager;
    /**
     * Null until the first open or the first switch change. After that it is replaced on each open
     * and by setCondition.
     */
    SearchOption mSearchOption;
    /**
     * Passed unchanged into every search-count request; it stays 0 unless setTeacherFilter is
     * called.
     */
    private int mTeacherFilter = 0;
    /**
     * Kept from onCreateView so addButton and addCountry can inflate views later, including after
     * an asynchronous fetch.
     */
    private LayoutInflater mInflater;

    /**
     * The tag of each feature and coin button is its index into the matching data-manager list.
     * For gender and age, it is the index into the string array.
     */
    private ArrayList<CheckableFrameLayout> mFeatureButtons;
    private ArrayList<CheckableFrameLayout> mCoinButtons;
    private ArrayList<CheckableFrameLayout> mGenderButtons;
    private ArrayList<CheckableFrameLayout> mAgeButtons;
    /**
     * Every area checkbox across all countries, each tagged with its own SearchOptionData.
     */
    private ArrayList<AppCompatCheckBox> mCountryCheckboxes;
    /**
     * One select-all box per country, each tagged with the list of that country's area checkboxes.
     */
    private ArrayList<AppCompatCheckBox> mAreaCheckBoxes;
    private LinearLayout mCountryLayout;

    // "전체 선택" 박스를 검색 옵션 값으로 맞추는 중인지 여부
    private boolean mIsRestoringArea;

    // 필터 데이터 체크 값 변경시 처리를 위한 리스너 모음
    private CheckableFrameLayout.OnCheckedChangeListener mFeatureChangedListener = new CheckableFrameLayout.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(View view, boolean isChecked) {
            // The tag is the position that addButton set, used here as an index into the feature
            // list.
            final int index = (int) view.getTag();

            // The range check skips a tag with no matching entry. For example, index 5 is ignored
            // when the list holds 5 items.
            if (mSearchOptionDataManager.getFeatureList() != null && mSearchOptionDataManager.getFeatureList().size() > index) {
                // 선택된 파라미터 데이터를 구함
                SearchOptionData searchOptionData = mSearchOptionDataManager.getFeatureList().get(index);

                if (mSearchOption != null) {
                    // 선택시 검색 옵션 데이터에 추가하고 검색 수를 업데이트
                    mSearchOption.changedSelectedFeature(searchOptionData.getFlagName(), isChecked);
                    updateSearchCount();
                }
            }
        }
    };

    private CheckableFrameLayout.OnCheckedChangeListener mCoinChangedListener = new CheckableFrameLayout.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(View view, boolean isChecked) {
            final int index = (int) view.getTag();

            if (mSearchOption != null) {
                // 선택된 필요 코인 데이터를 구할 수 있음
                mSearchOption.changedSelectedCoin(mSearchOptionDataManager.getCoinList().get(index).getId(), isChecked);
                updateSearchCount();
            }
        }
    };

    private CheckableFrameLayout.OnCheckedChangeListener mGenderChangedListener = new CheckableFrameLayout.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(View view, boolean isChecked) {
            // Gender is 1-based: button i means gender i + 1, and 0 means no gender filter. For
            // example, unchecking the second button writes 0, not 2.
            int gender = 0;

            if (isChecked) {
                int index = (int) view.getTag();
                gender = index + 1;
            }

            // Makes the gender buttons a single-choice group. If unchecking another button fires
            // this listener with false, that call writes 0 first, and the setGender below then
            // writes the chosen value last.
            if (isChecked && mGenderButtons != null) {
                for (CheckableFrameLayout frameLayout : mGenderButtons) {
                    if (!frameLayout.equals(view)) {
                        frameLayout.setChecked(false);
                    }
                }
            }

            if (mSearchOption != null) {
                // 선택된 성별 데이터를 구할 수 있음
                mSearchOption.setGender(gender);
                updateSearchCount();
            }
        }
    };

    private CheckableFrameLayout.OnCheckedChangeListener mAgeChangedListener = new CheckableFrameLayout.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(View view, boolean isChecked) {
            // The same mapping as gender: age button i means age i + 1, and unchecking any button
            // writes 0.
            int age = 0;

            if (isChecked) {
                int index = (int) view.getTag();
                age = index + 1;
            }

            // The age buttons form a single-choice group in the same way, and the chosen age is
            // written after any resets.
            if (isChecked && mAgeButtons != null) {
                for (CheckableFrameLayout frameLayout : mAgeButtons) {
                    if (!frameLayout.equals(view)) {
                        frameLayout.setChecked(false);
                    }
                }
            }

            if (mSearchOption != null) {
                // 선택된 나이 데이터를 구할 수 있음
                mSearchOption.setAge(age);
                updateSearchCount();
            }
        }
    };

    private CompoundButton.OnCheckedChangeListener mCountryChangedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            // The tag is the area's SearchOptionData, set in addCountry; its id is what the option
            // stores.
            SearchOptionData searchOptionData = (SearchOptionData) compoundButton.getTag();

            if (mSearchOption != null) {
                // 선택된 국가 & 지역 데이터를 구할 수 있음
                mSearchOption.changedSelectedCountry(searchOptionData.getId(), isChecked);

                // A disabled box marks a change made by its country's select-all box. The box is
                // re-enabled here and skips the count request, because onChangedAreaAllCheckBox
                // sends one count after its whole loop.
                if (compoundButton.isEnabled()) {
                    updateSearchCount();
                } else {
                    compoundButton.setEnabled(true);
                }
            }
        }
    };

    public boolean isOpen() {
        return mIsOpen;
    }

    /**
     * onCreateView reassigns mCallback when the parent fragment or the activity implements
     * Callback, so a value set here lasts only if it is set after view creation or neither of them
     * qualifies.
     */
    public void setCallback(Callback callback) {
        this.mCallback = callback;
    }

    /**
     * Takes effect on the next count request; nothing is re-sent when it changes.
     */
    public void setTeacherFilter(int teacherFilter) {
        this.mTeacherFilter = teacherFilter;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_search_option_filter, container, false);
        mInflater = inflater;
        mSearchOptionDataManager = SearchOptionDataManager.getInstance();

        // The parent fragment is preferred over the activity when both implement Callback.
        if (getParentFragment() != null && getParentFragment() instanceof Callback) {
            mCallback = (Callback) getParentFragment ();
        } else if (getActivity() != null && getActivity() instanceof Callback) {
            mCallback = (Callback) getActivity();
        }

        // openSearchOption is the only place that sets this to true.
        mIsOpen = false;
        initViews (rootView);
        return rootView;
    }

    protected void initViews (View view)
    {
        // getResources below needs an attached activity. Without one, no views or lists are set
        // up.
        if (getActivity() == null) {
            return;
        }

        mRootView  = view.findViewById(R.id.searchOption_view_root);
        mSearchOptionTextFeature = view.findViewById(R.id.searchOption_text_feature);
        mSearchOptionTextRequireCoin = view.findViewById(R.id.searchOption_text_require_coin);

        mFeatureTagLayout = view.findViewById(R.id.searchOption_layout_feature);
        mCoinTagLayout = view.findViewById(R.id.searchOption_layout_require_coin);

        WrapLayout mGenderLayout = view.findViewById(R.id.searchOption_layout_gender);
        WrapLayout mAgeLayout = view.findViewById(R.id.searchOption_layout_age);
        mCountryLayout = view.findViewById(R.id.searchOption_layout_country);

        mFiveMinutesSwitchView = view.findViewById(R.id.searchOption_switch_five_minutes_frame);
        mFiveMinutesSwitch = view.findViewById(R.id.searchOption_switch_five_minutes);
        mLessonNowSwitch = view.findViewById(R.id.searchOption_switch_lesson_now);
        mFavoriteSwitch = view.findViewById(R.id.searchOption_switch_favorite);
        mFavoriteSwitchMask = view.findViewById(R.id.searchOption_view_mask);

        // 버튼 관련 배열 초기화
        mCoinButtons = new ArrayList<>();
        mFeatureButtons = new ArrayList<>();
        mGenderButtons = new ArrayList<>();
        mAgeButtons = new ArrayList<>();
        mCountryCheckboxes = new ArrayList<>();
        mAreaCheckBoxes = new ArrayList<>();

        // The array order defines the values: the button at index i stands for i + 1, both in the
        // listener and in setSearchOptionData.
        String[] genderArray = getResources().getStringArray(R.array.searchOption_list_gender);

        for (int i = 0; i < genderArray.length; i++) {
            CheckableFrameLayout frameLayout = addButton(mGenderLayout, i, genderArray[i], mGenderChangedListener);
            mGenderButtons.add(frameLayout);
        }

        String[] ageArray = getResources().getStringArray(R.array.searchOption_list_age);

        for (int i = 0; i < ageArray.length; i++) {
            CheckableFrameLayout frameLayout = addButton(mAgeLayout, i, ageArray[i], mAgeChangedListener);
            mAgeButtons.add(frameLayout);
        }

        // 검색 조건 저장 버튼과 저장된 검색 조건 버튼. Both need a logged-in user; the saved-search
        // button is enabled by updateSavedSearchButton once saved conditions exist.
        View saveSearchButton = view.findViewById(R.id.searchOption_button_save_search);
        saveSearchButton.setEnabled(NetworkHelper.isUserLoggedIn());
        saveSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveSearchOption ();
            }
        });

        mSavedSearchButton = view.findViewById(R.id.searchOption_button_saved_search);
        mSavedSearchButton.setEnabled(false);
        mSavedSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSavedSearchOption ();
            }
        });

        // Feature, coin and country controls are built here or after a fetch. The lists they fill
        // must already exist, so this runs after they are created above. For a logged-in user the
        // saved search conditions are fetched first, and SavedSearchCallback builds the controls
        // whether that fetch succeeds or not.
        if (NetworkHelper.isUserLoggedIn() && getCustomActivity() != null && getCustomActivity().getNetworkHelper() != null) {
            getCustomActivity().showLoadingIndicator();
            mSearchOptionDataManager.requestSavedSearchOptionList(getCustomActivity().getNetworkHelper(), new SavedSearchCallback(this));
        } else {
            initSearchOptionData ();
        }

        // 검색 조건 초기화 >> 모든 조건을 비우기 위한 버튼
        view.findViewById(R.id.searchOption_button_clear_all).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearSearchOption ();
            }
        });

        // 사푸리 유저일 시 나타나지 않는 화면을 GONE 처리
        if (UserDataManager.getInstance().isSapuriUser()) {
            mSearchOptionTextFeature.setVisibility(View.GONE);
            mSearchOptionTextRequireCoin.setVisibility(View.GONE);
            mFiveMinutesSwitchView.setVisibility(View.GONE);

            mCoinTagLayout.setVisibility(View.GONE);
            mFeatureTagLayout.setVisibility(View.GONE);
        }

        // 최근 접속 및 온라인 토글 버튼의 리스너 처리
        // 최근 접속 or 온라인인 경우 주 활동시간대 조건을 초기화
        mLessonNowSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // If the panel was never opened, the option is taken straight from Callback
                // without copyData. If there is none, the change is dropped and no count is
                // requested.
                if (mSearchOption == null) {
                    if (mCallback != null) {
                        mSearchOption = mCallback.getSearchOption();
                    }

                    if (mSearchOption == null) {
                        return;
                    }
                }

                if (isChecked) {
                    if (!UserDataManager.getInstance().isSapuriUser()) {
                        mFiveMinutesSwitchView.setVisibility(View.VISIBLE); // 최근접속 or 온라인 처리시 5분 무료 건 레슨 노출
                    }

                    // Lesson-now is the only toggle that hands the option to Callback right away
                    // instead of waiting for search.
                    mSearchOption.clearDayData();
                    if (mCallback != null) {
                        mCallback.setSearchOption(mSearchOption);
                    }
                } else {
                    mFiveMinutesSwitchView.setVisibility(View.GONE); // 최근 접속이나 온라인을 켜지 않았을 시 5분 무료 건 레슨 GONE 처리
                    // Switching lesson-now off also turns five-minutes off in the option and on
                    // the switch. The switch's own listener may then write false again and request
                    // its own count.
                    mSearchOption.setFiveMinutes(false);
                    mFiveMinutesSwitch.setChecked(false);
                }

                mSearchOption.setState(isChecked ? 1 : 0); // 체크시 온라인으로 변경
                mSearchOption.setLessonNow(isChecked);
                updateSearchCount();
            }
        });

        // 5분 무료 건 레슨 버튼의 리스너 처리
        mFiveMinutesSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (mSearchOption == null) {
                    if (mCallback != null) {
                        mSearchOption = mCallback.getSearchOption();
                    }

                    if (mSearchOption == null) {
                        return;
                    }
                }

                // Five-minutes changes only the option and the count; nothing reaches Callback
                // until search is pressed.
                mSearchOption.setFiveMinutes(isChecked);
                updateSearchCount();
            }
        });

        // 즐겨찾기 토글 시 즐겨찾기 강사만 검색하도록 설정
        mFavoriteSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (mSearchOption == null) {
                    if (mCallback != null) {
                        mSearchOption = mCallback.getSearchOption();
                    }

                    if (mSearchOption == null) {
                        return;
                    }
                }

                // Favorite changes only the option and the count; nothing reaches Callback until
                // search is pressed.
                mSearchOption.setOnlyFavorite(isChecked);
                updateSearchCount();
            }
        });

        mSearchButton = view.findViewById(R.id.searchOption_button_search);
        mLoadingView = view.findViewById(R.id.searchOption_indicator_search);

        // XML 뷰 꾸민 것에 대해 클릭 이벤트를 배정하기 위한 처리
        view.findViewById(R.id.searchOption_button_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeSearchOption ();
            }
        });

        // The list receives the edited option only through this call, clearSearchOption, the
        // lesson-now switch or TeacherListRefreshCallback. Closing in any other way leaves the
        // list's option as it was.
        mSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCallback != null) {
                    mCallback.setSearchOption (mSearchOption);
                }

                closeSearchOption ();
            }
        });

        // 팝업 밖 터치시 === 터치 이벤트를 날려준다.
        mRootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.performClick ();
                return true;
            }
        });
    }

    // 검색 옵션을 초기화해줌
    final void initSearchOptionData ()
    {
        // This is also the re-entry point after a fetch, so it checks again that the fragment is
        // still attached.
        if (getActivity() == null || isDetached()) {
            return;
        }

        ArrayList<SearchOptionData> featureList = mSearchOptionDataManager.getFeatureList();
        ArrayList<SearchOptionData> coinList = mSearchOptionDataManager.getCoinList();
        ArrayList<SearchOptionData> countryList = mSearchOptionDataManager.getCountryList();

        // All three lists must be present. If any one is null, the data is fetched and this method
        // runs again from the fetch callback.
        if (featureList != null && coinList != null && countryList != null) {
            // 기능을 비롯한 각종 지표들에 대해 초기화
            for (int i=0; i<featureList.size(); i++)
            {
                SearchOptionData searchOptionData = featureList.get(i);
                // Feature labels are formatted from a string resource around the feature name; the
                // tag i is the feature's index in featureList.
                CheckableFrameLayout mFeatureLayout = addButton(mFeatureTagLayout, i, getString(R.string.teacher_detail_intro_features_item, searchOptionData.getName()), mFeatureChangedListener);
                mFeatureButtons.add(mFeatureLayout);
            }

            // 코인에 대해 초기화
            for (int i=0; i<coinList.size(); i++)
            {
                CheckableFrameLayout mCoinLayout = addButton(mCoinTagLayout, i, coinList.get(i).getName(), mCoinChangedListener);
                mCoinButtons.add(mCoinLayout);
            }

            // 국가 목록 초기화
            for (int i = 0; i < countryList.size(); i++) {
                addCountry(mCountryLayout, i, countryList.get(i));
            }
            return;
        }

        // Without a network helper nothing is fetched, and the feature, coin and country areas
        // stay empty.
        if (getCustomActivity() != null && getCustomActivity().getNetworkHelper() != null) {
            // 검색 조건 데이터가 없으면 서버에서 받아온 뒤 다시 초기화
            mSearchOptionDataManager.requestFetch(getCustomActivity(), getCustomActivity().getNetworkHelper(), new DataManagerCallback() {
                @Override
                public void finish() {
                    initSearchOptionData();
                }

                @Override
                public void error(String resultCode, String errorMessage) {
                    if (getCustomActivity() != null) {
                        DialogUtils.showNetworkErrorDialog(getCustomActivity ());
                    }
                }
            });
        }
    }

    /**
     * Inflates one toggleable button with a generated id and tags it with its position, which both
     * the listeners and setSearchOptionData use as a list index. The button is added to the parent
     * before the tag and the listener are set.
     */
    private CheckableFrameLayout addButton(ViewGroup parent, int position, String title, CheckableFrameLayout.OnCheckedChangeListener onCheckedChangeListener) {
        CheckableFrameLayout frameLayout = (CheckableFrameLayout) mInflater.inflate(R.layout.view_button_search_option, parent, false);
        TextView textView = frameLayout.findViewById(R.id.searchOptionButton_textView_title);
        textView.setText(title);
        frameLayout.setId(View.generateViewId());
        frameLayout.setCanToggle(true);
        parent.addView(frameLayout);
        frameLayout.setTag(position);
        frameLayout.setOnCheckedChangeListener (onCheckedChangeListener);

        return frameLayout;
    }

    /**
     * Builds one collapsible country section: a select-all box first, then one box per area in
     * getInsideData order. Each area box goes both into this country's local list, which becomes
     * the select-all box's tag, and into the fragment-wide mCountryCheckboxes. Tapping the country
     * name toggles the section open or closed.
     */
    private void addCountry (ViewGroup parent, int position, SearchOptionData searchOptionData)
    {
        final ExpandableLayout expandableLayout = (ExpandableLayout)mInflater.inflate(R.layout.view_country_area, parent, false);
        final LinearLayout contentLayout = expandableLayout.findViewById(R.id.container);
        ArrayList<SearchOptionData> insideSearchOptionData = searchOptionData.getInsideData();

        final AppCompatCheckBox allCheckBox = (AppCompatCheckBox) mInflater.inflate(R.layout.view_country, contentLayout, false);
        allCheckBox.setText(getString(R.string.searchOption_button_selectAll, searchOptionData.getName()));
        contentLayout.addView(allCheckBox);

        ArrayList<AppCompatCheckBox> checkBoxList = new ArrayList<>();

        for (int i = 0; i < insideSearchOptionData.size(); i++) {
            AppCompatCheckBox checkBox = (AppCompatCheckBox) mInflater.inflate(R.layout.view_country, contentLayout, false);
            checkBox.setText(insideSearchOptionData.get(i).getName());
            contentLayout.addView(checkBox);
            checkBoxList.add(checkBox);
            checkBox.setTag(insideSearchOptionData.get(i));
            checkBox.setOnCheckedChangeListener(mCountryChangedListener);
            mCountryCheckboxes.add(checkBox);
        }

        allCheckBox.setTag (checkBoxList);
        allCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Skipped while setSearchOptionData syncs this box, so matching the box to its
                // areas does not force every area to its state.
                if (!mIsRestoringArea) {
                    onChangedAreaAllCheckBox (compoundButton);
                }
            }
        });
        mAreaCheckBoxes.add(allCheckBox);

        TextView textView = expandableLayout.findViewById(R.id.searchOption_textView_area);
        textView.setText(searchOptionData.getName());
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (expandableLayout.isExpanded()) {
                    expandableLayout.collapse();
                } else {
                    expandableLayout.expand();
                }
            }
        });

        parent.addView(expandableLayout);
    }

    /**
     * Copies the select-all state to each area box. A box about to change is disabled first, so
     * its own listener re-enables it and skips the count. For example, with areas [on, off] and
     * select-all turned on, only the second box is disabled, checked and re-enabled, and one
     * request follows.
     */
    private void onChangedAreaAllCheckBox (CompoundButton compoundButton) {
        ArrayList<AppCompatCheckBox> checkBoxList = (ArrayList) compoundButton.getTag ();

        for (int i = 0; i < checkBoxList.size(); i++) {
            AppCompatCheckBox checkBox = checkBoxList.get(i);
            // A box that already matches stays enabled. setChecked does not notify a
            // CompoundButton listener when the state is unchanged, so that box would never be
            // re-enabled if it were disabled here.
            checkBox.setEnabled(checkBox.isChecked() == compoundButton.isChecked());
            checkBox.setChecked(compoundButton.isChecked()); // all check 상태를 체크
        }

        updateSearchCount();
    }

    /**
     * Mirrors mSearchOption into every control and requires it to be non-null. Changing a
     * control's checked state can fire its listener, which writes the same value back and may
     * request a count. openSearchOption and setCondition both request one afterwards anyway.
     */
    private void setSearchOptionData () {
        if(mFeatureButtons != null && mFeatureButtons.size() > 0) {
            for (int i=0; i<mFeatureButtons.size(); i++)
            {
                CheckableFrameLayout frameLayout = mFeatureButtons.get(i);
                int index = (int) frameLayout.getTag();
                SearchOptionData searchOptionData = mSearchOptionDataManager.getFeatureList().get(index);
                frameLayout.setChecked(mSearchOption.getSelectedFeature().contains(searchOptionData.getFlagName()));
            }
        }

        if(mCoinButtons != null && mCoinButtons.size() > 0) {
            for (int i=0; i<mCoinButtons.size(); i++)
            {
                CheckableFrameLayout frameLayout = mCoinButtons.get(i);
                int index = (int) frameLayout.getTag();
                SearchOptionData searchOptionData = mSearchOptionDataManager.getCoinList().get(index);
                frameLayout.setChecked(mSearchOption.getSelectedCoin().contains(searchOptionData.getId()));
            }
        }

        if(mGenderButtons != null && mGenderButtons.size() > 0) {
            for (int i=0; i<mGenderButtons.size(); i++)
            {
                CheckableFrameLayout frameLayout = (CheckableFrameLayout) mGenderButtons.get(i);
                // Gender button i is checked only when the stored gender is i + 1, so gender 0
                // leaves every gender button unchecked.
                frameLayout.setChecked(mSearchOption.getGender() == i+1);
            }
        }

        if(mAgeButtons != null && mAgeButtons.size() > 0) {
            for (int i=0; i<mAgeButtons.size(); i++)
            {
                CheckableFrameLayout frameLayout = mAgeButtons.get(i);
                // Age button i is checked when the age is i + 1, matching the listener's mapping.
                frameLayout.setChecked(mSearchOption.getAge() == i+1);
            }
        }

        if(mCountryCheckboxes != null && mCountryCheckboxes.size() > 0) {
            for (int i=0; i<mCountryCheckboxes.size(); i++)
            {
                AppCompatCheckBox checkBox = mCountryCheckboxes.get(i);
                SearchOptionData searchOptionData = (SearchOptionData) checkBox.getTag ();
                checkBox.setChecked(mSearchOption.getSelectedCountry().contains(searchOptionData.getId()));
            }
        }

        // Runs after the area boxes are set, so each select-all box follows them. It is checked
        // only if every area of its country is checked, and a country with no areas leaves it
        // checked.
        if (mAreaCheckBoxes != null && mAreaCheckBoxes.size() > 0) {
            for (int i = 0; i<mAreaCheckBoxes.size(); i++) {
                AppCompatCheckBox checkBox = mAreaCheckBoxes.get(i);
                ArrayList<AppCompatCheckBox> checkBoxList = (ArrayList) checkBox.getTag();
                boolean isAllAreaCheckBox = true;

                for (AppCompatCheckBox checkBox1 : checkBoxList) {
                    if (!checkBox1.isChecked()) {
                        isAllAreaCheckBox = false;
                        break;
                    }
                }

                // The flag stops onChangedAreaAllCheckBox, which would otherwise push this box's
                // state onto every area and uncheck a partly selected country.
                mIsRestoringArea = true;
                checkBox.setChecked(isAllAreaCheckBox);
                mIsRestoringArea = false;
            }
        }

        mFavoriteSwitch.setChecked(mSearchOption.isOnlyFavorite());
        // Favorite filtering needs a logged-in user and is locked when the search type is already
        // Favorite. SearchCountCallback later sets the enabled state again.
        mFavoriteSwitch.setEnabled(NetworkHelper.isUserLoggedIn() && mSearchOption.getSearchType() != SearchOption.SearchType.Favorite);
        mFavoriteSwitchMask.setVisibility(mFavoriteSwitch.isEnabled() ? View.GONE : View.VISIBLE);

        mFiveMinutesSwitch.setChecked(mSearchOption.isHideFiveMinutes());
        // 1 is the state the lesson-now listener writes when the switch is on.
        mLessonNowSwitch.setChecked(mSearchOption.getState() == 1);
    }

    /**
     * Hides the count and disables search until SearchCountCallback fills in the new number. Each
     * call sends its own request, and responses are not matched to requests, so the last one to
     * arrive sets the text.
     */
    private void updateSearchCount() {
        if (getCustomActivity() == null || getCustomActivity().getNetworkHelper() == null || mSearchOption == null) {
            return;
        }

        // 검색 옵션에 해당하는 갯수를 구한다.
        // 검색 갯수는 현재 선택된 검색 조건에 대해 검색결과 수를 표시
        mLoadingView.setVisibility(View.VISIBLE);
        mSearchButton.setEnabled(false);
        mSearchButton.setText(null);

        getCustomActivity().getNetworkHelper().requestTeacherSearchCount(1, 0, mTeacherFilter, mSearchOption.buildSearchOption(),
                new SearchCountCallback(this));
    }

    /**
     * Does nothing if the panel is already open. Closing without search never calls
     * setSearchOption, so the list's option stays as it was.
     */
    public void openSearchOption() {
        if (mIsOpen == false) {
            if (mCallback != null) {
                mSearchOption = mCallback.getSearchOption().copyData();
            }

            // Used when there is no Callback: a new Normal option.
            if (mSearchOption == null) {
                mSearchOption = new SearchOption(SearchOption.SearchType.Normal);
            }

            mIsOpen = true;
            mRootView.setVisibility(View.VISIBLE);

            Animation ani = AnimationUtils.loadAnimation(getActivity(), R.anim.popup_open_enter);
            mRootView.startAnimation(ani);

            // The controls are synced first, then a count is requested for the complete state.
            setSearchOptionData ();
            updateSearchCount ();
        }
    }

    /**
     * mIsOpen turns false at once, so a second call during the exit animation does nothing. The
     * root stays visible until the animation ends, and the activity is told right away, not after
     * the animation.
     */
    public void closeSearchOption ()
    {
        if (mIsOpen) {
            mIsOpen = false;
            mRootView.setVisibility(View.VISIBLE);

            Animation ani = AnimationUtils.loadAnimation(getActivity(), R.anim.popup_close_exit);
            ani.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mRootView.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            mRootView.startAnimation(ani);

            if (getActivity() != null && getActivity() instanceof CloseCallback) {
                ((CloseCallback) getActivity()).closeSearchOption();
            }
        }
    }

    /**
     * With false the panel hides at once, without animation; with true it closes the animated way.
     */
    public void closeSearchOption (boolean isClose) {
        if (isClose) {
            closeSearchOption ();
        } else {
            mIsOpen = false;
            mRootView.setVisibility(View.GONE);

            if (getActivity() != null && getActivity() instanceof CloseCallback) {
                ((CloseCallback) getActivity()).closeSearchOption();
            }
        }
    }

    /**
     * mSearchOption must already be set, which means the panel has been opened. The cleared option
     * reaches the list at once, and then the panel closes.
     */
    public void clearSearchOption() {
        mSearchOption.clearFilterData();

        if (mCallback != null) {
            mCallback.setSearchOption(mSearchOption);
        }

        closeSearchOption ();
    }

    /**
     * The saved-search button shows its label, a space and the count. For example, with 3 saved
     * entries the text ends in " 3" and the button is enabled; with 0 entries it is disabled.
     */
    final void updateSavedSearchButton() {
        mSavedSearchButton.setText(getString(R.string.searchOption_button_saved_search) + " "  + mSearchOptionDataManager.getSavedSearchOptionList().size());
        mSavedSearchButton.setEnabled(mSearchOptionDataManager.getSavedSearchOptionList().size() > 0);
    }

    // 저장된 검색 조건 목록을 연다. The dialog reads the list and calls back setCondition,
    // showConfirmDialog and onClose.
    private void openSavedSearchOption() {
        // A new dialog is created on each open. The reference is kept so onOkButton can refresh
        // its list after a delete, and onClose clears it.
        mSavedSearchDialog = new SavedSearchOptionEditDialogFragment();
        mSavedSearchDialog.setTargetFragment(this, 0);
        mSavedSearchDialog.setCallback(this);
        mSavedSearchDialog.setCloseCallback(this);
        mSavedSearchDialog.show(getFragmentManager(), "savedSearchOptionEditDialog");
    }

    /**
     * Saves the option being edited. CommonDialogCallback reports the result in a dialog.
     */
    private void saveSearchOption() {
        if (getCustomActivity() == null || getCustomActivity().getNetworkHelper() == null || mSearchOption == null) {
            return;
        }

        // CommonDialogCallback hides this indicator on both success and error.
        getCustomActivity().showLoadingIndicator();
        mSearchOptionDataManager.saveSearchOption(getCustomActivity().getNetworkHelper(), mSearchOption, new CommonDialogCallback(this));
    }

    /**
     * A saved condition picked in the list replaces the option being edited; this screen's search
     * type is kept. Like any other change, it reaches the teacher list when search is pressed.
     */
    @Override
    public void setCondition(int position) {
        // The type is read before the option is replaced, because the saved entry may carry a
        // different type.
        SearchOption.SearchType searchType = mSearchOption.getSearchType();
        mSearchOption = mSearchOptionDataManager.getSavedSearchOptionList().get(position).copyData();
        mSearchOption.setSearchType(searchType);

        setSearchOptionData ();
        updateSearchCount ();
    }

    // 저장된 검색 조건 삭제 전에 확인
    @Override
    public void showConfirmDialog(int position) {
        // CommonOkNoDialogFragment reports only OK or No, so the position is kept here for
        // onOkButton.
        mDeletePosition = position;

        CommonOkNoDialogFragment dialogFragment = new CommonOkNoDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(CommonOkNoDialogFragment.ARGS_DIALOG_TITLE, R.string.searchOption_saved_search_delete_confirm);
        bundle.putInt(CommonOkNoDialogFragment.ARGS_DIALOG_OK_BUTTON_COLOR, R.drawable.button_common_round_light_green);
        bundle.putInt(CommonOkNoDialogFragment.ARGS_DIALOG_NO_BUTTON_COLOR, R.drawable.button_common_gray);
        dialogFragment.setArguments(bundle);
        dialogFragment.setCallback(this);
        dialogFragment.show(getFragmentManager(), "commonOkNoDialogFragment");
    }

    /**
     * Deletion confirmed: the saved condition is deleted, then the open list and the saved-search
     * button are refreshed.
     */
    @Override
    public void onOkButton() {
        // Kept in a final local so the delete callbacks use this activity without calling
        // getCustomActivity again.
        final CustomActivity activity = getCustomActivity();
        if (activity == null || activity.getNetworkHelper() == null) {
            return;
        }

        activity.showLoadingIndicator();
        // The position indexes the saved list as it stands when OK is pressed.
        mSearchOptionDataManager.deleteSavedSearchOption(activity.getNetworkHelper(), mSearchOptionDataManager.getSavedSearchOptionList().get(mDeletePosition), new DataManagerCallback() {
            @Override
            public void finish() {
                activity.hideLoadingIndicator();
                if (mSavedSearchDialog != null) {
                    // The list is refreshed only while the saved-list dialog is still open;
                    // onClose sets the reference to null.
                    mSavedSearchDialog.updateList();
                }
                updateSavedSearchButton();
            }

            @Override
            public void error(String resultCode, String errorMessage) {
                activity.hideLoadingIndicator();
                DialogUtils.showNetworkErrorDialog(activity);
            }
        });
    }

    @Override
    public void onNoButton() {
        /* no op */
    }

    /**
     * OK of the dialog shown when saving fails with code 2 (no room for another saved condition):
     * the saved list opens so that one can be deleted.
     */
    @Override
    public void onOkClick() {
        openSavedSearchOption();
    }

    // 저장된 검색 조건 다이얼로그의 닫기 버튼
    @Override
    public void onClose() {
        mSavedSearchDialog = null;
    }

    public void setWidth (int width) {
        if (mRootView != null) {
            // The root's parent must be a FrameLayout for this cast. The params are changed in
            // place, so the new width applies on the next layout pass.
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mRootView.getLayoutParams();
            layoutParams.width = width;
        }
    }

    // 검색 옵션 화면의 마진 설정
    public void setMargin (int startMargin, int topMargin, int endMargin, int bottomMargin) {
        if (mRootView != null) {
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mRootView.getLayoutParams();
            // The start and end margins follow the layout direction, so in right-to-left layouts
            // start is the right side.
            layoutParams.setMarginStart(startMargin);
            layoutParams.setMarginEnd(endMargin);
            layoutParams.topMargin = topMargin;
            layoutParams.bottomMargin = bottomMargin;
        }
    }
}
