/*
 * Shows a teacher's introduction, staff message and supported textbooks, plus an expandable
 * message for parents and guardians. onCreateView inflates the layout, wires the dropdown and
 * resets mIsSet. updateTextBookList then fills the teacher-specific parts once for each created
 * view. Each message has a translate toggle that uses the TextView's tag to remember which text is
 * shown, and a read-more button that animates the view's height to fit the full text. Clicks on
 * textbook cells and on the show-all button go to the parent AvatarDetailFragment's
 * showTextBookSelect.
 */
package com.alnotra.alnotra.Fragment.TeacherDetail;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.github.chuross.library.ExpandableLayout;
import com.alnotra.alnotra.DataManager.TextBookDataManager;
import com.alnotra.alnotra.Model.Teacher;
import com.alnotra.alnotra.Model.TextBook.TextBookCategory;
import com.alnotra.alnotra.Network.NetworkHelper;
import com.alnotra.alnotra.R;
import com.alnotra.alnotra.Util.AppDateUtils;
import com.alnotra.alnotra.Util.ScreenUtils;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.Date;

public class AvatarDetailInfoFragment extends AvatarDetailBaseFragment {

    private View view;
    private TextView mIntroduction;
    private TextView mStaffIntroduction;
    private Teacher mTeacher;
    /**
     * Tracks whether the dropdown is open, and flips after each click.
     */
    private boolean isExpanded = false;

    /**
     * Becomes true once updateTextBookList has filled the current view. onCreateView resets it so
     * that a newly inflated view gets filled again.
     */
    private boolean mIsSet = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_character_info_detail, container, false);
        mIsSet = false;

        ExpandableLayout expandableView = view.findViewById(R.id.character_detail_expandable);
        final View arrowIcon = view.findViewById(R.id.detail_info_dropdown);
        final ScrollView scrollView = view.findViewById(R.id.scroll_view);
        final LinearLayout dropDownContainer = view.findViewById(R.id.dropdown_container);
        TextView messageView = view.findViewById(R.id.expandable_detail_text);

        Date startDate = AppDateUtils.getDateFromString("06:00", "HH:mm");
        Date endDate = AppDateUtils.getDateFromString("24:00", "HH:mm");
        AppDateUtils.getTimeZoneDateFromJst(startDate);
        AppDateUtils.getTimeZoneDateFromJst(endDate);

        messageView.setText(getString(R.string.parents_and_guardians_message));

        dropDownContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The arrow is rotated to 90 degrees when collapsed and 270 when expanded. On
                // expand, the scroll view scrolls down by three times the dropdown container's
                // layout height to bring the opened text into view.
                if (isExpanded) {
                    expandableView.collapse(true);
                    arrowIcon.setRotation(90);
                } else {
                    expandableView.expand(true);
                    arrowIcon.setRotation(270);
                    scrollView.smoothScrollTo(0, dropDownContainer.getLayoutParams().height * 3);
                }
                isExpanded = !isExpanded;
            }
        });
        return view;
    }

    /**
     * Acts only when the parent fragment is an AvatarDetailFragment. The second argument is 1 for
     * a logged-in user and 0 otherwise, and the third is the clicked view's tag, which is a
     * textbook category id on cells, or -1 when the view has no tag, as with the show-all button.
     */
    private final View.OnClickListener mOnTextBookSelect = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            if (getParentFragment() != null && getParentFragment() instanceof AvatarDetailFragment) {
                AvatarDetailFragment parent = (AvatarDetailFragment) getParentFragment();
                parent.showTextBookSelect(view, NetworkHelper.isUserLoggedIn() ? 1 : 0, view.getTag() != null ? (Integer) view.getTag() : -1);
            }

        }
    };

    /**
     * Always stores the teacher, but builds the views only when a view exists and has not been
     * filled yet. A call before onCreateView just keeps the teacher, and later calls leave the
     * built views as they are while the translate handlers read the newly stored mTeacher.
     */
    public void updateTextBookList(Teacher item) {
        mTeacher = item;
        if (!mIsSet) {
            if (view != null) {

                final LinearLayout container = view.findViewById(R.id.teacherDetail_container_textbook);
                // Clears any earlier cells so textbook cells are never added twice.
                container.removeAllViews();

                Teacher teacher = mTeacher;

                if (teacher != null) {
                    mIntroduction = view.findViewById(R.id.teacherDetail_textView_message);
                    mStaffIntroduction = view.findViewById(R.id.teacherDetail_textView_staff_message);
                    final TextView showAllButton = view.findViewById(R.id.teacherDetail_button_supportTextBook_showAll);
                    final TextView mIntroTranslateBtn = view.findViewById(R.id.teacherDetail_button_message_translate);
                    final TextView mStaffIntroTranslateBtn = view.findViewById(R.id.teacherDetail_button_staff_message_translate);

                    mIntroTranslateBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mTeacher != null) {
                                // The tag holds the text currently shown: when it equals the
                                // original message, the translation is shown and the button offers
                                // the original; otherwise the original is restored.
                                if (mIntroduction.getTag().equals(mTeacher.getMessage())) {
                                    mIntroduction.setText(mTeacher.getTranslateMessage());
                                    mIntroduction.setTag(mTeacher.getTranslateMessage());
                                    mIntroTranslateBtn.setText(R.string.common_show_original);
                                } else {
                                    mIntroduction.setText(mTeacher.getMessage());
                                    mIntroduction.setTag(mTeacher.getMessage());
                                    mIntroTranslateBtn.setText(R.string.common_translate);
                                }
                            }
                        }
                    });
                    mStaffIntroTranslateBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mTeacher != null) {
                                if (mStaffIntroduction.getTag().equals(mTeacher.getStaffMessage())) {
                                    mStaffIntroduction.setText(mTeacher.getTranslateStaffMessage());
                                    mStaffIntroduction.setTag(mTeacher.getTranslateStaffMessage());
                                    mStaffIntroTranslateBtn.setText(R.string.common_show_original);
                                } else {
                                    mStaffIntroduction.setText(mTeacher.getStaffMessage());
                                    mStaffIntroduction.setTag(mTeacher.getStaffMessage());
                                    mStaffIntroTranslateBtn.setText(R.string.common_translate);
                                }
                            }
                        }
                    });

                    final TextView mIntroReadMore = view.findViewById(R.id.teacherDetail_button_message_read_more);
                    final TextView mStaffReadMore = view.findViewById(R.id.teacherDetail_button_staff_message_read_more);
                    mIntroReadMore.setOnClickListener(mReadMoreListener);
                    mStaffReadMore.setOnClickListener(mReadMoreListener);

                    // The tags must be set before any translate click, because both toggles
                    // compare against them.
                    mIntroduction.setTag(mTeacher.getMessage());
                    mIntroduction.setText(mTeacher.getMessage());
                    mStaffIntroduction.setTag(mTeacher.getStaffMessage());
                    mStaffIntroduction.setText(mTeacher.getStaffMessage());

                    // Hide "read more" when the laid-out text already shows the whole message
                    mIntroduction.post(new Runnable() {
                        @Override
                        public void run() {
                            // Before the first layout pass getLayout is null; the check then
                            // returns early and leaves read more visible.
                            if (mIntroduction.getLayout() == null)
                                return;
                            // The layout's text is compared with the full message, ignoring case.
                            boolean lessThanMaxLines = mIntroduction.getLayout().getText().toString().equalsIgnoreCase(mTeacher.getMessage());
                            if (lessThanMaxLines) {
                                mIntroReadMore.setVisibility(View.INVISIBLE);
                            }
                        }
                    });

                    mStaffIntroduction.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mStaffIntroduction.getLayout() == null)
                                return;
                            boolean lessThanMaxLines = mStaffIntroduction.getLayout().getText().toString().equalsIgnoreCase(mTeacher.getStaffMessage());
                            if (lessThanMaxLines) {
                                mStaffReadMore.setVisibility(View.INVISIBLE);
                            }
                        }
                    });

                    showAllButton.setOnClickListener(mOnTextBookSelect);
                    // The count comes from every badge id, while cells below are added only for
                    // ids that TextBookDataManager knows, so the count can be larger than the
                    // number of cells shown.
                    showAllButton.setText(getString(R.string.teacherDetail_lessonDetail_supportTextBook_all, teacher.getBadgeIdList().size()));

                    // Needs an attached activity, because getActivity is used without a null
                    // check.
                    final LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                    for (int i = 0; i < teacher.getBadgeIdList().size(); i++) {
                        final View cell = inflater.inflate(R.layout.cell_textbook_simple, container, false);
                        TextBookCategory textBookCategory = TextBookDataManager.getInstance().getTextBookCategoryFromId(teacher.getBadgeIdList().get(i));
                        if (textBookCategory != null) {
                            TextView textView = cell.findViewById(R.id.textBook_textView_title);
                            final ImageView imageView = cell.findViewById(R.id.textBook_imageView_thumbnail);
                            final View background = cell.findViewById(R.id.textBook_background);
                            textView.setText(textBookCategory.getTitle());
                            NetworkHelper.loadCacheableImage(getActivity(), textBookCategory.getIconImageUrl(), new ImageLoadingListener() {
                                @Override
                                public void onLoadingStarted(String imageUri, View view) {
                                }

                                @Override
                                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                    // The image load can finish after the fragment has detached,
                                    // so views and resources are touched only while an activity is
                                    // present.
                                    if (getActivity() == null || isDetached()) {
                                        return;
                                    }
                                    imageView.setImageResource(R.drawable.img_no_image_textbook);
                                    background.setBackgroundColor(getResources().getColor(R.color.background_gray));
                                }

                                @Override
                                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                    if (getActivity() == null || isDetached()) {
                                        return;
                                    }
                                    imageView.setImageBitmap(loadedImage);
                                    // The cell background takes the color of the pixel at (1, 1)
                                    // of the loaded image.
                                    background.setBackgroundColor(loadedImage.getPixel(1, 1));
                                }

                                @Override
                                public void onLoadingCancelled(String imageUri, View view) {
                                }
                            });
                            // mOnTextBookSelect reads this category id from the tag.
                            cell.setTag(textBookCategory.getId());
                            cell.setOnClickListener(mOnTextBookSelect);

                            container.addView(cell);
                        }
                    }
                    // Set only after a non-null teacher has been drawn, so a call with null leaves
                    // the view open to a later fill.
                    mIsSet = true;
                }
            }
        }
    }

    /**
     * Chooses the intro field for the intro read-more button and the staff field for any other
     * view.
     */
    private final View.OnClickListener mReadMoreListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (getActivity() != null) {
                final TextView messageField;
                if (v.getId() == R.id.teacherDetail_button_message_read_more) {
                    messageField = mIntroduction;
                } else {
                    messageField = mStaffIntroduction;
                }
                final View messageView = messageField;
                // The old height is read before the line limit is lifted. The text is then
                // measured at most the screen width wide with unlimited height to find its full
                // height, and the height is animated between the two over 250 ms; for example, 120
                // px before and 300 px after steps the height from 120 to 300.
                final int beforeHeight = messageView.getHeight();
                messageField.setMaxLines(Integer.MAX_VALUE);
                final int wSpec = View.MeasureSpec.makeMeasureSpec(ScreenUtils.getScreenWidth(getActivity()), View.MeasureSpec.AT_MOST);
                final int hSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                messageField.measure(wSpec, hSpec);
                final int afterHeight = messageField.getMeasuredHeight();

                ValueAnimator animator = ValueAnimator.ofInt(beforeHeight, afterHeight);
                animator.setDuration(250);
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        int val = (Integer) animation.getAnimatedValue();
                        // Assumes the message view sits inside a LinearLayout, since its layout
                        // params are cast to that type.
                        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) messageView.getLayoutParams();
                        lp.height = val;
                        messageView.setLayoutParams(lp);
                    }
                });
                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) messageView.getLayoutParams();
                        // Going back to WRAP_CONTENT after the animation lets the view resize to
                        // any later text, for example after translation.
                        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                        messageView.setLayoutParams(lp);
                    }
                });
                animator.start();
                // INVISIBLE hides the button but keeps its space in the layout.
                v.setVisibility(View.INVISIBLE);
            }
        }
    };
}
