/*
 * Hashes a string with MD5 and returns the digest as hex text.
 */
package com.syvafen.wx.family.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SecurityUtil {

	/** UTF-8 字节的 MD5，32 位小写十六进制 */
	public static String MD5(String str) {
		try {
			// Null input is hashed as the empty string.
			byte[] digest = MessageDigest.getInstance("MD5").digest(Util.checkNull(str).getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// b & 0xff turns the signed byte into 0 to 255 and %02x pads it to two digits, so
				// 0x0a prints as 0a and the result is always 32 characters.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform is required to provide MD5, so this branch is not expected to
			// run.
			throw new IllegalStateException(e);
		}
	}
}
