// Stand-in for the AMap map SDK: a line drawn on the stand-in map.
package com.amap.api.maps2d.model;

public final class Polyline {
    final StandInMapLayer layer;
    final PolylineOptions options;

    Polyline(StandInMapLayer layer, PolylineOptions options) {
        this.layer = layer;
        this.options = options;
    }

    public void remove() {
        layer.polylines.remove(this);
        layer.invalidate();
    }
}
