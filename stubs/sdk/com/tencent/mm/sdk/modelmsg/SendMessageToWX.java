// Stand-in for the WeChat SDK, which cannot be had here: only the classes and members the app calls.
package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.modelbase.BaseReq;

public class SendMessageToWX {

	public static class Req extends BaseReq {
		/**
		 * Only the chat scene here; the SDK also defines WXSceneTimeline.
		 */
		public static final int WXSceneSession = 0;

		public WXMediaMessage message;
		public int scene;
	}
}
