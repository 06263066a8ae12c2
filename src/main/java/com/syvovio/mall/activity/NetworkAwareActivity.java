/*
 * Adds connectivity listening, the status bar height and launch-parameter access on top of
 * BaseActivity. onCreate stores the status bar height in PageConfig and registers a
 * NetworkReceiver for connectivity broadcasts; onDestroy clears the image memory cache and
 * unregisters that receiver. The network and title callbacks are empty hooks for subclasses.
 * Parameters come from plugin extras or from the host intent, depending on pluginMode.
 */
package com.syvovio.mall.activity;

import android.content.IntentFilter;
import android.os.Bundle;

import com.syvovio.mall.base.MallImageCache;
import com.syvovio.mall.listener.NetworkReceiver;
import com.syvovio.mall.listener.TitleClickListener;
import com.syvovio.mall.prefs.PageConfig;
import com.syvovio.mall.prefs.PageConfigProvider;
import com.google.gson.Gson;

import java.lang.reflect.Field;

public class NetworkAwareActivity extends BaseActivity implements TitleClickListener, NetworkReceiver.NetworkListener {

	
	protected Gson gson = new Gson();
	
	/**
	 * Each call creates a new receiver and overwrites the field, while onDestroy unregisters only
	 * the one held there, so it should run once per instance.
	 */
	public void registerNetworkReceiver(){
		IntentFilter filter = new IntentFilter(android.net.ConnectivityManager.CONNECTIVITY_ACTION);
		networkReceiver = new NetworkReceiver(this);
		hostActivity.registerReceiver(networkReceiver, filter);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The superclass setup runs first, so hostActivity is registered and the dialog is built
		// before the receiver is attached.
		super.onCreate(savedInstanceState);
		initStatusBarHeight();
		registerNetworkReceiver();
	}
	
	  // Reads the status bar height from the internal dimension resources
	  protected int initStatusBarHeight() {
          int result = 0;
          try {
              // Reads the platform's internal dimen class by reflection; if any step fails, the
              // height stays 0.
              Class<?> c = Class.forName("com.android.internal.R$dimen");
              Object obj = c.newInstance();
              Field field = c.getField("status_bar_height");
              int x = Integer.parseInt(field.get(obj).toString());
              result = hostActivity.getResources().getDimensionPixelSize(x);
          } catch (Exception e) {
              e.printStackTrace();
          }
          // Stored in a static field even when it is 0, for layouts that offset content below the
          // status bar.
          PageConfig.statusBarHeight = result;
          return result;
      }
	

	private NetworkReceiver networkReceiver;
	
	@Override
	protected void onDestroy() {
		MallImageCache.clearMemoryCache();
		// Relies on registerNetworkReceiver having run in onCreate.
		hostActivity.unregisterReceiver(networkReceiver);
		super.onDestroy();
	}
	
	
	@Override
	public void onNetworkConnected() {

	}

	@Override
	public void onNetworkDisconnected() {

	}
	
	@Override
	public void onLeftClick() {

	}

	@Override
	public void onRightClick() {

	}

	@Override
	protected PageConfig getPageConfig() {
		return PageConfigProvider.create();
	}

	/**
	 * A missing key gives false here and 0 in getIntParam; all these helpers expect the screen to
	 * have been started with extras.
	 */
	protected boolean getBooleanParam(String key) {
		return getParamBundle().getBoolean(key, false);
	}

	protected int getIntParam(String key) {
		return getParamBundle().getInt(key, 0);
	}

	protected Object getSerializableParam(String key) {
		return getParamBundle().getSerializable(key);
	}

	protected Bundle getParamBundle() {
		if (pluginMode) {
			// Plugin screens take parameters from the extras handed over by the host instead of
			// from an intent.
			return this.pluginExtras;
		} else {
			return hostActivity.getIntent().getExtras();
		}
	}

	protected String getStringParam(String key) {
		// Returns null when the key is absent.
		return getParamBundle().getString(key);
	}
}
