/*
 * Supplies the rows of a ListView from a list of FavoritesList entries, each row a single text
 * view showing the entry's list name. setCategoryNames copies the entries in, getCount reports
 * zero until that happens, and getView inflates or recycles a row and fills it from the copy.
 */
package com.alnotra.alnotra.Fragment.Bottom;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alnotra.alnotra.Fragment.TeacherList.FavoriteListEditDialogAdapter;
import com.alnotra.alnotra.Model.Favorites.FavoritesList;
import com.alnotra.alnotra.Network.NetworkHelper;
import com.alnotra.alnotra.R;

import java.util.ArrayList;

public class TeacherDetailCategoryListAdapter extends BaseAdapter {
    protected Activity mActivity;
    private LayoutInflater mLayoutInflater = null;

    private NetworkHelper mNetworkHelper;

    private FavoriteListEditDialogAdapter.Callback mCallback;
    /**
     * Private copy filled by setCategoryNames; null until the first call, which getCount and
     * getView treat as an empty list.
     */
    private ArrayList<FavoritesList> mFavoritesArrayList;

    public TeacherDetailCategoryListAdapter(Activity activity) {
        super();
        mActivity = activity;
        mLayoutInflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mNetworkHelper = new NetworkHelper(mActivity);
    }

    public void setCallback(FavoriteListEditDialogAdapter.Callback callback) {
        mCallback = callback;
    }

    @Override
    public int getCount() {
        if (mFavoritesArrayList == null)
            return 0;

        return mFavoritesArrayList.size();
    }

    @Override
    public Object getItem(int position) {
        return mFavoritesArrayList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the row id, so ids change meaning whenever the list is replaced.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        Holder holder;

        // A null view means there is no recycled row; the holder is built once per inflated row
        // and kept in its tag so later calls skip findViewById.
        if (view == null) {
            holder = new Holder();
            view = mLayoutInflater.inflate(R.layout.teacher_detail_category_list_text, parent, false);
            holder.mCategoryListName = view.findViewById(R.id.teacher_detail_category_list_textView);
            view.setTag(holder);
        } else {
            holder = (Holder)view.getTag();
        }

        if (mFavoritesArrayList != null) {
            FavoritesList favoritesList = mFavoritesArrayList.get(position);
            holder.mCategoryListName.setText(favoritesList.getListName());
        }

        return view;
    }

    public void setCategoryNames(ArrayList<FavoritesList> favoritesList) {
        // Builds a fresh list and copies each entry, so later changes to the caller's list do not
        // reach the adapter; the argument must be non-null because the loop iterates it directly,
        // and callers must call notifyDataSetChanged afterward.
        mFavoritesArrayList = new ArrayList<FavoritesList>();
        for (FavoritesList list : favoritesList) {
            mFavoritesArrayList.add(list);
        }
    }

    private class Holder {
        TextView mCategoryListName;
    }
}
