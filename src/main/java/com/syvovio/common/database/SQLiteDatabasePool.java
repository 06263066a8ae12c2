/*
 * Keeps one DatabaseHelper for one database name. Every DbManager from openDbManager wraps the
 * database that helper returns, and closeDbManager does nothing.
 */
package com.syvovio.common.database;

import android.content.Context;

import com.syvovio.common.database.config.DatabaseConfig;
import com.syvovio.database.DatabaseHelper;
import com.syvovio.database.DbManager;

/**
 * 一个数据库文件的连接池：所有 DbManager 共用 DatabaseHelper 打开的同一个连接，closeAll() 关闭它。
 */
public class SQLiteDatabasePool {
	private static SQLiteDatabasePool instance;
	private final DatabaseHelper helper;

	private SQLiteDatabasePool(Context context, DatabaseConfig config) {
		helper = new DatabaseHelper(context, config.getName(), null, config.getVersion());
	}

	/**
	 * 同名的池复用；换了数据库名（如换了用户）时新建。
	 */
	public static synchronized SQLiteDatabasePool getInstance(Context context, DatabaseConfig config, boolean writable) {
		// Only the name is compared, so a config with the same name but a new version keeps the
		// old helper and its version.
		if (instance == null || !config.getName().equals(instance.helper.getDatabaseName())) {
			instance = new SQLiteDatabasePool(context, config);
		}
		return instance;
	}

	public void setUpgrader(DbManager.UpgradeCallback upgrader) {
		helper.setUpgradeCallback(upgrader);
	}

	/**
	 * 打开数据库，必要时建表或升级。
	 */
	public void init() {
		helper.getWritableDatabase();
	}

	public DbManager openDbManager() {
		return new DbManager(helper.getWritableDatabase());
	}

	/**
	 * 连接由池共用，归还时不关闭。
	 */
	public void closeDbManager(DbManager manager) {
	}

	public void closeAll() {
		helper.close();
	}

	public synchronized void destroy() {
		// Clears the static slot only while this pool is still current, so a replaced pool cannot
		// clear a newer one; the helper is not closed here.
		if (instance == this) {
			instance = null;
		}
	}
}
