// Stand-in for the Weibo share SDK: a part of a WeiboMultiMessage.
package com.sina.weibo.sdk.api;

public class TextObject extends BaseMediaObject {
	public String text;
}
