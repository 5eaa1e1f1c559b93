/*
 * Turns what-codes posted by the request code into callbacks on the main thread. Every message
 * first runs onResponse, which closes the shared progress dialog unless the handler was built with
 * false, and then exactly one outcome method. Subclasses must supply success and failure and may
 * override the three error toasts.
 */
package com.syvafen.wx.family.widget;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.syvafen.wx.family.R;
import com.syvafen.wx.family.WXApplication;
import com.syvafen.wx.family.logic.model.response.CommonResp;
import com.syvafen.wx.family.util.ProgressUtil;

/**
 * 接收 HttpRequestUtil 的结果。每个结果先调 onResponse，再按 what 分派：
 * 1000 且 resultCode 为 "1000" → onSuccess，1000 的其他应答 → onFailed；
 * 2000 → netTimeout，500 → networkErr，其余 → otherErr。
 */
public abstract class NetHandler extends Handler {
	public static final int WHAT_RESPONSE = 1000;
	public static final int WHAT_TIMEOUT = 2000;
	public static final int WHAT_NETWORK_ERROR = 500;
	public static final int WHAT_OTHER_ERROR = 9999;
	public static final String SUCCESS_CODE = "1000";

	/** 请求时显示了进度框：onResponse 时关闭它 */
	private final boolean dismissProgress;

	public NetHandler() {
		this(true);
	}

	public NetHandler(boolean dismissProgress) {
		// Bound to the main looper, so callbacks run on the UI thread whichever thread created the
		// handler.
		super(Looper.getMainLooper());
		this.dismissProgress = dismissProgress;
	}

	@Override
	public void handleMessage(Message msg) {
		onResponse();
		switch (msg.what) {
		case WHAT_RESPONSE:
			// A WHAT_RESPONSE whose obj is missing or is not a CommonResp counts as an other
			// error, not as a failure.
			CommonResp resp = msg.obj instanceof CommonResp ? (CommonResp) msg.obj : null;
			if (resp == null) {
				otherErr();
			} else if (SUCCESS_CODE.equals(resp.getCode())) {
				onSuccess(resp.getMessage(), msg);
			} else {
				onFailed(resp.getCode(), resp.getMessage(), msg);
			}
			break;
		case WHAT_TIMEOUT:
			netTimeout();
			break;
		case WHAT_NETWORK_ERROR:
			networkErr();
			break;
		// WHAT_OTHER_ERROR and any unknown what both end here.
		default:
			otherErr();
			break;
		}
	}

	/** 任何结果到达时最先调用 */
	public void onResponse() {
		if (dismissProgress) {
			ProgressUtil.dismissProgressDialog();
		}
	}

	public abstract void onSuccess(String msg, Message m);

	public abstract void onFailed(String code, String msg, Message m);

	public void netTimeout() {
		toast(R.string.network_timeout);
	}

	public void networkErr() {
		toast(R.string.network_error);
	}

	public void otherErr() {
		toast(R.string.system_error);
	}

	private void toast(int resId) {
		// No toast is shown while WXApplication.getInstance() returns null.
		if (WXApplication.getInstance() != null) {
			Toast.makeText(WXApplication.getInstance(), resId, Toast.LENGTH_SHORT).show();
		}
	}
}
