/*
 * Three serializable strings for a contact name, a phone and a free-text location, each with a
 * plain getter and setter.
 */
package com.syvovio.mall.bean;

import java.io.Serializable;

/**
 * 商品退/换货地址
 */
public class MallGoodsReturnRddr implements Serializable {

	/**
	 * serialVersionUID is pinned at 1L, so the serialized form stays stable across recompiles.
	 */
	private static final long serialVersionUID = 1L;

	private String Name;
	private String Phone;
	private String Where;

	public String getName() {
		return Name;
	}

	public void setName(String name) {
		Name = name;
	}

	public String getPhone() {
		return Phone;
	}

	public void setPhone(String phone) {
		Phone = phone;
	}

	public String getWhere() {
		return Where;
	}

	public void setWhere(String where) {
		Where = where;
	}
}
