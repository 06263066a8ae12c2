/*
 * Location record keyed by ID. Latitude and longitude are boxed Double, so an unset coordinate
 * reads as null, while the setters take a primitive double and so can never clear one.
 */
package cn.syvovio.chcare.core.webapi.bean;

import com.syvovio.common.database.annotation.PrimaryKey;

import java.io.Serializable;
import java.util.Date;

/**
 * 位置：地址和经纬度（高德坐标）
 */
public class Location implements Serializable {
	@PrimaryKey
	private int ID;
	private String Addr;
	/**
	 * Boxed so that a missing coordinate can be told apart from 0.0; unboxing getLat() or getLng()
	 * before a value is set throws NullPointerException.
	 */
	private Double Lat;
	private Double Lng;
	private int Type;
	private boolean IsVisible;
	/**
	 * GPSTime, CurTime and CityName have getters only, so they keep whatever value the object was
	 * filled with.
	 */
	private Date GPSTime;
	/**
	 * UserID is a String here, unlike the int user IDs in User and FamilyMemberInfo.
	 */
	private String UserID;
	private Date CurTime;
	private String CityName;

	public int getID() {
		return ID;
	}

	public void setID(int value) {
		this.ID = value;
	}

	public String getAddr() {
		return Addr;
	}

	public void setAddr(String addr) {
		this.Addr = addr;
	}

	public Double getLat() {
		return Lat;
	}

	public void setLat(double lat) {
		this.Lat = lat;
	}

	public Double getLng() {
		return Lng;
	}

	public void setLng(double lng) {
		this.Lng = lng;
	}

	public void setType(int type) {
		this.Type = type;
	}

	public void setIsVisible(boolean isVisible) {
		this.IsVisible = isVisible;
	}

	public Date getGPSTime() {
		return GPSTime;
	}

	public boolean isIsVisible() {
		return IsVisible;
	}

	public String getUserID() {
		return UserID;
	}

	public void setUserID(String userID) {
		this.UserID = userID;
	}

	/** 服务器收到这个位置的时间。 */
	public Date getCurTime() {
		return CurTime;
	}

	public String getCityName() {
		return CityName;
	}
}
