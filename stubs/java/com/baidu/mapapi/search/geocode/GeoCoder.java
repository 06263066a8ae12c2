// Stand-in for the Baidu map SDK: reverse geocoding from the stand-in's place list
// (StandInPlaces): the nearest place's address, answered on the main looper; RESULT_NOT_FOUND
// outside the list's city.
package com.baidu.mapapi.search.geocode;

import com.amap.api.services.core.StandInPlaces;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.StandInBaidu;

import java.util.ArrayList;
import java.util.List;

public class GeoCoder {
    private OnGetGeoCoderResultListener listener;

    private GeoCoder() {
    }

    public static GeoCoder newInstance() {
        return new GeoCoder();
    }

    public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
        this.listener = listener;
    }

    public boolean reverseGeoCode(ReverseGeoCodeOption option) {
        if (option.location == null)
            return false;
        double[] p = StandInBaidu.fromBaidu(option.location);
        StandInPlaces.Place nearest = StandInPlaces.nearest(p[0], p[1]);
        List<PoiInfo> pois = new ArrayList<PoiInfo>();
        for (StandInPlaces.Place place : StandInPlaces.near(p[0], p[1], 1000))
            pois.add(StandInBaidu.poi(place));
        // The SDK gives the queried point's own address; this stub reuses the nearest listed
        // place's address and district for it.
        final ReverseGeoCodeResult result = nearest == null
                ? new ReverseGeoCodeResult(null, null, null, option.location, pois)
                : new ReverseGeoCodeResult(nearest.formatAddress(), StandInPlaces.CITY, nearest.district, option.location, pois);
        if (nearest == null)
            result.error = ReverseGeoCodeResult.ERRORNO.RESULT_NOT_FOUND;
        final OnGetGeoCoderResultListener l = listener;
        StandInBaidu.post(new Runnable() {
            public void run() {
                if (l != null)
                    l.onGetReverseGeoCodeResult(result);
            }
        });
        return true;
    }

    public void destroy() {
        listener = null;
    }
}
