/*
 * Read-only history point; Lat and Lng are primitive, so absent values read as 0.0.
 */
package cn.syvovio.chcare.core.webapi.fphone.bean;

import java.util.Date;

/**
 * 功能机历史位置中的一点。
 */
public class FuncHistPosView {
	private double Lat;
	private double Lng;
	private Date GpsTime;

	public double getLat() {
		return Lat;
	}

	public double getLng() {
		return Lng;
	}

	public Date getGpsTime() {
		return GpsTime;
	}
}
