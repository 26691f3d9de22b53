/*
 * Runs a popup where the user picks one of eight categories and one of two textbook types, then
 * requests and shows up to three recommended textbooks. Selection state lives in two index fields
 * that gate the Next button. A translucent loading overlay fades in and out over every step, and
 * the select and result layouts are swapped while it covers them. Three action buttons close the
 * popup with RESULT_OK and a "next_action" code for the launching screen. When the intent says
 * there is no data, a no-data layout replaces the selection layout.
 */
package com.alnotra.alnotra.Activity.SpeakingTest;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alnotra.alnotra.Activity.TranslucentActivity;
import com.alnotra.alnotra.DataManager.TextBookDataManager;
import com.alnotra.alnotra.Model.TextBook.TextBookCategory;
import com.alnotra.alnotra.Network.NetworkHelper;
import com.alnotra.alnotra.R;
import com.alnotra.alnotra.Util.AppDateUtils;
import com.alnotra.alnotra.Util.DialogUtils;
import com.alnotra.alnotra.Util.ScreenUtils;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class MonthlyTestDiagnosisActivity extends TranslucentActivity {

    /**
     * Order matters: a button's position here becomes mSelectedCategory, and that position plus
     * one is sent to the server.
     */
    private static final int[] CATEGORY_ID_LIST = {
            R.id.monthly_diagnosis_button_category_1,
            R.id.monthly_diagnosis_button_category_2,
            R.id.monthly_diagnosis_button_category_3,
            R.id.monthly_diagnosis_button_category_4,
            R.id.monthly_diagnosis_button_category_5,
            R.id.monthly_diagnosis_button_category_6,
            R.id.monthly_diagnosis_button_category_7,
            R.id.monthly_diagnosis_button_category_8,
    };
    /**
     * Position 0 or 1 becomes mSelectedTextBook and is sent plus one, like the category.
     */
    private static final int[] TEXT_BOOK_TYPE_ID_LIST = {
            R.id.monthly_diagnosis_button_category,
            R.id.monthly_diagnosis_button_textbook,
    };
    /**
     * Result slots are filled in response order. Recommendations beyond the third are dropped, and
     * unused slots are made INVISIBLE so the layout keeps its spacing.
     */
    private static final int[] RECOMMEND_TEXTBOOK_ID_LIST = {
            R.id.monthly_diagnosis_layout_textbook_01,
            R.id.monthly_diagnosis_layout_textbook_02,
            R.id.monthly_diagnosis_layout_textbook_03,
    };

    private View mRootView;
    /**
     * mSelectView and mResultView alternate, and each swap happens while mLoadingView is fully
     * faded in over them.
     */
    private View mSelectView;
    private View mResultView;
    private View mLoadingView;
    private View mNoDataView;

    private ArrayList<View> mCategoryButtonList;
    private ArrayList<View> mTextBookButtonList;
    /**
     * -1 means nothing is chosen; otherwise it holds the index in the matching button list.
     */
    private int mSelectedCategory;
    private int mSelectedTextBook;
    private View mNextButton;

    /**
     * Stays null when the intent has no "test_date", and is passed to the request as it is.
     */
    private Date mTestDate;
    private boolean mHasData;

    /**
     * The date is written in AppDateUtils' YMD format and parsed back in onCreate with the
     * "yyyy-MM-dd" pattern, so the two must stay in step.
     */
    public static Intent createIntent(Activity activity, boolean hasData, Date date) {
        Intent intent = new Intent(activity, MonthlyTestDiagnosisActivity.class);
        intent.putExtra("has_data", hasData);
        if (date != null) {
            intent.putExtra("test_date", AppDateUtils.getDateJsonString(date, AppDateUtils.FORMAT_ID_YMD));
        }

        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_monthly_test_diagnosis);

        final Intent intent = getIntent();
        mHasData = intent.getBooleanExtra("has_data", false);
        if (getIntent().getStringExtra("test_date") != null) {
            mTestDate = AppDateUtils.getDateFromString(getIntent().getStringExtra("test_date"), "yyyy-MM-dd");
        }

        mRootView = findViewById(R.id.monthly_diagnosis_layout_root);
        mSelectView = findViewById(R.id.monthly_diagnosis_layout_select);
        mResultView = findViewById(R.id.monthly_diagnosis_layout_recommend);
        mLoadingView = findViewById(R.id.monthly_diagnosis_view_loading);
        mNoDataView = findViewById(R.id.monthly_diagnosis_layout_no_data);
        mNextButton = findViewById(R.id.monthly_diagnosis_button_next);
        final View trainingButton = findViewById(R.id.speaking_training_button);
        final View textBookButton = findViewById(R.id.speaking_test_textbook_button);

        mCategoryButtonList = new ArrayList<>();
        for (int i = 0; i < CATEGORY_ID_LIST.length; i++) {
            final View button = findViewById(CATEGORY_ID_LIST[i]);
            button.setTag(i + 1);
            mCategoryButtonList.add(button);
            button.setOnClickListener(mCategoryClickListener);
        }
        mTextBookButtonList = new ArrayList<>();
        for (int i = 0; i < TEXT_BOOK_TYPE_ID_LIST.length; i++) {
            final View button = findViewById(TEXT_BOOK_TYPE_ID_LIST[i]);
            button.setTag(i + 1);
            mTextBookButtonList.add(button);
            button.setOnClickListener(mTextBookClickListener);
        }

        Animation animation = AnimationUtils.loadAnimation(this, R.anim.popup_open_enter);
        mRootView.startAnimation(animation);

        // A tap on the dimmed background outside the popup closes it without setting a result.
        findViewById(R.id.monthly_diagnosis_view_background).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Enabled only once both a category and a textbook type are chosen; see updateNextButton.
        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fetchRecommendTextBook();
            }
        });

        findViewById(R.id.monthly_diagnosis_button_retry).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                retry();
            }
        });

        findViewById(R.id.monthly_diagnosis_button_finish).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Swallow touches while loading
        mLoadingView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        // The three action buttons each send RESULT_OK with a distinct "next_action" code (0, 333
        // or 444) and close, leaving the launching activity to act on the code.
        findViewById(R.id.monthly_diagnosis_button_test).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent result = new Intent();
                result.putExtra("next_action", 0);
                setResult(RESULT_OK, result);
                finish();
            }
        });

        trainingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent result = new Intent();
                result.putExtra("next_action", 333);
                setResult(RESULT_OK, result);
                finish();
            }
        });

        textBookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent result = new Intent();
                result.putExtra("next_action", 444);
                setResult(RESULT_OK, result);
                finish();
            }
        });

        // Exactly one of the no-data and selection layouts is visible at start.
        mNoDataView.setVisibility(mHasData? View.GONE : View.VISIBLE);
        mSelectView.setVisibility(!mHasData? View.GONE : View.VISIBLE);

        init();
    }

    /**
     * Clears both selections, which also disables Next. It runs at start and again from retry
     * while the overlay hides the swap back to the selection layout.
     */
    public void init() {
        for(View button : mCategoryButtonList) {
            button.setSelected(false);
        }
        for(View button : mTextBookButtonList) {
            button.setSelected(false);
        }
        mSelectedCategory = -1;
        mSelectedTextBook = -1;
        updateNextButton();
    }

    /**
     * Loads the textbook master data. On success it re-enters fetchRecommendTextBook, which checks
     * the lists again. On failure it shows the network error dialog and fades the overlay out.
     */
    private void fetchTextBookList() {
        TextBookDataManager dataManager = TextBookDataManager.getInstance();
        dataManager.fetchTextBookList(mNetworkHelper, new TextBookDataManager.DataManagerCallback() {
            @Override
            public void finish() {
                fetchRecommendTextBook();
            }

            @Override
            public void error(String errorCode, String errorMessage) {
                DialogUtils.showNetworkErrorDialog(MonthlyTestDiagnosisActivity.this);
                Animation animation = AnimationUtils.loadAnimation(MonthlyTestDiagnosisActivity.this, R.anim.alpha_exit);
                animation.setAnimationListener(new Animation.AnimationListener() {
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
                mLoadingView.startAnimation(animation);
            }
        });
    }

    /**
     * Does nothing without mNetworkHelper. The overlay fade-in starts only while the overlay is
     * GONE, so re-entering from fetchTextBookList does not restart it. At the end of the fade-in
     * the result layout replaces the selection layout, before any data has arrived.
     */
    private void fetchRecommendTextBook() {
        if (mNetworkHelper != null) {
            if (mLoadingView.getVisibility() == View.GONE) {
                mLoadingView.setVisibility(View.VISIBLE);
                Animation animation = AnimationUtils.loadAnimation(this, R.anim.alpha_enter);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        mSelectView.setVisibility(View.GONE);
                        mResultView.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                mLoadingView.startAnimation(animation);
            }
            // Text book master data is needed first; fetch it and retry afterwards
            if (TextBookDataManager.getInstance().getCategoryList().isEmpty() &&
                TextBookDataManager.getInstance().getCourseList().isEmpty()) {
                fetchTextBookList();
            } else {
                // Indices become one-based. The third category (index 2) with the second type
                // (index 1) sends 3 and 2. A request error is passed on as an empty object, which
                // takes the error branch of showRecommendedTextBook.
                mNetworkHelper.requestMonthlyTestRecommendTextBook(mSelectedCategory + 1, mSelectedTextBook + 1, mTestDate,
                        new NetworkHelper.NetworkCallback() {
                            @Override
                            public void finish(JSONObject response) {
                                showRecommendedTextBook(response);
                            }

                            @Override
                            public void error(String errorCode, String errorMessage) {
                                showRecommendedTextBook(new JSONObject());

                            }
                        }
                );
            }
        }
    }

    /**
     * indexOf yields 0 to 7, and only the tapped button is left selected, so the buttons act like
     * radio buttons.
     */
    private View.OnClickListener mCategoryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            mSelectedCategory = mCategoryButtonList.indexOf(view);
            for (View button : mCategoryButtonList) {
                button.setSelected(button == view);
            }

            updateNextButton();
        }
    };

    private View.OnClickListener mTextBookClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            mSelectedTextBook = mTextBookButtonList.indexOf(view);
            for (View button : mTextBookButtonList) {
                button.setSelected(button == view);
            }

            updateNextButton();
        }
    };

    /**
     * "recommended_textbook" may hold an array or a single object. An array of two fills slots one
     * and two and hides slot three, and a single object fills slot one. A missing or JSON-null
     * value shows the network error dialog instead. Both branches fade the overlay out.
     */
    private void showRecommendedTextBook(JSONObject response) {
        if (!response.isNull("recommended_textbook")) {
            ArrayList<TextBookCategory> recommendedTextBookList = new ArrayList<>();
            if (response.opt("recommended_textbook") instanceof JSONArray) {
                JSONArray data = response.optJSONArray("recommended_textbook");
                for (int i = 0; i < data.length(); i++) {
                    recommendedTextBookList.add(new TextBookCategory(data.optJSONObject(i)));
                }
            } else {
                recommendedTextBookList.add(new TextBookCategory(response.optJSONObject("recommended_textbook")));
            }
            for (int i = 0; i < RECOMMEND_TEXTBOOK_ID_LIST.length; i++) {
                View textBookButton = findViewById(RECOMMEND_TEXTBOOK_ID_LIST[i]);
                showTextBook(recommendedTextBookList.size() > i? recommendedTextBookList.get(i) : null, textBookButton);
            }
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.alpha_exit);
            animation.setAnimationListener(new Animation.AnimationListener() {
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
            mLoadingView.startAnimation(animation);
        } else {
            DialogUtils.showNetworkErrorDialog(this);
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.alpha_exit);
            animation.setAnimationListener(new Animation.AnimationListener() {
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
            mLoadingView.startAnimation(animation);
        }
    }

    /**
     * A null category hides the slot. Otherwise the slot gets a title, a description, a level row
     * and an icon.
     */
    private void showTextBook(TextBookCategory textBookCategory, View textBookButton) {
        if (textBookCategory == null) {
            textBookButton.setVisibility(View.INVISIBLE);
            return;
        }
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater == null) {
            return;
        }
        textBookButton.setVisibility(View.VISIBLE);

        TextView nameTextView = textBookButton.findViewById(R.id.textbook_category_name);
        TextView detailTextView = textBookButton.findViewById(R.id.textbook_category_detail);
        ImageView imageView = textBookButton.findViewById(R.id.textbook_category_image);
        nameTextView.setText(textBookCategory.getTitle());
        detailTextView.setText(textBookCategory.getDescription());

        ArrayList<TextView> textViewButtons = new ArrayList<>();
        LinearLayout level_layout = textBookButton.findViewById(R.id.textBook_layout_level);
        // The slot is reused on every result, so old level views are removed before the header and
        // the new badges are added.
        level_layout.removeAllViews();
        inflater.inflate(R.layout.view_textbook_level_header, level_layout, true);
        for (int i = 0; i < TextBookCategory.getMaxLevel(); i++) {
            TextView levelView = (TextView) inflater.inflate(R.layout.view_textbook_level, level_layout, false);
            textViewButtons.add(levelView);
            // Only the first LEVEL_BACKGROUND_RES_ID.length badges get a background resource; any
            // further ones keep the layout default.
            if (i < TextBookCategory.LEVEL_BACKGROUND_RES_ID.length)
                levelView.setBackgroundResource(TextBookCategory.LEVEL_BACKGROUND_RES_ID[i]);
            level_layout.addView(levelView);
        }

        ArrayList<Integer> levels = textBookCategory.getCategoryLevel();
        if (levels != null) {
            // Badges are numbered 1 to getMaxLevel and marked selected when the category lists
            // that level. With levels [2, 3] and a maximum of 5, badges 2 and 3 are selected.
            for (int i = 1; i <= TextBookCategory.getMaxLevel(); i++) {
                textViewButtons.get(i - 1).setText(getString(R.string.common_number_int, i));
                textViewButtons.get(i - 1).setSelected(levels.contains(i));
            }
        }

        // Shows img_loading while fetching and img_no_image_textbook when there is no image. The
        // last argument is 4 dip converted to pixels.
        NetworkHelper.loadImage(textBookCategory.getIconImageUrl(), imageView, R.drawable.img_loading,
                R.drawable.img_no_image_textbook, (int) ScreenUtils.dipToPixel(this, 4));
    }

    private void updateNextButton() {
        mNextButton.setEnabled((mSelectedCategory != -1 && mSelectedTextBook != -1));
    }

    /**
     * Fades the overlay in, then, while it covers everything, restores the selection layout and
     * clears the choices before fading it out again. The nested listeners keep the swap out of
     * sight.
     */
    private void retry() {
        mLoadingView.setVisibility(View.VISIBLE);
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.alpha_enter);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mSelectView.setVisibility(View.VISIBLE);
                mResultView.setVisibility(View.GONE);
                init();

                Animation exitAnimation = AnimationUtils.loadAnimation(MonthlyTestDiagnosisActivity.this, R.anim.alpha_exit);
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

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        mLoadingView.startAnimation(animation);
    }

    /**
     * After super.finish the root plays the popup close animation, and the window transition is
     * overridden so the activity fades out instead of using the default exit.
     */
    @Override
    public void finish() {
        super.finish();
        final Animation animation = AnimationUtils.loadAnimation(this, R.anim.popup_close_exit);
        mRootView.startAnimation(animation);
        overridePendingTransition(R.anim.no_change, R.anim.alpha_exit);
    }

}
