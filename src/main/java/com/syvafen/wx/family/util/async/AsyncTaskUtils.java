/*
 * Runs a Callable's work on AsyncTask's background thread and delivers the result to a Callback on
 * the main thread. Any exception thrown by call is printed and turned into a null result, so
 * callbacks must accept null.
 */
package com.syvafen.wx.family.util.async;

import android.os.AsyncTask;

/**
 * 异步工具类
 */
public class AsyncTaskUtils {

    /**
     * 创建异步任务
     * @param callable
     * @param callback
     * @param <T>
     */
    public static <T> void doAsync(final Callable<T> callable, final Callback<T> callback) {
        new AsyncTask<Void, Void, T>() {
            @Override
            protected T doInBackground(Void... params) {
                T result = null;
                try {
                    result = callable.call();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return result;
            }

            @Override
            protected void onPostExecute(T result) {
                // onPostExecute runs on the main thread, so the callback can touch views directly.
                callback.onCallback(result);
            }
        }.execute((Void) null);
    }
}
