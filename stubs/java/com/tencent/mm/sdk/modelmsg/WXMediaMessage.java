// Stand-in for the WeChat OpenSDK (old com.tencent.mm.sdk package): a message shared to WeChat.
package com.tencent.mm.sdk.modelmsg;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class WXMediaMessage {
	public String title;
	public String description;
	public byte[] thumbData;
	public IMediaObject mediaObject;

	public WXMediaMessage() {
	}

	public WXMediaMessage(IMediaObject mediaObject) {
		this.mediaObject = mediaObject;
	}

	/** Keeps the thumbnail as the JPEG bytes the message carries; null keeps none. */
	public void setThumbImage(Bitmap thumb) {
		thumbData = null;
		if (thumb != null) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			thumb.compress(Bitmap.CompressFormat.JPEG, 85, out);
			thumbData = out.toByteArray();
		}
	}

	/** The content of a message: text, image, web page or the app's own data. */
	public interface IMediaObject {
	}
}
