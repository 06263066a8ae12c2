/*
 * Broadcast receiver that reports each broadcast it gets as connected or disconnected. It checks
 * availability itself and does not read the intent.
 */
package com.syvovio.mall.listener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.syvovio.network.NetworkUtil;

/**
 * 网络连接变化的广播：按当前是否有网通知 listener。
 */
public class NetworkReceiver extends BroadcastReceiver {
	private final NetworkListener listener;

	public NetworkReceiver(NetworkListener listener) {
		this.listener = listener;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Because the intent is ignored, any broadcast this receiver is registered for starts a
		// fresh availability check.
		if (NetworkUtil.isAvailable(context)) {
			listener.onNetworkConnected();
		} else {
			listener.onNetworkDisconnected();
		}
	}

	public interface NetworkListener {
		void onNetworkConnected();

		void onNetworkDisconnected();
	}
}
