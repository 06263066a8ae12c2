/*
 * Result of placing an order: the new order's ID and the amount due, read-only.
 */
package com.syvovio.mall.bean;

import java.io.Serializable;

/**
 * 商城下单结果（ApiEndpoints 按此类型解析返回数据）。
 */
public class MallOrderSimple implements Serializable {
	private int OrderID;
	/**
	 * 应付金额（元）。
	 */
	private float NeedPayPrice;

	public int getOrderId() {
		return OrderID;
	}

	public float getNeedPayPrice() {
		return NeedPayPrice;
	}
}
