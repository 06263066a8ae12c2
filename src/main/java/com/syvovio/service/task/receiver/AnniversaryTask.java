/*
 * Counts family anniversaries due in the current hour and, when there are any, plays a ringtone
 * and returns a notification bundle. The user comes from the session cache, or else from the
 * database by the stored phone key. Each hour is checked at most once per day through a
 * preferences entry "anniHasBeenChecked_<hour>" that holds the date. Through PeriodicTask, it runs
 * every 2 minutes in the foreground and every hour in the background.
 */
package com.syvovio.service.task.receiver;

import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;

import cn.syvovio.chcare.core.webapi.bean.FamilyDateView;
import cn.syvovio.chcare.core.webapi.bean.User;

import com.syvovio.CHApplication;
import com.syvovio.activity.util.DateUtils2;
import com.syvovio.common.Logger;
import com.syvovio.common.config.AppConfig;
import com.syvovio.common.database.session.UserSession;
import com.syvovio.mhome.R;
import com.syvovio.service.task.PeriodicTask;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class AnniversaryTask extends PeriodicTask {

	/**
	 * Set when no user could be found. While it is set and the cache is still empty, runs return
	 * at once without querying.
	 */
	private String pendingUserName = null;
	private SharedPreferences prefs;
	private CHApplication app = CHApplication.getInstance();
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	private static AnniversaryTask instance;

	private AnniversaryTask() {

	}

	public static AnniversaryTask getInstance() {
		return (instance == null ? instance = new AnniversaryTask() : instance);
	}

	@Override
	protected Bundle buildBundle(Date now) {
		Logger.logDebug(this, "onTimeOut");

		Bundle dbObject = null;
		
		try {
			// 从内存缓存获取当前用户
			User user = UserSession.CurrentFamilyCache.getCurrentUser();
			if (user == null) {
				// 已有任务在等待用户登录则退出
				if (pendingUserName != null) {
					return null;
				}

				// 如内存缓存中还没有用户信息则从数据库获取
				String userName = app.getStorage().get(AppConfig.getInstance().phoneKey(), "");
				// Single quotes are doubled for the SQL literal, e.g. a'b becomes 'a''b'.
				String condition = "Name = '" + String.valueOf(userName).replace("'", "''") + "'";
				List<User> users = getDbSession().query(User.class, false, condition, null, null, null, null);
				// 如数据库中还没有用户信息则登录后再使用
				if (users == null || users.isEmpty()) {
					pendingUserName = userName;
					return null;
				} else {
					pendingUserName = null;
					user = users.get(0);
				}
			} else {
				pendingUserName = null;
			}
			
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(now);
			int currentHour = calendar.get(Calendar.HOUR_OF_DAY);
			
			// 当前小时是否已检查过
			if (isCheckedToday(user, currentHour)) {
				return null;
			}

			int anniCount = 0;

			// Selects the family's dates whose Offset2 equals the current hour, 0 to 23.
			String usersWhere = "FID =" + user.getFamilyId() + " and Offset2 = " + currentHour;
			List<FamilyDateView> list = getDbSession().query(FamilyDateView.class, false, usersWhere, null, null, null, null);

			for (FamilyDateView i : list) {
				// 计算天数
				if (i.getPeriod() != null) {
					int day = DateUtils2.daysBetween(i.getDate(), i.getPeriod(), i.isIsLunar());
					// The period holds numbers separated by '|', and a date counts once if any of
					// them equals the day value, e.g. "7|30" with day 30. A non-numeric entry
					// throws into the catch below, so no bundle is built and the hour stays
					// unchecked.
					String[] pres = i.getPeriod().split("\\|");
					
					for (int j = 0; j < pres.length; j++) {
						if (Integer.parseInt(pres[j]) == day) {
							anniCount++;
							break;
						}
					}
				}
			}

			// 通知
			if (anniCount > 0) {
				// 提示铃声
				playRingtone();
				// 提示消息
				String anniMsg = app.getResources().getString(R.string.there_is_anni, anniCount);
				// Uses the title, text and actionRes keys that
				// CustomJPushReceiver.showNotification also reads.
				dbObject = new Bundle();
				dbObject.putInt("title", R.string.app_name);
				dbObject.putString("text", anniMsg);
				dbObject.putInt("actionRes", R.string.AlarmAnniServiceNotify);
			}

			// Marked even when nothing was found, so the same hour is not queried again that day.
			markChecked(user, calendar.get(Calendar.HOUR_OF_DAY));
            releaseDbSession();
			
		} catch (Exception e) {
			e.printStackTrace();
		}

		return dbObject;
	}
	
	@Override
	protected int getIntervalMillis(boolean inForeground) {
		return inForeground ? 120000 : 3600000;
	}

	private boolean isCheckedToday(User user, int hour) {
		String key = "anniHasBeenChecked_" + hour;
		// Uses the device clock's date, not the now argument.
		Date date = Calendar.getInstance().getTime();
		String checkedDate = dateFormat.format(date);
		SharedPreferences prefs = this.getPrefs(user);
		return checkedDate.equals(prefs.getString(key, null)); 
	}
	
	private void playRingtone() {
		Uri defaultRingtoneUri = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
		Ringtone ringtone = RingtoneManager.getRingtone(app, defaultRingtoneUri);
		if (ringtone != null) {
			ringtone.play();
		}
	}
	
	private void markChecked(User user, int hour) {
		String key = "anniHasBeenChecked_" + hour;
		SharedPreferences.Editor editor = this.getPrefs(user).edit();
		String checkedDate = dateFormat.format(Calendar.getInstance().getTime());
		if (!checkedDate.equals(this.getPrefs(user).getString(key, null))) {
			editor.putString(key, checkedDate);
			editor.apply();
		}
	}
	
	private SharedPreferences getPrefs(User user) {
		// Opened once in private mode with the first user's id, then reused until reset replaces
		// the singleton.
		return (prefs == null ? prefs = app.getSharedPreferences(String.valueOf(user.getID()), 0) : prefs);
	}
	
    @Override
    public void reset() {
        // Drops the singleton, so the next getInstance starts with no pending user and no cached
        // preferences.
        instance = null;
    }
}
