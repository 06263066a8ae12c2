package com.syvovio.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * 由闹钟周期启动的本地轮询服务。
 */
public class PollingService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
