package cn.syvovio.chcare.core.webapi.bean;

import com.syvovio.common.database.annotation.PrimaryKey;

/**
 * 家庭日记
 */
public class DiaryInfo {
	@PrimaryKey
	private int ID;

	public int getID() {
		return ID;
	}
}
