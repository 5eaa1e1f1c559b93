/*
 * Keeps the two cookie strings process-wide in static fields; both start empty until a setter
 * stores a value.
 */
package com.syvafen.wx.family.logic.global;

/**
 * 
 * 保存secodeCookie值到内存
 *  
 *
 */
public class SecodeCookie {
	/**
	 * Public, so code can also assign it directly, bypassing the setter.
	 */
	public static String secodeCookie = ""; // 存全局的secodecookie
	public static String secureCookie = ""; // 存全局的securecookie
	
	public static String getSecodeCookie() {
		return secodeCookie;
	}

	public static void setSecodeCookie(String secodeCookie) {
		SecodeCookie.secodeCookie = secodeCookie;
	}

	public static String getSecureCookie() {
		return secureCookie;
	}

	public static void setSecureCookie(String secureCookie) {
		SecodeCookie.secureCookie = secureCookie;
	}
	
}
