/*
 * Binds chat messages (MessageItem rows) into a single row layout that holds both a left-hand
 * "other" side and a right-hand "my" side. getView hides every sub-layout, then shows the one
 * picked by isFrom and messageBodyType, and rewires the click and long-click listeners on each
 * call because rows are recycled. A group message whose sender has no name triggers a
 * personalMessage request, and handler fills in the name when the reply arrives. Voice clips play
 * through one shared MediaPlayer, with a Timer posting frame numbers to AudioAnimationHandler. A
 * received clip that has no local file is first downloaded, and downloadHandler plays it once the
 * file is ready. A long press opens a popup menu for copy or delete.
 */
package com.syvafen.wx.family.ui.message.adpter;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.syvafen.wx.family.R;
import com.syvafen.wx.family.WXApplication;
import com.syvafen.wx.family.logic.model.ContactItem;
import com.syvafen.wx.family.logic.model.MessageItem;
import com.syvafen.wx.family.logic.model.response.PersonInformationResp;
import com.syvafen.wx.family.service.database.ChatMessageDBHelper;
import com.syvafen.wx.family.service.database.ContactsDBHelper;
import com.syvafen.wx.family.service.download.DownloadItem;
import com.syvafen.wx.family.service.download.FileDownloadManager;
import com.syvafen.wx.family.ui.adapter.ListViewAdapter;
import com.syvafen.wx.family.ui.contact.ContactInfoActivity;
import com.syvafen.wx.family.ui.message.expression.ExpressionUtil;
import com.syvafen.wx.family.ui.message.listener.MsgHandleListener;
import com.syvafen.wx.family.ui.message.view.MenuPopuWindow;
import com.syvafen.wx.family.ui.photo.ImagesActivity;
import com.syvafen.wx.family.ui.video.FFmpegPreviewActivity;
import com.syvafen.wx.family.util.HttpRequestUtil;
import com.syvafen.wx.family.util.LoginUtil;
import com.syvafen.wx.family.util.SharedPreferencesUtil;
import com.syvafen.wx.family.util.Util;
import com.syvafen.wx.family.widget.AsyncImage;
import com.syvafen.wx.family.widget.BaseViewHolder;
import com.syvafen.wx.family.widget.NetHandler;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 聊天列表适配器
 */
public class MessageChatListAdapter extends ListViewAdapter<MessageItem> implements
		OnLongClickListener {

	/**
	 * Holds the popup built by the latest long press; its click callback dismisses through this
	 * field, so the field must still point at that popup when a menu item is tapped.
	 */
	private MenuPopuWindow popuWindow;
	/**
	 * Set through setMsgHandleListener; gets resend requests carrying the row position and delete
	 * notices carrying the removed item. The resend taps skip the call when it is null.
	 */
	private MsgHandleListener handleListener;
	
	/**
	 * Handles the personalMessage reply. It fills in the name, first appellation and avatar of every
	 * message whose userId and from match the contact, then stores the contact. Role "1" is
	 * used when the contact has no studentId, otherwise "2".
	 */
	private Handler handler = new NetHandler(false) {
		public void onSuccess(String msg, Message message) {
			if (message.obj == null) {
				return;
			}
			if (message.obj instanceof PersonInformationResp) {
				PersonInformationResp resp = (PersonInformationResp) message.obj;
				ContactItem item = resp.personalMessageBean;
				if (item != null) {
					for (MessageItem msgItem : mList) {
						// A message is updated only when both its userId and its from value equal
						// the contact's userId and studentId; every matching message in the list
						// is updated, not just the first.
						if (Util.checkNull(msgItem.userId).equals(Util.checkNull(item.userId)) && Util.checkNull(msgItem.from).equals(Util.checkNull(item.studentId))) {
							msgItem.userName = item.name;
							msgItem.userAppellation = item.appellations == null || item.appellations.length == 0 ? "" : Util.checkNull(item.appellations[0]);
							msgItem.userHeader = item.portraitPath;
						}
					}
					// The list is refreshed before the contact is written to the database, so the
					// new names appear without waiting for the insert.
					notifyDataSetChanged();
					ContactsDBHelper helper = new ContactsDBHelper(mContext, LoginUtil.getUserId(mContext));
					item.appellation = item.appellations == null || item.appellations.length == 0 ? "" : item.appellations[0];
					if (TextUtils.isEmpty(item.studentId)) {
						item.role = "1";
						helper.insertUnknownItem(item);
					} else {
						item.role = "2";
						helper.insertUnknownItem(item);
					}
				}
			}
		}
		@Override
		public void onFailed(String errCode, String errMsg, Message message) {
		}
	};

	/**
	 * The database helper is scoped to the logged-in user's id; it is built after super(context)
	 * because mContext is set there.
	 */
	public MessageChatListAdapter(Context context) {
		super(context);
		mChatDBHelper = new ChatMessageDBHelper(mContext, LoginUtil.getUserId(mContext));
	}

	/**
	 * Target file of the voice clip being downloaded. It is written together with imageView just
	 * before the download starts and read back by downloadHandler. A second tap before the first
	 * download finishes overwrites both.
	 */
	private String path;
	private ChatMessageDBHelper mChatDBHelper;
	
	/**
	 * A Handler made with no Looper argument runs on the thread that created the adapter;
	 * FileDownloadManager reports results to it through DownloadItem.handler.
	 */
	private Handler downloadHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// DOWNLOAD_SUCCESS is a finished voice download.
			case FileDownloadManager.DOWNLOAD_SUCCESS:
				// 语音下载成功
				MessageItem audioItem = (MessageItem) msg.obj;
				if (audioItem != null) {
					// The first write stores the downloaded resource; if the clip was still
					// unplayed, the flag is flipped and written again so the database also records
					// it as played.
					mChatDBHelper.updateMessageResource(audioItem.messageId, audioItem);
					if ("0".equals(audioItem.isPlayed)) {
						audioItem.isPlayed = "1";
						mChatDBHelper.updateMessageResource(audioItem.messageId, audioItem);
					}
					// Entries are matched by messageId rather than by identity, so any entry with
					// the same id is shown as played; an empty id matches nothing.
					for (MessageItem item : mList) {
						if (!TextUtils.isEmpty(audioItem.messageId) && audioItem.messageId.equals(item.messageId)) {
							item.isPlayed = "1";
						}
					}
					notifyDataSetChanged();
					// The clip plays right away only if the audio icon remembered at tap time is
					// still visible.
					if (imageView.getVisibility() == View.VISIBLE) {
						startVoiceAnimation(path, imageView, true);
					}
				}
				break;
			}
		}
	};

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		// A new row is inflated only when there is no recycled view; the holder is kept in the
		// view's tag for later calls.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.wx_message_chat_list_item, null);
			
			holder.mTimeView = convertView.findViewById(R.id.message_chat_list_item_time_layout);
			holder.mTimeText = (TextView) convertView.findViewById(R.id.message_chat_list_item_time);

			holder.otherNameText = (TextView) convertView.findViewById(R.id.message_chat_list_item_other_name);
			holder.otherLayout = convertView.findViewById(R.id.message_chat_list_item_other_layout);
			holder.otherHeadImageView = (ImageView) convertView.findViewById(R.id.message_chat_list_item_other_head_imageview);
			holder.otherTextLayout = convertView.findViewById(R.id.message_chat_list_item_other_text_layout);
			holder.otherImageLayout = convertView.findViewById(R.id.message_chat_list_item_other_image_layout);
			holder.otherTextView = (TextView) convertView.findViewById(R.id.message_chat_list_item_other_textview);
			holder.otherImageView = (AsyncImage) convertView.findViewById(R.id.message_chat_list_item_other_image);
			holder.otherAudioLayout = convertView.findViewById(R.id.message_chat_list_item_other_audio_layout);
			holder.otherAudioImage = (ImageView) convertView.findViewById(R.id.message_chat_list_item_other_audio_image);
			holder.otherAudioText = (TextView) convertView.findViewById(R.id.message_chat_list_item_other_audio_text);
			holder.otherAudioNotPlayedView = convertView.findViewById(R.id.message_chat_list_item_other_not_played);
			holder.otherVideoLayout = convertView.findViewById(R.id.message_chat_list_item_other_video_layout);
			holder.otherVideoImage = (ImageView) convertView.findViewById(R.id.message_chat_list_item_other_video_image);

			holder.myLayout = convertView.findViewById(R.id.message_chat_list_item_my_layout);
			holder.myHeadImageView = (ImageView) convertView.findViewById(R.id.message_chat_list_item_my_head_imageview);
			holder.myTextLayout = convertView.findViewById(R.id.message_chat_list_item_my_text_layout);
			holder.myImageLayout = convertView.findViewById(R.id.message_chat_list_item_my_image_layout);
			holder.myTextView = (TextView) convertView.findViewById(R.id.message_chat_list_item_my_textview);
			holder.myImageView = (AsyncImage) convertView.findViewById(R.id.message_chat_list_item_my_image);
			holder.myAudioLayout = convertView.findViewById(R.id.message_chat_list_item_my_audio_layout);
			holder.myAudioImage = (ImageView) convertView.findViewById(R.id.message_chat_list_item_my_audio_image);
			holder.myAudioText = (TextView) convertView.findViewById(R.id.message_chat_list_item_my_audio_text);
			holder.myVideoLayout = convertView.findViewById(R.id.message_chat_list_item_my_video_layout);
			holder.myVideoImage = (ImageView) convertView.findViewById(R.id.message_chat_list_item_my_video_image);
			holder.mNotArriveView = convertView.findViewById(R.id.message_chat_list_item_my_not_arrive_layout);
			holder.mSendingView = convertView.findViewById(R.id.message_chat_list_item_my_sending_layout);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// A null list or null entry returns the row without rebinding, leaving whatever a recycled
		// row showed before.
		if (mList == null || mList.get(position) == null) {
			return convertView;
		}
		final MessageItem item = mList.get(position);
		if (item == null) {
			return convertView;
		}
		// Every side and content layout is hidden first, so a recycled row never keeps the
		// previous message's layout visible.
		holder.otherLayout.setVisibility(View.GONE);
		holder.myLayout.setVisibility(View.GONE);
		
		holder.myTextLayout.setVisibility(View.GONE);
		holder.myImageLayout.setVisibility(View.GONE);
		holder.myAudioLayout.setVisibility(View.GONE);
		holder.myVideoLayout.setVisibility(View.GONE);
		
		holder.otherImageLayout.setVisibility(View.GONE);
		holder.otherTextLayout.setVisibility(View.GONE);
		holder.otherAudioLayout.setVisibility(View.GONE);
		holder.otherVideoLayout.setVisibility(View.GONE);
		
		holder.mTimeView.setVisibility(View.GONE);
		
		if (!TextUtils.isEmpty(item.msgTime)) {
			holder.mTimeView.setVisibility(View.VISIBLE);
			holder.mTimeText.setText(Util.checkNull(item.msgTime));
		} else {
			holder.mTimeView.setVisibility(View.GONE);
		}
		
		// The sender label is shown only for group messages; one-to-one chats hide it.
		if (!TextUtils.isEmpty(item.groupId)) {
			holder.otherNameText.setVisibility(View.VISIBLE);
			String name;
			if (!TextUtils.isEmpty(item.userAppellation)) {
				// With an appellation, role "1" appends "老师" to the name, and any other role
				// appends a space and the appellation; for example, userName "Li" with appellation
				// "mother" and role "2" gives "Li mother", while role "1" gives "Li老师".
				if ("1".equals(item.role)) {
					name = Util.checkNull(item.userName) + "老师";
				} else {
					name = Util.checkNull(item.userName) + " " + Util.checkNull(item.userAppellation);
				}
			} else {
				name = Util.checkNull(item.userName);
			}
			// An unnamed sender is labelled "陌生人". Only a received item whose send flag is still
			// true starts a lookup, and the flag is cleared first, so each item asks at most once;
			// the reply is handled by handler.
			if (TextUtils.isEmpty(name)) {
				if ("0".equals(item.isFrom) && item.send) {
					item.send = false;
					Map<String, String> params = HttpRequestUtil.getCommonParams("personalMessage");
					// userType is "1" when the item has no from value and "2" otherwise, matching
					// the role that handler later stores.
					params.put("userType", TextUtils.isEmpty(item.from) ? "1" : "2");
					params.put("id", Util.checkNull(item.userId));
					params.put("stuId", Util.checkNull(item.from));
					HttpRequestUtil.sendHttpPostCommonRequest(mContext, "service/action", params, PersonInformationResp.class, handler);
				}
				holder.otherNameText.setText("陌生人");
			} else {
				holder.otherNameText.setText(name);
			}
		} else {
			holder.otherNameText.setVisibility(View.GONE);
		}
		
		// isFrom "1" draws the message on the "my" side with delivery state; isFrom "0" draws it
		// on the "other" side. Any other value leaves both sides hidden.
		if ("1".equals(item.isFrom)) {
			
			holder.mNotArriveView.setVisibility(View.GONE);
			holder.mSendingView.setVisibility(View.GONE);
			
			// Status "0" shows the sending indicator until the gap between recTime and the
			// server-adjusted current time exceeds 20000 in absolute value; after that it shows
			// the not-arrived view. Status "2" shows not-arrived at once, and status "1" shows
			// neither.
			if ("0".equals(item.status)) {
				// The current time is shifted by the application's timeDifference before it is
				// compared with recTime; for example, a gap of 25000 shows the resend view, while
				// 15000 keeps showing the sending indicator.
				if (Math.abs(Util.timeDifference(item.recTime, String.valueOf(System.currentTimeMillis() + WXApplication.getInstance().timeDifference))) > 20000) {
					holder.mNotArriveView.setVisibility(View.VISIBLE);
					// The position is stored in the tag and read back in the click, so resend gets
					// the row index from when this view was last bound.
					holder.mNotArriveView.setTag(position);
					holder.mNotArriveView.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View view) {
							try {
								view.setVisibility(View.GONE);
								int position = (Integer) view.getTag();
								if (handleListener != null) {
									handleListener.resend(position);
								}
							} catch (Exception e) {
								
							}
						}
					});
				} else {
					holder.mSendingView.setVisibility(View.VISIBLE);
				}
			} else if ("2".equals(item.status)) {
				holder.mNotArriveView.setVisibility(View.VISIBLE);
				holder.mNotArriveView.setTag(position);
				holder.mNotArriveView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						try {
							view.setVisibility(View.GONE);
							int position = (Integer) view.getTag();
							if (handleListener != null) {
								handleListener.resend(position);
							}
						} catch (Exception e) {
							
						}
					}
				});
			} else if ("1".equals(item.status)) {
				holder.mNotArriveView.setVisibility(View.GONE);
				holder.mSendingView.setVisibility(View.GONE);
			}
			
			holder.myLayout.setVisibility(View.VISIBLE);
			// The user's own avatar comes from the "header" shared preference, not from the
			// message.
			ImageLoader.getInstance().displayImage(SharedPreferencesUtil.getSharedPreferences(mContext, "header", ""), holder.myHeadImageView, WXApplication.getInstance().optionsCircle);
			// Body type "1" is text run through ExpressionUtil, "4" is an image, "2" is audio and
			// "3" is a video thumbnail; any other type shows no content layout.
			if ("1".equals(item.messageBodyType)) {
				holder.myTextLayout.setVisibility(View.VISIBLE);
				holder.myTextView.setText(ExpressionUtil.handlerContent(mContext, Util.checkNull(item.text)));
			} else if ("4".equals(item.messageBodyType)) {
				holder.myImageLayout.setVisibility(View.VISIBLE);
				holder.myImageView.loadImage(item);
			} else if ("2".equals(item.messageBodyType)) {
				holder.myAudioLayout.setVisibility(View.VISIBLE);
				// Outgoing audio shows the duration text as stored, with '' appended and no
				// rounding.
				holder.myAudioText.setText(Util.checkNull(item.duration) + "''");
			} else if ("3".equals(item.messageBodyType)) {
				holder.myVideoLayout.setVisibility(View.VISIBLE);
				ImageLoader.getInstance().displayImage("file://" + item.thumbLocalPath, holder.myVideoImage, WXApplication.getInstance().options);
			}
		} else {
			if ("0".equals(item.isFrom)) {
				holder.otherLayout.setVisibility(View.VISIBLE);
				ImageLoader.getInstance().displayImage(item.userHeader, holder.otherHeadImageView, WXApplication.getInstance().optionsCircle);
				if ("1".equals(item.messageBodyType)) {
					holder.otherTextLayout.setVisibility(View.VISIBLE);
					holder.otherTextView.setText(ExpressionUtil.handlerContent(mContext, Util.checkNull(item.text)));
				} else if ("4".equals(item.messageBodyType)) {
					holder.otherImageLayout.setVisibility(View.VISIBLE);
					holder.otherImageView.loadImage(item);
				} else if ("2".equals(item.messageBodyType)) {
					holder.otherAudioLayout.setVisibility(View.VISIBLE);
					String duration = null;
					try {
						// Received durations are rounded to whole seconds; "3.6" shows 4'' and
						// "3.4" shows 3''. A null or unparsable value falls into the catch and
						// shows 0''.
						duration = Math.round(Float.parseFloat(item.duration)) + "''";
					} catch (Exception e) {
						duration = "0''";
					} finally {
						holder.otherAudioText.setText(duration);
					}
					// The unplayed dot appears while isPlayed is "0" or no local file path is
					// known yet.
					if ("0".equals(item.isPlayed) || TextUtils.isEmpty(item.msgLocalPath)) {
						holder.otherAudioNotPlayedView.setVisibility(View.VISIBLE);
					} else {
						holder.otherAudioNotPlayedView.setVisibility(View.GONE);
					}
				} else if ("3".equals(item.messageBodyType)) {
					holder.otherVideoLayout.setVisibility(View.VISIBLE);
					ImageLoader.getInstance().displayImage(item.thumbnailRemotePath, holder.otherVideoImage, WXApplication.getInstance().options);
				}
			}
		}

		// Click targets on both sides are wired whatever the side, because a recycled row may
		// later show the other side.
		holder.otherHeadImageView.setTag(item);
		holder.otherHeadImageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				MessageItem item = (MessageItem) view.getTag();
				Intent intent = new Intent(mContext,ContactInfoActivity.class);
				intent.putExtra("userId", item.userId);
				intent.putExtra("studentId", item.from);
				mContext.startActivity(intent);
			}
		});
		
		holder.myHeadImageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(mContext,ContactInfoActivity.class);
				intent.putExtra("userId", LoginUtil.getUserId(mContext));
				intent.putExtra("studentId", LoginUtil.getStudentId(mContext));
				mContext.startActivity(intent);
			}
		});

		// These tags carry the item to onLongClick, which reads it back from the view it receives.
		holder.myTextLayout.setTag(item);
		holder.myAudioLayout.setTag(item);
		holder.myImageLayout.setTag(item);
		
		// 点击图片查看大图
		holder.myImageLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				showImage(item);
			}
		});

		holder.otherImageLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				showImage(item);
			}
		});

		handleAudioClick(item, holder);

		// Received video passes the whole item to the preview screen, while sent video passes only
		// its local path.
		holder.otherVideoLayout.setTag(item);
		holder.otherVideoLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				MessageItem item = (MessageItem) v.getTag();
				Intent intent = new Intent(mContext, FFmpegPreviewActivity.class);
				intent.putExtra("item", item);
				intent.putExtra("finish", true);
				mContext.startActivity(intent);
			}
		});
		
		holder.myVideoLayout.setTag(item);
		holder.myVideoLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				MessageItem item = (MessageItem) v.getTag();
				Intent intent = new Intent(mContext, FFmpegPreviewActivity.class);
				intent.putExtra("path", item.msgLocalPath);
				intent.putExtra("finish", true);
				mContext.startActivity(intent);
			}
		});
		
		// All eight content layouts share this adapter's onLongClick, which uses the view id to
		// decide whether copy is offered.
		holder.myTextLayout.setOnLongClickListener(this);
		holder.myAudioLayout.setOnLongClickListener(this);
		holder.myVideoLayout.setOnLongClickListener(this);
		holder.myImageLayout.setOnLongClickListener(this);

		holder.otherTextLayout.setTag(item);
		holder.otherAudioLayout.setTag(item);
		holder.otherImageLayout.setTag(item);
		
		holder.otherTextLayout.setOnLongClickListener(this);
		holder.otherAudioLayout.setOnLongClickListener(this);
		holder.otherVideoLayout.setOnLongClickListener(this);
		holder.otherImageLayout.setOnLongClickListener(this);
		return convertView;
	}

	/**
	 * Sent audio plays its local path directly. Received audio plays the local file if it exists
	 * and otherwise downloads it into a new file, and downloadHandler takes over from there.
	 */
	private void handleAudioClick(final MessageItem item,
			final ViewHolder holder) {
		holder.myAudioLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				startVoiceAnimation(item.msgLocalPath, holder.myAudioImage,
						false);
			}
		});
		holder.otherAudioLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {

				if (!TextUtils.isEmpty(item.msgLocalPath) && new File(item.msgLocalPath).exists()) {
					// The first play flips isPlayed to "1" and saves it, so the unplayed dot goes
					// away on the refresh below.
					if ("0".equals(item.isPlayed)) {
						item.isPlayed = "1";
						mChatDBHelper.updateMessageResource(item.messageId, item);
					}
					notifyDataSetChanged();
					startVoiceAnimation(item.msgLocalPath, holder.otherAudioImage, true);
				} else {
					// isPlayed is reset to "0" only when no path was known; an item whose path is
					// set but whose file is gone keeps its flag.
					if (TextUtils.isEmpty(item.msgLocalPath)) {
						item.isPlayed = "0";
					}
					// Each download gets a new name from the current time in milliseconds, such as
					// audio_1700000000000.mp3, so repeated taps never share a file.
					String filePath = "/mnt/sdcard/WXFamily/Audio/audio_" + System.currentTimeMillis() + ".mp3";
					item.msgLocalPath = filePath;
					// path and imageView are remembered so downloadHandler knows what to play, and
					// in which icon to animate, when the download succeeds.
					path = filePath;
					imageView = holder.otherAudioImage;
					downloadFile(item, item.text, filePath);
				}
			}
		});
	}

	/**
	 * Packs one download request; for voice messages the URL passed in is the item's text. The
	 * result comes back to downloadHandler with the item as msg.obj.
	 */
	private void downloadFile(final MessageItem msg, String url, String filePath) {
		DownloadItem item = new DownloadItem();
		item.handler = downloadHandler;
		item.item = msg;
		item.filePath = filePath;
		item.context = mContext;
		item.downloadServer = url;
		FileDownloadManager.getInstance().addDownloadTask(item, 1);
	}

	/**
	 * Opens the image viewer only when the tapped image exists locally. The query is picked by
	 * group, received or sent: group uses the stored group id, received uses from, and sent uses
	 * to.
	 */
	private void showImage(MessageItem item) {
		try {
			if (new File(Util.checkNull(item.msgLocalPath)).exists()) {
				Intent intent = new Intent(mContext, ImagesActivity.class);
				ArrayList<String> paths;
				ChatMessageDBHelper helper = new ChatMessageDBHelper(mContext, LoginUtil.getUserId(mContext));
				if (!TextUtils.isEmpty(item.groupId)) {
					paths = helper.queryGroupPictureMsg(LoginUtil.getGroupId(mContext), item.messageId);
				} else if ("0".equals(item.isFrom)) {
					paths = helper.queryPictureMsg(item.userId, item.from, item.messageId);
				} else {
					paths = helper.queryPictureMsg(item.userId, item.to, item.messageId);
				}
				// The query's last element is the tapped image's index and is removed before the
				// list is passed on; for example, [a, b, c, "1"] opens c-less list [a, b, c] at
				// index 1. An empty list sends no index.
				if (paths.size() > 0) {
					int index = Integer.valueOf(paths.remove(paths.size() - 1));
					intent.putExtra("index", index);
				}
				intent.putStringArrayListExtra("imageUrlList", paths);
				mContext.startActivity(intent);
			}
		} catch (Exception e) {
			
		}
	}

	public void setMsgHandleListener(MsgHandleListener listener) {
		this.handleListener = listener;
	}
	
	/**
	 * Audio icon of the received clip being downloaded; paired with path.
	 */
	private ImageView imageView;
	

	/**
	 * Caches the row's child views so a recycled row skips the findViewById lookups.
	 */
	private class ViewHolder extends BaseViewHolder {
		public ImageView otherAudioImage, otherHeadImageView, myAudioImage,
				myHeadImageView, otherVideoImage, myVideoImage;

		public AsyncImage otherImageView, myImageView;

		public View otherAudioLayout, myAudioLayout, otherLayout, myLayout,
				otherImageLayout, myImageLayout, otherTextLayout,
				myTextLayout, otherVideoLayout, myVideoLayout;

		public TextView otherTextView, myTextView, otherAudioText,
				myAudioText, otherNameText, mTimeText;
		
		public View mTimeView;

		public View otherAudioNotPlayedView;

		public View mNotArriveView;
		
		public View mSendingView;
	}

	/**
	 * Path of the clip last started; it tells a tap on the clip already playing to stop it instead
	 * of restarting it.
	 */
	private String playingPath;
	/**
	 * One player is shared by all rows, so starting any clip stops the one playing. The owner
	 * reaches it through getMediaPlayer.
	 */
	private MediaPlayer mMediaPlayer = new MediaPlayer();

	public MediaPlayer getMediaPlayer() {
		return mMediaPlayer;
	}

	private Timer mTimer = null;
	private TimerTask mTimerTask = null;
	/**
	 * Frame counter for the voice animation, cycling 0 to 2; it is shared across plays, so a new
	 * clip continues from the last frame.
	 */
	private int index = 0;
	private AudioAnimationHandler audioAnimationHandler = null;

	/**
	 * Swaps the voice icon frame: isLeft picks the "from" drawables used for received clips and
	 * the "to" drawables for sent ones. Frames 0 to 2 animate, and any other what value, such as
	 * 3, sets frame 2 as the resting image.
	 */
	private class AudioAnimationHandler extends Handler {

		ImageView imageView;
		boolean isLeft;

		public AudioAnimationHandler(ImageView imageView, boolean isLeft) {
			this.imageView = imageView;
			this.isLeft = isLeft;
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				if (isLeft) {
					imageView.setImageResource(R.drawable.wx_chat_audio_from_0);
				} else {
					imageView.setImageResource(R.drawable.wx_chat_audio_to_0);
				}
				break;
			case 1:
				if (isLeft) {
					imageView.setImageResource(R.drawable.wx_chat_audio_from_1);
				} else {
					imageView.setImageResource(R.drawable.wx_chat_audio_to_1);
				}
				break;
			case 2:
				if (isLeft) {
					imageView.setImageResource(R.drawable.wx_chat_audio_from_2);
				} else {
					imageView.setImageResource(R.drawable.wx_chat_audio_to_2);
				}
				break;
			default:
				if (isLeft) {
					imageView.setImageResource(R.drawable.wx_chat_audio_from_2);
				} else {
					imageView.setImageResource(R.drawable.wx_chat_audio_to_2);
				}
				break;
			}
		}
	}

	/**
	 * A tap on the clip already playing stops it and returns; a tap on another clip stops the
	 * current one and starts the new one. A missing file just returns, leaving the previous
	 * animation running.
	 */
	private void startVoiceAnimation(String voicePath, ImageView voiceImageView, boolean left) {
		try {
			if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
				mMediaPlayer.stop();
				if (playingPath != null && playingPath.equals(voicePath)) {
					return;
				}
			}
			// reset returns the player to its idle state, which setDataSource needs whether or not
			// a clip was playing before.
			mMediaPlayer.reset();
			if (voicePath != null && new File(voicePath).exists()) {
				playingPath = voicePath;
				mMediaPlayer.setDataSource(voicePath);
				mMediaPlayer.prepare();
				mMediaPlayer.start();
			} else {
				return;
			}
		} catch (IllegalStateException | IOException e) {
			// A clip that cannot be played, e.g. a corrupt download, is reported and gets no
			// animation.
			Toast.makeText(mContext, "抱歉，播放失败", Toast.LENGTH_SHORT).show();
			return;
		}

		// Any earlier timer is cancelled before a new one is made, so only one task drives the
		// animation.
		stopTimer();
		// The task keeps its own timer, so that when its clip ends it cancels that timer and not
		// one that a later tap has started.
		final Timer timer = mTimer = new Timer();

		// Sending 3 to the previous handler sets the old row's icon back to its resting frame
		// before the new handler replaces it.
		if (null != audioAnimationHandler) {
			Message message = new Message();
			message.what = 3;
			audioAnimationHandler.sendMessage(message);
		}

		audioAnimationHandler = new AudioAnimationHandler(voiceImageView, left);
		mTimerTask = new TimerTask() {
			@Override
			public void run() {
				Message message = new Message();
				if (mMediaPlayer.isPlaying()) {
					// While the clip plays, frames advance 1, 2, 0, 1 and so on; once playback
					// ends, 3 sets the resting frame.
					index = (index + 1) % 3;
					message.what = index;
					audioAnimationHandler.sendMessage(message);
				} else {
					message.what = 3;
					audioAnimationHandler.sendMessage(message);
					timer.cancel();
				}
			}
		};
		// The first tick runs at once and the rest follow every 500 ms, on the timer's own thread;
		// the frames reach the UI through the handler.
		mTimer.schedule(mTimerTask, 0, 500);
	}

	/**
	 * Cancels both the timer and its task and clears the fields, so a later startVoiceAnimation
	 * begins from a clean state.
	 */
	private void stopTimer() {
		if (null != mTimer) {
			mTimer.cancel();
			mTimer = null;
		}
		if (null != mTimerTask) {
			mTimerTask.cancel();
			mTimerTask = null;
		}
	}

	/**
	 * Lets the owner stop playback and the frame ticks, for example when leaving the chat.
	 */
	public void stopMediaPlayer() {
		stopTimer();
		if (null != mMediaPlayer && mMediaPlayer.isPlaying()) {
			mMediaPlayer.stop();
		}
	}

	/**
	 * The pressed view's tag is the bound MessageItem. Copy is offered only for text layouts.
	 * Delete removes the item from the list and the database, then reports it to the listener with
	 * 0 as the first argument.
	 */
	@Override
	public boolean onLongClick(View v) {
		
		final MessageItem item = (MessageItem) v.getTag();
		popuWindow = new MenuPopuWindow(mContext, new OnClickListener() {
			
			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View v) {
				popuWindow.dismissWindow();
				switch (v.getId()) {
				case R.id.menu_copy:
					// SDK levels above 11 use the content ClipboardManager with a plain-text
					// ClipData; older levels fall back to the text-package clipboard.
					if (Build.VERSION.SDK_INT > 11) {
						ClipboardManager c = (ClipboardManager)mContext.getSystemService(Context.CLIPBOARD_SERVICE);
						c.setPrimaryClip(ClipData.newPlainText("copy", item.text));
					} else {
						android.text.ClipboardManager c = (android.text.ClipboardManager)mContext.getSystemService(Context.CLIPBOARD_SERVICE);
						c.setText(item.text);
					}
					break;
				case R.id.menu_delete:
					// Removal uses the item object itself, so only the entry that was pressed
					// leaves the list, even if another entry has the same messageId.
					mList.remove(item);
					mChatDBHelper.deleteMsgById(item.messageId);
					handleListener.delete(0, item);
					notifyDataSetChanged();
					break;
				}
			}
		});
		
		switch (v.getId()) {
		case R.id.message_chat_list_item_other_text_layout:
		case R.id.message_chat_list_item_my_text_layout:
			popuWindow.setMenuCopyVisible();
			break;
		}
		
		popuWindow.show(v);
		
		// Returning true consumes the long press, so the view's click listener does not also run on
		// release.
		return true;
	}
	
}
