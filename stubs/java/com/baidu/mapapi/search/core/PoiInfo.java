// Stand-in for the Baidu map SDK: a place (or a bus line, by its uid) found by a search.
package com.baidu.mapapi.search.core;

import com.baidu.mapapi.model.LatLng;

public class PoiInfo {
    public enum POITYPE {
        POINT, BUS_LINE
    }

    public String name;
    public String uid;
    public String address;
    public String city;
    /** BD-09; null for a bus line. */
    public LatLng location;
    public POITYPE type;
}
