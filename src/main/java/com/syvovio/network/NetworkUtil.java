/*
 * Reads the active network from the system connectivity service and reduces it either to connected
 * or not, or to none, Wi-Fi or mobile. updateNetworkState passes a chosen value on to ApiConfig.
 */
package com.syvovio.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import cn.syvovio.chcare.core.webapi.util.ApiConfig;

/**
 * 网络状态工具。
 */
public class NetworkUtil {

	/**
	 * 网络类型。
	 */
	public enum RequestCallback {
		noneNet, wifi, mobile
	}

	public static boolean isAvailable(Context context) {
		NetworkInfo info = activeNetwork(context);
		// A network that exists but is not connected counts as unavailable, the same as having no
		// network.
		return info != null && info.isConnected();
	}

	public static RequestCallback getNetworkType(Context context) {
		NetworkInfo info = activeNetwork(context);
		if (info == null || !info.isConnected()) {
			return RequestCallback.noneNet;
		}
		// Any connected type other than Wi-Fi, such as Ethernet, is reported as mobile.
		return info.getType() == ConnectivityManager.TYPE_WIFI ? RequestCallback.wifi : RequestCallback.mobile;
	}

	/**
	 * 把新的网络状态交给接口配置。
	 */
	public static void updateNetworkState(RequestCallback state) {
		ApiConfig.updateNetworkState(state);
	}

	private static NetworkInfo activeNetwork(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return manager.getActiveNetworkInfo();
	}
}
