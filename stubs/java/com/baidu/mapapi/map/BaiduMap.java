// Stand-in for the Baidu map SDK: the map controller of a stand-in MapView.
package com.baidu.mapapi.map;

import java.util.ArrayList;

public final class BaiduMap {
    private final MapView view;

    BaiduMap(MapView view) {
        this.view = view;
    }

    public Overlay addOverlay(OverlayOptions options) {
        Overlay overlay = options.create(view);
        view.overlays.add(overlay);
        view.requestLayout();
        return overlay;
    }

    /** Removes every overlay; views added with MapViewLayoutParams stay. */
    public void clear() {
        for (Overlay o : new ArrayList<Overlay>(view.overlays))
            o.remove();
    }

    public void setMapStatus(MapStatusUpdate update) {
        view.status = new MapStatus(update.target, Math.max(3, Math.min(21, update.zoom)));
        view.requestLayout();
    }

    public MapStatus getMapStatus() {
        return view.status;
    }
}
