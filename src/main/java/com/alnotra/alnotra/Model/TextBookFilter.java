/*
 * Keeps a textbook list filter: a category type, an ascending list of selected levels and a flag
 * for items inside courses. changeSelectedLevel edits the levels and re-sorts them, and
 * selectLevelIsSerialNumber depends on that order. copyData returns a copy whose level list is
 * separate from this one.
 */
package com.alnotra.alnotra.Model;

import java.util.ArrayList;
import java.util.Collections;

public class TextBookFilter implements Cloneable {
    /**
     * Starts as null, not All, until setType or clearAll runs. filterIsEnabled treats null as
     * enabled because null differs from All.
     */
    private CategoryFilterType mType;
    private ArrayList<Integer> mLevels = new ArrayList<>();
    private boolean mCheckInsideCourse = true;


    public enum CategoryFilterType {
        All, Course, Textbook, Favorite
    }

    public CategoryFilterType getType() {
        return mType;
    }

    public void setType(CategoryFilterType mCategoryFilterType) {
        this.mType = mCategoryFilterType;
    }

    public ArrayList<Integer> getLevels() {
        return mLevels;
    }

    public void setLevels(ArrayList<Integer> mLevels) {
        this.mLevels = mLevels;
    }

    /**
     * コースに内包されているものを表示するかどうか
     *
     * @param checkHidden チェックが入っていたらtrue、入っていないfalse
     */
    public void setCheckInsideCourse(boolean checkHidden) {
        this.mCheckInsideCourse = checkHidden;
    }

    /**
     * コースに内包されているものを表示するかどうか
     *
     * @return チェックが入っていたらtrue、入っていないfalse
     */
    public boolean isCheckInsideCourse() {
        return this.mCheckInsideCourse;
    }

    /**
     * 選択したレベルが連番になっているかどうか
     *
     * @return 連番ならtrue
     */
    public boolean selectLevelIsSerialNumber() {
        if (mLevels == null || mLevels.size() < 2) {
            return false;
        }
        // Takes the first and last entries as min and max, which holds only if the list is sorted.
        // For [2,3,4] it checks 2 and 3 and returns true. For [1,3] it finds 2 missing and returns
        // false.
        int min = mLevels.get(0);
        int max = mLevels.get(mLevels.size() - 1);
        for (int level = min; level < max; level++) {
            if (!mLevels.contains(level)) {
                return false;
            }
        }
        return true;
    }

    public boolean filterIsEnabled() {
        if (mType != CategoryFilterType.All) {
            return true;
        }
        if (mLevels == null || mLevels.isEmpty()) {
            return false;
        }
        return true;
    }


    public void changeSelectedLevel(int level, boolean enable) {
        if (enable) {
            mLevels.add(level);
        } else {
            // The Integer cast selects remove(Object), which deletes the value rather than the
            // element at that index. Only the first duplicate is removed.
            mLevels.remove((Integer)level);
        }
        Collections.sort(mLevels);
    }

    public TextBookFilter copyData() {
        TextBookFilter nextFilter = new TextBookFilter();
        nextFilter.setType(this.mType);
        nextFilter.setLevels(new ArrayList<>(this.getLevels()));
        nextFilter.setCheckInsideCourse(this.mCheckInsideCourse);
        return nextFilter;
    }

    /**
     * Leaves mCheckInsideCourse unchanged.
     */
    public void clearAll() {
        this.setType(CategoryFilterType.All);
        this.setLevels(new ArrayList<>());
    }
}
