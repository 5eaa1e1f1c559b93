// Stand-in for the WeChat SDK, which cannot be had here: only the classes and members the app calls.
package com.tencent.mm.sdk.modelmsg;

/**
 * No constructor taking the URL, unlike the SDK class.
 */
public class WXWebpageObject implements WXMediaMessage.IMediaObject {
	public String webpageUrl;
}
