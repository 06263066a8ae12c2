// Stand-in for the Baidu map search servers: the stand-in's place list (StandInPlaces, GCJ-02)
// seen in Baidu's BD-09 coordinates, and the main-looper delivery of answers. Not SDK API.
package com.baidu.mapapi.search.core;

import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.StandInPlaces;
import com.baidu.mapapi.model.LatLng;

public final class StandInBaidu {
    private StandInBaidu() {
    }

    public static LatLng toBaidu(double lat, double lng) {
        double[] p = StandInPlaces.toBd09(lat, lng);
        return new LatLng(p[0], p[1]);
    }

    /** {lat, lng} in GCJ-02. */
    public static double[] fromBaidu(LatLng p) {
        return StandInPlaces.fromBd09(p.latitude, p.longitude);
    }

    public static PoiInfo poi(StandInPlaces.Place p) {
        PoiInfo info = new PoiInfo();
        info.name = p.name;
        info.uid = p.id;
        info.address = p.district + p.address;
        info.city = StandInPlaces.CITY;
        info.location = toBaidu(p.lat, p.lng);
        info.type = PoiInfo.POITYPE.POINT;
        return info;
    }

    public static void post(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }
}
