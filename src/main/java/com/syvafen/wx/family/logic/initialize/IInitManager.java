/*
 * Declares a single hook through which an implementation receives an Android Context.
 */
package com.syvafen.wx.family.logic.initialize;

import android.content.Context;

public interface IInitManager {
    /**
     * 初始化ApplicationContext
     */
    void initClient(Context context);
}
