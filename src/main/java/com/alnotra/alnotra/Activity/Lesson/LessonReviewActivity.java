/*
 * Runs a three-step review after a lesson: connection quality, then the textbook, then a star
 * rating for the teacher with an optional comment and favorite choice. mReviewProcess holds the
 * current step. The next, skip, prev and back-key handlers switch on it and call
 * showNetworkReview, showTextBookReview or showTeacherReview, which slide the step layouts in and
 * out. Comments are typed in TextInputPopupActivity and come back through onActivityResult,
 * matched by request code. A bad-connection answer ends the flow in sendReport; otherwise the
 * teacher step ends in sendReview, sometimes after addFavorite, and both hand the caller a result
 * intent with the star count, comment and review type.
 */
package com.alnotra.alnotra.Activity.Lesson;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.fragment.app.Fragment;

import com.alnotra.alnotra.Activity.CustomActivity;
import com.alnotra.alnotra.Activity.Popup.TextInputPopupActivity;
import com.alnotra.alnotra.Activity.Popup.WebPopupActivity;
import com.alnotra.alnotra.DataManager.PreferencesManager;
import com.alnotra.alnotra.DataManager.UserDataManager;
import com.alnotra.alnotra.Model.LessonHistory;
import com.alnotra.alnotra.Network.NetworkHelper;
import com.alnotra.alnotra.R;
import com.alnotra.alnotra.SingletonCommon;
import com.alnotra.alnotra.Util.AppDrawableUtils;
import com.alnotra.alnotra.Util.DialogUtils;
import com.alnotra.alnotra.Util.MutableLinkMovementMethod;
import com.alnotra.alnotra.Util.ScreenUtils;
import com.alnotra.alnotra.Util.TextUtils;

import io.repro.android.Repro;

import org.json.JSONObject;

/**
 * Screen state is held in the view widgets themselves: which radio buttons are checked, the rating
 * bar value and the comment TextViews. sendReview and sendReport read these directly, so clearing
 * or changing a widget changes what gets sent.
 */
public class LessonReviewActivity extends CustomActivity {

    /**
     * Maps the star count (used as the index) to the rate value sent to the server, in reverse
     * order. For example, 1 star sends 4, 3 stars send 2 and 5 stars send 0. Index 0 gives -1 for
     * an unrated bar.
     */
    private static final int[] RATE_NUM = {-1, 4, 3, 2, 1, 0};
    /**
     * Step ids stored in mReviewProcess. Its starting value 0 matches none of them, so the
     * switch-based handlers do nothing until onWindowFocusChanged first sets the network step.
     */
    private static final int REVIEW_PROCESS_NETWORK = 1;
    private static final int REVIEW_PROCESS_TEXTBOOK = 2;
    private static final int REVIEW_PROCESS_TEACHER = 3;
    /**
     * Character limits passed as "max_count" to the input popup: 500 for the teacher comment, 1000
     * for the report and textbook comments.
     */
    private static final int REVIEW_COMMENT_MAX = 500;
    private static final int REVIEW_REPORT_MAX = 1000;

    /** コメント */
    public static final String INTENT_REVIEW_COMMENT = "review_comment";
    /** 星の数 */
    public static final String INTENT_REVIEW_STAR_NUM = "review_star_num";
    /** 評価タイプ */
    public static final String INTENT_REVIEW_TYPE = "review_type";

    /**
     * Current step. Only onWindowFocusChanged and the three show methods write it.
     */
    private int mReviewProcess = 0;
    private boolean mIsFavoriteTeacher;
    private int mTeacherId;
    private String mChatHash;
    private boolean mFromHistory;

    private View mNetWorkReviewLayout;
    private RadioButton mNetWorkGoodButton;
    private RadioButton mNetWorkBadButton;
    private Button mNextButton;
    private ImageView mPrevButton;
    private TextView mProgressTextView;
    private View mNetworkDetailLayout;
    private TextView mNetWorkDetailView;
    private TextView mNetWorkCommentTextView;
    private TextView mNetworkInputButton;
    /**
     * Full height of the network detail area, captured while it is laid out. The expand and
     * collapse animations scale this value, so it must be set before pushBadButton runs.
     */
    private int mNetworkDetailLayoutHeight;

    private View mTextBookReviewLayout;
    private RadioButton mTextBookGoodButton;
    private RadioButton mTextBookBadButton;
    private ImageView mTextBookIconImageView;
    private TextView mTextBookTitleTextView;
    private TextView mTextBookCommentTextView;
    private TextView mTextBookInputButton;

    private View mTeacherReviewLayout;
    private LinearLayout mTeacherCommentInputLayout;
    private RatingBar mTeacherRatingBar;
    private View mTeacherCommentRequireView;
    private TextView mTeacherCommentInputButton;
    private TextView mTeacherCommentTextView;
    private View mTeacherDetailView;
    private AppCompatCheckBox mTeacherFavoriteCheckBox;
    private TextView mTeacherTitleView;

    private View mSkipButton;

    /**
     * Shared by the skip and next buttons and told apart by view id. Skip in the teacher step
     * matches no case, and the skip button is disabled in that step anyway.
     */
    private View.OnClickListener mNextButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.review_button_skip) {
                // スキップボタン
                switch (mReviewProcess) {
                    case REVIEW_PROCESS_NETWORK:
                        // Clearing the choice makes sendReview send -1 for the network answer,
                        // which marks it as unanswered rather than good or bad.
                        final RadioGroup radioGroup = findViewById(R.id.review_radioGroup_network);
                        if (radioGroup != null) radioGroup.clearCheck();
                        showTextBookReview();
                        break;

                    case REVIEW_PROCESS_TEXTBOOK:
                        // Likewise, a skipped textbook step sends -1 and leaves the next button
                        // disabled if the user later comes back to this step.
                        final RadioGroup radioGroup2 = findViewById(R.id.review_radioGroup_textbook);
                        if (radioGroup2 != null) radioGroup2.clearCheck();
                        showTeacherReview();
                        break;
                }
            } else if (view.getId() == R.id.review_button_next) {
                // 次へボタン
                switch (mReviewProcess) {
                    case REVIEW_PROCESS_NETWORK:
                        // A bad connection rating skips the textbook and teacher steps entirely
                        // and posts a trouble report instead of a review.
                        if (mNetWorkBadButton.isChecked()) {
                            // 通信トラブルの場合はここで送信
                            sendReport();
                        } else {
                            // それ以外は次の画面
                            showTextBookReview();
                        }
                        break;

                    case REVIEW_PROCESS_TEXTBOOK:
                        showTeacherReview();
                        break;

                    case REVIEW_PROCESS_TEACHER:
                        // With the favorite box ticked, the review is only sent after the favorite
                        // request succeeds. See addFavorite for how a failure cancels the review.
                        if (mTeacherFavoriteCheckBox.isChecked()) {
                            // お気に入りに追加（ユーザーのお気に入りにチェックがあるもの）
                            addFavorite();
                        } else {
                            // レビュー送信のみ
                            sendReview();
                        }
                        break;
                }
            }
        }
    };

    /**
     * Handles the four yes/no buttons. Every tap plays the push animation; the network answers
     * also expand or collapse the detail area, and either textbook answer just allows moving on.
     */
    private View.OnClickListener mSystemReviewButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            view.startAnimation(AnimationUtils.loadAnimation(LessonReviewActivity.this, R.anim.button_push));
            switch (view.getId()) {
                case R.id.review_network_button_bad:
                    pushBadButton();
                    break;

                case R.id.review_network_button_good:
                    pushGoodButton();
                    break;

                case R.id.review_textbook_button_bad:
                case R.id.review_textbook_button_good:
                    mNextButton.setEnabled(true);
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Starts the review screen from a fragment and asks for a result under
     * IntentCode.REVIEW_LESSON, so the result arrives in that fragment. The extra keys written
     * here must match the ones read in onCreate.
     */
    public static void startLessonReviewActivity(
            Fragment fragment, String chatHash, int teacherId, String teacherName, String teacherImage,
            String lessonTitle, String lessonImage, boolean fromHistory,
            boolean isFavoriteTeacher) {
        final Intent intent = new Intent(fragment.getActivity(), LessonReviewActivity.class);
        intent.putExtra("chat_hash", chatHash);
        intent.putExtra("teacher_id", teacherId);
        intent.putExtra("from_history", fromHistory);
        intent.putExtra("is_favorite_teacher", isFavoriteTeacher);
        intent.putExtra("teacher_name", teacherName);
        intent.putExtra("teacher_image", teacherImage);
        intent.putExtra("textbook_title", lessonTitle);
        intent.putExtra("textbook_image", lessonImage);
        fragment.startActivityForResult(intent, IntentCode.REVIEW_LESSON);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lesson_review);

        Intent receivedIntent = getIntent();

        mChatHash = receivedIntent.getStringExtra("chat_hash");
        // A missing teacher id becomes 0, and that value is what addFavorite and the
        // low-evaluation web page use.
        mTeacherId = receivedIntent.getIntExtra("teacher_id", 0);
        mFromHistory = receivedIntent.getBooleanExtra("from_history", false);
        mIsFavoriteTeacher = receivedIntent.getBooleanExtra("is_favorite_teacher", false);
        String teacherName = receivedIntent.getStringExtra("teacher_name");
        String teacherImage = receivedIntent.getStringExtra("teacher_image");
        String textBookTitle = receivedIntent.getStringExtra("textbook_title");
        String textBookImage = receivedIntent.getStringExtra("textbook_image");

        // Colouring the system bar needs the draw-background flag to be set first, and
        // setStatusBarColor only exists from Lollipop on, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // トランスルーセントステータスバー
            final Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // ステータスバーの色を設定
            window.setStatusBarColor(getColorResource(R.color.background_black_translucent));
        }

        // イベントログ
        if (PreferencesManager.getInstance(this).getLaunchCount() == 1) {
            Repro.track("\u3010\u5b8c\u4e86\u3011\u5165\u4f1a\u30a2\u30f3\u30b1\u30fc\u30c8");
        }

        mNextButton = findViewById(R.id.review_button_next);
        mPrevButton = findViewById(R.id.review_button_prev);
        mProgressTextView = findViewById(R.id.review_textView_progress);

        // 通信トラブル評価画面
        mNetWorkReviewLayout = findViewById(R.id.review_layout_network);
        mNetWorkGoodButton = findViewById(R.id.review_network_button_good);
        mNetWorkBadButton = findViewById(R.id.review_network_button_bad);
        mNetWorkDetailView = findViewById(R.id.review_network_textView_detail);
        mNetWorkCommentTextView = findViewById(R.id.review_network_text_comment);
        mNetworkInputButton = findViewById(R.id.review_network_button_input);
        mNetworkDetailLayout = findViewById(R.id.review_network_layout_input);

        // 教材評価画面
        mTextBookReviewLayout = findViewById(R.id.review_layout_textbook);
        mTextBookGoodButton = findViewById(R.id.review_textbook_button_good);
        mTextBookBadButton = findViewById(R.id.review_textbook_button_bad);
        mTextBookIconImageView = findViewById(R.id.review_textbook_imageView_icon);
        mTextBookTitleTextView = findViewById(R.id.review_textbook_textview_name);
        mTextBookCommentTextView = findViewById(R.id.review_textbook_text_comment);
        mTextBookInputButton = findViewById(R.id.review_textbook_button_input);

        // 講師評価画面
        mTeacherReviewLayout = findViewById(R.id.review_layout_teacher);
        mTeacherCommentInputLayout = findViewById(R.id.review_layout_input_teacher);
        mTeacherRatingBar = findViewById(R.id.review_ratingBar_star);
        mTeacherCommentRequireView = findViewById(R.id.review_textView_require);
        mTeacherCommentInputButton = findViewById(R.id.review_teacher_button_input);
        mTeacherCommentTextView = findViewById(R.id.review_teacher_text_comment);
        mTeacherTitleView = findViewById(R.id.review_textView_title);
        mTeacherDetailView = findViewById(R.id.review_textView_detail);
        mTeacherFavoriteCheckBox = findViewById(R.id.review_checkBox_favorite);

        // Offering the favorite box makes no sense when the teacher is already a favorite or the
        // screen was opened from history, so it is removed from the layout in both cases.
        if (mFromHistory || mIsFavoriteTeacher) {
            // 履歴からの場合、お気に入り忘れ救済処置を表示しない
            mTeacherFavoriteCheckBox.setVisibility(View.GONE);
        }

        // 教材情報
        if (textBookTitle != null) {
            mTextBookTitleTextView.setText(textBookTitle);

            // Free-talk lessons are detected by a substring of the title, so titles in either
            // language switch the textbook step to the free-talk heading and subheading.
            if (textBookTitle.contains("\u30d5\u30ea\u30fc\u30c8\u30fc\u30af") || textBookTitle.contains("Free Talk")) {
                ((TextView) findViewById(R.id.review_textbook_textview_title)).setText(R.string.lesson_textbook_review_title_freetalk);
                ((TextView) findViewById(R.id.review_textbook_textview_sub)).setText(R.string.lesson_textbook_review_title_sub_freetalk);
            }
        }
        if (textBookImage != null) {
            // The textbook icon is loaded only when an image was passed in. The call passes 4 dp
            // converted to pixels and a no-image textbook drawable resource.
            NetworkHelper.loadCacheableImage(this, textBookImage, mTextBookIconImageView, (int) ScreenUtils.dipToPixel(this, 4), R.drawable.img_no_image_textbook);
        }

        // The application context is set first and is then replaced by this activity, together
        // with the activity reference.
        SingletonCommon.setContext(getApplicationContext());

        // ActivityとContextをセット
        SingletonCommon.setActivity(this);
        SingletonCommon.setContext(this);

        // リスナーを登録
        mNetWorkGoodButton.setOnClickListener(mSystemReviewButtonListener);
        mNetWorkBadButton.setOnClickListener(mSystemReviewButtonListener);
        mTextBookGoodButton.setOnClickListener(mSystemReviewButtonListener);
        mTextBookBadButton.setOnClickListener(mSystemReviewButtonListener);

        // Opens the popup prefilled with the current report text. Request code 531 routes the
        // edited text back to the network comment view in onActivityResult.
        mNetworkInputButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LessonReviewActivity.this, TextInputPopupActivity.class);
                intent.putExtra("default_text", mNetWorkCommentTextView.getText().toString());
                intent.putExtra("max_count", REVIEW_REPORT_MAX);
                intent.putExtra("hint_text", getString(R.string.lesson_review_report_hint));
                startActivityForResult(intent, 531);
                overridePendingTransition(R.anim.popup_open_enter, R.anim.popup_open_exit);
            }
        });

        // Request code 532 routes the result to the textbook comment. This field shares the
        // 1000-character report limit.
        mTextBookInputButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(LessonReviewActivity.this, TextInputPopupActivity.class);
                intent.putExtra("default_text", mTextBookCommentTextView.getText().toString());
                intent.putExtra("max_count", REVIEW_REPORT_MAX);
                intent.putExtra("hint_text", getString(R.string.lesson_review_textbook_hint));
                startActivityForResult(intent, 532);
                overridePendingTransition(R.anim.popup_open_enter, R.anim.popup_open_exit);
            }
        });

        // Request code 533 routes the result to the teacher comment. The hint depends on whether
        // the rating is exactly 1 star, the rating at which a comment is required for users where
        // isSapuriUser is false.
        mTeacherCommentInputButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LessonReviewActivity.this, TextInputPopupActivity.class);
                intent.putExtra("default_text", mTeacherCommentTextView.getText().toString());
                intent.putExtra("hint_text", getString(mTeacherRatingBar.getRating() == 1.0f ? R.string.lesson_review_comment_hint_1 : R.string.lesson_review_comment_hint_2));
                intent.putExtra("max_count", REVIEW_COMMENT_MAX);
                startActivityForResult(intent, 533);
                overridePendingTransition(R.anim.popup_open_enter, R.anim.popup_open_exit);
            }
        });

        // HTMLをつかう用にビューを変更
        Spanned text = Html.fromHtml(getString(R.string.lesson_review_report_detail));
        mNetWorkDetailView.setText(text);
        final MutableLinkMovementMethod method = new MutableLinkMovementMethod(this);
        method.setOnUrlClickListener(new MutableLinkMovementMethod.OnUrlClickListener() {
            @Override
            public void onUrlClick(Uri uri) {
                // リンクがクリックされたとき
                WebPopupActivity.startActivity(LessonReviewActivity.this, uri.toString());
            }

            @Override
            public void onTextClick() {
            }

            @Override
            public void onUrlLongPress(Uri uri) {
            }

            @Override
            public void onTextLongPress() {
            }
        });
        mNetWorkDetailView.setMovementMethod(method);

        // Keeps the teacher step consistent whenever the rating changes. It enforces at least 1
        // star, shows the detail text and comment-required note only at 1 star, and recomputes
        // whether sending is allowed.
        mTeacherRatingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                // 一番下は０にできないようにする
                if (rating < 1) mTeacherRatingBar.setRating(1);

                boolean isShowed = false;
                // The visibility checks make each branch run only on an actual change, so the fade
                // animation plays only when the section appears or disappears, not on every star
                // change.
                if (mTeacherRatingBar.getRating() == 1 && mTeacherDetailView.getVisibility() == View.GONE) {
                    // 一番下の時は詳細表示
                    mTeacherDetailView.setVisibility(View.VISIBLE);
                    // The "required" note appears only while the comment is still empty.
                    mTeacherCommentRequireView.setVisibility(mTeacherCommentTextView.getText().length() > 0 ? View.GONE : View.VISIBLE);
                    isShowed = true;
                } else if (mTeacherRatingBar.getRating() != 1 && mTeacherDetailView.getVisibility() == View.VISIBLE) {
                    // 一番下以外の時は非表示
                    mTeacherDetailView.setVisibility(View.GONE);
                    mTeacherCommentRequireView.setVisibility(View.GONE);
                    isShowed = true;
                }

                if (isShowed) {
                    Animation animation = AnimationUtils.loadAnimation(LessonReviewActivity.this, R.anim.alpha_enter);
                    mTeacherCommentInputLayout.startAnimation(animation);
                }

                // Users where isSapuriUser is true can send with any rating. Other users need more
                // than 1 star or a non-empty comment; for example, 1 star with no comment disables
                // sending, and 2 stars enable it.
                if (UserDataManager.getInstance().isSapuriUser()) {
                    mNextButton.setEnabled(mTeacherRatingBar.getRating() > 0);
                } else {
                    mNextButton.setEnabled((mTeacherRatingBar.getRating() > 1 || mTeacherCommentTextView.getText().length() > 0));
                }
            }
        });

        // A null name is formatted as an empty string. A name equal to the counselor name resource
        // switches to the counseling title instead.
        if (teacherName == null) {
            mTeacherTitleView.setText(getString(R.string.lesson_teacher_review_title, ""));
        } else {
            if (teacherName.equals(getString(R.string.counselor_name))) {
                mTeacherTitleView.setText(R.string.lesson_counseling_review_title);
            } else {
                mTeacherTitleView.setText(getString(R.string.lesson_teacher_review_title, teacherName));
            }
        }
        mNextButton.setOnClickListener(mNextButtonListener);
        mPrevButton.setImageDrawable(AppDrawableUtils.getTintDrawable(this,
                R.drawable.ic_button_close_white, R.color.common_black));
        // In the first step the close icon leaves the screen and stores 0 as the review star
        // count; in later steps it goes back one step. onKeyUp repeats the same switch for the
        // back key.
        mPrevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (mReviewProcess) {
                    case REVIEW_PROCESS_NETWORK:
                        PreferencesManager.getInstance(LessonReviewActivity.this).setTeacherReviewStar(0);
                        finish();
                        break;

                    case REVIEW_PROCESS_TEXTBOOK:
                        showNetworkReview();
                        break;

                    case REVIEW_PROCESS_TEACHER:
                        showTextBookReview();
                        break;
                }
            }
        });

        mSkipButton = findViewById(R.id.review_button_skip);
        mSkipButton.setOnClickListener(mNextButtonListener);

        // 講師アイコン
        ImageView teacherIconView = findViewById(R.id.review_teacher_imageView_icon);
        // The teacher image is loaded even when it is null, unlike the textbook image above.
        NetworkHelper.loadCacheableImage(this, teacherImage, teacherIconView);
    }

    /**
     * One-time setup of the first step. It has to wait for window focus so the detail area has
     * been laid out and has a real height.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // The network layout is expected to start INVISIBLE. This block sets it VISIBLE, so later
        // focus changes skip it.
        if (mNetWorkReviewLayout.getVisibility() == View.INVISIBLE) {
            // 2度目以降は処理しない
            mNetworkDetailLayoutHeight = mNetworkDetailLayout.getHeight();
            mNetworkDetailLayout.setVisibility(View.GONE);

            mNetWorkReviewLayout.setVisibility(View.VISIBLE);

            Animation animation = AnimationUtils.loadAnimation(LessonReviewActivity.this, R.anim.alpha_enter);
            // The fade-in starts 300 ms late.
            animation.setStartOffset(300);
            mNetWorkReviewLayout.startAnimation(animation);

            mReviewProcess = REVIEW_PROCESS_NETWORK;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        Repro.track("\u3010\u753b\u9762\u3011\u901a\u4fe1\u72b6\u614b\u9078\u629e");
    }

    /**
     * Goes back from the textbook step to the first step. The network layout slides in from the
     * previous side, and the textbook layout slides out and is set GONE once its animation ends.
     */
    private void showNetworkReview() {
        mNetWorkReviewLayout.setVisibility(View.VISIBLE);
        mReviewProcess = REVIEW_PROCESS_NETWORK;

        mPrevButton.setImageDrawable(AppDrawableUtils.getTintDrawable(this,
                R.drawable.ic_button_close_white, R.color.common_black));
        // The earlier good or bad answer stays checked, so next is enabled again right away if one
        // was chosen.
        mNextButton.setEnabled((mNetWorkGoodButton.isChecked() || mNetWorkBadButton.isChecked()));
        mNextButton.setText(R.string.common_next);
        mProgressTextView.setText(R.string.lesson_review_1of3);

        Animation showAnimation = AnimationUtils.loadAnimation(LessonReviewActivity.this, R.anim.button_pager_prev_show);
        mNetWorkReviewLayout.startAnimation(showAnimation);

        Animation hideAnimation = AnimationUtils.loadAnimation(LessonReviewActivity.this, R.anim.button_pager_next_hide);
        hideAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // 処理なし
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mTextBookReviewLayout.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                // 処理なし
            }
        });
        mTextBookReviewLayout.startAnimation(hideAnimation);
    }

    /**
     * Enters the textbook step from either direction and re-enables the skip button that the
     * teacher step disabled.
     */
    private void showTextBookReview() {
        mReviewProcess = REVIEW_PROCESS_TEXTBOOK;

        mTextBookReviewLayout.setVisibility(View.VISIBLE);
        mSkipButton.setEnabled(true);
        mSkipButton.setAlpha(1.0f);

        mPrevButton.setImageDrawable(AppDrawableUtils.getTintDrawable(this,
                R.drawable.ic_button_back, R.color.common_black));
        // Next is enabled only if a textbook answer is already checked, for example one kept from
        // an earlier pass through this step.
        mNextButton.setEnabled((mTextBookGoodButton.isChecked() || mTextBookBadButton.isChecked()));
        mNextButton.setText(R.string.common_next);
        mProgressTextView.setText(R.string.lesson_review_2of3);

        // A visible network layout means the user is moving forward from step 1, so the animation
        // slides forward. Otherwise the user is returning from the teacher step, because the
        // network layout was set GONE when it was last hidden.
        if (mNetWorkReviewLayout.getVisibility() == View.VISIBLE) {
            Animation showAnimation = AnimationUtils.loadAnimation(LessonReviewActivity.this, R.anim.button_pager_next_show);
            mTextBookReviewLayout.startAnimation(showAnimation);

            Animation hideAnimation = AnimationUtils.loadAnimation(LessonReviewActivity.this, R.anim.button_pager_prev_hide);
            hideAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // 処理なし
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mNetWorkReviewLayout.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                    // 処理なし
                }
            });
            mNetWorkReviewLayout.startAnimation(hideAnimation);
        } else {
            Animation showAnimation = AnimationUtils.loadAnimation(LessonReviewActivity.this, R.anim.button_pager_prev_show);
            mTextBookReviewLayout.startAnimation(showAnimation);

            Animation hideAnimation = AnimationUtils.loadAnimation(LessonReviewActivity.this, R.anim.button_pager_next_hide);
            hideAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // 処理なし
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mTeacherReviewLayout.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                    // 処理なし
                }
            });
            mTeacherReviewLayout.startAnimation(hideAnimation);
        }
    }

    /**
     * Enters the last step. Skip is disabled and dimmed to half opacity because this step has no
     * skip, and next becomes the send button.
     */
    private void showTeacherReview() {
        mReviewProcess = REVIEW_PROCESS_TEACHER;
        Repro.track("\u3010\u753b\u9762\u3011\u53d7\u8b1b\u5f8c\u30ec\u30d3\u30e5\u30fc");
        mSkipButton.setEnabled(false);
        mSkipButton.setAlpha(0.5f);
        mNextButton.setText(R.string.lesson_review_send);
        // An unrated bar (0) always blocks sending. Beyond that, the same rule as the rating
        // listener applies.
        if (UserDataManager.getInstance().isSapuriUser()) {
            mNextButton.setEnabled(mTeacherRatingBar.getRating() != 0);
        } else {
            mNextButton.setEnabled((mTeacherRatingBar.getRating() != 0) && (mTeacherRatingBar.getRating() > 1 || mTeacherCommentTextView.getText().length() > 0));
        }
        mProgressTextView.setText(R.string.lesson_review_3of3);

        mTeacherReviewLayout.setVisibility(View.VISIBLE);

        Animation showAnimation = AnimationUtils.loadAnimation(LessonReviewActivity.this, R.anim.button_pager_next_show);
        mTeacherReviewLayout.startAnimation(showAnimation);

        Animation hideAnimation = AnimationUtils.loadAnimation(LessonReviewActivity.this, R.anim.button_pager_prev_hide);
        hideAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // 処理なし
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mTextBookReviewLayout.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                // 処理なし
            }
        });
        mTextBookReviewLayout.startAnimation(hideAnimation);
    }

    /**
     * Collapses the detail area if it is showing and enables next.
     */
    private void pushGoodButton() {
        // The height is measured again here because after an expand it is WRAP_CONTENT and may
        // have grown, for example after a report comment was added.
        if (mNetworkDetailLayout.getVisibility() != View.GONE) mNetworkDetailLayoutHeight = mNetworkDetailLayout.getHeight();

        // 詳細を隠すアニメーション
        if (mNetworkDetailLayout.getVisibility() != View.GONE) {
            ValueAnimator valueAnimator = ValueAnimator.ofFloat(1.0f, 0.0f);
            valueAnimator.setDuration(250);
            valueAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // The animated fraction runs from 1 to 0 over 250 ms. With a stored height of
                    // 300 px, a value of 0.5 sets the area to 150 px.
                    float maxValue = (float) animation.getAnimatedValue();
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mNetworkDetailLayout.getLayoutParams();
                    params.height = (int) (maxValue * mNetworkDetailLayoutHeight);
                    mNetworkDetailLayout.setLayoutParams(params);
                    mNetWorkReviewLayout.invalidate();
                }
            });
            valueAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    // GONE is set only after the height reaches 0, so the area disappears without
                    // a jump and the next expand starts from GONE.
                    mNetworkDetailLayout.setVisibility(View.GONE);
                }
            });
            valueAnimator.start();
        }

        // For users where isSapuriUser is true, a good answer shows the input button and a bad
        // answer hides it again in pushBadButton.
        if (UserDataManager.getInstance().isSapuriUser()) {
            mNetworkInputButton.setVisibility(View.VISIBLE);
        }
        mNextButton.setEnabled(true);
    }

    /**
     * Expands the detail area from 0 to the stored height when it is hidden, then enables next.
     * Tapping bad again while it is open only enables next.
     */
    private void pushBadButton() {
        // 詳細を表示するアニメーション
        if (mNetworkDetailLayout.getVisibility() == View.GONE) {
            // The area must be VISIBLE before the first update, otherwise setting its height would
            // show nothing.
            mNetworkDetailLayout.setVisibility(View.VISIBLE);
            ValueAnimator valueAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
            valueAnimator.setDuration(250);
            valueAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float maxValue = (float) animation.getAnimatedValue();
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mNetworkDetailLayout.getLayoutParams();
                    params.height = (int) (maxValue * mNetworkDetailLayoutHeight);
                    mNetworkDetailLayout.setLayoutParams(params);
                    mNetWorkReviewLayout.invalidate();
                }
            });
            valueAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mNetworkDetailLayout.getLayoutParams();
                    // When the animation ends, the fixed height is replaced with WRAP_CONTENT so
                    // the area can resize later, for example when the comment text appears.
                    params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
                    mNetworkDetailLayout.setLayoutParams(params);
                    mNetWorkReviewLayout.invalidate();
                }
            });
            valueAnimator.start();
        }

        if (UserDataManager.getInstance().isSapuriUser()) {
            mNetworkInputButton.setVisibility(View.GONE);
        }
        mNextButton.setEnabled(true);
    }

    /**
     * Takes the text returned by the input popups. Results other than RESULT_OK leave the old text
     * unchanged. The request code chooses which comment view, button label and visibility to
     * update.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if (requestCode == 531) {
            if (resultCode == RESULT_OK) {
                String resultText = intent.getStringExtra("result_text");
                mNetWorkCommentTextView.setText(resultText);

                // 閉じたら表示
                if (resultText.length() == 0) {
                    mNetworkInputButton.setText(R.string.lesson_review_button_write);
                    mNetWorkCommentTextView.setVisibility(View.GONE);
                } else {
                    mNetworkInputButton.setText(R.string.common_edit);
                    mNetWorkCommentTextView.setVisibility(View.VISIBLE);
                }
            }
        } else if (requestCode == 532) {
            if (resultCode == RESULT_OK) {
                String resultText = intent.getStringExtra("result_text");
                mTextBookCommentTextView.setText(resultText);

                // 閉じたら表示
                if (resultText.length() == 0) {
                    mTextBookInputButton.setText(R.string.lesson_review_button_write);
                    mTextBookCommentTextView.setVisibility(View.GONE);
                } else {
                    mTextBookInputButton.setText(R.string.common_edit);
                    mTextBookCommentTextView.setVisibility(View.VISIBLE);
                }
            }
        } else if (requestCode == 533) {
            if (resultCode == RESULT_OK) {
                String resultText = intent.getStringExtra("result_text");
                mTeacherCommentTextView.setText(resultText);

                // Clearing the teacher comment makes it required again at 1 star. For example, 1
                // star with an empty comment shows the note and disables send, while 3 stars keep
                // send enabled.
                if (resultText.length() == 0) {
                    mTeacherCommentInputButton.setText(R.string.lesson_review_button_write);
                    mTeacherCommentTextView.setVisibility(View.GONE);
                    mTeacherCommentRequireView.setVisibility(mTeacherRatingBar.getRating() > 1 ? View.GONE : View.VISIBLE);
                    mNextButton.setEnabled(mTeacherRatingBar.getRating() > 1);
                } else {
                    mTeacherCommentInputButton.setText(R.string.common_edit);
                    mTeacherCommentTextView.setVisibility(View.VISIBLE);
                    mTeacherCommentRequireView.setVisibility(View.GONE);
                    // Once a comment exists, any rating above 0 allows sending.
                    mNextButton.setEnabled(mTeacherRatingBar.getRating() > 0);
                }
            }
        }
    }

    /**
     * Adds the teacher to favorites and only then sends the review. If the server does not confirm
     * the favorite, or the request fails, the activity finishes with RESULT_CANCELED and no review
     * is sent.
     */
    private void addFavorite() {
        Repro.track("\u3010\u5b8c\u4e86\u3011\u304a\u6c17\u306b\u5165\u308a\u8ffd\u52a0");

        final Dialog dialog = DialogUtils.createProgressDialog(LessonReviewActivity.this, mNetworkHelper);

        // ユーザーのお気に入りにチェックがあるもの追加処理を行う
        dialog.show();
        mNetworkHelper.updateTeacherFavorite(mTeacherId, true, new NetworkHelper.NetworkCallback() {
            @Override
            public void finish(JSONObject result) {
                dialog.dismiss();

                // お気に入り登録に成功した場合、レビュー送信
                if (result.optInt("favorited", 0) == 1) {
                    UserDataManager.getInstance().addLikeTeacher(mTeacherId);
                    sendReview();
                } else {
                    UserDataManager.getInstance().removeLikeTeacher(mTeacherId);
                    setResult(RESULT_CANCELED);
                    LessonReviewActivity.this.finish();
                }
            }

            @Override
            public void error(String errorCode, String message) {
                dialog.dismiss();
                setResult(RESULT_CANCELED);
                LessonReviewActivity.this.finish();
            }
        });
    }

    /**
     * Checks the teacher rating and comment, then posts all three steps' answers in a single
     * request. On success the caller gets the star count, the comment and the Reviewed type.
     */
    private void sendReview() {
        Repro.track("\u3010\u30bf\u30c3\u30d7\u3011\u9001\u4fe1\u3059\u308b");

        // 評価を逆順にして送信
        int rate = RATE_NUM[(int) mTeacherRatingBar.getRating()];
        // The star count is stored before validation, so it is kept even when the comment check
        // below stops the send.
        PreferencesManager.getInstance(LessonReviewActivity.this).setTeacherReviewStar((int) mTeacherRatingBar.getRating());

        final String comment = mTeacherCommentTextView.getText().toString();
        // Repeats the 1-star comment rule at send time. rate equals RATE_NUM[1] only for 1 star.
        // When the check fails, the error is shown on the comment view and no request is made.
        if (rate == RATE_NUM[1] && comment.equals("") && !UserDataManager.getInstance().isSapuriUser()) {
            mTeacherCommentTextView.setError(getString(R.string.lesson_review_comment_error));
            return;
        } else {
            mTeacherCommentTextView.setError(null);
        }

        // 評価が入力されたらイベント出力。
        if (comment.length() > 0) {
            Repro.track("\u3010\u5b8c\u4e86\u3011\u30ec\u30d3\u30e5\u30fc\u8a18\u5165");
        }

        final Dialog dialog = DialogUtils.createProgressDialog(LessonReviewActivity.this, mNetworkHelper);
        dialog.show();

        mNetworkHelper.sendLessonReview(
                mChatHash,
                mNetWorkBadButton.isChecked() ? 1 : mNetWorkGoodButton.isChecked() ? 0 : -1,
                mTextBookGoodButton.isChecked() ? 0 : mTextBookBadButton.isChecked() ? 1 : -1,
                mTextBookCommentTextView.getText().toString(),
                rate,
                comment,
                new NetworkHelper.NetworkCallback() {
                    @Override
                    public void finish(JSONObject result) {
                        dialog.dismiss();
                        // The OK button and cancelling the dialog build the same result intent, so
                        // dismissing the dialog still reports a completed review.
                        new AlertDialog.Builder(LessonReviewActivity.this).setTitle(R.string.dialog_finish_send_review_title).setMessage(R.string.dialog_finish_send_review_message).setNegativeButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent();
                                intent.putExtra(INTENT_REVIEW_STAR_NUM, (int) mTeacherRatingBar.getRating());
                                intent.putExtra(INTENT_REVIEW_COMMENT, comment);
                                intent.putExtra(INTENT_REVIEW_TYPE, LessonHistory.ReviewType.Reviewed.getId());
                                setResult(RESULT_OK, intent);
                                LessonReviewActivity.this.finish();
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                Intent intent = new Intent();
                                intent.putExtra(INTENT_REVIEW_STAR_NUM, (int) mTeacherRatingBar.getRating());
                                intent.putExtra(INTENT_REVIEW_COMMENT, comment);
                                intent.putExtra(INTENT_REVIEW_TYPE, LessonHistory.ReviewType.Reviewed.getId());
                                setResult(RESULT_OK, intent);
                                LessonReviewActivity.this.finish();
                            }
                        }).show();

                    }

                    @Override
                    public void error(final String errorCode, final String errorMessage) {
                        switch (errorCode) {
                            // A lesson that already has a review closes the screen with
                            // RESULT_CANCELED, so the caller does not record a second review.
                            case "the_lesson_has_a_review_already":
                                dialog.dismiss();
                                setResult(RESULT_CANCELED);
                                LessonReviewActivity.this.finish();
                                break;

                            case "many_low_evaluations":
                                dialog.dismiss();
                                // Opens the support page in a web popup, with the comment, teacher
                                // id and a review flag added as URL parameters, then closes this
                                // screen without setting a result.
                                String url = TextUtils.addParamsToUrl(NetworkHelper.getCsUrl(LessonReviewActivity.this),
                                        new String[]{"c=4", "text=" + comment, "teacher_id=" + mTeacherId, "fromReview=1"});
                                WebPopupActivity.startActivity(LessonReviewActivity.this, url);
                                LessonReviewActivity.this.finish();
                                break;

                            // Any other error shows the network error dialog and leaves the screen
                            // open with its inputs, so the user can press send again.
                            default:
                                dialog.dismiss();
                                DialogUtils.showNetworkErrorDialog(LessonReviewActivity.this);
                                break;
                        }
                    }
                });
    }

    /**
     * Posts a connection-trouble report with the optional report comment. The stored review star
     * count is reset to 0 because no teacher rating is given on this path.
     */
    private void sendReport() {
        PreferencesManager.getInstance(LessonReviewActivity.this).setTeacherReviewStar(0);

        final Dialog dialog = DialogUtils.createProgressDialog(LessonReviewActivity.this, mNetworkHelper);

        dialog.show();
        mNetworkHelper.sendLessonTrouble(mChatHash, mNetWorkCommentTextView.getText().toString(), this,
                new NetworkHelper.NetworkCallback() {
                    @Override
                    public void finish(JSONObject result) {
                        dialog.dismiss();

                        // The completion dialog is shown only while the activity is neither paused
                        // nor destroyed. Otherwise the progress dialog is closed and the screen
                        // stays open with no result set.
                        if (!LessonReviewActivity.this.isPaused() && !LessonReviewActivity.this.isDestroyed()) {
                            new AlertDialog.Builder(LessonReviewActivity.this).setTitle(R.string.dialog_finish_send_review_title).setMessage(R.string.dialog_finish_send_review_message).setNegativeButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent();
                                    // The result carries 0 stars, an empty comment and the
                                    // HasTrouble type, which the caller can tell apart from a
                                    // normal review.
                                    intent.putExtra(INTENT_REVIEW_STAR_NUM, 0);
                                    intent.putExtra(INTENT_REVIEW_COMMENT, "");
                                    intent.putExtra(INTENT_REVIEW_TYPE, LessonHistory.ReviewType.HasTrouble.getId());
                                    setResult(RESULT_OK, intent);
                                    LessonReviewActivity.this.finish();
                                }
                            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialogInterface) {
                                    Intent intent = new Intent();
                                    intent.putExtra(INTENT_REVIEW_STAR_NUM, 0);
                                    intent.putExtra(INTENT_REVIEW_COMMENT, "");
                                    intent.putExtra(INTENT_REVIEW_TYPE, LessonHistory.ReviewType.HasTrouble.getId());
                                    setResult(RESULT_OK, intent);
                                    LessonReviewActivity.this.finish();
                                }
                            }).show();
                        }

                    }

                    @Override
                    public void error(final String errorCode, final String errorMessage) {
                        switch (errorCode) {
                            case "the_lesson_has_a_review_already":
                                dialog.dismiss();
                                setResult(RESULT_CANCELED);
                                LessonReviewActivity.this.finish();
                                break;

                            default:
                                dialog.dismiss();
                                DialogUtils.showNetworkErrorDialog(LessonReviewActivity.this);
                                break;
                        }
                    }
                });
    }

    /**
     * Only a short back press, under 400 ms from down to up, is handled here. Longer presses fall
     * through to the default handling.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (event.getEventTime() - event.getDownTime() < 400) {
                // Mirrors the prev button: the first step closes the screen with a 0 star count,
                // and later steps go back one step. Returning true consumes the key, so the
                // default back action does not also close the activity.
                switch (mReviewProcess) {
                    case REVIEW_PROCESS_NETWORK:
                        PreferencesManager.getInstance(LessonReviewActivity.this).setTeacherReviewStar(0);
                        finish();
                        break;

                    case REVIEW_PROCESS_TEXTBOOK:
                        showNetworkReview();
                        break;

                    case REVIEW_PROCESS_TEACHER:
                        showTextBookReview();
                        break;
                }

                return true;
            }
        }

        return super.onKeyUp(keyCode, event);
    }

}
