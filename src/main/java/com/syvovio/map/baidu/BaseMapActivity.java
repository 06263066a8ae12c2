/*
 * Base class for map activities. During onInit it sets the subclass's layout, finds the MapView
 * and builds the location manager. It then passes resume, pause and destroy on to the MapView.
 */
package com.syvovio.map.baidu;

import android.os.Bundle;

import com.baidu.mapapi.map.MapView;
import com.syvovio.activity.BaseActivity;

/**
 * 百度地图页面：子类给出布局和其中 MapView 的 id；mapController 在 onCreate 之内就绪
 */
public abstract class BaseMapActivity extends BaseActivity {
	protected MapView mapView;
	protected MapLocationManager mapController;

	@Override
	protected void onInit(Bundle savedInstanceState) {
		super.onInit(savedInstanceState);
		setContentView(getLayoutId());
		mapView = (MapView) findViewById(getMapViewId());
		mapController = new MapLocationManager(mapView);
	}

	protected abstract int getLayoutId();

	protected abstract int getMapViewId();

	@Override
	protected void onResume() {
		super.onResume();
		mapView.onResume();
	}

	@Override
	protected void onPause() {
		// The map is paused and destroyed before the activity's own callbacks run, and it resumes
		// after them.
		mapView.onPause();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		mapView.onDestroy();
		super.onDestroy();
	}
}
