/*
 * Plays one video in a TextureView for preview, then either broadcasts it for sending or discards
 * it and deletes the video and cover files. onCreate reads the intent extras, and initViews sizes
 * the view, creates the MediaPlayer and, for a chat message with no local file, queues a download;
 * a success message from that download stores the item and sets the playback path. bindListener
 * then registers the surface listener, and playback starts in prepare once the texture's surface
 * is available. The "finish" extra chooses between a plain back mode and a title bar with a
 * confirm button and a discard dialog.
 */
package com.syvafen.wx.family.ui.video;

import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.TextureView.SurfaceTextureListener;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.syvafen.wx.family.R;
import com.syvafen.wx.family.WXApplication;
import com.syvafen.wx.family.logic.global.GlobalVariable;
import com.syvafen.wx.family.logic.initialize.InitManager;
import com.syvafen.wx.family.logic.model.MessageItem;
import com.syvafen.wx.family.service.database.ChatMessageDBHelper;
import com.syvafen.wx.family.service.download.DownloadItem;
import com.syvafen.wx.family.service.download.FileDownloadManager;
import com.syvafen.wx.family.ui.BaseActivity;
import com.syvafen.wx.family.util.CommonTitleUtil;
import com.syvafen.wx.family.util.LoginUtil;
import com.syvafen.wx.family.widget.CommonDialog;
import com.syvafen.wx.family.widget.CommonDialog.OnButtonClickListener;

import java.io.File;
import java.io.IOException;

public class FFmpegPreviewActivity extends BaseActivity implements SurfaceTextureListener, OnCompletionListener, View.OnClickListener {

	private TextureView textureView;
	private String path;
	private String imagePath;
	/**
	 * When true, the title bar is replaced by a back text and the back key stops and finishes
	 * without asking; when false, the back key opens the discard dialog.
	 */
	private boolean touchFinish = false;
	private MediaPlayer mediaPlayer;
	private View titleView;
	private View backView;
	private View confirmView;
	private View previewBackText;
	private TextView previewTimeText;
	private View previewSaveText;
	private CommonDialog mDialog;
	/**
	 * Set only by onPrepared; taps on the video toggle play and pause only once this is true.
	 */
	private boolean isPrepared = false;
	private View mPreviewView, mDownloadView;
	private ImageView mImageView, mPauseImage;
	private View mProgressView;
	private MessageItem mItem;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getActivityLayout());
		// Order matters: initViews reads the extras loaded here, and bindListener uses the
		// mediaPlayer and textureView that initViews creates.
		getBundle();
		initViews();
		bindListener();

	}

	private void getBundle() {
		path = getIntent().getStringExtra("path");
		imagePath = getIntent().getStringExtra("imagePath");
		touchFinish = getIntent().getBooleanExtra("finish", false);
		mItem = (MessageItem) getIntent().getSerializableExtra("item");
	}

	@Override
	protected void onStop() {
		// Pausing here stops playback while the screen is hidden; the player is kept so it can be
		// started again, and it is released only in onDestroy.
		if (mediaPlayer.isPlaying()) {
			mediaPlayer.pause();
		}
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// However the screen is left, the player's native resources are freed with it.
		mediaPlayer.release();
		super.onDestroy();
	}

	private void prepare(Surface surface) {
		try {
			if (!TextUtils.isEmpty(path)) {
				// reset returns the player to the idle state, so setDataSource is allowed even if
				// prepare runs again on a later surface.
				mediaPlayer.reset();
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mediaPlayer.setDataSource(path);
				mediaPlayer.setSurface(surface);
				mediaPlayer.setOnPreparedListener(new OnPreparedListener() {

					@Override
					public void onPrepared(MediaPlayer mp) {
						isPrepared = true;
						mProgressView.setVisibility(View.GONE);
						previewTimeText.setVisibility(View.VISIBLE);
						// The duration is shown as whole seconds after "00:": 7,500 ms gives 7 and
						// "00:07", and 45,000 ms gives "00:45".
						String s = mp.getDuration() / 1000 < 10 ? "00:0" + mp.getDuration() / 1000 : "00:" + mp.getDuration() / 1000;
						previewTimeText.setText(s);
					}
				});
				// MediaPlayer.prepare() blocks until the source is ready, so http sources are
				// prepared on a new thread; local files are prepared on the calling thread. The
				// progress view shown in initViews for http paths is hidden by onPrepared.
				if (path.startsWith("http")) {
					new Thread() {
						@Override
						public void run() {
							super.run();
							try {
								mediaPlayer.prepare();
								mediaPlayer.seekTo(0);
								mediaPlayer.start();
							} catch (IllegalStateException | IOException e) {
								// e.g. an unreachable stream; reported as for a local file.
								showToast("抱歉，播放失败");
							}
						}

					}.start();
				} else {
					mediaPlayer.prepare();
					mediaPlayer.seekTo(0);
					mediaPlayer.start();
				}
			}
		} catch (Exception e) {
			showToast("抱歉，播放失败");
		}
	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
		// A new Surface is wrapped around the texture each time it becomes available, and prepare
		// restarts playback from the beginning.
		prepare(new Surface(surfaceTexture));
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
		// Returning false tells TextureView not to release the SurfaceTexture when it is
		// destroyed.
		return false;
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {

	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

	}

	private void stop() {
		// Stopping before finish halts sound at once; onDestroy later releases the player.
		mediaPlayer.stop();
		finish();
	}

	@Override
	public void onBackPressed() {
		if (touchFinish) {
			stop();
		} else {
			showCancellDialog();
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// Shows the pause icon at the end of playback; a later tap calls start, which on a
		// completed MediaPlayer plays again from the beginning.
		mPauseImage.setVisibility(View.VISIBLE);
	}

	@Override
	public void initViews() {
		CommonTitleUtil.initCommonTitle(this, "预览", "确定", false, false);
		titleView = findViewById(R.id.preview_title_view);
		backView = findViewById(R.id.common_left_back);
		confirmView = findViewById(R.id.common_title_right);
		previewBackText = findViewById(R.id.preview_back_text);
		previewTimeText = (TextView) findViewById(R.id.preview_time_text);
		previewSaveText = findViewById(R.id.preview_save_text);
		mPreviewView = findViewById(R.id.preview_video_play_view);
		mDownloadView = findViewById(R.id.preview_video_download_view);
		mImageView = (ImageView) findViewById(R.id.preview_video_image);
		mProgressView = findViewById(R.id.preview_video_progress);
		mPauseImage = (ImageView) findViewById(R.id.video_preview_pause_image);

		previewTimeText.setVisibility(View.GONE);
		if (touchFinish) {
			titleView.setVisibility(View.GONE);
			previewBackText.setVisibility(View.VISIBLE);
			previewSaveText.setVisibility(View.INVISIBLE);
		} else {
			titleView.setVisibility(View.VISIBLE);
			previewBackText.setVisibility(View.INVISIBLE);
			previewSaveText.setVisibility(View.INVISIBLE);
		}
		textureView = (TextureView) findViewById(R.id.video_preview_textureview);
		// A width of zero means the global screen values are not yet filled in, so the client is
		// initialised before the width is used below.
		if (GlobalVariable.screenWidth == 0) {
			InitManager.getInstance().initClient(mContext);
		}
		RelativeLayout preview_video_parent = (RelativeLayout) findViewById(R.id.video_preview_layout);
		LayoutParams layoutParams = (LayoutParams) preview_video_parent.getLayoutParams();
		layoutParams.width = GlobalVariable.screenWidth;
		// The video area fills the screen width with a 4:3 ratio; a width of 1080 gives a height
		// of 810.
		layoutParams.height = GlobalVariable.screenWidth * 3 / 4;
		preview_video_parent.setLayoutParams(layoutParams);
		mediaPlayer = new MediaPlayer();
		if (mItem != null) {
			// The message is reloaded from the database by its id, and its stored local path
			// replaces any path passed in the intent.
			ChatMessageDBHelper chatDBHelper = new ChatMessageDBHelper(mContext, LoginUtil.getUserId(mContext));
			mItem = chatDBHelper.getMessageByMsgId(mItem.messageId);
			path = mItem.msgLocalPath;
		}
		// With no local file, the thumbnail is shown and a download to a timestamped file name is
		// queued. The name is set on the item first, so the item returned with the success message
		// carries it.
		if (TextUtils.isEmpty(path) && mItem != null && TextUtils.isEmpty(mItem.msgLocalPath)) {
			mDownloadView.setVisibility(View.VISIBLE);
			imageLoader.displayImage(mItem.thumbnailRemotePath, mImageView, WXApplication.getInstance().options);
			String name = "/mnt/sdcard/WXFamily/Video/video_" + System.currentTimeMillis() + ".mp4";
			mItem.msgLocalPath = name;
			DownloadItem item = new DownloadItem();
			item.handler = downloadHandler;
			item.item = mItem;
			item.filePath = name;
			item.context = getApplication();
			item.downloadServer = mItem.text;
			FileDownloadManager.getInstance().addDownloadTask(item, 1);
		} else {
			// The progress view is shown only for http streams; for local files the preview view
			// appears at once.
			if (!TextUtils.isEmpty(path) && path.startsWith("http")) {
				mProgressView.setVisibility(View.VISIBLE);
			}
			mPreviewView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Receives results from FileDownloadManager for the item queued in initViews.
	 */
	private Handler downloadHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// Only DOWNLOAD_SUCCESS is handled: the item's resource fields are written back to the
			// database and its local path becomes the playback path.
			case FileDownloadManager.DOWNLOAD_SUCCESS:
				MessageItem item = (MessageItem) msg.obj;
				if (item != null) {
					ChatMessageDBHelper chatDBHelper = new ChatMessageDBHelper(mContext, LoginUtil.getUserId(mContext));
					chatDBHelper.updateMessageResource(item.messageId, item);
					path = item.msgLocalPath;
					mDownloadView.setVisibility(View.GONE);
					mPreviewView.setVisibility(View.VISIBLE);
				}

				break;

			default:
				break;
			}
		}
	};

	@Override
	public void bindListener() {
		textureView.setSurfaceTextureListener(this);
		mediaPlayer.setOnCompletionListener(this);
		backView.setOnClickListener(this);
		confirmView.setOnClickListener(this);
		previewBackText.setOnClickListener(this);
		previewSaveText.setOnClickListener(this);
		textureView.setOnClickListener(this);
	}

	@Override
	public int getActivityLayout() {
		return R.layout.wx_video_preview_activity;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.common_left_back:
			showCancellDialog();
			break;
		case R.id.common_title_right:
			Intent intent = new Intent();
			// Confirm sends the video and image paths in a broadcast with action
			// "wx_family_video_send_receiver" and then closes the screen without stopping the
			// player itself.
			intent.putExtra("path", path);
			intent.putExtra("imagePath", imagePath);
			intent.setAction("wx_family_video_send_receiver");
			sendBroadcast(intent);
			finish();
			break;
		case R.id.preview_back_text:
			stop();
			break;
		case R.id.video_preview_textureview:
			// Taps are ignored until the player is prepared, and each tap flips between paused,
			// with the icon shown, and playing.
			if (isPrepared) {
				if (mediaPlayer.isPlaying()) {
					mPauseImage.setVisibility(View.VISIBLE);
					mediaPlayer.pause();
				} else {
					mPauseImage.setVisibility(View.GONE);
					mediaPlayer.start();
				}
			}
			break;
		default:
			break;
		}
	}

	private void showCancellDialog() {
		// The dialog is built once and reused; it cannot be dismissed by touching outside it or by
		// pressing back.
		if (mDialog == null) {
			mDialog = new CommonDialog(mContext, "提示", "确定要放弃本视频吗？", new OnButtonClickListener() {

				@Override
				public void onConfirmClick() {
					// Discarding stops and finishes the screen, then deletes the video file and
					// cover image if they exist on disk.
					stop();
					File videoFile = new File(path);
					File imageFile = new File(imagePath);
					if (videoFile != null && videoFile.exists()) {
						videoFile.delete();
					}
					if (imageFile != null && imageFile.exists()) {
						imageFile.delete();
					}

				}

				@Override
				public void onCancelClick() {

				}
			});
			mDialog.setCanceledOnTouchOutside(false);
			mDialog.cancelBackKey();
			mDialog.setTextGravity(-1, Gravity.LEFT | Gravity.CENTER_VERTICAL);
		}
		// Checking isShowing keeps repeated back presses from stacking the same dialog.
		if (!mDialog.isShowing()) {
			mDialog.showDialog();
		}
	}

}
