/*
 * Fills a ListView with a header row, teacher rows and a footer row. Each teacher row shows name,
 * rating, coin range, lesson count, nationality, a translatable message, a favorite toggle and an
 * optional embedded YouTube video. getView picks the row kind and hands teacher rows to
 * getTeacherView, which reuses a ViewHolder kept in the row's tag; avatar teachers take the
 * shorter getCharacterView path. Live status is pulled separately: onScrollStateChange calls
 * fetchTeacherStatus for the visible range, and updateTeacherStatus writes the new state into
 * mTeacherList and repaints the status icon found by its tag in the ListView from
 * setAdapterViewList. At most one embedded player fragment is tracked in mYoutubeFragment, and
 * setFragmentManager must be called before videos can be embedded.
 */
package com.alnotra.alnotra.Fragment.TeacherList;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragmentX;
import com.alnotra.alnotra.Activity.Popup.VideoPopupActivity;
import com.alnotra.alnotra.DataManager.UserDataManager;
import com.alnotra.alnotra.Fragment.TeacherList.SearchOption.SearchOption;
import com.alnotra.alnotra.Model.Teacher;
import com.alnotra.alnotra.Network.NetworkHelper;
import com.alnotra.alnotra.R;
import com.alnotra.alnotra.Util.AppUtils;
import com.alnotra.alnotra.Util.DialogUtils;
import com.alnotra.alnotra.Util.TextUtils;

import org.json.JSONObject;

/**
 * 前面用講師一覧のデータソース
 */

public class TeacherListTopAdapter extends TeacherListAdapter {

    /**
     * Searched with findViewWithTag in updateTeacherStatus to repaint a status icon; while it is
     * null, status changes reach only the data.
     */
    private ListView mListView;
    /**
     * Told true when a status request fails and false when the user dismisses the resulting error
     * dialog; may stay null.
     */
    public RequestCallbackError mCallbackError;
    /**
     * Set by a failed status request and cleared when the error dialog is dismissed; while it is
     * set, fetchTeacherStatus and onScrollStateChange start no new requests.
     */
    private boolean mIsError;

    public interface RequestCallbackError {
        void error(boolean isError);
    }

    /**
     * Layout inflated for the header row by getHeaderView; setHeaderId replaces it.
     */
    private int mHeaderId = R.layout.list_teacher_header;

    /**
     * Needed to attach the embedded player; while it is null, tapping play on a device that can
     * embed creates and initializes a player fragment but never adds it.
     */
    private FragmentManager mFragmentManager;

    // 現在表示中の動画フラグメント
    private YouTubePlayerSupportFragmentX mYoutubeFragment;

    // 動画埋め込み再生対応しているか？
    private boolean mCanPlayVideo = true;
    /**
     * While true, getTeacherView commits no fragment transaction, neither the add on play nor the
     * removal of the current player during a rebind.
     */
    private boolean mIsPaused = false;

    public interface Callback {
        SearchOption getSearchOption();
    }

    private Callback mCallback;

    /**
     * Gates every fragment transaction made in getTeacherView.
     */
    public void setIsPaused(boolean isPaused) {
        mIsPaused = isPaused;
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    public void setHeaderId(int headerId) {
        mHeaderId = headerId;
    }

    @Override
    public boolean isShowStateIcon() {
        return false;
    }

    @Override
    public boolean isShowHeader() {
        return true;
    }

    /**
     * Embedding support is read here and again on every getView call, so a change while the list
     * is shown takes effect at the next row bind.
     */
    public TeacherListTopAdapter(Activity activity) {
        super(activity);
        mCanPlayVideo = AppUtils.canPlayVideo(activity);
    }

    public void setFragmentManager(FragmentManager fragmentManager){
        mFragmentManager = fragmentManager;
    }


    // データが入った時と、データが更新された時にViewをどう表現するのか
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        mCanPlayVideo = AppUtils.canPlayVideo(mActivity);
        // View type 2 is the header and 1 the footer; any other type is a teacher row backed by
        // getItem(position).
        int viewType = getItemViewType(position);
        if (viewType == 2) {
            // ヘッダーを表示
            return getHeaderView(convertView, parent);
        } else if (viewType == 1) {
            return getFooterView(convertView, parent);
        }
        return getTeacherView(position, convertView, parent, getItem(position));
    }

    /**
     * Reuses convertView only when its tag is a ViewHolder, since a recycled header view carries
     * no tag. Visibility of every teacher-only widget is reset before the avatar branch, so a row
     * recycled from an avatar shows them again. Regular teachers then get their text and their
     * favorite, translate and play handlers rebound on each call, because those closures capture
     * this row's Teacher.
     */
    @Override
    protected View getTeacherView(final int position, View convertView, ViewGroup parent, final Teacher teacher) {
        ViewHolder holder;

        if (convertView != null && convertView.getTag() instanceof ViewHolder) {
            holder = (ViewHolder) convertView.getTag();
        } else {
            convertView = mLayoutInflater.inflate(R.layout.list_teacher, parent, false);
            holder = new ViewHolder();
            holder.teacherNameView = convertView.findViewById(R.id.teacherList_textView_teacherName);
            holder.teacherNameSubView = convertView.findViewById(R.id.teacherList_textView_teacherNameSub);
            holder.rateTextView = convertView.findViewById(R.id.teacherList_textView_rate);
            holder.lessonCountView = convertView.findViewById(R.id.teacherList_textView_lessonCount);
            holder.coinView = convertView.findViewById(R.id.teacherList_textView_coin);
            holder.favButton = convertView.findViewById(R.id.teacherList_imageView_favorite);
            holder.messageView = convertView.findViewById(R.id.teacherList_textView_message);
            holder.translateButton = convertView.findViewById(R.id.teacherList_button_translate);
            holder.discountView = convertView.findViewById(R.id.teacherList_textView_discount);
            holder.teacherImageView = convertView.findViewById(R.id.teacherList_imageView_thumbnail);
            holder.teacherStateIconView = convertView.findViewById(R.id.teacherList_view_teacherState);
            holder.countryImageView = convertView.findViewById(R.id.teacherList_imageView_country);
            holder.countryNameView = convertView.findViewById(R.id.teacherList_textView_country);
            holder.videoContainer = convertView.findViewById(R.id.container_video);
            holder.playButton = convertView.findViewById(R.id.teacherList_button_play);
            holder.noVideoView = convertView.findViewById(R.id.teacherList_view_no_video);
            // Each inflated row gets its own container id, because FragmentTransaction.add places
            // the player by container id and the layout id would be shared by every row.
            holder.videoContainer.setId(View.generateViewId());

            // ステータス更新のため
            holder.teacherStateIconView.setTag(teacher.isAvatar() ? teacher.getAvatarChildId() : teacher.getId());
            convertView.setTag(holder);
        }

        // The coin price is hidden for avatars and whenever isSapuriUser is true.
        if (teacher.isAvatar() || UserDataManager.getInstance().isSapuriUser()) {
            holder.coinView.setVisibility(View.GONE);
        } else {
            holder.coinView.setVisibility(View.VISIBLE);
        }

        holder.countryImageView.setVisibility(teacher.isAvatar() ? View.GONE:View.VISIBLE);
        holder.countryNameView.setVisibility(teacher.isAvatar() ? View.GONE:View.VISIBLE);
        holder.discountView.setVisibility(teacher.isAvatar() ? View.GONE:View.VISIBLE);
        holder.favButton.setVisibility(teacher.isAvatar() ? View.GONE:View.VISIBLE);
        holder.lessonCountView.setVisibility(teacher.isAvatar() ? View.GONE:View.VISIBLE);
        holder.noVideoView.setVisibility(teacher.isAvatar() ? View.GONE:View.VISIBLE);
        holder.playButton.setVisibility(teacher.isAvatar() ? View.GONE:View.VISIBLE);
        holder.rateTextView.setVisibility(teacher.isAvatar() ? View.GONE:View.VISIBLE);
        holder.teacherNameSubView.setVisibility(teacher.isAvatar() ? View.GONE:View.VISIBLE);
        holder.translateButton.setVisibility(teacher.isAvatar() ? View.GONE:View.VISIBLE);

        // Avatars skip everything below: no favorite, translate or play handlers are bound for
        // them, and their status tag comes from getAvatarChildId.
        if (teacher.isAvatar()) {
            getCharacterView(holder, teacher);
            return convertView;
        }
        
        holder.teacherNameView.setText(teacher.getEnglishName());
        holder.teacherNameSubView.setText(mActivity.getString(R.string.teacherSearch_cell_name, teacher.getTranslateName(), teacher.getAge()));
        String rateText = teacher.getRatingString(mActivity);
        holder.rateTextView.setText(rateText);
        // Shows a min-to-max coin range; when both ends are equal, for example 100 and 100, the
        // single-number string replaces the range.
        holder.coinView.setText(mActivity.getString(R.string.teacherSearch_cell_coin, teacher.getMinCoin(), teacher.getMaxCoin()));
        if (teacher.getMinCoin() == teacher.getMaxCoin()) {
            holder.coinView.setText(mActivity.getString(R.string.common_number_int, teacher.getMaxCoin()));
        }
        holder.lessonCountView.setText(teacher.getLessonCountText(mActivity));
        // Counselors never show a status icon.
        holder.teacherStateIconView.setVisibility(teacher.isCounselor() ? View.GONE : View.VISIBLE);
        holder.teacherStateIconView.setBackgroundResource(teacher.getStateIconResId());

        holder.teacherStateIconView.setTag(teacher.isAvatar() ? teacher.getAvatarChildId() : teacher.getId());

        // Overrides the visibility set above: the favorite button appears only for a logged-in
        // user and never for a counselor.
        holder.favButton.setVisibility(
                NetworkHelper.isUserLoggedIn() && !teacher.isCounselor() ? View.VISIBLE : View.GONE);
        holder.favButton.setSelected(teacher.isFavorited(true));
        // The tag encodes id and current state, for example "teacher_12_favorite_true".
        holder.favButton.setTag("teacher_" + teacher.getId() + "_favorite_" + teacher.isFavorited());
        final ViewHolder finalHolder = holder;
        // Optimistic toggle: the flag, the count, the liked-teacher set in UserDataManager and the
        // button state all change at once, and then the new state is sent. On success the flag is
        // overwritten with the server's favorited value and the count is left as it is; on error
        // the same toggle runs again to undo everything.
        holder.favButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // お気に入りクリック
                teacher.setFavorite(!teacher.isFavorited());
                teacher.setFavoriteCount(teacher.getFavoriteCount() + (teacher.isFavorited() ? 1 : -1));
                if (teacher.isFavorited()) {
                    UserDataManager.getInstance().addLikeTeacher(teacher.getId());
                } else {
                    UserDataManager.getInstance().removeLikeTeacher(teacher.getId());
                }
                finalHolder.favButton.setSelected(teacher.isFavorited());
                mNetworkHelper.updateTeacherFavorite(teacher.getId(), teacher.isFavorited(), new NetworkHelper.NetworkCallback() {
                    @Override
                    public void finish(JSONObject result) {
                        // A missing "favorited" key defaults to 0, so it reads as not favorited.
                        boolean favorited = result.optInt("favorited", 0) == 1;
                        teacher.setFavorite(favorited);
                    }

                    @Override
                    public void error(String errorText, String errorCode) {
                        // Undoes the optimistic change: a tap that went from false to true with
                        // the count rising from 5 to 6 returns to false and 5.
                        teacher.setFavorite(!teacher.isFavorited());
                        teacher.setFavoriteCount(teacher.getFavoriteCount() + (teacher.isFavorited() ? 1 : -1));
                        if (teacher.isFavorited()) {
                            UserDataManager.getInstance().addLikeTeacher(teacher.getId());
                        } else {
                            UserDataManager.getInstance().removeLikeTeacher(teacher.getId());
                        }
                        finalHolder.favButton.setSelected(teacher.isFavorited());
                    }
                });

            }
        });

        // 国旗
        holder.countryNameView.setTag(teacher.getNationalityId());
        showCountryView(teacher, holder.countryNameView, holder.countryImageView);

        // メッセージ
        holder.messageView.setText(teacher.isShowingTranslateMessage() ? teacher.getTranslateMessage() : teacher.getMessage());

        // 翻訳ボタン
        holder.translateButton.setText(teacher.isShowingTranslateMessage() ? R.string.common_show_original : R.string.common_translate);
        final ViewHolder finalHolder1 = holder;
        // Switches between the original and the translated message and stores the choice on the
        // Teacher; the button label always names the other option.
        holder.translateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 翻訳ボタンをクリック
                if (!teacher.isShowingTranslateMessage()) {
                    finalHolder1.messageView.setText(teacher.getTranslateMessage());
                    teacher.setIsShowingTranslateMessage(true);
                    finalHolder1.translateButton.setText(R.string.common_show_original);
                } else {
                    finalHolder1.messageView.setText(teacher.getMessage());
                    teacher.setIsShowingTranslateMessage(false);
                    finalHolder1.translateButton.setText(R.string.common_translate);
                }
            }
        });
        final ViewHolder finalHolder2 = holder;
        // Cleared before loading, so a recycled row does not show the previous teacher's icon
        // while the new one loads.
        holder.teacherImageView.setImageDrawable(null);
        NetworkHelper.loadCacheableImage(mActivity, teacher.getIconImageUrl(), holder.teacherImageView, 0, 0, R.drawable.img_no_image);
        // Without a video a tap does nothing. With embedding, each tap creates and initializes a
        // new player fragment and adds it to this row's container, replacing the one tracked
        // before. Without embedding, VideoPopupActivity plays the video by its YouTube tag.
        holder.playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (teacher.hasVideo()) {
                    // アプリ内再生
                    if (mCanPlayVideo) {
                        // 動画クリック
                        finalHolder2.youTubeFragment = new YouTubePlayerSupportFragmentX();
                        // Initialization reports back through the listener: on success it sets the
                        // minimal style, attaches the playback listener and loads the teacher's
                        // video; a failure is ignored.
                        finalHolder2.youTubeFragment.initialize(TextUtils.decodeBase64("QUl6YVN5QVlNdVJDaFVFcUQ4X0RMOTdiUFFzWU1MNExJUjY4V0JF"), new YouTubePlayer.OnInitializedListener() {
                            @Override
                            public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer youTubePlayer, boolean wasRestored) {
                                finalHolder2.youTubePlayer = youTubePlayer;
                                finalHolder2.youTubePlayer.setPlayerStyle(YouTubePlayer.PlayerStyle.MINIMAL);
                                finalHolder2.youTubePlayer.setPlaybackEventListener(new YouTubePlayer.PlaybackEventListener() {
                                    // A one-element array lets the lazily created Handler be
                                    // assigned from inside the anonymous listener. The runnable
                                    // pauses and seeks to zero, swallowing an
                                    // IllegalStateException from the player.
                                    final Handler[] handler = new Handler[1];
                                    final Runnable runnable = new Runnable() {
                                        @Override
                                        public void run() {
                                            if (finalHolder2 != null && finalHolder2.youTubeFragment != null) {
                                                try {
                                                    finalHolder2.youTubePlayer.pause();
                                                    finalHolder2.youTubePlayer.seekToMillis(0);
                                                } catch (IllegalStateException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                    };

                                    @Override
                                    public void onPlaying() {
                                        // 再生されました
                                        if (handler[0] == null) {
                                            // Created on the first onPlaying and kept, so that
                                            // removeCallbacks can cancel the rewind posted
                                            // earlier.
                                            handler[0] = new Handler();
                                        }
                                        // Schedules a pause and rewind to 0 about half a second
                                        // before the end, so the player stops on its first frame.
                                        // For example, a duration of 60000 ms at position 12000 ms
                                        // gives a delay of 60000 - 12000 - 500 = 47500 ms. Each
                                        // onPlaying call drops the pending rewind and posts again.
                                        handler[0].removeCallbacks(runnable);
                                        handler[0].postDelayed(runnable, finalHolder2.youTubePlayer.getDurationMillis() - finalHolder2.youTubePlayer.getCurrentTimeMillis() - 500);
                                    }

                                    @Override
                                    public void onPaused() {
                                        // ポーズしました
                                        if (handler != null && handler.length > 0 && handler[0] != null) {
                                            handler[0].removeCallbacks(runnable);
                                        }
                                    }

                                    @Override
                                    public void onStopped() {
                                        // ストップしました
                                    }

                                    @Override
                                    public void onBuffering(boolean b) {
                                        // バッファーが開始/終了しました
                                    }

                                    @Override
                                    public void onSeekTo(int i) {
                                        // 要求をシークしました
                                    }
                                });
                                finalHolder2.youTubePlayer.loadVideo(teacher.getYoutubeTag());
                            }

                            @Override
                            public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult youTubeInitializationResult) {
                            }
                        });
                        // 動画表示
                        if (mFragmentManager != null && !mIsPaused) {
                            FragmentTransaction trans = mFragmentManager.beginTransaction();

                            // Removing the tracked fragment in the same transaction keeps at most
                            // one embedded player attached through this adapter.
                            if (mYoutubeFragment != null) {
                                trans.remove(mYoutubeFragment);
                            }
                            trans.add(finalHolder2.videoContainer.getId(), finalHolder2.youTubeFragment);
                            trans.commit();

                            mYoutubeFragment = finalHolder2.youTubeFragment;
                        }
                    } else {
                        // ポップアップ画面で再生させる
                        Intent intent = VideoPopupActivity.createIntent(mActivity, teacher.getYoutubeTag(), false);
                        mActivity.startActivity(intent);
                    }
                }
            }
        });
        // hasVideo chooses between the play button and the no-video placeholder.
        holder.playButton.setVisibility(teacher.hasVideo() ? View.VISIBLE : View.GONE);
        holder.noVideoView.setVisibility(teacher.hasVideo() ? View.GONE : View.VISIBLE);

        // Any teacher-row bind tears down the current player, not only a rebind of its own row;
        // scrolling that binds a new row removes a playing video.
        if (mYoutubeFragment != null && mFragmentManager != null && !mIsPaused) {
            FragmentTransaction trans = mFragmentManager.beginTransaction();
            trans.remove(mYoutubeFragment);
            trans.commit();
            mYoutubeFragment = null;
        }


        //サプリ初級者は表示しない
        if (UserDataManager.getInstance().isSapuriUser()) {
            holder.discountView.setVisibility(View.GONE);
        } else {
            holder.discountView.setVisibility(View.VISIBLE);
            if (teacher.isCallanDiscount()) {
                holder.discountView.setText(R.string.teacherSearch_feature_callan_discount);
            } else if (teacher.isBeginner()) {
                holder.discountView.setText(R.string.teacherSearch_feature_reservation_free);
            } else {
                holder.discountView.setVisibility(View.GONE);
            }
        }

        return convertView;
    }

    /**
     * Writes only when the name view's tag equals the teacher's nationality id. When both the flag
     * URL and the country name are present, it sets the name and loads the flag with
     * img_country_error passed as the fallback image. Otherwise it shows the "none" text with the
     * error flag. The tag must hold an Integer: the int cast throws on null or on any other type.
     */
    private void showCountryView(Teacher teacher, final TextView countryNameView, final ImageView countryImageView) {
        if (teacher.getNationalityImageUrl() != null && teacher.getCountryName() != null) {
            if ((int)countryNameView.getTag() == teacher.getNationalityId()) {
                //選択した国籍の情報と合っている場合のみ表示(単数)
                countryNameView.setText(teacher.getCountryName());
                NetworkHelper.loadCacheableImage(mActivity, teacher.getNationalityImageUrl(), countryImageView,
                                    0, R.drawable.img_country_error, R.drawable.img_country_error);
            }
        } else {
            if ((int)countryNameView.getTag() == teacher.getNationalityId()) {
                countryNameView.setText(R.string.common_number_none);
                countryImageView.setImageResource(R.drawable.img_country_error);
            }
        }
    }

    @Override
    public View getHeaderView(View convertView, ViewGroup parent) {
        // Inflates a new header on every call and ignores convertView, so the header never carries
        // a ViewHolder tag.
        return mLayoutInflater.inflate(mHeaderId, parent, false);
    }

    /**
     * Binds an avatar row: a fixed description replaces the teacher message, the status tag comes
     * from getAvatarChildId, and the icon loads the same way as for regular teachers.
     */
    public void getCharacterView(ViewHolder holder, Teacher teacher) {
        holder.messageView.setText(R.string.avatar_description);
        holder.teacherStateIconView.setTag(teacher.isAvatar() ? teacher.getAvatarChildId() : teacher.getId());

        holder.teacherStateIconView.setVisibility(teacher.isCounselor() ? View.GONE : View.VISIBLE);
        holder.teacherStateIconView.setBackgroundResource(teacher.getStateIconResId());

        holder.teacherNameView.setText(teacher.getEnglishName());
        holder.teacherImageView.setImageDrawable(null);
        NetworkHelper.loadCacheableImage(mActivity, teacher.getIconImageUrl(), holder.teacherImageView, 0, 0, R.drawable.img_no_image);
    }


    /**
     * Widget references cached in each row's tag. The YouTube fields are per row, so a row's play
     * handler and rewind runnable share one player.
     */
    protected static class ViewHolder {
        TextView teacherNameView;
        TextView teacherNameSubView;
        TextView rateTextView;
        TextView lessonCountView;
        TextView coinView;
        TextView messageView;
        TextView translateButton;
        ImageView teacherImageView;
        ImageView countryImageView;
        TextView countryNameView;
        View teacherStateIconView;
        TextView discountView;
        View favButton;
        public YouTubePlayerSupportFragmentX youTubeFragment;
        public YouTubePlayer youTubePlayer;
        public View playButton;
        public View noVideoView;
        public View videoContainer;
    }

    /**
     * identifier must match the status-icon tag, and position is the mTeacherList index to update.
     * On error it sets mIsError, notifies mCallbackError and shows a network error dialog whose
     * button clears both.
     */
    public void fetchTeacherStatus(int identifier, int position) {

        if (mIsError) {
            return;
        }

        mNetworkHelper.requestTeacherStatus(identifier, new NetworkHelper.NetworkCallback() {
            @Override
            public void finish(JSONObject result) {
                // A missing "response" key gives an empty string, which updateTeacherStatus treats
                // as no state change.
                String status = result.optString("response");
                updateTeacherStatus(status, position);
            }

            @Override
            public void error(String errorText, String errorCode) {
                mIsError = true;
                if(mCallbackError != null) {
                    mCallbackError.error(true);
                }

                DialogUtils.showNetworkErrorDialog(mActivity,  new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mIsError = false;
                        if(mCallbackError != null) {
                            mCallbackError.error(false);
                        }
                    }
                });
            }
        });
    }

    /**
     * "0" to "3" map to OFFLINE, STANDBY, PREPARING and LESSON. Any other non-empty text is parsed
     * as a user id from its third character on. For "ab42", if the logged-in user's id is 42 the
     * teacher is set to STANDBY, and otherwise to LESSON. A remainder that is not a number throws
     * NumberFormatException.
     */
    private void updateTeacherStatus(String result, int position) {
        // Only the index range is checked, so with 10 teachers a position of 10 changes nothing,
        // and the reply applies to whichever teacher sits at that index when it arrives.
        if (mTeacherList == null || mTeacherList.size() == 0 || mTeacherList.size() <= position) {
            return;
        }

        // -1 sends every text outside "0" to "3" to the default branch.
        int type = -1;

        switch (result) {
            case "0":
                type = 0;
                break;
            case "1":
                type = 1;
                break;
            case "2":
                type = 2;
                break;
            case "3":
                type = 3;
                break;
        }
        switch (type) {
            case 0:
                mTeacherList.get(position).setState(Teacher.State.OFFLINE);
                break;
            case 1:
                mTeacherList.get(position).setState(Teacher.State.STANDBY);
                break;
            case 2:
                mTeacherList.get(position).setState(Teacher.State.PREPARING);
                break;
            case 3:
                mTeacherList.get(position).setState(Teacher.State.LESSON);
                break;
            default:
                if (result.length() > 0) {
                    // With no logged-in user the teacher is always set to LESSON.
                    if (UserDataManager.getInstance().getUser() != null && UserDataManager.getInstance().getUser().getUserId() == Integer.parseInt(result.substring(2))) {
                        mTeacherList.get(position).setState(Teacher.State.STANDBY);
                    } else {
                        mTeacherList.get(position).setState(Teacher.State.LESSON);
                    }
                }
                break;
        }

        // The icon is found by the tag that getTeacherView and getCharacterView put on the status
        // view; when that row is off screen, findViewWithTag returns null and the new state shows
        // at the next bind.
        if (mListView != null) {
            int tag = mTeacherList.get(position).isAvatar() ? mTeacherList.get(position).getAvatarChildId() : mTeacherList.get(position).getId();
            View v = mListView.findViewWithTag(tag);
            if (v != null){
                v.setBackgroundResource(mTeacherList.get(position).getStateIconResId());
            }
        }

    }

    public void setAdapterViewList(ListView listView) {
        mListView = listView;
    }

    /**
     * Both bounds move down by one unless they are already 0, so visible items 3 to 8 fetch
     * teachers 2 to 7. If start is negative or either bound is past the last teacher, nothing is
     * fetched; with 10 teachers an end of 10 cancels the whole range.
     */
    public void onScrollStateChange(int firstVisibleItem, int lastVisibleItem) {
        int start = firstVisibleItem - 1 >= 0 ? (firstVisibleItem - 1) : firstVisibleItem;
        int end = lastVisibleItem - 1 >= 0 ? (lastVisibleItem - 1) : lastVisibleItem;

        if (start < 0 || mTeacherList.size() < start || start > (mTeacherList.size() - 1) || end > (mTeacherList.size() -1)){
            return;
        }
        for (int i = start; i <= end ; i++) {
            // Sends one request per teacher in the range; fetchTeacherStatus checks mIsError
            // again.
            if (!mIsError) {
                int identifier = mTeacherList.get(i).isAvatar() ? mTeacherList.get(i).getAvatarChildId() : mTeacherList.get(i).getId();
                fetchTeacherStatus(identifier, i);
            }
        }
    }

    /**
     * Removes each teacher whose id matches, calling notifyDataSetChanged and then redrawing the
     * ListView's rows after every removal.
     */
    public void removeTeacherById(int teacherId){
        if(mTeacherList != null && mTeacherList.size() > 0) {
            for (int i = 0; i<mTeacherList.size(); i++ ) {
                if(mTeacherList.get(i).getId() == teacherId) {
                    mTeacherList.remove(i);
                    notifyDataSetChanged();
                    mListView.invalidateViews();
                }
            }
        }
    }
}
