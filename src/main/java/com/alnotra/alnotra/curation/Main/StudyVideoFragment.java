/*
 * Shows study videos as a tabbed pager, one tab per category held by the shared
 * YouTubeDataManager, with a sort spinner above the tabs. initViews wires the tab strip, pager and
 * adapter together. The child FragmentManager creates page fragments lazily, and they are found
 * again by tag, so reload, invalidate, scroll-to-top and resume reach only pages that already
 * exist. Choosing a sort reorders the shared data and then invalidates every live page. The back
 * key goes through onKeyUp, which first asks the topmost detail fragment to handle it and then
 * uses a toast so that a second press removes this fragment.
 */
package com.alnotra.alnotra.curation.Main;

import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.alnotra.alnotra.Fragment.CustomFragment;
import com.alnotra.alnotra.R;
import com.alnotra.alnotra.curation.BaseFragment;
import com.alnotra.alnotra.curation.CustomView.SmartTabLayout;
import com.alnotra.alnotra.curation.DataManager.YouTubeDataManager;
import com.alnotra.alnotra.curation.LowerFragment;

import java.util.ArrayList;

/**
 * ビデオ学習
 */
public class
StudyVideoFragment extends CustomFragment implements BaseFragment.BaseFragmentCallback {
	/**
	 * カテゴリー表示タブ選択用Adapter
	 */
	private CategoryPagerAdapter mPagerAdapter;
	private YouTubeDataManager mYouTubeDataManager;
	private LayoutInflater mInflater;
	private ViewPager mViewPager;
	private SmartTabLayout mSmartTabLayout;
	private Spinner mSpinner;
	private Toast mToast;
	private FrameLayout mSpinnerContainer;

	/**
	 * Detail fragments in stack order; getCurrentFragment and reloadFragment treat the last entry
	 * as the current one, and onDestroy passes on the list's size.
	 */
	private ArrayList<LowerFragment> mDetailFragments = new ArrayList<LowerFragment>();

	@Override
	protected View initViews(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_study_video_top, container, false);

		mInflater = inflater;
		mYouTubeDataManager = YouTubeDataManager.getInstance();
		mSpinner = view.findViewById(R.id.spinner_sort);
		mSmartTabLayout = view.findViewById(R.id.smartTabLayout);
		mViewPager = view.findViewById(R.id.viewPager);
		mSpinnerContainer = view.findViewById(R.id.spinner_container);

		// With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT only the visible page is moved to the resumed
		// state; the other created pages stay started.
		mPagerAdapter = new CategoryPagerAdapter(getChildFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
		mViewPager.setAdapter(mPagerAdapter);
		mSmartTabLayout.initWithViewPager(mViewPager);

		mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int position) {
				// If the page has not been created yet the lookup gives null, the instanceof test
				// fails and the spinner is shown.
				Fragment pageFragment = mPagerAdapter.findFragmentByPosition(mViewPager, position);
				if (pageFragment instanceof  FavoriteListFragment) {
					hideSpinner(true);
				} else {
					hideSpinner(false);
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});

		mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				Log.d("TAG", "mSpinner setOnItemSelectedListener");
				// The spinner position is used as the SortType ordinal, so the spinner entries
				// must be in the same order as the enum; e.g. position 2 picks values()[2].
				// invalidate then rebuilds and scrolls up every live page.
				mYouTubeDataManager.sort(YouTubeDataManager.SortType.values()[position]);
				invalidate();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		// The root view must be focusable in touch mode to receive key events through the listener
		// below.
		view.setFocusableInTouchMode(true);
		view.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only the key-up of back is handled, so one press calls onKeyUp once; returning
				// true consumes it, and any other key is passed on.
				if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
					onKeyUp(keyCode, event);
					return true;
				}
				return false;
			}
		});

		return view;
	}

	@Override
	public void onResume() {
		Log.d("ログ","onResume");
		super.onResume();
		// Guards against a resume before initViews has created the adapter and pager.
		if (null != mPagerAdapter && null != mViewPager) {
			// The tag lookup gives null if the current page has not been created yet.
			BaseFragment fragment = mPagerAdapter.findFragmentByPosition(mViewPager, mViewPager.getCurrentItem());
			if (fragment != null) {
				fragment.onResume();
			}
		}
	}

	/**
	 * トップに戻る
	 */
	@Override
	public void scrollToTop() {
		// Visits every tab position but skips pages the child FragmentManager has not created.
		for (int i = 0; i < mPagerAdapter.getCount(); i++) {
			BaseFragment fragment = mPagerAdapter.findFragmentByPosition(mViewPager, i);
			if (fragment != null) {
				fragment.scrollToTop();
			}
		}
	}

	/**
	 * リストを入れ替える
	 */
	public void invalidate() {
		if (null != mPagerAdapter && null != mViewPager) {
			for (int i = 0; i < mPagerAdapter.getCount(); i++) {
				BaseFragment fragment = mPagerAdapter.findFragmentByPosition(mViewPager, i);
				if (fragment != null) {
					// Each live page first rebuilds its list from the re-sorted data and then
					// scrolls to its top.
					fragment.invalidate();
					fragment.scrollToTop();
				}
			}
		}
	}

	/**
	 * リロードボタン
	 */
	@Override
	public void reload() {
		if (null != mPagerAdapter && null != mViewPager) {
			for (int i = 0; i < mPagerAdapter.getCount(); i++) {
				BaseFragment fragment = mPagerAdapter.findFragmentByPosition(mViewPager, i);
				if (fragment != null) {
					fragment.reload();
				}
			}
		}
	}

	/**
	 * リロードボタン押下
	 */
	@Override
	public void reloadFragment() {
		// Only the topmost detail fragment is reloaded; nothing happens when the list is empty.
		if (0 < mDetailFragments.size()) {
			LowerFragment fragment = mDetailFragments.get(mDetailFragments.size() - 1);
			if (fragment != null) {
				fragment.reload();
			}
		}
	}

	/**
	 * 現在のFragment取得
	 */
	public LowerFragment getCurrentFragment() {
		LowerFragment fragment = null;
		if (mDetailFragments != null && 0 < mDetailFragments.size()) {
			fragment = mDetailFragments.get(mDetailFragments.size() - 1);
		}
		return fragment;
	}

	/**
	 * アクションバー初期化
	 * @param view
	 */
	@Override
	protected void initActionBar(ViewGroup view) {
		super.initActionBar(view);

		// タイトル
		if (null != view) {
			mActionBarTitleView.setText("学習動画");
		}
	}

	/**
	 * バックボタン
	 * @param keyCode
	 * @param event
	 */
	public void onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Only short presses count, because up time minus down time must be under 400 ms. E.g.
			// down at 1000 and up at 1300 gives 300, so the press is handled, while a press held
			// for half a second is ignored.
			if (event.getEventTime() - event.getDownTime() < 400) {

				if (getCurrentFragment() != null) {
					Log.d("TAG", "getCurrentFragment: " + getCurrentFragment().getClass().getSimpleName());
					// onPushBackKey reports whether the detail fragment handled back itself; if it
					// did not, the activity callback is asked to go back one fragment.
					boolean isPopFragment = getCurrentFragment().onPushBackKey();
					if (!isPopFragment && mMainActivityCallback != null) {
						mMainActivityCallback.backFragment(1, true);
					}
				}

				// A second press while the previous toast is still on screen removes this fragment
				// through the activity's FragmentManager and stops there. Otherwise a new toast is
				// shown.
				if (mToast != null) {
					if (mToast.getView().isShown()) {
						if (null != getActivity()) {
							getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
						}
						return;
					}
				}
				mToast = Toast.makeText(getActivity(), R.string.dialog_finish_toast,
						Toast.LENGTH_SHORT);
				mToast.show();
			}
		}
	}


	/**
	 * 破棄時
	 */
	@Override
	public void onDestroy() {
		Log.d("ログ","onDestroy");
		super.onDestroy();
		if (mMainActivityCallback != null) {
			// Passes the activity callback the number of entries in mDetailFragments, with false
			// as the second argument, unlike the true given on a back press.
			mMainActivityCallback.backFragment(mDetailFragments.size(), false);
		}
	}

	/**
	 * 停止時
	 */
	@Override
	public void onPause() {
		Log.d("ログ","onPause");
		super.onPause();
	}

	/**
	 * 停止時
	 */
	@Override
	public void onStop() {
		Log.d("ログ","onStop");
		super.onStop();
	}

	/**
	 * メインコンテンツViewsPagerAdapter
	 */
	public class CategoryPagerAdapter extends FragmentPagerAdapter {

		public CategoryPagerAdapter(FragmentManager fragmentManager, int behavior) {
			super(fragmentManager, behavior);
		}

		@Override
		public Fragment getItem(int position) {
			// Position 1 becomes the favorites page when its category title equals the favorites
			// tab string. Every other position, and position 1 otherwise, gets a CategoryFragment.
			if (position == 1 && mYouTubeDataManager.getCategoryList() != null
					&& mYouTubeDataManager.getCategoryList().get(mYouTubeDataManager.getCategoryIdList().get(1)).equals(getString(R.string.tab_favorite))) {
				return new FavoriteListFragment();
			} else {
				CategoryFragment fragment = new CategoryFragment();
				// The category id comes from the id list at the same position, and tab colors
				// repeat in a cycle; e.g. with five colors, position 7 uses color index 2.
				fragment.setArguments(CategoryFragment.createArguments(mYouTubeDataManager.getCategoryIdList().get(position), SmartTabLayout.TAB_COLOR[position % SmartTabLayout.TAB_COLOR.length]));
				return fragment;
			}
		}

		@Override
		public int getCount() {
			// There are no pages until the category list is loaded.
			return mYouTubeDataManager.getCategoryList() != null ? mYouTubeDataManager.getCategoryList().size() : 0;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// The title is looked up in the category list by the id at that position, not by the
			// position itself.
			return mYouTubeDataManager.getCategoryList() != null ? mYouTubeDataManager.getCategoryList().get(mYouTubeDataManager.getCategoryIdList().get(position)) : null;
		}

		/**
		 * Every page must be a BaseFragment, since the fragment that is found is cast to that
		 * type.
		 */
		public BaseFragment findFragmentByPosition(ViewPager viewPager, int position) {
			String tag = makeFragmentName(this, viewPager.getId(), position);
			if (getChildFragmentManager().findFragmentByTag(tag) == null) {
				return null;
			} else {
				return (BaseFragment) getChildFragmentManager().findFragmentByTag(tag);
			}
		}

		private String makeFragmentName(FragmentPagerAdapter adapter, int viewId, int position) {
			// Rebuilds the tag that FragmentPagerAdapter gives each page it adds, from the pager's
			// view id and the item id. getItemId is not overridden, so the item id is the
			// position; e.g. pager id 42 and position 3 give android:switcher:42:3.
			return "android:switcher:" + viewId + ":" + adapter.getItemId(position);
		}
	}

	public void hideSpinner(boolean hide) {
		// GONE also frees the container's space in the layout.
		mSpinnerContainer.setVisibility(hide ? View.GONE : View.VISIBLE);
	}
}
