/*
 * Customer service hours and phone number, both kept as strings and mapped from capitalised JSON
 * keys by SerializedName. MallGoodsInfo and MallGoodSimple each hold one.
 */
package com.syvovio.mall.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class MallCustomerService implements Serializable {

	/**
	 * The service time is free text and is never parsed here.
	 */
	@SerializedName("CustomerServiceTime")
	private String customerServiceTime;
	@SerializedName("CustomerServicePhone")
	private String customerServicePhone;

	public String getCustomerServicePhone() {
		return customerServicePhone;
	}

	public void setCustomerServicePhone(String customerServicePhone) {
		this.customerServicePhone = customerServicePhone;
	}

	public String getCustomerServiceTime() {
		return customerServiceTime;
	}

	public void setCustomerServiceTime(String customerServiceTime) {
		this.customerServiceTime = customerServiceTime;
	}
}
