/*
 * Serializable area record from the server; areas form a tree through PID.
 */
package com.syvovio.mall.bean;

import java.io.Serializable;

/**
 * 商城行政区域（ApiEndpoints 按此类型解析返回数据）。
 */
public class MallAreaBean implements Serializable {
	private int ID;
	/**
	 * 上级区域的 ID，省为 0。
	 */
	private int PID;
	private String Name;
	private String ZipCode;

	public int getID() {
		return ID;
	}

	public void setID(int iD) {
		ID = iD;
	}

	public int getPID() {
		return PID;
	}

	public void setPID(int pID) {
		PID = pID;
	}

	public String getName() {
		return Name;
	}

	public void setName(String name) {
		Name = name;
	}

	/**
	 * ZipCode can be set but has no getter in this class.
	 */
	public void setZipCode(String zipCode) {
		ZipCode = zipCode;
	}
}
