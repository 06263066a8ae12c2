// Stand-in for the Baidu map SDK: distance between two points.
package com.baidu.mapapi.utils;

import com.amap.api.services.core.StandInPlaces;
import com.baidu.mapapi.model.LatLng;

public final class DistanceUtil {
    private DistanceUtil() {
    }

    /** Great-circle distance in metres. */
    public static double getDistance(LatLng a, LatLng b) {
        return StandInPlaces.distance(a.latitude, a.longitude, b.latitude, b.longitude);
    }
}
