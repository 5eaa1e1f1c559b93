/*
 * Decides whether a server version string is newer than a local one. Both are trimmed and checked
 * against a digits-and-dots pattern. The shorter one is padded with ".0" segments, and then the
 * segments are compared as integers from left to right, where the first differing segment decides
 * the result.
 */
package com.syvafen.wx.family.util;

import java.util.regex.Pattern;

public class UpdateUtil {
	/**
	 * 
	 * @Title: isUpdate
	 * @Description: 检测是否升级
	 * @param @param locVersion   本地版本号
	 * @param @param serVersion  服务器版本号
	 * @param @return    
	 * @return boolean
	 * @throws
	 */
	public static boolean isUpdate(String locVersion,String serVersion){
		// A missing version on either side counts as "no update".
		if(locVersion==null||serVersion==null) return false;
		locVersion=locVersion.trim();
		serVersion=serVersion.trim();
		// 版本号、 、数字
        String mat = "^\\d([.\\d]*\\d$)*";
        // The whole string must start with a digit and, if longer, end with a digit, so "1.2.3"
        // and "7" pass while "1." and ".1" fail.
        Pattern pattern = Pattern.compile(mat);
        // 校验本地版本 
        boolean b1 = pattern.matcher(locVersion).matches();
        // 校验服务器版本 
        boolean b2 = pattern.matcher(serVersion).matches();
        // If either string fails the pattern, the method falls through to false.
        if (b1 && b2) {
            // 以点分割获取本地版本数组
            String[] locArr = locVersion.split("\\.");
            // 以点分割获取服务器版本数组
            String[] serArr = serVersion.split("\\.");
            // 本地版本长度
            int i1 = locArr.length;
            // 服务器版本长度
            int i2 = serArr.length;
            // 服务器版本号长度比本地号长,后面添 “ .0”直到相等
            if (i2 > i1) {
                // 取相差数
                int i3 = i2 - i1;
                // Example: local "1.2" against server "1.2.1" gives a difference of 1, so local
                // becomes "1.2.0" and both split into three parts.
                for (int i = 0; i < i3; i++) {
                    locVersion += ".0";
                }
            }
            // 服务器版本号长度比本地号短,后面添 “ .0”直到相等
            if (i2 < i1) {
                // 取相差数
                int i3 = i1 - i2;
                for (int i = 0; i < i3; i++) {
                    serVersion += ".0";
                }
            }
            // 以点分割获取本地版本数组
            String[] loc = locVersion.split("\\.");
            // 以点分割获取服务器版本数组
            String[] ser = serVersion.split("\\.");
            // 本地版本长度
            int len = loc.length;
            // Continuing the example, the first two segments are equal and the third compares 1
            // with 0, so the method returns true.
            for (int i = 0; i < len; i++) {
                // The segments are parsed as numbers, so "1.10" is newer than "1.9". A segment
                // beyond int range throws NumberFormatException to the caller.
                int ii=Integer.valueOf(loc[i]);
                int i2s=Integer.valueOf(ser[i]);
                	
                if(i2s!=ii){
                	// Returns true only when the server segment is larger; a larger local segment
                	// returns false at once.
                	return i2s>ii;
                }
            }
        }
		// Reached for invalid strings or when every segment is equal.
		return false;
	}
}
