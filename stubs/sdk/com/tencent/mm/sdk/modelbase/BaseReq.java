package com.tencent.mm.sdk.modelbase;

/**
 * Stand-in for the WeChat SDK class of the same name (the real SDK cannot be had here): only the
 * members the app uses.
 */
public abstract class BaseReq {
	public String transaction;
}
