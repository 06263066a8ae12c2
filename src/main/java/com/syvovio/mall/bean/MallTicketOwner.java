/*
 * Ticket holder record that is read from the server or built locally from a name, ID card number
 * and phone.
 */
package com.syvovio.mall.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * 商城购票人（ApiEndpoints 按此类型解析返回数据）。
 */
public class MallTicketOwner implements Serializable {
	@SerializedName("ID")
	private String id;
	private String Name;
	/**
	 * 身份证号，可空。
	 */
	private String IDCard;
	private String Phone;
	private boolean IsDefault;

	public MallTicketOwner() {
	}

	/**
	 * Leaves id null and IsDefault false until the setters are called; IDCard has no getter.
	 */
	public MallTicketOwner(String name, String idCard, String phone) {
		Name = name;
		IDCard = idCard;
		Phone = phone;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return Name;
	}

	public String getPhone() {
		return Phone;
	}

	public boolean isDefault() {
		return IsDefault;
	}

	public void setIsDefault(boolean isDefault) {
		IsDefault = isDefault;
	}
}
