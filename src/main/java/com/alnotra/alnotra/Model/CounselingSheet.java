/*
 * Holds counseling sheet answers and converts them between API integer codes in JSON, list
 * positions passed to the *FromPosition setters, and the nested enums. createFromJson maps each
 * code through the matching enum's getFromApi, the setters go through getFromPosition, and
 * createJsonObject writes each enum's getApiCode back under the same keys. Every enum pairs a
 * position with an API code and finds either one by scanning values(). When nothing matches, it
 * returns UNSELECTED, or OTHERS for GoalEnum. The numeric answers and free-text fields pass
 * through unchanged.
 */
package com.alnotra.alnotra.Model;

import androidx.annotation.Nullable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CounselingSheet {

	/**
	 * Sheets parsed without a version key get 1, which is below this value. createJsonObject
	 * writes no version.
	 */
	public static final int CURRENT_COUNSELING_SHEET_VERSION = 2;

	private ArrayList<GoalEnum> mGoals;

	private int mAbroad;

	private int mEiken;

	private int mToeic;

	private String mOtherScore;

	private int mWhen;

	private OutlineEnum mOutline;

	private AbroadPurposeEnum mAbroadPurpose;

	private JobEnum mJob;

	private OnlineEnglishSchoolEnum mOnlineEnglishSchool;

	private PhysicalEnglishSchoolEnum mPhysicalEnglishSchool;

	private String mTodo;

	/**
	 * Is 0 for a sheet made with the constructor and holds the parsed or default value after
	 * createFromJson. There is no setter.
	 */
	private int mVersion;


	/**
	 * mGoals starts empty so createFromJson can append goals directly, and every enum field stays
	 * null until it is set.
	 */
	public CounselingSheet() {

		mGoals = new ArrayList<GoalEnum>();
		
	}

	public int getVersion() {
		return mVersion;
	}

	public OutlineEnum getOutline() {
		return mOutline;
	}

	/**
	 * Unknown positions give UNSELECTED. For example, position 0 has no outline entry, because
	 * outline positions run from 1 to 4.
	 */
	public void setOutlineFromPosition(int index) {
		mOutline = OutlineEnum.getFromPosition(index);
	}

	public int getAbroad() {
		return mAbroad;
	}

	public void setAbroad(int abroad) {
		mAbroad = abroad;
	}

	public int getEiken() {
		return mEiken;
	}

	public void setEiken(int eiken) {
		mEiken = eiken;
	}

	public OnlineEnglishSchoolEnum getOnlineEnglishSchool() {
		return mOnlineEnglishSchool;
	}

	public void setOnlineEnglishSchoolFromPosition(int position) {
		mOnlineEnglishSchool = OnlineEnglishSchoolEnum.getFromPosition(position);
	}

	public PhysicalEnglishSchoolEnum getPhysicalEnglishSchool() {
		return mPhysicalEnglishSchool;
	}

	public void setPhysicalEnglishSchoolFromPosition(int position) {
		mPhysicalEnglishSchool = PhysicalEnglishSchoolEnum.getFromPosition(position);
	}

	public JobEnum getJob() {
		return mJob;
	}

	public void setJobfromPosition(int position) {
		mJob = JobEnum.getFromPosition(position);
	}

	public AbroadPurposeEnum getAbroadPurpose() {
		return mAbroadPurpose;
	}

	public void setAbroadPurposeFromPosition(int position) {
		mAbroadPurpose = AbroadPurposeEnum.getFromPosition(position);
	}

	public String getTodo() {
		return mTodo;
	}

	public void setTodo(String todo) {
		mTodo = todo;
	}

	public int getToeic() {
		return mToeic;
	}

	public void setToeic(int toeic) {
		mToeic = toeic;
	}

	public String getOtherScore() {
		return mOtherScore;
	}

	public void setOtherScore(String otherScore) {
		mOtherScore = otherScore;
	}

	public int getWhen() {
		return mWhen;
	}

	public void setWhen(int when) {
		mWhen = when;
	}

	public ArrayList<GoalEnum> getGoals() {
		return mGoals;
	}

	public void setGoals(ArrayList<GoalEnum> goals) {
		mGoals = goals;
	}

	/**
	 * optInt reads missing keys as 0, and 0 is the UNSELECTED API code for the outline, job,
	 * abroad-purpose and both school enums. So absent answers become UNSELECTED rather than null.
	 */
	public static CounselingSheet createFromJson(JSONObject json) {
		CounselingSheet sheet = new CounselingSheet();
		sheet.mVersion = json.optInt("version", 1);
		sheet.mOutline = OutlineEnum.getFromApi(json.optInt("answer_main_target"));
		// Codes without an entry also become UNSELECTED: answer_occupation 4 matches none of
		// JobEnum's codes 1, 2, 3, 5, 6, 7 and 0.
		sheet.mJob = JobEnum.getFromApi(json.optInt("answer_occupation"));
		sheet.mAbroad = json.optInt("answer_exp_abroad_flg");
		sheet.mAbroadPurpose = AbroadPurposeEnum.getFromApi(json.optInt("answer_purpose"));
		sheet.mOnlineEnglishSchool = OnlineEnglishSchoolEnum.getFromApi(json.optInt("answer_english_school_career"));
		sheet.mPhysicalEnglishSchool = PhysicalEnglishSchoolEnum.getFromApi(json.optInt("answer_physical_english_school_career"));
		sheet.mEiken = json.optInt("answer_eiken");
		sheet.mToeic = json.optInt("answer_toeic");
		// A missing answer_other_score or answer_to_do becomes an empty string.
		sheet.mOtherScore = json.optString("answer_other_score");
		sheet.mWhen = json.optInt("answer_by_when");
		// Each goal code is mapped in array order, and unknown codes become OTHERS, so [1, 3, 9]
		// gives TRIP, WORK, OTHERS.
		JSONArray goals = json.optJSONArray("answer_goal");
		if (null != goals) {
			for (int i = 0; i < goals.length(); ++i) {
				GoalEnum goal = GoalEnum.getFromApi(goals.optInt(i));
				sheet.mGoals.add(goal);
			}
		}
		sheet.mTodo = json.optString("answer_to_do");

		return sheet;
	}

	/**
	 * Builds the request body from the current fields. Every enum field must be set, because
	 * getApiCode is called on each one. Returns null only when a JSONException is thrown and
	 * logged.
	 */
	@Nullable
	public JSONObject createJsonObject() {

		try {

			JSONObject counselingsheet = new JSONObject();

			counselingsheet.putOpt("answer_main_target", mOutline.getApiCode());
			counselingsheet.putOpt("answer_occupation", mJob.getApiCode());
			counselingsheet.putOpt("answer_exp_abroad_flg", mAbroad);
			counselingsheet.putOpt("answer_purpose", mAbroadPurpose.getApiCode());
			counselingsheet.putOpt("answer_english_school_career", mOnlineEnglishSchool.getApiCode());
			counselingsheet.putOpt("answer_physical_english_school_career", mPhysicalEnglishSchool.getApiCode());
			counselingsheet.putOpt("answer_eiken", mEiken);
			counselingsheet.putOpt("answer_toeic", mToeic);
			counselingsheet.putOpt("answer_by_when", mWhen);

			// A null or empty other score is sent as a single space, so this key is always present
			// with non-empty text.
			if (null != mOtherScore && !mOtherScore.equals("")) {
				counselingsheet.putOpt("answer_other_score", mOtherScore);
			} else {
				counselingsheet.putOpt("answer_other_score", " ");
			}

			// With no goals, the answer_goal key is left out. Otherwise the codes are collected,
			// turned into text such as [1, 3] by toString, and parsed back into a JSONArray.
			// OTHERS goes out as -1.
			if (null != mGoals && 0 != mGoals.size()) {
				ArrayList<Integer> goals = new ArrayList<Integer>();
				for (GoalEnum g : mGoals) {
					goals.add(g.getApiCode());
				}
				counselingsheet.put("answer_goal", new JSONArray(goals.toString()));
			}
			counselingsheet.putOpt("answer_to_do", mTodo);

			return counselingsheet;

		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}

	}

	/**
	 * Positions 1 to 4 equal their API codes, and UNSELECTED pairs position -1 with API code 0.
	 */
	public static enum OutlineEnum {
		INFO_TEXTBOOK(1, 1), CALLAN_EXPLANATION(2, 2), CONCERNS_METHODS(3, 3), RECOMMENDED_TEACHERS(4, 4), UNSELECTED(-1, 0);
		private int position;
		private int apiCode;

		public int getPosition() {
			return this.position;
		}

		public int getApiCode() {
			return this.apiCode;
		}

		private OutlineEnum(int position, int apiCode) {
			this.position = position;
			this.apiCode = apiCode;
		}

		public static OutlineEnum getFromPosition(int position) {
			for (OutlineEnum e : values()) {
				if (position == e.getPosition()) {
					return e;
				}
			}
			return UNSELECTED;
		}

		public static OutlineEnum getFromApi(int apiCode) {
			for (OutlineEnum e : values()) {
				if (apiCode == e.getApiCode()) {
					return e;
				}
			}
			return UNSELECTED;
		}
	}

	/**
	 * UNSELECTED here uses position 0 rather than -1. LONG_STAY pairs position 4 with API code 5,
	 * so API code 4 maps to UNSELECTED.
	 */
	public static enum AbroadPurposeEnum {
		LONG_STAY(4, 5), UNSELECTED(0, 0), TRIP(1, 1), STUDY(2, 2), WORK(3, 3);

		private int position;
		private int apiCode;

		public int getPosition() {
			return this.position;
		}

		public int getApiCode() {
			return this.apiCode;
		}

		private AbroadPurposeEnum(int position, int apiCode) {
			this.position = position;
			this.apiCode = apiCode;
		}

		public static AbroadPurposeEnum getFromPosition(int position) {
			for (AbroadPurposeEnum e : values()) {
				if (position == e.getPosition()) {
					return e;
				}
			}
			return UNSELECTED;
		}

		public static AbroadPurposeEnum getFromApi(int apiCode) {
			for (AbroadPurposeEnum e : values()) {
				if (apiCode == e.getApiCode()) {
					return e;
				}
			}
			return UNSELECTED;
		}
	}

	/**
	 * API code 4 is absent, so positions 3 to 5 map to codes 5 to 7, while position 2 maps to code
	 * 3.
	 */
	public static enum JobEnum {
		COMPANY_WORKER(0, 1), SELF_EMPLOYED(1, 2), HOUSEWIFE(2, 3), STUDENT(3, 5), PRE_SCHOOL(4, 6), OTHERS(5, 7), UNSELECTED(-1, 0);

		private int position;
		private int apiCode;

		public int getPosition() {
			return this.position;
		}

		public int getApiCode() {
			return this.apiCode;
		}

		private JobEnum(int position, int apiCode) {
			this.position = position;
			this.apiCode = apiCode;
		}

		public static JobEnum getFromPosition(int position) {
			for (JobEnum e : values()) {
				if (position == e.getPosition()) {
					return e;
				}
			}
			return UNSELECTED;
		}

		public static JobEnum getFromApi(int apiCode) {
			for (JobEnum e : values()) {
				if (apiCode == e.getApiCode()) {
					return e;
				}
			}
			return UNSELECTED;
		}
	}

	/**
	 * Each selectable entry's API code is its position plus one; for example, TWO_YEAR is position
	 * 4 and code 5. UNSELECTED is position -1 and code 0.
	 */
	public static enum OnlineEnglishSchoolEnum {
		FIRST_TIME(0, 1), UNDER_HALF_YEAR(1, 2), HALF_YEAR(2, 3), ONE_YEAR(3, 4), TWO_YEAR(4, 5), THREE_YEAR(5, 6), UNSELECTED(-1, 0);

		private int position;
		private int apiCode;

		public int getPosition() {
			return this.position;
		}

		public int getApiCode() {
			return this.apiCode;
		}

		private OnlineEnglishSchoolEnum(int position, int apiCode) {
			this.position = position;
			this.apiCode = apiCode;
		}

		public static OnlineEnglishSchoolEnum getFromPosition(int position) {
			for (OnlineEnglishSchoolEnum e : values()) {
				if (position == e.getPosition()) {
					return e;
				}
			}
			return UNSELECTED;
		}

		public static OnlineEnglishSchoolEnum getFromApi(int apiCode) {
			for (OnlineEnglishSchoolEnum e : values()) {
				if (apiCode == e.getApiCode()) {
					return e;
				}
			}
			return UNSELECTED;
		}
	}

	/**
	 * Same layout as OnlineEnglishSchoolEnum, with NONE at position 0 and code 1.
	 */
	public static enum PhysicalEnglishSchoolEnum {
		NONE(0, 1), UNDER_HALF_YEAR(1, 2), HALF_YEAR(2, 3), ONE_YEAR(3, 4), TWO_YEAR(4, 5), THREE_YEAR(5, 6), UNSELECTED(-1, 0);

		private int position;
		private int apiCode;

		public int getPosition() {
			return this.position;
		}

		public int getApiCode() {
			return this.apiCode;
		}

		private PhysicalEnglishSchoolEnum(int position, int apiCode) {
			this.position = position;
			this.apiCode = apiCode;
		}

		public static PhysicalEnglishSchoolEnum getFromPosition(int position) {
			for (PhysicalEnglishSchoolEnum e : values()) {
				if (position == e.getPosition()) {
					return e;
				}
			}
			return UNSELECTED;
		}

		public static PhysicalEnglishSchoolEnum getFromApi(int apiCode) {
			for (PhysicalEnglishSchoolEnum e : values()) {
				if (apiCode == e.getApiCode()) {
					return e;
				}
			}
			return UNSELECTED;
		}
	}

	/**
	 * Has no UNSELECTED entry, and both lookups fall back to OTHERS, whose API code is -1. So an
	 * unmatched code parsed in goes back out as -1.
	 */
	public static enum GoalEnum {

		TRIP(0, 1), STUDY_ABROAD(1, 2), WORK(2, 3), EXAM(3, 4), MOVIE(4, 5), INTERACT_WITH_FOREIGNER(5, 6), HOBBY(6, 7), OTHERS(7, -1);

		private int position;
		private int apiCode;

		public int getPosition() {
			return this.position;
		}

		public int getApiCode() {
			return this.apiCode;
		}

		private GoalEnum(int position, int apiCode) {
			this.position = position;
			this.apiCode = apiCode;
		}

		public static GoalEnum getFromPosition(int position) {
			for (GoalEnum e : values()) {
				if (position == e.getPosition()) {
					return e;
				}
			}
			return OTHERS;
		}

		public static GoalEnum getFromApi(int apiCode) {
			for (GoalEnum e : values()) {
				if (apiCode == e.getApiCode()) {
					return e;
				}
			}
			return OTHERS;
		}
	}

}
