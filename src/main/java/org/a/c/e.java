package org.a.c;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 商城页面关闭、以及离开商城时的收尾：释放内存中缓存的图片。
 */
public class e {

	public static void a() {
		if (ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().clearMemoryCache();
		}
	}
}
