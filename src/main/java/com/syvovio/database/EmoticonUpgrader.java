/*
 * Moves the two emoticon tables forward one schema version at a time, from 12 to 13 to 14, and
 * returns the version reached. DatabaseHelper rebuilds the whole database when that returned
 * version falls short of its target.
 */
package com.syvovio.database;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import cn.syvovio.chcare.core.webapi.bean.EmoticonBean;
import cn.syvovio.chcare.core.webapi.bean.EmoticonSetBean;

import com.syvovio.common.database.table.TableSchema;
import com.syvovio.exception.CHDBException;

public class EmoticonUpgrader implements DbManager.UpgradeCallback {
    @Override
    public int upgradeEmoticons(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Versions below 12 are returned unchanged, which makes the helper rebuild every table.
        if (oldVersion >= 12) {
            if (oldVersion == 12) {
                try {
                    String table = TableSchema.tableName(EmoticonBean.class);
                    db.execSQL("DROP TABLE \"" + table + "\";");
                    table = TableSchema.tableName(EmoticonSetBean.class);
                    db.execSQL("DROP TABLE \"" + table + "\";");
                    db.execSQL(TableSchema.createTableSql(EmoticonBean.class));
                    db.execSQL(TableSchema.createTableSql(EmoticonSetBean.class));
                    oldVersion = 13;
                } catch (CHDBException e) {
                    // Rethrown as an unchecked SQLException; the helper swallows it, keeps the
                    // original version and rebuilds all tables.
                    throw (SQLException)new SQLException().initCause(e);
                }
            }

            if (oldVersion == 13) {
                // Failures in this step are only printed, and the version still advances to 14.
                try {
                    db.execSQL(TableSchema.createTableSql(EmoticonSetBean.class));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                oldVersion = 14;
            }
        }

        // For example, a start at 12 returns 14 after both steps; the newVersion argument is never
        // read.
        return oldVersion;
    }
}
