/*
 * Gives mall pages the shared image loader and one Volley request queue, created lazily and kept
 * in a static field.
 */
package com.syvovio.mall.base;

import android.app.Activity;

import com.android.volley.RequestQueue;
import com.android.volley.a.k;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.syvovio.activity.util.BitmapUtils;

import java.io.File;

/**
 * 商城页面共用的图片加载器（Universal Image Loader，按应用的配置初始化）和 Volley 请求队列（全应用一个）。
 */
public class NetworkHelper {
	private static RequestQueue requestQueue;

	public static ImageLoader getImageLoader(Activity activity) {
		// Runs the app's loader setup on every call, before the singleton is returned.
		BitmapUtils.initImageLoader();
		return ImageLoader.getInstance();
	}

	/**
	 * Synchronized so that concurrent first calls still create only one queue, which then lasts
	 * for the life of the process.
	 */
	public static synchronized RequestQueue getRequestQueue(Activity activity) {
		if (requestQueue == null) {
			requestQueue = k.a(activity.getApplicationContext(), null,
					new File(activity.getCacheDir(), "volley"));
		}
		return requestQueue;
	}
}
