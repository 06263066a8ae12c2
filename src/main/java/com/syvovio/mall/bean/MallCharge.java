package com.syvovio.mall.bean;

import java.io.Serializable;

/**
 * 商城支付凭据（ApiEndpoints 按此类型解析返回数据）：服务器为一笔订单开出的 Ping++ charge，
 * 原样（Gson）交给 Pingpp.createPayment。
 */
public class MallCharge implements Serializable {
	private String id;
	/**
	 * 订单号。
	 */
	private String order_no;
	/**
	 * 支付渠道：alipay、wx、upacp。
	 */
	private String channel;
	/**
	 * 金额（分）。
	 */
	private int amount;
	private String client_ip;
}
