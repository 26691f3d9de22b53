/*
 * Binds a reservation list made of a header row with a state spinner, a footer row, and one row
 * per reservation (a Teacher). getView sends each position by view type: 2 to the header, 1 to the
 * footer, and any other type to a reservation row. Rows reuse a view holder kept in the row's tag,
 * and every button forwards to the Callback set through setCallback. While no callback is set, the
 * spinner and all buttons do nothing. The row's action button stores its position in its own tag,
 * so a click looks up the current item when it happens rather than the one captured at bind time.
 */
package com.alnotra.alnotra.Fragment.TeacherList;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.alnotra.alnotra.DataManager.UserDataManager;
import com.alnotra.alnotra.Model.Teacher;
import com.alnotra.alnotra.Model.TextBook.TextBook;
import com.alnotra.alnotra.Network.NetworkHelper;
import com.alnotra.alnotra.R;
import com.alnotra.alnotra.Util.AppDateUtils;
import com.alnotra.alnotra.Util.ScreenUtils;

public class ReservationListAdapter extends TeacherListAdapter {

    /**
     * Caches the child views of one inflated reservation row so a recycled row skips the
     * findViewById lookups; it is stored as the row's tag.
     */
    private static class ReservationViewHolder {
        ImageView teacherImageView;
        TextView teacherNameView;
        ImageView textBookImageView;
        TextView textBookView;
        TextView lessonDateView;
        TextView lessonIdView;
        TextView changeAndCancelButton;
        TextView cancelButton;
        TextView reservationStateView;
        TextView teacherSubstituteView;
        View textBookButton;
        View teacherButton;
    }

    /**
     * Host-side actions for the list. changeState receives the spinner's selected position, and
     * the boolean passed to showChangeAndCancelList is true only when the reservation is in
     * LESSON_TIME.
     */
    public interface Callback {
        void showChangeAndCancelList(Teacher teacher, boolean isForceCancel);
        void changeState(int state);
        void showTeacher(final Teacher teacher, final View view);
        void showTextbook(final TextBook textBook, final View view);
        void fetch();
    }

    /**
     * Reset to null at the start of each row bind and set to {1} for a substitute-teacher row, so
     * it reflects only the most recently bound row.
     */
    private int[] disableItems;
    /**
     * Reassigned each time the header is bound, so it points at the latest header's spinner.
     */
    private Spinner mStateSpinner;
    /**
     * Three menu labels in a fixed order: index 0 change textbook, index 1 confirm substitute,
     * index 2 cancel reservation.
     */
    private String[] changeReservationOptions;
    public Callback mCallback;

    public void setCallback(final Callback callback) {
        this.mCallback = callback;
    }

    /**
     * Returns the adapter's own array, so a caller that edits an element changes the labels the
     * adapter holds.
     */
    public String[] getChangeReservationOptions() {
        return changeReservationOptions;
    }

    @Override
    public boolean isShowHeader() {
        return true;
    }

    @Override
    public boolean isShowStateIcon() {
        return false;
    }

    //Constructor
    public ReservationListAdapter(Activity activity) {
        super(activity);
        // Label strings are read from resources once, when the adapter is constructed.
        changeReservationOptions = new String[]{
                activity.getResources().getString(R.string.lesson_menu_change_textbook),
                activity.getResources().getString(R.string.reservation_confirm_substitute),
                activity.getResources().getString(R.string.dialog_cancel_reservation_title)
        };
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Header and footer types are checked before getItem, so those positions never reach the
        // Teacher lookup.
        if (getItemViewType(position) == 2) {
            return getHeaderView(convertView, parent);
        }
        if (getItemViewType(position) == 1) {
            return getFooterView(convertView, parent);
        }
        Teacher item = getItem(position);
        return getReservationView(position, convertView, parent, item);
    }

    @Override
    public View getHeaderView(View convertView, ViewGroup parent) {
        View headerView = convertView;

        if (headerView == null) {
            headerView = mLayoutInflater.inflate(R.layout.list_teacher_header_reservation_list, parent, false);
        }

        // The listener and enabled state are applied on every header bind, a recycled header
        // included, so the spinner follows the current login state.
        mStateSpinner = headerView.findViewById(R.id.reservationList_spinner_type);
        mStateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (mCallback != null) {
                    mCallback.changeState(position);
                }
            }
            @Override public void onNothingSelected(AdapterView<?> parent) {}
        });
        // Logged-out users cannot change the filter state.
        mStateSpinner.setEnabled(NetworkHelper.isUserLoggedIn());
        return headerView;
    }

    private View getReservationView(final int position, final View convertView, ViewGroup parent, final Teacher teacher) {
        final TextBook textBook = teacher.getReservationTextBook();
        disableItems = null;
        View rowView = convertView;
        final ReservationViewHolder holderView;
        // A recycled view is reused only if its tag is this holder type, because a convertView
        // coming from a header or footer row can carry a different tag or none.
        if (rowView != null && rowView.getTag() instanceof ReservationViewHolder) {
            holderView = (ReservationViewHolder) rowView.getTag();
        } else {
            rowView = mLayoutInflater.inflate(R.layout.list_teacher_reservation_list, parent, false);
            holderView = new ReservationViewHolder();
            holderView.teacherNameView = rowView.findViewById(R.id.teacherRow_text_teacherName);
            holderView.lessonDateView = rowView.findViewById(R.id.teacherRow_text_lessonDate);
            holderView.lessonIdView = rowView.findViewById(R.id.teacherRow_text_lessonId);
            holderView.textBookImageView = rowView.findViewById(R.id.teacherRow_image_textbook);
            holderView.textBookView = rowView.findViewById(R.id.teacherRow_text_textBookName);
            holderView.changeAndCancelButton = rowView.findViewById(R.id.teacherRow_button_change_and_cancel);
            holderView.cancelButton = rowView.findViewById(R.id.teacherRow_button_cancel);
            holderView.teacherImageView = rowView.findViewById(R.id.teacherRow_image_teacherImage);
            holderView.reservationStateView = rowView.findViewById(R.id.teacherRow_text_state);
            holderView.textBookButton = rowView.findViewById(R.id.teacherRow_button_textbook);
            holderView.teacherButton = rowView.findViewById(R.id.teacherRow_button_teacher);
            holderView.teacherSubstituteView = rowView.findViewById(R.id.teacherRow_text_substitute);
            rowView.setTag(holderView);
        }

        // Counselor rows show only the cancel button, and other rows show the change-and-cancel
        // button; whichever is shown becomes displayButton, which later gets its enabled state,
        // click handler and position tag.
        View displayButton = null;
        if (teacher.isCounselor()) {
            displayButton = holderView.cancelButton;
            holderView.cancelButton.setVisibility(View.VISIBLE);
            holderView.changeAndCancelButton.setVisibility(View.GONE);
            holderView.teacherSubstituteView.setVisibility(View.GONE);
        } else {
            displayButton = holderView.changeAndCancelButton;
            holderView.cancelButton.setVisibility(View.GONE);
            holderView.changeAndCancelButton.setVisibility(View.VISIBLE);
            // For non-counselors, the substitute label is hidden on avatar teachers.
            holderView.teacherSubstituteView.setVisibility(teacher.isAvatar() ?
                    View.GONE : View.VISIBLE);
        }

        // This overrides the counselor and avatar choice above. Later in this method the label is
        // set to GONE unconditionally, so once binding finishes it is always hidden.
        holderView.teacherSubstituteView.setVisibility(UserDataManager.getInstance().isSapuriUser() ? View.GONE : View.VISIBLE);

        holderView.teacherNameView.setText(teacher.getName());
        String dateString = AppDateUtils.getStringFromDate(teacher.getReservationBeginDate(), AppDateUtils.FORMAT_ID_YMDEHM);
        holderView.lessonDateView.setText(dateString);

        // The lesson id row is shown only when an id exists and an activity is available to format
        // the string.
        if (teacher.getReservationLessonId() != null && mActivity != null) {
            holderView.lessonIdView.setVisibility(View.VISIBLE);
            holderView.lessonIdView.setText(mActivity.getString(R.string.item_lesson_id, teacher.getReservationLessonId()));
        } else {
            holderView.lessonIdView.setVisibility(View.GONE);
        }

        // With a textbook, the row shows category and title in the two-line format, and the image
        // is loaded at the end of the method. Without one, the text is cleared and the placeholder
        // image is set right away.
        if (textBook != null) {
            holderView.textBookView.setText(mActivity.getString(R.string.common_text_2lines,
                    textBook.getCategoryName(), textBook.getTitle()));
        } else {
            holderView.textBookView.setText("");
            holderView.textBookImageView.setImageResource(R.drawable.img_no_image_textbook);
        }

        // The on/off text is set even though the label is hidden just below.
        final boolean isSubstitute = teacher.isRequestSubstitute();
        holderView.teacherSubstituteView.setText(isSubstitute ?
                mActivity.getString(R.string.reservation_list_substitute_teacher_on) :
                mActivity.getString(R.string.reservation_list_substitute_teacher_off));
        holderView.teacherSubstituteView.setVisibility(View.GONE);

        if (teacher.isSubstituteTeacher()) {
            disableItems = new int[] {1};
        }

        // Listeners are set again on every bind so they capture this row's teacher and textbook
        // instead of those of the row the view was recycled from.
        holderView.textBookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (textBook == null) return;
                if (mCallback == null) return;
                mCallback.showTextbook(textBook, v);
            }
        });
        holderView.teacherButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCallback == null) return;
                mCallback.showTeacher(teacher, v);
            }
        });
        // Teacher and textbook buttons are enabled independently, according to the teacher's
        // disable flags.
        holderView.teacherButton.setEnabled(!teacher.isDisableTeacher());
        holderView.textBookButton.setEnabled(!teacher.isDisableTextbook());
        // Sets the action button's enabled state and the state label's text and color. RESERVED
        // and BEFORE_1HOUR give an enabled button with orange text, BEFORE_10MINUTES gives red,
        // LESSON_TIME gives blue, and CANCELED and DONE give a disabled button with gray text. Any
        // other state changes nothing, so the values left by a recycled row stay.
        switch (teacher.getReservationState()) {
            case RESERVED:
                displayButton.setEnabled(true);
                holderView.reservationStateView.setText(R.string.reservation_list_state_reserved);
                holderView.reservationStateView.setTextColor(mActivity.getResources().getColor(R.color.common_orange));
                break;
            case BEFORE_1HOUR:
                displayButton.setEnabled(true);
                holderView.reservationStateView.setText(R.string.reservation_list_state_1hour);
                holderView.reservationStateView.setTextColor(mActivity.getResources().getColor(R.color.common_orange));
                break;
            case BEFORE_10MINUTES:
                displayButton.setEnabled(true);
                holderView.reservationStateView.setText(R.string.reservation_list_state_soon);
                holderView.reservationStateView.setTextColor(mActivity.getResources().getColor(R.color.common_red));
                break;
            case LESSON_TIME:
                //レッスン中は canCancelReservation() が真の場合のみキャンセル可能
                if (teacher.canCancelReservation()) {
                    displayButton.setEnabled(true);
                } else {
                    displayButton.setEnabled(false);
                }
                holderView.reservationStateView.setText(R.string.reservation_list_state_now);
                holderView.reservationStateView.setTextColor(mActivity.getResources().getColor(R.color.common_blue));
                break;
            case CANCELED:
                displayButton.setEnabled(false);
                holderView.reservationStateView.setText(R.string.reservation_list_state_canceled);
                holderView.reservationStateView.setTextColor(mActivity.getResources().getColor(R.color.common_gray));
                break;
            case DONE:
                displayButton.setEnabled(false);
                holderView.reservationStateView.setText(R.string.reservation_list_state_finished);
                holderView.reservationStateView.setTextColor(mActivity.getResources().getColor(R.color.common_gray));
                break;
            default:
                break;
        }

        // The position is read from the button's tag and stored in the inherited mSelectedPosition
        // before the item is fetched, so the host can see which row was chosen. For example,
        // tapping the button on row 3 during a lesson calls showChangeAndCancelList with that
        // teacher and true.
        displayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSelectedPosition = (Integer) v.getTag();
                Teacher teacher = getItem(mSelectedPosition);
                if (teacher == null) return;
                if (mCallback != null) {
                    mCallback.showChangeAndCancelList(teacher, teacher.getReservationState() == Teacher.ReservationState.LESSON_TIME);
                }
            }
        });
        // The tag is set on every bind, so a recycled button always refers to the position it now
        // shows.
        displayButton.setTag(position);
        if (textBook != null) {
            // A 2dp corner radius is converted to pixels for the textbook icon, and the same
            // no-image drawable serves as its placeholder.
            int radius = (int) ScreenUtils.dipToPixel(mActivity, 2);
            NetworkHelper.loadCacheableImage(mActivity, textBook.getIconImageUrl(),
                    holderView.textBookImageView, radius, R.drawable.img_no_image_textbook);
        }
        // The teacher icon is loaded on every bind, whichever state branch was taken.
        NetworkHelper.loadCacheableImage(mActivity, teacher.getIconImageUrl(), holderView.teacherImageView);
        return rowView;
    }
}
