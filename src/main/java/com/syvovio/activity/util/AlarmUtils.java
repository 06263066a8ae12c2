/*
 * Manages a repeating alarm that starts a given Service on a fixed interval, and cancels that
 * alarm again. The schedule and cancel methods build the PendingIntent the same way (same class,
 * action and request code 0), so they refer to the same pending intent, and cancel can find the
 * alarm that schedule set up.
 */
package com.syvovio.activity.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.syvovio.CHApplication;
import com.syvovio.service.PollingService;

/**
 * 本地轮询服务工具类，管理轮询服务.
 */
public class AlarmUtils {
	
	/**
	 * 设置周期性启动Service的闹钟，若执行该方法前，同一种周期性定时任务已存在，则后者将覆盖前者.
	 * 
	 * @param context Context.
	 * @param seconds 启动Service的间隔时间，单位：秒.
	 * @param clazz Service类型.
	 * @param action 动作参数.
	 */
	public static void scheduleRepeatingService(Context context, int seconds, Class<?> clazz, String action) {
		AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent i = new Intent(context, clazz);
		i.setAction(action);
		// Request code 0 and the class/action pair identify this PendingIntent, so scheduling
		// again with the same pair replaces the existing alarm.
		PendingIntent pending = PendingIntent.getService(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		// ELAPSED_REALTIME counts time since boot and does not wake a sleeping device. The first
		// start is now, and the interval is in milliseconds, for example 30 seconds gives 30000.
		manager.setRepeating(AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime(),
                seconds * 1000,
                pending);
	}
	
	/**
	 * 取消轮询服务
	 * 
	 * @param context Context.
	 * @param clazz Service类型.
	 * @param action 动作参数.
	 */
	public static void  cancelPollingService(Context context, Class<?> clazz, String action)
	{
		AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(context, clazz);
        i.setAction(action);
        // Must match the PendingIntent built in scheduleRepeatingService exactly, or cancel finds
        // no alarm to remove.
        PendingIntent pending = PendingIntent.getService(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        manager.cancel(pending);
        
        try
        {
        	// This always stops PollingService, whatever clazz was given, and any exception from
        	// it is swallowed so cancelling never throws.
        	if ( CHApplication.getInstance() != null )
        	{
	            Intent service = new Intent(CHApplication.getInstance(), PollingService.class);
	            CHApplication.getInstance().stopService(service);
        	}
        }
        catch( Exception ex )
        {
        	
        }
	}
}
