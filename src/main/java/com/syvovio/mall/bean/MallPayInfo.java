/*
 * Built with the order, channel and IP; the amount is set separately. It has no getters.
 */
package com.syvovio.mall.bean;

import java.io.Serializable;

/**
 * 申请支付凭据的请求：订单、支付渠道（alipay、wx、upacp）、本机 IP 和金额（分）。
 */
public class MallPayInfo implements Serializable {
	private int OrderID;
	private String Channel;
	private String ClientIP;
	private int Amount;

	public MallPayInfo(int orderId, String channel, String clientIp) {
		OrderID = orderId;
		Channel = channel;
		ClientIP = clientIp;
	}

	/**
	 * The amount is in fen; for example, 12.50 yuan is 1250.
	 */
	public void setAmount(int amount) {
		Amount = amount;
	}
}
