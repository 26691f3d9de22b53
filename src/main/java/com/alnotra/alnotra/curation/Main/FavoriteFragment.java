/*
 * Hosts a FavoriteListFragment in its child container and forwards resume and scroll-to-top to it.
 * On view creation it takes the list fragment the child manager already holds in R.id.container,
 * such as one restored after recreation, and adds a new one only when none is there.
 */
package com.alnotra.alnotra.curation.Main;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentTransaction;

import com.alnotra.alnotra.R;
import com.alnotra.alnotra.curation.BaseFragment;

public class FavoriteFragment extends BaseFragment {

    private FavoriteListFragment mFavoriteListFragment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main_favorite, container, false);

        // A new list fragment is added unless the child manager already holds one.
        if (getChildFragmentManager().findFragmentById(R.id.container) instanceof FavoriteListFragment) {
            mFavoriteListFragment = (FavoriteListFragment) getChildFragmentManager().findFragmentById(R.id.container);
        } else {
            FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
            mFavoriteListFragment = new FavoriteListFragment();
            fragmentTransaction.add(R.id.container, mFavoriteListFragment);
            fragmentTransaction.commit();
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("TAG", "onResume: FavoriteFragment");

        // Null if onResume comes before onCreateView has set the list fragment.
        if (mFavoriteListFragment != null)
            mFavoriteListFragment.reload();
    }
    @Override
    public void scrollToTop() {
        super.scrollToTop();
        // The list fragment is set in onCreateView, so this expects the view to exist.
        mFavoriteListFragment.scrollToTop();
    }
}
