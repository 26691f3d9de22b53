/*
 * Contract with execute() and goNext() for training state steps.
 */
package com.alnotra.alnotra.Fragment.Study.Versant.Practice;

public interface SpeakingTrainingState {

  void execute();

  void goNext();
}
