/*
 * Hosts the lesson chat's input bar and returns either typed text or picked attachments to the
 * calling screen through setResult and finish. A single mKeyboardState decides which bottom panel
 * is visible: the soft keyboard, the phrase pager, the attachment options row, or nothing.
 * changeKeyboardState switches panels, and setKeyboardHeight reacts to keyboard heights measured
 * by the detectable layout, publishing the total bottom height to LessonDataManager. Camera,
 * gallery and file picks all return through onActivityResult; a multi-item pick is returned at
 * once, while a single item first goes to a preview screen whose answer comes back here. Text is
 * returned under INTENT_SEND_MESSAGE and attachments as a string list of URIs under
 * INTENT_SEND_FILE.
 */
package com.alnotra.alnotra.Activity.Lesson.LessonMenu;

import android.Manifest;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.alnotra.alnotra.Activity.CustomActivity;
import com.alnotra.alnotra.Activity.Lesson.LessonChatFileActivity;
import com.alnotra.alnotra.CustomView.DetectableKeyboardEventLayout;
import com.alnotra.alnotra.DataManager.LessonDataManager;
import com.alnotra.alnotra.DataManager.PreferencesManager;
import com.alnotra.alnotra.DataManager.UserDataManager;
import com.alnotra.alnotra.Fragment.Lesson.LessonChatFragment;
import com.alnotra.alnotra.Fragment.Lesson.UsefulPhraseListFragment;
import com.alnotra.alnotra.Model.UsefulPhrases;
import com.alnotra.alnotra.Model.User;
import com.alnotra.alnotra.R;
import com.alnotra.alnotra.Util.AppPermissionUtils;
import com.alnotra.alnotra.Util.DebugLog;
import com.alnotra.alnotra.Util.FileAttachmentUtils;
import com.alnotra.alnotra.Util.ImageChooser;
import com.alnotra.alnotra.Util.ScreenUtils;

import java.util.ArrayList;

/**
 * 入力フィールド
 */
public class LessonMenuInputMessageActivity extends CustomActivity implements UsefulPhraseListFragment.UsefulPhraseCallback, LessonChatFragment.LessonMenuInputCallback {

	/**
	 * Result extra keys: the message text goes under the first, the ArrayList of attachment URI
	 * strings under the second.
	 */
	public final static String INTENT_SEND_MESSAGE = "intent_send_message";
	public final static String INTENT_SEND_FILE = "intent_send_file";
	/**
	 * Result code the preview screen returns when the user confirms sending its file; the URI is
	 * then read from the result data.
	 */
	public static final int RESULT_CODE_SEND_FILE = 1;
	public static final int CODE_INPUT_MESSAGE = 101;
	/**
	 * Besides being request codes, CHOOSE_FROM_GALLERY and CHOOSE_FROM_FILES also come back as
	 * result codes from the preview screen, meaning "pick again from that source".
	 */
	public static final int CHOOSE_FROM_GALLERY = 102;
	public static final int CHOOSE_FROM_FILES = 103;
	public static final int SELECT_SINGLE_FILE = 104;
	/**
	 * Passed as MediaStore.EXTRA_DURATION_LIMIT, which the platform reads in seconds.
	 */
	public static final int MAX_VIDEO_DURATION_LIMIT = 60;
	/**
	 * A multi-selection with more items than this shows an error dialog and returns nothing.
	 */
	public static final int MAXIMUM_FILE_ATTACHMENTS = 10;


	/**
	 * Values for mKeyboardState; changeKeyboardState applies them to the views.
	 */
	public static final int KEYBOARD_STATE_CLOSED = 0;
	public static final int KEYBOARD_STATE_OPEN_KEYBOARD = 1;
	public static final int KEYBOARD_STATE_OPEN_PHRASE = 2;
	public static final int KEYBOARD_STATE_OPEN_OPTIONS = 3;

	DetectableKeyboardEventLayout mDetectableLayout;
	/**
	 * Largest layout height seen so far, taken as the height with no keyboard; the keyboard height
	 * is this minus the current height.
	 */
	private int mLayoutHeight = 0;
	private View mChatInputView;
	private Button mSendButton;
	private View mPhraseButton;
	private View mCameraButton;
	private View mGalleryButton;
	private View mFileButton;
	private EditText mMessageEditText;
	private ImageView mOptionsButton;

	private LinearLayout mOptionsView;

	private LessonDataManager mLessonDataManager;
	private int mKeyboardState;
	private PhrasesPagerAdapter mPagerAdapter;
	private ViewPager mViewPager;
	private TabLayout mTabLayout;
	/**
	 * Height given to the phrase pager; it starts at max(one third of the screen, 200dp) and is
	 * replaced by each nonzero keyboard height, so the pager matches the keyboard.
	 */
	private int mPhraseHeight = 0;
	/**
	 * True while the last reported keyboard height was nonzero; while it is true, switching to the
	 * phrase state leaves the pager height alone.
	 */
	private boolean isOpened = false;
	private ImageChooser mImageChooser;
	/**
	 * When true, the file button shows a warning dialog before the chooser; it is cleared for one
	 * tap only when the preview asks to pick another file.
	 */
	private boolean mShowFileExplanation = true;

	/**
	 * Whether the phrase button is shown and the phrase help tip may appear; set once in onCreate.
	 */
	private boolean mUsefulPhraseShowFlag = false;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		Log.d("alnotra", "onActivityResult");

		// Built before any branch because it is both the result intent and the flag source that
		// persistUriPermissions masks: of READ and WRITE only READ is set, so takeFlags is READ.
		final Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);

		// A cancelled picker or preview returns with no dialog and leaves the activity open.
		if(resultCode == RESULT_CANCELED)
			return;

		ArrayList<String> mChatAttachments = new ArrayList<>();

		// Camera or video chooser: the URI comes from the result data when present, otherwise from
		// the picture URI ImageChooser prepared.
		if(requestCode == IntentCode.IMAGE_CHOOSER
			&& resultCode == RESULT_OK
		)
		{
			Uri inputUri;
			if(data != null && data.getData() != null)
				inputUri = data.getData();
			else
				inputUri = mImageChooser.getCurrentPictureUri();

			if(inputUri == null)
				return;

			persistUriPermissions(intent, inputUri);
			mChatAttachments.add(inputUri.toString());
		}
		else if(requestCode == CHOOSE_FROM_GALLERY
			|| requestCode == CHOOSE_FROM_FILES
		)
		{
			// A multi-selection arrives as ClipData and a single one as getData.
			final Uri firstUri = data.getData();
			final ClipData clipData = data.getClipData();
			//複数ファイル選択時
			if(clipData != null && clipData.getItemCount() > 1 )
			{
				//ファイル数エラー
				if(clipData.getItemCount() > MAXIMUM_FILE_ATTACHMENTS)
				{
					// For example, 11 items exceed the limit of 10: the dialog shows and nothing
					// is returned.
					new AlertDialog.Builder(this)
						.setTitle(R.string.chat_file_count_limit_title)
						.setMessage(R.string.chat_file_count_limit_message)
						.setPositiveButton(R.string.common_ok, null)
						.show();

					return;
				}

				// The first item that fails checkAttachmentError aborts the whole batch; items
				// already added are dropped because the method returns before setResult.
				for(int i = 0; i < clipData.getItemCount(); i++)
				{
					final Uri uri = clipData.getItemAt(i).getUri();
					if(FileAttachmentUtils.checkAttachmentError(this, uri))
						return;
					persistUriPermissions(intent, uri);
					mChatAttachments.add(uri.toString());
				}
			}
			//単数ファイル選択時
			else if(firstUri != null)
			{
				//プレビュー画面へ
				if(FileAttachmentUtils.checkAttachmentError(this, firstUri))
					return;
				persistUriPermissions(intent, firstUri);
				// The single file goes to the preview with its URI, extension, request code and
				// source, so the preview can offer to pick again from the same source.
				final String extension = FileAttachmentUtils.getMimeTypeExtension(this, firstUri);
				final Intent previewIntent = new Intent(this, LessonChatFileActivity.class);
				previewIntent.putExtra(LessonChatFileActivity.CHAT_ATTACHMENT_FILE_URL, firstUri.toString());
				previewIntent.putExtra(LessonChatFileActivity.CHAT_ATTACHMENT_FILE_EXTENSTION, extension);
				previewIntent.putExtra(LessonChatFileActivity.REQUEST_CODE, SELECT_SINGLE_FILE);
				previewIntent.putExtra(LessonChatFileActivity.FILE_SOURCE, requestCode);
				startActivityForResult(previewIntent, SELECT_SINGLE_FILE);
			}
		}
		//プレビュー画面の結果
		else if(requestCode == SELECT_SINGLE_FILE)
		{
			// Preview answers: send returns the URI from data; a source code reopens that picker
			// by clicking its button.
			if(resultCode == RESULT_CODE_SEND_FILE)
			{
				final Uri uri = data.getData();
				persistUriPermissions(intent, uri);
				mChatAttachments.add(uri.toString());
			}
			else if(resultCode == CHOOSE_FROM_GALLERY)
				mGalleryButton.callOnClick();
			else if(resultCode == CHOOSE_FROM_FILES)
			{
				// Skips the file warning dialog for this reopen only; the file button's handler
				// sets the flag back to true.
				mShowFileExplanation = false;
				mFileButton.callOnClick();
			}
		}

		// The activity finishes with RESULT_OK only when at least one attachment was collected; a
		// preview launch or picker reopen leaves it open.
		if(!mChatAttachments.isEmpty())
		{
			Bundle bundle = new Bundle();
			bundle.putStringArrayList(INTENT_SEND_FILE, mChatAttachments);
			intent.putExtras(bundle);
			setResult(RESULT_OK, intent);
			finish();
		}
	}

	/**
	 * Grants read plus persistable access on the URI to this package, retrying read-only if the
	 * combined flags are rejected, then takes persistable permission with the read bit from
	 * intent. Failures are only logged, so the caller still adds the URI.
	 */
	private void persistUriPermissions(Intent intent, Uri uri)
	{
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		{
			try {
				grantUriPermission(
					getPackageName(), 
					uri,
					Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
				);
			} catch(IllegalArgumentException e) {
				grantUriPermission(
					getPackageName(), 
					uri,
					Intent.FLAG_GRANT_READ_URI_PERMISSION
				);
			} catch(SecurityException e) {
				Log.e("", e.toString());
			}

			try {
				final int takeFlags = (intent.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
				getContentResolver().takePersistableUriPermission(uri, takeFlags);
			} catch(SecurityException e) {
				Log.e("", e.toString());
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lesson_menu_input_message);
		mLessonDataManager = LessonDataManager.getInstance();
		// Starts in the keyboard state, so the first measured keyboard height is handled as an
		// open keyboard.
		mKeyboardState = KEYBOARD_STATE_OPEN_KEYBOARD;

		// Example: a 1920px screen gives 640, and 200dp at density 3 gives 600, so the phrase
		// height starts at 640.
		mPhraseHeight =(int) Math.max(ScreenUtils.getScreenHeight(this)/3, ScreenUtils.dipToPixel(this, 200));

		// View の取得
		mChatInputView = findViewById(R.id.chat_layout_input);
		mSendButton = findViewById(R.id.chat_button_send);
		mPhraseButton = findViewById(R.id.chat_button_phrase);
		mOptionsButton = findViewById(R.id.chat_button_options);
		mCameraButton = findViewById(R.id.chat_button_camera);
		mGalleryButton = findViewById(R.id.chat_button_gallery);
		mFileButton = findViewById(R.id.chat_button_files);
		mOptionsView = findViewById(R.id.chat_layout_options);
		mMessageEditText = findViewById(R.id.chat_editText_message);//EditText 設定
		mDetectableLayout = findViewById(R.id.lesson_input_layout_detactableKeyboard);

		mImageChooser = new ImageChooser(this);
		// Disabled until text exists; the watcher below clears it before each change and sets it
		// after, so it ends enabled exactly when the text is non-empty.
		mSendButton.setEnabled(false);

		// EditText 設定
		mMessageEditText.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView view, int actionId, KeyEvent key)
			{
				DebugLog.d("OnEditorActionListener : " + actionId);
				return false;
			}
		});

		mMessageEditText.addTextChangedListener(new TextWatcher()
		{
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				if(s.toString().length() == 0)
				{
					mSendButton.setEnabled(false);
				}
				else
				{
					mSendButton.setEnabled(true);
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
				mSendButton.setEnabled(false);
			}

			public void afterTextChanged(Editable s) {}
		});

		// Tapping outside the input first closes any open panel, and a second tap closes the
		// screen.
		mDetectableLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(mKeyboardState != KEYBOARD_STATE_CLOSED)
					changeKeyboardState(KEYBOARD_STATE_CLOSED);
				else
					finish();
			}
		});
		mDetectableLayout.setKeyboardListener(new DetectableKeyboardEventLayout.KeyboardListener() {
			@Override
			public void onLayoutHeightChanged(int layoutHeight) {
				DebugLog.d("keyboard height : " + layoutHeight);

				// Growth records a new maximum; otherwise the shrink is the keyboard height.
				// Example: maximum 1800, now 1000, gives 800; back at 1800 gives 0.
				if(mLayoutHeight < layoutHeight)
					mLayoutHeight = layoutHeight;
				else
					setKeyboardHeight(mLayoutHeight - layoutHeight);
			}

			@Override
			public void onKeyboardShown() {}

			@Override
			public void onKeyboardHidden() {}
		});

		// チャット下部の入力欄のレイアウトがサイズ変更された場合に入力欄の高さからキーボード高さを更新
		mChatInputView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
			{
				if(mKeyboardState != KEYBOARD_STATE_CLOSED)
					mLessonDataManager.setKeyBoardHeight(mPhraseHeight + mChatInputView.getHeight());
			}
		});

		// 送信ボタン設定
		mSendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				final Intent intent = new Intent();
				intent.putExtra(INTENT_SEND_MESSAGE, mMessageEditText.getText().toString());
				setResult(RESULT_OK, intent);
				finish();
			}
		});

		// Toggles between the phrase pager and the keyboard; the keyboard is hidden before
		// entering the phrase state so the pager takes its place.
		mPhraseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mKeyboardState == KEYBOARD_STATE_OPEN_PHRASE)
				{
					openKeyboard();
					changeKeyboardState(KEYBOARD_STATE_OPEN_KEYBOARD);
				}
				else
				{
					closeKeyboard();
					changeKeyboardState(KEYBOARD_STATE_OPEN_PHRASE);
				}
			}
		});

		// Same toggle between the options row and the keyboard; the options button icon shows
		// which one a tap will bring back.
		mOptionsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				if(mKeyboardState == KEYBOARD_STATE_OPEN_OPTIONS)
				{
					openKeyboard();
					changeKeyboardState(KEYBOARD_STATE_OPEN_KEYBOARD);
				}
				else
				{
					closeKeyboard();
					changeKeyboardState(KEYBOARD_STATE_OPEN_OPTIONS);
				}
			}
		});

		// Without all three permissions, an explanation dialog shows and permission is requested
		// from its OK button; the chooser does not open on that tap.
		mCameraButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String[] permissions = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
				if(!AppPermissionUtils.hasPermissions(LessonMenuInputMessageActivity.this, permissions))
				{
					new AlertDialog.Builder(LessonMenuInputMessageActivity.this)
						.setMessage(R.string.dialog_permission_icon)
						.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								ActivityCompat.requestPermissions(LessonMenuInputMessageActivity.this, permissions, 1);
							}
						})
						.setCancelable(false)
						.show();
				}
				else
				{
					// Photo capture is the chooser's main intent and video capture is an extra
					// entry; both answer with IntentCode.IMAGE_CHOOSER. Quality 0 asks for
					// low-quality video.
					final Intent cameraIntent = mImageChooser.getCameraChooserIntent();
					final Intent videoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
					videoIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
					videoIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, MAX_VIDEO_DURATION_LIMIT);
					final Intent intent = Intent.createChooser(cameraIntent, "");
					intent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{videoIntent});
					startActivityForResult(intent, IntentCode.IMAGE_CHOOSER);
				}
			}
		});

		mGalleryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				String[] permissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
				// Missing permissions are requested and the tap ends; the user taps again after
				// granting.
				if(!AppPermissionUtils.hasPermissions(LessonMenuInputMessageActivity.this, permissions))
				{
					ActivityCompat.requestPermissions(LessonMenuInputMessageActivity.this, permissions, 1);
					return;
				}

				Intent intent = new Intent();
				intent.setType("*/*");
				intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"});
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
					intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
				else
					intent.setAction(Intent.ACTION_GET_CONTENT);
				intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
				startActivityForResult(Intent.createChooser(intent, ""), CHOOSE_FROM_GALLERY);
			}
		});

		mFileButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				String[] permissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
				if(!AppPermissionUtils.hasPermissions(LessonMenuInputMessageActivity.this, permissions))
				{
					ActivityCompat.requestPermissions(LessonMenuInputMessageActivity.this, permissions, 1);
					return;
				}


				if(mShowFileExplanation)
				{
					new AlertDialog.Builder(LessonMenuInputMessageActivity.this)
						.setTitle(R.string.common_warning)
						.setMessage(R.string.chat_file_warning)
						.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								launchFileChooser();
							}
						})
						.show();
				}
				else
					launchFileChooser();

				// Runs right after the dialog is shown, before OK is tapped, so every later tap
				// shows the warning again.
				mShowFileExplanation = true;
			}
		});

		// キーボードを開く
		mMessageEditText.setOnClickListener(new View.OnClickListener() {
			// Tapping the text field collapses the phrase pager to zero height and marks the
			// keyboard as the active panel.
			@Override
			public void onClick(View v) {
				setPhraseViewHeight(0);
				changeKeyboardState(KEYBOARD_STATE_OPEN_KEYBOARD);
			}
		});

		// フレーズ一覧のタブ設定
		mPagerAdapter = new PhrasesPagerAdapter(getSupportFragmentManager());
		mViewPager = findViewById(R.id.viewPager);
		mViewPager.setAdapter(mPagerAdapter);
		mTabLayout = findViewById(R.id.tabLayout);
		mTabLayout.setupWithViewPager(mViewPager);


		// フレーズ機能の表示可否を設定。
		if(UserDataManager.getInstance().isFetchedUser() && UserDataManager.getInstance().getUser().getLanguageId() != null)
		{
			mUsefulPhraseShowFlag = (User.getItemShowFlag() & 2) == 0 || !UserDataManager.getInstance().getUser().getLanguageId().equals("ja") ? false : true;
		}

		mPhraseButton.setVisibility(!mUsefulPhraseShowFlag ? View.GONE : View.VISIBLE);
	}

	private void launchFileChooser()
	{
		// Like the gallery picker but with no MIME filter; the result returns as
		// CHOOSE_FROM_FILES.
		final Intent intent = new Intent();
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
			intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
		else
			intent.setAction(Intent.ACTION_GET_CONTENT);

		intent.setType("*/*");
		intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
		startActivityForResult(Intent.createChooser(intent, ""), CHOOSE_FROM_FILES);
	}

	// ----------------------------
	// Activity ライフサイクル
	// ----------------------------
	@Override
	public void finish() {
		closeKeyboard();
		mLessonDataManager.setKeyBoardHeight(((int)ScreenUtils.dipToPixel(this, 48)));
		super.finish();
		overridePendingTransition(R.anim.no_change, R.anim.alpha_exit);
	}

	@Override
	public void initAllowedOrientation()
	{
		// Lets the screen follow any orientation.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}

	// ----------------------------
	// UsefulPhraseListFragment.UsefulPhraseCallback
	// ----------------------------
	@Override
	public void selectPhrase(String text)
	{
		// Adding 3 pushes the phrase help count to the threshold checked in setKeyboardHeight, so
		// using a phrase stops the help tip. The text replaces the field's content.
		PreferencesManager.getInstance(this).addShowHelpCount("phrase", 3);
		mMessageEditText.setText(text);
	}

	/**
	 * キーボードの高さ ( + ボタンの表示分も加える) をセットし、今の keyboardState に応じて次の行動を行う
	 */
	public void setKeyboardHeight(int keyboardHeight)
	{
		DebugLog.d("setKeyboardHeight : " + keyboardHeight + ", state = " + mKeyboardState);
		if (mKeyboardState == KEYBOARD_STATE_CLOSED) {
			mLessonDataManager.setKeyBoardHeight(mChatInputView.getHeight());
		} else if (keyboardHeight == 0 && mKeyboardState == KEYBOARD_STATE_OPEN_PHRASE) {
			setPhraseViewHeight(mPhraseHeight);
			mLessonDataManager.setKeyBoardHeight(mPhraseHeight + mChatInputView.getHeight());
		}

		else if (keyboardHeight == 0 && mKeyboardState == KEYBOARD_STATE_OPEN_KEYBOARD) {
			// changeKeyboardState(CLOSED) calls back here with 0, and that call takes the closed
			// branch.
			changeKeyboardState(KEYBOARD_STATE_CLOSED);
		} else {
			mLessonDataManager.setKeyBoardHeight(mChatInputView.getHeight() + keyboardHeight);
			isOpened = keyboardHeight != 0;
			setPhraseViewHeight(0);
			if (keyboardHeight != 0) {
				// Keeps the last nonzero keyboard height so the phrase pager later opens at the
				// same height.
				mPhraseHeight = keyboardHeight;
			}

			// A keyboard appearing while the phrase pager is shown means the user went back to
			// typing.
			if (mKeyboardState == KEYBOARD_STATE_OPEN_PHRASE) {
				changeKeyboardState(KEYBOARD_STATE_OPEN_KEYBOARD);
			}

			if (mLessonDataManager != null && mLessonDataManager.isDuringLesson()) {
				PreferencesManager pref = PreferencesManager.getInstance(this);
				// The tip shows at most once per lesson through the LessonDataManager flag, and
				// only while the stored count is below 3; each showing adds 1.
				if (!mLessonDataManager.isShowedPhraseHelp() && pref.getShowHelpCount("phrase") < 3 && mUsefulPhraseShowFlag) {
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							// The 500ms delay lets the keyboard settle; if the activity is paused
							// by then, the tip is skipped but still counted.
							if(isPaused())
								return;
							showHelp();
						}
					}, 500);
					pref.addShowHelpCount("phrase", 1);
					mLessonDataManager.showedPhraseHelp();
				}
			}
		}
	}

	/**
	 * Fades in the help overlay and scales in the tip; tapping the overlay closes it.
	 */
	private void showHelp()
	{
		final Animation alphaAnimeEnter = AnimationUtils.loadAnimation(this, R.anim.alpha_enter);
		final Animation scaleAnimeEnter = AnimationUtils.loadAnimation(this, R.anim.scale_enter);
		final View baseView = findViewById(R.id.chat_layout_help);
		final View popView = findViewById(R.id.chat_view_help_phrase);

		baseView.setVisibility(View.VISIBLE);
		baseView.startAnimation(alphaAnimeEnter);
		popView.setVisibility(View.VISIBLE);
		popView.startAnimation(scaleAnimeEnter);

		baseView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				closeHelp();
			}
		});
	}

	private void closeHelp()
	{
		final Animation alphaAnimeExit = AnimationUtils.loadAnimation(this, R.anim.alpha_exit);
		final Animation scaleAnimeExit = AnimationUtils.loadAnimation(this, R.anim.scale_exit);
		final View baseView = findViewById(R.id.chat_layout_help);
		final View popView = findViewById(R.id.chat_view_help_phrase);
		// Both views are hidden only when the fade ends, so the exit animations stay visible.
		alphaAnimeExit.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {}

			@Override
			public void onAnimationEnd(Animation animation) {
				popView.setVisibility(View.GONE);
				baseView.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {}
		});
		baseView.startAnimation(alphaAnimeExit);
		popView.startAnimation(scaleAnimeExit);
	}


	/**
	 * Splits height into 48dp of tabs and the rest for the pager. Example at density 3: 800 gives
	 * tabs 144 and pager 656; 0 gives both 0. It returns early if either view is not bound yet.
	 */
	private void setPhraseViewHeight(int height)
	{
		if(mViewPager == null || mTabLayout == null)
			return;

		DebugLog.d("setPhraseViewHeight : " + height);
		int tabLayoutHeight = height == 0 ? 0 : ((int)ScreenUtils.dipToPixel(this, 48));

		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mViewPager.getLayoutParams();
		params.height = height - tabLayoutHeight;
		mViewPager.setLayoutParams(params);

		LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams) mTabLayout.getLayoutParams();
		params2.height = tabLayoutHeight;
		mTabLayout.setLayoutParams(params2);
	}

	/**
	 * キーボードを開く
	 */
	private void openKeyboard()
	{
		mMessageEditText.requestFocus();
		InputMethodManager inputMethodManager=(InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		if(inputMethodManager!=null)
			inputMethodManager.showSoftInput(mMessageEditText, InputMethodManager.SHOW_FORCED);
		changeKeyboardState(KEYBOARD_STATE_OPEN_KEYBOARD);
	}

	/**
	 * キーボードを閉じる
	 */
	public void closeKeyboard()
	{
		if (mMessageEditText != null) {
			mMessageEditText.requestFocus();
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			if (imm != null) {
				imm.hideSoftInputFromWindow(mMessageEditText.getWindowToken(), 0);
			}
		}
	}

	public void changeKeyboardState(int newKeyboardState)
	{
		DebugLog.d("changeKeyboardState: " + newKeyboardState + ", mKeyboardState: " + mKeyboardState);
		// Stored before the switch, so the nested setKeyboardHeight(0) in the closed case already
		// sees the closed state.
		mKeyboardState = newKeyboardState;

		switch(newKeyboardState)
		{
			case KEYBOARD_STATE_OPEN_KEYBOARD:
				mViewPager.setVisibility(View.GONE);
				mTabLayout.setVisibility(View.GONE);
				mOptionsView.setVisibility(View.GONE);
				if (mOptionsButton != null) {
					mOptionsButton.setImageResource(R.drawable.ic_add);
				}
				break;

			case KEYBOARD_STATE_OPEN_PHRASE:
				mViewPager.setVisibility(View.VISIBLE);
				mTabLayout.setVisibility(View.VISIBLE);
				mOptionsView.setVisibility(View.GONE);
				if (mOptionsButton != null) {
					mOptionsButton.setImageResource(R.drawable.ic_add);
				}
				// With the keyboard still open, the pager is sized later, when its hiding is
				// reported as height 0 in setKeyboardHeight.
				if (!isOpened) {
					setPhraseViewHeight(mPhraseHeight);
				}
				break;

			case KEYBOARD_STATE_CLOSED:
				mViewPager.setVisibility(View.GONE);
				mTabLayout.setVisibility(View.GONE);
				mOptionsView.setVisibility(View.GONE);
				closeKeyboard();
				if (mOptionsButton != null) {
					mOptionsButton.setImageResource(R.drawable.ic_add);
				}
				setKeyboardHeight(0);
				break;

			case KEYBOARD_STATE_OPEN_OPTIONS:
				mViewPager.setVisibility(View.GONE);
				mTabLayout.setVisibility(View.GONE);
				mOptionsView.setVisibility(View.VISIBLE);
				closeKeyboard();

				if(mOptionsButton != null)
					mOptionsButton.setImageResource(R.drawable.ic_button_chat_keyboard);
				break;

			default:
				break;
		}
	}

	@Override
	public void closeKeyboardInterface()
	{
		if (mKeyboardState != KEYBOARD_STATE_CLOSED)
		{
			changeKeyboardState(KEYBOARD_STATE_CLOSED);
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		// A short back press, under 400ms between down and up, acts like the outside tap: close
		// the panel, or finish when none is open. Longer presses go to the default handling.
		if((keyCode == KeyEvent.KEYCODE_BACK) && ((event.getEventTime() - event.getDownTime()) < 400))
		{
			if(mKeyboardState != KEYBOARD_STATE_CLOSED)
			{
				changeKeyboardState(KEYBOARD_STATE_CLOSED);
			}
			else
				finish();

			return true;
		}

		return super.onKeyUp(keyCode, event);
	}

	/**
	 * Builds one UsefulPhraseListFragment per phrase category in LessonDataManager, passing the
	 * index as "args_position"; a null list gives no tabs and blank titles.
	 */
	private class PhrasesPagerAdapter extends FragmentPagerAdapter {

		private PhrasesPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position)
		{
			// カテゴリ毎のフレーズ一覧
			UsefulPhraseListFragment fragment = new UsefulPhraseListFragment();
			Bundle args = new Bundle();
			args.putInt("args_position", position);
			fragment.setArguments(args);

			return fragment;
		}

		@Override
		public int getCount()
		{
			// タブの表示数
			if(mLessonDataManager.getUsefulPhrasesList() == null)
				return 0;
			else
				return mLessonDataManager.getUsefulPhrasesList().size();
		}

		@Override
		public CharSequence getPageTitle(int position)
		{
			// タブのタイトル
			if(mLessonDataManager.getUsefulPhrasesList() == null)
				return "";
			else
				return ((UsefulPhrases) mLessonDataManager.getUsefulPhrasesList().get(position)).getCategoryName();
		}

		public UsefulPhraseListFragment findFragmentByPosition(ViewPager viewPager, int position) {
			// instantiateItem hands back the page's fragment, cast to the phrase list type.
			return (UsefulPhraseListFragment)instantiateItem(viewPager, position);
		}
	}
}
