/*
 * getExternalCacheDir() is null when shared storage is unavailable; callers must create the
 * returned directory themselves.
 */
package com.syvovio.common.file;

import android.content.Context;

import java.io.File;

/**
 * 缓存目录：外部存储的应用缓存目录（没有时用内部的）下的 name 子目录，不创建。
 */
public class CacheDirUtil {

	public static File getDir(Context context, String name) {
		File root = context.getExternalCacheDir();
		return new File(root != null ? root : context.getCacheDir(), name);
	}
}
