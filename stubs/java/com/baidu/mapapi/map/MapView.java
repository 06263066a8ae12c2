// Stand-in for the Baidu map SDK: the map view. It shows no tiles; it keeps the camera and the
// markers of its BaiduMap, and places markers and views added with MapViewLayoutParams by the
// Web Mercator projection (256 px a tile).
package com.baidu.mapapi.map;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.amap.api.services.core.StandInPlaces;
import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {
    final List<Overlay> overlays = new ArrayList<Overlay>();
    MapStatus status;
    private BaiduMap map;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(0xfff0ede5);
        StandInPlaces.Place first = StandInPlaces.PLACES.get(0);
        double[] bd = StandInPlaces.toBd09(first.lat, first.lng);
        status = new MapStatus(new LatLng(bd[0], bd[1]), 12);
    }

    public BaiduMap getMap() {
        if (map == null)
            map = new BaiduMap(this);
        return map;
    }

    /**
     * Empty, like onPause, whereas the SDK's MapView resumes and pauses its map rendering here.
     */
    public void onResume() {
    }

    public void onPause() {
    }

    /**
     * Only removes the overlays and their icon views, while the SDK's onDestroy also releases the
     * map's own resources.
     */
    public void onDestroy() {
        getMap().clear();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        double[] c = StandInPlaces.worldPixel(status.target.latitude, status.target.longitude, status.zoom);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LatLng p = null;
            int dx = 0, dy = 0;
            if (child.getLayoutParams() instanceof MapViewLayoutParams) {
                MapViewLayoutParams lp = (MapViewLayoutParams) child.getLayoutParams();
                p = lp.position;
                dx = lp.xOffset;
                dy = lp.yOffset;
            } else {
                for (Overlay o : overlays)
                    if (o instanceof Marker && ((Marker) o).icon == child)
                        p = ((Marker) o).getPosition();
            }
            if (p == null)
                continue;
            double[] w = StandInPlaces.worldPixel(p.latitude, p.longitude, status.zoom);
            int x = (int) Math.round(w[0] - c[0] + getWidth() / 2.0) - child.getMeasuredWidth() / 2 + dx;
            int y = (int) Math.round(w[1] - c[1] + getHeight() / 2.0) - child.getMeasuredHeight() + dy;
            child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
        }
    }
}
