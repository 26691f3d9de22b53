/*
 * Shows up to three recommended teachers in a list with an action button and a close button, in a
 * dialog with a transparent window background. onCreateDialog sets up the views from the optional
 * arguments, attaches the list adapter and then starts an asynchronous request. When the teacher
 * data arrives, it is parsed into the adapter on the UI thread and the list is redrawn. Tapping a
 * row's reserve button opens that teacher's detail screen in MainActivity and closes the dialog.
 * The main button closes the dialog and then calls the optional ButtonInterface.
 */
package com.alnotra.alnotra.Dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.alnotra.alnotra.Activity.MainActivity;
import com.alnotra.alnotra.Fragment.TeacherDetail.TeacherDetailFragment;
import com.alnotra.alnotra.Model.Teacher;
import com.alnotra.alnotra.Network.NetworkHelper;
import com.alnotra.alnotra.R;
import com.alnotra.alnotra.Util.DialogUtils;

import java.util.ArrayList;

import org.json.JSONObject;

public class SapuriRecommendedTeacherDialogFragment extends DialogFragment {


    private Dialog mDialog;
    private ListView mRecommendedListView;
    private Adapter mAdapter;
    private NetworkHelper mNetworkHelper;

    private TextView mTitleTv;
    private TextView mSubTitleTv;
    private TextView mFootNoteTv;

    /**
     * These are the argument keys read by initViews. A missing or empty string keeps the text from
     * the layout, and a missing footnote flag leaves the footnote visible.
     */
    public static String ARGS_SUB_TITLE = "subtitle";
    public static String ARGS_TITLE = "title";
    public static String ARGS_IS_SHOW_FOOTNOTE = "is_show_footnote";
    public static String ARGS_BUTTON_TEXT = "button_text";

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppTheme_AlertDialog);

        if (getActivity() == null) {
            return super.onCreateDialog(savedInstanceState);
        }

        LayoutInflater inflater =
                (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (inflater != null) {
            View view = inflater.inflate(R.layout.fragment_sapuri_recommended_teacher_dialog, null);
            // The order matters. initViews assigns mRecommendedListView, which initList needs for
            // setAdapter, and the adapter has to exist before fetch's result arrives, or the null
            // check in the callback drops that result.
            mNetworkHelper = new NetworkHelper(getContext());
            initViews(view);
            initList();
            fetch();
            builder.setView(view);
        }

        mDialog = builder.create();

        if (mDialog.getWindow() != null) {
            mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        return mDialog;
    }

    private void initList() {
        if (getActivity() == null) {
            return;
        }

        mAdapter = new Adapter(getActivity());
        // A reserve tap builds a TeacherDetailFragment from the tapped teacher, shows it through
        // the host and then dismisses this dialog. The host must be a MainActivity, because it is
        // cast to one.
        mAdapter.setAdapterCallback(new Adapter.AdapterCallback() {

            @Override
            public void onMethodCallback(Teacher teacher) {
                if (getActivity() == null) {
                    return;
                }
                TeacherDetailFragment detailFragment = new TeacherDetailFragment();
                detailFragment.setArguments(TeacherDetailFragment.createArguments(teacher));
                ((MainActivity) getActivity()).showFragment(detailFragment, false);
                dismiss();
            }
        });

        mRecommendedListView.setAdapter(mAdapter);
    }

    private void fetch() {
        if (mNetworkHelper == null) {
            return;
        }

        mNetworkHelper.requestSapuriRecommendedTeacher(new NetworkHelper.NetworkCallback() {
            @Override
            public void finish(final JSONObject result) {

                // A result that arrives after the fragment has left its activity is discarded.
                if (getActivity() == null) {
                    return;
                }

                // Adapter and list view changes are posted to the UI thread. The null checks cover
                // the case where the views were never set up because there was no context.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mAdapter != null && mRecommendedListView != null) {
                            // Each result replaces the whole list; Teacher.createTeacherList
                            // parses it as recommendation data.
                            mAdapter.setList(Teacher.createTeacherList(result, Teacher.DataType.Recommend));
                            mAdapter.notifyDataSetChanged();
                            mRecommendedListView.invalidateViews();
                        }
                    }
                });
            }

            @Override
            public void error(String resultCode, String eMessage) {
                if (getActivity() == null) {
                    return;
                }
                // A request error is shown as the shared network error dialog, and the recommended
                // list then stays empty.
                DialogUtils.showNetworkErrorDialog(getActivity());
            }
        });
    }

    private void initViews(View view) {

        if (getContext() == null) {
            return;
        }

        mRecommendedListView = view.findViewById(R.id.recommended_list_view);
        mTitleTv = view.findViewById(R.id.title_textview);
        mSubTitleTv = view.findViewById(R.id.sub_title_textview);
        mFootNoteTv = view.findViewById(R.id.footnote_textview);
        Button button = view.findViewById(R.id.go_to_lesson_now_button);

        Bundle args = getArguments();
        // With no arguments at all, every text and the footnote visibility stay as the layout
        // defines them.
        if (args != null) {
            String title = args.getString(ARGS_TITLE);
            String subTitle = args.getString(ARGS_SUB_TITLE);
            String buttonText = args.getString(ARGS_BUTTON_TEXT);
            boolean isShowFootNote = args.getBoolean(ARGS_IS_SHOW_FOOTNOTE, true);

            if (title != null && !title.isEmpty()) {
                mTitleTv.setText(title);
            }

            if (subTitle != null && !subTitle.isEmpty()) {
                mSubTitleTv.setText(subTitle);
            }

            if (buttonText != null && !buttonText.isEmpty()) {
                button.setText(buttonText);
            }

            if (isShowFootNote) {
                mFootNoteTv.setVisibility(View.VISIBLE);
            } else {
                mFootNoteTv.setVisibility(View.GONE);
            }
        }

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is closed first, and then the button callback runs if one is set;
                // without a callback the button only closes the dialog.
                mDialog.dismiss();

                if (buttonInterface != null) {
                    buttonInterface.onClick();
                }
            }
        });

        view.findViewById(R.id.dialog_button_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
            }
        });

    }

    private ButtonInterface buttonInterface;
    public void setButtonInterface(ButtonInterface buttonInterface) {
        this.buttonInterface = buttonInterface;
    }

    public interface ButtonInterface {
        void onClick();
    }

    // Adapter
    public static class Adapter extends BaseAdapter {

        private Activity mActivity;
        private LayoutInflater mLayoutInflater;

        private ArrayList<Teacher> recommendedTeacherList;

        public interface AdapterCallback {
            void onMethodCallback(Teacher teacher);
        }

        private AdapterCallback mAdapterCallback;
        public void setAdapterCallback(AdapterCallback adapterCallback) {
            this.mAdapterCallback = adapterCallback;
        }

        public Adapter(Activity context) {
            mActivity = context;
            mLayoutInflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * The row count is the list size capped at three: five teachers give 3 rows, two give 2,
         * and a null or empty list gives 0.
         */
        @Override
        public int getCount() {

            if (recommendedTeacherList == null || recommendedTeacherList.size() == 0) {
                return 0;
            }

            // Show at most three teachers
            return Math.min(3, recommendedTeacherList.size());
        }

        @Override
        public Teacher getItem(int position) {
            // This returns null before any list has been set. Otherwise the position is used
            // directly, and ListView only asks for positions below getCount.
            if (recommendedTeacherList == null) {
                return null;
            }
            return recommendedTeacherList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            final Teacher teacher = getItem(position);

            ViewHolder holder;
            // A recycled row is reused only if it carries a ViewHolder tag. Otherwise a new row is
            // inflated, and its child views are looked up once and stored in the tag.
            if (convertView != null && convertView.getTag() instanceof ViewHolder) {
                holder = (ViewHolder) convertView.getTag();
            } else {
                convertView = mLayoutInflater.inflate(R.layout.item_sapuri_recommended, parent, false);
                holder = new ViewHolder();

                holder.teacherNameView = convertView.findViewById(R.id.teacherList_textView_teacherName);
                holder.rateTextView = convertView.findViewById(R.id.teacherList_textView_rate);
                holder.teacherImageView = convertView.findViewById(R.id.teacherList_imageView_thumbnail);
                holder.countryImageView = convertView.findViewById(R.id.teacherList_imageView_country);
                holder.countryNameView = convertView.findViewById(R.id.teacherList_textView_country);
                holder.reserveButton = convertView.findViewById(R.id.reserve_button);
                convertView.setTag(holder);
            }

            // A null item returns the row without binding any teacher data to it.
            if (teacher == null) {
                return convertView;
            }

            holder.teacherNameView.setText(teacher.getName());
            // The rating line reads as the rating followed by the lesson count text in
            // parentheses.
            holder.rateTextView.setText(String.format("%1$s (%2$s)", teacher.getRatingString(mActivity), teacher.getLessonCountText(mActivity)));
            holder.countryNameView.setText(teacher.getResidencyName());

            // Both images go through NetworkHelper's cacheable loader, with img_country_error
            // passed for the flag view and img_no_image_round passed for the icon view.
            NetworkHelper.loadCacheableImage(mActivity, teacher.getResidencyImageUrl(), holder.countryImageView, 0, R.drawable.img_country_error);
            NetworkHelper.loadCacheableImage(mActivity, teacher.getIconImageUrl(), holder.teacherImageView, 10000, 0,
                    R.drawable.img_no_image_round);

            // The listener is set again on every bind, so a recycled row always reports the
            // teacher it currently shows.
            holder.reserveButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (mAdapterCallback != null) {
                        mAdapterCallback.onMethodCallback(teacher);
                    }
                }
            });

            return convertView;
        }

        /**
         * The list is kept by reference, and nothing redraws here; callers follow this with
         * notifyDataSetChanged, as fetch does.
         */
        public void setList(ArrayList<Teacher> recommendedTeacherList) {
            this.recommendedTeacherList = recommendedTeacherList;
        }

    }

    /**
     * Holds a row's child views, so getView does not look them up again for recycled rows.
     */
    protected static class ViewHolder {
        TextView teacherNameView;
        TextView rateTextView;
        ImageView teacherImageView;
        ImageView countryImageView;
        TextView countryNameView;
        View reserveButton;
    }
}
