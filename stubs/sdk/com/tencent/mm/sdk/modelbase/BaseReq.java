// Stand-in for the WeChat SDK, which cannot be had here: only the classes and members the app calls.
package com.tencent.mm.sdk.modelbase;

/**
 * Declares no abstract methods, unlike the SDK's BaseReq, which declares getType.
 */
public abstract class BaseReq {
	public String transaction;
}
