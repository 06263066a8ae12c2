// Stand-in for the AMap search SDK: bus lines whose name holds the keyword, from the stand-in's
// list (StandInPlaces), answered on the main looper with code 1000.
package com.amap.api.services.busline;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.StandInPlaces;

import java.util.ArrayList;
import java.util.List;

public final class BusLineSearch {
    public interface OnBusLineSearchListener {
        void onBusLineSearched(BusLineResult result, int rCode);
    }

    private final BusLineQuery query;
    private OnBusLineSearchListener listener;

    public BusLineSearch(Context context, BusLineQuery query) {
        this.query = query;
    }

    public void setOnBusLineSearchListener(OnBusLineSearchListener listener) {
        this.listener = listener;
    }

    public void searchBusLineAsyn() {
        List<BusLineItem> found = new ArrayList<BusLineItem>();
        String kw = query.keyword == null ? "" : query.keyword.trim();
        if (!kw.isEmpty() && StandInPlaces.inCity(query.city)) {
            for (StandInPlaces.Line l : StandInPlaces.LINES) {
                if (!l.name.contains(kw))
                    continue;
                List<BusStationItem> stations = new ArrayList<BusStationItem>();
                for (StandInPlaces.Place s : l.stations)
                    stations.add(new BusStationItem(s.id, s.name, new LatLonPoint(s.lat, s.lng)));
                found.add(new BusLineItem(l.id, l.name, l.first, l.last, stations));
            }
        }
        final int size = query.getPageSize();
        final BusLineResult result = new BusLineResult(query, StandInPlaces.page(found, query.pageNumber, size),
                (found.size() + size - 1) / size);
        final OnBusLineSearchListener l = listener;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (l != null)
                    l.onBusLineSearched(result, 1000);
            }
        });
    }
}
