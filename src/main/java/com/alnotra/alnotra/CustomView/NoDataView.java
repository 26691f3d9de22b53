/*
 * Shows an empty, error or not-logged-in placeholder in place of content, chosen by the count
 * passed to updateDataCount. Texts, the button label and the icon come from XML attributes or the
 * setters and are cached in fields. Each updateDataCount call rebuilds the visible state from
 * those cached values, not from what the widgets last showed. The refresh button forwards to the
 * listener given through setOnClickListener and shows the progress bar first. An attached
 * SwipeRefreshLayout is enabled only while there is data.
 */
package com.alnotra.alnotra.CustomView;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.alnotra.alnotra.Network.NetworkHelper;
import com.alnotra.alnotra.R;
import com.alnotra.alnotra.Util.AppDrawableUtils;

public class NoDataView extends LinearLayout {

    /**
     * Sentinel count that selects the error state; any other value at or below zero selects the
     * empty or not-logged-in state.
     */
    public static final int ID_ERROR = -1;
    private TextView mTitleTextView;
    private TextView mDetailTextView;
    private Button mRefreshButton;
    private ImageView mIconView;
    private ImageView mNoLoginImageView;
    private ProgressBar mProgressBar;
    /**
     * When non-null and the user is not logged in, an empty count shows this text with the
     * no-login image instead of the normal empty state.
     */
    private String mNoLoginDescription;
    /**
     * The error branch of updateDataCount overwrites the widgets but not these caches, so a later
     * empty count shows the cached texts again.
     */
    private String mNoDataTitle;
    private String mNoDataDescription;
    private String mNoDataButton;
    /**
     * Tinted once in initView and reused for every error state, while mNoDataIcon stays null
     * unless the icon attribute or setIcon supplied one.
     */
    private Drawable mErrorIcon;
    private Drawable mNoDataIcon;
    private View.OnClickListener mOnClickListener;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    public NoDataView(Context context) {
        super(context);
        initView(context, null);
    }

    public NoDataView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    public NoDataView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs);
    }

    public NoDataView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(context, attrs);
    }

    /**
     * Reports every touch as consumed, so touches on the placeholder do not fall through to views
     * underneath it.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        return true;
    }

    private void initView(Context context, AttributeSet attrs) {

        setOrientation(VERTICAL);

        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.view_no_data, this, true);
        mErrorIcon = AppDrawableUtils.getTintDrawable(context, R.drawable.ic_no_data_warning, R.color.common_gray);
        setGravity(Gravity.CENTER);

        mIconView = view.findViewById(R.id.noData_imageView_icon);
        mNoLoginImageView = view.findViewById(R.id.noData_imageView_noLogin);
        mTitleTextView = view.findViewById(R.id.noData_textView_title);
        mDetailTextView = view.findViewById(R.id.noData_textView_detail);
        mRefreshButton = view.findViewById(R.id.noData_button_refresh);
        mProgressBar = view.findViewById(R.id.noData_progressBar);

        // With the one-argument constructor attrs is null, so no attribute is set and every
        // getString below returns null.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.NoDataView);

        // Styleable indices: 0 detail, 1 icon, 2 no-login text, 3 button, 4 title
        setTitle(typedArray.getString(4));
        setDetail(typedArray.getString(0));
        setButtonTitle(typedArray.getString(3));
        // Only stored here; the no-login text reaches the detail view in updateDataCount.
        mNoLoginDescription = typedArray.getString(2);


        if (typedArray.getString(3) != null) {
            mRefreshButton.setText(typedArray.getString(3));
        }

        mRefreshButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without a listener a tap does nothing and the bar stays hidden; once shown, it
                // is hidden again by the next updateDataCount or hideProgress.
                if (mOnClickListener != null) {
                    mProgressBar.setVisibility(VISIBLE);
                    mOnClickListener.onClick(view);
                }
            }
        });

        // A default of -1 marks an absent icon attribute; the transparent default in the next
        // lookup is not reached because this branch needs a real id.
        if (typedArray.getResourceId(1, -1) != -1) {
            Drawable drawable = AppDrawableUtils.getTintDrawable(context, typedArray.getResourceId(1, android.R.color.transparent), R.color.common_gray);
            mIconView.setImageDrawable(drawable);
            mNoDataIcon = drawable;
        } else {
            mNoDataIcon = null;
        }

        typedArray.recycle();
    }

    public void setIcon(Context context, int resourceId) {
        Drawable drawable = AppDrawableUtils.getTintDrawable(context, resourceId, R.color.common_gray);
        mIconView.setImageDrawable(drawable);
        mNoDataIcon = drawable;
    }

    public void setIcon(Context context, Drawable drawable) {
        Drawable tintDrawable = AppDrawableUtils.getTintDrawable(context, drawable, R.color.common_gray);
        mIconView.setImageDrawable(tintDrawable);
        mNoDataIcon = tintDrawable;
    }

    /**
     * Reads the resolved text back from the view, so the cache holds the string rather than the
     * resource id.
     */
    public void setTitle(int id) {
        mTitleTextView.setText(id);
        mNoDataTitle = mTitleTextView.getText().toString();
    }

    /**
     * Unlike the int overload, only caches the title; the view shows it on the next empty-state
     * updateDataCount.
     */
    public void setTitle(String title) {
        mNoDataTitle = title;
    }

    public void setDetail(int id) {
        mDetailTextView.setText(id);
        mNoDataDescription = mDetailTextView.getText().toString();
    }

    public void setDetail(String detail) {
        mDetailTextView.setText(detail);
        mNoDataDescription = detail;
    }

    public void setButtonTitle(int id) {
        mRefreshButton.setText(id);
        mNoDataButton = mRefreshButton.getText().toString();
    }

    public void setButtonTitle(String title) {
        mRefreshButton.setText(title);
        mNoDataButton = title;
    }

    public void setNoLoginDescription(String description){
        mNoLoginDescription = description;
    }

    public void hideTitle() {
        mTitleTextView.setVisibility(GONE);
    }

    public void showProgress() {
        mProgressBar.setVisibility(VISIBLE);
    }

    public void hideProgress() {
        mProgressBar.setVisibility(INVISIBLE);
    }

    public void error() {
        updateDataCount(ID_ERROR);
    }

    /**
     * Progress is hidden first on every path, so a refresh started from the button ends here
     * whatever the outcome.
     */
    public void updateDataCount(int count) {
        mProgressBar.setVisibility(INVISIBLE);

        if (count == ID_ERROR) {
            setVisibility(VISIBLE);
            mNoLoginImageView.setVisibility(GONE);
            mTitleTextView.setVisibility(VISIBLE);
            mTitleTextView.setText(R.string.no_data_error_common_title);
            mDetailTextView.setVisibility(VISIBLE);
            mDetailTextView.setText(R.string.no_data_error_common_detail);
            mRefreshButton.setVisibility(VISIBLE);
            mRefreshButton.setText(R.string.no_data_button_reload);
            mIconView.setVisibility(VISIBLE);
            mIconView.setImageDrawable(mErrorIcon);
        } else if (count <= 0) {
            // A logged-out user with no no-login text falls through to the normal empty state.
            if (!NetworkHelper.isUserLoggedIn() && mNoLoginDescription != null) {
                setVisibility(VISIBLE);
                mNoLoginImageView.setVisibility(VISIBLE);
                mTitleTextView.setVisibility(GONE);
                mDetailTextView.setVisibility(VISIBLE);
                mDetailTextView.setText(mNoLoginDescription);
                mRefreshButton.setVisibility(GONE);
                mIconView.setVisibility(GONE);
            } else {
                setVisibility(VISIBLE);
                mNoLoginImageView.setVisibility(GONE);
                // Each text element is shown only when its cache is non-null and non-empty; the
                // icon is made visible even when mNoDataIcon is null.
                mTitleTextView.setVisibility(mNoDataTitle != null && !mNoDataTitle.equals("") ? VISIBLE : GONE);
                mTitleTextView.setText(mNoDataTitle);
                mDetailTextView.setVisibility(mNoDataDescription != null && !mNoDataDescription.equals("") ? VISIBLE : GONE);
                mDetailTextView.setText(mNoDataDescription);
                mRefreshButton.setVisibility(mNoDataButton != null && !mNoDataButton.equals("") ? VISIBLE : GONE);
                mRefreshButton.setText(mNoDataButton);
                mIconView.setVisibility(VISIBLE);
                mIconView.setImageDrawable(mNoDataIcon);
            }

        } else {
            // A positive count means content exists, so the whole placeholder is hidden.
            setVisibility(GONE);
        }

        // Pull-to-refresh follows count > 0, so it is off for both count 0 and ID_ERROR.
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setEnabled(count > 0);
        }
    }

    /**
     * Does not call super: the listener serves the refresh button only, and taps on the rest of
     * the view do not reach it.
     */
    @Override
    public void setOnClickListener(OnClickListener onClickListener) {
        mOnClickListener = onClickListener;
    }

    public void setSwipeRefreshLayout(SwipeRefreshLayout swipeRefreshLayout) {
        mSwipeRefreshLayout = swipeRefreshLayout;
    }

}
