/*
 * Lazily created single Settings object; getInstance is synchronized, so concurrent first calls
 * share one instance.
 */
package com.syvovio.common.settings;

import android.content.Context;

/**
 * 默认的应用设置。
 */
public class DefaultSettings implements Settings {
	private static DefaultSettings instance;

	public static synchronized DefaultSettings getInstance(Context context) {
		if (instance == null) {
			instance = new DefaultSettings();
		}
		return instance;
	}
}
