// Stand-in for the WeChat OpenSDK (old com.tencent.mm.sdk package): a request between the app and WeChat.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {
	public String transaction;

	/** 2: the app sends a message to WeChat; 4: WeChat shows a message of the app (WXEntryActivity.onReq). */
	public abstract int getType();
}
