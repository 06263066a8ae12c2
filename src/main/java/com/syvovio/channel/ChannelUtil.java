/*
 * Resolves the app's distribution channel from three sources in turn: a static in-memory copy, a
 * copy cached in the default SharedPreferences, and the first line of a META-INF entry inside the
 * installed APK. The cached copy is used only while its stored version code and, from API 9, its
 * stored package update time match the current package. An upgrade therefore forces a fresh read
 * from the APK. The install channel is stored once and kept after later channel changes.
 */
package com.syvovio.channel;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ChannelUtil {
    // 应用当前的运行时渠道.
	private static String channel;
	// 应用的安装渠道.
	private static String installChannel;

	private static final String KEY_INSTALL_CHANNEL = "mhome_channel_install";
	private static final String KEY_CHANNEL = "mhome_channel";
	private static final String KEY_CHANNEL_LAST_UPDATE_TIME = "mhome_channel_last_update_time";
	private static final String KEY_CHANNEL_VERSION = "mhome_channel_version";
	private static final String ASSETS_CHANNEL_FILENAME = "mhome_channel";
	

	/**
	 * Returns def only when all three sources are empty. An empty result is not kept in the field,
	 * so the next call runs the lookups again.
	 */
	public static String getChannel(Context context, String def) {
	    String result = def;
		if (!TextUtils.isEmpty(channel)) {
		    result = channel;
		} else {
    		channel = readCachedChannel(context);
    		if (!TextUtils.isEmpty(channel)) {
    		    result = channel;
    		} else {
        		channel = readChannelFromApk(context, ASSETS_CHANNEL_FILENAME);
        		if (!TextUtils.isEmpty(channel)) {
        			// Saving stamps the current version and update time, so readCachedChannel
        			// accepts this value until the package changes.
        			saveChannel(context, channel);
        			result = channel;
        		}
    		}
		}
		return result;
	}

	/**
	 * With nothing stored yet, this falls back to getChannel, whose APK read also stores the
	 * install key. Example: install with channel A, then update to an APK carrying B; getChannel
	 * gives B but this still gives A.
	 */
	public static String getInstallChannel(Context context, String def) {
	    String result;
		if (!TextUtils.isEmpty(installChannel)) {
		    result = installChannel;
		} else {
    		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
    		installChannel = pref.getString(KEY_INSTALL_CHANNEL, "");
    		if (!TextUtils.isEmpty(installChannel)) {
    		    result = installChannel;
    		} else {
    		    // If getChannel fell back to def, def is kept here for the process but never
    		    // written to preferences.
    		    installChannel = getChannel(context, def);
    		    result = installChannel;
    		}
		}
		return result;
	}

    /**
     * Returns the first UTF-8 line of META-INF/<channelKey> from the APK at sourceDir. It returns
     * an empty string when the entry is absent or an IOException occurs, and null when the entry
     * is empty, since readLine then returns null.
     */
    private static String readChannelFromApk(Context context, String channelKey) {
        // 读取meta-info内的渠道数据
        String channel = "";
        String apkPath = context.getApplicationInfo().sourceDir; // 获取apk包的完整路径
        ZipFile zipFile = null;
        BufferedReader reader = null;
        try {
            String key = "META-INF/" + channelKey;
            zipFile = new ZipFile(apkPath);
            ZipEntry zipEntry = zipFile.getEntry(key);
            if (zipEntry == null) {
                return channel;
            }
            reader = new BufferedReader(new InputStreamReader(zipFile.getInputStream(zipEntry), "UTF-8"));
            channel = reader.readLine();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return channel;
    }

    /**
     * The install key is written only if none is stored yet, so it keeps the first channel ever
     * saved.
     */
    private static void saveChannel(Context context, String channel) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(KEY_CHANNEL, channel);
        editor.putInt(KEY_CHANNEL_VERSION, getVersionCode(context));
        // Below API 9 the time is neither stored nor checked, so the cache there depends on the
        // version code alone.
        if (Build.VERSION.SDK_INT >= 9) {
            editor.putLong(KEY_CHANNEL_LAST_UPDATE_TIME, getLastUpdateTime(context));
        }
        if (TextUtils.isEmpty(pref.getString(KEY_INSTALL_CHANNEL, ""))) {
            editor.putString(KEY_INSTALL_CHANNEL, channel);
        }
        editor.apply();
    }

    private static String readCachedChannel(Context context) {
        String value = "";
        boolean invalid = !isChannelValid(context);
        if (!invalid) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            value = pref.getString(KEY_CHANNEL, "");
        }
        return value;
    }

    /**
     * Both checks must match. A -1 from the package lookup, or a missing stored value (which
     * defaults to -1), makes the cache invalid. Example: after an update that keeps the version
     * code, the update time still differs, so the cache is dropped.
     */
    private static boolean isChannelValid(Context context) {
        boolean valid = true;
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // 读取时间戳匹配
        if (Build.VERSION.SDK_INT >= 9) {
            long timestamp = getLastUpdateTime(context);
            if (timestamp == -1 || timestamp != pref.getLong(KEY_CHANNEL_LAST_UPDATE_TIME, -1)) {
                valid = false;
            }
        }

        // 读取版本号
        if (valid) {
            int version = getVersionCode(context);
            if (version == -1 || version != pref.getInt(KEY_CHANNEL_VERSION, -1)) {
                valid = false;
            }
        }
        return valid;
    }

    /**
     * Gives -1 if the package is not found, which isChannelValid treats as invalid.
     */
    private static int getVersionCode(Context context) {
        int version = -1;
        PackageManager packageManager = context.getPackageManager();
        try {
            PackageInfo pi = packageManager.getPackageInfo(context.getPackageName(), 0);
            version = pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    /**
     * lastUpdateTime exists from API 9; every caller checks SDK_INT >= 9 first.
     */
    @TargetApi(9)
    private static long getLastUpdateTime(Context context) {
        long timestamp = -1;
        PackageManager packageManager = context.getPackageManager();
        try {
            PackageInfo pi = packageManager.getPackageInfo(context.getPackageName(), 0);
            timestamp = pi.lastUpdateTime;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return timestamp;
    }
}
