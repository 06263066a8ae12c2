/*
 * Receives a decoded bitmap together with the ImageView it was loaded for.
 */
package com.syvovio.activity.photo.upload;

import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * 缩略图解出后的回调。
 */
public interface ImageLoadCallback {
	void onBitmapLoaded(ImageView target, Bitmap bitmap);
}
