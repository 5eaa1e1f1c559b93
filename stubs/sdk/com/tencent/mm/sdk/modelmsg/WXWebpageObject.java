package com.tencent.mm.sdk.modelmsg;

/**
 * Stand-in for the WeChat SDK class of the same name (the real SDK cannot be had here): only the
 * members the app uses.
 */
public class WXWebpageObject implements WXMediaMessage.IMediaObject {
	public String webpageUrl;
}
