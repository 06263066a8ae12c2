// Stand-in for the Baidu map SDK: a bus line of the stand-in's list (StandInPlaces) by uid,
// stations in BD-09, answered on the main looper; RESULT_NOT_FOUND for another uid or city.
package com.baidu.mapapi.search.busline;

import com.amap.api.services.core.StandInPlaces;
import com.baidu.mapapi.search.core.StandInBaidu;

public class BusLineSearch {
    private OnGetBusLineSearchResultListener listener;

    private BusLineSearch() {
    }

    public static BusLineSearch newInstance() {
        return new BusLineSearch();
    }

    public void setOnGetBusLineSearchResultListener(OnGetBusLineSearchResultListener listener) {
        this.listener = listener;
    }

    public boolean searchBusLine(BusLineSearchOption option) {
        if (option.uid == null)
            return false;
        BusLineResult found = new BusLineResult(null, null, null, null);
        for (StandInPlaces.Line l : StandInPlaces.LINES) {
            if (!l.id.equals(option.uid) || !StandInPlaces.inCity(option.city))
                continue;
            found = new BusLineResult(l.id, l.name, l.first, l.last);
            for (StandInPlaces.Place s : l.stations)
                found.stations.add(new BusLineResult.BusStation(s.name, StandInBaidu.toBaidu(s.lat, s.lng)));
        }
        final BusLineResult result = found;
        final OnGetBusLineSearchResultListener l = listener;
        StandInBaidu.post(new Runnable() {
            public void run() {
                if (l != null)
                    l.onGetBusLineResult(result);
            }
        });
        return true;
    }

    public void destroy() {
        listener = null;
    }
}
