/*
 * Sets up a WebView screen in a fixed order and keeps all navigation inside the WebView.
 * Subclasses may replace the layout, the settings or the listeners by overriding the hooks.
 */
package com.syvafen.wx.family.ui.message;

import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.syvafen.wx.family.R;
import com.syvafen.wx.family.WXApplication;
import com.syvafen.wx.family.ui.BaseActivity;
import com.syvafen.wx.family.util.Util;

/**
 * Screen around one WebView (id apply_webview). Sets the content view, finds the WebView,
 * configures it and binds listeners in onCreate, so subclasses may load a page right after
 * super.onCreate.
 */
public class BaseWebViewActivity extends BaseActivity {
	protected WebView mWebView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The order matters: the layout must be set before initViews can find the WebView, and
		// initWebViewSettings needs mWebView to be set first.
		setContentView(getActivityLayout());
		initViews();
		initWebViewSettings();
		bindListener();
	}

	@Override
	public void initViews() {
		mWebView = (WebView) findViewById(R.id.apply_webview);
	}

	/** JavaScript and DOM storage on; pages open inside the WebView. */
	protected void initWebViewSettings() {
		WebSettings settings = mWebView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setDefaultTextEncodingName("UTF-8");
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Every link loads in this same WebView, and returning true tells the WebView the
				// load is handled here.
				view.loadUrl(url);
				return true;
			}
		});
	}

	@Override
	public void bindListener() {
	}

	@Override
	public int getActivityLayout() {
		return R.layout.common_no_title_webview;
	}

	/** The login session id, or "" before login. */
	protected String getSessionId() {
		return Util.checkNull(WXApplication.getInstance().cookieContiner.get("JSESSIONID"));
	}
}
