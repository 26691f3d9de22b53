/*
 * Binds a teacher list to a ListView with up to three row kinds: an optional header at position 0,
 * one row per teacher, and a loading footer after the last teacher while more pages are expected.
 * getCount, getItem and getItemId all apply the same header offset, and getItemViewType derives
 * the row kind from the id that getItemId returns, so these must change together. getView then
 * dispatches to getHeaderView, getFooterView or getTeacherView; the last fills a holder-backed row
 * with name, rating, tags, state icon, country and a cached image. setTeacherList must run before
 * counting or appending, since those read the list directly.
 */
package com.alnotra.alnotra.Fragment.TeacherList;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.alnotra.alnotra.DataManager.SearchOptionDataManager;
import com.alnotra.alnotra.Model.Teacher;
import com.alnotra.alnotra.Network.NetworkHelper;
import com.alnotra.alnotra.R;

import java.util.ArrayList;

public class TeacherListAdapter extends BaseAdapter
{
    /**
     * Used for string formatting and image loading; a null activity skips the rating and
     * lesson-count text.
     */
    protected Activity mActivity;

    protected LayoutInflater mLayoutInflater = null;
    protected ArrayList<Teacher> mTeacherList;
    protected int mSelectedPosition;
    /**
     * Built in the constructor; the favorite adapter's toggle sends its update through it.
     */
    protected NetworkHelper mNetworkHelper;
    protected int mTopNormalTeacherPosition;
    protected SearchOptionDataManager mSearchOptionDataManager = SearchOptionDataManager.getInstance();
    /**
     * True while another page can be loaded; it adds the footer row to the count.
     */
    protected boolean mHasNext;

    public TeacherListAdapter(Activity activity)
    {
        this.mActivity = activity;
        mLayoutInflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mTopNormalTeacherPosition = -1;
        mHasNext = false;
        mNetworkHelper = new NetworkHelper(mActivity);
    }

    /**
     * Replaces the list reference and resets the top normal teacher position to -1, the same value
     * the constructor starts with.
     */
    public void setTeacherList(ArrayList<Teacher> teacherList)
    {
        this.mTeacherList = teacherList;
        mTopNormalTeacherPosition = -1;
    }

    public ArrayList<Teacher> getTeacherList()
    {
        return this.mTeacherList;
    }

    /**
     * Appends into the list last passed to setTeacherList, changing that list in place; calling it
     * before any list is set throws because the field is null.
     */
    public void addTeacherList(ArrayList<Teacher> teacherArrayList)
    {
        mTeacherList.addAll(teacherArrayList);
    }

    public int getTeacherCount()
    {
        return this.mTeacherList.size();
    }

    public void setHasNext(boolean next){
        this.mHasNext = next;
    }

    public boolean hasNext(){
        return this.mHasNext;
    }

    public int getSelectedPosition(){
        return this.mSelectedPosition;
    }

    public void setSelectedPosition(int position){
        this.mSelectedPosition = position;
    }

    /**
     * Header display follows isShowStateIcon, which is true in this class, so the header row is on
     * unless a subclass overrides it.
     */
    public boolean isShowHeader()
    {
        return isShowStateIcon();
    }

    @Override
    public int getCount() {
        // Example: ten teachers with another page pending give 12 rows, with the header at 0,
        // teachers at 1 to 10 and the footer at 11.
        return mTeacherList.size()
                + (mHasNext ? 1 : 0)
                + (isShowHeader() ? 1 : 0);
    }

    @Override
    public Teacher getItem(int i) {
        // Header and footer positions have no teacher and return null; other positions drop the
        // header offset, so position 1 maps to list index 0.
        if (isShowHeader() && i == 0) {
            return null;
        }
        if (i >= mTeacherList.size() + (isShowHeader() ? 1 : 0)) {
            return null;
        }
        return mTeacherList.get(i - (isShowHeader() ? 1 : 0));
    }

    @Override
    public long getItemId(int i) {
        // Ids -2 and -1 mark the header and the footer and getItemViewType reads them back, while
        // teacher rows report the teacher's own id.
        if (isShowHeader() && i == 0) {
            return -2;
        }
        if (i >= mTeacherList.size() + (isShowHeader() ? 1 : 0)) {
            return -1;
        }
        return getItem(i).getId();
    }

    @Override
    public int getViewTypeCount()
    {
        // Teacher, footer and header rows; ListView recycles views only within the same type.
        return 3;
    }

    @Override
    public int getItemViewType(int position)
    {
        int ret;
        // Type 0 is a teacher, 1 the footer and 2 the header; the long id is cast to int before
        // matching.
        switch( (int) getItemId(position) )
        {
            case -1:
                ret = 1;
                break;
            case -2:
                ret = 2;
                break;
            default:
                ret = 0;
                break;
        }
        return ret;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (getItemViewType(position) == 2) {
            return getHeaderView(convertView, parent);
        }
        else if (getItemViewType(position) == 1) {
            return getFooterView(convertView, parent);
        }
        return getTeacherView(position, convertView, parent, getItem(position));
    }

    protected View getTeacherView(int position, View convertView, ViewGroup parent, Teacher teacher) {
        ViewHolder holder;
        // A missing view, or one whose tag is not this class's ViewHolder, gets a freshly inflated
        // row, so a view tagged with another holder type is never rebound here.
        if (convertView == null || !(convertView.getTag() instanceof ViewHolder)) {
            convertView = mLayoutInflater.inflate(R.layout.list_teacher_simple, parent, false);
            holder = new ViewHolder();
            holder.teacherNameView = convertView.findViewById(R.id.teacherRow_text_teacherName);
            holder.rateView = convertView.findViewById(R.id.teacherRow_rating_star);
            holder.rateTextView = convertView.findViewById(R.id.teacherRow_text_rate);
            holder.lessonCountView = convertView.findViewById(R.id.teacherRow_text_lessonCount);
            holder.favButton = convertView.findViewById(R.id.teacherRow_button_favorite);
            holder.teacherImageView = convertView.findViewById(R.id.teacherRow_image_teacherImage);
            holder.teacherStateIconView = convertView.findViewById(R.id.teacherRow_view_teacherState);
            holder.tagContainer = convertView.findViewById(R.id.teacherRow_layout_tag);
            holder.countryImageView = convertView.findViewById(R.id.teacherRow_image_country);
            holder.countryNameView = convertView.findViewById(R.id.teacherRow_text_country);

            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.teacherNameView.setText(teacher.getName());
        holder.rateView.setRating(teacher.getRating());
        // Without an activity, the rating and lesson-count texts are left as they were.
        if (mActivity != null) {
            holder.rateTextView.setText(teacher.getRatingString(mActivity));
            holder.lessonCountView.setText(teacher.getLessonCountText(mActivity));
        }
        holder.teacherStateIconView.setBackgroundResource(teacher.getStateIconResId());
        holder.favButton.setSelected(teacher.isFavorited());
        // Recycled rows still hold the previous teacher's tags, so the container is emptied before
        // this teacher's are added.
        holder.tagContainer.removeAllViews();
        // Up to four tags, each an orange rounded label, are added in the fixed order of the four
        // checks below.
        if (teacher.isCallanDiscount()) {
            TextView tagView = (TextView) mLayoutInflater.inflate(R.layout.view_teacher_tag, parent, false);
            tagView.setText(R.string.teacher_list_cell_tag_callan);
            tagView.setBackgroundResource(R.drawable.button_round_orange);
            holder.tagContainer.addView(tagView);
        }
        if (teacher.isBeginner()) {
            TextView tagView = (TextView) mLayoutInflater.inflate(R.layout.view_teacher_tag, parent, false);
            tagView.setText(R.string.teacher_list_cell_tag_beginner);
            tagView.setBackgroundResource(R.drawable.button_round_orange);
            holder.tagContainer.addView(tagView);
        }
        if (teacher.isSuitableForChildren()) {
            TextView tagView = (TextView) mLayoutInflater.inflate(R.layout.view_teacher_tag, parent, false);
            tagView.setText(R.string.teacher_list_cell_tag_child);
            tagView.setBackgroundResource(R.drawable.button_round_orange);
            holder.tagContainer.addView(tagView);
        }
        if (teacher.isNativeSpeaker()) {
            TextView tagView = (TextView) mLayoutInflater.inflate(R.layout.view_teacher_tag, parent, false);
            tagView.setText(R.string.teacher_list_cell_tag_native);
            tagView.setBackgroundResource(R.drawable.button_round_orange);
            holder.tagContainer.addView(tagView);
        }

        // The state icon is hidden when isShowStateIcon is false.
        if (!isShowStateIcon()) {
            holder.teacherStateIconView.setVisibility(View.GONE);
        }

        showCountryView(teacher, holder.countryNameView, holder.countryImageView);
        NetworkHelper.loadCacheableImage(mActivity, teacher.getIconImageUrl(), holder.teacherImageView);

        return convertView;
    }

    /**
     * A missing nationality image URL or country name shows the none text and the error flag;
     * otherwise the name is set and the flag loads with the error drawable as its fallback.
     */
    private void showCountryView(Teacher teacher, TextView countryNameView, ImageView countryImageView) {
        if ((teacher.getNationalityImageUrl() == null) ||
                teacher.getCountryName() == null) {
            countryNameView.setText(R.string.common_number_none);
            countryImageView.setImageResource(R.drawable.img_country_error);
        } else {
            countryNameView.setText(teacher.getCountryName());
            NetworkHelper.loadCacheableImage(mActivity, teacher.getNationalityImageUrl(), countryImageView, 0, R.drawable.img_country_error);
        }
    }

    public boolean isShowStateIcon() { return true; }

    /**
     * Inflated once; a recycled header view is returned unchanged since it has no data to bind.
     */
    public View getHeaderView(View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.list_teacher_header_simple, parent, false);
        }
        return convertView;
    }

    /**
     * Loading row shown while mHasNext is true; like the header, it is reused as is.
     */
    public View getFooterView(View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.list_loading, parent, false);
        }
        return convertView;
    }

    /**
     * Holds the child views of one teacher row and is stored in the row's tag.
     */
    private static class ViewHolder {
        TextView teacherNameView;
        RatingBar rateView;
        TextView rateTextView;
        TextView lessonCountView;
        View favButton;
        ImageView teacherImageView;
        View teacherStateIconView;
        LinearLayout tagContainer;
        ImageView countryImageView;
        TextView countryNameView;
    }
}
