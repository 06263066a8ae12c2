/*
 * Keeps connectivity state in static fields and passes changes on to registered listeners.
 * register attaches a shared receiver to the application context for the system connectivity
 * action and a "ta."-prefixed variant. Each matching broadcast recomputes connected and the
 * network type through NetworkUtil, then notifies every non-null listener. isConnected reports
 * false until the first broadcast arrives.
 */
package com.syvovio.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.syvovio.common.Logger;

import java.util.ArrayList;

@SuppressWarnings("deprecation")
public class NetworkReceiver extends BroadcastReceiver {
	private static boolean connected;
	private static BroadcastReceiver receiver;
	private static NetworkUtil.RequestCallback networkType;
	private static ArrayList<ConnectionListener> listeners;
	
	static {
		listeners = new ArrayList<ConnectionListener>();
	}
	/**
	 * 获得实例.
	 */
	private static BroadcastReceiver getInstance() {
		if (receiver == null) {
			receiver = new NetworkReceiver();
		}
		return receiver;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// Keeps whichever instance the system actually invoked as the shared receiver.
		receiver = this;
		// 网络状态改变
		if (intent.getAction().equalsIgnoreCase(ConnectivityManager.CONNECTIVITY_ACTION)
		    || intent.getAction().equalsIgnoreCase("ta." + ConnectivityManager.CONNECTIVITY_ACTION)) {
		    Logger.logInfo(this, "网络状态改变.");
			if (!NetworkUtil.isAvailable(context)) {
			    Logger.logInfo(this, "没有网络连接.");
			    networkType = NetworkUtil.RequestCallback.noneNet;
			    connected = false;
			} else {
			    Logger.logInfo(this, "网络连接成功.");
			    networkType = NetworkUtil.getNetworkType(context);
			    connected = true;
			}
			notifyListeners();
		}
	}
	
	/**
	 * 注册监听.
	 */
	public static void register(Context context) {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("ta." + ConnectivityManager.CONNECTIVITY_ACTION);
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		// The application context is used so the registration is not tied to the caller's
		// lifetime.
		context.getApplicationContext().registerReceiver(getInstance(), intentFilter);
	}
	
	/**
	 * 获取网络连接情况.
	 * 
	 * @return 返回true如果网络在正常连接.
	 */
	public static boolean isConnected() {
		return connected;
	}
	
	/**
	 * Listeners are called in the order they were added. Each one receives either onNetworkChanged
	 * with the type or onNetworkLost.
	 */
	private void notifyListeners() {
		for (int i = 0; i < listeners.size(); i++) {
			ConnectionListener listener = listeners.get(i);
			if (listener != null) {
				if (isConnected()) {
					listener.onNetworkChanged(networkType);
				} else {
					listener.onNetworkLost();
				}
			}
		}
	}
	
	public static void addListener(ConnectionListener listener) {
		if (listeners == null) {
			listeners = new ArrayList<ConnectionListener>();
		}
		// Duplicates are allowed, so a listener added twice is notified twice.
		listeners.add(listener);
	}

	
}
