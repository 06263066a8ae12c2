// Stand-in for the AMap 2D map SDK: draws a bus line (its path and a marker per station) on the
// stand-in map. Subclasses pick the icons, colour and width.
package com.amap.api.maps2d.overlay;

import android.content.Context;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.model.BitmapDescriptor;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.maps2d.model.Polyline;
import com.amap.api.maps2d.model.PolylineOptions;
import com.amap.api.services.busline.BusLineItem;
import com.amap.api.services.busline.BusStationItem;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.StandInPlaces;

import java.util.ArrayList;
import java.util.List;

public class BusLineOverlay {
    private final AMap map;
    private final BusLineItem line;
    private final List<Marker> stationMarkers = new ArrayList<Marker>();
    private Polyline polyline;

    public BusLineOverlay(Context context, AMap map, BusLineItem line) {
        this.map = map;
        this.line = line;
    }

    public void addToMap() {
        PolylineOptions path = new PolylineOptions().color(getBusColor()).width(getBuslineWidth());
        for (LatLonPoint p : line.getDirectionsCoordinates())
            path.add(new LatLng(p.getLatitude(), p.getLongitude()));
        polyline = map.addPolyline(path);
        List<BusStationItem> stations = line.getBusStations();
        for (int i = 0; i < stations.size(); i++) {
            BusStationItem s = stations.get(i);
            boolean end = i == 0 || i == stations.size() - 1;
            stationMarkers.add(map.addMarker(new MarkerOptions().title(s.getBusStationName())
                    .position(new LatLng(s.getLatLonPoint().getLatitude(), s.getLatLonPoint().getLongitude()))
                    .icon(i == 0 ? getStartBitmapDescriptor() : end ? getEndBitmapDescriptor() : getBusBitmapDescriptor())
                    .anchor(0.5f, end ? 1f : 0.5f)));
        }
    }

    public void removeFromMap() {
        if (polyline != null)
            polyline.remove();
        for (Marker m : stationMarkers)
            m.remove();
        stationMarkers.clear();
    }

    /** Centres the camera on the line, at the closest zoom that shows it within 480 pixels. */
    public void zoomToSpan() {
        double minLat = 90, maxLat = -90, minLng = 180, maxLng = -180;
        for (LatLonPoint p : line.getDirectionsCoordinates()) {
            minLat = Math.min(minLat, p.getLatitude());
            maxLat = Math.max(maxLat, p.getLatitude());
            minLng = Math.min(minLng, p.getLongitude());
            maxLng = Math.max(maxLng, p.getLongitude());
        }
        if (minLat > maxLat)
            return;
        // The stub fits a fixed 480-pixel square in whole zoom steps, whatever the view's size,
        // where the SDK fits the line's bounds to the map view itself.
        float zoom = 19;
        while (zoom > 3) {
            double[] a = StandInPlaces.worldPixel(minLat, minLng, zoom), b = StandInPlaces.worldPixel(maxLat, maxLng, zoom);
            if (Math.abs(b[0] - a[0]) <= 480 && Math.abs(b[1] - a[1]) <= 480)
                break;
            zoom--;
        }
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng((minLat + maxLat) / 2, (minLng + maxLng) / 2), zoom));
    }

    /** The station's index on the line, or -1 when the marker is not one of this overlay's stations. */
    public int getBusStationIndex(Marker marker) {
        return stationMarkers.indexOf(marker);
    }

    protected BitmapDescriptor getStartBitmapDescriptor() {
        return BitmapDescriptorFactory.fromResource(android.R.drawable.presence_online);
    }

    protected BitmapDescriptor getEndBitmapDescriptor() {
        return BitmapDescriptorFactory.fromResource(android.R.drawable.presence_busy);
    }

    protected BitmapDescriptor getBusBitmapDescriptor() {
        return BitmapDescriptorFactory.fromResource(android.R.drawable.presence_invisible);
    }

    protected int getBusColor() {
        return 0xff3366cc;
    }

    protected float getBuslineWidth() {
        return 18;
    }
}
