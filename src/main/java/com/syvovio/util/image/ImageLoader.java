/*
 * Each display call builds fresh Universal Image Loader options from the current ImageOptions and
 * target size, then hands the view to the library's shared loader. The setters affect only later
 * calls. The constructor runs BitmapUtils.initImageLoader before any display.
 */
package com.syvovio.util.image;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.nostra13.universalimageloader.cache.memory.MemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.syvovio.activity.util.BitmapUtils;

/**
 * 按选项和目标大小把网络图片显示到 ImageView（由 Universal Image Loader 加载）；给了图片缓存且选项允许时缓存在内存
 */
public class ImageLoader {
	private final Context context;
	private ImageSize imageSize;
	/**
	 * Starts with caching off and no default image until it is replaced.
	 */
	private ImageOptions options = new ImageOptions();
	private MemoryCache imageCache;

	public ImageLoader(Context context) {
		this.context = context;
		BitmapUtils.initImageLoader();
	}

	public void setImageSize(ImageSize imageSize) {
		this.imageSize = imageSize;
	}

	public void setOptions(ImageOptions options) {
		this.options = options;
	}

	public void setImageCache(MemoryCache imageCache) {
		this.imageCache = imageCache;
	}

	public void display(String url, ImageView view) {
		DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder()
				.cacheInMemory(options.isCacheEnabled() && imageCache != null);
		if (options.getDefaultImage() != null) {
			// One drawable wraps the default bitmap and serves as both the loading and the failure
			// image; with no default image, neither is set.
			BitmapDrawable image = new BitmapDrawable(context.getResources(), options.getDefaultImage());
			builder.showImageOnLoading(image).showImageOnFail(image);
		}
		// If setImageSize was never called, a null size is passed; the two trailing nulls give no
		// loading listener and no progress listener.
		com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(url, new ImageViewAware(view),
				builder.build(), imageSize, null, null);
	}
}
