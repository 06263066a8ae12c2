/*
 * Manages the app's SQLite schema through SQLiteOpenHelper. On creation it builds one table per
 * bean class from SQL generated by TableSchema. On upgrade it either hands versions 4 and above to
 * an optional UpgradeCallback or drops and rebuilds every table, which discards stored rows.
 * setUpgradeCallback has to be called before the database is first opened for the callback to take
 * part; otherwise any version change falls through to a full rebuild.
 */
package com.syvovio.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cn.syvovio.chcare.core.webapi.bean.AppSetting;
import cn.syvovio.chcare.core.webapi.bean.DiaryComment;
import cn.syvovio.chcare.core.webapi.bean.DiaryInfo;
import cn.syvovio.chcare.core.webapi.bean.EmoticonBean;
import cn.syvovio.chcare.core.webapi.bean.EmoticonSetBean;
import cn.syvovio.chcare.core.webapi.bean.Family;
import cn.syvovio.chcare.core.webapi.bean.FamilyDateView;
import cn.syvovio.chcare.core.webapi.bean.FamilyMemberInfo;
import cn.syvovio.chcare.core.webapi.bean.Location;
import cn.syvovio.chcare.core.webapi.bean.OfflineMessageBean;
import cn.syvovio.chcare.core.webapi.bean.SelectedPicsView;
import cn.syvovio.chcare.core.webapi.bean.User;
import cn.syvovio.chcare.core.webapi.bean.UserAppConfig;
import cn.syvovio.chcare.core.webapi.photowalll.bean.PhotoView;

import com.syvovio.common.Logger;
import com.syvovio.common.database.table.TableSchema;
import com.syvovio.exception.CHDBException;

public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * Optional and stays null unless setUpgradeCallback is called; when null, onUpgrade goes
     * straight to the version check.
     */
    private DbManager.UpgradeCallback upgradeCallback;

    public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    public void setUpgradeCallback(DbManager.UpgradeCallback upgradeCallback) {
        this.upgradeCallback = upgradeCallback;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // A table-creation failure is logged rather than thrown, so the database still opens with
        // whatever tables were created before the failing one.
        createTables(db);
    }

    /**
     * 数据库升级逻辑处理
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        boolean needReCreate = false;

        // 版本低于4时需要重新创建数据库
        if (oldVersion < 4) {
            // Schemas older than version 4 are never migrated step by step, so a database at
            // version 3 is always rebuilt from scratch.
            needReCreate = true;
        }

        if (!needReCreate) {
            // 交给升级回调逐步升级
            if (null != upgradeCallback) {
                // Any exception from the callback is swallowed, so oldVersion keeps its original
                // value and the check below forces a rebuild.
                try {
                    int toVersion = newVersion;
                    // The callback returns the version it actually reached; for example, upgrading
                    // from 13 to 14 returns 14, the versions match and no table is dropped.
                    oldVersion = upgradeCallback.upgradeEmoticons(db, oldVersion, toVersion);
                } catch (Exception e) {
                }
            }

            // 如果没能升级到目标版本，就强制重建
            if (oldVersion != newVersion) {
                // SQLiteOpenHelper calls onUpgrade only when the stored version is lower than the
                // new one, so a null callback always ends here with a full rebuild.
                needReCreate = true;
                Logger.logWarn("DBHelper", "can not upgrading the database from "
                        + oldVersion + " to version " + newVersion);
            }
        }

        // When needReCreate is false this call does nothing and the tables upgraded by the
        // callback are kept.
        dropTables(db, needReCreate);
    }

    /**
     * 提供一个方便调用的重建数据库的方法
     *
     * @param db
     * @param needReCreate 如果为true，则会先删除所有表，然后再重新创建
     */
    private void dropTables(SQLiteDatabase db, boolean needReCreate) {
        if (needReCreate) {
            // IF EXISTS keeps a table missing from an older schema from aborting the drops; the
            // list matches createTables, so onCreate rebuilds every table dropped here.
            db.execSQL("DROP TABLE IF EXISTS " + TableSchema.tableName(User.class));
            db.execSQL("DROP TABLE IF EXISTS " + TableSchema.tableName(Family.class));
            db.execSQL("DROP TABLE IF EXISTS " + TableSchema.tableName(FamilyMemberInfo.class));
            db.execSQL("DROP TABLE IF EXISTS " + TableSchema.tableName(UserAppConfig.class));
            db.execSQL("DROP TABLE IF EXISTS " + TableSchema.tableName(PhotoView.class));
            db.execSQL("DROP TABLE IF EXISTS " + TableSchema.tableName(Location.class));
            db.execSQL("DROP TABLE IF EXISTS " + TableSchema.tableName(FamilyDateView.class));
            db.execSQL("DROP TABLE IF EXISTS " + TableSchema.tableName(DiaryComment.class));
            db.execSQL("DROP TABLE IF EXISTS " + TableSchema.tableName(DiaryInfo.class));
            db.execSQL("DROP TABLE IF EXISTS " + TableSchema.tableName(OfflineMessageBean.class));
            db.execSQL("DROP TABLE IF EXISTS " + TableSchema.tableName(EmoticonSetBean.class));
            db.execSQL("DROP TABLE IF EXISTS " + TableSchema.tableName(EmoticonBean.class));
            db.execSQL("DROP TABLE IF EXISTS " + TableSchema.tableName(SelectedPicsView.class));
            db.execSQL("DROP TABLE IF EXISTS " + TableSchema.tableName(AppSetting.class));

            onCreate(db);
        }
    }

    private void createTables(SQLiteDatabase database) {
        // Statements run in order and a CHDBException is only logged, so a failure leaves the
        // earlier tables created and the later ones missing.
        try {
            database.execSQL(TableSchema.createTableSql(User.class));
            database.execSQL(TableSchema.createTableSql(Family.class));
            database.execSQL(TableSchema.createTableSql(FamilyMemberInfo.class));
            database.execSQL(TableSchema.createTableSql(UserAppConfig.class));
            database.execSQL(TableSchema.createTableSql(PhotoView.class));
            database.execSQL(TableSchema.createTableSql(Location.class));
            database.execSQL(TableSchema.createTableSql(FamilyDateView.class));
            database.execSQL(TableSchema.createTableSql(DiaryComment.class));
            database.execSQL(TableSchema.createTableSql(DiaryInfo.class));
            database.execSQL(TableSchema.createTableSql(OfflineMessageBean.class));
            database.execSQL(TableSchema.createTableSql(EmoticonSetBean.class));
            database.execSQL(TableSchema.createTableSql(EmoticonBean.class));
            database.execSQL(TableSchema.createTableSql(SelectedPicsView.class));
            database.execSQL(TableSchema.createTableSql(AppSetting.class));
            Logger.logVerbose("DBHelper", "==========create ok========");
        } catch (CHDBException e) {
            Logger.logError(this, e);
        }
    }

}
