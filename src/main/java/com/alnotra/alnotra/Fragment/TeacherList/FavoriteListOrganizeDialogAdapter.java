/*
 * Shows teachers in a dialog list, each row with a checkbox, profile image, rating, lesson count
 * and country. Selection is kept in a Boolean list index-aligned with mTeacherList. Each checkbox
 * click, and each row drawn, reports through Callback whether anything is selected, so the host
 * can enable its add/delete buttons. manageTeacherList sends the selected teacher ids to
 * NetworkHelper to add them to a list or remove them from one, then reports the outcome through
 * Callback. setTeachersList must run before getView or addTeachersList.
 */
package com.alnotra.alnotra.Fragment.TeacherList;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.alnotra.alnotra.Model.Teacher;
import com.alnotra.alnotra.Network.NetworkHelper;
import com.alnotra.alnotra.R;

import java.util.ArrayList;

import org.apache.commons.lang.BooleanUtils;
import org.json.JSONObject;

public class FavoriteListOrganizeDialogAdapter extends BaseAdapter {
    private Callback mCallback;
    private Activity mActivity;
    private NetworkHelper mNetworkHelper;
    private LayoutInflater mLayoutInflater = null;
    private ArrayList<Teacher> mTeacherList;
    /**
     * Selection flags, one per teacher in mTeacherList and in the same order.
     */
    private ArrayList<Boolean> mTeacherListSelectFlag;
    /**
     * A stored flag that is only set and read back here; nothing else in this adapter uses it.
     */
    private boolean mHasNext = false;

    public FavoriteListOrganizeDialogAdapter(Activity activity) {
        mActivity = activity;
        mLayoutInflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mNetworkHelper = new NetworkHelper(mActivity);
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    public interface Callback {
        void refetchTeachersList(String listName, boolean addOrDelete);
        void endRefreshState();
        void setAddDeleteButtons(boolean hasSelection);
        void showRefreshState();
    }

    @Override
    public int getCount() {
        if(mTeacherList != null) {
            return mTeacherList.size();
        } else {
            return 0;
        }
    }

    @Override
    public Object getItem(int position) {
        // Returns null for every position; getView reads teacher data straight from mTeacherList
        // instead.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        FavoriteOrganizeList holder;
        View v = convertView;

        if (v == null) {
            holder = new FavoriteOrganizeList();
            v = mLayoutInflater.inflate(R.layout.list_favorites_category_teacher, parent, false);

            holder.teacherCheckBox = v.findViewById(R.id.favorite_list_organize_category_checkbox);
            holder.teacherImageView = v.findViewById(R.id.teacherRow_image_teacherImage);
            holder.teacherStateIconView = v.findViewById(R.id.teacherRow_view_teacherState);
            holder.teacherNameView = v.findViewById(R.id.teacherRow_text_teacherName);
            holder.rateView = v.findViewById(R.id.teacherRow_rating_star);
            holder.rateTextView = v.findViewById(R.id.teacherRow_text_rate);
            holder.lessonCountView = v.findViewById(R.id.teacherRow_text_lessonCount);
            holder.countryImageView = v.findViewById(R.id.teacherRow_image_country);
            holder.countryNameView = v.findViewById(R.id.teacherRow_text_country);

            v.setTag(holder);
        } else {
            holder = (FavoriteOrganizeList) v.getTag();
        }

        if(mTeacherList != null) {
            NetworkHelper.loadCacheableImage(
                    mActivity,
                    mTeacherList.get(position).getIconImageUrl(),
                    holder.teacherImageView,
                    10000,
                    0,
                    R.drawable.img_no_image_round
            );
            holder.teacherStateIconView.setBackgroundResource(mTeacherList.get(position).getStateIconResId());
            holder.teacherNameView.setText(mTeacherList.get(position).getName());
            holder.rateView.setRating(mTeacherList.get(position).getRating());
            holder.rateTextView.setText(mTeacherList.get(position).getRatingString(mActivity));
            holder.lessonCountView.setText(mActivity.getString(R.string.teacherDetail_lessonDetail_lessonCount,mTeacherList.get(position).getLessonCount()));
            // The nationality id is stored on the country view so showCountryView can check that
            // the view still belongs to this teacher.
            holder.countryNameView.setTag(mTeacherList.get(position).getNationalityId());
            showCountryView(mTeacherList.get(position), holder.countryNameView, holder.countryImageView);
        }

        holder.teacherCheckBox.setChecked(mTeacherListSelectFlag.get(position));
        holder.teacherCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the flag, tells the callback whether any row is still selected, then
                // redraws so the checkboxes match the flags.
                mTeacherListSelectFlag.set(position, !mTeacherListSelectFlag.get(position));
                if(mCallback != null) mCallback.setAddDeleteButtons((mTeacherListSelectFlag.contains(true)));
                notifyDataSetChanged();
            }
        });

        // The selection state is reported again on every row drawn, so the host's buttons also
        // follow changes made by setSelectAll and setDeselectAll.
        if(mCallback != null) mCallback.setAddDeleteButtons((mTeacherListSelectFlag.contains(true)));

        return v;
    }

    private static class FavoriteOrganizeList {
        // チェックボックス
        CheckBox teacherCheckBox;
        // プロフィール画像
        ImageView teacherImageView;
        // 状態表示
        View teacherStateIconView;
        // 名前
        TextView teacherNameView;
        // 評価
        RatingBar rateView;
        // 評価テキスト
        TextView rateTextView;
        // レッスン数
        TextView lessonCountView;
        // 国旗表示
        ImageView countryImageView;
        // 国名表示
        TextView countryNameView;
    }

    /**
     * The tag holds the nationality id set in getView, so the view is updated only when the tag
     * matches this teacher's id. If both the flag URL and the country name are present, the name
     * and flag are shown; otherwise a "none" text and the error flag image are shown.
     */
    private void showCountryView(final Teacher teacher, final TextView countryNameView, final ImageView countryImageView) {
        if(teacher.getNationalityImageUrl() != null && teacher.getCountryName() != null) {
            if((int) countryNameView.getTag() == teacher.getNationalityId() ) {
                countryNameView.setText(teacher.getCountryName());
                NetworkHelper.loadCacheableImage(
                        mActivity,
                        teacher.getNationalityImageUrl(),
                        countryImageView,
                        0,
                        R.drawable.img_country_error,
                        R.drawable.img_country_error
                );
            }
        } else {
            if((int) countryNameView.getTag() == teacher.getNationalityId()) {
                countryNameView.setText(R.string.common_number_none);
                countryImageView.setImageResource(R.drawable.img_country_error);
            }
        }
    }

    /**
     * Copies the given teachers into a new list and gives each one an unselected flag. A null
     * argument leaves an empty list.
     */
    public void setTeachersList(ArrayList<Teacher> teacherArrayList) {
        mTeacherList = new ArrayList<>();
        mTeacherListSelectFlag = new ArrayList<>();

        if(teacherArrayList != null) {
            for (Teacher teacher : teacherArrayList) {
                mTeacherList.add(teacher);
                mTeacherListSelectFlag.add(false);
            }
        }
    }

    /**
     * Appends a further page of teachers, each unselected, keeping the flags aligned. It requires
     * setTeachersList to have been called first.
     */
    public void addTeachersList(ArrayList<Teacher> teacherArrayList) {
        mTeacherList.addAll(teacherArrayList);
        ArrayList<Boolean> addTeacherFlagList = new ArrayList<>();

        for(Teacher teacher : teacherArrayList) {
            addTeacherFlagList.add(false);
        }
        mTeacherListSelectFlag.addAll(addTeacherFlagList);
    }

    public void manageTeacherList(int listId, int currentListId, String listName, final int manageType) {

        ArrayList<Integer> selectedTeacherIds = new ArrayList<>();

        // BooleanUtils.toBoolean treats any non-zero int as true. So manageType 1 sends the
        // request for currentListId, while 0 keeps the listId that was passed in.
        if (BooleanUtils.toBoolean(manageType)) {
            listId = currentListId;
        }

        // Collects the ids of the selected rows in list order. For example, flags
        // [true,false,true] send the ids of rows 0 and 2.
        for(int i = 0; i < mTeacherList.size();i++) {
            if(mTeacherListSelectFlag.get(i)) {
                selectedTeacherIds.add(mTeacherList.get(i).getId());
            }
        }

        mNetworkHelper.manageTeacherList(listId, selectedTeacherIds, manageType, new NetworkHelper.NetworkCallback() {
            @Override
            public void finish(JSONObject response) {
                if (mCallback != null) {
                    // Only manageType 1 reports addOrDelete as true. The message uses the "added"
                    // text for any non-zero type and the "deleted" text for 0, filled in with
                    // listName.
                    if (manageType == 1) {
                        mCallback.refetchTeachersList(mActivity.getString(BooleanUtils.toBoolean(manageType) ? R.string.favorite_menu_added_to_list : R.string.favorite_menu_deleted_to_list, listName), true);
                    } else {
                        mCallback.refetchTeachersList(mActivity.getString(BooleanUtils.toBoolean(manageType) ? R.string.favorite_menu_added_to_list : R.string.favorite_menu_deleted_to_list, listName), false);
                    }
                }
            }

            @Override
            public void error(String errorCode, String errorMessage) {
                if(mCallback != null) {
                    // On failure only endRefreshState is called; the selection flags are left
                    // unchanged.
                    mCallback.endRefreshState();
                }
            }
        });
    }

    /**
     * Marks every row selected and redraws; the redraw then reports the selection to the callback.
     */
    public void setSelectAll() {
        for(int i = 0; i < mTeacherListSelectFlag.size(); i++) {
            mTeacherListSelectFlag.set(i, true);
        }
        notifyDataSetChanged();
    }

    /**
     * Clears every selection and redraws, so the host's add/delete buttons are disabled again
     * through getView.
     */
    public void setDeselectAll() {
        for(int i = 0; i < mTeacherListSelectFlag.size(); i++) {
            mTeacherListSelectFlag.set(i, false);
        }
        notifyDataSetChanged();
    }

    public void setHasNext(boolean hasNext) {
        this.mHasNext = hasNext;
    }

    public boolean hasNext() {
        return mHasNext;
    }
}
