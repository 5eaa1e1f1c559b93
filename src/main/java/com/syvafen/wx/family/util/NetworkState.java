/*
 * Reports whether the mobile or Wi-Fi network is connected, based on the ConnectivityManager state
 * for each type, and shows a short network error toast when neither is connected.
 */
package com.syvafen.wx.family.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.syvafen.wx.family.R;

/**
 * 检测网络状态
 */
public class NetworkState {

	/**
	 * 检查网络使用情况，无连接时提示
	 * @param context 上下文
	 * @return 移动网络或wi-fi已连接时返回true
	 */
	public static boolean isConnect(Context context) {
		boolean connected = false;
		// 获取手机所有连接管理对象（包括对wi-fi,net等连接的管理）
		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// If the connectivity service is unavailable, false is returned without any toast.
		if (connectivity != null) {
			// 获取网络连接管理的对象
			NetworkInfo.State netState = null;
			// Each network type is checked for null first. A missing type leaves its state null,
			// which counts as not connected.
			if (connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null) {
				netState = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState();
			}
			NetworkInfo.State wifiState = null;
			if (connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null) {
				wifiState = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
			}

			if (netState == NetworkInfo.State.CONNECTED || wifiState == NetworkInfo.State.CONNECTED) {
				connected = true;
			} else {
				connected = false;
				Toast.makeText(context, R.string.network_error, Toast.LENGTH_SHORT).show();
			}
		}
		return connected;
	}
}
