// Stand-in for the WeChat OpenSDK (old com.tencent.mm.sdk package): message content, see WXMediaMessage.
package com.tencent.mm.sdk.modelmsg;

public class WXImageObject implements WXMediaMessage.IMediaObject {
	public String imagePath;
}
