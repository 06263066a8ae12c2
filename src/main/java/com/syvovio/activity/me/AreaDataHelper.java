/*
 * Serves province, city and district lists read from an SQLite file named Citys_1.db under the
 * app's "database" storage path. Constructing the helper copies that file from the app's assets
 * when it is absent. Each getter then opens the file, reads one whole table into MallAreaBean
 * objects and closes it again. The path is resolved again on every call, so the getters return
 * null until the file exists.
 */
package com.syvovio.activity.me;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.syvovio.CHApplication;
import com.syvovio.activity.util.ToastUtil;
import com.syvovio.common.Logger;
import com.syvovio.mall.bean.MallAreaBean;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class AreaDataHelper {

	/** 日志TAG */
	private final String logTag = "AreaData";

	/**
	 * Errors while resolving the path or copying are only printed; with no database file the
	 * getters return null.
	 */
	public AreaDataHelper() {
		try {
			String savePath = getSavePath();
			File dir = new File(savePath + "/Citys_1.db");

			Logger.logInfo(logTag, "getSavePath()=[" + savePath + "]");

			// 数据库文件不存在时从assets拷贝
			if (!dir.exists()) {
				Logger.logInfo(logTag, "拷贝db文件");
				copyDatabaseFromAssets(savePath);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * 获取所有城市
	 * 
	 * @return 城市list
	 */
	public List<MallAreaBean> getCities() {

		return queryAreas(getSavePath(), "City", "ProvinceId");
	}

	/**
	 * 获取所有区县
	 * 
	 * @return 地区list
	 */
	public List<MallAreaBean> getDistricts() {
		// Districts take their parent id from the CityId column, as cities take theirs from
		// ProvinceId.
		return queryAreas(getSavePath(), "District", "CityId");
	}

	/**
	 * 获取所有省
	 * 
	 * @return 省 list
	 */
	public List<MallAreaBean> getProvinces() {

		// Provinces pass no parent column, so every province bean gets a PID of 0.
		return queryAreas(getSavePath(), "Province", null);
	}

	private String getSavePath() {
		
		String savePath = ToastUtil.getStoragePath(CHApplication.getInstance(), "database");
		Logger.logInfo(logTag, "savePath =[" + savePath + "]");
		return savePath;
	}

	/**
	 * Streams the asset into the target file in chunks of up to 1 KB. On an IOException the
	 * partial file is deleted, so the next helper construction finds no file and copies again. The
	 * finally block closes any stream an exception left open.
	 */
	private void copyDatabaseFromAssets(String savePath) {

		File dir = new File(savePath, "Citys_1.db");
		InputStream is = null;
		OutputStream os = null;
		try {
			if (!dir.exists()) {
				dir.createNewFile();
			}
			is = CHApplication.getInstance().getResources().getAssets().open("Citys_1.db");
			os = new FileOutputStream(dir);// 输出流
			int count = 0;
			byte[] bytes = new byte[1024];
			while ((count = is.read(bytes)) > 0) {
				os.write(bytes, 0, count);
			}
			os.flush();
			os.close();
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
			dir.delete();
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * Builds one bean per row of the given table with Id, Name, a zip code and, when pKey is
	 * non-null, the parent id from that column. Returns null when the file is missing or any step
	 * throws, and an empty list for an empty table. The cursor and database are closed in every
	 * case.
	 */
	private List<MallAreaBean> queryAreas(String savePath, String table, String pKey) {
		List<MallAreaBean> listAreas = null;

		SQLiteDatabase sqliteDb = null;
		Cursor cursor = null;

		try {
			listAreas = new ArrayList<MallAreaBean>();
			String dbPathFile = savePath + "/Citys_1.db";

			File df = new File(dbPathFile);
			if (!df.exists()) {
				return null;
			}
			sqliteDb = SQLiteDatabase.openDatabase(dbPathFile, null, SQLiteDatabase.OPEN_READWRITE);

			cursor = sqliteDb.rawQuery("select * from " + table, null);

			MallAreaBean mallArea = null;
			while (cursor.moveToNext()) {
				mallArea = new MallAreaBean();
				int id = cursor.getInt(cursor.getColumnIndex("Id"));
				String name = cursor.getString(cursor.getColumnIndex("Name"));
				mallArea.setID(id);
				mallArea.setName(name);
				// 邮编列不存在时改用区号列
				int zipIndex = cursor.getColumnIndex("PostCode");
				if (zipIndex < 0) {
					zipIndex = cursor.getColumnIndex("AreaCode");
				}
				// With neither PostCode nor AreaCode present, the index stays -1 and the zip code
				// is an empty string.
				mallArea.setZipCode(zipIndex < 0 ? "" : cursor.getString(zipIndex));
				mallArea.setPID(pKey == null ? 0 : cursor.getInt(cursor
						.getColumnIndex(pKey)));
				listAreas.add(mallArea);
			}

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (sqliteDb != null) {
				sqliteDb.close();
			}
		}

		return listAreas;

	}

}
