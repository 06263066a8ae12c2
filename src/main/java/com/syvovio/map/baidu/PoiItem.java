/*
 * Mutable bean for one search hit, filled through setters. Type, name, address, city, uid,
 * location and the first and last service times are plain fields that keep their Java defaults (0
 * or null) until set.
 */
package com.syvovio.map.baidu;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * 搜索到的一项：地点（类型 0，有位置）或公交线路（类型 1，有首末班车时间和各站）；坐标为百度坐标
 */
public class PoiItem {
	private int type;
	private String name;
	private String address;
	private String city;
	private String uid;
	private LatLng location;
	private String startTime;
	private String endTime;
	/**
	 * Both station lists are final and created empty. The getters return the live lists, so
	 * callers fill them in place and must keep the two lists the same length and in the same
	 * order.
	 */
	private final List<String> stations = new ArrayList<String>();
	private final List<LatLng> stationPoints = new ArrayList<LatLng>();

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public LatLng getLocation() {
		return location;
	}

	public void setLocation(LatLng location) {
		this.location = location;
	}

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public String getEndTime() {
		return endTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	/** 站名，按行车顺序 */
	public List<String> getStations() {
		return stations;
	}

	/** 各站位置，与站名一一对应 */
	public List<LatLng> getStationPoints() {
		return stationPoints;
	}
}
