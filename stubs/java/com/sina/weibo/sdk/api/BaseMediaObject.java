// Stand-in for the Weibo share SDK: what the parts of a Weibo message have in common.
package com.sina.weibo.sdk.api;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class BaseMediaObject {
	public String actionUrl;
	public String identify;
	public String title;
	public String description;
	public byte[] thumbData;

	/** Keeps the thumbnail as the JPEG bytes the message carries; null keeps none. */
	public void setThumbImage(Bitmap thumb) {
		thumbData = null;
		if (thumb != null) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			thumb.compress(Bitmap.CompressFormat.JPEG, 85, out);
			thumbData = out.toByteArray();
		}
	}
}
