/*
 * Shows one bus line picked on an earlier screen: it reads the selected POI from the shared
 * MapManager singleton and the current user's stored location, fills the line name and first/last
 * bus times, and lists the line's stations with the one nearest the user marked. The views must
 * exist before loadBusLine runs, because it writes to the labels and the list. findNearestStation
 * sets nearestStation before the adapter is built, so the first drawing of the list already marks
 * that row. Tapping the map label or a station opens BaiduRouteNavigationActivity with code 5 and
 * a position: 0 for the map label, or the station index plus one.
 */
package com.syvovio.activity.where.search;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.syvovio.chcare.core.webapi.bean.Location;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;
import com.syvovio.activity.BaseActivity;
import com.syvovio.activity.util.CoordinateUtil;
import com.syvovio.activity.where.route.BaiduRouteNavigationActivity;
import com.syvovio.common.database.session.UserSession;
import com.syvovio.map.baidu.BaseDataAdapter;
import com.syvovio.map.baidu.MapManager;
import com.syvovio.mhome.R;

import java.util.List;

/**
 * The bus route detail activity. Show all stations involved by a given route.
 */
public class BusLineDetailActivity extends BaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener {

    private ImageView backButton;
    private TextView mapLayout;
    private TextView vehicleLabel;
    private TextView detailLabel;
    private ListView stationList;
    private StationAdapter stationAdapter;
    /**
     * Taken from the current user's session; it stays null when no location is stored there.
     */
    private Location myLocation;
    private MapManager routeManager;
    /**
     * Index of the closest station within range; -1 when none was found. The adapter compares each
     * row position with it.
     */
    private int nearestStation = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.baidu_route_bus_detail_activity);
        initViews();
        loadBusLine();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Runs the whole setup only when a POI is selected and a user location exists. Otherwise the
     * labels stay as laid out and the list gets no adapter.
     */
    private void loadBusLine() {
        routeManager = MapManager.getInstance();
        if (UserSession.CurrentFamilyCache.getCurrentUser().getMyLocationAddr() != null) {
            myLocation = UserSession.CurrentFamilyCache.getCurrentUser().getMyLocationAddr();
        }
        if ((routeManager.getSelectedPoi() != null) && (myLocation != null)) {
            vehicleLabel.setText(routeManager.getSelectedPoi().getName());
            String firstTime = routeManager.getSelectedPoi().getStartTime();
            String lastTime = routeManager.getSelectedPoi().getEndTime();
            detailLabel.setText("首班车：" + firstTime + "   末班车：" + lastTime);

            // The stored coordinate goes through CoordinateUtil.convert before any distance is
            // measured against the station points.
            findNearestStation(CoordinateUtil.convert(new LatLng(myLocation.getLat(), myLocation
                    .getLng())));
            stationAdapter = new StationAdapter(this, routeManager.getSelectedPoi().getStations());
            stationList.setAdapter(stationAdapter);
            // Scrolls the list so the nearest station is shown at the top. With no station in
            // range the list keeps its first row.
            if (nearestStation != -1) {
                stationList.setSelection(nearestStation);
            }
        }
    }

    private void initViews() {
        mapLayout = (TextView) findViewById(R.id.activity_baidumap_busroutedetail_layout_map);
        mapLayout.setOnClickListener(this);
        backButton = (ImageView) findViewById(R.id.activity_baidumap_busroutedetail_action_go_back);
        backButton.setOnClickListener(this);
        vehicleLabel = (TextView) findViewById(R.id.activity_baidumap_busroutedetail_label_vihical);
        detailLabel = (TextView) findViewById(R.id.activity_baidumap_busroutedetail_label_detail);
        stationList = (ListView) findViewById(R.id.activity_baidumap_busroutedetail_list_stations);
        stationList.setOnItemClickListener(this);
    }

    /**
     * Linear scan over the station points. The start value of 1000 means only a station closer
     * than 1000 (DistanceUtil reports meters) can win. For example, distances 1500, 800 and 300
     * give index 1 first and then index 2. Ties keep the earlier index because the test is strict.
     * The winning index is used for the station name at the same position in the adapter.
     */
    private void findNearestStation(LatLng latLng) {
        List<LatLng> wayPoints = routeManager.getSelectedPoi().getStationPoints();
        double nearestDistance = 1000;

        // Without station points, nearestStation stays -1. If an exception stops the loop, the
        // best index found so far is kept.
        if (wayPoints != null) {
            try {
                for (int i = 0; i < wayPoints.size(); i++) {
                    double distance = DistanceUtil.getDistance(latLng, wayPoints.get(i));
                    if (distance < nearestDistance) {
                        nearestStation = i;
                        nearestDistance = distance;
                        Log.e("hyn", "near" + nearestStation);
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
        Intent intent = new Intent(this, BaiduRouteNavigationActivity.class);
        // Station positions are sent shifted by one because 0 is the value the map label sends.
        // Tapping the third row (position 2) sends 3.
        intent.putExtra("position", position + 1);
        intent.putExtra("city", routeManager.getSelectedPoi().getCity());
        intent.putExtra("uid", routeManager.getSelectedPoi().getUid());
        intent.putExtra("nowloc", this.myLocation);
        intent.putExtra("code", 5);
        startActivity(intent);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.activity_baidumap_busroutedetail_layout_map:
                // With no selected POI the map label does nothing.
                if (routeManager.getSelectedPoi() == null) {
                    break;
                }
                Intent intent = new Intent(this, BaiduRouteNavigationActivity.class);
                intent.putExtra("code", 5);
                intent.putExtra("position", 0);
                intent.putExtra("nowloc", this.myLocation);
                intent.putExtra("city", routeManager.getSelectedPoi().getCity());
                intent.putExtra("uid", routeManager.getSelectedPoi().getUid());
                startActivity(intent);
                break;
            case R.id.activity_baidumap_busroutedetail_action_go_back:
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Adapter over the selected line's station names. It reads nearestStation from the activity to
     * style one row.
     */
    public class StationAdapter extends BaseDataAdapter<String> {
        private Context context;

        public StationAdapter(Context context, List<String> stations) {
            this.context = context;
            addItems(stations);
        }

        @SuppressLint("InflateParams")
        @Override
        protected View getItemView(int position, View convertView, ViewGroup parent) {
            StationViewHolder holder;
            try {
                if (convertView == null) {
                    convertView = LayoutInflater.from(context).inflate(
                            R.layout.adapter_baidumap_poibus, null);
                    holder = new StationViewHolder();
                    holder.nameView = (TextView) convertView.findViewById(R.id.poibus_station_name);
                    holder.lineView = (ImageView) convertView.findViewById(R.id.poibus_station_line);
                    holder.iconView = (ImageView) convertView.findViewById(R.id.poibus_station_icon);

                    convertView.setTag(holder);
                } else {
                    holder = (StationViewHolder) convertView.getTag();
                }

                // The last row hides its connector line, so the drawn line ends at the final
                // station.
                if (position == getCount() - 1) {
                    holder.lineView.setVisibility(View.GONE);
                } else {
                    holder.lineView.setVisibility(View.VISIBLE);
                }

                // Both branches set the text, the color and the icon. A recycled row that once
                // showed the nearest station gets plain styling back.
                if (position == nearestStation) {
                    holder.nameView.setText(getItems().get(position) + "(离我最近)");
                    holder.nameView.setTextColor(Color.rgb(237, 87, 54));
                    holder.iconView.setBackgroundResource(R.drawable.nearby_busstation);
                } else {
                    holder.nameView.setText(getItems().get(position));
                    holder.nameView.setTextColor(Color.rgb(0, 0, 0));
                    holder.iconView
                            .setBackgroundResource(com.baidu.navisdk.R.drawable.nsdk_drawable_rg_assist_honk);
                }
            } catch (Exception e) {
            }

            return convertView;
        }

        private class StationViewHolder {
            TextView nameView;
            ImageView lineView;
            ImageView iconView;
        }

        @Override
        protected void release() {
        }
    }
}
