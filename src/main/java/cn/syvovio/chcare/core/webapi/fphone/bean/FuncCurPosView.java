/*
 * Read-only snapshot of a phone's last report. Lat and Lng are primitive, so an absent position
 * reads as 0.0, and Power and Gsm are short.
 */
package cn.syvovio.chcare.core.webapi.fphone.bean;

import java.util.Date;

/**
 * 功能机最近一次上报的位置（高德坐标）、时间、在线状态（0 离线）、电量（%）和信号（1-6 级）。
 */
public class FuncCurPosView {
	private long DevId;
	private double Lat;
	private double Lng;
	private Date GpsTime;
	private int Status;
	private short Power;
	private short Gsm;

	public long getDevId() {
		return DevId;
	}

	public double getLat() {
		return Lat;
	}

	public double getLng() {
		return Lng;
	}

	public Date getGpsTime() {
		return GpsTime;
	}

	public int getStatus() {
		return Status;
	}

	public short getPower() {
		return Power;
	}

	public short getGsm() {
		return Gsm;
	}
}
