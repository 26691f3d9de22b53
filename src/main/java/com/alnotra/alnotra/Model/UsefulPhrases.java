/*
 * Groups phrases under a category that has a Japanese and an English name.
 * createPhrasesListFromJson reads the "phrases" array and passes each entry to
 * createPhrasesFromJson. That method reads the category names and builds each phrase from the
 * "words" array through UsefulPhrase.createPhraseFromJson.
 */
package com.alnotra.alnotra.Model;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class UsefulPhrases {
    private String mJapaneseCategoryName;
    private String mEnglishCategoryName;
    private ArrayList<UsefulPhrase> mPhrases;

    public UsefulPhrases(String mJapaneseCategoryName, String mEnglishCategoryName, ArrayList<UsefulPhrase> mPhrases) {
        this.mJapaneseCategoryName = mJapaneseCategoryName;
        this.mEnglishCategoryName = mEnglishCategoryName;
        this.mPhrases = mPhrases;
    }

    public String getJapaneseCategoryName() {
        return mJapaneseCategoryName;
    }

    public String getEnglishCategoryName() {
        return mEnglishCategoryName;
    }

    public String getCategoryName() {
        // Only an exact ja_JP default locale picks the Japanese name, so a locale such as plain ja
        // gets the English name. The null check matters only for objects built directly, since
        // optString gives an empty string for a missing key.
        if(Locale.getDefault().equals(Locale.JAPAN) || mEnglishCategoryName == null) {
           return mJapaneseCategoryName;
        } else {
            return mEnglishCategoryName;
        }
    }

    public ArrayList<UsefulPhrase> getPhrases() {
        return mPhrases;
    }

    public static ArrayList<UsefulPhrases> createPhrasesListFromJson(JSONObject jsonObject) {
        JSONArray jsonArray = jsonObject.optJSONArray("phrases");
        ArrayList<UsefulPhrases> usefulPhrasesList = new ArrayList<>();

        // A missing "phrases" array yields an empty list, just as a missing "words" array yields a
        // category with no phrases.
        if(jsonArray != null) {
            for(int i = 0; i < jsonArray.length(); i++) {
                usefulPhrasesList.add(createPhrasesFromJson(jsonArray.optJSONObject(i)));
            }
        }

        return usefulPhrasesList;
    }

    public static UsefulPhrases createPhrasesFromJson(JSONObject jsonObject) {
        String japaneseCategoryName = jsonObject.optString("category_name_ja");
        String englishCategoryName = jsonObject.optString("category_name_en");
        ArrayList<UsefulPhrase> phrasesList = new ArrayList<>();
        JSONArray jsonArray =  jsonObject.optJSONArray("words");

        if(jsonArray != null) {
            for(int i = 0; i < jsonArray.length(); i++){
                phrasesList.add(UsefulPhrase.createPhraseFromJson(jsonArray.optJSONObject(i)));
            }
        }
        return new UsefulPhrases(japaneseCategoryName, englishCategoryName, phrasesList);
    }
}
