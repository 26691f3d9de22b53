/*
 * Pairs a Japanese phrase with its English counterpart, built from a JSON object's "ja" and "en"
 * fields.
 */
package com.alnotra.alnotra.Model;

import org.json.JSONObject;

public class UsefulPhrase {
    private String mJapanesePhrase;
    private String mEnglishPhrase;

    public UsefulPhrase(String mJapanesePhrase, String mEnglishPhrase) {
        this.mJapanesePhrase = mJapanesePhrase;
        this.mEnglishPhrase = mEnglishPhrase;
    }

    public String getJapanesePhrase() {
        return mJapanesePhrase;
    }

    public String getEnglishPhrase() {
        return mEnglishPhrase;
    }

    public static UsefulPhrase createPhraseFromJson(JSONObject jsonObject) {
        // Missing keys give empty strings rather than null, because that is how org.json's
        // optString behaves.
        String japanesePhrase = jsonObject.optString("ja");
        String englishPhrase = jsonObject.optString("en");
        return new UsefulPhrase(japanesePhrase, englishPhrase);
    }
}
