/*
 * Wraps an AMap location client that delivers continuous high-accuracy fixes with address lookup,
 * repeated every intervalMillis. The option object is built once in the constructor. Each start
 * creates a fresh client and attaches that option plus whatever listener was set beforehand, so
 * setListener must come before start to take effect.
 */
package com.syvovio.activity.where.map;

import android.content.Context;

import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;

public class LocationHelper {
    private AMapLocationClient client;
    private Context context;
    private AMapLocationClientOption clientOption = null;
    /**
     * 1000 * 60 ms, so fixes repeat once a minute unless setInterval changes it.
     */
    private long intervalMillis = 1000 * 60;
    protected AMapLocationListener listener;

    public LocationHelper(Context context) {
        this.context = context;
        if (clientOption == null)
            clientOption = new AMapLocationClientOption();
        clientOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy)
        .setInterval(intervalMillis)
        .setNeedAddress(true).setLocationCacheEnable(true);
        clientOption.setOnceLocation(false);
    }

    public void setInterval(long intervalMillis) {
        this.intervalMillis = intervalMillis;
        if (clientOption != null)
            clientOption.setInterval(intervalMillis);
    }

    public void stop() {
        client.stopLocation();
    }

    public void setListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    public void destroy(boolean alsoRemoveListener) {
        // Unregistering alone leaves the client in place for a later start. Passing true also
        // destroys it and drops both client and listener.
        if (client != null)
            client.unRegisterLocationListener(listener);
        if (alsoRemoveListener) {
            client.onDestroy();
            listener = null;
            client = null;
        }
    }

    public void start() {
        // Any previous client is stopped and destroyed first, so calling start again replaces the
        // client rather than adding a second one.
        if (client != null) {
            client.stopLocation();
            client.onDestroy();
        }
        client = new AMapLocationClient(context);
        client.setLocationOption(clientOption);
        if (listener != null)
            client.setLocationListener(listener);
        client.startLocation();
    }
}
