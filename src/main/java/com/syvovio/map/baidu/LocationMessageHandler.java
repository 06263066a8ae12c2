/*
 * Main-thread handler that reads and writes fields of its LocationButton. It ignores messages with
 * no location, and messages that arrive while the button is disabled or has no manager. For a
 * valid fix, it converts the coordinates and then creates or moves the marker.
 */
package com.syvovio.map.baidu;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.amap.api.location.AMapLocation;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.model.LatLng;
import com.syvovio.activity.util.CoordinateUtil;
import com.syvovio.mhome.R;

/**
 * 把定位服务送来的位置显示在按钮所属的地图上：按钮启用后标出当前位置，跟随时地图移到该处
 */
public class LocationMessageHandler extends Handler {
	private final LocationButton button;

	public LocationMessageHandler(LocationButton button) {
		// Bound to the main looper, so map updates run on the UI thread whichever thread posts the
		// message.
		super(Looper.getMainLooper());
		this.button = button;
	}

	@Override
	public void handleMessage(Message msg) {
		if (!(msg.obj instanceof AMapLocation) || button.locationManager == null || !button.enabled) {
			return;
		}
		AMapLocation fix = (AMapLocation) msg.obj;
		LatLng point = CoordinateUtil.convert(new LatLng(fix.getLatitude(), fix.getLongitude()));
		if (button.marker == null) {
			button.marker = button.locationManager.addMarker(point,
					BitmapDescriptorFactory.fromResource(R.drawable.location_blue_50x74));
		} else {
			button.marker.setPosition(point);
		}
		if (button.followEnabled) {
			// While following is on, zoom 16 is applied on every fix and replaces whatever zoom
			// the user chose.
			button.locationManager.centerOnPoint(point, 16);
		}
	}
}
