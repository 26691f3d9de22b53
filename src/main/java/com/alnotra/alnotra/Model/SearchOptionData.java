/*
 * Holds one option in a search filter list, identified by a numeric id or a flag name, with a
 * display name and an optional image URL, count, sort key and nested child options. Each
 * constructor fills only its own subset of fields, and the rest keep Java defaults of 0 or null.
 */
package com.alnotra.alnotra.Model;

import android.content.Context;

import java.util.ArrayList;

public class SearchOptionData implements Comparable<SearchOptionData> {
    private int mId;
    private String mName;
    private String mFlagName;
    private String mImageUrl;
    private int mCount;
    private int mSort;
    private ArrayList<SearchOptionData> mInsideData;

    public int getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public String getFlagName() {
        return mFlagName;
    }

    public String getImageUrl() {
        return mImageUrl;
    }

    public int getCount() {
        return mCount;
    }

    public int getSort() {
        return mSort;
    }

    public ArrayList<SearchOptionData> getInsideData() {
        return mInsideData;
    }

    public void setInsideData(ArrayList<SearchOptionData> insideData) {
        mInsideData = insideData;
    }

    public SearchOptionData(int id, String name, String imageUrl) {
        mId = id;
        mName = name;
        mImageUrl = imageUrl;
    }

    public SearchOptionData(String flagName, String name) {
        mFlagName = flagName;
        mName = name;
    }

    public SearchOptionData(int id, String name) {
        mId = id;
        mName = name;
    }

    public SearchOptionData(int id, String name, int sort, int count) {
        mId = id;
        mSort = sort;
        mName = name;
        mCount = count;
    }

    /**
     * The id doubles as the count, and the name comes from a string resource formatted with count
     * as its argument.
     */
    public SearchOptionData(Context context, int count, int countStringId) {
        mId = count;
        mName = context.getString(countStringId, count);
    }

    /**
     * Orders ascending by sort key. Options built without a sort value all compare equal at 0.
     */
    @Override
    public int compareTo(SearchOptionData o) {
        return mSort - o.getSort();
    }

    @Override
    public String toString() {
        return getName();
    }

}
