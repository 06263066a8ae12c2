// Stand-in for the AMap location SDK: reports the position that a run or test sets with
// setCurrentPosition to its listener, on the main looper, at once on start and then every
// interval of its option (once only with setOnceLocation(true)), until stopped.
package com.amap.api.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.maps2d.model.LatLng;
import com.amap.api.services.core.StandInPlaces;

public class AMapLocationClient {
    private static volatile LatLng position;

    /** Stand-in only: the device's position (GCJ-02), or null for none. */
    public static void setCurrentPosition(LatLng current) {
        position = current;
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private AMapLocationClientOption option = new AMapLocationClientOption();
    private AMapLocationListener listener;
    private final Runnable report = new Runnable() {
        public void run() {
            LatLng p = position;
            AMapLocation fix;
            if (p == null) {
                fix = new AMapLocation(12, null, null);
            } else {
                StandInPlaces.Place near = option.needAddress ? StandInPlaces.nearest(p.latitude, p.longitude) : null;
                fix = new AMapLocation(0, near == null ? null : StandInPlaces.CITY,
                        near == null ? null : near.formatAddress());
                fix.setLatitude(p.latitude);
                fix.setLongitude(p.longitude);
            }
            if (!option.onceLocation)
                handler.postDelayed(this, option.interval);
            if (listener != null)
                listener.onLocationChanged(fix);
        }
    };

    public AMapLocationClient(Context context) {
    }

    public void setLocationOption(AMapLocationClientOption option) {
        this.option = option;
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    public void unRegisterLocationListener(AMapLocationListener listener) {
        if (this.listener == listener)
            this.listener = null;
    }

    public void startLocation() {
        handler.removeCallbacks(report);
        handler.post(report);
    }

    public void stopLocation() {
        handler.removeCallbacks(report);
    }

    public void onDestroy() {
        stopLocation();
        listener = null;
    }
}
