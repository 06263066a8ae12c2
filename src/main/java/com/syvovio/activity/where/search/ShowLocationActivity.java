/*
 * Shows a place on a map and lets the user replace it by searching; the chosen place goes back to
 * the caller. On start it uses the location passed in, marking it and showing its address. Failing
 * that, it centers on the user's stored location. Failing that too, it requests one location fix,
 * which centers the map and stops. The search button opens BaiduSearchActivity with request code
 * 1, and its result replaces the shared location field and the marker. OK returns that field as
 * the "location" extra with RESULT_OK, and the field is null when no place was passed in or
 * chosen.
 */
package com.syvovio.activity.where.search;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.syvovio.chcare.core.webapi.bean.Location;

import com.amap.api.location.AMapLocation;
import com.baidu.mapapi.model.LatLng;
import com.syvovio.activity.util.CoordinateUtil;
import com.syvovio.activity.where.route.BaiduSearchActivity;
import com.syvovio.common.database.session.UserSession;
import com.syvovio.map.baidu.BaseMapActivity;
import com.syvovio.map.baidu.CityLocationCallback;
import com.syvovio.mhome.R;

import java.io.Serializable;

/**
 * Shows a location on the map and lets the user search for another one to return.
 */
public class ShowLocationActivity extends BaseMapActivity implements View.OnClickListener {

    private LinearLayout addressLayout;
    private TextView addressLabel;
    private TextView detailAddressLabel;

    private ImageView backButton;
    private ImageView searchButton;
    private Button okButton;

    private LocationListener locationListener;

    /**
     * The place that OK returns. Only the intent extra and a search result set it; centering on
     * the user's position does not.
     */
    private Location location;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initViews();
        loadLocation();
    }

    @Override
    protected void onDestroy() {
        // The listener exists only when loadLocation fell back to a location fix.
        if (locationListener != null) {
            locationListener.stopLocation();
        }
        super.onDestroy();
    }
    
    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 1, the search started from onClick, is handled.
        switch (requestCode) {
            case 1:
                handleSearchResult(resultCode, data);
                break;
            default:
                break;
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.show_location_activity;
    }

    @Override
    protected int getMapViewId() {
        return R.id.family_location_activity_baidumapview;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.family_location_activity_img_goback:
                finish();
                break;
            case R.id.family_location_activity_img_search:
                Intent intent = new Intent(getApplicationContext(), BaiduSearchActivity.class);
                intent.putExtra("location", this.location);
                intent.putExtra("isCity", true);
                startActivityForResult(intent, 1);
                break;
            case R.id.family_location_activity_action_ok:
                Intent result = new Intent();
                result.putExtra("location", this.location);
                setResult(RESULT_OK, result);
                finish();
                break;
            default:
                break;
        }
    }

    private void initViews() {
        // The map is set up here, before loadLocation makes any map call.
        mapController.setup();

        addressLayout = (LinearLayout) findViewById(R.id.location_info);
        addressLabel = (TextView) findViewById(R.id.family_location_activity_label_address);
        detailAddressLabel = (TextView) findViewById(R.id.family_location_activity_label_detailaddress);
        backButton = (ImageView) findViewById(R.id.family_location_activity_img_goback);
        backButton.setOnClickListener(this);
        searchButton = (ImageView) findViewById(R.id.family_location_activity_img_search);
        searchButton.setOnClickListener(this);
        okButton = (Button) findViewById(R.id.family_location_activity_action_ok);
        okButton.setOnClickListener(this);
    }

    private void loadLocation() {
        location = (Location) getIntent().getSerializableExtra("location");
        // 如果之前已经设置过当前位置，直接使用之前的位置
        if (location != null) {
            showAddress(location.getAddr());
            // 在地图上展示当前位置
            mapController.centerOnLocation(location, 16);
            mapController.addLocationMarker(location, R.drawable.location_blue_50x74);
        }
        // 否则：
        // 使用My Location;
        else if ((UserSession.CurrentFamilyCache.getCurrentUser().getMyLocationAddr() != null) && (location == null)) {
            Location myLocation = UserSession.CurrentFamilyCache.getCurrentUser().getMyLocationAddr();
            LatLng centerPosition = CoordinateUtil.convert(new LatLng(myLocation.getLat(), myLocation
                    .getLng()));
            // Centers on the user without a marker or an address, and leaves location null.
            mapController.centerOnPoint(centerPosition, 16);
            // 如果My Location也为空
        } else {
            // 则进行一次定位
            this.locationListener = new LocationListener(this);
            this.locationListener.startLocation();
        }
    }

    private void handleSearchResult(int resultCode, Intent data) {
        // Canceled results, and results without a location, leave the current place and marker as
        // they are.
        if (resultCode == RESULT_OK) {
            if (data != null) {
                Serializable loc = data.getSerializableExtra("location");
                if (loc != null) {
                    location = (Location) loc;
                    showAddress(location.getAddr());

                    // Removes the earlier marker before the new place is drawn.
                    mapController.clearOverlays();
                    mapController.addLocationMarker(location, R.drawable.location_blue_50x74);
                    mapController.addLocationMarker(location, R.drawable.location_blue_50x74);
                    mapController.centerOnLocation(location, 16);
                }
            }
        }
    }

    private void showAddress(String address) {
        addressLayout.setVisibility(View.VISIBLE);
        // The title text is fixed; only the detail line changes with the address.
        addressLabel.setText("我的家");
        detailAddressLabel.setText(address);
    }

    private class LocationListener extends CityLocationCallback {

        public LocationListener(Context context) {
            super(context);
        }

        /**
         * Only centers the map on the first fix and then stops. It does not set the activity's
         * location, so OK still returns the earlier value.
         */
        @Override
        protected void onLocationResult(AMapLocation location) {
            LatLng centerPoint = CoordinateUtil.convert(new LatLng(location.getLatitude(), location
                    .getLongitude()));
            mapController.centerOnPoint(centerPoint, 16);
            this.stopLocation();
        }
    }
}
