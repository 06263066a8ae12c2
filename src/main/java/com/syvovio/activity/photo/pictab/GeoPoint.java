/*
 * Holds a latitude and longitude as boxed Doubles, which stay null after the no-argument
 * constructor.
 */
package com.syvovio.activity.photo.pictab;

/**
 * 一个经纬度点
 */
public class GeoPoint {
	private Double lat;
	private Double lng;

	public GeoPoint() {
	}

	public GeoPoint(double lat, double lng) {
		this.lat = lat;
		this.lng = lng;
	}

	public Double getLat() {
		return lat;
	}

	public Double getLng() {
		return lng;
	}

	public void setLatLng(Double lat, Double lng) {
		this.lat = lat;
		this.lng = lng;
	}

	/** 作平面上的点用时（如贴纸的触点），x 即 lat，y 即 lng */
	public double getX() {
		// Unboxes lat, so it throws NullPointerException while lat is null; getY behaves the same
		// for lng.
		return lat;
	}

	public double getY() {
		return lng;
	}
}
