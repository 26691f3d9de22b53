/*
 * Mutable holder pairing an integer id with a list name; the constructor sets both, and either
 * setter can replace them later with no checks.
 */
package com.alnotra.alnotra.Model.Favorites;

public class FavoritesList {

    private int mId;
    private String mListName;

    public FavoritesList(int mId, String mListName) {
        this.mId = mId;
        this.mListName = mListName;
    }

    public int getId() {
        return mId;
    }

    public String getListName() {
        return mListName;
    }

    public void setId(int mId) {
        this.mId = mId;
    }

    public void setListName(String mListName) {
        this.mListName = mListName;
    }
}
