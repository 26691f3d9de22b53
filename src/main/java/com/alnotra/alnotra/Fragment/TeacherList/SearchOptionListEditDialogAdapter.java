/*
 * Feeds a list of saved search options into a dialog list, one row per option with a numbered
 * title, a text summary of its conditions and two buttons. The host supplies the option list, the
 * country and feature lookup maps and both callbacks, and getView reads all of them when it binds
 * a row. The summary comes from createConditions, which joins one piece per set condition and
 * calls the three list helpers to turn coin values, feature codes and country ids into
 * comma-separated text. Button taps pass the row position back to the host through
 * SearchOptionInterface, and updateList redraws the rows after the host changes the list.
 */
package com.alnotra.alnotra.Fragment.TeacherList;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.alnotra.alnotra.Fragment.TeacherList.SearchOption.SearchOption;
import com.alnotra.alnotra.Interface.SearchOptionInterface;
import com.alnotra.alnotra.AlnoTraApplication;
import com.alnotra.alnotra.R;

import java.util.ArrayList;
import java.util.HashMap;

public class SearchOptionListEditDialogAdapter extends BaseAdapter
{
    /**
     * Lets the host hide or show the soft keyboard; a search tap hides it before a saved option is
     * applied.
     */
    public interface Callback
    {
        void hideKeyboard();
        void showKeyboard();
    }

    /**
     * Caches the four child views of a row so a recycled row skips findViewById.
     */
    private class SearchOptionListHolder {
        TextView mSearchOptionTitle;
        TextView mSearchOptionText;
        ImageButton mDeleteButton;
        ImageButton mSearchButton;
    }

    private LayoutInflater mLayoutInflater = null;
    private ArrayList<SearchOption> mSearchOptionList;
    /**
     * Maps country ids to display names for createCountryList; it must be set before any option
     * with selected countries is drawn.
     */
    private HashMap<Integer, String> mCountryHashMap;
    /**
     * Maps feature codes to display names for createFeatureList, under the same rule as the
     * country map.
     */
    private HashMap<String, String> mFeatureHashMap;
    /**
     * Also acts as a gate: both button listeners do nothing while it is null.
     */
    private Callback mKeyboardCallback;
    /**
     * Receives row actions by position: a confirm request for delete and setCondition for search.
     */
    private SearchOptionInterface mCallback;

    public SearchOptionListEditDialogAdapter(Activity activity) {
        mLayoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setKeyboardCallback(Callback _callback){
        mKeyboardCallback = _callback;
    }

    public void setCallback(SearchOptionInterface _callback){
        mCallback = _callback;
    }

    @Override
    public int getCount() {
        // With no list set yet, the dialog is empty instead of failing.
        if (mSearchOptionList == null) return 0;
        return mSearchOptionList.size();
    }

    @Override
    public Object getItem(int position) {
        return mSearchOptionList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        SearchOptionListHolder holder;

        // Child views are inflated and looked up only for a new row; a recycled row brings its
        // holder in its tag.
        if(convertView == null){
            holder = new SearchOptionListHolder();
            convertView = mLayoutInflater.inflate(R.layout.select_dialog_singlechoice_material, parent, false);

            holder.mSearchOptionTitle = convertView.findViewById(R.id.selected);
            holder.mSearchOptionText = convertView.findViewById(R.id.select_dialog_listview);
            holder.mDeleteButton = convertView.findViewById(R.id.default_state_button_linear_layout);
            holder.mSearchButton = convertView.findViewById(R.id.shadow_bottom);

            convertView.setTag(holder);
        }else{
            holder = (SearchOptionListHolder)convertView.getTag();
        }

        // Titles count down from the list size: with three options, position 0 is numbered 3 and
        // position 2 is numbered 1.
        holder.mSearchOptionTitle.setText(AlnoTraApplication.getContext().getResources().getString(R.string.searchOption_saved_search_item) + " " + (mSearchOptionList.size() - position));
        holder.mSearchOptionText.setText(createConditions(mSearchOptionList.get(position)));

        // Listeners are replaced on every bind, so a recycled row acts on its current position and
        // not on the one it was first built for.
        holder.mDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Runs only once a keyboard callback is set, then asks the host to confirm removal
                // of this position.
                if (mKeyboardCallback != null) {
                    mCallback.showConfirmDialog(position);
                }
            }
        });

        holder.mSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is hidden first, then the host applies this row's conditions.
                if (mKeyboardCallback != null) {
                    mKeyboardCallback.hideKeyboard();
                    mCallback.setCondition(position);
                }
            }
        });

        return convertView;
    }

    /**
     * Keeps the caller's list itself, so later changes to it show after updateList.
     */
    public void setSearchOptionList(ArrayList<SearchOption> searchOptionList){
        mSearchOptionList = searchOptionList;
    }

    public void setCountryHashMap(HashMap<Integer, String> countryList){
        mCountryHashMap = countryList;
    }

    public void setFeatureHashMap(HashMap<String, String> featureHashMap){
        mFeatureHashMap = featureHashMap;
    }

    /**
     * Call after changing the list or the lookup maps so the ListView rebinds its visible rows.
     */
    public void updateList(){
        notifyDataSetChanged();
    }

    /**
     * Builds the summary text for one saved option. A zero age, gender or sort means unset and
     * adds nothing. Set values are 1-based: age 1 reads index 0 of the age array, gender 1 reads
     * index 0, and sort 1 reads index 0.
     */
    private String createConditions(SearchOption option){
        // Age and gender share the first line, age followed by two spaces and gender by a newline;
        // each later part ends in a newline, the three flags add fixed labels, and the sort label
        // comes last with no newline. For example age 2, no gender and sort 1 give the age label,
        // the second age entry, two spaces, then the first sort entry.
        return (option.getAge() == 0 ? "" : AlnoTraApplication.getContext().getResources().getString(R.string.searchOption_section_age) + " : " +
                AlnoTraApplication.getContext().getResources().getStringArray(R.array.searchOption_list_age)[option.getAge() - 1] + "  ") +
                (option.getGender() == 0 ? "" : AlnoTraApplication.getContext().getResources().getString(R.string.searchOption_section_gender) + " : " + AlnoTraApplication.getContext().getResources().getStringArray(R.array.searchOption_list_gender)[option.getGender() - 1] + "\n") +
                (option.getSelectedCoin().size() == 0 ? "" : AlnoTraApplication.getContext().getResources().getString(R.string.searchOption_section_coin) + " : " + createCoinList(option.getSelectedCoin()) + "\n") +
                (option.getSelectedFeature().size() == 0 ? "" : AlnoTraApplication.getContext().getResources().getString(R.string.searchOption_section_feature) + " : " + createFeatureList(option.getSelectedFeature()) + "\n") +
                (option.getSelectedCountry().size() == 0 ? "" : AlnoTraApplication.getContext().getResources().getString(R.string.searchOption_secion_nationality) + " : " + createCountryList(option.getSelectedCountry()) + "\n") +
                (option.isLessonNow() ? AlnoTraApplication.getContext().getResources().getString(R.string.top_genre_title_10) + "\n" : "") +
                (option.isOnlyFavorite() ? AlnoTraApplication.getContext().getResources().getString(R.string.favorite_filter_lesson_name) + "\n" : "") +
                (option.isHideFiveMinutes() ? AlnoTraApplication.getContext().getResources().getString(R.string.hide_less_than_five_min_label) + "\n" : "") +
                (option.getSort() == 0 ? "" : AlnoTraApplication.getContext().getResources().getStringArray(R.array.search_option_sort_list)[option.getSort() - 1]);
    }

    /**
     * Needs a non-empty list, which createConditions checks first, because on an empty list
     * lastIndexOf returns -1 and delete would throw. One code returns its mapped name alone; more
     * are joined, so codes a and b give "A, B, " and deleting from the last separator leaves "A,
     * B".
     */
    private String createFeatureList(ArrayList<String> value) {
        if (value.size() == 1) {
            return mFeatureHashMap.get(value.get(0));
        }

        StringBuilder strBuilder = new StringBuilder();
        for (String feature : value) {
            strBuilder.append(mFeatureHashMap.get(feature));
            strBuilder.append(", ");
        }

        return strBuilder.delete(strBuilder.lastIndexOf(", "), strBuilder.length()).toString();
    }

    /**
     * Same join as createFeatureList, but it prints the coin numbers themselves: [10, 20] gives
     * "10, 20".
     */
    private String createCoinList(ArrayList<Integer> value) {
        if (value.size() == 1)
            return String.valueOf(value.get(0));

        StringBuilder strBuilder = new StringBuilder();
        for (Integer coin : value) {
            strBuilder.append(coin);
            strBuilder.append(", ");
        }

        return strBuilder.delete(strBuilder.lastIndexOf(", "), strBuilder.length()).toString();
    }

    /**
     * Same join again, reading each nationality id's name from mCountryHashMap.
     */
    private String createCountryList(ArrayList<Integer> value){
        if ( value.size() == 1 ) {
            return mCountryHashMap.get(value.get(0));
        }

        StringBuilder strBuilder = new StringBuilder();
        for(Integer nation : value) {
            strBuilder.append(mCountryHashMap.get(nation));
            strBuilder.append(", ");
        }

        return strBuilder.delete(strBuilder.lastIndexOf(", "), strBuilder.length()).toString();
    }
}
