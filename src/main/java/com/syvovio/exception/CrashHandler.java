/*
 * Handles uncaught exceptions by logging them, counting recent crashes in shared preferences, and
 * then either killing the process (opening the login page first if asked) or passing the exception
 * on. uncaughtException asks handleException first. Only when that returns false does it forward
 * to the handler that was the default when this one was built, or, if there was none, end the
 * session and kill the process. The crash count starts over once more than 15 minutes pass between
 * two crashes.
 */
package com.syvovio.exception;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;

import com.syvovio.BaseActivity;
import com.syvovio.CHApplication;
import com.syvovio.activity.login.LoginActivity;
import com.syvovio.common.Logger;

/**
 * 全局异常处理
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

	private final CHApplication application;
	private final Thread.UncaughtExceptionHandler defaultHandler;
	private final boolean restartToLogin;

	/**
	 * 构造ExeptionHandler
	 * 
	 * @param application
	 *            应用程序
	 * @param restartToLogin
	 *            程序闪退后是否重启到登录页
	 */
	private CrashHandler(CHApplication application, boolean restartToLogin) {
		this.application = application;
		// Stores whichever handler is the default when this object is constructed, so forwarding
		// goes to that handler.
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		this.restartToLogin = restartToLogin;
	}

	/**
	 * 创建ExeptionHandler
	 * 
	 * @param application
	 *            应用程序
	 * @param restartToLogin
	 *            程序闪退后是否重启到登录页
	 */
	public static CrashHandler create(CHApplication application, boolean restartToLogin) {
		return new CrashHandler(application, restartToLogin);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		if (!handleException(ex)) {
			if (defaultHandler != null) {
				defaultHandler.uncaughtException(thread, ex);
			} else {
				// 没有默认的处理程序时，结束会话并关闭进程
				application.updateSession(false);

				// 完全杀死进程
				android.os.Process.killProcess(android.os.Process.myPid());
				System.exit(10);
			}
		}
	}

	private boolean handleException(Throwable throwable) {
		if (throwable == null)
			return true;

		int crashCount = nextCrashCount();
		Logger.logError("UncaughtException" + crashCount, throwable);
		Logger.release();

		Thread.yield();

		// 短时间内崩溃次数过多时交给默认处理程序
		if (crashCount < 16) {
			if (restartToLogin) {
				final CHApplication app = CHApplication.getInstance();
				BaseActivity current = app.getCurrentActivity();
				// The login page opens from the current activity when there is one, otherwise from
				// the application.
				ContextWrapper context = current != null ? current : app;
				application.getNavigator().openActivity(context, LoginActivity.class,
						null);
			}
			// 完全杀死进程
			android.os.Process.killProcess(android.os.Process.myPid());
			System.exit(10);
			return true;
		}

		else {

			return false;
		}
	}

	/**
	 * 记录本次崩溃，返回15分钟内的连续崩溃次数
	 */
	@SuppressLint("CommitPrefEdits")
	private int nextCrashCount() {
		SharedPreferences crashStats = application.getSharedPreferences("crash_stat", Context.MODE_PRIVATE);

		long now = System.currentTimeMillis();
		long lastCrash = crashStats.getLong("timestamp", 0);
		long delta = now - lastCrash;
		// 15 * 60 * 1000 = 900000 ms. A crash 10 minutes after one counted 3 becomes 4; one 20
		// minutes later starts again at 1.
		int crashCount = delta <= (15 * 60 * 1000) ? crashStats.getInt("count", 0) : 0;
		crashCount++;

		SharedPreferences.Editor editor = crashStats.edit();
		editor.putLong("timestamp", now);
		editor.putInt("count", crashCount);
		// commit writes synchronously, so the new count is stored before handleException kills the
		// process.
		editor.commit();
		return crashCount;
	}
}
