/*
 * Backs a list of training entries with one guide header at position 0, followed by one row per
 * SpeakingTrainingProgress. Every position past the header maps to list index position - 1, so
 * getItem, getItemId and isEnabled all subtract one, and an empty list shows no rows at all, not
 * even the header. Two view types keep header and row views apart during recycling, and rows cache
 * their child views in a ViewHolder. A row is enabled only when its status is 1, and disabled rows
 * show a grey title.
 */
package com.alnotra.alnotra.Fragment.Study.Versant.Practice;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alnotra.alnotra.Model.SpeakingTraining.SpeakingTrainingProgress;
import com.alnotra.alnotra.Network.NetworkHelper;
import com.alnotra.alnotra.R;

import java.util.ArrayList;

public class TrainingListAdapter extends BaseAdapter {
 
  /**
   * コンテキスト
   */
  protected Activity mActivity;
  protected NetworkHelper mNetworkHelper;

  /**
   * レイアウトインフレーター
   */
  protected LayoutInflater mLayoutInflater;
  /**
   * Starts false and is only stored and returned here.
   */
  protected boolean mHasNext;
  private ArrayList<SpeakingTrainingProgress> mTrainingList;
 
  private int mSelectedPosition;

  TrainingListAdapter(Activity activity) {
    mActivity = activity;
    mLayoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    mHasNext = false;
    mTrainingList = new ArrayList<>();
    mNetworkHelper = new NetworkHelper(mActivity);
  }

  /**
   * Replaces the reference instead of copying, so a later addTrainingList appends into the
   * caller's list.
   */
  void setTrainingList(ArrayList<SpeakingTrainingProgress> trainingList) {
    mTrainingList = trainingList;
  }
  public void addTrainingList(ArrayList<SpeakingTrainingProgress> trainingList) {
    mTrainingList.addAll(trainingList);
  }

  int getTrainingCount() {
    return mTrainingList.size();
  }

  public void setHasNext(boolean hasNext) {
    mHasNext = hasNext;
  }

  public boolean hasNext() {
    return mHasNext;
  }

  public int getSelectedPosition() {
    return mSelectedPosition;
  }

  public void setSelectedPosition(int selectedPosition) {
    mSelectedPosition = selectedPosition;
  }

  /**
   * 上部のViewを表示するかを取得する
   *
   * @return 表示する場合はtrue
   */
  public boolean isShowHeader() {
    return isShowStateIcon();
  }

  /**
   * Adds one for the header; 3 trainings give 4 rows, and 0 trainings give 0.
   */
  @Override public int getCount() {
    return mTrainingList.size() == 0 ? 0 : mTrainingList.size() + 1;
  }

  @Override public SpeakingTrainingProgress getItem(int position) {
    if (position == 0) {
      return null;
    }

    return mTrainingList.get(position - 1);
  }

  @Override public int getViewTypeCount() {
    return 2;
  }

  /**
   * The header's id is -1, so it gets type 0 and every training row gets type 1.
   */
  @Override public int getItemViewType(int position) {
    return getItemId(position) == -1 ? 0 : 1;
  }

  @Override public long getItemId(int position) {
    return position == 0 ? -1 : position - 1;
  }

  /**
   * The header is always enabled; a row is enabled only when its status equals 1.
   */
  @Override public boolean isEnabled(int position) {
    if (position == 0) {
      return true;
    }

    return mTrainingList.get(position - 1).getStatus() == 1;
  }

  @Override public View getView(final int position, View convertView, final ViewGroup parent) {
    // Type 0 is only position 0, which goes to the header view.
    if (getItemViewType(position) == 0) {
      return getHeaderView(convertView, parent);
    }

    ViewHolder holder;
    View view = convertView;
    if (convertView == null) {
      view = mLayoutInflater.inflate(R.layout.list_versant_practice_training, parent, false);

      holder = new ViewHolder();

      holder.trainingNumberView = view.findViewById(R.id.versant_practice_textView_training);
      holder.trainingProgressView = view.findViewById(R.id.versant_practice_progress_training);
      holder.trainingDateView = view.findViewById(R.id.last_training_date);
      holder.trainingDoneCountView = view.findViewById(R.id.versant_practice_textView_training_count);
      holder.trainingCountView = view.findViewById(R.id.versant_practice_textView_training_count_max);
      holder.medalImageView = view.findViewById(R.id.training_medal);

      view.setTag(holder);
    } else {
      holder = (ViewHolder) view.getTag();
    }

    if (getItem(position) != null) {

      holder.trainingNumberView.setText(getItem(position).getTitle());
      String dateString = getItem(position).getLastTrainingTakenDate();
      // Shows a blank for an empty date or the literal text "null".
      holder.trainingDateView.setText(dateString.equals("null") || dateString.isEmpty() ? "" : dateString);
      holder.trainingCountView.setText(mActivity.getString(R.string.versant_exercises_select_finish_count, getItem(position).getTrainingCountMax()));
      // Counts above 4 show the medal and a capped "5"; a count of 7 shows "5" with the medal
      // visible.
      holder.medalImageView.setVisibility(getItem(position).getTrainingCount() > 4 ? View.VISIBLE : View.GONE);

      holder.trainingDoneCountView.setText(getItem(position).getTrainingCount() > 4 ? "5" : String.valueOf(getItem(position).getTrainingCount()));
      // The progress bar takes the raw count, and its max is the entry's maximum training count.
      holder.trainingProgressView.setProgress(getItem(position).getTrainingCount());
      holder.trainingProgressView.setMax(getItem(position).getTrainingCountMax());
    }

    if (mActivity != null) {
      // Title color follows isEnabled: light grey for disabled rows, primary color for enabled
      // ones.
      if (!isEnabled(position)) {
        holder.trainingNumberView.setTextColor(mActivity.getResources().getColor(R.color.common_light_gray));
      } else {
        holder.trainingNumberView.setTextColor(mActivity.getResources().getColor(R.color.colorPrimary));
      }
    }

    return view;
  }

  /**==============================
   * 内部Viewの処理
   *==============================*/
  private View getHeaderView(View convertView, ViewGroup parent) {
    View view = convertView;

    // Because view types are separate, a recycled convertView here is always a header and is
    // returned as is.
    if (convertView == null) {
      view = mLayoutInflater.inflate(R.layout.list_speaking_training_guide, parent, false);
    }

    return view;
  }

  /**
   * ステータスアイコンを表示するかを取得する
   *
   * @return 表示するときはtrue
   */
  private boolean isShowStateIcon() {
    return true;

  }


  /**
   * Itemを保持しておく
   */
  private static class ViewHolder {
    TextView trainingNumberView;
    TextView trainingDateView;
    TextView trainingDoneCountView;
    TextView trainingCountView;
    ProgressBar trainingProgressView;
    ImageView medalImageView;

  }
}
