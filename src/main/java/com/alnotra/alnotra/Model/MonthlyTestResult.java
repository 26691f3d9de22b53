/*
 * Holds one test result read from JSON: level, total score, four sub-scores and recommended
 * textbooks. All values are read once in the constructor and then only exposed through getters.
 */
package com.alnotra.alnotra.Model;

import com.alnotra.alnotra.Model.TextBook.TextBookCategory;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MonthlyTestResult {
    private int mLevel;
    private int mScore;
    private int mVocabularyScore;
    private int mGrammarScore;
    private int mFluencyScore;
    private int mPronunciationScore;
    /**
     * Null when the response has no recommendation, otherwise a list of one or more categories.
     */
    private ArrayList<TextBookCategory> mRecommendedTextBooks;

    public MonthlyTestResult(JSONObject jsonObject) {
        // Missing level or scores read as 0.
        mLevel = jsonObject.optInt("level");
        mScore = jsonObject.optInt("total_score");
        mVocabularyScore = jsonObject.optInt("vocabulary");
        mGrammarScore = jsonObject.optInt("grammar");
        mFluencyScore = jsonObject.optInt("fluency");
        mPronunciationScore = jsonObject.optInt("pronunciation");

        // "recommended_textbook" may be an array or a single object; both end up as a list, so
        // callers see one shape but must check for null when the key is missing or JSON null.
        if (!jsonObject.isNull("recommended_textbook")) {
            mRecommendedTextBooks = new ArrayList<>();
            // The array case keeps order, one TextBookCategory per element.
            if (jsonObject.opt("recommended_textbook") instanceof JSONArray) {
                JSONArray books = jsonObject.optJSONArray("recommended_textbook");
                for (int i = 0; i < books.length(); i++) {
                    mRecommendedTextBooks.add(new TextBookCategory(books.optJSONObject(i)));
                }
            } else {
                mRecommendedTextBooks.add(new TextBookCategory(jsonObject.optJSONObject("recommended_textbook")));
            }
        } else {
            mRecommendedTextBooks = null;
        }

    }

    public int getLevel() {
        return mLevel;
    }

    public int getScore() {
        return mScore;
    }

    public int getVocabularyScore() {
        return mVocabularyScore;
    }

    public int getGrammarScore() {
        return mGrammarScore;
    }

    public int getFluencyScore() {
        return mFluencyScore;
    }

    public int getPronunciationScore() {
        return mPronunciationScore;
    }

    public ArrayList<TextBookCategory> getRecommendedTextBooks() {
        return mRecommendedTextBooks;
    }
}
