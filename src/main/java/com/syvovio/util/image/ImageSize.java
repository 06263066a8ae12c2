/*
 * Passes width and height straight to the Universal Image Loader size type so ImageLoader can hand
 * it to the library.
 */
package com.syvovio.util.image;

import android.content.Context;

/**
 * 图片显示的目标大小（像素）
 */
public class ImageSize extends com.nostra13.universalimageloader.core.assist.ImageSize {

	public ImageSize(Context context, int width, int height) {
		super(width, height);
	}
}
