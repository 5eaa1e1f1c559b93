/*
 * Null-safe test for an empty string; text made only of spaces counts as not empty.
 */
package com.syvafen.wx.family.util;

public class StringUtil {

	/** null 或长度为 0 */
	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}
}
