/*
 * Maps entity classes to SQLite tables by reflection. columns() lists the fields of the class and
 * then of each superclass up to Object, also skipping synthetic fields. createTableSql, toValues
 * and fromCursor all walk that list, so a change to one type mapping must be matched in the other
 * two.
 */
package com.syvovio.common.database.table;

import android.content.ContentValues;
import android.database.Cursor;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.syvovio.common.database.annotation.PrimaryKey;
import com.syvovio.common.database.annotation.Transient;
import com.syvovio.exception.CHDBException;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 由实体类生成表结构：表名是类名，每个非 static、非 @Transient 的字段是一列（字段名即列名），
 * @PrimaryKey 字段是主键。数字和布尔存 INTEGER，日期存毫秒数，其他对象存 JSON 文本（其中的日期与接口的格式相同）。
 */
public class TableSchema {
	/**
	 * Also parses JSON columns back, so dates inside stored objects must follow this pattern.
	 */
	private static final Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();

	public static String tableName(Class<?> type) {
		// Classes with the same simple name in different packages share one table.
		return type.getSimpleName();
	}

	public static String createTableSql(Class<?> type) throws CHDBException {
		List<Field> columns = columns(type);
		if (columns.isEmpty()) {
			throw new CHDBException("no column in " + type.getName());
		}
		// Names are double-quoted so SQL keywords work as names. Example: fields @PrimaryKey int
		// id and String name in class Foo give CREATE TABLE IF NOT EXISTS "Foo" ("id" INTEGER
		// PRIMARY KEY, "name" TEXT).
		StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS \"").append(tableName(type)).append("\" (");
		for (int i = 0; i < columns.size(); i++) {
			Field field = columns.get(i);
			sql.append(i > 0 ? ", \"" : "\"").append(field.getName()).append("\" ").append(sqlType(field.getType()));
			if (field.isAnnotationPresent(PrimaryKey.class)) {
				sql.append(" PRIMARY KEY");
			}
		}
		return sql.append(")").toString();
	}

	public static List<Field> columns(Class<?> type) {
		List<Field> columns = new ArrayList<Field>();
		for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				// Synthetic fields, such as an inner class's reference to its outer instance, are
				// left out.
				if (!Modifier.isStatic(field.getModifiers()) && !field.isAnnotationPresent(Transient.class) && !field.isSynthetic()) {
					// Lets private fields be read and written.
					field.setAccessible(true);
					columns.add(field);
				}
			}
		}
		return columns;
	}

	/**
	 * Returns the first annotated column, or null when there is none; DbManager's key-based
	 * methods then fail.
	 */
	public static Field primaryKey(Class<?> type) {
		for (Field field : columns(type)) {
			if (field.isAnnotationPresent(PrimaryKey.class)) {
				return field;
			}
		}
		return null;
	}

	public static ContentValues toValues(Object entity) {
		ContentValues values = new ContentValues();
		try {
			for (Field field : columns(entity.getClass())) {
				Object value = field.get(entity);
				String name = field.getName();
				// Example: true is stored as 1, Integer 7 as 7L, a Date as its epoch milliseconds,
				// and a List as JSON text.
				if (value == null) {
					values.putNull(name);
				} else if (value instanceof Boolean) {
					values.put(name, (Boolean) value ? 1 : 0);
				} else if (value instanceof Float || value instanceof Double) {
					values.put(name, ((Number) value).doubleValue());
				} else if (value instanceof Number) {
					values.put(name, ((Number) value).longValue());
				} else if (value instanceof Date) {
					values.put(name, ((Date) value).getTime());
				} else if (value instanceof String) {
					values.put(name, (String) value);
				} else {
					values.put(name, gson.toJson(value));
				}
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
		return values;
	}

	public static <T> T fromCursor(Class<T> type, Cursor cursor) {
		try {
			// Needs an accessible no-argument constructor. Any failure here or in a field is
			// rethrown as IllegalStateException.
			T entity = type.newInstance();
			for (Field field : columns(type)) {
				int index = cursor.getColumnIndex(field.getName());
				// A missing or NULL column leaves the field at the value the constructor gave it.
				if (index < 0 || cursor.isNull(index)) {
					continue;
				}
				Class<?> t = field.getType();
				Object value;
				if (t == boolean.class || t == Boolean.class) {
					value = cursor.getInt(index) != 0;
				} else if (t == int.class || t == Integer.class) {
					value = cursor.getInt(index);
				} else if (t == long.class || t == Long.class) {
					value = cursor.getLong(index);
				} else if (t == short.class || t == Short.class) {
					value = cursor.getShort(index);
				} else if (t == byte.class || t == Byte.class) {
					value = (byte) cursor.getInt(index);
				} else if (t == float.class || t == Float.class) {
					value = cursor.getFloat(index);
				} else if (t == double.class || t == Double.class) {
					value = cursor.getDouble(index);
				} else if (t == Date.class) {
					value = new Date(cursor.getLong(index));
				} else if (t == String.class) {
					value = cursor.getString(index);
				} else {
					// The field's generic type lets a column such as List<Foo> come back with Foo
					// elements.
					value = gson.fromJson(cursor.getString(index), field.getGenericType());
				}
				field.set(entity, value);
			}
			return entity;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String sqlType(Class<?> t) {
		if (t == float.class || t == double.class || t == Float.class || t == Double.class) {
			return "REAL";
		}
		// Every other primitive, char and boolean included, is INTEGER; anything else, including
		// String, is TEXT.
		if (t.isPrimitive() || Number.class.isAssignableFrom(t) || t == Boolean.class || t == Date.class) {
			return "INTEGER";
		}
		return "TEXT";
	}
}
