// Stand-in for the Baidu map SDK: a marker icon, kept as the drawable resource it was made from.
package com.baidu.mapapi.map;

public final class BitmapDescriptor {
    final int resId;

    BitmapDescriptor(int resId) {
        this.resId = resId;
    }
}
