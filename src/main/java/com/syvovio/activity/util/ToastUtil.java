/*
 * Groups app-wide helpers around the application instance: toasts posted to the main thread, login
 * and session handling, settings keys, clipboard, storage folders, character checks and URL query
 * parsing. The toast overloads all funnel into show(String). The login helpers combine a toast or
 * chat logout with CHApplication.updateSession(false) and the navigator.
 */
package com.syvovio.activity.util;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.File;

import com.syvovio.CHApplication;
import com.syvovio.activity.login.LoginActivity;
import com.syvovio.chat.ChatSessionManager;
import com.syvovio.common.config.AppConfig;
import com.syvovio.common.config.PrefStore;
import com.syvovio.mhome.R;

/**
 * 在主线程弹出提示。
 */
public class ToastUtil {

	public static void show(final String text) {
		// Posting to the main looper lets any thread call this; even on the main thread the toast
		// appears only after the current task returns, and the application context holds no
		// activity.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(CHApplication.getInstance(), text, Toast.LENGTH_SHORT).show();
			}
		});
	}

	public static void show(int resId) {
		show(CHApplication.getInstance().getString(resId));
	}

	/**
	 * 提示操作失败。
	 */
	public static void show() {
		show(false);
	}

	/**
	 * 提示登录已失效，或操作失败。
	 */
	public static void show(boolean loginInvalid) {
		show(loginInvalid ? R.string.err_login_invalid : R.string.err_operation);
	}

	public static void showNoRightError() {
		show(R.string.err_opt_noright);
	}

	/**
	 * 一项应用设置的键：家庭（或生活圈）ID、用户ID和设置名，如 "12|u_5|lf_chat"。
	 */
	public static String getSettingKey(String familyId, String userId, String settingName) {
		// Plain concatenation, so a null part appears as the text null.
		return familyId + "|" + userId + "|" + settingName;
	}

	/**
	 * 复制文字到剪贴板。
	 */
	public static void copy(String text) {
		android.content.ClipboardManager clipboard = (android.content.ClipboardManager) CHApplication.getInstance()
				.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
		clipboard.setPrimaryClip(android.content.ClipData.newPlainText(null, text));
	}

	/**
	 * 提示登录已失效；toLogin 时结束会话，回到登录页（不再自动登录）。
	 */
	public static void showLoginAgain(boolean toLogin) {
		show(true);
		if (toLogin) {
			CHApplication app = CHApplication.getInstance();
			// The session is reset before the login page opens, and the page gets AppExit true as
			// an extra.
			app.updateSession(false);
			Bundle extras = new Bundle();
			extras.putBoolean("AppExit", true);
			app.getNavigator().openActivity(app, LoginActivity.class, extras);
		}
	}

	/**
	 * 退出登录：聊天登出，清空会话；toLogin 时关闭所有页面，回到登录页（清除保存的登录，不再自动登录）。
	 */
	public static void onLogout(boolean toLogin) {
		CHApplication app = CHApplication.getInstance();
		// Chat logout comes before the session reset; with toLogin, open pages are closed through
		// the navigator before the login page starts.
		ChatSessionManager.logoutAll();
		app.updateSession(false);
		if (toLogin) {
			app.getNavigator().exit(app, true);
			Bundle extras = new Bundle();
			extras.putBoolean("AppExit", true);
			app.getNavigator().openActivity(app, LoginActivity.class, extras);
		}
	}

	/**
	 * 密码已修改：保存的旧密码不再能登录，清除它，下次启动不再自动登录。
	 */
	public static void setPasswordChanged(boolean changed) {
		if (changed) {
			PrefStore storage = CHApplication.getInstance().getStorage();
			// The password is stored as an empty string and lg_user_state as false; passing false
			// does nothing.
			storage.put(AppConfig.getInstance().passwordKey(), "");
			storage.put("lg_user_state", false);
		}
	}

	/**
	 * 应用内名为 name 的存储目录（没有时建立）。
	 */
	public static String getStoragePath(Context context, String name) {
		File dir = new File(context.getFilesDir(), name);
		// The mkdirs result is not checked, so the path is returned whether or not the folder
		// exists.
		dir.mkdirs();
		return dir.getPath();
	}

	/**
	 * 密码只能由字母和数字组成。
	 */
	public static boolean isPasswordChar(char c) {
		// Only ASCII ranges pass, so full-width digits and accented letters are rejected.
		return (c >= '0' && c <= '9') || (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
	}

	/**
	 * 基本拉丁字符（ASCII：英文字母、数字、标点、空格）；汉字等不是。
	 */
	public static boolean isBasicChar(char c) {
		// BASIC_LATIN is U+0000 to U+007F, so control characters such as tab or newline also
		// count.
		return Character.UnicodeBlock.of(c) == Character.UnicodeBlock.BASIC_LATIN;
	}

	/**
	 * 链接中 "?" 之后的参数，如 "a.html?FID=12&UID=5" 得 {FID=12, UID=5}。
	 */
	public static java.util.Map<String, String> getUrlParams(String url) {
		java.util.Map<String, String> params = new java.util.HashMap<String, String>();
		int start = url == null ? -1 : url.indexOf('?');
		if (start >= 0) {
			// Pairs without '=' or with an empty key are skipped: in a?x&=5&FID= only FID is kept,
			// with an empty value; a repeated key keeps its last value, and values are not
			// URL-decoded.
			for (String pair : url.substring(start + 1).split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					params.put(pair.substring(0, eq), pair.substring(eq + 1));
				}
			}
		}
		return params;
	}
}
