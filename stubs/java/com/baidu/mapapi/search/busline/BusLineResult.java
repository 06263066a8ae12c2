// Stand-in for the Baidu map SDK: a bus line, its times and stations.
package com.baidu.mapapi.search.busline;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.RouteNode;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The SDK's bus line result also gives the line's path as steps (getSteps); this one keeps only
 * the stations and the two times.
 */
public class BusLineResult extends SearchResult {
    public static class BusStation extends RouteNode {
        BusStation(String title, LatLng location) {
            super(title, location);
        }
    }

    private final String uid, name;
    private final Date start, end;
    final List<BusStation> stations = new ArrayList<BusStation>();

    BusLineResult(String uid, String name, Date start, Date end) {
        this.uid = uid;
        this.name = name;
        this.start = start;
        this.end = end;
        if (uid == null)
            error = ERRORNO.RESULT_NOT_FOUND;
    }

    public String getUid() {
        return uid;
    }

    public String getBusLineName() {
        return name;
    }

    public Date getStartTime() {
        return start;
    }

    public Date getEndTime() {
        return end;
    }

    /** In travel order. */
    public List<BusStation> getStations() {
        return stations;
    }
}
