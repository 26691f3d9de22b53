/*
 * Holds, in one shared instance, the choices made while building a lesson reservation: teacher,
 * textbook, date, counseling sheet and whether a substitute teacher is allowed. Screens set and
 * read them through the accessors. clearReservationData resets the per-booking choices but keeps
 * the teacher, while clearAllData clears the teacher too. Neither clear method touches the
 * counseling sheet.
 */
package com.alnotra.alnotra.DataManager;

import com.alnotra.alnotra.Model.CounselingSheet;
import com.alnotra.alnotra.Model.Teacher;
import com.alnotra.alnotra.Model.TextBook.TextBook;

import java.util.Date;

public class ReservationDataManager {

    private static ReservationDataManager manager = new ReservationDataManager();

    private Teacher mTeacher = null;
    private TextBook mTextBook = null;
    private Date mDate;
    private CounselingSheet mCounselingSheet;
    /**
     * Boxed so that null means no choice has been made yet. isAllowSubstituteTeacher returns that
     * null until setAllowSubstituteTeacher is called.
     */
    private Boolean mAllowSubstituteTeacher = null;

    private ReservationDataManager() {

    }

    public void clearAllData() {
        mTeacher = null;
        mTextBook = null;
        mDate = null;
        mAllowSubstituteTeacher = null;
    }

    public void clearReservationData() {
        mTextBook = null;
        mDate = null;
        mAllowSubstituteTeacher = null;
    }

    public static ReservationDataManager getInstance() {
        return manager;
    }

    public Teacher getTeacher() {
        return mTeacher;
    }

    public void setTeacher(Teacher teacher) {
        this.mTeacher = teacher;
    }

    public TextBook getTextBook() {
        return mTextBook;
    }

    public void setTextBook(TextBook textBook) {
        this.mTextBook = textBook;
    }

    public Date getDate() {
        return mDate;
    }

    public void setDate(Date date) {
        this.mDate = date;
    }

    public CounselingSheet getCounselingSheet() {
        return mCounselingSheet;
    }

    public void setCounselingSheet(CounselingSheet counselingSheet) {
        this.mCounselingSheet = counselingSheet;
    }

    public Boolean isAllowSubstituteTeacher() {
        return mAllowSubstituteTeacher;
    }

    public void setAllowSubstituteTeacher(boolean substituteTeacher) {
        mAllowSubstituteTeacher = substituteTeacher;
    }
}
