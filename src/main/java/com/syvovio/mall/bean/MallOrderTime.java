/*
 * Timeline of one order, keyed by ID: the submit, pay, shipping, finish and close moments. Each is
 * kept as a raw string mapped from a capitalised JSON key by SerializedName.
 */
package com.syvovio.mall.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class MallOrderTime implements Serializable {

	@SerializedName("ID")
	private int id;
	/**
	 * The times stay strings, so ordering or comparing them needs parsing by the caller. A key
	 * absent from the payload leaves its field null.
	 */
	@SerializedName("Close")
	private String close;
	@SerializedName("Finish")
	private String finish;
	@SerializedName("Shipping")
	private String shipping;
	@SerializedName("Pay")
	private String pay;
	@SerializedName("Submit")
	private String submit;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getClose() {
		return close;
	}

	public void setClose(String close) {
		this.close = close;
	}

	public String getFinish() {
		return finish;
	}

	public void setFinish(String finish) {
		this.finish = finish;
	}

	public String getShipping() {
		return shipping;
	}

	public void setShipping(String shipping) {
		this.shipping = shipping;
	}

	public String getPay() {
		return pay;
	}

	public void setPay(String pay) {
		this.pay = pay;
	}

	public String getSubmit() {
		return submit;
	}

	public void setSubmit(String submit) {
		this.submit = submit;
	}
}
