// Stand-in for the WeChat OpenSDK (old com.tencent.mm.sdk package): WeChat asks the app to show a message of the app that its user opened.
package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.modelbase.BaseReq;

public final class ShowMessageFromWX {
	public static class Req extends BaseReq {
		public WXMediaMessage message;

		@Override
		public int getType() {
			return 4;
		}
	}
}
