/*
 * Wraps a named SharedPreferences file behind the PrefStore getters and setters. The file opens
 * only in load(), so load() must run before any get or put.
 */
package com.syvovio.common.config;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 以一个 SharedPreferences 文件保存的配置，load() 之后可读写。
 */
public class ConfigStorage implements PrefStore {
	private final Context context;
	private final String name;
	private SharedPreferences prefs;

	protected ConfigStorage(Context context, String name) {
		// Only the application context is kept, so a singleton holding this storage does not keep
		// an Activity alive.
		this.context = context.getApplicationContext();
		this.name = name;
	}

	public boolean isLoaded() {
		return prefs != null;
	}

	public void load() {
		// Before this call prefs is null, and every get or put throws NullPointerException.
		prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	@Override
	public boolean get(String key, boolean defValue) {
		return prefs.getBoolean(key, defValue);
	}

	@Override
	public int get(String key, int defValue) {
		return prefs.getInt(key, defValue);
	}

	@Override
	public String get(String key, String defValue) {
		return prefs.getString(key, defValue);
	}

	@Override
	public void put(String key, boolean value) {
		// apply() updates memory at once and writes to disk in the background.
		prefs.edit().putBoolean(key, value).apply();
	}

	@Override
	public void put(String key, int value) {
		prefs.edit().putInt(key, value).apply();
	}

	@Override
	public void put(String key, String value) {
		prefs.edit().putString(key, value).apply();
	}
}
