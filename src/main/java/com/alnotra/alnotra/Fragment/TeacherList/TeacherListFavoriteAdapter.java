/*
 * Draws each teacher as a favorites-style row and lets the user toggle a favorite in place.
 * getTeacherView fills a holder-backed row with names, rating, coin range, lesson count, state
 * icon, country and thumbnail, and shows the favorite button only for logged-in users and
 * non-counselor teachers. A tap flips the teacher's favorite flag and count, the liked-teacher set
 * in UserDataManager and the button state together, then sends the change through the inherited
 * mNetworkHelper. An error runs the same steps again to undo them, while success takes the
 * server's favorited value.
 */
package com.alnotra.alnotra.Fragment.TeacherList;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alnotra.alnotra.DataManager.UserDataManager;
import com.alnotra.alnotra.Model.Teacher;
import com.alnotra.alnotra.Network.NetworkHelper;
import com.alnotra.alnotra.R;

import org.json.JSONObject;

public class TeacherListFavoriteAdapter extends TeacherListTopAdapter {

    public TeacherListFavoriteAdapter(Activity a) {
        super(a);
    }

    @Override
    protected View getTeacherView(final int position, View convertView, ViewGroup parent, final Teacher teacher) {
        final ViewHolder holder;
        // A row is reused only when its tag is this holder type, so rows built with another holder
        // type are never rebound here.
        if (convertView == null || !(convertView.getTag() instanceof ViewHolder)) {
            convertView = mLayoutInflater.inflate(R.layout.list_teacher_favorite, parent, false);
            holder = new ViewHolder();
            holder.teacherNameView = convertView.findViewById(R.id.teacherList_textView_teacherName);
            holder.teacherNameSubView = convertView.findViewById(R.id.teacherList_textView_teacherNameSub);
            holder.rateTextView = convertView.findViewById(R.id.teacherList_textView_rate);
            holder.lessonCountView = convertView.findViewById(R.id.teacherList_textView_lessonCount);
            holder.coinView = convertView.findViewById(R.id.teacherList_textView_coin);
            holder.favButton = convertView.findViewById(R.id.teacherList_imageView_favorite);
            holder.teacherImageView = convertView.findViewById(R.id.teacherList_imageView_thumbnail);
            holder.teacherStateIconView = convertView.findViewById(R.id.teacherList_view_teacherState);
            holder.countryImageView = convertView.findViewById(R.id.teacherList_imageView_country);
            holder.countryNameView = convertView.findViewById(R.id.teacherList_textView_country);

            convertView.setTag(holder);

        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        holder.teacherNameView.setText(teacher.getEnglishName());
        holder.teacherNameSubView.setText(mActivity.getString(R.string.teacherSearch_cell_name, teacher.getTranslateName(), teacher.getAge()));
        holder.rateTextView.setText(teacher.getRatingString(mActivity));
        // The range form is set first and equal ends replace it with one number, so 5 to 5 shows 5
        // while 3 to 8 keeps the range.
        holder.coinView.setText(mActivity.getString(R.string.teacherSearch_cell_coin,
                teacher.getMinCoin(),
                teacher.getMaxCoin()));
        if (teacher.getMinCoin() == teacher.getMaxCoin()) {
            holder.coinView.setText(mActivity.getString(R.string.common_number_int, teacher.getMaxCoin()));
        }
        holder.lessonCountView.setText(teacher.getLessonCountText(mActivity));
        // Counselors show neither the state icon nor the favorite button.
        holder.teacherStateIconView.setVisibility(teacher.isCounselor() ? View.GONE : View.VISIBLE);
        holder.teacherStateIconView.setBackgroundResource(teacher.getStateIconResId());
        holder.favButton.setVisibility(NetworkHelper.isUserLoggedIn() && !teacher.isCounselor() ? View.VISIBLE : View.GONE);
        holder.favButton.setSelected(teacher.isFavorited(true));
        // The tag text records the id and favorite state at bind time, so teacher 12 not favorited
        // gives teacher_12_favorite_false.
        holder.favButton.setTag("teacher_" + teacher.getId() + "_favorite_" + teacher.isFavorited());
        // Replaced on every bind so a recycled row toggles its current teacher.
        holder.favButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Applied locally before the request: a teacher with 7 favorites and no favorite
                // flag becomes favorited with 8.
                teacher.setFavorite(!teacher.isFavorited());
                teacher.setFavoriteCount(teacher.getFavoriteCount() + (teacher.isFavorited() ? 1 : -1));
                if (teacher.isFavorited()) {
                    UserDataManager.getInstance().addLikeTeacher(teacher.getId());
                } else {
                    UserDataManager.getInstance().removeLikeTeacher(teacher.getId());
                }
                holder.favButton.setSelected(teacher.isFavorited());
                mNetworkHelper.updateTeacherFavorite(teacher.getId(), teacher.isFavorited(), new NetworkHelper.NetworkCallback() {
                    @Override
                    public void finish(JSONObject json) {
                        // Success takes the server's favorited value, 1 meaning true and a missing
                        // key false; the count and the button keep what the tap set.
                        boolean favorite = json.optInt("favorited", 0) == 1;
                        teacher.setFavorite(favorite);
                    }

                    @Override
                    public void error(String code, String message) {
                        // Failure runs the tap's steps again: the flag flips back, the count moves
                        // back (8 to 7 in the example above), the like set is restored and the
                        // button follows.
                        teacher.setFavorite(!teacher.isFavorited());
                        teacher.setFavoriteCount(teacher.getFavoriteCount() + (teacher.isFavorited() ? 1 : -1));
                        if (teacher.isFavorited()) {
                            UserDataManager.getInstance().addLikeTeacher(teacher.getId());
                        } else {
                            UserDataManager.getInstance().removeLikeTeacher(teacher.getId());
                        }
                        holder.favButton.setSelected(teacher.isFavorited());
                    }
                });
            }
        });
        // Coin text is hidden for users that isSapuriUser reports true.
        holder.coinView.setVisibility(UserDataManager.getInstance().isSapuriUser() ? View.GONE : View.VISIBLE);
        // Set right before showCountryView, which writes only while this tag matches the teacher's
        // nationality id.
        holder.countryNameView.setTag(teacher.getNationalityId());
        showCountryView(teacher, holder.countryNameView, holder.countryImageView);

        NetworkHelper.loadCacheableImage(mActivity, teacher.getIconImageUrl(), holder.teacherImageView, 10000, 0, R.drawable.img_no_image_round);

        return convertView;
    }

    /**
     * Same placeholder rules as the base adapter's version, but each write happens only when the
     * name view's tag equals the teacher's nationality id.
     */
    private void showCountryView(Teacher teacher, TextView countryNameView, ImageView countryImageView) {
        if ((teacher.getNationalityImageUrl() == null) ||
                teacher.getCountryName() == null) {
            if ((Integer)countryNameView.getTag() == teacher.getNationalityId()) {
                countryNameView.setText(R.string.common_number_none);
                countryImageView.setImageResource(R.drawable.img_country_error);
            }
        } else {
            if ((Integer)countryNameView.getTag() == teacher.getNationalityId()) {
                countryNameView.setText(teacher.getCountryName());
                NetworkHelper.loadCacheableImage(mActivity, teacher.getNationalityImageUrl(), countryImageView, 0, R.drawable.img_country_error);
            }
        }
    }
}
