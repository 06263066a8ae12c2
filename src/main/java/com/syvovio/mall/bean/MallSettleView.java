package com.syvovio.mall.bean;

import java.io.Serializable;

/**
 * Holds a settlement summary of goods count, shipping price and amount to pay; no value is derived
 * from another, and each stays zero until set.
 */
public class MallSettleView implements Serializable {
	private int GoodsNum;
	private float ShippingPrice;
	private float NeedPayPrice;

	public int getGoodsNum() {
		return GoodsNum;
	}

	public void setGoodsNum(int goodsNum) {
		GoodsNum = goodsNum;
	}
	public float getShippingPrice() {
		return ShippingPrice;
	}

	public void setShippingPrice(float shippingPrice) {
		ShippingPrice = shippingPrice;
	}
	public float getNeedPayPrice() {
		return NeedPayPrice;
	}

	public void setNeedPayPrice(float needPayPrice) {
		NeedPayPrice = needPayPrice;
	}


}
