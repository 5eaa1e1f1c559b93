/*
 * Shows the service agreement, an HTML page packed into the app's assets, in a WebView under the
 * common title bar.
 */
package com.syvafen.wx.family.ui.setting;

import android.os.Bundle;
import android.webkit.WebView;

import com.syvafen.wx.family.R;
import com.syvafen.wx.family.ui.BaseActivity;
import com.syvafen.wx.family.util.CommonTitleUtil;

/**
 * 服务协议页面: shows the agreement page bundled in the app's assets.
 */
public class AgreementActivity extends BaseActivity {

	/**
	 * The android_asset path is how a WebView reads files from the APK's assets folder.
	 */
	private static final String URL = "file:///android_asset/agreement.html";

	private WebView mWebView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getActivityLayout());
		initViews();
		bindListener();
	}

	@Override
	public void initViews() {
		CommonTitleUtil.initCommonTitle(this, "服务协议", null, false, true);
		mWebView = (WebView) findViewById(R.id.agreement_webview);
		mWebView.loadUrl(URL);
	}

	/**
	 * Left empty because the page has no controls of its own.
	 */
	@Override
	public void bindListener() {
	}

	@Override
	public int getActivityLayout() {
		return R.layout.wx_agreement_activity;
	}
}
