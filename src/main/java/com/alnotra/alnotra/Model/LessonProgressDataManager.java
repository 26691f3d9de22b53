/*
 * Keeps the user's lesson progress in a process-wide singleton, filled by fetchLessonProgress from
 * one network response and read back through the getters. A successful fetch rebuilds the overall
 * LessonProgress, the series and course textbook progress lists, and three lists of textbook names
 * excluded from progress. The callback's finish is reached only after all of these are set. The
 * getters return null before the first successful fetch, and getShowingExcludedTextBookList turns
 * the exclusion lists into localized display text.
 */
package com.alnotra.alnotra.Model;

import android.app.Activity;

import com.alnotra.alnotra.DataManager.DataManagerCallback;
import com.alnotra.alnotra.Model.LessonProgress.LessonProgress;
import com.alnotra.alnotra.Model.LessonProgress.TextbookLessonProgress;
import com.alnotra.alnotra.Network.NetworkHelper;
import com.alnotra.alnotra.R;

import java.util.ArrayList;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class LessonProgressDataManager {

    /**
     * Created eagerly; the private constructor keeps it the only instance.
     */
    private static LessonProgressDataManager manager = new LessonProgressDataManager();

    private LessonProgress mLessonProgress;
    private ArrayList<TextbookLessonProgress> mSeriesProgressList;
    private ArrayList<TextbookLessonProgress> mCourseProgressList;

    private ArrayList<String> mExcludedCourse;
    private ArrayList<String> mExcludedCategory;
    private ArrayList<String> mExcludedOthers;

    private LessonProgressDataManager() {
    }

    public static LessonProgressDataManager getInstance() {
        return manager;
    }

    public LessonProgress getProgressData() {
        return mLessonProgress;
    }

    public ArrayList<TextbookLessonProgress> getSeriesTextbooks() {
        return mSeriesProgressList;
    }

    public ArrayList<TextbookLessonProgress> getCoursesTextbooks() {
        return mCourseProgressList;
    }

    /**
     * Requests progress through networkHelper and parses the response inside the network callback;
     * results land in this instance's fields, and the callback itself only receives success or an
     * error message and type.
     */
    public void fetchLessonProgress(NetworkHelper networkHelper, DataManagerCallback callback) {
        networkHelper.requestUserProgressData(new NetworkHelper.NetworkCallback() {
            @Override
            public void finish(JSONObject response) {
                // A null response is reported as a JSON error and leaves the earlier data
                // untouched, because the lists are only replaced after this check.
                if (response == null) {
                    if (callback != null) {
                        callback.error("JSON_exception", "JSON_exception");
                    }
                    return;
                }

                // Fresh lists replace the previous ones, so a later fetch never appends to old
                // results.
                mSeriesProgressList = new ArrayList<TextbookLessonProgress>();
                mCourseProgressList = new ArrayList<TextbookLessonProgress>();

                mLessonProgress = new LessonProgress(response);

                JSONArray seriesTextbooks = response.optJSONArray("series");
                JSONArray courseTextbooks = response.optJSONArray("course");

                // Both arrays must be present; otherwise the new lists stay empty and a non-null
                // callback gets a JSON error.
                if (seriesTextbooks != null & courseTextbooks != null) {

                    for (int i = 0; i < seriesTextbooks.length(); i++) {
                        JSONObject seriesJSON = seriesTextbooks.optJSONObject(i);
                        // Each element becomes one TextbookLessonProgress, in array order.
                        TextbookLessonProgress lessonProgress = new TextbookLessonProgress(seriesJSON);
                        mSeriesProgressList.add(lessonProgress);
                    }

                    for (int i = 0; i < courseTextbooks.length(); i++) {
                        JSONObject courseJSON = courseTextbooks.optJSONObject(i);
                        TextbookLessonProgress lessonProgress = new TextbookLessonProgress(courseJSON);
                        mCourseProgressList.add(lessonProgress);
                    }


                } else {
                    if (callback != null) {
                        callback.error("JSON_exception", "JSON_exception");
                        return;
                    }
                }


                // Missing sub-arrays become empty lists through convertJsonArrayToArrayList, so
                // only a missing "exclude_in_progress" object counts as an error here.
                JSONObject excludedTextBooks = response.optJSONObject("exclude_in_progress");
                if (excludedTextBooks != null) {
                    JSONArray jsonCourses = excludedTextBooks.optJSONArray("course");
                    JSONArray jsonCategories = excludedTextBooks.optJSONArray("category");
                    JSONArray jsonOthers = excludedTextBooks.optJSONArray("others");
                    mExcludedCourse = convertJsonArrayToArrayList(jsonCourses);
                    mExcludedCategory = convertJsonArrayToArrayList(jsonCategories);
                    mExcludedOthers = convertJsonArrayToArrayList(jsonOthers);
                } else {
                    if (callback != null) {
                        callback.error("JSON_exception", "JSON_exception");
                        return;
                    }
                }

                if (callback != null) {
                    callback.finish();
                }

            }

            @Override
            public void error(String errorMessage, String errorType) {
                callback.error(errorMessage, errorType);
            }
        });


    }


    /**
     * A null array gives an empty list; each element is read with optString, keeping its position.
     */
    private ArrayList<String> convertJsonArrayToArrayList(JSONArray jsonArray) {

        ArrayList<String> stringList = new ArrayList<String>();
        if (jsonArray == null) return stringList;
        for (int i = 0; i < jsonArray.length(); i++) {
            stringList.add(jsonArray.optString(i));
        }

        return stringList;
    }


    /**
     *
     * @return　コースと教材を含んだ除外教材の文字列（ローカライズ済み）　※Progress情報取得時にセットされる。
     */
    public String getShowingExcludedTextBookList(Activity activity) {

        // Returns null until a fetch whose response held "exclude_in_progress" has set all three
        // exclusion lists.
        if (mExcludedCategory == null || mExcludedCourse == null || mExcludedOthers == null) return null;

        ArrayList<String> textbookList = new ArrayList<String>();

        // Builds three sections in fixed order, categories under the textbooks title, then
        // courses, then others, each a header line followed by one formatted line per name.
        textbookList.add(activity.getString(R.string.lesson_progress_excluded_textbook_section, activity.getString(R.string.lesson_progress_excluded_textbook_textbooks_title)));
        for (String textbookName : mExcludedCategory) {
            textbookList.add(activity.getString(R.string.lesson_progress_excluded_textbook_item, textbookName));
        }

        // A single-space line separates sections; with categories ["A"], no courses and others
        // ["B"], the joined text has seven lines: header, A item, blank, course header, blank,
        // others header, B item.
        textbookList.add(" ");

        textbookList.add(activity.getString(R.string.lesson_progress_excluded_textbook_section, activity.getString(R.string.textbook_type_course)));
        for (String textbookName : mExcludedCourse) {
            textbookList.add(activity.getString(R.string.lesson_progress_excluded_textbook_item, textbookName));
        }


        textbookList.add(" ");

        textbookList.add(activity.getString(R.string.lesson_progress_excluded_textbook_section, activity.getString(R.string.lesson_progress_excluded_textbook_others_title)));
        for (String textbookName : mExcludedOthers) {
            textbookList.add(activity.getString(R.string.lesson_progress_excluded_textbook_item, textbookName));
        }

        // Lines are joined with newlines and no trailing newline.
        return StringUtils.join(textbookList, "\n");

    }


}
