/*
 * Reverse geocoding helper. It creates its coder lazily on the first search and forwards both
 * forward and reverse results to abstract hooks.
 */
package com.syvovio.map.baidu;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;

/**
 * 百度反向地理编码：坐标（百度坐标）的地址和周边地点；destroy 之后再次搜索时重新创建
 */
public abstract class GeoCodeHelper implements OnGetGeoCoderResultListener {
	private GeoCoder geoCoder;

	public boolean reverseGeoCode(LatLng latLng) {
		// Creating it lazily means that a search after destroy builds a new coder with this
		// listener.
		if (geoCoder == null) {
			geoCoder = GeoCoder.newInstance();
			geoCoder.setOnGetGeoCodeResultListener(this);
		}
		// Returns whether the request was sent; the result comes back later through
		// onGetReverseGeoCodeResult.
		return geoCoder.reverseGeoCode(new ReverseGeoCodeOption().location(latLng));
	}

	public void destroy() {
		if (geoCoder != null) {
			geoCoder.destroy();
			// Setting the field to null makes a second destroy harmless and lets the next search
			// start fresh.
			geoCoder = null;
		}
	}

	@Override
	public void onGetGeoCodeResult(GeoCodeResult result) {
		onGeoCodeResult(result);
	}

	@Override
	public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
		onReverseGeoCodeResult(result);
	}

	public abstract void onGeoCodeResult(GeoCodeResult result);

	public abstract void onReverseGeoCodeResult(ReverseGeoCodeResult result);
}
