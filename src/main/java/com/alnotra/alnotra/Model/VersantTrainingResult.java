package com.alnotra.alnotra.Model;

import com.alnotra.alnotra.Model.SpeakingTraining.SpeakingTrainingResultModel;

/**
 * One Versant answer's scores. It holds the same scores as a speaking-training result; the Versant
 * upload sends only the overall score, as overall_score.
 */
public class VersantTrainingResult extends SpeakingTrainingResultModel {

    public int getTotalScore() {
        return getOverall();
    }
}
