/*
 * Queries, inserts, updates and deletes rows of one SQLiteDatabase, turning rows into entities and
 * back through TableSchema. Table names are quoted, and the key-based update and delete find the
 * key column through TableSchema.primaryKey.
 */
package com.syvovio.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.syvovio.common.database.table.TableSchema;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * 对一个数据库按实体类读写：表结构见 TableSchema，按主键更新和删除。
 */
public class DbManager {

	/**
	 * 数据库版本升级的回调，返回升级到的版本。
	 */
	public interface UpgradeCallback {
		/**
		 * SQLiteDatabasePool.setUpgrader passes this callback to its DatabaseHelper.
		 */
		int upgradeEmoticons(SQLiteDatabase db, int oldVersion, int newVersion);
	}

	private final SQLiteDatabase db;

	public DbManager(SQLiteDatabase db) {
		this.db = db;
	}

	public <T> List<T> query(Class<T> type, boolean distinct, String where, String groupBy, String having, String orderBy, String limit) {
		List<T> list = new ArrayList<T>();
		// No selection arguments are passed, so where, having and the other clauses are used as
		// literal SQL text.
		Cursor cursor = db.query(distinct, "\"" + TableSchema.tableName(type) + "\"", null, where, null, groupBy, having, orderBy, limit);
		try {
			while (cursor.moveToNext()) {
				list.add(TableSchema.fromCursor(type, cursor));
			}
		} finally {
			// Closed in finally, so a row that fails to convert does not leave the cursor open.
			cursor.close();
		}
		return list;
	}

	public <T> List<T> findAll(Class<T> type, boolean distinct, String where, String groupBy, String having, String orderBy, String limit) {
		return query(type, distinct, where, groupBy, having, orderBy, limit);
	}

	public boolean save(Object entity) {
		// insert returns -1 on failure, such as a duplicate primary key, and that gives false.
		return db.insert("\"" + TableSchema.tableName(entity.getClass()) + "\"", null, TableSchema.toValues(entity)) != -1;
	}

	/**
	 * 按主键更新，返回是否有行被更新。
	 */
	public boolean update(Object entity) {
		// The values also include the key column, set to its current value.
		return db.update(table(entity), TableSchema.toValues(entity), keyWhere(entity.getClass()), keyArgs(entity)) > 0;
	}

	public boolean update(Object entity, String where) {
		return db.update(table(entity), TableSchema.toValues(entity), where, null) > 0;
	}

	public void saveOrUpdate(Object entity, String where) {
		// Tries the update first and inserts only when no row matched; the two steps are separate
		// statements.
		if (!update(entity, where)) {
			save(entity);
		}
	}

	/**
	 * 按主键删除。
	 */
	public void delete(Object entity) {
		db.delete(table(entity), keyWhere(entity.getClass()), keyArgs(entity));
	}

	public void delete(Class<?> type, String where) {
		db.delete("\"" + TableSchema.tableName(type) + "\"", where, null);
	}

	public void deleteById(Class<?> type, String id) {
		db.delete("\"" + TableSchema.tableName(type) + "\"", keyWhere(type), new String[]{id});
	}

	public boolean tableExists(Class<?> type) {
		Cursor cursor = db.rawQuery("SELECT 1 FROM sqlite_master WHERE type='table' AND name=?", new String[]{TableSchema.tableName(type)});
		try {
			return cursor.moveToFirst();
		} finally {
			cursor.close();
		}
	}

	private static String table(Object entity) {
		return "\"" + TableSchema.tableName(entity.getClass()) + "\"";
	}

	private static String keyWhere(Class<?> type) {
		// Throws NullPointerException when the class has no @PrimaryKey field.
		return "\"" + TableSchema.primaryKey(type).getName() + "\"=?";
	}

	private static String[] keyArgs(Object entity) {
		try {
			Field key = TableSchema.primaryKey(entity.getClass());
			// Example: key 42 is bound as "42"; against an INTEGER column SQLite converts it for
			// the comparison.
			return new String[]{String.valueOf(key.get(entity))};
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}
}
