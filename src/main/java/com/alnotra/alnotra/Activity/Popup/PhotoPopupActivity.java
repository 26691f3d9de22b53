/*
 * Shows a full-screen, swipeable viewer for a list of image URLs, opened from a thumbnail whose
 * screen rectangle and starting index come in the launching intent. On the first window focus,
 * startAnimation grows the current view from that rectangle to the size from createEndViewSize.
 * Scroll, fling and pinch move only the current view's margins, and setPrevAndNextPhotoPosition
 * keeps the previous and next views against its edges. moveIndex, endSwipe and finishAnimation
 * each animate LayoutParams for 250 ms while mIsAnimating blocks input. With a usable YouTube tag,
 * index 0 shows a player fragment over the image.
 */
package com.alnotra.alnotra.Activity.Popup;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragmentX;
import com.alnotra.alnotra.Activity.TranslucentActivity;
import com.alnotra.alnotra.Network.NetworkHelper;
import com.alnotra.alnotra.R;
import com.alnotra.alnotra.Util.AppUtils;
import com.alnotra.alnotra.Util.DebugLog;
import com.alnotra.alnotra.Util.ScreenUtils;
import com.alnotra.alnotra.Util.TextUtils;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;

/**
 * 이미지를 팝업하여 보여주는 액티비티 에니메이션 구현방법은 다음과 같다. (백그라운드는 알파값만 바뀌기 때문에 생략) <br/> 1. 처음 open 되었을때
 * 받아온 좌표(크기) 를 기준으로 이미지뷰의 layoutparams 를 설정하여 보여준다. <br/> 2. ValueAnimator 를 이용하여
 * 경과 시간(백분율) 에 따른 크기를 세팅하기 위한 좌표값을 계산한다. <br/> 3. 이과정을 이미지뷰에 넣어 화면에 보여준다. <br/>
 * - 가장 처음 이미지뷰의 크기는 화면으로 사진만 크기에 따라 줄어든다{@link #startAnimation()} <br/> - 사진을
 * 다시 원래 썸네일로 되돌릴때는 이미지뷰의 크기와 위치도 되돌아가야 하기 때문에 startRect(원래 좌표)와 endRect(목표
 * 좌표+이미지뷰 크기)가 필요하다{@link #finishAnimation()}<br/>
 *
 */
public class PhotoPopupActivity extends TranslucentActivity implements GestureDetector.OnGestureListener,
		ScaleGestureDetector.OnScaleGestureListener
{

	/**
	 * Key under which finishAnimation returns the last shown index in the result intent.
	 */
	public static final String INTENT_SELECT_POSITION = "select_position";

	/**
	 * The start rect extra holds four ints read as left, top, width and height. The position extra
	 * defaults to 0 when absent.
	 */
	public static final String ARGS_POSITION = "position";
	public static final String ARGS_IMAGES = "images";
	public static final String ARGS_START_RECT = "start_rect";
	public static final String ARGS_START_IMAGE_SIZE = "start_image_size";
	public static final String ARGS_YOUTUBE_TAG = "youtube_tag";

	/**
	 * Only this view's LayoutParams are set directly by gestures and animations; the other two are
	 * positioned relative to it.
	 */
	private ImageView mCurrentPhotoView, // 현재 보여지고 있는 또는 사이즈 애니매이션을 위해 목표 이미지 뷰 초기화
			// 시
			mNextPhotoView, // 스크롤되었을때 다음, 이전을 표시하기 위해
			mPrevPhotoView;

	private View mYoutubeLayout; // 유튜브 플레이어를 포함하는 레이아웃

	private View mBackGroundView, // 필요한 배경에 보여지는 어두운 부분 뷰
			mContainerView; // 활성 상태에서 상호 작용을 받아오기 위한 최상위 컨테이너

	/**
	 * An absolute Rect, so the open and close animations can interpolate toward or away from it
	 * directly.
	 */
	private Rect mStartViewRect; // 액티비티를 시작하기 전 보여졌던 뷰 상태

	private ArrayList<String> mImages; // 사진 url

	private ImageView mCloseButton; // 사진 닫기 버튼

	private TextView mCurrentTextView, // 현재 사진 번호
			mCountTextView; // 전체 사진 수

	private View mNextButton, // 사진 이전,다음 버튼
			mPrevButton,
			mBottomLayout; // 안내 텍스트가 있는 하단 텍스트 + 이전 다음 버튼이 들어있는 레이아웃

	/**
	 * Changed only at the end of moveIndex's animation, just before setImage reloads the three
	 * views.
	 */
	private int mPosition; // 현재 포지션

	private int[] mStartImageSize; // 시작하기 전 이미지 크기

	private boolean mAlreadyAnimated; // 사진 보여지기 전 애니매이션이 완료되었는지 여부 {@link
	// #startAnimation}

	private boolean mIsAnimating; // 애니메이션이 돌아가고 있거나 유저 컨트롤이 되어서는 안되는 시점의 플래그

	/**
	 * mIsOnScaling makes the touch listener skip the scroll/fling detector during a pinch.
	 * mIsOnScaled makes onFling ignore the first fling after a pinch ends.
	 */
	private boolean mIsOnScaling, // 스케일링 중임
			mIsOnScaled; // 스케일링 후임. {@see #onFling}

	private GestureDetector mGesture; // 스크롤, 플링 감지용
	private ScaleGestureDetector mScaleGesture;
	/**
	 * Focus point from the previous scale event. It is set in onScaleBegin and updated by each
	 * onScale, so focus movement pans the image.
	 */
	private Point mPrevCenter; // 이전 중심 좌표 이동 alg 을 위해

	/**
	 * Video id for index 0. onCreate sets it to null when it is empty or video cannot play, so a
	 * non-null value means index 0 is a video.
	 */
	private String mYoutubeTag;

	/**
	 * Bitmap cache parallel to mImages. loadImage callbacks fill it, so an index seen before is
	 * shown again without a new load.
	 */
	private Bitmap[] mBitmaps;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_popup_photo);

		mCurrentPhotoView = findViewById(R.id.popup_photo_image_current);

		mNextPhotoView = findViewById(R.id.popup_photo_image_next);

		mPrevPhotoView = findViewById(R.id.popup_photo_image_prev);

		mYoutubeLayout = findViewById(R.id.popup_photo_container_video);

		mBackGroundView = findViewById(R.id.view_background);

		mContainerView = findViewById(R.id.popup_photo_container);

		mCloseButton = findViewById(R.id.button_close);
		mCloseButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Ignored while any animation runs, so closing cannot start on top of a slide or
				// snap-back.
				if (!mIsAnimating) finishAnimation();
			}
		});

		mNextButton = findViewById(R.id.popup_photo_button_next);
		mPrevButton = findViewById(R.id.popup_photo_button_prev);
		mCurrentTextView = findViewById(R.id.popup_photo_text_current);
		mCountTextView = findViewById(R.id.popup_photo_text_count);
		mBottomLayout = findViewById(R.id.popup_photo_layout_bottom);

		// 이미지 좌(위) - 우(아래) 버튼 클릭 시 동작
		mNextButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Needs the opening animation to have started, no animation running, and a next
				// index to exist.
				if (mAlreadyAnimated && !mIsAnimating && mPosition < mImages.size() - 1)
				{
					moveIndex(SELECT_POSITION_NEXT);
				}
			}
		});
		mPrevButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (mAlreadyAnimated && !mIsAnimating && mPosition > 0)
				{
					moveIndex(SELECT_POSITION_PREV);
				}
			}
		});

		mAlreadyAnimated = false;
		mIsAnimating = false;

		// fill information with intent
		Intent intent = getIntent();

		mPosition = intent.getIntExtra(ARGS_POSITION, 0);
		// The list must be present, because its size is used right away to allocate mBitmaps.
		mImages = intent.getStringArrayListExtra(ARGS_IMAGES);
		mStartImageSize = intent.getIntArrayExtra(ARGS_START_IMAGE_SIZE);

		mBitmaps = new Bitmap[mImages.size()];

		int[] start_view_rect = intent.getIntArrayExtra(ARGS_START_RECT);
		// Converts width and height into right and bottom. For example, {10, 200, 100, 80} becomes
		// Rect(10, 200, 110, 280).
		mStartViewRect = new Rect(start_view_rect[0],
				start_view_rect[1],
				start_view_rect[2] + start_view_rect[0],
				start_view_rect[3] + start_view_rect[1]);
		DebugLog.d("start rect = " + start_view_rect[0] + ", " + start_view_rect[1] + ", " + start_view_rect[2] + ", "
				+ start_view_rect[3] + " ");

		// youtube
		mYoutubeTag = intent.getStringExtra(ARGS_YOUTUBE_TAG);
		// A null tag stays null. An empty tag, or a device that fails AppUtils.canPlayVideo,
		// switches the video path off.
		if ((mYoutubeTag != null && mYoutubeTag.isEmpty()) || !AppUtils.canPlayVideo(this))
		{ // 유튜브 플레이 가능 여부 판별
			mYoutubeTag = null;
		}

		// Runs before layout, so the container sizes used inside may still be 0.
		// onWindowFocusChanged places the neighbour views again once the sizes are known.
		setImage();

		mGesture = new GestureDetector(this, this);
		mScaleGesture = new ScaleGestureDetector(this, this);
		mContainerView.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				// Returning false passes touches on while the opening animation has not started or
				// any animation runs.
				if (mIsAnimating || !mAlreadyAnimated) return false;

				// The scale detector sees every accepted event first. During a pinch, the gesture
				// detector is skipped so the pinch does not also scroll.
				boolean result = mScaleGesture.onTouchEvent(event);

				/*
				 * 이미지 확대 중엔 아래 로직을 실행하지 않는다.
				 */
				if (mIsOnScaling) return result;

				result = mGesture.onTouchEvent(event);
				// When the finger lifts, the current view's left margin decides whether to change
				// photo or snap back.
				if (!mIsAnimating && event.getAction() == MotionEvent.ACTION_UP)
				{
					Log.d("alnotra", "ACTION_UP");
					FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mCurrentPhotoView.getLayoutParams();
					// With a 1000 px container, a left margin above 500 shows the previous photo.
					// A left margin below -(width - 500) shows the next; for a 1000 px wide image
					// that means below -500. Any other value lets endSwipe snap the image back.
					if (mPosition > 0 && layoutParams.leftMargin > mContainerView.getWidth() / 2)
					{
						moveIndex(SELECT_POSITION_PREV);
					} else if (mPosition < mImages.size() - 1
							&& layoutParams.leftMargin < -(layoutParams.width - mContainerView.getWidth() / 2))
					{
						moveIndex(SELECT_POSITION_NEXT);
					} else
					{
						endSwipe();
					}
					// The lift is consumed here, so the detector's result for it is not returned.
					return true;
				}
				return result;
			}
		});
	}

	/**
	 * 현재 인덱스 즉, mPosition 의 사진과 이전 다음사진을 불러온다.
	 */
	private void setImage()
	{
		if (mImages.size() <= mPosition) return; // 방어

		// Before the opening animation, the view sits at the start rect's origin with container
		// size. Afterwards it takes the end rect.
		if (mAlreadyAnimated)
		{
			setEndCurrentViewSize();
		} else
		{
			setStartCurrentViewSize();
		}

		FrameLayout.LayoutParams nextParam = (FrameLayout.LayoutParams) mNextPhotoView.getLayoutParams();
		// Neighbours sit one container width to the right and to the left, each one container
		// wide, so dragging reveals them.
		nextParam.setMargins(mContainerView.getWidth(), 0, 0, 0);
		nextParam.width = mContainerView.getWidth();
		mNextPhotoView.setLayoutParams(nextParam);

		FrameLayout.LayoutParams prevParam = (FrameLayout.LayoutParams) mPrevPhotoView.getLayoutParams();
		prevParam.setMargins(-mContainerView.getWidth(), 0, 0, 0);
		prevParam.width = mContainerView.getWidth();
		mPrevPhotoView.setLayoutParams(prevParam);

		loadImage(mPosition, mCurrentPhotoView);

		// The last index has no next photo. Setting resource 0 clears the bitmap left from the
		// earlier position.
		if (mPosition != mImages.size() - 1)
		{
			loadImage(mPosition + 1, mNextPhotoView);
		} else
		{
			mNextPhotoView.setImageResource(0);
		}

		if (mPosition != 0)
		{
			loadImage(mPosition - 1, mPrevPhotoView);
		} else
		{
			mPrevPhotoView.setImageResource(0);
		}

		// Both labels use the same integer format: the current index counted from 1, and the total
		// count.
		mCurrentTextView.setText(getString(R.string.common_number_int, mPosition + 1));
		mCountTextView.setText(getString(R.string.common_number_int, mImages.size()));

		// Buttons are disabled at the ends of the list, matching the bounds checks in their click
		// handlers.
		mNextButton.setEnabled(mPosition < mImages.size() - 1);
		mPrevButton.setEnabled(mPosition > 0);
	}

	/**
	 * 유튜브 관련 필드. 플레이어는 {@link #onDestroy} 에서 해제된다.
	 */
	private YouTubePlayerSupportFragmentX mYoutubeFragment;
	/**
	 * Set in onInitializationSuccess. When it is non-null, moveIndex pauses it on leaving and
	 * plays it on returning to index 0.
	 */
	private YouTubePlayer mYoutubePlayer;

	/**
	 * Puts the image for position into imageView, from mBitmaps when cached or else through
	 * NetworkHelper. Index 0 with a video tag loads a video thumbnail. The view is tagged with
	 * position first; callbacks compare that tag, so a late result for an index the view no longer
	 * shows does not overwrite it.
	 */
	private void loadImage(final int position, final ImageView imageView)
	{
		// Positions outside the list are ignored.
		if (position < 0 || position > mBitmaps.length - 1)
		{
			return;
		}

		imageView.setTag(position);

		if (mBitmaps[position] != null)
		{
			imageView.setImageBitmap(mBitmaps[position]);
			return;
		}

		if (mYoutubeTag != null && position == 0)
		{ // 유튜브 대표 이미지가 실려있는 위치면,
			NetworkHelper.loadYoutubeThumbNailImage(this,
					mImages.get(position),
					new SimpleImageLoadingListener()
					{
						@Override
						public void onLoadingFailed(String imageUri, View view, FailReason failReason)
						{
							if (!Integer.valueOf(position).equals(imageView.getTag())) return;
							imageView.setImageResource(R.drawable.img_no_image);
							// On failure a placeholder is shown and any click listener is removed.
							imageView.setOnClickListener(null);
						}

						@Override
						public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
						{
							// The bitmap is cached before the tag check, so it is kept even when
							// the view has moved to another index.
							mBitmaps[position] = loadedImage;
							if (!Integer.valueOf(position).equals(imageView.getTag())) return;
							imageView.setImageBitmap(loadedImage);
						}
					},
					0);
		} else
		{ // 일반 이미지면,
			NetworkHelper.loadCacheableImage(this, mImages.get(position), new SimpleImageLoadingListener()
			{
				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason)
				{
					if (!Integer.valueOf(position).equals(imageView.getTag())) return;
					// Ordinary images use a different placeholder from the video thumbnail path.
					imageView.setImageResource(R.drawable.img_error);
					imageView.setOnClickListener(null);
				}

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
				{
					mBitmaps[position] = loadedImage;
					if (!Integer.valueOf(position).equals(imageView.getTag())) return;
					imageView.setImageBitmap(loadedImage);
				}
			});
		}
	}

	/**
	 * 시작 전 애니메이션을 위한 이미지뷰 위치 세팅
	 */
	private void setStartCurrentViewSize()
	{
		// The opening animation overwrites these values on its first frame; they only give the
		// view a starting place before it runs.
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mCurrentPhotoView.getLayoutParams();
		params.setMargins(mStartViewRect.left, mStartViewRect.top, 0, 0);
		params.width = mContainerView.getWidth();
		params.height = mContainerView.getHeight();
		mCurrentPhotoView.setLayoutParams(params);
	}

	/**
	 * 최종 이미지 뷰 크기 및 위치 세팅
	 */
	private void setEndCurrentViewSize()
	{
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mCurrentPhotoView.getLayoutParams();
		Rect endViewSize = createEndViewSize();
		params.setMargins(endViewSize.left, endViewSize.top, 0, 0);
		params.width = endViewSize.width();
		params.height = endViewSize.height();
		mCurrentPhotoView.setLayoutParams(params);
	}

	/**
	 * Returns where the current view rests when settled: the whole container, or a centred 16:9
	 * box for the video at index 0. Container 1080x1920 gives height (1080/16)*9 = 603, width 1080
	 * and top (1920-603)/2 = 658. In landscape, the height leaves room for the bottom bar, close
	 * button and 16 dp, and width = (height/9)*16. Dividing first makes the ratio approximate.
	 */
	private Rect createEndViewSize()
	{
		int width = mContainerView.getWidth(), height = mContainerView.getHeight(), top = 0, left = 0;
		if (mYoutubeTag != null && mPosition == 0)
		{ // 유튜브가 로딩 되는 시점엔
			// 크기를 16:9 비율에 따라 세로 가로 자리 계산
			if (height > width)
			{
				height = (mContainerView.getWidth() / 16) * 9;
				width = mContainerView.getWidth();
			} else
			{
				height = mContainerView.getHeight() - mBottomLayout.getHeight() - mCloseButton.getHeight() - (int) ScreenUtils
						.dipToPixel(this, 16);
				width = (height / 9) * 16;
			}
			top = (mContainerView.getHeight() - height) / 2;
			left = (mContainerView.getWidth() - width) / 2;
		}
		return new Rect(left, top, width + left, height + top);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		// startAnimation sets mAlreadyAnimated, so the grow runs once, at the first focus change
		// after layout.
		if (!mAlreadyAnimated)
		{
			startAnimation();
		}
		// Repeats setImage's neighbour placement with the now-measured container width. This also
		// runs when focus is lost.
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mNextPhotoView.getLayoutParams();
		params.setMargins(mContainerView.getWidth(), 0, 0, 0);
		params.width = mContainerView.getWidth();
		mNextPhotoView.setLayoutParams(params);

		FrameLayout.LayoutParams prevParam = (FrameLayout.LayoutParams) mPrevPhotoView.getLayoutParams();
		prevParam.setMargins(-mContainerView.getWidth(), 0, 0, 0);
		prevParam.width = mContainerView.getWidth();
		mPrevPhotoView.setLayoutParams(prevParam);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		// Only a back press under 400 ms from down to up closes, through the animation. It is
		// consumed even while animating, and longer presses get default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getEventTime() - event.getDownTime() < 400)
		{
			if (!mIsAnimating) finishAnimation();
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public void finish()
	{
		super.finish();
		// Replaces the default exit transition with the app's no_change and alpha_exit animations.
		overridePendingTransition(R.anim.no_change, R.anim.alpha_exit);
	}

	/**
	 * 사진이 보여지기 전, 이전 list 에서 보던 화면 좌표로 부터 이미지 뷰를 확대하는 애니메이션 시작{@see {@link
	 * #mAlreadyAnimated}
	 */
	private void startAnimation()
	{
		// Each frame interpolates linearly: value = start + (end - start) * t. For example,
		// start.left 10, end.left 0 and t 0.5 give 5. The background fades in to 0.75 alpha; the
		// close button and bottom bar fade in fully.
		final Rect endRect = createEndViewSize();

		ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
		animator.setDuration(250);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
		{
			@Override
			public void onAnimationUpdate(ValueAnimator animation)
			{
				float time = (float) animation.getAnimatedValue();

				FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mCurrentPhotoView.getLayoutParams();
				params.setMargins((int) (mStartViewRect.left + (endRect.left - mStartViewRect.left) * time),
						(int) (mStartViewRect.top + (endRect.top - mStartViewRect.top) * time),
						0,
						0);
				params.width = (int) (mStartViewRect.width() + (endRect.width() - mStartViewRect.width()) * time);
				params.height = (int) (mStartViewRect.height() + (endRect.height() - mStartViewRect.height()) * time);
				mCurrentPhotoView.setLayoutParams(params);

				mBackGroundView.setAlpha(0.75f * time);
				mCloseButton.setAlpha(time);
				mBottomLayout.setAlpha(time);

			}
		});
		animator.addListener(new AnimatorListenerAdapter()
		{
			@Override
			public void onAnimationEnd(Animator animation)
			{
				super.onAnimationEnd(animation);
				if (mYoutubeTag != null)
				{
					// The player is created only after the grow ends, so its layout can take the
					// current view's final size and position.
					initYoutubePlayer();
				}

				mIsAnimating = false;
			}
		});
		animator.start();
		// Both flags are set at start. The touch listener needs mAlreadyAnimated and no
		// mIsAnimating, so touches stay blocked until the grow finishes.
		mIsAnimating = true;
		mAlreadyAnimated = true;
	}

	/**
	 * Adds a YouTube fragment into mYoutubeLayout and initializes it. On success it loads the
	 * video when index 0 is showing, or cues it otherwise. Nothing happens while the activity is
	 * paused.
	 */
	private void initYoutubePlayer()
	{

		/*
		 * 일시정지 상태에서는 플레이어를 초기화하지 않는다.
		 */
		if (isPaused()) return;
		// initiate
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mCurrentPhotoView.getLayoutParams();
		// The video container takes the image view's current LayoutParams, so it covers the same
		// box.
		mYoutubeLayout.setLayoutParams(params);

		// add youtube fragment
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		mYoutubeFragment = new YouTubePlayerSupportFragmentX();
		ft.add(R.id.popup_photo_container_video, mYoutubeFragment);
		ft.commit();

		String decoded = TextUtils.decodeBase64("QUl6YVN5QVlNdVJDaFVFcUQ4X0RMOTdiUFFzWU1MNExJUjY4V0JF");

		// initialize
		mYoutubeFragment.initialize(decoded, new YouTubePlayer.OnInitializedListener()
		{
			@Override
			public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored)
			{
				mYoutubePlayer = player;
				mYoutubePlayer.setPlayerStyle(YouTubePlayer.PlayerStyle.MINIMAL); // 미니멀 스타일 설정

				mYoutubePlayer.setPlaybackEventListener(new YouTubePlayer.PlaybackEventListener()
				{

					// Holds the Handler of the latest scheduled rewind, so onPlaying and onPaused
					// can cancel it.
					final Handler[] handler = new Handler[1];
					final Runnable runnable = new Runnable()
					{
						@Override
						public void run()
						{
							if (mYoutubePlayer == null) return;
							try
							{
								// An IllegalStateException from either call is printed and
								// otherwise ignored.
								mYoutubePlayer.pause();
								mYoutubePlayer.seekToMillis(0);
							} catch (IllegalStateException e)
							{
								e.printStackTrace();
							}
						}
					};

					@Override
					public void onPlaying()
					{
						// 재생 종료 직전에 일시정지하고 처음으로 되돌린다.
						if (handler[0] != null) handler[0].removeCallbacks(runnable);
						handler[0] = new Handler();
						// Schedules a pause and a rewind to 0 for 500 ms before the video would
						// end, so playback never reaches its end. For example, with duration 60000
						// and current time 10000 the delay is 49500 ms. Each onPlaying cancels the
						// earlier schedule before posting a new Handler.
						handler[0].postDelayed(runnable, mYoutubePlayer.getDurationMillis() - mYoutubePlayer
								.getCurrentTimeMillis() - 500);
					}

					@Override
					public void onBuffering(boolean b)
					{

					}

					@Override
					public void onPaused()
					{
						// Cancels a pending rewind when playback pauses, so a paused video is not
						// rewound later.
						if (handler != null && handler.length > 0 && handler[0] != null)
						{
							handler[0].removeCallbacks(runnable);
						}
					}

					@Override
					public void onSeekTo(int i)
					{
					}

					@Override
					public void onStopped()
					{
					}
				});

				// 첫 번째 위치면 바로 재생, 아니면 대기시킨다.
				if (mPosition == 0)
				{
					// loadVideo starts playback at once, while cueVideo only prepares the video.
					// The layout is shown only at index 0.
					mYoutubePlayer.loadVideo(mYoutubeTag);

					mYoutubeLayout.setVisibility(View.VISIBLE);
				} else
				{
					mYoutubePlayer.cueVideo(mYoutubeTag);

					mYoutubeLayout.setVisibility(View.GONE);
				}
			}

			@Override
			public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult result)
			{

			}
		});

		// 표시 여부 설정
		if (mPosition == 0)
		{
			// Visibility is also set right away, before initialization reports back.
			mYoutubeLayout.setVisibility(View.VISIBLE);
		} else
		{
			mYoutubeLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * 사진을 닫기 전, 이전 list 에서 보던 화면 좌표로 부터 이미지 뷰를 축소하는 애니메이션 시작{@see {@link #mAlreadyAnimated}
	 */
	private void finishAnimation()
	{
		// Reverse of the grow: animates from the view's current, possibly panned or zoomed, box
		// back to mStartViewRect. t runs from 1 to 0, so the background, close button and bottom
		// bar fade out.
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mCurrentPhotoView.getLayoutParams();

		// Captured once, so every frame interpolates from where the view was when closing began.
		final Rect endRect = new Rect(params.leftMargin,
				params.topMargin,
				params.leftMargin + params.width,
				params.topMargin + params.height);

		ValueAnimator animator = ValueAnimator.ofFloat(1f, 0f);
		animator.setDuration(250);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
		{
			@Override
			public void onAnimationUpdate(ValueAnimator animation)
			{
				float time = (float) animation.getAnimatedValue();

				FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mCurrentPhotoView.getLayoutParams();
				params.setMargins((int) (mStartViewRect.left + (endRect.left - mStartViewRect.left) * time),
						(int) (mStartViewRect.top + (endRect.top - mStartViewRect.top) * time),
						0,
						0);
				params.width = (int) (mStartViewRect.width() + (endRect.width() - mStartViewRect.width()) * time);
				params.height = (int) (mStartViewRect.height() + (endRect.height() - mStartViewRect.height()) * time);
				mCurrentPhotoView.setLayoutParams(params);

				mBackGroundView.setAlpha(0.75f * time);
				mCloseButton.setAlpha(time);
				mBottomLayout.setAlpha(time);

			}
		});
		animator.addListener(new AnimatorListenerAdapter()
		{
			@Override
			public void onAnimationEnd(Animator animation)
			{
				mIsAnimating = false;
				// Hides the image before finish(), so it is not drawn at the thumbnail spot during
				// the exit transition.
				mCurrentPhotoView.setAlpha(0);

				Intent intent = new Intent();
				intent.putExtra(INTENT_SELECT_POSITION, mPosition);
				setResult(RESULT_OK, intent);

				finish();
			}
		});
		animator.start();
		mIsAnimating = true;
	}

	@Override
	public boolean onDown(MotionEvent e)
	{
		// GestureDetector delivers the later scroll and fling events of a gesture only when onDown
		// returns true.
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e)
	{

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e)
	{
		return true;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
	{
		FrameLayout.LayoutParams curParam = (FrameLayout.LayoutParams) mCurrentPhotoView.getLayoutParams();
		// distanceX and distanceY are the previous position minus the current one, so subtracting
		// them moves the image with the finger.
		curParam.setMargins((int) (curParam.leftMargin - distanceX), (int) (curParam.topMargin - distanceY), 0, 0);
		mCurrentPhotoView.setLayoutParams(curParam);

		setPrevAndNextPhotoPosition();
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e)
	{

	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
	{
		if (mIsOnScaled)
		{ // On scale 이 발생되고, 스케일이 다 끝나야 fling 이 제 역할을 한다.
			// The first fling after a pinch is consumed without changing photo.
			mIsOnScaled = false;
			return true;
		}
		Log.d("alnotra", "onFling : (" + velocityX + ", " + velocityY + ")");
		// A leftward fling (negative velocityX) gives +1, the next index; a rightward fling gives
		// -1. The move happens only when that index exists and the speed in px/s exceeds the
		// container width, e.g. 1500 on a 1080 px container.
		int signum = ((int) Math.signum(velocityX)) * -1;
		if (mPosition + signum > -1 && mPosition + signum < mImages.size() && Math.abs(velocityX) > mContainerView.getWidth())
		{ // 빠른 속도로 넘겼을때 다음 list 또는 이전 list 로 이동
			moveIndex(signum);
		}
		return true;
	}


	@Override
	public boolean onScale(ScaleGestureDetector detector)
	{
		// 유튜브 위치에서는 확대/축소하지 않는다.
		if (mYoutubeTag != null && mPosition == 0) return true;

		Log.d("alnotra", "onScale : (" + detector.getScaleFactor() + ")");
		FrameLayout.LayoutParams curParams = (FrameLayout.LayoutParams) mCurrentPhotoView.getLayoutParams();
		int prevWidth = curParams.width;
		int prevHeight = curParams.height;
		curParams.width *= detector.getScaleFactor();
		curParams.height *= detector.getScaleFactor();
		// Half the size change keeps the centre fixed, and the focus delta pans. Width 1000 at
		// factor 1.1 becomes 1100; with an unmoved focus, dx = -100/2 = -50.
		int dx = (-(curParams.width - prevWidth) / 2) + (int) detector.getFocusX() - mPrevCenter.x;
		int dy = (-(curParams.height - prevHeight) / 2) + (int) detector.getFocusY() - mPrevCenter.y;
		curParams.setMargins(curParams.leftMargin + dx, curParams.topMargin + dy, 0, 0);

		mPrevCenter = new Point((int) detector.getFocusX(), (int) detector.getFocusY());
		mCurrentPhotoView.setLayoutParams(curParams);

		setPrevAndNextPhotoPosition();

		return true;
	}

	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector)
	{
		mPrevCenter = new Point((int) detector.getFocusX(), (int) detector.getFocusY());
		mIsOnScaling = true;
		return true;
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector detector)
	{
		// mIsOnScaled stays set until the next onFling clears it.
		mIsOnScaling = false;
		mIsOnScaled = true;
	}

	/**
	 * The next view starts at the current view's right edge. The previous view's left is the
	 * current left minus the next view's width, so its right edge meets the current view while
	 * both neighbours share the container width. Top margins are left unchanged.
	 */
	private void setPrevAndNextPhotoPosition()
	{
		FrameLayout.LayoutParams curParam = (FrameLayout.LayoutParams) mCurrentPhotoView.getLayoutParams();

		FrameLayout.LayoutParams nextParam = (FrameLayout.LayoutParams) mNextPhotoView.getLayoutParams();
		nextParam.setMargins(curParam.leftMargin + curParam.width, nextParam.topMargin, 0, 0);
		mNextPhotoView.setLayoutParams(nextParam);

		FrameLayout.LayoutParams prevParam = (FrameLayout.LayoutParams) mPrevPhotoView.getLayoutParams();
		prevParam.setMargins(-(nextParam.width - curParam.leftMargin), prevParam.topMargin, 0, 0);
		mPrevPhotoView.setLayoutParams(prevParam);
	}

	/**
	 * Snaps the image back after a drag that changes nothing, keeping its size. On each axis, a
	 * view larger than the container is clamped so no gap shows, and a smaller one is centred.
	 * Height 2400 in 1920 with top 100 gives top 0; top -600 gives 1920-2400 = -480. A large view
	 * that already covers keeps its position.
	 */
	private void endSwipe()
	{
		FrameLayout.LayoutParams curParams = (FrameLayout.LayoutParams) mCurrentPhotoView.getLayoutParams();

		final Rect endRect = new Rect(curParams.leftMargin,
				curParams.topMargin,
				curParams.leftMargin + curParams.width,
				curParams.topMargin + curParams.height);

		if (mCurrentPhotoView.getHeight() > mContainerView.getHeight())
		{ // 일단 긴 쪽에 맞춰야 하기 때문에
			if (curParams.topMargin > 0)
			{ // 이미지가 컨테이너에 비해 더 밑으로 내려왔을때
				endRect.top = 0;
			} else if (mCurrentPhotoView.getHeight() + curParams.topMargin < mContainerView.getHeight())
			{
				endRect.top = mContainerView.getHeight() - mCurrentPhotoView.getHeight();
			}
		} else
		{
			endRect.top = (mContainerView.getHeight() - mCurrentPhotoView.getHeight()) / 2;
		}

		if (mCurrentPhotoView.getWidth() > mContainerView.getWidth())
		{
			if (curParams.leftMargin > 0)
			{ // 이미지가 컨테이너에 비해 더 오른쪽으로 밀려났을때
				endRect.left = 0;
			} else if (mCurrentPhotoView.getWidth() + curParams.leftMargin < mContainerView.getWidth())
			{
				endRect.left = mContainerView.getWidth() - mCurrentPhotoView.getWidth();
			}
		} else
		{
			endRect.left = (mContainerView.getWidth() - mCurrentPhotoView.getWidth()) / 2;
		}

		// Right and bottom use the view's measured size, so the animation changes only the
		// position.
		endRect.bottom = endRect.top + mCurrentPhotoView.getHeight();
		endRect.right = endRect.left + mCurrentPhotoView.getWidth();

		final Rect startRect = new Rect(curParams.leftMargin,
				curParams.topMargin,
				curParams.leftMargin + curParams.width,
				curParams.topMargin + curParams.height);

		ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
		animator.setDuration(250);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
		{
			@Override
			public void onAnimationUpdate(ValueAnimator animation)
			{
				float time = (float) animation.getAnimatedValue();

				FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mCurrentPhotoView.getLayoutParams();
				params.setMargins((int) (startRect.left + (endRect.left - startRect.left) * time),
						(int) (startRect.top + (endRect.top - startRect.top) * time),
						0,
						0);
				params.width = (int) (startRect.width() + (endRect.width() - startRect.width()) * time);
				params.height = (int) (startRect.height() + (endRect.height() - startRect.height()) * time);
				mCurrentPhotoView.setLayoutParams(params);

				// Neighbours follow each frame, so a partly revealed neighbour slides back out of
				// view.
				setPrevAndNextPhotoPosition();
			}
		});
		animator.addListener(new AnimatorListenerAdapter()
		{
			@Override
			public void onAnimationEnd(Animator animation)
			{
				super.onAnimationEnd(animation);
				mIsAnimating = false;
			}
		});
		animator.start();
		mIsAnimating = true;
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Releases the player when the activity is destroyed.
		if (mYoutubePlayer != null) mYoutubePlayer.release();
	}

	/**
	 * Step values for moveIndex. Each is added to mPosition, and negated to choose which side the
	 * current view slides out.
	 */
	private static final int SELECT_POSITION_PREV = -1;
	private static final int SELECT_POSITION_NEXT = 1;

	/**
	 * Slides the current view one container width off-screen while resizing it to the settled
	 * size. The neighbour on the opposite side follows it into the centre. At the end, setImage
	 * lays out and loads all three views around the new index. For NEXT with a 1080 px container,
	 * endRect.left is -1080.
	 */
	private void moveIndex(final int select_position)
	{
		FrameLayout.LayoutParams curParams = (FrameLayout.LayoutParams) mCurrentPhotoView.getLayoutParams();

		if (mYoutubePlayer != null)
		{
			// Pauses any video before leaving the current index.
			mYoutubePlayer.pause();
		}

		final Rect startRect = new Rect(curParams.leftMargin,
				curParams.topMargin,
				curParams.leftMargin + curParams.width,
				curParams.topMargin + curParams.height);

		Rect targetSize = createEndViewSize();

		final Rect endRect = new Rect(-select_position * mContainerView.getWidth(),
				targetSize.top,
				-select_position * mContainerView.getWidth() + targetSize.width(),
				targetSize.bottom);

		ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
		animator.setDuration(250);
		// Decelerates, so the slide starts fast and eases into place.
		animator.setInterpolator(new DecelerateInterpolator());
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
		{
			@Override
			public void onAnimationUpdate(ValueAnimator animation)
			{
				float time = (float) animation.getAnimatedValue();

				FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mCurrentPhotoView.getLayoutParams();
				int stx = (int) (startRect.left + (endRect.left - startRect.left) * time);
				int sty = (int) (startRect.top + (endRect.top - startRect.top) * time);
				params.setMargins(stx, sty, 0, 0);
				params.width = (int) (startRect.width() + (endRect.width() - startRect.width()) * time);
				params.height = (int) (startRect.height() + (endRect.height() - startRect.height()) * time);
				mCurrentPhotoView.setLayoutParams(params);
				setPrevAndNextPhotoPosition();
			}
		});
		animator.addListener(new AnimatorListenerAdapter()
		{
			@Override
			public void onAnimationEnd(Animator animation)
			{
				super.onAnimationEnd(animation);

				mPosition += select_position;
				setImage();
				mIsAnimating = false;

				// At index 0 with a video, an existing player is shown and resumed, or one is
				// created if no fragment exists yet. Any other index hides the video layout.
				if (mPosition == 0 && mYoutubeTag != null)
				{ // 유튜브 대표 이미지가 실려있는 위치면,
					if (mYoutubePlayer != null)
					{
						mYoutubeLayout.setVisibility(View.VISIBLE);
						mYoutubePlayer.play();
					} else if (mYoutubeFragment == null)
					{
						initYoutubePlayer();
					}
				} else
				{
					mYoutubeLayout.setVisibility(View.GONE);
				}

			}
		});
		animator.start();
		mIsAnimating = true;

	}
}
