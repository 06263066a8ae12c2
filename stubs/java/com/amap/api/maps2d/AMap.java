// Stand-in for the AMap 2D map SDK: the map controller of a stand-in MapView.
package com.amap.api.maps2d;

import android.view.View;

import com.amap.api.maps2d.model.CameraPosition;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.maps2d.model.Polyline;
import com.amap.api.maps2d.model.PolylineOptions;

public final class AMap {
    public interface OnMarkerClickListener {
        /** Returns true when the tap is consumed; otherwise the marker's info window opens. */
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface InfoWindowAdapter {
        /** The whole window, or null to ask getInfoContents. */
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    private final MapView view;
    private final UiSettings uiSettings = new UiSettings();

    AMap(MapView view) {
        this.view = view;
    }

    public void moveCamera(CameraUpdate update) {
        CameraPosition now = view.getCamera();
        view.setCamera(update.target != null ? update.target : now.target, update.zoom != null ? update.zoom : now.zoom);
    }

    public CameraPosition getCameraPosition() {
        return view.getCamera();
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        view.infoWindowAdapter = adapter;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        view.markerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        view.infoWindowClickListener = listener;
    }

    public Marker addMarker(MarkerOptions options) {
        return view.addMarker(options);
    }

    public Polyline addPolyline(PolylineOptions options) {
        return view.addPolyline(options);
    }

    /** Removes every marker, line and info window. */
    public void clear() {
        view.clear();
    }
}
