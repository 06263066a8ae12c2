/*
 * A plain holder that ImageLoader reads on each display. Caching is off by default, and the
 * default image is decoded from its resource when it is set, not when an image is displayed.
 */
package com.syvovio.util.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * 图片显示选项：是否缓存，以及加载中和加载失败时显示的默认图
 */
public class ImageOptions {
	private boolean cacheEnabled;
	private Bitmap defaultImage;

	public boolean isCacheEnabled() {
		return cacheEnabled;
	}

	public void setCacheEnabled(boolean cacheEnabled) {
		this.cacheEnabled = cacheEnabled;
	}

	public void setDefaultImage(Context context, int resId) {
		defaultImage = BitmapFactory.decodeResource(context.getResources(), resId);
	}

	/** 默认图，资源不是位图时为 null */
	public Bitmap getDefaultImage() {
		return defaultImage;
	}
}
