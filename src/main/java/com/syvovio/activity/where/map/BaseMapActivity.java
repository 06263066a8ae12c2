/*
 * Base class for map screens. Subclasses supply the layout, the map view id, the info-window
 * adapter and the marker click listener, and this class wires them into the AMap instance. It also
 * forwards lifecycle calls to the MapView and creates a MarkerHelper during onInit. The camera
 * target and zoom stored by onSaveInstanceState are read back in onInit and applied on the next
 * onResume.
 */
package com.syvovio.activity.where.map;

import android.os.Bundle;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.LatLng;
import com.syvovio.activity.DataLoadingActivity;

public abstract class BaseMapActivity extends DataLoadingActivity {
    protected MapView mapView;
    private LatLng target;
    private float zoom;
    protected AMap aMap;
    protected MarkerHelper markerManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onInit(Bundle nullBundle) {
        super.onInit(nullBundle);
        setContentView(getLayoutId());
        mapView = (MapView) findViewById(getMapViewId());
        // The MapView's own lifecycle starts here, before initMap reads its map. The same bundle
        // feeds it and the camera restore below.
        mapView.onCreate(nullBundle);
        initMap();
        if (nullBundle != null) {
            System.out.println("onAfterOnCreate savedInstanceState==>");
            zoom = nullBundle.getFloat("zoom");
            target = nullBundle.getParcelable("target");
        }
    }

    private void initMap() {
        aMap = mapView.getMap();
        markerManager = new MarkerHelper(aMap);
        // Both abstract getters are called during onInit, so a subclass must be able to return its
        // adapter and listener by then.
        aMap.setInfoWindowAdapter(getInfoWindowAdapter());
        aMap.setOnMarkerClickListener(getMarkerClickListener());
    }

    protected abstract int getLayoutId();

    protected abstract int getMapViewId();

    protected abstract AMap.InfoWindowAdapter getInfoWindowAdapter();

    protected abstract AMap.OnMarkerClickListener getMarkerClickListener();

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
        // The camera is restored only when a target was saved and the zoom is at least 3. On a
        // fresh start target is null and the map keeps its default camera.
        if(target!=null&&zoom>=3){
            aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(target, zoom));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        mapView.onSaveInstanceState(outState);
        // Target and zoom come from the live camera, so the same view comes back after the
        // activity is recreated.
        LatLng target = aMap.getCameraPosition().target;
        outState.putFloat("zoom", aMap.getCameraPosition().zoom);
        outState.putParcelable("target", target);
        super.onSaveInstanceState(outState);
    }
}
