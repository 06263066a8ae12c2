/*
 * Lazily created single instance that owns at most one AMap location client.
 * setLocateEnabled(true) builds and starts the client, and false destroys it. Each successful fix
 * is posted with what 1 to every registered Handler and handled on that Handler's thread.
 */
package com.syvovio.service.location.core;

import android.os.Handler;
import android.os.Message;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.syvovio.CHApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * 全应用共用的定位（高德定位）：启用时每次定位成功，把位置（AMapLocation，消息 obj）发给登记的各 Handler
 */
public class LocationService implements AMapLocationListener {
	private static final int MSG_LOCATION = 1;
	private static LocationService instance;
	private final List<Handler> handlers = new ArrayList<Handler>();
	private AMapLocationClient client;

	public static synchronized LocationService getInstance() {
		if (instance == null) {
			instance = new LocationService();
		}
		return instance;
	}

	public void registerHandler(Handler handler) {
		// A null handler or one already in the list is ignored, so no Handler gets the same fix
		// twice.
		if (handler != null && !handlers.contains(handler)) {
			handlers.add(handler);
		}
	}

	public void setLocateEnabled(boolean enabled) {
		// Repeated enables or disables do nothing, so at most one client exists at a time.
		if (enabled && client == null) {
			client = new AMapLocationClient(CHApplication.getInstance());
			// Locates every 2000 ms with address lookup, so while location is enabled each Handler
			// gets at most one message per interval.
			client.setLocationOption(new AMapLocationClientOption().setInterval(2000).setNeedAddress(true));
			client.setLocationListener(this);
			client.startLocation();
		} else if (!enabled && client != null) {
			client.onDestroy();
			client = null;
		}
	}

	/**
	 * 停止定位，并不再通知已登记的 Handler
	 */
	public void stop() {
		setLocateEnabled(false);
		// Clearing the list means users must register again after location is re-enabled.
		handlers.clear();
	}

	@Override
	public void onLocationChanged(AMapLocation location) {
		// Null locations and fixes with a nonzero error code are dropped without notifying anyone.
		if (location != null && location.getErrorCode() == 0) {
			for (Handler handler : handlers) {
				Message.obtain(handler, MSG_LOCATION, location).sendToTarget();
			}
		}
	}
}
