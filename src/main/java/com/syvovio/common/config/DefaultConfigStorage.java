/*
 * Process-wide ConfigStorage on the preferences file "config", created on the first getInstance
 * call; load() is still needed before use.
 */
package com.syvovio.common.config;

import android.content.Context;

/**
 * 默认的配置存储
 */
public class DefaultConfigStorage extends ConfigStorage {
	private static DefaultConfigStorage instance;

	private DefaultConfigStorage(Context context) {
		super(context, "config");
	}

	public static synchronized DefaultConfigStorage getInstance(Context context) {
		if (instance == null) {
			instance = new DefaultConfigStorage(context);
		}
		return instance;
	}
}
