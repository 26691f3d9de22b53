/*
 * Base fragment for result screens: fixes isEnglish once at creation (user present with language
 * id "en") and requires updateResult.
 */
package com.alnotra.alnotra.Fragment.Study.Versant.Practice;

import com.alnotra.alnotra.DataManager.UserDataManager;
import com.alnotra.alnotra.Fragment.CustomFragment;

public abstract class SpeakingTrainingResult extends CustomFragment {

  boolean isEnglish = UserDataManager.getInstance().getUser() != null && UserDataManager.getInstance().getUser().getLanguageId() != null && UserDataManager.getInstance().getUser().getLanguageId().equals("en");

  public abstract void updateResult();

}
