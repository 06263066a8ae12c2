/*
 * Converts a Baidu map LatLng by way of GeoPoint and MapNavigator.convertCoordinate.
 */
package com.syvovio.activity.util;

import com.baidu.mapapi.model.LatLng;
import com.syvovio.activity.photo.pictab.GeoPoint;
import com.syvovio.activity.where.MapNavigator;

/**
 * 坐标纠偏：高德（GCJ-02）坐标转为百度地图（BD-09）坐标，百度地图显示和搜索之前调用
 */
public class CoordinateUtil {

	public static LatLng convert(LatLng gcj) {
		GeoPoint bd = MapNavigator.convertCoordinate(new GeoPoint(gcj.latitude, gcj.longitude));
		// Unboxes the returned Doubles, so the converted point must have both values set.
		return new LatLng(bd.getLat(), bd.getLng());
	}
}
