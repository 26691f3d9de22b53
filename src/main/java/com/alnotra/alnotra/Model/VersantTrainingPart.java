package com.alnotra.alnotra.Model;

import com.alnotra.alnotra.Model.SpeakingTraining.SpeakingTrainingProgress;
import com.alnotra.alnotra.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One Versant part (A to F) with its trainings, as users/versant_progress_count returns them:
 * training_data_list[]{part, exercises_list[]}. Each training is read like a speaking-training
 * exercise (SpeakingTrainingProgress: title, exercise_number, progress_count).
 */
public class VersantTrainingPart {

    /**
     * The server's "part" value is the part's position counted from 1, so A is 1 and F is 6.
     */
    public enum Part {
        A, B, C, D, E, F;

        public int getNetworkParam() {
            return ordinal() + 1;
        }

        /**
         * Returns null for a value that names no part.
         */
        static Part fromNetworkParam(int param) {
            for (Part part : values()) {
                if (part.getNetworkParam() == param) {
                    return part;
                }
            }
            return null;
        }
    }

    /**
     * Indexed by Part.ordinal(), so both arrays keep the enum order.
     */
    public static final int[] PART_TITLE_RESOURCE = {
            R.string.versant_common_part_a,
            R.string.versant_common_part_b,
            R.string.versant_common_part_c,
            R.string.versant_common_part_d,
            R.string.versant_common_part_e,
            R.string.versant_common_part_f
    };

    public static final int[] PART_TITLE_RESOURCE_SHORT = {
            R.string.versant_common_part_a_short,
            R.string.versant_common_part_b_short,
            R.string.versant_common_part_c_short,
            R.string.versant_common_part_d_short,
            R.string.versant_common_part_e_short,
            R.string.versant_common_part_f_short
    };

    /**
     * Parts from this number on (counted from 1) are shown in the overview; 1 shows every part the
     * server sends.
     */
    public static final int IMPLEMENTED_PRACTICE_PART = 1;

    private Part mPart;
    private ArrayList<SpeakingTrainingProgress> mPartDataList;

    public Part getPart() {
        return mPart;
    }

    public ArrayList<SpeakingTrainingProgress> getPartDataList() {
        return mPartDataList;
    }

    /**
     * Training numbers count from 1. Returns null for a number outside the list.
     */
    public String getTrainingTitle(int trainingNumber) {
        if (trainingNumber < 1 || trainingNumber > mPartDataList.size()) {
            return null;
        }
        return mPartDataList.get(trainingNumber - 1).getTitle();
    }

    private VersantTrainingPart(Part part, JSONObject partObject) {
        mPart = part;
        mPartDataList = SpeakingTrainingProgress.createTrainingListFromJsonObject(partObject);
    }

    /**
     * One part per training_data_list entry, in array order; entries whose "part" names no part
     * are skipped. Returns an empty list, never null, when the object or array is missing.
     */
    public static ArrayList<VersantTrainingPart> createTrainingPartFromJsonObject(JSONObject jsonObject) {
        ArrayList<VersantTrainingPart> versantTrainingParts = new ArrayList<>();

        if (jsonObject != null) {
            JSONArray partArray = jsonObject.optJSONArray("training_data_list");

            if (partArray != null) {
                for (int i = 0; i < partArray.length(); i++) {
                    JSONObject partObject = partArray.optJSONObject(i);
                    if (partObject == null) {
                        continue;
                    }
                    Part part = Part.fromNetworkParam(partObject.optInt("part"));
                    if (part != null) {
                        versantTrainingParts.add(new VersantTrainingPart(part, partObject));
                    }
                }
            }
        }

        return versantTrainingParts;
    }
}
