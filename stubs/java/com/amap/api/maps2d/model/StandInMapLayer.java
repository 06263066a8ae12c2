// Stand-in for the AMap 2D map SDK: the plain view under MapView that keeps the camera, markers,
// polylines and the open info window, and places them by the Web Mercator projection (256 px a
// tile). No tiles are drawn. A marker is an icon view: clicking it is a tap on the marker. Not SDK API.
package com.amap.api.maps2d.model;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.amap.api.maps2d.AMap;
import com.amap.api.services.core.StandInPlaces;

import java.util.ArrayList;
import java.util.List;

public class StandInMapLayer extends FrameLayout {
    final List<Marker> markers = new ArrayList<Marker>();
    final List<Polyline> polylines = new ArrayList<Polyline>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private CameraPosition camera = new CameraPosition(new LatLng(StandInPlaces.PLACES.get(0).lat,
            StandInPlaces.PLACES.get(0).lng), 10);
    Marker infoMarker;
    private View infoView;
    /** Set by AMap's setters. */
    public AMap.InfoWindowAdapter infoWindowAdapter;
    public AMap.OnMarkerClickListener markerClickListener;
    public AMap.OnInfoWindowClickListener infoWindowClickListener;

    public StandInMapLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(0xffe8e4d8);
        paint.setStyle(Paint.Style.STROKE);
    }

    public CameraPosition getCamera() {
        return camera;
    }

    /** Zoom is kept within the 2D map's levels 3 to 19. */
    public void setCamera(LatLng target, float zoom) {
        camera = new CameraPosition(target, Math.max(3, Math.min(19, zoom)));
        requestLayout();
        invalidate();
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        markers.add(marker);
        addView(marker.view, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline line = new Polyline(this, options);
        polylines.add(line);
        invalidate();
        return line;
    }

    public void clear() {
        for (Marker m : new ArrayList<Marker>(markers))
            m.remove();
        polylines.clear();
        invalidate();
    }

    /** A tap on a marker: its click listener, then the info window unless the listener consumed it. */
    void tap(Marker marker) {
        if ((markerClickListener == null || !markerClickListener.onMarkerClick(marker)) && marker.infoWindowEnabled)
            showInfoWindow(marker);
    }

    /** Opens the info window of the marker (from the adapter, else its title), or closes it for null. */
    void showInfoWindow(final Marker marker) {
        if (infoView != null)
            removeView(infoView);
        infoView = null;
        infoMarker = null;
        if (marker == null)
            return;
        View view = infoWindowAdapter == null ? null : infoWindowAdapter.getInfoWindow(marker);
        if (view == null && infoWindowAdapter != null)
            view = infoWindowAdapter.getInfoContents(marker);
        if (view == null && marker.getTitle() != null) {
            TextView text = new TextView(getContext());
            text.setText(marker.getTitle());
            text.setTextColor(Color.BLACK);
            text.setBackgroundColor(Color.WHITE);
            view = text;
        }
        if (view == null)
            return;
        if (infoWindowClickListener != null)
            view.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    infoWindowClickListener.onInfoWindowClick(marker);
                }
            });
        infoView = view;
        infoMarker = marker;
        addView(view, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    /** Screen pixel {x, y} of a point under the current camera. */
    private float[] toScreen(LatLng p) {
        double[] c = StandInPlaces.worldPixel(camera.target.latitude, camera.target.longitude, camera.zoom);
        double[] w = StandInPlaces.worldPixel(p.latitude, p.longitude, camera.zoom);
        return new float[] { (float) (w[0] - c[0] + getWidth() / 2.0), (float) (w[1] - c[1] + getHeight() / 2.0) };
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        for (Marker m : markers) {
            if (m.position == null)
                continue;
            float[] s = toScreen(m.position);
            int w = m.view.getMeasuredWidth(), h = m.view.getMeasuredHeight();
            int x = Math.round(s[0] - m.anchorU * w), y = Math.round(s[1] - m.anchorV * h);
            m.view.layout(x, y, x + w, y + h);
            if (m == infoMarker) {
                int iw = infoView.getMeasuredWidth(), ih = infoView.getMeasuredHeight();
                infoView.layout(Math.round(s[0]) - iw / 2, y - ih, Math.round(s[0]) - iw / 2 + iw, y);
            }
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        for (Polyline line : polylines) {
            Path path = new Path();
            for (int i = 0; i < line.options.points.size(); i++) {
                float[] s = toScreen(line.options.points.get(i));
                if (i == 0)
                    path.moveTo(s[0], s[1]);
                else
                    path.lineTo(s[0], s[1]);
            }
            paint.setColor(line.options.color);
            paint.setStrokeWidth(line.options.width);
            canvas.drawPath(path, paint);
        }
        super.dispatchDraw(canvas);
    }
}
