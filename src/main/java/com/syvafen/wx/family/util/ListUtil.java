/*
 * Null-safe emptiness test for any collection.
 */
package com.syvafen.wx.family.util;

import java.util.Collection;

public class ListUtil {

	/** null 或没有元素 */
	public static boolean isEmpty(Collection<?> list) {
		return list == null || list.isEmpty();
	}
}
