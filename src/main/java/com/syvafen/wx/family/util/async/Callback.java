/*
 * Receives doAsync's result on the main thread; the result is null whenever the Callable threw.
 */
package com.syvafen.wx.family.util.async;

/**
 * 异步回调
 */
public interface Callback<T> {
    void onCallback(T result);
}
