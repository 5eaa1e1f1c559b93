/*
 * Work that doAsync runs in the background; an exception thrown here becomes a null result.
 */
package com.syvafen.wx.family.util.async;

/**
 * 异步进程接口类
 */
public interface Callable<T> {
    T call() throws Exception;
}
