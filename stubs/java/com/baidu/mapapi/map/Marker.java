// Stand-in for the Baidu map SDK: a marker, shown as an icon view on the stand-in map, its bottom
// centre on its position.
package com.baidu.mapapi.map;

import android.widget.FrameLayout;
import android.widget.ImageView;

import com.baidu.mapapi.model.LatLng;

public final class Marker extends Overlay {
    final ImageView icon;
    private LatLng position;

    Marker(MapView view, MarkerOptions options) {
        super(view);
        position = options.position;
        icon = new ImageView(view.getContext());
        if (options.icon != null)
            icon.setImageResource(options.icon.resId);
        view.addView(icon, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
        view.requestLayout();
    }

    public void remove() {
        view.overlays.remove(this);
        view.removeView(icon);
    }
}
