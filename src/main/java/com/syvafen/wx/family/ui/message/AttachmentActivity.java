/*
 * Shows an attachment described by a ResourceItem extra, downloads it on first view and lets the
 * user open it in another app. The local name is the MD5 of the resource path plus the file's
 * extension, so the same path always maps to the same cached file. If that file exists, the
 * finished state is shown at once; otherwise a download task is queued and downloadHandler updates
 * the progress and result views. The open button checks the file again and launches ACTION_VIEW
 * with a MIME type looked up from MineTypeList.
 */
package com.syvafen.wx.family.ui.message;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syvafen.wx.family.R;
import com.syvafen.wx.family.logic.global.MineTypeList;
import com.syvafen.wx.family.logic.model.ResourceItem;
import com.syvafen.wx.family.service.download.DownloadItem;
import com.syvafen.wx.family.service.download.FileDownloadManager;
import com.syvafen.wx.family.ui.BaseActivity;
import com.syvafen.wx.family.util.CommonTitleUtil;
import com.syvafen.wx.family.util.SecurityUtil;
import com.syvafen.wx.family.util.Util;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class AttachmentActivity extends BaseActivity
{
	private ResourceItem mItem;

	private TextView mNameTextView;
	private TextView mSizeTextView;
	private TextView mFinishTextView;
	private TextView mOpenTextView;

	private ProgressBar mProgressBar;

	private View mBottomView;

	private String filePath;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(getActivityLayout());
		getBundle();
		initViews();
		bindListener();
	}

	private void getBundle()
	{
		mItem = (ResourceItem) getIntent().getSerializableExtra("item");
		if (mItem == null)
		{
			// A missing extra becomes an empty item, so the views show blanks and initViews
			// returns before anything is downloaded.
			mItem = new ResourceItem();
		}
	}

	@Override
	public void initViews()
	{
		String title = mItem.fileName;
		if (TextUtils.isEmpty(title))
		{
			title = "附件";
		}
		CommonTitleUtil.initCommonTitle(this, title, null, false, true);

		mNameTextView = (TextView) findViewById(R.id.attachment_name);
		mSizeTextView = (TextView) findViewById(R.id.attachment_size);
		mFinishTextView = (TextView) findViewById(R.id.attachment_download_finish_text);
		mProgressBar = (ProgressBar) findViewById(R.id.attachment_download_progressbar);
		mBottomView = findViewById(R.id.attachment_bottom_layout);
		mOpenTextView = (TextView) findViewById(R.id.attachment_open_text);
		mNameTextView.setText(Util.checkNull(mItem.fileName));
		mSizeTextView.setText(Util.checkNull(mItem.fileSize) + Util.checkNull(mItem.unit));
		// Without a resource path, filePath stays unset and no download is queued.
		if(TextUtils.isEmpty(mItem.resourcePath)){
			return;
		}
		// 如果存在附件，判断下载了没有
		if (!TextUtils.isEmpty(mItem.fileName)
				&& mItem.fileName.split("[.]").length >= 2)
		{
			filePath = "/mnt/sdcard/WXFamily/DownLoad/"
					+ SecurityUtil.MD5(mItem.resourcePath)
					+ mItem.fileName.substring(mItem.fileName.lastIndexOf("."));
		}
		else
		{
			filePath = "/mnt/sdcard/WXFamily/DownLoad/"
					+ SecurityUtil.MD5(mItem.resourcePath);
		}
		if (new File(filePath).exists()){
			mProgressBar.setVisibility(View.GONE);
			mFinishTextView.setVisibility(View.VISIBLE);
			mBottomView.setVisibility(View.VISIBLE);
		}else{// 未下载完成或加入下载失败，再去加入下载
			if(!TextUtils.isEmpty(mItem.resourcePath)){
				try
				{
					// Encodes the whole path, then restores the URL syntax characters and writes
					// spaces as %20; the last step turns "%25XX" back into "%XX" so sequences that
					// were already escaped are not double encoded, e.g. "a b%20c" becomes
					// "a+b%2520c" and then "a%20b%20c".
					String downUrl = URLEncoder.encode(mItem.resourcePath, "UTF-8");
					downUrl = downUrl.replace("+", "%20");
					downUrl = downUrl.replaceAll("%3A", ":");
					downUrl = downUrl.replaceAll("%2F", "/");
					downUrl = downUrl.replaceAll("%3F", "?");
					downUrl = downUrl.replaceAll("%3D", "=");
					downUrl = downUrl.replaceAll("%26", "&");
					downUrl = downUrl.replaceAll("%25([0-9A-Fa-f]{2})", "%$1");
					DownloadItem item = new DownloadItem();
					item.handler = downloadHandler;
					item.item = mItem;
					item.filePath = filePath;
					// The application context is handed to the task rather than this activity.
					item.context = getApplication();
					item.downloadServer = downUrl;
					FileDownloadManager.getInstance().addDownloadTask(item, 1);
				}
				catch (UnsupportedEncodingException e)
				{
				}
			}
		}
	}

	@Override
	public void bindListener()
	{
		// Existence is checked at click time, so a file that finished downloading after the screen
		// opened can still be opened.
		mOpenTextView.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{

				File f = new File(filePath);
				if (f.exists())
				{
					openFile(f);
				}
				else
				{
					showToast("抱歉，打开文件失败");
				}

			}
		});

	}

	@Override
	public int getActivityLayout()
	{
		return R.layout.attachment_activity;
	}

	@SuppressLint("HandlerLeak")
	private Handler downloadHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			switch (msg.what)
			{
				case FileDownloadManager.DOWNLOAD_PROGRESS:
					mProgressBar.setVisibility(View.VISIBLE);
					// The payload is an Integer progress value.
					mProgressBar.setProgress((Integer) msg.obj);
					break;
				case FileDownloadManager.DOWNLOAD_SUCCESS:
					mProgressBar.setVisibility(View.GONE);
					mFinishTextView.setVisibility(View.VISIBLE);
					mBottomView.setVisibility(View.VISIBLE);
					// 提示下载成功
					break;
				case FileDownloadManager.DOWNLOAD_FAILED:
					// On failure the bottom view is not made visible, so the open option is not
					// shown by this step.
					mFinishTextView.setVisibility(View.VISIBLE);
					mFinishTextView.setText("下载失败!");
					// 提示下载失败
					break;
				case FileDownloadManager.DOWNLOAD_ERROR:
					mFinishTextView.setVisibility(View.VISIBLE);
					mFinishTextView.setText("下载失败!");
					// 提示下载失败
					break;
				default:
					break;
			}
		}
	};

	private void openFile(File f)
	{
		Intent intent = new Intent();
		// NEW_TASK lets the viewer app start in its own task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// 设置intent的Action属性
		intent.setAction(Intent.ACTION_VIEW);
		// 获取文件file的MIME类型
		String type = getMIMEType(f);
		// 设置intent的data和Type属性。
		intent.setDataAndType(Uri.fromFile(f), type);
		// 跳转；没有能打开此类型的应用时提示失败
		try
		{
			startActivity(intent);
		}
		catch (ActivityNotFoundException e)
		{
			showToast("抱歉，打开文件失败");
		}

	}

	private String getMIMEType(File f)
	{
		String type = "*/*";
		String fName = f.getName();
		// 取得扩展名
		int dotIndex = fName.lastIndexOf(".");
		if (dotIndex < 0)
		{
			return type;
		}
		String end = fName.substring(dotIndex, fName.length()).toLowerCase();
		if (end == "")
		{
			return type;
		}
		// 在MIME和文件类型的匹配表中找到对应的MIME类型。
		for (int i = 0; i < MineTypeList.MIMETABLE.length; i++)
		{
			if (end.equals(MineTypeList.MIMETABLE[i][0]))
			{
				type = MineTypeList.MIMETABLE[i][1];
			}
		}
		return type;
	}
}
