/*
 * Base view holder with one public flag that starts false and is not read or set here.
 */
package com.syvafen.wx.family.widget;

public class BaseViewHolder {

    /**
     * HolderView的使用标志
     */
    public boolean isAvailable = false;
}
