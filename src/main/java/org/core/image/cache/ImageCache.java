/*
 * create makes the subdirectory under the app cache directory, along with any missing parents, and
 * wraps it; a directory that already exists is reused as it is.
 */
package org.core.image.cache;

import android.content.Context;

import java.io.File;

/**
 * 图片的磁盘缓存目录，在应用缓存目录下按给定的子路径建立。
 */
public class ImageCache {
	private final File dir;

	private ImageCache(File dir) {
		this.dir = dir;
	}

	public static ImageCache create(Context context, String path) {
		File dir = new File(context.getCacheDir(), path);
		dir.mkdirs();
		return new ImageCache(dir);
	}
}
