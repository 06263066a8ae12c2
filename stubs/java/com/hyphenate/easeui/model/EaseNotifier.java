// Stand-in for the EaseUI kit (com.hyphenate.easeui.model.EaseNotifier): a system notification for
// each new chat message; tapping it opens MainActivity with the extras its chat routing reads.
package com.hyphenate.easeui.model;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.hyphenate.chat.ChatServer;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.easeui.utils.EaseCommonUtils;

public class EaseNotifier {
	private static final String CHANNEL = "chat";
	private static final int NOTIFY_ID = 341;
	private final Context context;

	public EaseNotifier(Context context) {
		this.context = context;
	}

	/**
	 * Posts on every call, unlike EaseUI's notifier, which first checks its notification settings;
	 * each new notification replaces the last, since all share one id.
	 */
	public void onNewMsg(EMMessage message) {
		NotificationManager manager = context.getSystemService(NotificationManager.class);
		manager.createNotificationChannel(new NotificationChannel(CHANNEL, "Chat", NotificationManager.IMPORTANCE_DEFAULT));
		Intent intent = new Intent().setClassName(context, "com.syvovio.activity.MainActivity")
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP)
				.putExtra("action", "from_chat_notification")
				.putExtra("attr_inFamilyID", message.getIntAttribute("attr_inFamilyID", 0));
		PendingIntent pending = PendingIntent.getActivity(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		Notification notification = new Notification.Builder(context, CHANNEL)
				.setSmallIcon(android.R.drawable.stat_notify_chat)
				.setContentTitle(ChatServer.getNick(message.getFrom()))
				.setContentText(EaseCommonUtils.getMessageDigest(message, context))
				.setContentIntent(pending).setAutoCancel(true).build();
		manager.notify(NOTIFY_ID, notification);
	}
}
