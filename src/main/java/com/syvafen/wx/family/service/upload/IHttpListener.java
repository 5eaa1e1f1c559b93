package com.syvafen.wx.family.service.upload;

/**
 * 上传任务的状态回调接口
 * 
 */
public interface IHttpListener
{
    /**
     * Status codes for this listener. 500–502 and 404 reuse HTTP status numbers, while 209 and 210
     * are not standard HTTP statuses, so compare against these constants.
     */
    public static final int HTTP_FAILED = 502;
    public static final int HTTP_SER_ERROR = 500;
    public static final int HTTP_TIMEOUT = 501;
    public static final int HTTP_IMAGE_SUCESS = 210;
    public static final int HTTP_XML_SUCCESS = 209;
    public static final int HTTP_IMAGE_NOTFOUND = 404;
    /**
     * 任务将要开始callback
     */
    void taskStartCallback();

    /**
     * 请求成功时callback
     */
    void taskSuccessCallback(Object info);

    /**
     * 异常时的callback
     * 
     * @param errorCode
     *            错误码
     * @param msg
     *            错误信息
     */
    void onError(int errorCode, String msg);

    /**
     * 上传进度监听
     * 
     * @param downloadSize
     *            当前已传输长度
     * @param totalSize
     *            总长度
     */
    void onProgressChanged(long downloadSize, long totalSize);

    /**
     * 任务已暂停时的callback
     */
    void pausedCallback();

    /**
     * Canceled Callback 任务被取消后的callback
     */
    void canceledCallback();
}
