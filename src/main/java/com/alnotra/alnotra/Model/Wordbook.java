package com.alnotra.alnotra.Model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A word and its meaning from the "wordbooks" list of wordbooks/list. The keys are the ones the
 * create and update requests send: id, words and meaning.
 */
public class Wordbook {

    private int mId;
    private String mWord;
    private String mMeaning;

    public int getId() {
        return mId;
    }

    public String getWord() {
        return mWord;
    }

    public String getMeaning() {
        return mMeaning;
    }

    /**
     * Used after a successful update, so the row shows the new text without a reload.
     */
    public void setWordAndMeaning(String word, String meaning) {
        mWord = word;
        mMeaning = meaning;
    }

    /**
     * Returns an empty list when "wordbooks" is absent, and skips null entries.
     */
    public static ArrayList<Wordbook> createWordbookList(JSONObject jsonObject) {
        ArrayList<Wordbook> wordbookList = new ArrayList<>();
        JSONArray wordbookArray = jsonObject.optJSONArray("wordbooks");

        if (wordbookArray == null) {
            return wordbookList;
        }

        for (int i = 0; i < wordbookArray.length(); i++) {
            JSONObject jsonItem = wordbookArray.optJSONObject(i);
            if (jsonItem == null) continue;

            Wordbook wordbook = new Wordbook();
            wordbook.mId = jsonItem.optInt("id");
            wordbook.mWord = jsonItem.optString("words");
            wordbook.mMeaning = jsonItem.optString("meaning");
            wordbookList.add(wordbook);
        }

        return wordbookList;
    }
}
