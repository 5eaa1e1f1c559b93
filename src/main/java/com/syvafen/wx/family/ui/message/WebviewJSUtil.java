/*
 * Builds "javascript:" URLs that call the page's androidInteractive function, logs each one, and
 * loads it into the given WebView.
 */
package com.syvafen.wx.family.ui.message;

import android.webkit.WebView;

import com.syvafen.wx.family.util.LogX;

/**
 * 功能描述：
 *调用webview js工具类
 * @ClassName: WebviewJSUtil
 */
public class WebviewJSUtil {
    public static void callJS(WebView webview, String imgId, String imgPath){
        // imgId goes in unquoted as a raw expression; only imgPath is escaped into a string.
        String s = "javascript:androidInteractive("+ imgId + ",\"" + escapeJs(imgPath) +"\")";
        LogX.getInstance().i("===WebviewJSUtil===jsStr==", s);
        webview.loadUrl(s);
    }
    public static void callJSAno(WebView webview,String imgPathAll,String imgPath){
        String s = "javascript:androidInteractive(\"" + escapeJs(imgPathAll) + "\",\"" + escapeJs(imgPath) +"\")";
        LogX.getInstance().i("===WebviewJSUtil===jsStr==", s);
        webview.loadUrl(s);
    }

    // 转义后再放入 JS 双引号字符串
    private static String escapeJs(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are doubled first so that the quote escapes are not doubled again: a"b\
        // becomes a\"b\\.
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
