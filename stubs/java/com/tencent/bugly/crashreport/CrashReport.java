// Stand-in for Tencent Bugly crash reporting: reports nothing anywhere, only keeps the last values given.
package com.tencent.bugly.crashreport;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps each call's arguments in public static fields; the contexts and the debug flag are
 * ignored, and a posted exception overwrites the previous one rather than being reported as Bugly
 * does.
 */
public class CrashReport {
	public static String appId;
	public static UserStrategy strategy;
	public static String userId;
	public static Throwable lastException;
	public static final Map<String, String> userData = new HashMap<String, String>();

	public static void initCrashReport(Context context, String appId, boolean debug, UserStrategy strategy) {
		CrashReport.appId = appId;
		CrashReport.strategy = strategy;
	}

	public static void putUserData(Context context, String key, String value) {
		userData.put(key, value);
	}

	public static void postCatchedException(Throwable e) {
		lastException = e;
	}

	public static void setUserId(String id) {
		userId = id;
	}

	public static class UserStrategy {
		public String appChannel;
		public String appVersion;
		public String appPackageName;

		public UserStrategy(Context context) {
		}

		public void setAppChannel(String appChannel) {
			this.appChannel = appChannel;
		}

		public void setAppVersion(String appVersion) {
			this.appVersion = appVersion;
		}

		public void setAppPackageName(String appPackageName) {
			this.appPackageName = appPackageName;
		}
	}
}
