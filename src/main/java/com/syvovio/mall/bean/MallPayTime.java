/*
 * Payment notice built with the time string first; the order ID is set afterwards with setOrderId.
 */
package com.syvovio.mall.bean;

import java.io.Serializable;

/**
 * 告知服务器订单已付款：订单和付款时间（yyyy-MM-dd HH:mm）。
 */
public class MallPayTime implements Serializable {
	private int OrderID;
	private String PayTime;

	public MallPayTime(String payTime) {
		PayTime = payTime;
	}

	public void setOrderId(int orderId) {
		OrderID = orderId;
	}
}
