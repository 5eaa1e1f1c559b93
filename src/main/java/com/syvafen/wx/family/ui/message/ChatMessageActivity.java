/*
 * Shows one chat conversation, either with one contact or with the class group, and sends text,
 * voice, picture and video messages in it. Messages are read from the local database a page at a
 * time and prepended on pull-to-refresh. New outgoing messages are stored and shown first. Text
 * then goes straight to the push socket, while media is uploaded first and then sent with the
 * remote paths. Broadcasts bring incoming messages, delivery acks, finished video recordings and
 * group mute changes. A timer handler marks messages that got no ack as failed, and the status
 * codes "0", "1" and "2" stay in step between mList and the database.
 */
package com.syvafen.wx.family.ui.message;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.syvafen.wx.family.R;
import com.syvafen.wx.family.WXApplication;
import com.syvafen.wx.family.logic.global.HttpAddressProperties;
import com.syvafen.wx.family.logic.model.ChildrenItem;
import com.syvafen.wx.family.logic.model.ContactItem;
import com.syvafen.wx.family.logic.model.MessageItem;
import com.syvafen.wx.family.logic.model.SocketMsgItem;
import com.syvafen.wx.family.logic.model.response.UploadFileResp;
import com.syvafen.wx.family.mina.MinaManager;
import com.syvafen.wx.family.service.database.ChatMessageDBHelper;
import com.syvafen.wx.family.service.database.ChildrenDBHelper;
import com.syvafen.wx.family.service.database.ContactsDBHelper;
import com.syvafen.wx.family.service.database.SessionMessageDBHelper;
import com.syvafen.wx.family.service.upload.FileUploadManager;
import com.syvafen.wx.family.service.upload.UploadFileTask;
import com.syvafen.wx.family.service.upload.UploadItem;
import com.syvafen.wx.family.ui.BaseActivity;
import com.syvafen.wx.family.ui.audio.SoundMeter;
import com.syvafen.wx.family.ui.message.adpter.MessageChatListAdapter;
import com.syvafen.wx.family.ui.message.expression.ExpressionUtil;
import com.syvafen.wx.family.ui.message.listener.MsgHandleListener;
import com.syvafen.wx.family.ui.message.task.ChatTimerTask;
import com.syvafen.wx.family.ui.message.view.ChatListView;
import com.syvafen.wx.family.ui.photo.CompressPhotoActivity;
import com.syvafen.wx.family.ui.video.FFmpegPreviewActivity;
import com.syvafen.wx.family.util.CommonTitleUtil;
import com.syvafen.wx.family.util.LoginUtil;
import com.syvafen.wx.family.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/**
 * 聊天界面: a person chat (extras userId, studentId) or the class group (extra group = "group").
 */
public class ChatMessageActivity extends BaseActivity implements View.OnClickListener, MsgHandleListener {

	/**
	 * Number of rows fetched per database query; a page shorter than this means the oldest message
	 * has been reached.
	 */
	private static final int PAGE_SIZE = 15;
	/**
	 * Delay in milliseconds (20 s) before the ChatTimerTask for a sent message runs.
	 */
	private static final long SEND_TIMEOUT = 20000;
	/**
	 * Five minutes in milliseconds (300000); neighbouring rows further apart than this get a time
	 * label.
	 */
	private static final long TIME_GAP = 5 * 60 * 1000;
	private static final int REQUEST_CAMERA = 1;
	private static final int REQUEST_GALLERY = 2;
	private static final int REQUEST_COMPRESS = 3;
	private static final int REQUEST_VIDEO = 4;
	private static final String AUDIO_DIR = "/mnt/sdcard/WXFamily/Audio/";
	private static final String VIDEO_DIR = "/mnt/sdcard/WXFamily/Video/";
	private static final String IMAGE_DIR = "/mnt/sdcard/WXFamily/Image/";
	/**
	 * Emoji icons per expression page, not counting the delete key added to every page.
	 */
	private static final int EMOJI_PER_PAGE = 20;

	/**
	 * The partner's user id from the intent; for a group chat the intent has none.
	 */
	private String userId;
	private String studentId;
	private String groupId;
	/**
	 * True only when the intent extra "group" equals "group"; it selects group ids, group sessions
	 * and the "img" socket function throughout.
	 */
	private boolean isGroup;
	private ChatMessageDBHelper mDBHelper;
	private SessionMessageDBHelper mSessionHelper;
	/**
	 * The rows shown, oldest first; the adapter holds this same list, so every change must be
	 * followed by notifyDataSetChanged, usually through refresh().
	 */
	private ArrayList<MessageItem> mList = new ArrayList<MessageItem>();
	private MessageChatListAdapter mAdapter;
	private ChatListView mListView;
	private EditText mEdit;
	private View mSendView;
	private View mTypeView;
	private View mAudioView;
	private View mExpressionView;
	private View mAudioSendView;
	private TextView mRecordText;
	private ImageView mRecordImage;
	private SoundMeter mSoundMeter;
	/**
	 * Full path of the voice file being recorded or waiting for confirm; it is cleared after send
	 * or cancel.
	 */
	private String mAudioPath;
	/**
	 * Starts at -1 and is raised once per RECORD_PROGRESS message, so it ends one below the number
	 * of progress ticks.
	 */
	private int mRecordSeconds;
	private boolean mRecording;
	/**
	 * Shared by the camera and the video capture: it holds the output file until onActivityResult
	 * reads it.
	 */
	private String mCameraPath;
	/**
	 * Id of the oldest loaded row, passed to the query as the cursor for the next older page; it
	 * is null before the first load.
	 */
	private String mOldestId;
	/**
	 * Set once a page comes back short; after that loadMore does nothing.
	 */
	private boolean mNoMore;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The views must exist and the adapter must be created in initViews before loadMore,
		// because refresh() calls the adapter.
		setContentView(getActivityLayout());
		userId = Util.checkNull(getIntent().getStringExtra("userId"));
		studentId = Util.checkNull(getIntent().getStringExtra("studentId"));
		isGroup = "group".equals(getIntent().getStringExtra("group"));
		groupId = isGroup ? LoginUtil.getGroupId(mContext) : "";
		mDBHelper = new ChatMessageDBHelper(mContext, LoginUtil.getUserId(mContext));
		mSessionHelper = new SessionMessageDBHelper(mContext, LoginUtil.getUserId(mContext));
		initViews();
		bindListener();
		// Loads the newest page, and the next line scrolls to its end.
		loadMore();
		mListView.setSelection(mList.size());
		// Marks the whole conversation read, since it is now on screen.
		mDBHelper.updateReadStatus(userId, studentId, groupId);
		// The receiver stays registered until onDestroy, so broadcasts update the list even while
		// the screen is paused.
		IntentFilter filter = new IntentFilter("wx_family_notification_msg");
		filter.addAction("wx_family_message_update_receiver");
		filter.addAction("wx_family_video_send_receiver");
		filter.addAction(MinaManager.CHAT_STATUS_ACTION);
		registerReceiver(receiver, filter);
	}

	@Override
	public int getActivityLayout() {
		return R.layout.wx_message_chat_activity;
	}

	@Override
	public void initViews() {
		String title;
		if (isGroup) {
			ChildrenItem child = LoginUtil.getChildrenItem(mContext);
			// A group title is the current child's class name followed by "班级群"; with no child
			// item only the suffix is shown.
			title = (child == null ? "" : Util.checkNull(child.classinfoName)) + "班级群";
		} else {
			ContactItem contact = new ContactsDBHelper(mContext, LoginUtil.getUserId(mContext)).queryContactById(userId,
					studentId);
			if (contact == null || TextUtils.isEmpty(contact.name)) {
				title = "陌生人";
			} else {
				// Example: name "Li" and appellation "Dad" give "Li（Dad）"; with no appellation the
				// name stands alone.
				title = contact.name + (TextUtils.isEmpty(contact.appellation) ? "" : "（" + contact.appellation + "）");
			}
		}
		CommonTitleUtil.initCommonTitle(this, title, 0, false, true);
		mListView = (ChatListView) findViewById(R.id.message_chat_listview);
		mEdit = (EditText) findViewById(R.id.message_chat_edit);
		mSendView = findViewById(R.id.message_chat_send);
		mTypeView = findViewById(R.id.message_chat_type_view);
		mAudioView = findViewById(R.id.message_chat_audio_view);
		mExpressionView = findViewById(R.id.message_chat_expression_view);
		mAudioSendView = findViewById(R.id.message_chat_audio_send_view);
		mRecordText = (TextView) findViewById(R.id.message_chat_audio_record_text);
		mRecordImage = (ImageView) findViewById(R.id.message_chat_audio_record_image);
		mAdapter = new MessageChatListAdapter(mContext);
		mAdapter.setMsgHandleListener(this);
		mAdapter.setListView(mListView);
		mAdapter.setList(mList);
		mListView.setAdapter(mAdapter);
		// Only pull-down is used; it loads older pages, and there is no load-more at the bottom.
		mListView.setPullLoadEnable(false);
		mListView.setPullRefreshEnable(true);
		mSoundMeter = new SoundMeter(mContext, audioHandler);
		initExpression();
		// Runs last because it needs the edit box, the buttons and the panels that were found
		// above.
		updateChatStatus();
	}

	@Override
	public void bindListener() {
		mListView.setXListViewListener(new ChatListView.IXListViewListener() {
			public void onRefresh() {
				// Remembers the row count so the selection can be moved past the rows just
				// prepended. Example: 15 rows before and 15 added select row 15, so the row that
				// was on top stays in view.
				int before = mList.size();
				loadMore();
				mListView.stopRefresh();
				mListView.setSelection(mList.size() - before);
			}

			public void onLoadMore() {
			}
		});
		int[] ids = { R.id.message_chat_picture, R.id.message_chat_expression, R.id.message_chat_send,
				R.id.message_chat_type_carema, R.id.message_chat_type_picture, R.id.message_chat_type_audio,
				R.id.message_chat_type_video, R.id.message_chat_audio_record_image, R.id.message_chat_audio_send_cancel,
				R.id.message_chat_audio_send_confirm, R.id.message_chat_edit };
		for (int id : ids) {
			findViewById(id).setOnClickListener(this);
		}
		mEdit.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			// The send button is enabled only for text that is not blank; clearing the box after a
			// send disables it again.
			public void afterTextChanged(Editable s) {
				mSendView.setEnabled(s.toString().trim().length() > 0);
			}
		});
		mSendView.setEnabled(false);
	}

	/**
	 * Group input is disabled while the class group's chat status is "0".
	 */
	private void updateChatStatus() {
		// A person chat is always allowed; only a group chat checks the stored chat status of the
		// current child.
		boolean allowed = !isGroup
				|| new ChildrenDBHelper(mContext, LoginUtil.getUserId(mContext)).querryCurrentChatStatus();
		mEdit.setEnabled(allowed);
		mEdit.setHint(allowed ? "" : "班级群已禁言");
		findViewById(R.id.message_chat_picture).setEnabled(allowed);
		findViewById(R.id.message_chat_expression).setEnabled(allowed);
		// When the group is muted, open panels are closed and send is disabled. When it is allowed
		// again, send stays off until the text watcher sees text that is not blank.
		if (!allowed) {
			mSendView.setEnabled(false);
			hidePanels();
		}
	}

	/**
	 * Prepends the next older page and refreshes the time separators.
	 */
	private void loadMore() {
		if (mNoMore) {
			return;
		}
		ArrayList<MessageItem> page = mDBHelper.queryChatMsg(userId, studentId, groupId, mOldestId, PAGE_SIZE);
		// Example: a page of 15 keeps paging, and a page of 7 sets mNoMore. If exactly 15 rows
		// were left, the next call returns an empty page and stops then.
		if (page.size() < PAGE_SIZE) {
			mNoMore = true;
		}
		if (!page.isEmpty()) {
			// The first row of the page is taken as the oldest one. This only holds if the query
			// returns rows oldest first, which prepending them to mList also expects.
			mOldestId = page.get(0).id;
			mList.addAll(0, page);
			refresh();
		}
	}

	/**
	 * A time label on the first row and wherever more than five minutes passed.
	 */
	private void refresh() {
		// Labels are recomputed for the whole list on each call, so prepending, appending or
		// deleting never leaves a stale separator.
		long prev = 0;
		for (int i = 0; i < mList.size(); i++) {
			MessageItem item = mList.get(i);
			long time = 0;
			try {
				// A recTime that can't be parsed counts as 0. Its own row then gets no label
				// unless it is first, and the next row is labelled, since its gap from 0 is large.
				time = Long.parseLong(item.recTime);
			} catch (Exception e) {
			}
			// The gap is measured from the row just before, not from the last labelled row.
			// Example: rows at t, t+3 min and t+6 min get one label, on the first row only.
			item.msgTime = i == 0 || time - prev > TIME_GAP ? formatTime(time) : null;
			prev = time;
		}
		mAdapter.notifyDataSetChanged();
	}

	private static String formatTime(long time) {
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
		// Compares calendar days as strings in the device time zone: today shows "HH:mm", any
		// other day shows the full date and time.
		boolean today = day.format(new Date(time)).equals(day.format(new Date()));
		return new SimpleDateFormat(today ? "HH:mm" : "yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date(time));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.message_chat_send:
			String text = mEdit.getText().toString();
			if (text.trim().length() > 0) {
				// Type "1" is a text message. It is stored before it is sent, so the row exists in
				// both the list and the database when the ack or the timeout arrives.
				MessageItem item = newItem("1");
				item.text = text;
				mEdit.setText("");
				store(item);
				send(item);
			}
			break;
		case R.id.message_chat_picture:
			togglePanel(mTypeView);
			break;
		case R.id.message_chat_expression:
			togglePanel(mExpressionView);
			break;
		case R.id.message_chat_edit:
			hidePanels();
			break;
		case R.id.message_chat_type_carema:
			Util.makeDirs(IMAGE_DIR);
			// The file name carries the current time in milliseconds, so each capture gets a new
			// file under IMAGE_DIR.
			mCameraPath = IMAGE_DIR + "image_" + System.currentTimeMillis() + ".jpg";
			Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			camera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(mCameraPath)));
			startActivityForResult(camera, REQUEST_CAMERA);
			break;
		case R.id.message_chat_type_picture:
			startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI),
					REQUEST_GALLERY);
			break;
		case R.id.message_chat_type_video:
			Util.makeDirs(VIDEO_DIR);
			mCameraPath = VIDEO_DIR + "video_" + System.currentTimeMillis() + ".mp4";
			Intent video = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
			video.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(mCameraPath)));
			startActivityForResult(video, REQUEST_VIDEO);
			break;
		case R.id.message_chat_type_audio:
			togglePanel(mAudioView);
			// Opening the voice panel always hides the confirm bar left over from a recording that
			// was never confirmed.
			mAudioSendView.setVisibility(View.GONE);
			break;
		case R.id.message_chat_audio_record_image:
			if (!mRecording) {
				mRecording = true;
				// The first progress tick brings this to 0, matching the "0''" shown right away.
				mRecordSeconds = -1;
				mRecordText.setText("0''");
				String name = "audio_" + System.currentTimeMillis() + ".amr";
				// mAudioPath is built from the same name that is handed to the SoundMeter.
				mAudioPath = AUDIO_DIR + name;
				mRecordImage.setImageResource(R.drawable.wx_chat_audio_stop_icon);
				mSoundMeter.start(name);
			} else {
				mRecording = false;
				mSoundMeter.stop();
				mRecordImage.setImageResource(R.drawable.wx_chat_audio_start_icon);
			}
			break;
		case R.id.message_chat_audio_send_cancel:
			new File(Util.checkNull(mAudioPath)).delete();
			mAudioPath = null;
			mAudioSendView.setVisibility(View.GONE);
			break;
		case R.id.message_chat_audio_send_confirm:
			// At least two progress ticks are needed. Example: three ticks give mRecordSeconds 2,
			// which is sent as duration "2"; one tick gives 0 and only the too-short toast.
			if (mRecordSeconds < 1) {
				showToast(getString(R.string.chatfooter_too_short));
			} else {
				// Type "2" is voice. It is stored at once with its local path and sent only after
				// the upload returns a remote path.
				MessageItem item = newItem("2");
				item.msgLocalPath = mAudioPath;
				item.duration = String.valueOf(mRecordSeconds);
				// Marks the sender's own voice message as already played.
				item.isPlayed = "1";
				store(item);
				upload(item);
			}
			mAudioPath = null;
			mAudioSendView.setVisibility(View.GONE);
			break;
		}
	}

	private void togglePanel(View panel) {
		// Visibility is read before hidePanels, since hidePanels also hides this panel and
		// toggling would then always show it.
		boolean show = panel.getVisibility() != View.VISIBLE;
		hidePanels();
		panel.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	private void hidePanels() {
		mTypeView.setVisibility(View.GONE);
		mAudioView.setVisibility(View.GONE);
		mExpressionView.setVisibility(View.GONE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled camera, gallery, compress or video activity changes nothing.
		if (resultCode != RESULT_OK) {
			return;
		}
		hidePanels();
		if (requestCode == REQUEST_CAMERA) {
			// Camera and gallery results both go through CompressPhotoActivity; only its result
			// creates the picture message, as type "4".
			startActivityForResult(new Intent(mContext, CompressPhotoActivity.class).putExtra("path", mCameraPath),
					REQUEST_COMPRESS);
		} else if (requestCode == REQUEST_GALLERY && data != null && data.getData() != null) {
			startActivityForResult(
					new Intent(mContext, CompressPhotoActivity.class).putExtra("uri", data.getData().toString()),
					REQUEST_COMPRESS);
		} else if (requestCode == REQUEST_COMPRESS && data != null) {
			MessageItem item = newItem("4");
			item.msgLocalPath = data.getStringExtra("picPath");
			store(item);
			upload(item);
		} else if (requestCode == REQUEST_VIDEO) {
			// The thumbnail is written beside the video with ".jpg" appended, e.g. video_1.mp4
			// gives video_1.mp4.jpg.
			String thumb = mCameraPath + ".jpg";
			try {
				Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(mCameraPath, MediaStore.Video.Thumbnails.MINI_KIND);
				FileOutputStream out = new FileOutputStream(thumb);
				bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
				out.close();
			} catch (Exception e) {
				// Any failure, including a null bitmap from ThumbnailUtils, leaves the preview
				// with no thumbnail path.
				thumb = null;
			}
			// No message is created here; a type "3" message is built only when the video-send
			// broadcast arrives with the path and image path.
			Intent preview = new Intent(mContext, FFmpegPreviewActivity.class);
			preview.putExtra("path", mCameraPath);
			preview.putExtra("imagePath", thumb);
			startActivity(preview);
		}
	}

	/**
	 * A new outgoing message of this conversation, not yet stored.
	 */
	private MessageItem newItem(String type) {
		MessageItem item = new MessageItem();
		// The random UUID is the id that the upload task, the ack broadcast and the timer use to
		// find this message again.
		item.messageId = UUID.randomUUID().toString();
		item.isFrom = "1";
		// Status "0" is pending; the code later sets "1" on an ack broadcast and "2" on a failed
		// upload or timeout.
		item.status = "0";
		item.isRead = "1";
		// In a group the message is filed under the logged-in user's id; in a person chat it is
		// filed under the partner's id, so it joins that conversation.
		item.userId = isGroup ? LoginUtil.getUserId(mContext) : userId;
		item.from = LoginUtil.getStudentId(mContext);
		item.to = isGroup ? groupId : studentId;
		item.groupId = groupId;
		item.messageBodyType = type;
		// Sent time in milliseconds, adjusted by the application's timeDifference. The same value
		// is the sendtime of the envelope and the base for the time labels.
		item.recTime = String.valueOf(System.currentTimeMillis() + WXApplication.getInstance().timeDifference);
		return item;
	}

	private void store(MessageItem item) {
		// Writes the message, then updates the conversation's session entry, so the session list
		// shows it as the newest message.
		mDBHelper.insert(item);
		if (isGroup) {
			mSessionHelper.insertGroupSession(item);
		} else {
			mSessionHelper.insert(item);
		}
		mList.add(item);
		refresh();
		mListView.setSelection(mList.size());
	}

	/**
	 * Sends over the push socket; the ack marks it delivered, else the timer marks it failed.
	 */
	private void send(MessageItem item) {
		// A separate object carries only the body fields into the JSON content, leaving out local
		// paths and status.
		MessageItem wire = new MessageItem();
		wire.messageId = item.messageId;
		wire.from = item.from;
		wire.to = item.to;
		// An empty groupId becomes null, and Gson by default leaves null fields out of the JSON.
		wire.groupId = TextUtils.isEmpty(item.groupId) ? null : item.groupId;
		wire.messageBodyType = item.messageBodyType;
		wire.text = item.text;
		wire.duration = item.duration;
		wire.thumbnailRemotePath = item.thumbnailRemotePath;
		SocketMsgItem envelope = new SocketMsgItem();
		// "img" is the function used for group messages and "im" for person messages; the
		// envelope's "to" is the group id or the partner's user id to match.
		envelope.funcid = isGroup ? "img" : "im";
		envelope.msgid = item.messageId;
		envelope.from = LoginUtil.getUserId(mContext);
		envelope.to = isGroup ? groupId : userId;
		envelope.studentId = item.from;
		envelope.groupId = wire.groupId;
		envelope.sendtime = item.recTime;
		envelope.content = new Gson().toJson(wire);
		// The id is added to the application-wide set before sending, so it is already there if an
		// ack comes back quickly.
		WXApplication.getInstance().getImMsgIds().add(item.messageId);
		WXApplication.getInstance().sendMessage(new Gson().toJson(envelope));
		// The task is given the database helper, the item and timerHandler; timerHandler marks the
		// row failed only when the task posts to it.
		WXApplication.getInstance().getTimerInstance().schedule(new ChatTimerTask(mDBHelper, item, timerHandler),
				SEND_TIMEOUT);
	}

	/**
	 * Uploads a picture, voice or video (with its thumbnail), then sends it with the remote URLs.
	 */
	private void upload(final MessageItem item) {
		UploadItem upload = new UploadItem();
		upload.uploadServer = "http://" + HttpAddressProperties.UPLOAD_FILE_URL;
		// The order of paths decides the order of the response: resource 0 is the media file and
		// resource 1 is its thumbnail, when there is one.
		upload.filePath = TextUtils.isEmpty(item.thumbLocalPath) ? new String[] { item.msgLocalPath }
				: new String[] { item.msgLocalPath, item.thumbLocalPath };
		upload.msgId = item.messageId;
		// Created on the UI thread, so upload results are handled on it and can touch mList and
		// the adapter.
		upload.handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				UploadFileResp resp = msg.what == UploadFileTask.UPLOAD_RESULT ? (UploadFileResp) msg.obj : null;
				if (resp != null && "200".equals(resp.getCode())) {
					if (resp.resourceList != null && !resp.resourceList.isEmpty()) {
						item.text = resp.resourceList.get(0).resourcePath;
						if (resp.resourceList.size() > 1) {
							item.thumbnailRemotePath = resp.resourceList.get(1).resourcePath;
						}
					} else {
						// With no resource list, the single path field of the response is used as
						// the remote path.
						item.text = resp.imgPathAll;
					}
					mDBHelper.updateMessageResource(item.messageId, item);
					// The remote path is saved to the database before the send, so a later resend
					// can tell that the upload is done.
					send(item);
				} else {
					// A failed upload marks the row failed both in memory and in the database;
					// nothing is sent.
					item.status = "2";
					mDBHelper.updateMsgStatus("2", item.messageId);
					mAdapter.notifyDataSetChanged();
				}
			}
		};
		FileUploadManager.getInstance(mContext).addUploadTask(upload);
	}

	@Override
	public void resend(int position) {
		MessageItem item = mList.get(position);
		item.status = "0";
		item.recTime = String.valueOf(System.currentTimeMillis() + WXApplication.getInstance().timeDifference);
		mDBHelper.updateMsgStatus("0", item.messageId);
		mAdapter.notifyDataSetChanged();
		// Media whose text does not yet start with "http" never got a remote path, so it is
		// uploaded again. Example: a picture whose upload failed has empty text and goes back to
		// upload, while text messages of type "1" are always sent again directly.
		if (!"1".equals(item.messageBodyType) && !Util.checkNull(item.text).startsWith("http")) {
			upload(item);
		} else {
			send(item);
		}
	}

	@Override
	public void delete(int position, Object object) {
		// If no rows remain, the session is deleted by the removed message's id. Otherwise it is
		// rewritten from the last row in mList, so it shows the newest message left.
		if (mList.isEmpty()) {
			mSessionHelper.deleteSessionByMessageId(((MessageItem) object).messageId);
		} else if (isGroup) {
			mSessionHelper.insertGroupSession(mList.get(mList.size() - 1));
		} else {
			mSessionHelper.insert(mList.get(mList.size() - 1));
		}
		refresh();
	}

	private Handler timerHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			MessageItem failed = (MessageItem) msg.obj;
			for (MessageItem item : mList) {
				// Every row with the same message id is set to failed; the list is not otherwise
				// changed.
				if (item.messageId.equals(failed.messageId)) {
					item.status = "2";
				}
			}
			mAdapter.notifyDataSetChanged();
		}
	};

	private Handler audioHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == SoundMeter.RECORD_PROGRESS) {
				// Updates the seconds label on each progress tick; the pre-increment makes the
				// first tick show 0.
				mRecordText.setText(++mRecordSeconds + "''");
			} else if (msg.what == SoundMeter.RECORD_SUCCESS) {
				// The confirm bar appears only once the recording has finished.
				mAudioSendView.setVisibility(View.VISIBLE);
			}
		}
	};

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("wx_family_notification_msg".equals(action)) {
				MessageItem item = (MessageItem) intent.getSerializableExtra("item");
				// Only incoming messages of this conversation are appended; the database read flag
				// is updated at once because the message is visible.
				if (item != null && belongs(item)) {
					mList.add(item);
					mDBHelper.updateReadStatus(userId, studentId, groupId);
					refresh();
					mListView.setSelection(mList.size());
				}
			} else if ("wx_family_message_update_receiver".equals(action)) {
				String msgId = intent.getStringExtra("msgId");
				for (MessageItem item : mList) {
					if (item.messageId.equals(msgId)) {
						// An ack turns the matching row to "1" (delivered); an id not in mList
						// changes nothing.
						item.status = "1";
					}
				}
				mAdapter.notifyDataSetChanged();
			} else if ("wx_family_video_send_receiver".equals(action)) {
				// Type "3" is video; the recorded file and its thumbnail are stored, then uploaded
				// together.
				MessageItem item = newItem("3");
				item.msgLocalPath = intent.getStringExtra("path");
				item.thumbLocalPath = intent.getStringExtra("imagePath");
				store(item);
				upload(item);
			} else if (MinaManager.CHAT_STATUS_ACTION.equals(action)) {
				updateChatStatus();
			}
		}
	};

	private boolean belongs(MessageItem item) {
		if (isGroup) {
			// A group chat takes any message with the same group id.
			return groupId.equals(item.groupId);
		}
		// A person message must have no group id, belong to this partner's user id, come from the
		// partner's student id and be sent to the logged-in student id. The sender's own outgoing
		// messages therefore never match.
		return TextUtils.isEmpty(item.groupId) && userId.equals(item.userId) && studentId.equals(Util.checkNull(item.from))
				&& LoginUtil.getStudentId(mContext).equals(item.to);
	}

	/**
	 * Emoji pages of EMOJI_PER_PAGE tokens plus a delete key.
	 */
	private void initExpression() {
		ViewPager pager = (ViewPager) findViewById(R.id.message_chat_expression_viewpager);
		final LinearLayout dots = (LinearLayout) findViewById(R.id.message_chat_expression_dots_container);
		final ArrayList<View> pages = new ArrayList<View>();
		int total = ExpressionUtil.EXPRESSIONS.length;
		// Example: 45 emojis give pages starting at 0, 20 and 40, holding 21, 21 and 6 cells,
		// where the last cell of each is the delete key.
		for (int start = 0; start < total; start += EMOJI_PER_PAGE) {
			final int from = start;
			// The added 1 is the delete key, always the last cell of the page.
			final int count = Math.min(EMOJI_PER_PAGE, total - start) + 1;
			GridView grid = (GridView) getLayoutInflater().inflate(R.layout.wx_message_expression_gridview, null);
			grid.setAdapter(new BaseAdapter() {
				public int getCount() {
					return count;
				}

				public Object getItem(int position) {
					return position;
				}

				public long getItemId(int position) {
					return position;
				}

				public View getView(int position, View convertView, ViewGroup parent) {
					if (convertView == null) {
						convertView = getLayoutInflater().inflate(R.layout.wx_message_expression_grid_item, parent, false);
					}
					ImageView image = (ImageView) convertView.findViewById(R.id.expression_img);
					image.setImageResource(position == count - 1 ? R.drawable.f_delete_icon
							: ExpressionUtil.EXPRESSIONS[from + position]);
					return convertView;
				}
			});
			grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					String text = mEdit.getText().toString();
					if (position == count - 1) {
						// The delete key removes a whole trailing token, else one character.
						int end = text.length() - (text.matches("(?s).*\\[f\\d{3}\\]$") ? 6 : 1);
						text = text.substring(0, Math.max(end, 0));
					} else {
						text += ExpressionUtil.getToken(from + position);
					}
					// The raw token text is run through handlerContent again, so tokens are shown
					// as images, and the cursor is put at the end.
					mEdit.setText(ExpressionUtil.handlerContent(mContext, text));
					mEdit.setSelection(text.length());
				}
			});
			pages.add(grid);
			ImageView dot = new ImageView(mContext);
			dot.setImageResource(R.drawable.wx_chat_expression_dot_selector);
			dot.setPadding(5, 0, 5, 0);
			// Only the first dot starts selected, since pages holds one view right after the first
			// page is added.
			dot.setSelected(pages.size() == 1);
			dots.addView(dot);
		}
		pager.setAdapter(new PagerAdapter() {
			public int getCount() {
				return pages.size();
			}

			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			public Object instantiateItem(ViewGroup container, int position) {
				// Pages are built in advance; the pager only adds and removes the same views, so
				// isViewFromObject compares by identity.
				container.addView(pages.get(position));
				return pages.get(position);
			}

			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			public void onPageSelected(int position) {
				// Selects only the dot whose index matches the page now shown.
				for (int i = 0; i < dots.getChildCount(); i++) {
					dots.getChildAt(i).setSelected(i == position);
				}
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops any voice playback when the screen leaves the foreground.
		mAdapter.stopMediaPlayer();
	}

	@Override
	protected void onDestroy() {
		// Unregisters the receiver from onCreate and stops a recording that is still running, so
		// the recorder is not left open.
		unregisterReceiver(receiver);
		if (mRecording) {
			mSoundMeter.stop();
		}
		mAdapter.stopMediaPlayer();
		super.onDestroy();
	}
}
