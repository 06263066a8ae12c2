// Stand-in for the Weibo share SDK: a part of a WeiboMultiMessage.
package com.sina.weibo.sdk.api;

public class ImageObject extends BaseMediaObject {
	public String imagePath;
}
