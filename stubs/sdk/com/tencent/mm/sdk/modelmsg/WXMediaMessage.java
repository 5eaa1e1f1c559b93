// Stand-in for the WeChat SDK, which cannot be had here: only the classes and members the app calls.
package com.tencent.mm.sdk.modelmsg;

public class WXMediaMessage {

	/**
	 * Empty here, while the SDK's IMediaObject declares methods to serialize and check the object.
	 */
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
