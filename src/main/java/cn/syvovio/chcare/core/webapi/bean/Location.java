package cn.syvovio.chcare.core.webapi.bean;

import com.syvovio.common.database.annotation.PrimaryKey;

/**
 * 位置
 */
public class Location {
	@PrimaryKey
	private int ID;

	public int getID() {
		return ID;
	}

	public void setID(int value) {
		this.ID = value;
	}
}
