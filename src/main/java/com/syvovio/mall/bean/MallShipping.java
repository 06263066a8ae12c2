/*
 * Read-only logistics record from the server: carrier, status, waybill number and trace entries.
 */
package com.syvovio.mall.bean;

import java.io.Serializable;

/**
 * 商城物流信息（ApiEndpoints 按此类型解析返回数据）。
 */
public class MallShipping implements Serializable {
	/**
	 * 快递公司名。
	 */
	private String comname;
	/**
	 * 物流状态。
	 */
	private String state;
	/**
	 * 运单号。
	 */
	private String nu;
	/**
	 * 物流轨迹，最新的在前。
	 */
	private TraceData[] data;

	public String getComname() {
		return comname;
	}

	public String getState() {
		return state;
	}

	public String getNu() {
		return nu;
	}

	/**
	 * Returns the stored array itself, not a copy.
	 */
	public TraceData[] getData() {
		return data;
	}
}
