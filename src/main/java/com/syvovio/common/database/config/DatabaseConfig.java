/*
 * Mutable holder of a database file name and version, which SQLiteDatabasePool reads to build its
 * helper and to decide whether an existing pool fits.
 */
package com.syvovio.common.database.config;

/**
 * 数据库文件名和版本。
 */
public class DatabaseConfig {
	private String name;
	private int version;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}
}
