// Stand-in for the AMap map SDK: a marker icon, kept as the drawable resource it was made from.
package com.amap.api.maps2d.model;

public final class BitmapDescriptor {
    final int resId;

    BitmapDescriptor(int resId) {
        this.resId = resId;
    }
}
