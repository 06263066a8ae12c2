// Stand-in for the AMap map SDK: a marker on the stand-in map, shown as an icon view there.
package com.amap.api.maps2d.model;

import android.view.View;
import android.widget.ImageView;

/**
 * Unlike the SDK's Marker, this one has no id and compares by identity, not by the marker it
 * stands for.
 */
public final class Marker {
    final StandInMapLayer layer;
    final ImageView view;
    final float anchorU, anchorV, zIndex;
    LatLng position;
    private String title;
    private Object object;
    boolean infoWindowEnabled = true;

    Marker(StandInMapLayer layer, MarkerOptions options) {
        this.layer = layer;
        position = options.position;
        anchorU = options.anchorU;
        anchorV = options.anchorV;
        zIndex = options.zIndex;
        view = new ImageView(layer.getContext());
        view.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                layer.tap(Marker.this);
            }
        });
        // With no icon in the options the view stays empty, where the SDK would draw its default
        // marker.
        setIcon(options.icon);
        setTitle(options.title);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
        view.setContentDescription(title);
    }

    public void setIcon(BitmapDescriptor icon) {
        if (icon != null)
            view.setImageResource(icon.resId);
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
        layer.requestLayout();
    }

    public float getZIndex() {
        return zIndex;
    }

    public void setVisible(boolean visible) {
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public Object getObject() {
        return object;
    }

    public void setObject(Object object) {
        this.object = object;
    }

    /** Degrees, counter-clockwise. */
    public void setRotateAngle(float angle) {
        view.setRotation(-angle);
    }

    /** False: neither a tap nor showInfoWindow opens the marker's info window. */
    public void setInfoWindowEnable(boolean enabled) {
        infoWindowEnabled = enabled;
    }

    public boolean isInfoWindowShown() {
        return layer.infoMarker == this;
    }

    public void showInfoWindow() {
        if (infoWindowEnabled)
            layer.showInfoWindow(this);
    }

    public void hideInfoWindow() {
        if (isInfoWindowShown())
            layer.showInfoWindow(null);
    }

    public void remove() {
        hideInfoWindow();
        layer.markers.remove(this);
        layer.removeView(view);
    }
}
