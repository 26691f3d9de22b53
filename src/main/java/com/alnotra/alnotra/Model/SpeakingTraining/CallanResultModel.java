/*
 * Holds the scores and recording of one speaking attempt. The fields are protected, and there is
 * no constructor or setter apart from setResult, so subclasses or other classes in this package
 * fill them.
 */
package com.alnotra.alnotra.Model.SpeakingTraining;

import java.io.File;
import java.util.ArrayList;

public class CallanResultModel {

    /**
     * Inner (non-static) class, so creating a TrainingWord needs an enclosing CallanResultModel
     * instance; it pairs a word with its score.
     */
    public class TrainingWord {
        protected int mScore;
        protected String mWord;

        public int getScore() {
            return mScore;
        }

        public String getWord() {
            return mWord;
        }
    }

    protected int mPronunciation;
    protected int mFluency;
    protected int mSentenceStructure;
    protected int mVocabulary;
    protected int mOverall;
    protected int mConf;
    protected int mResult;
    protected String mResultJson;
    protected ArrayList<TrainingWord> mWords;
    protected File mRecordFile;
    protected int mQuestionNumber;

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

    /**
     * The only public mutator, so mResult can be changed after the other values are set.
     */
    public void setResult(int result) {
        mResult = result;
    }

    public String getResultJson() {
        return mResultJson;
    }

    public int getOverall() {
        return mOverall;
    }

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
}
