/*
 * Sets up the chat layer through one lazily created instance. initChat passes to startChat, which
 * starts the EaseUI SDK on every call but logs and sets the static initialized flag only the first
 * time. release logs out all chat sessions and clears the flag only in the main process.
 * isMainProcess decides that by matching the current pid's process name against the package name.
 */
package com.syvovio.chat;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;

import com.syvovio.common.Logger;

import java.util.List;

public class ChatInitializer {
	static ChatInitializer instance;
	static boolean initialized;

	protected ChatInitializer() {
	}

	/**
	 * Double-checked locking: the outer check skips the lock once the instance exists, and the
	 * inner check stops two threads that both saw null from each creating an instance.
	 */
	public static ChatInitializer getInstance() {
		if(instance == null) {
			synchronized (ChatInitializer.class) {
				if (instance == null)
					instance = new ChatInitializer();
			}
		}
		return instance;
	}

	public void initChat(Context context) {
		startChat(context);
	}

	/**
	 * Returns true only when this process's name equals the package name, ignoring case. A
	 * separately named process, or a pid missing from the running list (null name), counts as not
	 * main.
	 */
	public static boolean isMainProcess(Context context) {
        //获取当前进程的进程名
        String processAppName = getProcessName(context, android.os.Process.myPid());
        //根据进程名的情况决定当前进程是否为主进程
        Log.d("VirChat", "process app name : " + processAppName);
        // 默认的app会在以包名为默认的process name下运行，如果查到的process name不是app的process name就立即返回
        if (processAppName == null || !processAppName.equalsIgnoreCase(context.getPackageName())) {
            Log.e("VirChat", "enter the service process!");
            return false;
        } else {
        	return true;
        }
    }

	/**
	 * Scans the running app processes in order and returns the name of the first entry whose pid
	 * matches, or null if none does. An exception inside one entry is printed and the scan
	 * continues.
	 */
	private static String getProcessName(Context context, int pid) {
        ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningAppProcessInfoList = mActivityManager.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo appProcess : runningAppProcessInfoList) {
            try {
                if (appProcess.pid == pid) {
                    return appProcess.processName;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

	/**
	 * EaseUI init runs before the flag check, so it repeats on every call; only the log and the
	 * flag are guarded. Being synchronized with release keeps flag changes from interleaving.
	 */
	private synchronized void startChat(final Context context) {
		ChatSessionManager.getInstance().initEaseUI(context);
		if(initialized)
			return;
		Logger.logDebug("VirChat", "initChat");
		initialized = true;
	}

	/**
	 * Outside the main process this does nothing, so the flag keeps its value there.
	 */
	public synchronized void release(Context context) {
		if (isMainProcess(context)) {
			ChatSessionManager.logoutAll();
			initialized = false;
		}
	}
}
