/*
 * Keeps one shared wrapper around the default shared preferences and an editor made once at
 * construction.
 */
package com.syvovio.mall.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public final class SettingsManager {
	private static SettingsManager instance;
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;

    /**
     * Static and never written to preferences, so they reset to true whenever the class loads.
     */
    public static boolean fullDuplexListening=true, wheelListening=true, blockUinputListening=true;//全双工监听，滚轮监听，屏蔽uinput监听

    private SettingsManager(Context ctx){
        prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        editor = prefs.edit();
    }

    private static synchronized void initInstance(Context ctx){
        if(instance==null){
            instance = new SettingsManager(ctx);
        }
    }

    /**
     * Checks null unlocked, then initInstance rechecks under its lock so one instance is made;
     * later contexts are ignored.
     */
    public static SettingsManager getInstance(Context ctx){

        if(instance==null) {
            initInstance(ctx);
        }
        return instance;
    }

}
