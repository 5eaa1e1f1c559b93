/*
 * Hosts a registration web page in a WebView and turns the page's special navigation URLs into
 * native actions: logging out, closing, dialing, photo upload and file download. An upload URL
 * stores `type` and the ids, then opens the photo chooser; the chosen camera or gallery image goes
 * through CompressPhotoActivity, and onActivityResult queues an upload whose result reaches
 * headerHandler, which calls back into the page's JavaScript. `type`, the ids and PHOTO_FILE carry
 * state across these separate activity results, so they are saved in onSaveInstanceState and
 * restored in onCreate. A JavaScript interface named "JS" lets the page open image galleries and
 * attachments.
 */
package com.syvafen.wx.family.ui.message;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.syvafen.wx.family.R;
import com.syvafen.wx.family.logic.global.GlobalVariable;
import com.syvafen.wx.family.logic.model.ResourceItem;
import com.syvafen.wx.family.logic.model.response.ConfigUrlResp;
import com.syvafen.wx.family.logic.model.response.UploadFileResp;
import com.syvafen.wx.family.service.upload.FileUploadManager;
import com.syvafen.wx.family.service.upload.IHttpListener;
import com.syvafen.wx.family.service.upload.UploadFileTask;
import com.syvafen.wx.family.service.upload.UploadItem;
import com.syvafen.wx.family.ui.photo.CompressPhotoActivity;
import com.syvafen.wx.family.ui.photo.ImagesActivity;
import com.syvafen.wx.family.util.LogX;
import com.syvafen.wx.family.util.LoginUtil;
import com.syvafen.wx.family.util.ProgressUtil;
import com.syvafen.wx.family.util.SharedPreferencesUtil;
import com.syvafen.wx.family.util.Util;
import com.syvafen.wx.family.widget.CommonDialog;
import com.syvafen.wx.family.widget.NetHandler;
import com.syvafen.wx.family.widget.PhotoChooseDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ApplyWebViewActivty extends BaseWebViewActivity
{
	public static final int PICK_IMAGE_REQUEST_CODE = 1;
	private static final String TYPE_PHOTO = "image/*";
	/**
	 * Its host decides which links stay inside the WebView and which are handed to other apps;
	 * fixUrl adds query parameters to it for the first load.
	 */
	private static String BASE_URL = "http://portal.example/pc_secureproxy/regist_resource/mobile/ph_my_register.html";

	@Deprecated
	private static final String CMD_GET_CONFIG_URL = "getConfigureUrl";

	/**
	 * Set by cameraPhoto and read when the camera result arrives; being static, the values are
	 * shared by every instance of this activity.
	 */
	private static Uri PHOTO_URI;
	private static File PHOTO_FILE;
	/**
	 * Each request code is matched in onActivityResult, so all three must stay distinct.
	 */
	private final int CAMERA_PHOTO = 1002;
	private final int LOCAL_PHOTO = 1001;
	private final int COMPRESS_PHOTO = 1003;
	private PhotoChooseDialog mPhotoChooseDialog;

	/**
	 * 0 means an image upload (uploadimg, sending proId, schoolId and userId), 1 means a portrait
	 * upload (uploadportrait, sending schoolId); it selects both the upload parameters and the
	 * JavaScript callback.
	 */
	private int type;

	private View.OnClickListener dialogClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// The dialog is closed before routing, so it is gone whichever option is tapped.
			mPhotoChooseDialog.dismiss();
			switch (v.getId())
			{
				case R.id.photo_choose_camera:
					cameraPhoto();
					break;
				case R.id.photo_choose_local:
					selectPhoto();
					break;
				default:
					break;
			}
		}
	};

	@Override
	@SuppressLint("SetJavaScriptEnabled")
	protected void initWebViewSettings()
	{
		super.initWebViewSettings();
		mWebView.setWebViewClient(webViewClient);
		// Exposes WebviewUtil to page scripts under the name "JS"; only its @JavascriptInterface
		// methods are callable.
		mWebView.addJavascriptInterface(new WebviewUtil(), "JS");
	}

	protected WebViewClient webViewClient = new WebViewClient()
	{

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, final String url)
		{
			LogX.getInstance().i("url request", url);
			if (url.equals("http://app/login"))
			{
				showToast("请先登录");
				LoginUtil.logout(mContext);
			}
			else if (url.equals("http://app/end"))
			{
				finish();
			}
			else if (url.startsWith("tel:"))
			{
				// The dialog shows the number without its four-character "tel:" prefix, e.g. "tel:
				// 12345" shows "12345", while the call itself uses the full URL.
				CommonDialog callDialog = new CommonDialog(mContext, "是否拨打咨询电话",
						url.substring(4).trim(), "取消", "确定",
						new CommonDialog.OnButtonClickListener()
						{
							/**
							 * 确定
							 */
							@Override
							public void onConfirmClick()
							{
								Intent intent = new Intent();
								// ACTION_CALL dials straight away rather than opening the dialer,
								// which on Android needs the CALL_PHONE permission.
								intent.setAction("android.intent.action.CALL");
								intent.setData(Uri.parse(url));
								startActivity(intent);
							}

							/**
							 * 取消
							 */
							@Override
							public void onCancelClick()
							{
							}
						});
				callDialog.showDialog();

			}
			else if (url.startsWith("http://app/uploadportrait"))
			{
				type = 1;
				// Only schoolId is refreshed for a portrait upload; proId and userId keep whatever
				// values they had before.
				schoolId = Uri.parse(url).getQueryParameter("schoolId");
				mPhotoChooseDialog.showDialog();
			}
			else if (url.startsWith("http://app/uploadimg"))
			{
				type = 0;
				proId = Uri.parse(url).getQueryParameter("proId");
				schoolId = Uri.parse(url).getQueryParameter("schoolId");
				userId = Uri.parse(url).getQueryParameter("userId");
				mPhotoChooseDialog.showDialog();
			}
			else if (url.startsWith("http://app/file"))
			{
				String fileUrl = Uri.parse(url).getQueryParameter("url");
				LogX.getInstance().i("fileUrl", fileUrl);
				// split drops trailing empty strings, so the file name is the last non-empty path
				// segment: ".../docs/a.pdf" gives "a.pdf", and ".../docs/" gives "docs".
				String[] split = fileUrl.split("[/]");
				String fileName = split[split.length - 1];
				LogX.getInstance().i("fileName", fileName);
				WebviewUtil util = new WebviewUtil();
				// Size and unit are empty, so AttachmentActivity shows the name with no size.
				util.downloadFile(fileName, "", "", fileUrl);
			}
			else if (Uri.parse(BASE_URL).getHost().equals(Uri.parse(url).getHost()))
			{
				view.loadUrl(url);
			}
			else
			{
				// other sites open outside, away from this page's JS bridge
				try
				{
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				}
				catch (ActivityNotFoundException e)
				{
				}
			}
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url)
		{
			super.onPageFinished(view, url);
		}

	};

	/**
	 * Filled from the upload URL's query parameters; getQueryParameter gives null when a parameter
	 * is absent, and that null is what gets sent.
	 */
	String proId = "", schoolId = "", userId = "";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null)
		{
			// the camera or gallery may have outlived this process: take back what its result needs
			PHOTO_FILE = (File) savedInstanceState.getSerializable("photoFile");
			PHOTO_URI = PHOTO_FILE == null ? null : Uri.fromFile(PHOTO_FILE);
			type = savedInstanceState.getInt("type");
			proId = savedInstanceState.getString("proId");
			schoolId = savedInstanceState.getString("schoolId");
			userId = savedInstanceState.getString("userId");
		}
		// Must be built before any upload URL can arrive, because shouldOverrideUrlLoading calls
		// showDialog on it.
		mPhotoChooseDialog = new PhotoChooseDialog(mContext, dialogClickListener);
		LogX.getInstance().i("url", BASE_URL);
		mWebView.loadUrl(fixUrl(BASE_URL));
	}

	/**
	 * 通过getConfigureUrl获取URL，弃用。
	 */
	@Deprecated
	private NetHandler urlGetHandler = new NetHandler(false)
	{

		@Override
		public void onSuccess(String successMsg, Message msg)
		{
			// Any message whose payload is not a ConfigUrlResp is ignored.
			if (msg.obj == null || !(msg.obj instanceof ConfigUrlResp))
			{
				return;
			}
			ConfigUrlResp resp = (ConfigUrlResp) msg.obj;
			mWebView.loadUrl(fixUrl(resp.getUrl()));
		}

		@Override
		public void onFailed(String errorCode, String failMsg, Message msg)
		{
			showToast(failMsg);
		}
	};

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Only the file is stored; onCreate rebuilds PHOTO_URI from it.
		outState.putSerializable("photoFile", PHOTO_FILE);
		outState.putInt("type", type);
		outState.putString("proId", proId);
		outState.putString("schoolId", schoolId);
		outState.putString("userId", userId);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@SuppressLint("HandlerLeak")
	private Handler headerHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			switch (msg.what)
			{
				case UploadFileTask.UPLOAD_RESULT:
					// The progress dialog is dismissed before any outcome is handled, so every
					// branch leaves it closed.
					ProgressUtil.dismissProgressDialog();
					UploadFileResp mUploadFileResp;
					if (msg.obj != null && msg.obj instanceof UploadFileResp)
					{
						mUploadFileResp = (UploadFileResp) msg.obj;
						// On code "200", type 0 passes imgId and imgPath to callJS, and type 1
						// passes imgPathAll and imgPath to callJSAno; any other type gets no
						// callback.
						if ("200".equals(mUploadFileResp.getCode()))
						{
							if (type == 0)
							{
								WebviewJSUtil.callJS(mWebView, mUploadFileResp.imgId,
										mUploadFileResp.imgPath);
							}
							else if (type == 1)
							{
								WebviewJSUtil.callJSAno(mWebView,
										mUploadFileResp.imgPathAll, mUploadFileResp.imgPath);
							}
						}
						else if ("303".equals(mUploadFileResp.getCode()))
						{
							showToast("长时间未登录，请重新登录");
							if (GlobalVariable.currentActivity != null)
							{
								LoginUtil.logout(mContext);
							}
						}
						else if ("301".equals(mUploadFileResp.getCode()))
						{
							showToast("长时间未登录，请重新登录");
							if (GlobalVariable.currentActivity != null)
							{
								LoginUtil.logout(mContext);
							}
						}
						else
						{
							showToast("头像上传失败");
						}
					}
					else
					{
						showToast("头像上传失败");
					}
					break;
				case IHttpListener.HTTP_SER_ERROR:
					ProgressUtil.dismissProgressDialog();
					// The flag is reset when an upload starts; a cancelled upload closes the
					// dialog without an error toast.
					if (!ProgressUtil.isUploadCancel)
					{
						Toast.makeText(mContext, R.string.system_error, Toast.LENGTH_SHORT).show();
					}
					break;
				case IHttpListener.HTTP_FAILED:
					ProgressUtil.dismissProgressDialog();
					if (!ProgressUtil.isUploadCancel)
					{
						Toast.makeText(mContext, R.string.network_error, Toast.LENGTH_SHORT).show();
					}
					break;
				default:
					break;
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed results from any of the three steps are ignored, so the chain simply
		// stops.
		if (resultCode == RESULT_OK)
		{
			String picPath = null;
			// The camera wrote its image to PHOTO_FILE through EXTRA_OUTPUT, so both path and URI
			// are passed to the compressor; a gallery pick passes only the content URI.
			if (requestCode == CAMERA_PHOTO)
			{
				Bundle bundle = new Bundle();
				bundle.putString("path", PHOTO_FILE.getAbsolutePath());
				bundle.putString("uri", PHOTO_URI.toString());
				Intent intent = new Intent(mContext, CompressPhotoActivity.class);
				intent.putExtras(bundle);
				startActivityForResult(intent, COMPRESS_PHOTO);
			}
			else if (requestCode == LOCAL_PHOTO)
			{
				if (data != null)
				{
					Uri originalUri = data.getData();
					Bundle bundle = new Bundle();
					bundle.putString("uri", originalUri.toString());
					Intent intent = new Intent(mContext, CompressPhotoActivity.class);
					intent.putExtras(bundle);
					startActivityForResult(intent, COMPRESS_PHOTO);
				}
			}
			else if (requestCode == COMPRESS_PHOTO)
			{
				// An empty picPath means the compressor produced nothing, and no upload is queued.
				picPath = data.getStringExtra("picPath");
				if (!TextUtils.isEmpty(picPath))
				{
					ProgressUtil.showProgressDialog(mContext,"图片上传中...");
					// Cleared only after the dialog is shown, so handler toasts for this upload
					// are enabled again.
					ProgressUtil.isUploadCancel = false;
					UploadItem item = new UploadItem();
					item.handler = headerHandler;
					item.filePath = new String[] { picPath };
					final Map<String, String> map = new HashMap<String, String>();
					if (this.type == 0)// 上传图片
					{
						map.put("userId", userId);
						map.put("schoolId", schoolId);
						map.put("proId", proId);
						item.params = map;
						// Only image uploads set applyUpload; portrait uploads leave it at its
						// default.
						item.applyUpload = true;
						item.uploadServer = "http://portal.example/resource_server/uploadfile/uploadimage";
					}
					else if (this.type == 1)// 上传个人头像
					{
						map.put("schoolId", schoolId);
						item.params = map;
						item.uploadServer = "http://portal.example/resource_server/uploadfile/uploadportrait";
					}
					// The task reports back through item.handler, i.e. headerHandler, on the
					// thread that owns it.
					FileUploadManager.getInstance(mContext).addUploadTask(item);
				}
			}
		}
	}

	/**
	 * 给URL增加一些参数
	 * 
	 * @param url
	 * @return 新的URL
	 */
	private String fixUrl(String url)
	{
		url = TextUtils.isEmpty(LoginUtil.getUserId(mContext)) ? url
				+ "?flagApp=1&phone=&sessionId=&userId=" : url + "?flagApp=1&userId="
				+ LoginUtil.getUserId(mContext) + "&phone="
				+ SharedPreferencesUtil.getSharedPreferences(mContext, "telphone", "")
				+ "&sessionId=" + getSessionId();
		return url;
	}

	@Override
	public void onBackPressed()
	{
		// Back steps through the page history first and leaves the activity only when the WebView
		// has no history.
		if (mWebView.canGoBack())
		{
			mWebView.goBack(); // goBack()表示返回WebView的上一页面；
		}
		else
		{
			super.onBackPressed();
		}
	}

	private void cameraPhoto()
	{
		if (!Util.isHasSDcard())
		{
			// 提示无内存卡
			showToast(getString(R.string.ysh_take_photo_no_sd));
		}
		else
		{
			File picFolder = Util.makeDirs("/mnt/sdcard/WXFamily/Image/");
			// The timestamp name makes each capture a new file in the app's image folder.
			PHOTO_FILE = new File(picFolder, System.currentTimeMillis() + ".jpg");
			PHOTO_URI = Uri.fromFile(PHOTO_FILE);
			Intent in = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			in.putExtra("orientation", 0);
			in.putExtra(MediaStore.EXTRA_OUTPUT, PHOTO_URI);
			startActivityForResult(in, CAMERA_PHOTO);
		}
	}

	/**
	 * 相册选取
	 */
	private void selectPhoto()
	{
		// Below API 19 a chooser over ACTION_GET_CONTENT is used; otherwise ACTION_PICK on the
		// media store. Both return a content URI under LOCAL_PHOTO.
		if (Build.VERSION.SDK_INT < 19)
		{
			Intent intent = new Intent();
			/* 开启Pictures画面Type设定为image */
			intent.setType("image/*");
			/* 使用Intent.ACTION_GET_CONTENT这个Action */
			intent.setAction(Intent.ACTION_GET_CONTENT);

			intent.addCategory(Intent.CATEGORY_OPENABLE);
			/* 取得相片后返回本画面 */
			startActivityForResult(Intent.createChooser(intent, "选择图片"), LOCAL_PHOTO);
		}
		else
		{
			Intent intent = new Intent(Intent.ACTION_PICK,
					android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			startActivityForResult(intent, LOCAL_PHOTO);
		}
	}

	/**
	 * 下载、打开文件
	 */
	public class WebviewUtil
	{
		/**
		 * 用来显示大图片。供JS调用。
		 * @param index 下标
		 * @param images 图片URL列表
		 */
		@JavascriptInterface
		public void showImage(String index, String[] images)
		{
			try
			{
				// Counts the non-http entries before the tapped index so the index can be shifted
				// onto the filtered list: entries [http, empty, http] with index "2" give a
				// two-item list and start index 1; a negative result is clamped to 0.
				int count = 0;
				ArrayList<String> imageUrlList = new ArrayList<String>();
				for (int i = 0; i < images.length; i++)
				{
					String resourceUrl = images[i];
					if (!TextUtils.isEmpty(resourceUrl) && resourceUrl.startsWith("http://"))
					{
						imageUrlList.add(resourceUrl);
					}
					else if (i < Integer.parseInt(index))
					{
						count++ ;
					}
				}
				Intent intent = new Intent(ApplyWebViewActivty.this.mContext, ImagesActivity.class);
				intent.putStringArrayListExtra("imageUrlList", imageUrlList);
				intent.putExtra("index", Integer.parseInt(index) - count >= 0 ? Integer
						.parseInt(index) - count : 0);
				// Any exception, such as a non-numeric index or a null array, is swallowed, and
				// nothing is shown.
				mContext.startActivity(intent);
			}
			catch (Exception e)
			{
			}
		}

		/**
		 * 启动开启文档界面
		 */
		@JavascriptInterface
		public void downloadFile(String fileName, String fileSize, String unit, String fileUrl)
		{
			// Only builds the ResourceItem; AttachmentActivity decides whether to download or show
			// an existing copy.
			ResourceItem item = new ResourceItem();
			item.fileName = fileName;
			item.fileSize = fileSize;
			item.unit = unit;
			item.resourcePath = fileUrl;
			Intent intent = new Intent(ApplyWebViewActivty.this.mContext, AttachmentActivity.class);
			intent.putExtra("item", item);
			mContext.startActivity(intent);
		}
	}
}
