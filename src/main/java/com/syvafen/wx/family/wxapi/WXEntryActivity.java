/*
 * Shares a link either to a WeChat chat, when the launching intent's "type" extra is "wx", or to
 * QQ in every other case. The link and text come from the "url" and "content" extras, with a
 * built-in default pair when "url" is empty. The activity dispatches the share and finishes at the
 * end of onCreate. WeChat results arrive through onResp and QQ results through BaseUiListener, and
 * each shows a toast.
 */
package com.syvafen.wx.family.wxapi;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.syvafen.wx.family.R;
import com.syvafen.wx.family.ui.BaseActivity;
import com.syvafen.wx.family.util.Util;

public class WXEntryActivity extends BaseActivity implements IWXAPIEventHandler {

	private IWXAPI mWXapi;
	private Tencent mTencent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Only the exact value "wx" selects WeChat; a missing or different extra falls to the QQ
		// branch.
		if ("wx".equals(getIntent().getStringExtra("type"))) 
		{
			mWXapi = WXAPIFactory.createWXAPI(mContext,"YOUR_WX_APP_ID");
			// Hands the launching intent to the SDK, which reports any request or response to
			// onReq and onResp on this object.
			mWXapi.handleIntent(getIntent(), this);

			WXWebpageObject webpage = new WXWebpageObject();
			WXMediaMessage msg = new WXMediaMessage(webpage);

			// When "url" is present, "content" is used unchecked and may be null, whereas the QQ
			// branch passes both values through Util.checkNull.
			if (TextUtils.isEmpty(getIntent().getStringExtra("url")))
			{
				webpage.webpageUrl = "http://m.share.example";
				msg.description = "我正在使用问学进行家校沟通，你也加入吧！";
			} else 
			{
				webpage.webpageUrl = getIntent().getStringExtra("url");
				msg.description = getIntent().getStringExtra("content");
			}

			Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
			msg.thumbData = Util.bmpToByteArray(thumb, true);

			SendMessageToWX.Req req = new SendMessageToWX.Req();
			// The current time in milliseconds serves as the transaction id, so requests made in
			// different milliseconds get different ids.
			req.transaction = String.valueOf(System.currentTimeMillis());

			// Without WeChat nothing is sent, and only the toast from isWeiXinInstalled appears.
			if(isWeiXinInstalled())
			{
				msg.title = getString(R.string.app_name);
				req.message = msg;
				req.scene = SendMessageToWX.Req.WXSceneSession;
				mWXapi.sendReq(req);
			}
		} else 
		{
			mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", mContext);
			
			Bundle params = new Bundle();
			if (TextUtils.isEmpty(getIntent().getStringExtra("url")))
			{
				params.putString("summary", "我正在使用问学进行家校沟通，你也加入吧！");
				params.putString("targetUrl","http://m.share.example");
			} else 
			{
				params.putString("summary",Util.checkNull(getIntent().getStringExtra("content")));
				params.putString("targetUrl",Util.checkNull(getIntent().getStringExtra("url")));
			}
			params.putInt("req_type",1);
			params.putString("title", getString(R.string.app_name));
			params.putString("imageUrl", "");
			params.putString("appName", getString(R.string.app_name));
			mTencent.shareToQQ(WXEntryActivity.this, params,new BaseUiListener());
		}
		// Both branches reach this call, whether or not anything was sent.
		this.finish();
	}

	@Override
	public void initViews() {

	}

	@Override
	public void bindListener() {

	}

	@Override
	public int getActivityLayout() {
		return 0;
	}

	@Override
	public void onReq(BaseReq req) {

	}

	@Override
	public void onResp(BaseResp resp) {
		finish();
		// A user cancel is silent, and both auth denied and any unlisted code produce the failure
		// toast.
		switch (resp.errCode) 
		{
		case BaseResp.ErrCode.ERR_OK:
			showToast("分享成功");
			break;
		case BaseResp.ErrCode.ERR_USER_CANCEL:
			break;
		case BaseResp.ErrCode.ERR_AUTH_DENIED:
			showToast("分享失败");
			break;
		default:
			showToast("分享失败");
			break;
		}
	}

	/**
	 * 判断是否安装了微信
	 * */
	private boolean isWeiXinInstalled() 
	{
		// Stays false unless the SDK reports WeChat installed, and that false case also shows a
		// toast.
		boolean result = false;
		if (mWXapi.isWXAppInstalled()) 
		{
			 result = true;
		} else 
		{
			showToast("您没有安装微信");
		}
		return result;
	}

	/**
	 * Completion and error give feedback; cancel stays silent.
	 */
	private class BaseUiListener implements IUiListener 
	{
		@Override
		public void onComplete(Object response) 
		{
			showToast("分享成功");
		}
		@Override
		public void onCancel() 
		{
			
		}

		@Override
		public void onError(UiError e) 
		{
			showToast("分享失败");
		}
	}
}
