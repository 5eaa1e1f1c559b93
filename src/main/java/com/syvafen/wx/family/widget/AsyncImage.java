/*
 * Shows a chat message's picture and fetches the full-size original once. loadImage first tries
 * the message's local file. Failing that, it shows the remote thumbnail, or the message text used
 * as the picture address, and queues a download of the text address through FileDownloadManager.
 * The static sDownloading set is shared by every instance, so a row rebound during a download does
 * not queue a second one. The handler clears the entry when the download ends and, on success,
 * writes the new local path into the message database.
 */
package com.syvafen.wx.family.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.syvafen.wx.family.WXApplication;
import com.syvafen.wx.family.logic.model.MessageItem;
import com.syvafen.wx.family.service.database.ChatMessageDBHelper;
import com.syvafen.wx.family.service.download.DownloadItem;
import com.syvafen.wx.family.service.download.FileDownloadManager;
import com.syvafen.wx.family.util.LoginUtil;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

/**
 * Picture of a chat message. Shows the local file when there is one; otherwise shows the remote
 * thumbnail (or the picture itself) and downloads the original, storing its path in the message
 * so that the viewer can open it.
 */
public class AsyncImage extends ImageView {
	/** Originals being downloaded (by the remote address), so a rebound row does not fetch twice. */
	private static final Set<String> sDownloading = new HashSet<String>();

	public AsyncImage(Context context) {
		super(context);
	}

	public AsyncImage(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void loadImage(final MessageItem item) {
		// A recorded path is used only while the file still exists; a deleted file falls through
		// to the remote picture.
		if (!TextUtils.isEmpty(item.msgLocalPath) && new File(item.msgLocalPath).exists()) {
			ImageLoader.getInstance().displayImage("file://" + item.msgLocalPath, this,
					WXApplication.getInstance().options);
			return;
		}
		// With no thumbnail address, the message text itself is displayed as the picture address.
		String remote = TextUtils.isEmpty(item.thumbnailRemotePath) ? item.text : item.thumbnailRemotePath;
		ImageLoader.getInstance().displayImage(remote, this, WXApplication.getInstance().options);
		// Downloads only when text is an http address; add returns false when the address is
		// already in the set, which skips the second download.
		if (TextUtils.isEmpty(item.text) || !item.text.startsWith("http") || !sDownloading.add(item.text)) {
			return;
		}
		// System.nanoTime in the name keeps files from different downloads apart.
		final String filePath = "/mnt/sdcard/WXFamily/Image/image_" + System.nanoTime() + ".jpg";
		DownloadItem download = new DownloadItem();
		// The handler is bound to the main looper, so its callbacks run on the UI thread whatever
		// thread the download manager posts from.
		download.handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// Any message other than progress ends the download, successful or not, so the
				// address is freed and a later bind can try again.
				if (msg.what != FileDownloadManager.DOWNLOAD_PROGRESS) {
					sDownloading.remove(item.text);
				}
				if (msg.what == FileDownloadManager.DOWNLOAD_SUCCESS) {
					// The in-memory item gets the path first, then the message row is updated for
					// the current user, so later loads find the local file.
					item.msgLocalPath = filePath;
					new ChatMessageDBHelper(getContext(), LoginUtil.getUserId(getContext()))
							.updateMessageResource(item.messageId, item);
				}
			}
		};
		download.item = item;
		download.filePath = filePath;
		download.context = getContext();
		download.downloadServer = item.text;
		FileDownloadManager.getInstance().addDownloadTask(download, 1);
	}
}
