// Stand-in for the AMap 2D map SDK: distance between two points.
package com.amap.api.maps2d;

import com.amap.api.maps2d.model.LatLng;
import com.amap.api.services.core.StandInPlaces;

public final class AMapUtils {
    private AMapUtils() {
    }

    /** Great-circle distance in metres. */
    public static float calculateLineDistance(LatLng from, LatLng to) {
        return (float) StandInPlaces.distance(from.latitude, from.longitude, to.latitude, to.longitude);
    }
}
