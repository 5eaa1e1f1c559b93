/*
 * Static helpers that show an Android Toast from a string or a string resource. Every overload
 * leads to the four-argument method, and calls without a duration use LENGTH_THREE.
 */
package com.syvafen.wx.family.widget;

import android.content.Context;
import android.widget.Toast;

/**
 * 自定义Toast
 */
public class MarketToast {
	public static final int LENGTH_SHORT = 0;
	public static final int LENGTH_LONG = 1;
	/**
	 * Any value except LENGTH_SHORT gives a long toast, so LENGTH_THREE, passed by the overloads
	 * without a duration, shows a long toast rather than one of 3000 ms.
	 */
	public static final int LENGTH_THREE = 3000;
	
	public static void showToast(Context context, int strID) {
		String message = context.getString(strID);
		showToast(context, message, LENGTH_THREE);
	}

	public static void showToast(Context context, String message) {
		showToast(context, message, LENGTH_THREE);
	}

	public static void showToast(Context context, int strID, int howlong) {
		String message = context.getString(strID);
		showToast(context, message, howlong);
	}

	/**
	 * A toast is only short or long: LENGTH_SHORT shows short, LENGTH_LONG and LENGTH_THREE long.
	 */
	public static void showToast(Context context, String message, int howlong) {
        Toast.makeText(context, message, howlong == LENGTH_SHORT ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG).show();
	}
}
