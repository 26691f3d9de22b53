/*
 * Keeps one shared, process-wide instance holding the state of a single Versant practice run: the
 * part list fetched for a study type, the question list for the chosen part and training number,
 * and the results recorded so far. Callers fetch the part list, then call startPractice,
 * fetchQuestion, addResult once per answered question, sendPracticeData, and finally endPractice.
 * The current question is found by position, because the number of stored results is the index of
 * the next question. Start and end times come from asynchronous time lookups and are stored only
 * when those callbacks run.
 */
package com.alnotra.alnotra.DataManager;

import com.alnotra.alnotra.Model.VersantTrainingPart;
import com.alnotra.alnotra.Model.VersantTrainingQuestion;
import com.alnotra.alnotra.Model.VersantTrainingResult;
import com.alnotra.alnotra.Network.NetworkHelper;
import com.alnotra.alnotra.Util.AppDateUtils;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VersantDataManager {

	/**
	 * Created eagerly when the class loads. The constructor is private, so getInstance always
	 * returns this one object and every screen sees the same practice state.
	 */
	private static VersantDataManager manager = new VersantDataManager();

	/**
	 * Indexed by the VersantTrainingPart.Part ordinal in the getters below, so its order must
	 * match the enum order. It becomes an empty list when the fetch fails.
	 */
	private ArrayList<VersantTrainingPart>	mPartDataList;
	/**
	 * Null until fetchQuestion answers, and reset to null by each start. It is an empty list after
	 * a failed fetch.
	 */
	private ArrayList<VersantTrainingQuestion>	mQuestionList;
	/**
	 * Null outside a practice. Its size is the count of answered questions, and so also the index
	 * of the current question.
	 */
	private ArrayList<VersantTrainingResult>	mResultList;

	private VersantTrainingPart.Part	mPart;
	private int					mTrainingNum;
	private Date				mStartDate;
	private Date				mEndDate;

	/**
	 * Study type remembered from fetchDataList and sent again by fetchQuestion.
	 */
	private int	mType;

	public ArrayList<VersantTrainingPart> getPartDataList() {
		return mPartDataList;
	}

	public ArrayList<VersantTrainingQuestion> getQuestionList() {
		return mQuestionList;
	}

	public VersantTrainingPart.Part getPart() {
		return mPart;
	}

	public int getTrainingNum() {
		return mTrainingNum;
	}

	public void setTrainingNum(int trainingNum) {
		mTrainingNum = trainingNum;
	}

	public String getCurrentTrainingTitle() {
		// Returns null when the part list is not loaded, when no part is chosen, or when the list
		// is shorter than the part's ordinal plus one.
		if (mPartDataList != null && mPart != null && mPartDataList.size() > mPart.ordinal()) {
			VersantTrainingPart trainingPart = mPartDataList.get(mPart.ordinal());
			return trainingPart.getTrainingTitle(mTrainingNum);
		}
		return null;
	}

	public VersantTrainingPart getCurrentTrainingData() {
		if (mPartDataList != null && mPart != null && mPartDataList.size() > mPart.ordinal()) {
			return mPartDataList.get(mPart.ordinal());
		}
		return null;
	}

	public int getCurrentQuestionNumber() {
		// One-based: with two results stored this returns 3. It returns -1 outside a practice.
		if (mResultList != null) {
			return mResultList.size()+1;
		}
		return -1;
	}
	//現在の問題の取得
	public VersantTrainingQuestion getCurrentQuestion() {
		// With 5 questions and 2 results this returns index 2, the third question. Once the
		// results match the questions it returns null, which marks the end of the list.
		if (mQuestionList != null && mResultList != null && mQuestionList.size() > mResultList.size()) {
			return mQuestionList.get(mResultList.size());
		}
		return null;
	}

	//直前の問題の取得
	public VersantTrainingQuestion getPrevQuestion() {
		// Returns the last answered question, at index results minus one, or null before the first
		// answer.
		if (mQuestionList != null && mResultList != null && mResultList.size() > 0 && mQuestionList.size() > mResultList.size()-1) {
			return mQuestionList.get(mResultList.size()-1);
		}
		return null;
	}

	private VersantDataManager() {
	}

	public static VersantDataManager getInstance() {
		return manager;
	}

	public VersantTrainingResult getCurrentResult() {
		// Latest result added by addResult, or null if there is none yet.
		if (mResultList != null && mResultList.size() > 0) {
			return mResultList.get(mResultList.size()-1);
		}
		return null;
	}

	public void startPractice(VersantTrainingPart.Part part, int trainingNumber, NetworkHelper helper) {
		// Clears results and questions, so fetchQuestion must be called again. mStartDate is set
		// only when the time callback runs, falling back to the device clock on failure; until
		// then it keeps its previous value.
		mPart = part;
		mTrainingNum = trainingNumber;
		mResultList = new ArrayList<>();
		mQuestionList = null;
		AppDateUtils.getCurrentTimeFromNict(helper, new AppDateUtils.DateUtilCallback() {
			@Override
			public void finish(boolean success, Date date) {
				if (success) { mStartDate = date; }
				else {
					mStartDate = AppDateUtils.getCurrentTimeFromDevice();
				}
			}
		});
	}

	public void startNextPractice(NetworkHelper helper) {
		// Moves to the following training number in the same part, so 3 becomes 4, then resets
		// state as startPractice does.
		mTrainingNum = mTrainingNum + 1;
		mResultList = new ArrayList<>();
		mQuestionList = null;
		AppDateUtils.getCurrentTimeFromNict(helper, new AppDateUtils.DateUtilCallback() {
			@Override
			public void finish(boolean success, Date date) {
				if (success) { mStartDate = date; }
				else {
					mStartDate = AppDateUtils.getCurrentTimeFromDevice();
				}
			}
		});
	}

	public void endPractice() {
		// Setting the training number to -1 makes isPractice false. The part list and mType are
		// kept for the next practice.
		mPart = null;
		mTrainingNum = -1;
		mResultList = null;
		mQuestionList = null;
	}

	public boolean isPractice() {
		// The training number must be positive, so the 0 value that fetchQuestion accepts does not
		// count as a practice.
		return (mPart != null && mTrainingNum > 0 && mResultList != null);
	}

	public boolean isFinishedPractice() {
		// Also true when both lists are empty, for example after a failed question fetch.
		return (mResultList != null && mQuestionList != null && mResultList.size() == mQuestionList.size());
	}

	public boolean hasQuestionData() {
		return (mQuestionList != null && !mQuestionList.isEmpty());
	}

	public void addResult(VersantTrainingResult result) {
		// Must be called during a practice, because mResultList is null before startPractice and
		// after endPractice.
		mResultList.add(result);
	}

	public void fetchDataList(NetworkHelper helper, int studyType, final DataManagerCallback callback) {
		// On failure the part list becomes empty rather than null, so the getters return null
		// instead of indexing past it.
		mType = studyType;
		helper.requestVersantStudyData(studyType, new NetworkHelper.NetworkCallback() {
			@Override public void finish(JSONObject json) {
				mPartDataList = VersantTrainingPart.createTrainingPartFromJsonObject(json);
				if (callback != null) { callback.finish(); }
			}

			@Override public void error(String code, String message) {
				mPartDataList = new ArrayList<>();
				if (callback != null) { callback.error(code, message); }
			}
		});
	}

	public void fetchQuestion(NetworkHelper helper, final DataManagerCallback callback) {
		// トレーニング番号が0の場合は1として取得する
		int trainingNum = (mTrainingNum == 0 ? 1 : mTrainingNum);
		helper.requestVersantQuestion(mType, mPart, trainingNum, new NetworkHelper.NetworkCallback() {
			@Override public void finish(JSONObject json) {
				mQuestionList = VersantTrainingQuestion.createQuestionListFromJsonObject(json);
				if (callback != null) { callback.finish(); }
			}

			@Override public void error(String code, String message) {
				mQuestionList = new ArrayList<>();
				if (callback != null) { callback.error(code, message); }
			}
		});
	}

	public void sendPracticeData(final NetworkHelper networkHelper, final DataManagerCallback callback) {
		// Looks up the end time first, then sends the start and end times, part, training number
		// and result array. The callback reports only the score upload; a failed time lookup falls
		// back to the device clock.
		AppDateUtils.getCurrentTimeFromNict(networkHelper, new AppDateUtils.DateUtilCallback() {
			@Override
			public void finish(boolean success, Date date) {
				if (success) { mEndDate = date; }
				else { mEndDate = AppDateUtils.getCurrentTimeFromDevice(); }
				networkHelper.sendVersantScore(mStartDate, mEndDate, 1, mPart, mTrainingNum,
						createResultJson(mPart), new NetworkHelper.NetworkCallback() {
					@Override
					public void finish(JSONObject json) {
						if (callback != null) { callback.finish(); }
					}

					@Override
					public void error(String code, String message) {
						if (callback != null) { callback.error(code, message); }
					}
				});

			}
		});

	}

	/**
	 * Each result becomes an object with question_number, its position plus one, and
	 * overall_score, so three results are numbered 1, 2 and 3. A JSONException stops the loop and
	 * returns the entries added before it.
	 */
	private JSONArray createResultJson(VersantTrainingPart.Part part) {
		JSONArray json = new JSONArray();
		if (mResultList != null) {
			try {
				for (int i = 0; i < mResultList.size(); i++) {
					VersantTrainingResult result = mResultList.get(i);
					JSONObject output = new JSONObject();
					output.putOpt("question_number", (i + 1));
					switch (part) {
						case A:
							output.putOpt("overall_score", result.getTotalScore());
							break;
						default:
							output.putOpt("overall_score", result.getTotalScore());
							break;
					}

					json.put(output);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return json;
	}

	/**
	 * Builds a fixed payload: the API token, the constant 1 for type, times, part and training
	 * number, and ten result objects. Each result holds the token, type 9 and an empty questions
	 * array. Nothing is read from the practice state.
	 */
	public JSONObject createTestJson() {
		JSONObject json = new JSONObject();
		try {
			json.putOpt("users_api_token", NetworkHelper.getApiToken());
			json.putOpt("type", 1);
			json.putOpt("start_time", 1);
			json.putOpt("end_time", 1);
			json.putOpt("part", 1);
			json.putOpt("training_number", 1);

			JSONArray results = new JSONArray();
			for (int i = 0; i < 10; i++) {
				JSONObject output = new JSONObject();
				output.putOpt("users_api_token", NetworkHelper.getApiToken());
				output.putOpt("type", 9);
				output.putOpt("questions", new JSONArray());
				results.put(output);
			}
			json.putOpt("results", results);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

}
