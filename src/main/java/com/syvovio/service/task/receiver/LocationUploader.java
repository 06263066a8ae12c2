/*
 * Keeps the latest AMap position fix and uploads it to the location server on each periodic run,
 * buffering fixes whose upload failed. onLocationChanged replaces lastLocation and forwards it to
 * the output handler, while buildBundle posts a message to UploadHandler, which sends lastLocation
 * alone (mode 0) when the config marks the user visible. Each reply comes back as a result message
 * carrying the server state and the mode, so pendingLocations, remainingBatch and stateBundle are
 * changed on the handler's thread. Obtain it through getInstance, which runs init; reset drops the
 * singleton so the next call builds a new one.
 */
package com.syvovio.service.task.receiver;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import cn.syvovio.chcare.core.webapi.async.ApiRequest;
import cn.syvovio.chcare.core.webapi.async.ApiServerProvider;
import cn.syvovio.chcare.core.webapi.async.LocationApi;
import cn.syvovio.chcare.core.webapi.bean.Location;
import cn.syvovio.chcare.core.webapi.bean.ResponseBean;
import cn.syvovio.chcare.core.webapi.bean.User;
import cn.syvovio.chcare.core.webapi.bean.UserAppConfig;
import cn.syvovio.chcare.core.webapi.family.ResponseHandler;
import cn.syvovio.chcare.core.webapi.util.HttpRequestException;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.syvovio.CHApplication;
import com.syvovio.activity.util.DateUtils2;
import com.syvovio.activity.where.map.LocationHelper;
import com.syvovio.common.Logger;
import com.syvovio.common.database.session.UserSession;
import com.syvovio.service.task.PeriodicTask;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class LocationUploader extends PeriodicTask implements
		AMapLocationListener {

	/**
	 * Handles both the timed upload trigger and the upload results; it is created in init with the
	 * no-argument Handler constructor, so it runs on that thread's Looper.
	 */
	class UploadHandler extends Handler {

		@Override
		public void handleMessage(Message message) {
			int arg1 = message.arg1;
			switch (message.what) {
			case uploadMsgWhat:
				// Skipped when no fix with an address exists yet, when reset has nulled
				// lastLocation, or while the user is not visible.
				if (lastLocation != null && lastLocation.getAddr() != null
						&& appConfig != null && appConfig.getIsvisible()) {
					List<Location> locations = new LinkedList<Location>();
					locations.add(lastLocation);
					// Mode 0 marks a single-fix upload; the mode comes back as arg2 of the result
					// message.
					uploadLocations(locations, 0);
				} else
					Logger.logInfo(this, "mLocation为空");
				break;

			case uploadResultWhat:
				// A failed single upload buffers the fix; a failed batch upload (mode 1) falls to
				// the else branch and leaves the buffer in place.
				if (arg1 != 0 && message.arg2 == 0)
					bufferLocation();
				else {
					// Codes -15 and -7 are kept in stateBundle, and buildBundle returns it on
					// later runs until an upload succeeds.
					if (arg1 == -15 || arg1 == -7) {
						stateBundle = new Bundle();
						stateBundle.putInt("state", arg1);
					} else if (message.arg2 == 1 && arg1 >= 0) {
						// Any non-negative state from a batch upload empties the buffer and
						// restarts the countdown of ten failures.
						pendingLocations.clear();
						remainingBatch = 10;
						stateBundle = null;
					} else if (arg1 >= 0)
						stateBundle = null;
				}
				break;
			}
			super.handleMessage(message);
		}
	}

	private static LocationUploader instance;
	private final int uploadMsgWhat = 18001;
	private final int uploadResultWhat = 18002;
	private LocationHelper locator;
	private UploadHandler uploadHandler;
	private Handler outputHandler;

	/**
	 * Locator interval while visible; quickIntervalMs is used instead by scheduleLocating(true).
	 */
	private int visibleIntervalMs = 299 * 1000;
	private int quickIntervalMs = 10 * 1000;
	/**
	 * Period returned by getIntervalMillis, taken from the config, or 300000 when there is none.
	 */
	private int updateIntervalMs;

	private final String timeFormat = "yyyy-MM-dd HH：mm：ss";

	private Location lastLocation = new Location();
	private List<Location> pendingLocations;
	private UserAppConfig appConfig;
	private boolean visible;
	private LocationApi locationService;
	/**
	 * Failures left before the buffer is sent as a batch; it keeps going below zero while batches
	 * keep failing.
	 */
	private int remainingBatch = 10;
	private Bundle stateBundle;

	/**
	 * 0 asks getIntervalMillis for one zero interval; -1 means none is pending.
	 */
	private int pendingFlag = -1;
	private CHApplication app = CHApplication.getInstance();

	public LocationUploader() {

	}

	@Override
	protected Bundle buildBundle(Date taskTime) {
		// The upload runs asynchronously, so the returned bundle reflects results of earlier runs,
		// not this one.
		uploadTimed();
		if (stateBundle != null)
			return stateBundle;
		return null;
	}

	@Override
	protected int getIntervalMillis(boolean qucik) {
		// The boolean argument does not change the result.
		int i = this.updateIntervalMs;
		// run once without delay after visibility was switched on
		if (this.pendingFlag == 0) {
			i = this.pendingFlag;
			this.pendingFlag = -1;
		}
		return i;
	}

	public static LocationUploader getInstance() {
		// Created and initialised on the first call only.
		if (instance == null) {
			instance = new LocationUploader();
			instance.init();
		}
		return instance;
	}

	public void setOutputHandler(Handler handler) {
		outputHandler = handler;
	}

	private void sendToOutput(int what, Object obj) {
		// Does nothing when no output handler is attached, for example after detachOutputHandler
		// or reset.
		if (outputHandler != null) {
			Message message = outputHandler.obtainMessage();
			message.what = what;
			message.obj = obj;
			outputHandler.sendMessage(message);
		}
	}

	private void init() {
		if (app == null)
			app = CHApplication.getInstance();

		uploadHandler = new UploadHandler();
		lastLocation = new Location();
		pendingLocations = new LinkedList<Location>();
		locationService = (LocationApi) ApiServerProvider.ApiClientFactory
				.getInstance().getServer(ApiServerProvider.ServerType.CHCARE_LOCATION_SERVER);
		scheduleLocating(false);
		// Repeats the config load already done inside scheduleLocating, which re-arms pendingFlag
		// when visible.
		setAppConfig(UserSession.CurrentFamilyCache.getAppConfig());
	}

	public void scheduleLocating(boolean quick) {
		setAppConfig(UserSession.CurrentFamilyCache.getAppConfig());
		// Quick mode locates every 10 s whatever the visibility.
		if (quick) {
			startLocating(quickIntervalMs);
			return;
		}
		if (appConfig != null && appConfig.getIsvisible())
			startLocating(visibleIntervalMs);
		else
			stopLocating();
	}

	public void setAppConfig(UserAppConfig config) {
		try {
			appConfig = config;
			if (appConfig != null) {
				visible = appConfig.getIsvisible();
				this.updateIntervalMs = appConfig.getLocationUpdateTime();
			} else {
				visible = false;
				updateIntervalMs = (300 * 1000);
			}
			// A visible config arms a zero interval so the next task run follows at once.
			if (visible)
				pendingFlag = 0;
		} catch (Exception e) {
			Logger.logError(this, e);
		}
	}

	private void uploadTimed() {
		Logger.logInfo("dev", "定时上传");
		Message msg = Message.obtain();
		msg.what = uploadMsgWhat;
		uploadHandler.sendMessage(msg);

	}

	private void uploadLocations(List<Location> locations, final int mode) {
		if ((locations == null) || (locations.isEmpty())) {
			return;
		}

		// The mode is captured by the callback so the result message tells single uploads from
		// batch uploads.
		locationService.uploadLocations(locations, new ResponseHandler() {

			@Override
			public Object parseResponse(ResponseBean bean, ApiRequest request) {
				return this.handleUploadResponse(bean, request);
			}

			public String handleUploadResponse(ResponseBean<?> bean,
					ApiRequest request) {
				// Replies and errors are both posted back to uploadHandler rather than handled
				// inside the callback.
				sendUploadMessage(uploadResultWhat, bean.getState(), mode);
				return null;
			}

			@Override
			public void onError(HttpRequestException exception,
					ApiRequest request) {
				sendUploadMessage(uploadResultWhat, exception
						.getError().getCode(), mode);
			}
		});
	}

	private void sendUploadMessage(int what, int arg1, int mode) {
		Message message = Message.obtain();
		message.what = what;
		message.arg1 = arg1;
		message.arg2 = mode;
		uploadHandler.sendMessage(message);
	}

	private void bufferLocation() {
		if ((lastLocation != null)) {
			// Fixes at latitude or longitude 0 or without an address are never buffered.
			if ((lastLocation.getLat() != 0.0D)
					&& (this.lastLocation.getLng() != 0.0D)
					&& (lastLocation.getAddr() != null)) {
				pendingLocations.add(lastLocation);
				remainingBatch -= 1;
				// Example: the tenth failure adds a tenth entry and brings remainingBatch to 0, so
				// the oldest is dropped and 9 are sent; each later failure adds one, drops one and
				// resends 9 until a batch succeeds.
				if (remainingBatch < 1) {
					// 删除第一个
					pendingLocations.remove(0);
				}
				if (remainingBatch <= 0) {
					List<Location> list = new LinkedList<Location>();
					// Filters the buffer again so entries that fail the same checks are left out
					// of the request.
					for (Location location : pendingLocations) {
						if (location != null && location.getLat() != 0.0D
								&& location.getLng() != 0.0D
								&& location.getAddr() != null) {
							list.add(location);
						}
					}
					uploadLocations(list, 1);
				}
			}

		}
	}

	public void detachOutputHandler() {
		outputHandler = null;
	}

	@Override
	public void reset() {
		stopLocating();
		outputHandler = null;
		// With lastLocation null, timed uploads and buffering are skipped until a new fix arrives.
		lastLocation = null;
		// Clearing instance makes the next getInstance build and init a fresh uploader.
		instance = null;
	}

	@Override
	public void onLocationChanged(AMapLocation amapLocation) {
		// 定位成功回调信息，设置相关消息
		if (amapLocation != null && amapLocation.getErrorCode() == 0) {
			User user = UserSession.CurrentFamilyCache.getCurrentUser();
			// A fresh one is created for every fix, so buffered entries keep their own position.
			lastLocation = new Location();
			this.lastLocation.setLat(amapLocation.getLatitude());
			this.lastLocation.setLng(amapLocation.getLongitude());
			this.lastLocation.setAddr(amapLocation.getAddress());

			this.lastLocation.setType(0);
			// Records the visibility as it stood when the fix arrived.
			this.lastLocation.setIsVisible(this.visible);

			if (user != null)
				user.setMyLocationAddr(lastLocation);
			// 108001 is the message code output handlers receive along with the new Location.
			this.sendToOutput(108001, lastLocation);
			logLocation(amapLocation);
		}
	}

	/**
	 * 开启定位
	 */
	private void startLocating(int intervalMs) {
		// 初始化定位
		stopLocating();
		// Always true here because stopLocating has just nulled locator, so every start builds a
		// new helper with the given interval.
		if (locator == null) {
			locator = new LocationHelper(app);
			locator.setListener(this);
			locator.setInterval(intervalMs);
			locator.start();
		}
	}

	/**
	 * 销毁定位
	 */
	public void stopLocating() {
		if (null != locator) {
			locator.stop();
			locator.destroy(true);
		}
		locator = null;
	}

	private void logLocation(AMapLocation location) {
		String mLocTime = DateUtils2.formatDate(lastLocation.getGPSTime(),
				timeFormat);
		// Example: a latitude of 31.5 logs as 31500000; the cast truncates toward zero.
		int Latitude = (int) (lastLocation.getLat() * 1E6);
		// 将double的经纬度*1e6（1E6），取整切割
		int Longitude = (int) (lastLocation.getLng() * 1E6);
		StringBuffer sb = new StringBuffer();
		sb.append("mLocTime:").append(mLocTime).append("/");
		sb.append("Latitude:").append(Latitude).append("/");
		sb.append("Longitude:").append(Longitude).append("/");
		sb.append("address:").append(lastLocation.getAddr()).append("/");
		Logger.logInfo(this, "sb=[" + sb + "]");
		Bundle b = location.getExtras();
		// The extras are optional, so the description line is logged only when they are present.
		if (b != null) {
			Logger.logInfo("dev",
					b.getString("desc") + lastLocation.getLat() + "-"
							+ lastLocation.getLng());
		}
	}

}
