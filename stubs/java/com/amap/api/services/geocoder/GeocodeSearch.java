// Stand-in for the AMap search SDK: reverse geocoding from the stand-in's place list
// (StandInPlaces): the nearest place's address and the places within the radius, answered on the
// main looper with code 1000. Outside the list's city the address is empty.
package com.amap.api.services.geocoder;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.core.StandInPlaces;

import java.util.ArrayList;
import java.util.List;

public final class GeocodeSearch {
    public static final String AMAP = "autonavi";

    public interface OnGeocodeSearchListener {
        void onRegeocodeSearched(RegeocodeResult result, int rCode);

        void onGeocodeSearched(GeocodeResult result, int rCode);
    }

    private OnGeocodeSearchListener listener;

    public GeocodeSearch(Context context) {
    }

    public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
        this.listener = listener;
    }

    public void getFromLocationAsyn(final RegeocodeQuery query) {
        double lat = query.point.getLatitude(), lng = query.point.getLongitude();
        StandInPlaces.Place nearest = StandInPlaces.nearest(lat, lng);
        List<PoiItem> pois = new ArrayList<PoiItem>();
        for (StandInPlaces.Place p : StandInPlaces.near(lat, lng, query.radius))
            pois.add(new PoiItem(p.id, new LatLonPoint(p.lat, p.lng), p.name, p.district + p.address));
        final RegeocodeAddress address = new RegeocodeAddress(nearest == null ? "" : nearest.formatAddress(), pois);
        final OnGeocodeSearchListener l = listener;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (l != null)
                    l.onRegeocodeSearched(new RegeocodeResult(query, address), 1000);
            }
        });
    }
}
