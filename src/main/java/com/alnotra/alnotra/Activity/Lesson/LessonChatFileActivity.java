package com.alnotra.alnotra.Activity.Lesson;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.alnotra.alnotra.R;
import com.alnotra.alnotra.Util.FileAttachmentUtils;

/**
 * Full-screen preview of a chat attachment: Glide for images, ExoPlayer for playable media,
 * otherwise the file name. Request code 104 means preview before sending; any other value means
 * viewing a received file with a save action.
 */
public class LessonChatFileActivity extends AppCompatActivity {

    public static String CHAT_ATTACHMENT_FILE_URL = "chat_attachment_url";
    public static String CHAT_ATTACHMENT_FILE_EXTENSTION = "chat_attachment_extension";
    public static String REQUEST_CODE = "request_code";
    public static String FILE_SOURCE = "choose_from";

    private PlayerView mChatVideo;
    private View mCloseActivity;
    private boolean mIsVideoView;

    // video player
    private SimpleExoPlayer mVideoPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lesson_chat_file_preview);

        mChatVideo = findViewById(R.id.chat_video_view);
        mCloseActivity = findViewById(R.id.actionBar_button_back);
        ImageView chatPhoto = findViewById(R.id.chat_photo_view);
        View chatVideoFrame = findViewById(R.id.chat_video_frame);
        TextView chatFileText = findViewById(R.id.chat_file_text_view);
        TextView sendFile = findViewById(R.id.file_action);

        Intent intent = getIntent();
        final String chatAttachmentUrl = intent.getStringExtra(CHAT_ATTACHMENT_FILE_URL);

        // Missing extra gives -1, which falls through to view mode.
        int choose = intent.getIntExtra(REQUEST_CODE, -1);

        // request code for previewing a file before sending it
        if (choose == 104) {
            // Send mode derives the extension from the URI's MIME type; view mode reads it from an
            // intent extra.
            String extension = FileAttachmentUtils.getMimeTypeExtension(this, Uri.parse(chatAttachmentUrl));

            // Returned as the result code on close. Missing extra gives -1, the same value as
            // Activity.RESULT_OK, so callers must tell it apart from send's code 1.
            final int choseFrom = intent.getIntExtra(FILE_SOURCE, -1);
            // File Preview
            if (FileAttachmentUtils.isImageFile(extension)) {
                Glide.with(this)
                        .load(chatAttachmentUrl)
                        .error(R.drawable.img_error)
                        .placeholder(FileAttachmentUtils.getImagePlaceHolder(this))
                        .into(chatPhoto);

            } else if(FileAttachmentUtils.isVideoFile(extension) || FileAttachmentUtils.isAudioFile(extension)){
                mChatVideo.setVisibility(View.VISIBLE);
                chatVideoFrame.setVisibility(View.VISIBLE);
                chatPhoto.setVisibility(View.GONE);
                mIsVideoView = true;
                initializePlayer(chatAttachmentUrl);

            } else {
                String fileName = FileAttachmentUtils.getAttachmentFileName(this, Uri.parse(chatAttachmentUrl));
                chatPhoto.setVisibility(View.GONE);
                chatFileText.setVisibility(View.VISIBLE);
                chatFileText.setText(fileName);

            }

            mCloseActivity.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setResult(choseFrom);
                    finish();
                }
            });

            // View mode keeps the layout's own label for this button.
            sendFile.setText("Send");

            sendFile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Send file
                    Intent output = new Intent();
                    output.setData(Uri.parse(chatAttachmentUrl));
                    setResult(1, output);
                    finish();
                }
            });

        } else {
            String fileExtension = intent.getStringExtra(CHAT_ATTACHMENT_FILE_EXTENSTION);

            // File Preview
            if (FileAttachmentUtils.isVideoFile(fileExtension)) {
                mIsVideoView = true;
                mChatVideo.setVisibility(View.VISIBLE);
                chatVideoFrame.setVisibility(View.VISIBLE);
                chatPhoto.setVisibility(View.GONE);
                initializePlayer(chatAttachmentUrl);

            } else if (FileAttachmentUtils.isImageFile(fileExtension)) {
                Glide.with(this)
                        .load(chatAttachmentUrl)
                        .error(R.drawable.img_error)
                        .placeholder(FileAttachmentUtils.getImagePlaceHolder(this))
                        .into(chatPhoto);

            } else {
                String fileName = FileAttachmentUtils.getAttachmentFileNameFromURL(chatAttachmentUrl);
                chatPhoto.setVisibility(View.GONE);
                chatFileText.setVisibility(View.VISIBLE);
                chatFileText.setText(fileName);
            }

            mCloseActivity.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });

            sendFile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Save file
                    FileAttachmentUtils.saveFile(LessonChatFileActivity.this, chatAttachmentUrl, FileAttachmentUtils.generateFileDestination(fileExtension));
                }
            });

        }

    }

    /**
     * Playback resumes only here, so a pause that does not stop the activity leaves the video
     * paused on return.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (mIsVideoView) {
            playPlayer();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mIsVideoView) {
            pausePlayer();
        } 
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mIsVideoView) {
            releasePlayer();
        }
    }

    private void initializePlayer(String chatAttachmentUrl) {
        mVideoPlayer = ExoPlayerFactory.newSimpleInstance(
                this,
                new DefaultTrackSelector());

        Uri uri = Uri.parse(chatAttachmentUrl);

        String userAgent = Util.getUserAgent(this, getString(R.string.app_name));
        DataSource.Factory dataSourceFactory = new DefaultDataSourceFactory(this, userAgent);
        // ExtractorMediaSource reads a single progressive file, not an adaptive stream.
        ExtractorMediaSource mediaSource = new ExtractorMediaSource.Factory(
                dataSourceFactory).setExtractorsFactory(new DefaultExtractorsFactory()).
                createMediaSource(uri);

        // Prepare the player with the source.
        mVideoPlayer.prepare(mediaSource);

        // Playback starts on its own once enough data is buffered.
        mVideoPlayer.setPlayWhenReady(true);

        mChatVideo.setPlayer(mVideoPlayer);

    }

    private void playPlayer() {
        if (mVideoPlayer != null) {
            mVideoPlayer.setPlayWhenReady(true);
        }

    }

    private void releasePlayer() {
        pausePlayer();
        // Relies on the mIsVideoView guard in onDestroy; this path dereferences without a null
        // check.
        mVideoPlayer.release();
    }

    private void pausePlayer() {
        if (mVideoPlayer != null) {
            mVideoPlayer.setPlayWhenReady(false);
        }
    }


    /**
     * Back routes through the close button so the result code matches an explicit close. super is
     * not called, so the default back handling on key up does not run.
     */
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mCloseActivity != null) {
                mCloseActivity.callOnClick();
            }
        }
        return false;
    }
}
