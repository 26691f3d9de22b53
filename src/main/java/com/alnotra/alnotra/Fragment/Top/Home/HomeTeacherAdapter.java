/*
 * Shows teacher cards with a ranking badge, rating, lesson count, country, a favorite toggle and a
 * live state icon, and polls each card's state from the server. Rows are bound from mTeacherList.
 * When scrolling stops (setRecycler) or on request (changeLampStatus), updateCellStatus asks for
 * the state of the fully visible rows plus one on each side. Each reply updates the Teacher and
 * repaints its icon, found by tag in the attached RecyclerView. A failed status request sets
 * mIsError, which halts polling until the user dismisses the network error dialog. Favorite taps
 * update the Teacher at once and are then reconciled with the server reply.
 */
package com.alnotra.alnotra.Fragment.Top.Home;

import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alnotra.alnotra.Activity.CustomActivity;
import com.alnotra.alnotra.DataManager.UserDataManager;
import com.alnotra.alnotra.Model.Teacher;
import com.alnotra.alnotra.Network.NetworkHelper;
import com.alnotra.alnotra.R;
import com.alnotra.alnotra.Util.DialogUtils;

import java.util.ArrayList;

import org.json.JSONObject;

public class HomeTeacherAdapter extends RecyclerView.Adapter<HomeTeacherAdapter.TeacherViewHolder> {
    /**
     * Receives true when status polling stops after a network error, and false once the error
     * dialog's button is pressed.
     */
    public interface RequestCallbackError {
        void error(boolean isError);
    }

    private CustomActivity mActivity;

    private HomeMainAdapter.HomeCallback mCallback;
    private ArrayList<Teacher> mTeacherList;
    private boolean mIsShowRanking;
    /**
     * While true, no status request is sent. It is set by a failed status request and cleared only
     * from the error dialog's button.
     */
    private boolean mIsError;
    /**
     * Captured in onAttachedToRecyclerView and used to find a state icon by its tag when a status
     * reply arrives.
     */
    private RecyclerView mRecyclerView;

    public RequestCallbackError mRequestCallbackError;


    public HomeTeacherAdapter(CustomActivity activity, boolean showRanking) {
        mActivity = activity;
        mIsShowRanking = showRanking;
    }

    public void setCallback(HomeMainAdapter.HomeCallback callback) {
        mCallback = callback;
    }

    /**
     * Shared by every row. It reads the Teacher from the button's keyed tag and toggles it before
     * the server answers. For example, an unfavorited teacher with count 5 becomes favorited with
     * count 6 and the callback is told, then the request is sent with the new flag.
     */
    private View.OnClickListener mFavoriteButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Teacher teacher = (Teacher) view.getTag(R.string.common_number_none);
            teacher.setFavorite(!teacher.isFavorited());

            teacher.setFavoriteCount(teacher.getFavoriteCount()+(teacher.isFavorited() ? +1:-1));
            if(mCallback != null){
                mCallback.changeFavorite(teacher.getId(),teacher.isFavorited());
            }

            // On success only the flag is taken from the reply's favorited field (missing means
            // false), and the count stays as adjusted. On error the flag flips back and the count
            // is reverted, so 6 returns to 5, and the callback is told again.
            mActivity.getNetworkHelper().updateTeacherFavorite(teacher.getId(), teacher.isFavorited(), new NetworkHelper.NetworkCallback() {
                public void finish(JSONObject response) {
                    boolean favorited = (response.optInt("favorited", 0) == 1);
                    teacher.setFavorite(favorited);
                }

                public void error(String errorCode, String errorMessage) {
                    teacher.setFavorite(!teacher.isFavorited());
                    teacher.setFavoriteCount(teacher.getFavoriteCount()+(teacher.isFavorited() ? +1:-1));
                    if(mCallback != null){
                        mCallback.changeFavorite(teacher.getId(),teacher.isFavorited());
                    }
                }
            });
        }
    };

    /**
     * One-off refresh of the visible rows' state, for use without waiting for a scroll to settle.
     * It does nothing for a non-linear layout manager or when there are no rows.
     */
    public void changeLampStatus(RecyclerView recycler) {
        RecyclerView.LayoutManager layoutManager = recycler.getLayoutManager();
        if (!(layoutManager instanceof LinearLayoutManager) || getItemCount() <= 0) {
            return;
        }

        updateCellStatus((LinearLayoutManager) layoutManager);
    }

    private void updateCellStatus(LinearLayoutManager llm) {
        int startIndex = llm.findFirstCompletelyVisibleItemPosition();
        int endIndex = llm.findLastCompletelyVisibleItemPosition();

        // Widens the range by one row on each side within list bounds. With rows 2 to 4 fully
        // visible in a list of 10, rows 1 to 5 are fetched. With rows 0 to 9 visible, the range
        // stays 0 to 9.
        startIndex = (startIndex - 1 >= 0) ? startIndex - 1 : startIndex;
        endIndex = (endIndex + 1 <= mTeacherList.size() - 1) ? endIndex + 1 : endIndex;

        // When no row is fully visible, the find methods return RecyclerView.NO_POSITION (-1), so
        // the start >= 0 test skips fetching.
        if (!mIsError && startIndex >= 0 && endIndex <= mTeacherList.size() - 1 && mTeacherList.size() >= startIndex) {
            for (int i = startIndex; i <= endIndex; i++) {
                fetchTeacherStatus(mTeacherList.get(i).getId(), i);
            }
        }
    }

    public void setRecycler(RecyclerView recycler) {
        RecyclerView.LayoutManager layoutManager = recycler.getLayoutManager();
        if (!(layoutManager instanceof LinearLayoutManager) || getItemCount() <= 0 || recycler == null) {
            return;
        }

        LinearLayoutManager llm = (LinearLayoutManager) layoutManager;
        // State is refreshed only when scrolling comes to rest, so a fling does not send a request
        // for every row it passes.
        recycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState != RecyclerView.SCROLL_STATE_IDLE) {
                    return;
                }
                updateCellStatus(llm);
            }
        });
    }

    public void setTeacherList(ArrayList<Teacher> list) {
        // A null list makes getItemCount return 0, and an empty one gives a single invisible
        // placeholder row.
        mTeacherList = list;
        notifyDataSetChanged();
    }

    @Override
    public TeacherViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_teacher, parent, false);

        itemView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Reads the Teacher stored as the row's tag in setData. The favorite button
                // handles its own taps separately.
                if(mCallback != null && v.getTag() instanceof Teacher) {
                    Teacher teacher = (Teacher)v.getTag();
                    mCallback.selectTeacher(teacher, v);
                }
            }
        });
        return new TeacherViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(TeacherViewHolder holder, int position) {
        // A position past the list end, which happens only for the placeholder row of an empty
        // list, binds null and is hidden.
        holder.setData((mTeacherList.size() <= position) ? null : mTeacherList.get(position), mFavoriteButtonListener, mActivity, mIsShowRanking, position);
    }

    @Override
    public int getItemCount() {
        if(mTeacherList != null) {
            if(mTeacherList.size() == 0) {
                return 1;
            }

            return mTeacherList.size();
        }
        return 0;
    }

    static class TeacherViewHolder extends RecyclerView.ViewHolder {
        TextView rankingNumTextView;
        ImageView teacherImageView;
        View teacherStateIconView;
        TextView teacherNameView;
        TextView rateTextView;
        TextView lessonCountView;
        TextView countryNameView;
        ImageView countryImageView;
        View favoriteButton;
        TextView favoriteCountView;

        View view;

        TeacherViewHolder(View itemView) {
            super(itemView);
            this.view = itemView;
            rankingNumTextView = itemView.findViewById(R.id.teacherList_text_ranking);
            teacherImageView = view.findViewById(R.id.teacherList_imageView_thumbnail);
            teacherStateIconView = view.findViewById(R.id.teacherList_view_teacherState);
            teacherNameView = view.findViewById(R.id.teacherList_textView_teacherName);
            rateTextView = view.findViewById(R.id.teacherList_textView_rate);
            lessonCountView = view.findViewById(R.id.teacherList_textView_lessonCount);
            countryNameView = view.findViewById(R.id.teacherList_textView_country);
            countryImageView = view.findViewById(R.id.teacherList_imageView_country);
            favoriteButton = view.findViewById(R.id.teacherList_imageView_favorite);
            favoriteCountView = view.findViewById(R.id.teacherList_textView_favoriteCount);
        }

        void setData(Teacher teacher, View.OnClickListener favoriteListener, CustomActivity activity, boolean showRanking, int position) {
            // Set before the null check, so placeholder rows also follow the ranking flag.
            rankingNumTextView.setVisibility(showRanking ? View.VISIBLE : View.GONE);

            if (teacher == null || activity == null) {
                view.setVisibility(View.INVISIBLE);
            } else {
                view.setVisibility(View.VISIBLE);

                // Ranks 1 to 3 each get their own badge background, and any higher rank shares
                // one. A ranking of 0 or less leaves the badge text and background untouched.
                if(teacher.getRanking() > 0) {
                    rankingNumTextView.setText(activity.getString(R.string.common_number_int, teacher.getRanking()));

                    if(teacher.getRanking() == 1) {
                        rankingNumTextView.setBackgroundResource(R.drawable.bg_ranking_rank_1);
                    } else if(teacher.getRanking() == 2) {
                        rankingNumTextView.setBackgroundResource(R.drawable.bg_ranking_rank_2);
                    } else if(teacher.getRanking() == 3) {
                        rankingNumTextView.setBackgroundResource(R.drawable.bg_ranking_rank_3);
                    } else {
                        rankingNumTextView.setBackgroundResource(R.drawable.bg_ranking_other);
                    }
                }

                teacherNameView.setText(teacher.getName());
                rateTextView.setText(teacher.getRatingString(activity));
                lessonCountView.setText(teacher.getLessonCountText(activity));

                // Tagging the state icon with the teacher ID lets updateTeacherStatus find it with
                // findViewWithTag and repaint it without rebinding the row.
                teacherStateIconView.setTag(teacher.getId());
                teacherStateIconView.setBackgroundResource(teacher.getStateIconResId());

                favoriteButton.setSelected(teacher.isFavorited(true));
                favoriteButton.setVisibility(NetworkHelper.isUserLoggedIn() ? View.VISIBLE : View.GONE);

                // Cleared first so a recycled view does not show the previous teacher's photo
                // while the new one loads.
                teacherImageView.setImageDrawable(null);
                NetworkHelper.loadCacheableImage(activity, teacher.getIconImageUrl(), teacherImageView, 0, 0, R.drawable.img_no_image);

                showCountryView(teacher, countryNameView, countryImageView, activity);

                view.setTag(teacher);

                // The unkeyed tag is a descriptive string. The Teacher itself is stored under a
                // resource-ID key, which is what the shared favorite listener reads.
                favoriteButton.setTag("teacher_" + teacher.getId() + "_favorite_" + teacher.isFavorited());
                favoriteButton.setTag(R.string.common_number_none, teacher);
                favoriteButton.setOnClickListener(favoriteListener);

                favoriteCountView.setText(activity.getString(R.string.common_number_int, teacher.getFavoriteCount()));
            }
        }

        private void showCountryView(Teacher teacher, TextView textView, ImageView imageView, CustomActivity activity){

            // Both the flag URL and the country name are required. Otherwise the text comes from
            // the common_number_none string and a fixed error flag image is shown.
            if (teacher.getNationalityImageUrl() != null && teacher.getCountryName() != null) {
                textView.setText(teacher.getCountryName());
                NetworkHelper.loadCacheableImage(activity, teacher.getNationalityImageUrl(), imageView,0, R.drawable.img_country_error, R.drawable.img_country_error);
            } else {
                textView.setText(R.string.common_number_none);
                imageView.setImageResource(R.drawable.img_country_error);
            }
        }
    }

    /**
     * position is the list index when the request is sent. The reply is applied to that index,
     * checked only against the list size at that time.
     */
    private void fetchTeacherStatus(int teacherId, final int position) {
        if (mActivity == null || mActivity.getNetworkHelper() == null) {
            return;
        }
        if (mTeacherList == null || mIsError) {
            return;
        }
        mActivity.getNetworkHelper().requestTeacherStatus(teacherId, new NetworkHelper.NetworkCallback() {
            public void finish(JSONObject object) {
                String response = object.optString("response");
                updateTeacherStatus(response, position);
            }

            public void error(String code, String message) {
                // Stops further polling at once, so the other rows in the same batch that fail do
                // not each trigger another request later.
                mIsError = true;

                // Notify the error listener
                if (mRequestCallbackError != null) {
                    mRequestCallbackError.error(true);
                }

                DialogUtils.showNetworkErrorDialog(mActivity, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Dismissing the dialog re-enables polling, but nothing is fetched until
                        // the next scroll stop or changeLampStatus call.
                        mIsError = false;

                        if (mRequestCallbackError != null) {
                            mRequestCallbackError.error(false);
                        }
                    }
                });
            }
        });
    }

    private void updateTeacherStatus(String status, int page) {
        // Ignores replies for an index that no longer exists, for example after the list was
        // replaced by a shorter one.
        if (mTeacherList == null || mTeacherList.size() == 0 || mTeacherList.size() <= page) {
            return;
        }

        int num = -1;
        // The strings "0" to "3" map to OFFLINE, STANDBY, PREPARING and LESSON. Any other value
        // leaves num at -1 and falls to the default branch.
        switch (status) {
            case "0":
                num = 0;
                break;
            case "1":
                num = 1;
                break;
            case "2":
                num = 2;
                break;
            case "3":
                num = 3;
                break;
        }

        switch (num) {
            case 0:
                mTeacherList.get(page).setState(Teacher.State.OFFLINE);
                break;
            case 1:
                mTeacherList.get(page).setState(Teacher.State.STANDBY);
                break;
            case 2:
                mTeacherList.get(page).setState(Teacher.State.PREPARING);
                break;
            case 3:
                mTeacherList.get(page).setState(Teacher.State.LESSON);
                break;
            default:
                // A non-empty string is read as an integer from its third character on and
                // compared with the logged-in user's ID. A match gives STANDBY, and a mismatch or
                // no user gives LESSON. An empty string leaves the state unchanged.
                if (status.length() > 0) {
                    if (UserDataManager.getInstance().getUser() != null && UserDataManager.getInstance().getUser().getUserId() == Integer.parseInt(status.substring(2))) {
                        mTeacherList.get(page).setState(Teacher.State.STANDBY);
                    } else {
                        mTeacherList.get(page).setState(Teacher.State.LESSON);
                    }
                }
        }

        // Repaints only the state icon of the row currently on screen. If that row is not laid
        // out, the new state appears at its next bind.
        if (mRecyclerView != null) {
            View teacherView = mRecyclerView.findViewWithTag(mTeacherList.get(page).getId());
            if (teacherView != null) {
                teacherView.setBackgroundResource(mTeacherList.get(page).getStateIconResId());
            }
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        mRecyclerView = recyclerView;
    }
}
