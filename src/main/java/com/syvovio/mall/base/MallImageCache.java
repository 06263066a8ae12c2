/*
 * Clears Universal Image Loader's memory cache, and skips the call if the loader was never
 * initialized.
 */
package com.syvovio.mall.base;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 商城页面关闭、以及离开商城时的收尾：释放内存中缓存的图片。
 */
public class MallImageCache {

	public static void clearMemoryCache() {
		if (ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().clearMemoryCache();
		}
	}
}
