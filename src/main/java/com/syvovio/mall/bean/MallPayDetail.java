/*
 * Payment record for an order: the paying user's id, the gold coin and paid amounts, and the
 * payment method name. All are mapped from capitalised JSON keys by SerializedName.
 */
package com.syvovio.mall.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class MallPayDetail implements Serializable {

	@SerializedName("PayUserID")
	private int payUserID;
	/**
	 * Both amounts are strings, so any arithmetic on them needs parsing first.
	 */
	@SerializedName("GoldCoin")
	private String goldCoin;
	@SerializedName("PayAmount")
	private String payAmount;
	@SerializedName("PayMethodName")
	private String payMethodName;

	public int getPayUserID() {
		return payUserID;
	}

	public void setPayUserID(int payUserID) {
		this.payUserID = payUserID;
	}

	public String getGoldCoin() {
		return goldCoin;
	}

	public void setGoldCoin(String goldCoin) {
		this.goldCoin = goldCoin;
	}

	public String getPayAmount() {
		return payAmount;
	}

	public void setPayAmount(String payAmount) {
		this.payAmount = payAmount;
	}

	public String getPayMethodName() {
		return payMethodName;
	}

	public void setPayMethodName(String payMethodName) {
		this.payMethodName = payMethodName;
	}
}
