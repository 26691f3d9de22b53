/*
 * Base class holding the scores, recording file, question number and raw result JSON that each
 * format subclass fills in its constructor. Callers read them through getters; setResult is the
 * only setter on the model itself. A score stays 0 when a subclass finds no matching data for it.
 */
package com.alnotra.alnotra.Model.SpeakingTraining;

import java.io.File;
import java.util.ArrayList;

public class SpeakingTrainingResultModel {
    protected File mRecordFile;
    protected int mQuestionNumber;
    protected int mConf;
    protected int mFluency;
    protected int mPronunciation;
    protected int mVocabulary;
    protected int mSentenceStructure;
    protected int mResult;
    protected String mResultJson;
    protected int mOverall;
    /**
     * Format1 creates and fills this list. Format2 and Format3and4 never assign it, so getWords
     * returns null for them.
     */
    protected ArrayList<TrainingWord> mWords;

    public int getFluency() {
        return mFluency;
    }

    public int getPronunciation() {
        return mPronunciation;
    }

    public int getSentenceStructure() {
        return mSentenceStructure;
    }

    public int getVocabulary() {
        return mVocabulary;
    }

    public int getResult() {
        return mResult;
    }

    public void setResult(int result) {
        mResult = result;
    }

    public String getResultJson() {
        return mResultJson;
    }

    public int getOverall() {
        return mOverall;
    }

    /**
     * Returns the internal list, not a copy.
     */
    public ArrayList<TrainingWord> getWords() {
        return mWords;
    }

    public int getConf() {
        return mConf;
    }

    public File getRecordFile() {
        return mRecordFile;
    }

    public int getQuestionNumber() {
        return mQuestionNumber;
    }

    /**
     * A non-static inner class, so each instance is tied to an enclosing result and has to be
     * created from within one, as Format1's constructor does.
     */
    public class TrainingWord {
        protected String mWord;
        protected int mScore;

        public int getScore() {
            return mScore;
        }

        public String getWord() {
            return mWord;
        }

        public void setScore(int score) {
            mScore = score;
        }
    }
}
