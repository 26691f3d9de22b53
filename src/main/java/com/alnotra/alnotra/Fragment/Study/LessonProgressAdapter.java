/*
 * Adapts lesson progress data to a list whose rows are, in order, one summary row, one header row,
 * one row per textbook and one final row listing excluded textbooks. The summary row holds a pie
 * chart comparing weekly study time with the weekly goal, total time and lesson count, and seven
 * daily time bars. All figures come from the LessonProgressDataManager singleton, and
 * mIsCourseSelected picks the course list or the series list of textbooks. The summary row is
 * refilled only while mDataIsChanged is set. Button taps are forwarded to the optional Callback.
 */
package com.alnotra.alnotra.Fragment.Study;

import android.graphics.Color;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.github.aakira.expandablelayout.ExpandableLinearLayout;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.alnotra.alnotra.Activity.CustomActivity;
import com.alnotra.alnotra.DataManager.UserDataManager;
import com.alnotra.alnotra.Model.LessonProgress.LessonProgress;
import com.alnotra.alnotra.Model.LessonProgress.TextbookLessonProgress;
import com.alnotra.alnotra.Model.LessonProgressDataManager;
import com.alnotra.alnotra.Network.NetworkHelper;
import com.alnotra.alnotra.R;
import com.alnotra.alnotra.Util.AppDateUtils;
import com.alnotra.alnotra.Util.ScreenUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * レッスン進捗管理用アダプタ。
 */
public class LessonProgressAdapter extends BaseAdapter {

    /**
     * May stay null; every click handler and the delayed expand runnable check it before calling.
     */
    private Callback mCallback;
    /**
     * Filled lazily by getLessonProgressDataManager; read it through that method, not directly.
     */
    private LessonProgressDataManager mLessonProgressDataManager;

    /**
     * Chooses which textbook list getTextBookList returns and which header button shows as
     * selected, so changing it also changes getCount and getItem.
     */
    private boolean mIsCourseSelected = false;
    /**
     * The constructor sets this to true so the first bind of the summary row fills it. getMainView
     * clears it after filling, and setDataIsChanged(true) is needed before the chart and totals
     * are rebuilt again.
     */
    private boolean mDataIsChanged = false;
    /**
     * Held by the adapter rather than a view holder, so rebinding or recycling the excluded row
     * restores the open or closed state set by the toggle button.
     */
    private boolean mIsExpanded = false; // 除外教材リスト展開状態

    private LayoutInflater mLayoutInflater = null;
    private CustomActivity mActivity = null;

    // 各パートのポジション定義
    public static final int POSITION_MAIN = 0; // メインビュー
    /**
     * These positions double as view type ids: rows 0 and 1 are their own types, and every row
     * between the header and the last row uses POSITION_TEXTBOOK.
     */
    public static final int POSITION_HEADER = 1; // ヘッダービュー
    public static final int POSITION_TEXTBOOK = 2; // 教材リスト表示用ビュー
    /**
     * Also equals the number of fixed rows (summary, header, excluded list) that getCount adds to
     * the textbook count.
     */
    public static final int POSITION_EXCLUDED_LIST = 3; // 除外教材リスト表示用ビュー

    /**
     * Receives the user actions from this list; the textbook and course methods fire from the
     * header row's two buttons.
     */
    public interface Callback {
        // 学習目標変更ボタンを押した
        void pushChangeGoalButton();
        void pushTextBookButton();
        void pushCourseButton();
        // 除外教材リストを展開したとき
        void expandExcludedList();
    }

    /**
     * Sets mDataIsChanged so the summary row is filled on its first bind.
     */
    public LessonProgressAdapter(CustomActivity activity, LayoutInflater inflater) {
        mActivity = activity;
        mLayoutInflater = inflater;
        mDataIsChanged = true;
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    public void setDataIsChanged(boolean dataIsChanged) {
        mDataIsChanged = dataIsChanged;
    }

    public void setIsCourseSelected(boolean isCourse) {
        mIsCourseSelected = isCourse;
    }




    // itemType設定用メソッド
    // ----------------------
    @Override
    public int getViewTypeCount() {
        // One type for each of the four position constants.
        return 4;
    }
    // それぞれのviewがなんのtypeかをintでreturn(getViewTypeCountまでの数字を返す必要がある)
    @Override
    public int getItemViewType(int position) {
        // Example with two textbooks, where getCount is 5: row 0 is the summary, row 1 the header,
        // rows 2 and 3 textbooks and row 4 the excluded list. With no textbooks the count is 3,
        // and row 2 is the excluded list because it is the last row.
        if (position < 2) {
            return  position;
        } else if (position == getCount() - 1) {
            return POSITION_EXCLUDED_LIST;
        } else {
            return POSITION_TEXTBOOK;
        }
    }
    // 各要素をタップできないようにする
    @Override
    public boolean isEnabled(int position) {
        // No row reacts to taps as a list item; interaction happens only through the buttons
        // inside rows.
        return false;
    }




    @Override
    public int getCount() {
        // A null list counts as empty, so the list still has its three fixed rows.
        int size = 0;
        if (getTextBookList() != null) {
            size = getTextBookList().size();
        }
        // メイン・ヘッダー・除外教材リストの3行分を加える
        size += POSITION_EXCLUDED_LIST;
        return size;
    }

    @Override
    public TextbookLessonProgress getItem(int position) {
        // Returns null for the summary, header and excluded rows. Textbook rows are offset by two,
        // so position 3 maps to list index 1.
        if (position == POSITION_MAIN
                || position == POSITION_HEADER
                || position == getCount() - 1
                || (getTextBookList() == null)) {
            return null;
        }
        return getTextBookList().get(position - POSITION_TEXTBOOK);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    // 1つのViewに対して作成するレイアウトを決める(複数のViewを出す場合に必要)
    // getViewTypeCountの数だけのレイアウトを場合分けする
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Each type has its own layout and view holder, so a recycled convertView always matches
        // the builder it is passed to.
        int type = getItemViewType(position);
        switch (type) {
            case POSITION_MAIN:
                return getMainView(convertView, parent);
            case POSITION_HEADER:
                return getTextBookHeaderView(convertView, parent);
            case POSITION_TEXTBOOK:
                return getTextBookView(position, convertView, parent);
            case POSITION_EXCLUDED_LIST:
                return getExcludedListView(convertView, parent);
        }
        // Reached only for a type outside the four constants, which getItemViewType does not
        // return.
        return null;
    }




    /**
     * Inflates the summary layout once, configures the chart, builds the seven daily bars and
     * wires the goal button; later binds reuse the holder stored in the view tag.
     */
    private View getMainView(View convertView, ViewGroup parent) {
        MainViewHolder mHolder;
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.list_progress_main, parent, false);
            mHolder = new MainViewHolder();

            mHolder.pieChart = convertView.findViewById(R.id.lesson_progress_pieChart);
            mHolder.pieCenterTextHour =
                    convertView.findViewById(R.id.lesson_progress_chart_center_text_hours);
            mHolder.pieCenterTextMinute =
                    convertView.findViewById(R.id.lesson_progress_chart_center_text_minutes);
            mHolder.totalLessonHour =
                    convertView.findViewById(R.id.lesson_progress_lesson_time_hours);
            mHolder.totalLessonMinutes =
                    convertView.findViewById(R.id.lesson_progress_lesson_time_minutes);
            mHolder.totalLessonCount =
                    convertView.findViewById(R.id.lesson_progress_lesson_count);
            mHolder.weeklyGoalHour =
                    convertView.findViewById(R.id.lesson_progress_weekly_goal_hour);
            mHolder.weeklyGoalMinutes =
                    convertView.findViewById(R.id.lesson_progress_weekly_goal_minutes);
            mHolder.weeklyGoalHourLabel =
                    convertView.findViewById(R.id.lesson_progress_weekly_goal_hour_label);
            mHolder.weeklyGoalMinutesLabel =
                    convertView.findViewById(R.id.lesson_progress_weekly_goal_minutes_label);
            mHolder.timeBarContainer =
                    convertView.findViewById(R.id.lesson_progress_timeBar_container);
            mHolder.setGoalSettingsButton =
                    convertView.findViewById(R.id.lesson_progress_goal_set_button);

            // Chart styling is applied only when the view is inflated, because a recycled view
            // keeps these settings.
            mHolder.pieChart.setHoleRadius(70f);
            mHolder.pieChart.getDescription().setEnabled(false); // 説明文を消す
            mHolder.pieChart.getLegend().setEnabled(false); // 項目の色付のところを消す
            mHolder.pieChart.setHoleColor(Color.WHITE); // 真ん中内部の背景を白にする
            mHolder.pieChart.setUsePercentValues(false); // trueにするとグラフ上に"％"表記を表示


            mHolder.pieChart.setOnTouchListener(null);

            // Seven bars, one per weekday; setDaysLessonTimeBar fills bar i from day entry i and
            // label weekDays[i].
            mHolder.lessonTimeBars = new ArrayList<>();
            for (int i = 0; i < 7; i++) {
                View view = initTimeBar(mHolder.timeBarContainer);
                mHolder.timeBarContainer.addView(view);
                mHolder.lessonTimeBars.add(view);
            }

            mHolder.setGoalSettingsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mCallback != null) {
                        mCallback.pushChangeGoalButton();
                    }
                }
            });

            // Stores the holder so the else branch can skip the findViewById lookups.
            convertView.setTag(mHolder);
        } else {
            mHolder = (MainViewHolder)convertView.getTag();
        }

        // 変更があった場合のみ実行
        if (mDataIsChanged) {
            updateLessonProgressData(mHolder);
            // Cleared right after the update, so later getView calls for the summary row reuse the
            // filled views without rebuilding the chart.
            mDataIsChanged = false;
        }

        return convertView;
    }

    /**
     * Builds the header row with the textbook and course buttons, which forward taps to the
     * callback.
     */
    private View getTextBookHeaderView(View convertView, ViewGroup parent) {
        TextBookHeaderViewHolder mHolder;
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.list_progress_textbook_header, parent, false);
            mHolder = new TextBookHeaderViewHolder();

            mHolder.textbookButton =
                    convertView.findViewById(R.id.lesson_progress_textbook_button);
            mHolder.courseButton =
                    convertView.findViewById(R.id.lesson_progress_course_button);

            mHolder.textbookButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mCallback != null) {
                        mCallback.pushTextBookButton();
                    }
                }
            });
            mHolder.courseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mCallback != null) {
                        mCallback.pushCourseButton();
                    }
                }
            });

            convertView.setTag(mHolder);
        } else {
            mHolder = (TextBookHeaderViewHolder)convertView.getTag();
        }

        // Exactly one of the two buttons is selected at a time, mirroring mIsCourseSelected on
        // every bind.
        mHolder.courseButton.setSelected(mIsCourseSelected);
        mHolder.textbookButton.setSelected(!mIsCourseSelected);

        return convertView;
    }


    /**
     * Binds one textbook row with its title, last lesson text, percentage, image and progress bar,
     * looked up through getItem.
     */
    private View getTextBookView(int position, View convertView, ViewGroup parent) {
        TextBookViewHolder mHolder;
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.list_progress_textbook, parent, false);
            mHolder = new TextBookViewHolder();

            // 共通
            mHolder.textBookTitleView =
                    convertView.findViewById(R.id.lesson_progress_textbook_block_title);
            mHolder.lastLessonDateView =
                    convertView.findViewById(R.id.lesson_progress_textbook_block_last_lesson_date);
            mHolder.textBookImageView =
                    convertView.findViewById(R.id.lesson_progress_textbook_block_image);
            mHolder.percentageTextView =
                    convertView
                            .findViewById(R.id.lesson_progress_block_textbook_percentage);
            mHolder.progressBar =
                    convertView.findViewById(R.id.lesson_progress_block_progressbar);

            convertView.setTag(mHolder);
        } else {
            mHolder = (TextBookViewHolder)convertView.getTag();
        }

        // Null only when the position is not a textbook row or the list is null; the views are
        // then left as they are.
        TextbookLessonProgress mTextbookLessonProgress = getItem(position);
        if (mTextbookLessonProgress != null) {
            // タイトル表示
            mHolder.textBookTitleView.setText(mTextbookLessonProgress.getCategoryName());

            // 最終レッスン日時
            mHolder.lastLessonDateView
                    .setText(mTextbookLessonProgress.getLastLesson());

            // パーセント設定
            mHolder.percentageTextView
                    .setText(mActivity
                    .getString(R.string.common_number_int, mTextbookLessonProgress
                    .getShowingPercentage()));

            // 表示用教材画像取得
            NetworkHelper.loadCacheableImage(mActivity,
                    mTextbookLessonProgress.getImageUrlString(),
                    mHolder.textBookImageView,
                    (int)ScreenUtils.dipToPixel(mActivity, 4),
                    R.drawable.img_no_image_textbook);


            // プログレスバーを設定
            mHolder.progressBar.setProgress(mTextbookLessonProgress.getShowingPercentage());
        }

        return convertView;
    }


    /**
     * Builds the final row: a toggle button, a rotating arrow and an expandable text block listing
     * excluded textbooks.
     */
    private View getExcludedListView(View convertView, ViewGroup parent) {
        ExcludedListViewHolder mHolder;

        if (convertView == null) {
            convertView = mLayoutInflater.inflate(
                    R.layout.list_progress_textbook_excluded_list, parent, false);
            mHolder = new ExcludedListViewHolder();

            mHolder.expandableView =
                    convertView
                    .findViewById(R.id.lesson_progress_expandable_excluded_textbooks);
            mHolder.excludedTextBookNameView =
                    convertView.findViewById(R.id.lesson_progress_textView_excluded_textbooks);
            mHolder.excludedViewLayout =
                    convertView.findViewById(R.id.lesson_progress_layout_excluded_textbooks);
            mHolder.arrowIcon =
                    convertView.findViewById(R.id.lesson_progress_imageView_arrow);

            // A final copy so the anonymous click listener can reach this row's views.
            final ExcludedListViewHolder holder = mHolder;
            convertView.findViewById(R.id.lesson_progress_excluded_textbooks_button)
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            // Closing animates over 150 ms with the arrow at 90 degrees; opening
                            // expands with duration 0 and turns the arrow to 270 degrees.
                            if (mIsExpanded) {
                                holder.expandableView.collapse(
                                        150, new DecelerateInterpolator(2));
                                holder.arrowIcon.setRotation(90);
                            } else {
                                holder.expandableView.expand(0,
                                        new AccelerateDecelerateInterpolator());
                                holder.arrowIcon.setRotation(270);

                                // 少し遅らせてコールバックを呼ぶ
                                Handler handler = new Handler();
                                // The callback is posted 10 ms later on the current thread's
                                // looper instead of being called at once inside the click.
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (mCallback != null) {
                                            mCallback.expandExcludedList();
                                        }
                                    }
                                }, 10);
                            }
                            // Flipped after either branch, so the next tap does the opposite and
                            // the next bind restores the same state.
                            mIsExpanded = !mIsExpanded;
                        }
                    });

            convertView.setTag(mHolder);
        } else {
            mHolder = (ExcludedListViewHolder)convertView.getTag();
        }

        // The excluded names are re-read from the data manager on every bind, so they follow the
        // current data.
        mHolder.excludedTextBookNameView
                .setText(getLessonProgressDataManager()
                        .getShowingExcludedTextBookList(mActivity));

        mHolder.expandableView.initLayout(); // サイズをリサイズ

        notifyDataSetChanged(); // リサイズのときDataSetChanged

        // Reapplies the stored state with duration 0, so rebinding shows the right state at once
        // without animating.
        if (mIsExpanded) { // 展開中か否かで矢印の回転Anime
            mHolder.expandableView.expand(0, new AccelerateDecelerateInterpolator());
            mHolder.arrowIcon.setRotation(270);
        } else {
            mHolder.expandableView.collapse(0, new AccelerateDecelerateInterpolator());
            mHolder.arrowIcon.setRotation(90);
        }


        return convertView;
    }


    // Viewsを担当するViewHolder
    public class MainViewHolder {
        /**
         * The seven inflated bar views, each tagged with its TimeBarViewHolder, are stored in
         * lessonTimeBars.
         */
        PieChart pieChart;
        TextView pieCenterTextHour, pieCenterTextMinute;
        TextView totalLessonHour, totalLessonMinutes,
                totalLessonCount;
        TextView weeklyGoalHour, weeklyGoalMinutes,
                weeklyGoalHourLabel, weeklyGoalMinutesLabel;
        LinearLayout timeBarContainer;
        View setGoalSettingsButton;
        ArrayList<View> lessonTimeBars;
    }

    public class TextBookHeaderViewHolder {
        View textbookButton;
        View courseButton;
    }

    // Viewsを担当するViewHolder
    public class TextBookViewHolder {
        TextView textBookTitleView;
        TextView lastLessonDateView;
        ProgressBar progressBar;
        TextView percentageTextView;
        ImageView textBookImageView;
    }

    public class ExcludedListViewHolder {
        /**
         * Starts collapsed or expanded according to mIsExpanded on each bind.
         */
        ExpandableLinearLayout expandableView;
        TextView excludedTextBookNameView;
        View excludedViewLayout;
        View arrowIcon;
    }

    public class TimeBarViewHolder {
        /**
         * minTextView and minLabelTextView show either whole hours or minutes, depending on the
         * day's total.
         */
        TextView weekTextView;
        TextView minLabelTextView;
        TextView minTextView;
        ProgressBar progressBar;
        View underBar;
    }

    // 進捗データがあったとき、テンプレートのデータに肉付けする
    private void updateLessonProgressData(MainViewHolder mainViewHolder) {

        // Without an activity no strings or colors can be read, so the chart is left as it is.
        // Without progress data the entries stay empty and the chart is given an empty data set.
        if (mActivity == null) {
            return;
        }

        // グラフ用エントリ設定
        ArrayList<PieEntry> entries = new ArrayList<>();
        // 色設定
        int[] colors = new int[2];

        // 進捗空だった場合は空のグラフのまま
        if (getLessonProgressDataManager().getProgressData() != null) { // 進捗データに肉付け

            LessonProgress lessonProgress =
                    getLessonProgressDataManager().getProgressData();

            // 総時間(時間表記)
            int hour = lessonProgress.getTotalLessonTime() / 3600;
            // The total is read as seconds: 5430 gives hour 1 and minute (5430 % 3600) / 60 = 30.
            int minute = lessonProgress.getTotalLessonTime() % 3600 / 60;

            mainViewHolder.totalLessonHour
                    .setText(mActivity.getString(R.string.common_number_int, hour));
            mainViewHolder.totalLessonMinutes
                    .setText(mActivity.getString(R.string.common_number_int, minute));

            mainViewHolder.totalLessonCount
                    .setText(mActivity
                    .getString(R.string.common_number_int, lessonProgress.getTotalLessonCount()));


            // グラフ下レッスンバー肉付け
            setDaysLessonTimeBar(mainViewHolder, lessonProgress);

            // 週間目標時間設定
            setWeeklyGoalTime(mainViewHolder, lessonProgress);

            // 円グラフ肉付け
            entries = setPieData(lessonProgress);

            // 週間総レッスン時間を円グラフ中央に設定
            hour = lessonProgress.getWeeklyLessonTime() / 3600;
            // Same split for the weekly total; formatted with common_number_int2 instead of
            // common_number_int.
            minute = lessonProgress.getWeeklyLessonTime() % 3600 / 60;

            mainViewHolder.pieCenterTextHour
                    .setText(mActivity
                    .getString(R.string.common_number_int2, hour));
            mainViewHolder.pieCenterTextMinute
                    .setText(mActivity
                    .getString(R.string.common_number_int2, minute));
        }

        // グラフの色設定（目標未達成部分（進捗)のみオレンジ）
        colors[0] = mActivity.getColorResource(R.color.common_orange);
        // Color 0 is a fully transparent ARGB value, so only the first slice (time studied) shows
        // in orange and the remainder of the ring stays blank.
        colors[1] = 0;

        // グラフ設定
        PieDataSet dataSet = new PieDataSet(entries, "");
        dataSet.setColors(colors); // エントリのカラー部分をセット
        dataSet.setDrawValues(false); // エントリの数値部分表示するか
        // With a shift of 0, a selected slice does not move outward.
        dataSet.setSelectionShift(0f);
        PieData data = new PieData(dataSet);


        // 円グラフ設定
        mainViewHolder.pieChart.setData(data);
        // Forces the chart to redraw with the new data.
        mainViewHolder.pieChart.invalidate();
    }

    // 週間ゴール設定時、グラフに肉付け
    private ArrayList<PieEntry> setPieData(LessonProgress lessonProgress) {
        // Builds two slices: time studied this week and time left to the weekly goal, which is the
        // daily target times 7.
        ArrayList<PieEntry> entries = new ArrayList<>();

        // 目標設定無ければ0%
        if(lessonProgress.getTargetTime() == 0) {
            // 進捗0か否かで場合分け
            if (lessonProgress.getWeeklyLessonTime() == 0) {
                // No goal and no study: a 0/100 split draws an empty ring.
                entries.add(new PieEntry(0));
                entries.add(new PieEntry(100));
            } else {
                // No goal but some study: the remainder is 0, so the orange slice fills the whole
                // ring.
                entries.add(new PieEntry(lessonProgress.getWeeklyLessonTime()));
                entries.add(new PieEntry(0));
            }
        } else  { // 目標あり
            // Example: a target of 1800 and weekly time 9000 give a goal of 12600 and a remainder
            // of 3600, so about 71% is orange.
            int remainTime = lessonProgress.getTargetTime() * 7 -
                    lessonProgress.getWeeklyLessonTime(); // 目標との差
            if (remainTime >= 0) {
                entries.add(new PieEntry(lessonProgress.getWeeklyLessonTime()));
                entries.add(new PieEntry((lessonProgress.getTargetTime() * 7) -
                        lessonProgress.getWeeklyLessonTime()));
            } else {
                // Past the goal, for example weekly time 15000 against 12600: the remainder is set
                // to 0 instead of a negative value, so the ring is full.
                entries.add(new PieEntry(lessonProgress.getWeeklyLessonTime()));
                entries.add(new PieEntry(0));
            }
        }

        return entries;
    }

    // 週間目標時間設定
    private void setWeeklyGoalTime(MainViewHolder mainViewHolder, LessonProgress lessonProgress) {
        // The weekly goal is the target times 7 in seconds: 1800 gives 12600, which shows as 3
        // hours 30 minutes.
        int totalGoal = lessonProgress.getTargetTime() * 7;
        int hour = totalGoal / 3600;
        int minute = totalGoal % 3600 / 60;
        String strHour;
        String strMin;
        if (lessonProgress.getTargetTime() != 0) { // target_timeが0以外の時の設定
            strHour = mActivity.getString(R.string.lesson_progress_hours);
            strMin = mActivity.getString(R.string.lesson_progress_minutes);
            mainViewHolder.weeklyGoalHour
                    .setText(mActivity.getString(R.string.common_number_int, hour));
            mainViewHolder.weeklyGoalMinutes
                    .setText(mActivity.getString(R.string.common_number_int, minute));

            // Uses lesson_progress_hour instead when the lesson_progress_hours text is longer than
            // two characters; the minutes label applies the same rule.
            mainViewHolder.weeklyGoalHourLabel
                    .setText(strHour.length() > 2 ?
                            R.string.lesson_progress_hour : R.string.lesson_progress_hours);
            mainViewHolder.weeklyGoalMinutesLabel
                    .setText(strMin.length() > 2 ?
                            R.string.lesson_progress_min : R.string.lesson_progress_minutes);
        } else {
            // A target of 0 means no goal: only the unset text is shown, and the other three views
            // are emptied.
            mainViewHolder.weeklyGoalHour
                    .setText(mActivity.getString(R.string.lesson_progress_goal_unset));
            mainViewHolder.weeklyGoalMinutes.setText(null);
            mainViewHolder.weeklyGoalHourLabel.setText(null);
            mainViewHolder.weeklyGoalMinutesLabel.setText(null);
        }
    }

    // 下部のレッスンバーに、時間データ肉付け
    private void setDaysLessonTimeBar(MainViewHolder mainViewHolder, LessonProgress lessonProgress) {

        // Guards against a holder built without bars.
        if (mainViewHolder.lessonTimeBars == null) {
            return;
        }
        // 目標時間0時のexception対応( 目標時間を1秒にするのである程度画面上に反映)
        int targetTime = 1;
        // The default of 1 keeps the bar maximum above zero when no goal is set, so any day with
        // study time shows as a full bar.
        if (lessonProgress.getTargetTime() != 0) {
            targetTime = lessonProgress.getTargetTime();
        }

        String[] weekDays;
        // 曜日ラベル
        weekDays = mActivity.getResources().getStringArray(R.array.lesson_progress_weeks);

        // Entry i is that day's time in seconds and is paired with bar i and label weekDays[i].
        ArrayList<Integer> targetDaysTimes = lessonProgress.getDaysLessonTime();
        // Today is taken from the server time converted out of JST. The device clock is used when
        // that gives no date.
        Date date = AppDateUtils
                .getTimeZoneDateFromJst(AppDateUtils
                        .getDateFromString(
                                UserDataManager.getInstance().getServerTime()));
        if (date == null) {
            date = AppDateUtils.getCurrentTimeFromDevice();
        }
        // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so the bar index is 0 for Sunday up to
        // 6 for Saturday.
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);

        // 今日に当たるバーの番号
        int todayBarNumber = cal.get(Calendar.DAY_OF_WEEK) - 1;
        if(todayBarNumber == -1) {
            todayBarNumber = 6;
        }


        for (int i = 0; i < mainViewHolder.lessonTimeBars.size(); i++) {
            View view = mainViewHolder.lessonTimeBars.get(i);


            // Bars with no holder tag, or past the end of the day list, are skipped and keep
            // whatever they showed before.
            if (view == null || !(view.getTag() instanceof  TimeBarViewHolder)
                    || targetDaysTimes.size() <= i) {
                continue;
            }

            TimeBarViewHolder barHolder = (TimeBarViewHolder)view.getTag();

            barHolder.weekTextView.setText(weekDays[i]);
            // The bar maximum is the daily target, so a day at or above the target shows a full
            // bar.
            barHolder.progressBar.setMax(targetTime);
            barHolder.progressBar.setProgress(targetDaysTimes.get(i));

            // INVISIBLE rather than GONE keeps every bar the same height whether or not it is
            // today.
            barHolder.underBar.setVisibility(i == todayBarNumber ? View.VISIBLE : View.INVISIBLE);

            // 時間表記(1時間を超えた時からは時表記する)
            if (targetDaysTimes.get(i) > 3600) {
                // Over an hour, whole hours are shown and truncated: 5400 s gives 1 hour.
                // Otherwise minutes are shown: 2700 s gives 45.
                int hour = targetDaysTimes.get(i) / 3600;
                barHolder.minTextView
                        .setText(mActivity.getString(R.string.common_number_int, hour));
                barHolder.minLabelTextView
                        .setText(R.string.lesson_progress_hour);
            } else {
                int min = targetDaysTimes.get(i) % 3600 / 60;
                barHolder.minTextView
                        .setText(mActivity.getString(R.string.common_number_int, min));
                barHolder.minLabelTextView
                        .setText(R.string.lesson_progress_min);
            }
        }
    }

    /**
     * Fetches the singleton on first use and caches it in mLessonProgressDataManager.
     */
    private LessonProgressDataManager getLessonProgressDataManager() {
        if (mLessonProgressDataManager == null) {
            mLessonProgressDataManager = LessonProgressDataManager.getInstance();
        }
        return mLessonProgressDataManager;
    }

    /**
     * May return null, which getCount and getItem treat as an empty list.
     */
    private ArrayList<TextbookLessonProgress> getTextBookList() {
        return mIsCourseSelected ?
                getLessonProgressDataManager().getCoursesTextbooks() :
                getLessonProgressDataManager().getSeriesTextbooks();
    }

    // 各曜日のレッスン時間バーを初期化するメソッド
    private View initTimeBar(ViewGroup parent) {
        // Inflated without attaching; getMainView adds the view to the container. The holder
        // stored in the tag is what setDaysLessonTimeBar checks for before filling a bar.
        View rootView = mLayoutInflater.inflate(R.layout.view_lesson_time_bar, parent, false);

        TimeBarViewHolder mTimeBarViewHolder = new TimeBarViewHolder();

        mTimeBarViewHolder.weekTextView =
                rootView.findViewById(R.id.lessonTimeBar_textView_weekLabel);
        mTimeBarViewHolder.underBar =
                rootView.findViewById(R.id.lessonTimeBar_view_underBar);
        mTimeBarViewHolder.progressBar =
                rootView.findViewById(R.id.lessonTimeBar_progressBar);
        mTimeBarViewHolder.minTextView =
                rootView.findViewById(R.id.lessonTimeBar_textView_time);
        mTimeBarViewHolder.minLabelTextView =
                rootView.findViewById(R.id.lessonTimeBar_textView_minLabel);

        rootView.setTag(mTimeBarViewHolder);

        return rootView;
    }
}
