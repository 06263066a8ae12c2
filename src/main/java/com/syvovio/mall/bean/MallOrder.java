/*
 * Read-only order record from the server. It holds the status code, the vendor with its goods, the
 * item count, prices kept as strings, the shipping address, the order times and the close reason.
 */
package com.syvovio.mall.bean;

import java.io.Serializable;

/**
 * 商城订单（ApiEndpoints 按此类型解析返回数据）。
 */
public class MallOrder implements Serializable {
	private int ID;
	/**
	 * 订单号。
	 */
	private String OrderNum;
	/**
	 * 1 待付款，2 待发货，3 待收货，4 已完成，5 退款，10 待开团。
	 */
	private int OrderStatus;
	/**
	 * 店铺和它的商品。
	 */
	private MallShopSimple Vendors;
	private int TotalNum;
	/**
	 * Prices stay as server strings, so display code shows them without any formatting or
	 * rounding.
	 */
	private String TotalPrice;
	private String ShippingPrice;
	private MallReceiveAddress ShippingAddr;
	private MallOrderTime OrderTime;
	/**
	 * 运单号，未发货时为空。
	 */
	private String ShippingNum;
	private String CloseReason;

	/**
	 * The getter is named getId, not getID, but it returns the ID field.
	 */
	public int getId() {
		return ID;
	}

	public String getOrderNum() {
		return OrderNum;
	}

	public int getOrderStatus() {
		return OrderStatus;
	}

	public MallShopSimple getVendors() {
		return Vendors;
	}

	public int getTotalNum() {
		return TotalNum;
	}

	public String getTotalPrice() {
		return TotalPrice;
	}

	public String getShippingPrice() {
		return ShippingPrice;
	}

	public MallReceiveAddress getShippingAddr() {
		return ShippingAddr;
	}

	public MallOrderTime getOrderTime() {
		return OrderTime;
	}

	public String getShippingNum() {
		return ShippingNum;
	}

	public String getCloseReasom() {
		return CloseReason;
	}
}
