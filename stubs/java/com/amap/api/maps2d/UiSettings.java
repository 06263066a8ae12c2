// Stand-in for the AMap 2D map SDK: the map's control switches, kept but not drawn.
package com.amap.api.maps2d;

public final class UiSettings {
    boolean zoomControls = true, scaleControls;

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControls = enabled;
    }

    public void setScaleControlsEnabled(boolean enabled) {
        scaleControls = enabled;
    }
}
