/*
 * Shows the user's diagnosis level and a recommended textbook category: its icon, title,
 * description and highlighted level chips, after which a loading indicator fades out. If the
 * shared textbook data manager holds neither categories nor courses, it first fetches the textbook
 * list and only builds and fills the level views once that succeeds; otherwise it fills them at
 * once. A button opens a web page with this fragment registered as its textbook-select callback,
 * and any selection made there is forwarded to an outside callback before navigating back.
 */
package com.alnotra.alnotra.Fragment.Study;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alnotra.alnotra.DataManager.TextBookDataManager;
import com.alnotra.alnotra.DataManager.UserDataManager;
import com.alnotra.alnotra.Fragment.CustomFragment;
import com.alnotra.alnotra.Fragment.Popup.WebFragment;
import com.alnotra.alnotra.Fragment.TextSelect.TextBookSelectFragment;
import com.alnotra.alnotra.Model.TextBook.TextBook;
import com.alnotra.alnotra.Model.TextBook.TextBookCategory;
import com.alnotra.alnotra.Network.NetworkHelper;
import com.alnotra.alnotra.R;
import com.alnotra.alnotra.Util.DialogUtils;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;

public class RecommendedTextbookFragment extends CustomFragment implements TextBookSelectFragment.Callback {

    private TextBookDataManager mTextBookDataManager;

    private TextView mResultTextView;

    /**
     * One chip per level, created by initLevelViews; setLevels indexes it by level minus one, so
     * initLevelViews must run before setLevels, as both paths in initViews do.
     */
    private ArrayList<TextView> mLevelViews;
    private View mRecommendedTextbookBackground;
    private ImageView mRecommendedTextbookImage;
    private TextView mRecommendedTextbookTitle;
    private TextView mRecommendedTextbookDescription;
    private View mLoadingView;


    /**
     * Outside receiver for textbook selections; while it is null, onSelectTextBook drops the
     * selection and does not navigate.
     */
    private TextBookSelectFragment.Callback mSelectTextBookCallback;

    public RecommendedTextbookFragment() {
        this.mSelectTextBookCallback = null;
    }

    @Override
    protected View initViews(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.initViews(inflater, container, savedInstanceState);
        final View view = inflater.inflate(R.layout.fragment_study_recommended_text, container, false);
        mTextBookDataManager = TextBookDataManager.getInstance();

        mResultTextView = view.findViewById(R.id.tryout_result_textView_level);
        View textbookView = view.findViewById(R.id.tryout_result_layout_textbook);
        mRecommendedTextbookTitle = textbookView.findViewById(R.id.textbook_category_name);
        mRecommendedTextbookDescription = textbookView.findViewById(R.id.textbook_category_detail);
        mRecommendedTextbookImage = textbookView.findViewById(R.id.textbook_category_image);
        mRecommendedTextbookBackground = textbookView.findViewById(R.id.textBook_background);
        mLoadingView = view.findViewById(R.id.tryout_result_indicator_loading);

        // A fetch happens only when both lists are empty; if either one has entries, the data is
        // treated as already loaded.
        if (mTextBookDataManager.getCategoryList().isEmpty() && mTextBookDataManager.getCourseList().isEmpty()) {
            // The retry count starts at 0. On success, level views are built and then filled. On
            // failure, only a dialog appears, so the level views are never built and the loading
            // view stays visible.
            fetchTextBooks(0, new TextBookSelectFragment.FetchCallback() {
                @Override
                public void finish() {
                    initLevelViews(textbookView, inflater);
                    setRecommendedTextbook();
                }

                @Override
                public void error(int errorType) {
                    // The fetch finishes asynchronously, so the fragment may already be detached,
                    // and the dialog needs an attached activity.
                    if (getActivity() != null) {
                        DialogUtils.showNetworkErrorDialog(getActivity());
                    }
                }
            });
        } else {
            initLevelViews(textbookView, inflater);
            setRecommendedTextbook();
        }
        view.findViewById(R.id.tryout_result_button_recommend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WebFragment webFragment = new WebFragment();
                // Lets a choice made in the web page come back through onSelectTextBook.
                webFragment.setTextbookSelectCallback(RecommendedTextbookFragment.this);
                webFragment.setArguments(WebFragment.createUrlArguments(
                        NetworkHelper.SERVER_BASE + "/mobapp/textbook/recommend_desc"
                ));
                showFragment(webFragment, false);
            }
        });
        return view;
    }

    // Retries the textbook list fetch up to 10 times before reporting an error
    private void fetchTextBooks(final int count, final TextBookSelectFragment.FetchCallback callback) {
        // Starting from 0, fetches run for counts 0 through 10, which is eleven attempts, and the
        // call with count 11 reports error(0). A missing activity or network helper reports the
        // error at once without fetching.
        if (count > 10 || getCustomActivity() == null || getCustomActivity().getNetworkHelper() == null) {
            callback.error(0);
        } else {
            mTextBookDataManager.fetchTextBookList(getCustomActivity().getNetworkHelper(), new TextBookDataManager.DataManagerCallback() {
                @Override
                public void finish() {
                    callback.finish();
                }

                @Override
                public void error(String errorType, String errorMessage) {
                    // Retries immediately by recursion, with no delay; the error type and message
                    // are not used.
                    fetchTextBooks(count + 1, callback);
                }
            });
        }
    }

    private void setRecommendedTextbook() {
        // Also reached from the asynchronous fetch callback, and getString and getResources below
        // need the fragment to be attached.
        if (getActivity() == null) {
            return;
        }

        UserDataManager userDataManager = UserDataManager.getInstance();
        TextBookCategory recommendedTextBook = userDataManager.getRecommendedTextbook();
        mResultTextView.setText(getString(R.string.common_number_int, userDataManager.getDiagnosisLevel()));
        if (recommendedTextBook != null) {
            mRecommendedTextbookTitle.setText(recommendedTextBook.getTitle());
            mRecommendedTextbookDescription.setText(recommendedTextBook.getDescription());
            setLevels(recommendedTextBook.getCategoryLevel());
            // Start and failure both show the placeholder image on gray. Completion shows the
            // bitmap and paints the card with the colour of pixel (1,1), so the background matches
            // the icon's edge. Cancellation leaves the placeholder set at start.
            NetworkHelper.loadCacheableImage(getActivity(), recommendedTextBook.getIconImageUrl(), new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    mRecommendedTextbookImage.setImageResource(R.drawable.img_no_image_textbook);
                    mRecommendedTextbookBackground.setBackgroundColor(getResources().getColor(R.color.background_gray));
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    mRecommendedTextbookImage.setImageResource(R.drawable.img_no_image_textbook);
                    mRecommendedTextbookBackground.setBackgroundColor(getResources().getColor(R.color.background_gray));
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    mRecommendedTextbookImage.setImageBitmap(loadedImage);
                    mRecommendedTextbookBackground.setBackgroundColor(loadedImage.getPixel(1, 1));
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {

                }
            });
        } else {
            // With no recommendation, the card shows placeholders and the error text, and the
            // empty list leaves every level chip labelled but unselected.
            mRecommendedTextbookImage.setImageResource(R.drawable.img_no_image_textbook);
            mRecommendedTextbookBackground.setBackgroundColor(getResources().getColor(R.color.background_gray));
            mRecommendedTextbookTitle.setText(R.string.common_number_none);
            mRecommendedTextbookDescription.setText(R.string.common_error);
            setLevels(new ArrayList<Integer>());
        }

        // Fades the loading indicator out and sets it to GONE when the fade ends, so it stays
        // hidden and no longer takes part in layout.
        Animation exitAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.alpha_exit);
        exitAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mLoadingView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        mLoadingView.startAnimation(exitAnimation);
    }

    /**
     * Adds a header, then getMaxLevel chips to the level row. Each chip takes a background from
     * LEVEL_BACKGROUND_RES_ID when its index is in range; otherwise it keeps the layout's default.
     * For example, with a maximum of 5 and three backgrounds, chips 4 and 5 keep the default.
     */
    private void initLevelViews(View view, LayoutInflater inflater) {
        mLevelViews = new ArrayList<>();
        LinearLayout layout = view.findViewById(R.id.textBook_layout_level);
        // Attached directly so the header sits before the chips.
        inflater.inflate(R.layout.view_textbook_level_header, layout, true);
        for (int index = 0; index < TextBookCategory.getMaxLevel(); index++) {
            // Inflated with attach set to false so the call returns the chip itself, which can be
            // cast to TextView and kept; it is then added by hand.
            TextView levelView = (TextView) inflater.inflate(R.layout.view_textbook_level, layout, false);
            mLevelViews.add(levelView);
            if (index < TextBookCategory.LEVEL_BACKGROUND_RES_ID.length) {
                levelView.setBackgroundResource(TextBookCategory.LEVEL_BACKGROUND_RES_ID[index]);
            }
            layout.addView(levelView);
        }
    }

    /**
     * Levels are 1-based: level k labels chip k-1 with the number k and selects it if the list
     * contains k. For example, levels [2, 3] with a maximum of 5 select chips "2" and "3" and
     * leave 1, 4 and 5 unselected. A null list leaves the chips untouched and unlabelled.
     */
    private void setLevels(ArrayList<Integer> array) {
        if (array != null) {
            for (int key = 1; key <= TextBookCategory.getMaxLevel(); key++) {
                mLevelViews.get(key - 1).setText(getString(R.string.common_number_int, key));
                mLevelViews.get(key - 1).setSelected(array.contains(key));
            }
        }
    }


    @Override
    protected void initActionBar(ViewGroup container) {
        super.initActionBar(container);
        // The base class may not have created a title view.
        if (mActionBarTitleView != null) {
            mActionBarTitleView.setText(R.string.study_row_textbook_diagnosis);
        }
    }


    /*-------------------*/
    /* Select TextBook */
    /*-------------------*/


    public void setTextbookSelectCallback(TextBookSelectFragment.Callback callback) {
        this.mSelectTextBookCallback = callback;
    }

    @Override
    public void onSelectTextBook(TextBook selectedTextBook) {
        // Forwards the choice first, then calls the main activity's backFragment with 3 and true,
        // and only when that callback is also present.
        if (mSelectTextBookCallback != null) {
            mSelectTextBookCallback.onSelectTextBook(selectedTextBook);
            if (mMainActivityCallback != null) {
                mMainActivityCallback.backFragment(3, true);
            }
        }
    }
}
