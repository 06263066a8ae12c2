/*
 * A service whose task table is filled in onCreate and read on every start command. The table is
 * copied under the service lock, and the copy is handed to the shared background pool. The pool
 * runs each task with the current time and turns its result into a notification. addTask and
 * removeTask take the same lock, so changes made while a run is in progress affect only the next
 * start. Binding returns a binder that exposes the service itself.
 */
package com.syvovio.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import cn.syvovio.chcare.core.webapi.bean.UserAppConfig;

import com.syvovio.common.database.session.UserSession;
import com.syvovio.mhome.R;
import com.syvovio.service.task.ScheduledTask;
import com.syvovio.service.task.receiver.AnniversaryTask;
import com.syvovio.service.task.receiver.LocationUploader;
import com.syvovio.service.task.receiver.MessageReceiver;
import com.syvovio.task.BackgroundTask;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 由闹钟周期启动的本地轮询服务。每次启动时在后台线程依次执行各任务（以字符串资源 id 为键）：
 * 离线消息、纪念日提醒，位置可见时还有位置上报。任务返回的 Bundle 有 text 时显示为通知
 * （title 为字符串资源 id，actionRes 既是点开时的 action，也是通知 id）。
 */
public class PollingService extends Service {

	public class PollingBinder extends Binder {
		public PollingService getService() {
			return PollingService.this;
		}
	}

	/**
	 * The map keeps insertion order, so tasks run in the order they were added; adding under an
	 * existing key replaces the task but keeps its original position.
	 */
	private final Map<Integer, ScheduledTask> tasks = new LinkedHashMap<Integer, ScheduledTask>();

	@Override
	public void onCreate() {
		super.onCreate();
		addTask(R.string.MessageServiceNotify, MessageReceiver.getInstance());
		addTask(R.string.AlarmAnniServiceNotify, AnniversaryTask.getInstance());
		UserAppConfig config = UserSession.CurrentFamilyCache.getAppConfig();
		// The location task is added only if the current family's app config exists and is visible
		// when the service is created; later config changes need addTask or removeTask.
		if (config != null && config.getIsvisible()) {
			addTask(R.string.LocationUpLoadTask, LocationUploader.getInstance());
		}
	}

	public synchronized void addTask(int key, ScheduledTask task) {
		tasks.put(key, task);
	}

	public synchronized void removeTask(int key) {
		tasks.remove(key);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final List<ScheduledTask> running;
		synchronized (this) {
			// The copy lets the background thread iterate without holding the lock while tasks
			// run.
			running = new ArrayList<ScheduledTask>(tasks.values());
		}
		BackgroundTask.execute(new Runnable() {
			@Override
			public void run() {
				for (ScheduledTask task : running) {
					Bundle bundle = task.execute(new Date());
					if (bundle != null && bundle.containsKey("text")) {
						int actionRes = bundle.getInt("actionRes");
						// The launch intents differ by action, so each task keeps its own
						// PendingIntent even though the request code is always 0, and
						// FLAG_UPDATE_CURRENT refreshes its extras.
						Intent launch = task.createLaunchIntent(PollingService.this).setAction(getString(actionRes));
						// The notification id is actionRes, so a later result from the same task
						// replaces that task's earlier notification instead of adding a second
						// one.
						NotificationManagerCompat.from(PollingService.this).notify(actionRes,
								new NotificationCompat.Builder(PollingService.this, channel(PollingService.this))
										.setSmallIcon(R.drawable.ic_launcher)
										.setContentTitle(getString(bundle.getInt("title")))
										.setContentText(bundle.getString("text"))
										.setContentIntent(PendingIntent.getActivity(PollingService.this, 0, launch,
												PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
										.setAutoCancel(true).build());
					}
				}
			}
		});
		// START_STICKY asks the system to restart the service after it is killed, possibly with a
		// null intent, which this method does not read.
		return START_STICKY;
	}

	/**
	 * 应用通知的渠道（Android 8 起需要），返回其 id。
	 */
	public static String channel(Context context) {
		// Creating a channel that already exists does not add another, so this can run before
		// every notification; below API 26 the id is returned without creating a channel.
		if (Build.VERSION.SDK_INT >= 26) {
			((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
					new NotificationChannel("message", context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
		}
		return "message";
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new PollingBinder();
	}
}
