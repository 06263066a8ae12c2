/*
 * Shipping address record that is parsed from the server and can also be filled in through
 * setters. It keeps region IDs and region names separately and joins the names for display. The
 * JSON key ID maps to addressId, and all IDs are strings.
 */
package com.syvovio.mall.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * 商城收货地址（ApiEndpoints 按此类型解析返回数据）。
 */
public class MallReceiveAddress implements Serializable {
	@SerializedName("ID")
	private String addressId;
	/**
	 * Province, city and area IDs have setters but no getters, so they can only be read back
	 * through serialization.
	 */
	private String ProvinceID;
	private String CityID;
	private String AreaID;
	private String ProvinceName;
	private String CityName;
	private String AreaName;
	/**
	 * 省市区之后的详细地址。
	 */
	private String Address;
	private String ZipCode;
	private String ContactName;
	private String ContactPhone;
	/**
	 * The default flag is read with isDefault and written with setIsDefault.
	 */
	private boolean IsDefault;

	public String getAddressId() {
		return addressId;
	}

	/**
	 * 省、市、区和详细地址连在一起；缺的部分略过。
	 */
	public String getFullAddress() {
		// The parts are joined with no separator. For example, province A, a null city, area C and
		// address D give ACD. If all four are null, the result is an empty string.
		StringBuilder sb = new StringBuilder();
		for (String part : new String[]{ProvinceName, CityName, AreaName, Address}) {
			if (part != null) {
				sb.append(part);
			}
		}
		return sb.toString();
	}

	public void setProvinceID(String provinceID) {
		ProvinceID = provinceID;
	}

	public void setCityID(String cityID) {
		CityID = cityID;
	}

	public void setAreaID(String areaID) {
		AreaID = areaID;
	}

	public String getProvinceName() {
		return ProvinceName;
	}

	public void setProvinceName(String provinceName) {
		ProvinceName = provinceName;
	}

	public String getCityName() {
		return CityName;
	}

	public void setCityName(String cityName) {
		CityName = cityName;
	}

	public String getAreaName() {
		return AreaName;
	}

	public void setAreaName(String areaName) {
		AreaName = areaName;
	}

	public String getAddress() {
		return Address;
	}

	public void setAddress(String address) {
		Address = address;
	}

	public String getZipCode() {
		return ZipCode;
	}

	public void setZipCode(String zipCode) {
		ZipCode = zipCode;
	}

	public String getContactName() {
		return ContactName;
	}

	public void setContactName(String contactName) {
		ContactName = contactName;
	}

	public String getContactPhone() {
		return ContactPhone;
	}

	public void setContactPhone(String contactPhone) {
		ContactPhone = contactPhone;
	}

	public boolean isDefault() {
		return IsDefault;
	}

	public void setIsDefault(boolean isDefault) {
		IsDefault = isDefault;
	}
}
