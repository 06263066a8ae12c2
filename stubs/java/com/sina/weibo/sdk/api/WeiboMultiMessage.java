// Stand-in for the Weibo share SDK: a message shared to Weibo (text, image, web page).
package com.sina.weibo.sdk.api;

public class WeiboMultiMessage {
	public TextObject textObject;
	public ImageObject imageObject;
	public BaseMediaObject mediaObject;
}
