// Stand-in for TalkingData analytics: reports nothing anywhere, only keeps the last values given.
package com.tendcloud.tenddata;

import android.app.Activity;
import android.content.Context;

import java.util.Map;

public class TCAgent {
	public static boolean LOG_ON = true;
	public static String appId;
	public static String channel;
	public static boolean reportUncaughtExceptions;
	public static String lastPage;
	public static String lastEventId;
	public static String lastLabel;
	public static Map<?, ?> lastParams;

	public static void init(Context context, String appId, String channel) {
		TCAgent.appId = appId;
		TCAgent.channel = channel;
	}

	public static void setReportUncaughtExceptions(boolean report) {
		reportUncaughtExceptions = report;
	}

	public static void onResume(Activity activity) {
		lastPage = activity.getClass().getSimpleName();
	}

	/**
	 * Empty in this stub, so lastPage stays set after the page closes; TalkingData's own onPause
	 * ends the page visit that onResume began.
	 */
	public static void onPause(Activity activity) {
	}

	public static void onEvent(Context context, String eventId) {
		onEvent(context, eventId, null, null);
	}

	public static void onEvent(Context context, String eventId, String label) {
		onEvent(context, eventId, label, null);
	}

	public static void onEvent(Context context, String eventId, String label, Map<?, ?> params) {
		lastEventId = eventId;
		lastLabel = label;
		lastParams = params;
	}
}
