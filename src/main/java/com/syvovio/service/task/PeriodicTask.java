/*
 * Throttles scheduled tasks. execute calls the subclass's buildBundle only once the interval from
 * getIntervalMillis has passed since the last run, and returns null otherwise. Subclasses may open
 * a database session lazily through getDbSession, and every execute call releases it at the end,
 * so each run starts without an open session.
 */
package com.syvovio.service.task;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.syvovio.CHApplication;
import com.syvovio.activity.MainActivity;
import com.syvovio.common.Logger;
import com.syvovio.database.DbManager;

import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 按间隔执行的定时任务，间隔取决于应用是否在前台
 */
public abstract class PeriodicTask implements ScheduledTask {

	private DbManager dbSession;

	/**
	 * Starts at 0, so the first execute is always due.
	 */
	private AtomicLong lastRunTime = new AtomicLong(0L);

	public Bundle execute(Date now) {

		Bundle res = null;

		try {
			boolean isAppInForeground = isAppInForeground();
			Long currTime = System.currentTimeMillis();
			// Example: with a 120000 ms interval and a last run at 1,000,000, the next build
			// happens at 1,120,000 or later. The time is stored before buildBundle runs, so a run
			// that throws still counts.
			if ((currTime - lastRunTime.get()) >= getIntervalMillis(isAppInForeground)) {
				lastRunTime = new AtomicLong(currTime);
				res = buildBundle(now);
				releaseDbSession();
			}
		} catch (Exception e ) {
			Logger.logError(this, e.getMessage());
		} finally {
			// Runs on both success and failure. After the earlier release it finds the session
			// already null.
			releaseDbSession();
		}

		return res;
	}

	@Override
	public Intent createLaunchIntent(Context context) {
		return new Intent(context, MainActivity.class);
	}
	
	protected abstract int getIntervalMillis(boolean inForeground);

	protected abstract Bundle buildBundle(Date now);

	/**
	 * True only when the process named like the package is listed with IMPORTANCE_FOREGROUND. The
	 * scan stops at the first process with that name, and any exception or a missing application
	 * instance gives false.
	 */
	protected boolean isAppInForeground() {
		boolean inAppProcess = false;

		try {
			if (CHApplication.getInstance() != null) {
				String pkgName = CHApplication.getInstance().getPackageName();
				ActivityManager am = (ActivityManager) CHApplication.getInstance()
						.getSystemService(Context.ACTIVITY_SERVICE);
				List<RunningAppProcessInfo> apps = am.getRunningAppProcesses();

				if (apps != null) {
					for (RunningAppProcessInfo proInfo : apps) {
						if (proInfo != null && pkgName.equals(proInfo.processName)) {
							if (proInfo.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
								inAppProcess = true;
							}

							break;
						}
					}
				}
			}
		} catch (Exception e ) {
			Logger.logError(this, e.getMessage());
		}

		return inAppProcess;
	}

	/**
	 * Returns null when opening the session throws.
	 */
	protected DbManager getDbSession () {
		try {
			if (dbSession == null) {
				dbSession = CHApplication.getInstance()
						.getDatabase()
						.openDbManager();
			}
		} catch (Exception e) { }
		return dbSession;
	}

	protected void releaseDbSession () {
		try {
			if (dbSession != null && CHApplication.getInstance().getDatabase() != null) {
				CHApplication.getInstance()
						.getDatabase()
						.closeDbManager(dbSession);
			}
		} catch (Exception e) { }
		// Cleared even if closeDbManager throws, so the next getDbSession opens a new session.
		dbSession = null;
	}
}
