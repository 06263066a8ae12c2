/*
 * Handles JPush broadcasts and acts only on custom messages. The message's extra JSON is flattened
 * into a string map, and its TYPE selects the fields that buildNotificationBundle validates. A
 * valid bundle is posted as a notification; tapping it launches the intent from MessageReceiver
 * with the bundle as extras. ensureNotification creates the notification manager and builder on
 * first use, this receiver instance reuses them, and showNotification needs them to exist.
 */
package com.syvovio.service.task.receiver;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;

import cn.jpush.android.api.JPushInterface;

import com.syvovio.common.Logger;
import com.syvovio.mhome.R;
import com.syvovio.service.PollingService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 自定义接收器
 */
public class CustomJPushReceiver extends BroadcastReceiver {
	private final String tag = "CustomJPushReceiver";

	private NotificationManagerCompat notificationManager = null; // Notification管理器
	private NotificationCompat.Builder notificationBuilder = null; // Notification生成器

	public CustomJPushReceiver() {
		this.notificationManager = null;
		this.notificationBuilder = null;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		Logger.logError(this, intent.getAction());

		//================================== 以下是注册回调代码 ==================================//
		if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {

		} else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {

			// Only custom messages are handled, and all other JPush actions are ignored.
			handleMessage(context, bundle);

		} else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction())) {

		} else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {

		} else if (JPushInterface.ACTION_RICHPUSH_CALLBACK.equals(intent.getAction())) {

		} else if (JPushInterface.ACTION_CONNECTION_CHANGE.equals(intent.getAction())) {

		}
	}

	private void handleMessage(Context context, Bundle bundle) {

		// A missing or empty extra ends handling with no notification.
		if (TextUtils.isEmpty(bundle.getString(JPushInterface.EXTRA_EXTRA))) {
			return;
		}

		Map<String, String> customMessage = new HashMap<String, String>();
		try {

			// Each value is read with optString, so numbers and nested objects become text.
			// Malformed JSON leaves the map empty, so no notification follows.
			JSONObject obj = new JSONObject(bundle.getString(JPushInterface.EXTRA_EXTRA));
			Iterator keys = obj.keys();
			while (keys.hasNext()) {
				String k = (String) keys.next();
				String v = obj.optString(k);
				customMessage.put(k, v);
			}
		} catch (JSONException e) {
			Logger.logError("CustomJPushReceiver", "Get message extra JSON error!");
		}

		// 推送通知类型判断
		Bundle notificationBundle = null;
		int notificationType = 0;
		// Without a TYPE key no notification is built. The value is trimmed, so " 201 " parses as
		// 201.
		if (customMessage.containsKey("TYPE")) {
			// A TYPE that does not parse as an int is ignored. Zero or a negative value produces no notification.
			try {
				notificationType = Integer.parseInt(customMessage.get("TYPE").trim());
			} catch (NumberFormatException e) {
				Logger.logError("CustomJPushReceiver", "Invalid message TYPE!");
				return;
			}
			if (notificationType > 0) {
				notificationBundle = buildNotificationBundle(notificationType, customMessage);
			}
		}

		if (notificationBundle != null) {
			// 发送通知
			this.ensureNotification(context);
			this.showNotification(context, notificationBundle);
		}
	}

	private boolean isBlank(String message) {
		return message == null || message.trim().length() == 0;
	}

	/**
	 * Returns null when TITLE or CONTENT is blank or when a type's fields fail validation. Types
	 * other than 200 to 202, 300 and 301 pass with only a title and text; with no actionRes they
	 * get no intent action and notification id 0.
	 */
	private Bundle buildNotificationBundle(int notificationType, Map<String, String> customMessage) {
		Bundle notificationBundle = new Bundle();

		boolean isLegal = true;

		// 必填字段(标题和内容)验证
		String title = customMessage.get("TITLE");
		String content = customMessage.get("CONTENT");
		if (this.isBlank(title) || this.isBlank(content)) {
			return null;
		} else {
			notificationBundle.putString("title", title.trim());
			notificationBundle.putString("text", content.trim());
		}

		switch (notificationType) {
		case 200: // 打开外部网页
		case 201: // 推荐
		case 202: // 圈子
			// All three types need a non-blank URL. Type 200 keeps the URL as is, while 201 and
			// 202 also parse CID and TID from it.
			String url = customMessage.get("URL");
			if (this.isBlank(url)) {
				isLegal = false;
				break;
			}

			notificationBundle.putString("URL", url.trim());
			if (notificationType == 200) {
				notificationBundle.putInt("actionRes", R.string.jpush_open_web);
			} else {
				// Parameters are taken by position, not by name. Example: "...?a=5&b=9" gives CID
				// 5 and TID 9. Fewer than two parameters, no '?', or non-numeric values are rejected.
				try {
					String params = url.split("\\?")[1];
					String[] splits = params.split("&");
					String cidVal = splits[0].split("=")[1];
					String tidVal = splits[1].split("=")[1];
					notificationBundle.putInt("CID", Integer.valueOf(cidVal));
					notificationBundle.putInt("TID", Integer.valueOf(tidVal));
				} catch (ArrayIndexOutOfBoundsException | NumberFormatException e) {
					isLegal = false;
					break;
				}

				if (notificationType == 201) { // 推荐
					notificationBundle.putInt("actionRes", R.string.jpush_open_lc_recommend);
				} else if (notificationType == 202) { // 圈子
					notificationBundle.putInt("actionRes", R.string.jpush_open_lc_circle);
				}
			}

			break;
		case 300: // 打开地图定位位置
			if (customMessage.containsKey("LONGITUDE") 
					&& customMessage.containsKey("LATITUDE") 
					&& customMessage.containsKey("POI_NAME")) {

				// The three keys are only checked for presence. Coordinates that do not parse as
				// doubles are rejected.
				double longitude;
				double latitude;
				try {
					longitude = Double.parseDouble(customMessage.get("LONGITUDE").trim());
					latitude = Double.parseDouble(customMessage.get("LATITUDE").trim());
				} catch (NumberFormatException e) {
					isLegal = false;
					break;
				}
				// The name is trimmed first, so a name made only of spaces is rejected.
				String poiName = customMessage.get("POI_NAME").trim();
				if (this.isBlank(poiName)) {
					isLegal = false;
					break;
				}

				notificationBundle.putDouble("LONGITUDE", longitude);
				notificationBundle.putDouble("LATITUDE", latitude);
				notificationBundle.putString("POI_NAME", poiName);
				notificationBundle.putInt("actionRes", R.string.jpush_open_location);
			} else {
				isLegal = false;
			}
			break;
		case 301: // 打开第三方应用的页面
			String thirdApp = customMessage.get("THIRD_APP");
			if (this.isBlank(thirdApp)) {
				isLegal = false;
				break;
			}

			ArrayList<String> params = new ArrayList<>();
			// Blank pieces are dropped, e.g. "a| |b" gives [a, b]. A value with only separators
			// and spaces leaves the list empty and is rejected.
			String[] splits = thirdApp.split("\\|");
			for (int i = 0; i < splits.length; i++) {
				if (this.isBlank(splits[i])) {
					continue;
				} else {
					params.add(splits[i].trim());
				}
			}
			if (params.size() > 0) {
				notificationBundle.putStringArrayList("THIRD_APP", params);
				notificationBundle.putInt("actionRes", R.string.jpush_open_third_app);
			} else {
				isLegal = false;
				break;
			}
			break;
		default:
			break;
		}

		// Dropping the partly filled bundle makes handleMessage skip the notification.
		if (!isLegal) {
			notificationBundle = null;
		}

		return notificationBundle;
	}

	private void showNotification(Context context, Bundle bundle) {
		// The builder is null until ensureNotification has run, so that call must come first.
		this.notificationBuilder.setWhen(System.currentTimeMillis());

		if (bundle != null) {
			String title = bundle.getString("title");
			String content = bundle.getString("text");
			// getInt returns 0 when the key is absent. The same value sets the intent action and
			// later the notification id, so notifications with the same action replace one
			// another.
			int actionRes = bundle.getInt("actionRes");

			// 赋值Intent和PendingIntent
			Intent intent = MessageReceiver.getInstance().createLaunchIntent(context);

			// The launched screen gets every field of the bundle, such as URL, CID and TID, or the
			// coordinates.
			intent.putExtras(bundle);
			if (actionRes > 0) {
				intent.setAction(context.getString(actionRes));
			} else {
				intent.setAction(null);
			}

			// FLAG_CANCEL_CURRENT with request code 0 cancels an earlier matching PendingIntent,
			// so a tap delivers this bundle's extras rather than stale ones.
			PendingIntent pendingIntent = PendingIntent
					.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

			// 设置标题、内容、消息的actionRes、intent等信息
			this.notificationBuilder.setContentTitle(title)
									// 标题
									.setContentText(content) // 内容
									.setContentIntent(pendingIntent); // 执行intent等信息

			// 发起通知
			this.notificationManager.notify(actionRes, this.notificationBuilder.build());
		}

	}

	/**
	 * Runs its setup only while either object is still null. Later messages reuse the builder and
	 * only update the time, title, text and intent.
	 */
	private void ensureNotification(Context context) {
		if (this.notificationManager == null || this.notificationBuilder == null) {
			// 实例化通知请求
			this.notificationManager = NotificationManagerCompat.from(context);
			this.notificationBuilder = new NotificationCompat.Builder(context, PollingService.channel(context));

			// 设置类型和图标
			this.notificationBuilder.setTicker("小生活有新消息了")
									.setPriority(1)
									.setAutoCancel(true); // 设置点击可清除消息

			int appIcon = context.getApplicationInfo().icon;
			// On API 21 and up the app icon becomes the large icon and a dedicated drawable the
			// small one. Earlier versions use the app icon as the small icon.
			if (Build.VERSION.SDK_INT >= 21) {
				Bitmap bm = ((BitmapDrawable) context.getResources().getDrawable(appIcon)).getBitmap();
				this.notificationBuilder.setLargeIcon(bm) // 设置大图标
										.setSmallIcon(R.drawable.jpush_notification_icon); // 设置小图标
			} else {
				this.notificationBuilder.setSmallIcon(appIcon); // 设置小图标
			}
		}
	}
}
