/*
 * Shows the stops of one bus line, with its name and first and last bus times, and highlights the
 * stop nearest a start location. The line and start location come from the launching intent, and
 * the start falls back to the current user's saved location. findNearestStation sets
 * nearestStationIndex before the adapter is built, and the adapter reads that index for every row.
 * Tapping a stop or the map button opens GaodeBusRouteActivity with the line and start; a tapped
 * stop is also sent along.
 */
package com.syvovio.activity.where.route;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.syvovio.chcare.core.webapi.bean.Location;

import com.amap.api.maps2d.AMapUtils;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.services.busline.BusLineItem;
import com.amap.api.services.busline.BusStationItem;
import com.amap.api.services.core.LatLonPoint;
import com.syvovio.activity.DataLoadingActivity;
import com.syvovio.activity.util.ToastUtil;
import com.syvovio.common.database.session.UserSession.CurrentFamilyCache;
import com.syvovio.mhome.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BusLineDetailActivity extends DataLoadingActivity implements
        View.OnClickListener, AdapterView.OnItemClickListener {

    private ImageView backButton;
    private TextView mapButton;
    private TextView vehicleLabel, detailLabel;
    private ListView stationList;
    private BusStationAdapter stationAdapter;
    private Location startLocation;
    private BusLineItem busLine;
    /**
     * -1 means no stop was close enough. findNearestStation overwrites it, and getView compares
     * each row position against it.
     */
    private int nearestStationIndex = -1;

    @Override
    protected void onCreate(Bundle arg0) {
        super.onCreate(arg0);
        setContentView(R.layout.baidu_route_bus_detail_activity);
        // Views must be bound before loadBusLine, which writes into the labels and the list.
        bindViews();
        loadBusLine();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void loadBusLine() {
        Intent intent = getIntent();
        startLocation = (Location) intent.getSerializableExtra("start_location");
        busLine = intent.getParcelableExtra("chosen_busline");
        if (startLocation == null)
            // 未传入，则使用当前位置信息
            startLocation = CurrentFamilyCache.getCurrentUser().getMyLocationAddr();
        // On missing data the toast shows and the screen stays up with empty labels and no
        // adapter; the activity is not finished.
        if (busLine == null || startLocation == null) {
            ToastUtil.show("获取公交信息出错，请重试");
            return;
        }
        String name = busLine.getBusLineName();
        Date start = busLine.getFirstBusTime(), end = busLine
                .getLastBusTime();
        // "HH" is the 24-hour field, so 18:30 shows as 18:30. If either time is missing, only the
        // bare labels show.
        String time = start != null && end != null ? ("首班车："
                + DateFormat.format("HH:mm", start) + "末班车：" + DateFormat
                .format("HH:mm", end)) : "首班车：末班车：";
        vehicleLabel.setText(name);
        detailLabel.setText(time);
        LatLng loc = new LatLng(startLocation.getLat(), startLocation.getLng());
        // Runs before the adapter is created, so the first rendering of the rows already knows
        // which one to highlight.
        findNearestStation(loc);
        stationAdapter = new BusStationAdapter(this, busLine.getBusStations());
        stationList.setAdapter(stationAdapter);
        // Scrolls the list to the nearest stop; for example, index 7 brings the eighth row into
        // view.
        if (nearestStationIndex != -1)
            stationList.setSelection(nearestStationIndex);
    }

    private void bindViews() {
        mapButton = (TextView) this
                .findViewById(R.id.activity_baidumap_busroutedetail_layout_map);
        mapButton.setOnClickListener(this);
        backButton = (ImageView) this
                .findViewById(R.id.activity_baidumap_busroutedetail_action_go_back);
        backButton.setOnClickListener(this);
        vehicleLabel = (TextView) this
                .findViewById(R.id.activity_baidumap_busroutedetail_label_vihical);
        detailLabel = (TextView) this
                .findViewById(R.id.activity_baidumap_busroutedetail_label_detail);
        stationList = (ListView) this
                .findViewById(R.id.activity_baidumap_busroutedetail_list_stations);
        stationList.setOnItemClickListener(this);
    }

    /**
     * Lists the line's stops from its own copy of the list. It draws a connector line under every
     * row except the last, and a highlighted name and icon for the nearest stop.
     */
    public class BusStationAdapter extends BaseAdapter {
        private List<BusStationItem> stations = new ArrayList<BusStationItem>();
        private Context context;
        /**
         * One holder field is shared across calls. Each getView call reassigns it, either from a
         * recycled view's tag or from a newly built holder, before using it.
         */
        private ViewHolder holder;

        public BusStationAdapter(Context context, List<BusStationItem> stations) {
            this.context = context;
            this.stations.addAll(stations);
        }

        @Override
        public int getCount() {
            return stations == null ? 0 : stations.size();
        }

        @Override
        public Object getItem(int position) {
            return getStation(position);
        }

        public BusStationItem getStation(int position) {
            return stations.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            try {
                // Recycled rows carry their ViewHolder as the tag, so the child views are looked
                // up only when a row is first inflated.
                if (view != null) {
                    holder = (ViewHolder) view.getTag();
                } else {
                    view = LayoutInflater.from(context).inflate(
                            R.layout.adapter_baidumap_poibus, null);
                    holder = new ViewHolder();
                    holder.stationNameView = (TextView) view.findViewById(R.id.poibus_station_name);
                    holder.lineImage = (ImageView) view.findViewById(R.id.poibus_station_line);
                    holder.iconImage = (ImageView) view.findViewById(R.id.poibus_station_icon);
                    view.setTag(holder);
                }
                // The last stop has no connector line. Every other row sets it back to visible,
                // because a recycled row may have hidden it.
                if (position == this.getCount() - 1)
                    holder.lineImage.setVisibility(View.GONE);
                else
                    holder.lineImage.setVisibility(View.VISIBLE);
                // Example: with nearestStationIndex 3, row 3 gets the "(离我最近)" suffix, orange-red
                // text and the nearby icon. Every other row is reset to black text and the blue
                // icon, which matters for recycled rows.
                if (position == nearestStationIndex) {
                    holder.stationNameView.setText(stations.get(position).getBusStationName() + "(离我最近)");
                    holder.stationNameView.setTextColor(Color.rgb(237, 87, 54));
                    // 离我最近的站点高亮
                    holder.iconImage.setBackgroundResource(R.drawable.nearby_busstation);
                } else {
                    holder.stationNameView.setText(stations.get(position).getBusStationName());
                    holder.stationNameView.setTextColor(Color.rgb(0, 0, 0));
                    holder.iconImage.setBackgroundResource(R.drawable.blue_station);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            
            return view;
        }

        private class ViewHolder {
            TextView stationNameView;
            ImageView iconImage, lineImage;
        }

    }

    /**
     * Scans each stop and keeps the index of any stop strictly closer than the best distance so
     * far. Example: stop distances of 1500, 800 and 900 m leave index 1 with a best of 800.
     */
    private void findNearestStation(LatLng location) {
        // Without a station within 1000 m nearestStationIndex keeps -1 and no row is highlighted.
        List<BusStationItem> lineList = busLine.getBusStations();
        double distance = 1000.0;
        if (lineList != null) {
            try {
                for (int i = 0; i < lineList.size(); i++) {
                    LatLonPoint point = lineList.get(i).getLatLonPoint();
                    // calculateLineDistance measures straight-line metres between two LatLngs, so
                    // each stop's LatLonPoint is converted first.
                    float stationDistance = AMapUtils.calculateLineDistance(
                            location,
                            new LatLng(point.getLatitude(), point.getLongitude()));
                    // 最近站点的判定规则
                    if (stationDistance < distance) {
                        nearestStationIndex = i;
                        Log.e("dev", "near" + nearestStationIndex);
                        // Lowering the bound means a later stop replaces the choice only when it
                        // is strictly closer; a tie keeps the earlier stop.
                        distance = stationDistance;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int position,
                            long id) {
        // The clicked stop travels as chosen_station. The map button below sends the same line and
        // start extras without it.
        BusStationItem item = (BusStationItem) arg0.getItemAtPosition(position);
        Intent intent = new Intent(this, GaodeBusRouteActivity.class);
        intent.putExtra("busline_item", busLine);
        intent.putExtra("start_location", startLocation);
        intent.putExtra("chosen_station", item);
        startActivity(intent);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.activity_baidumap_busroutedetail_layout_map: {
                Intent intent = new Intent(this, GaodeBusRouteActivity.class);
                intent.putExtra("busline_item", busLine);
                intent.putExtra("start_location", startLocation);
                startActivity(intent);
                break;
            }
            case R.id.activity_baidumap_busroutedetail_action_go_back:
                finish();
                break;
            default:
                break;
        }
    }

}
