/*
 * Thin layer over the map of one MapView. It moves the camera, adds markers from Location beans or
 * from raw points, and clears all overlays. setup and clearOverlays do the same thing.
 */
package com.syvovio.map.baidu;

import cn.syvovio.chcare.core.webapi.bean.Location;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.model.LatLng;

/**
 * 百度地图上的位置显示：移动视野、添加位置标记、清除覆盖物。坐标按百度坐标使用，不再转换
 */
public class MapLocationManager {
	private final BaiduMap map;

	public MapLocationManager(MapView mapView) {
		map = mapView.getMap();
	}

	/**
	 * 从空地图开始
	 */
	public void setup() {
		map.clear();
	}

	public void centerOnLocation(Location location, int zoom) {
		// Latitude and longitude go into LatLng unchanged, so they must already be in the map's
		// coordinate system.
		centerOnPoint(new LatLng(location.getLat(), location.getLng()), zoom);
	}

	public void centerOnPoint(LatLng point, int zoom) {
		// Moves the camera to the point at the given zoom in a single update, with no animation.
		map.setMapStatus(MapStatusUpdateFactory.newLatLngZoom(point, zoom));
	}

	public Marker addLocationMarker(Location location, int iconResId) {
		return addMarker(new LatLng(location.getLat(), location.getLng()), BitmapDescriptorFactory.fromResource(iconResId));
	}

	public Marker addMarker(LatLng point, BitmapDescriptor icon) {
		// The returned Marker lets callers move it later; clearing the map removes it along with
		// everything else.
		return (Marker) map.addOverlay(new MarkerOptions().position(point).icon(icon));
	}

	public void clearOverlays() {
		map.clear();
	}
}
