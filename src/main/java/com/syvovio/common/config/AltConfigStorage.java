/*
 * Process-wide ConfigStorage on the preferences file "config_alt", created on the first
 * getInstance call; callers still need load() before reading or writing.
 */
package com.syvovio.common.config;

import android.content.Context;

/**
 * 备用的配置存储
 */
public class AltConfigStorage extends ConfigStorage {
	private static AltConfigStorage instance;

	private AltConfigStorage(Context context) {
		super(context, "config_alt");
	}

	public static synchronized AltConfigStorage getInstance(Context context) {
		if (instance == null) {
			instance = new AltConfigStorage(context);
		}
		return instance;
	}
}
