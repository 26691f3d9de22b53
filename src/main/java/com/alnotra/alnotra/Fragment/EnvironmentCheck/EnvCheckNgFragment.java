/*
 * Shows a failure-detail screen whose title and description callers set before the view is built,
 * plus an action bar with its own title and a close button. The text fields are copied into the
 * views only inside initViews, so calling a setter after the view exists changes nothing on
 * screen.
 */
package com.alnotra.alnotra.Fragment.EnvironmentCheck;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alnotra.alnotra.Fragment.CustomFragment;
import com.alnotra.alnotra.R;

public class EnvCheckNgFragment extends CustomFragment {

    private String mTitle;
    private String mDescription;
    private String mActionBarTitle;

    @Override
    protected View initViews(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.initViews(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.view_environment_check_ng, container, false);

        //views
        TextView mTitleView = view.findViewById(R.id.ng_title);
        TextView mDescriptionView = view.findViewById(R.id.ng_desc);

        // A null title or description leaves the TextView empty, because no fallback text is
        // applied.
        mTitleView.setText(mTitle);
        mDescriptionView.setText(mDescription);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * getString resolves through the fragment's resources, so this resource variant needs the
     * fragment attached; the plain String setters have no such need.
     */
    public void setTitleResource(int titleResourceId){
        this.mTitle = getString(titleResourceId);
    }

    public void setActionBarTitle(String title){
        mActionBarTitle = title;
    }

    public void setTitle(String title){
        this.mTitle = title;
    }

    public void setDescriptionResource(int descriptionResourceId){
        this.mDescription = getString(descriptionResourceId);
    }

    public void setDescription(String description){
        this.mDescription = description;
    }

    @Override
    protected void initActionBar(ViewGroup root) {
        super.initActionBar(root);

        //views
        View mCloseIcon = null;
        // The close button and background are touched only when a root exists; without a root the
        // close button stays null and no click handler is set.
        if(root != null) {
            mCloseIcon = root.findViewById(R.id.actionBar_button_close);
            root.setBackgroundResource(R.drawable.bg_separator_bottom);
        }

        if(mActionBarTitleView != null) {
            mActionBarTitleView.setText(mActionBarTitle);
        }

        //init actions
        if(mCloseIcon != null) {
            mCloseIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With no activity callback set, tapping close does nothing.
                    if (mMainActivityCallback != null) {
                        mMainActivityCallback.backFragment(2, false);
                    }
                }
            });
        }
    }
}
