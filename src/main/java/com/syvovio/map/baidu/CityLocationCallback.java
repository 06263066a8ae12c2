/*
 * Wraps a location client that asks for a fix every 2000 ms with address details. It passes only
 * successful fixes to the subclass, and keeps doing so until stopLocation is called.
 */
package com.syvovio.map.baidu;

import android.content.Context;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;

/**
 * 定位（高德定位，带城市），每次成功定位交给 onLocationResult，直到 stopLocation
 */
public abstract class CityLocationCallback implements AMapLocationListener {
	private final AMapLocationClient client;

	public CityLocationCallback(Context context) {
		// Using the application context keeps the long-lived client from holding on to an
		// activity.
		client = new AMapLocationClient(context.getApplicationContext());
		client.setLocationOption(new AMapLocationClientOption().setInterval(2000).setNeedAddress(true));
		client.setLocationListener(this);
	}

	public void startLocation() {
		client.startLocation();
	}

	public void stopLocation() {
		client.stopLocation();
	}

	@Override
	public void onLocationChanged(AMapLocation location) {
		// 定位失败时继续等下一次
		if (location != null && location.getErrorCode() == 0) {
			// An error code of 0 means a valid fix.
			onLocationResult(location);
		}
	}

	protected abstract void onLocationResult(AMapLocation location);
}
