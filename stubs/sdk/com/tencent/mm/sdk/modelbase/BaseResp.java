package com.tencent.mm.sdk.modelbase;

/**
 * Stand-in for the WeChat SDK class of the same name (the real SDK cannot be had here): only the
 * members the app uses.
 */
public abstract class BaseResp {

	public interface ErrCode {
		int ERR_OK = 0;
		int ERR_USER_CANCEL = -2;
		int ERR_AUTH_DENIED = -4;
	}

	public int errCode;
}
