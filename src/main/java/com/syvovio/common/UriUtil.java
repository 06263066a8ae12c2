/*
 * Resolves a Uri to a local File, or returns null when that fails.
 */
package com.syvovio.common;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

/**
 * Uri 所指的本地文件：file:// 取其路径，content:// 查媒体库的 DATA 列；找不到时为 null。
 */
public class UriUtil {

	public static File toFile(Context context, Uri uri) {
		if ("file".equals(uri.getScheme())) {
			return new File(uri.getPath());
		}
		// try-with-resources closes the cursor and skips a null one. Any query failure is logged
		// and falls through to null.
		try (Cursor cursor = context.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA }, null, null, null)) {
			if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
				return new File(cursor.getString(0));
			}
		} catch (Exception e) {
			Logger.logWarn("UriUtil", e);
		}
		return null;
	}
}
