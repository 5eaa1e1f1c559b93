package com.tencent.mm.sdk.modelmsg;

/**
 * Stand-in for the WeChat SDK class of the same name (the real SDK cannot be had here): only the
 * members the app uses.
 */
public class WXMediaMessage {

	public interface IMediaObject {
	}

	public IMediaObject mediaObject;
	public String title;
	public String description;
	public byte[] thumbData;

	public WXMediaMessage(IMediaObject mediaObject) {
		this.mediaObject = mediaObject;
	}
}
