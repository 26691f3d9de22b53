/*
 * Holds the genre list in one shared instance. It is built locally by Genre.createDefaultGenre
 * from an Activity, with no network request. The list starts empty and clearAllData sets it to
 * null; isFetchedData treats both as not fetched.
 */
package com.alnotra.alnotra.DataManager;

import android.app.Activity;

import com.alnotra.alnotra.Model.Genre;

import java.util.ArrayList;

public class GenreDataManager {

    private static GenreDataManager manager = new GenreDataManager();

    private ArrayList<Genre> mGenreList = null;

    private GenreDataManager() {
        mGenreList = new ArrayList<Genre>();
    }

    public static GenreDataManager getInstance() {
        return manager;
    }

    public boolean isFetchedData() {
        return (mGenreList != null && !mGenreList.isEmpty());
    }

    public void fetchData(Activity activity) {
        mGenreList = Genre.createDefaultGenre(activity);
    }

    public void clearAllData() {
        // After this, getGenreList returns null until fetchData runs again.
        mGenreList = null;
    }

    public ArrayList<Genre> getGenreList() {
        return mGenreList;
    }
}
