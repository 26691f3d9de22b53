/*
 * Receives edited profile values one field at a time; the gender, birthday, nationality and
 * residence setters also take a flag saying whether that value changed.
 */
package com.alnotra.alnotra.Dialog;

import java.util.Date;

public interface ProfileUpdateCallback {
    void setMailAddress(String mailAddress);
    void setPassword(String password);
    void setNickname(String nickname);
    void setGender(int gender, boolean isChanged);
    void setBirthDay(Date date, boolean isChanged);
    void setNationality(int nationality, boolean isChanged);
    void setResidence(int residence, boolean isChanged);
}
