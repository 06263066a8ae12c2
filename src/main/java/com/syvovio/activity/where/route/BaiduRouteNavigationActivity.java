/*
 * Displays one of three kinds of map result chosen by the intent's code, after placing a marker
 * for the user's location when one is given. Walking routes and places come from the route and map
 * manager singletons, which must already hold search results. Bus lines are searched here, and
 * onGetBusLineResult draws the stations when the answer arrives. Any other code draws nothing
 * more.
 */
package com.syvovio.activity.where.route;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.syvovio.chcare.core.webapi.bean.Location;

import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.busline.BusLineResult;
import com.baidu.mapapi.search.busline.BusLineSearch;
import com.baidu.mapapi.search.busline.BusLineSearchOption;
import com.baidu.mapapi.search.busline.OnGetBusLineSearchResultListener;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.route.WalkingRouteLine;
import com.syvovio.activity.util.CoordinateUtil;
import com.syvovio.map.baidu.BaiduRouteManager;
import com.syvovio.map.baidu.BaseMapActivity;
import com.syvovio.map.baidu.MapManager;
import com.syvovio.map.baidu.PoiItem;
import com.syvovio.mhome.R;

import java.util.List;

/**
 * 在地图上显示：code 2 规划好的第 routeId 条步行路线；code 3 搜索到的地点，移到第 poiId 个；
 * code 5 公交线路（city、uid）的各站，移到第 position 站（从 1 起，0 为整条线路）。nowloc 为我的位置（高德坐标）
 */
public class BaiduRouteNavigationActivity extends BaseMapActivity implements View.OnClickListener,
		OnGetBusLineSearchResultListener {

	private TextView titleView;
	private BusLineSearch busLineSearch;
	/**
	 * 1-based station to highlight, kept for the asynchronous bus line result.
	 */
	private int position;

	@Override
	protected void onInit(Bundle savedInstanceState) {
		super.onInit(savedInstanceState);
		findViewById(R.id.btn_detail_back).setOnClickListener(this);
		titleView = (TextView) findViewById(R.id.title_search_detail);
		Intent intent = getIntent();
		Location now = (Location) intent.getSerializableExtra("nowloc");
		if (now != null) {
			// nowloc is converted with CoordinateUtil before its marker goes on the Baidu map.
			mapController.addMarker(CoordinateUtil.convert(new LatLng(now.getLat(), now.getLng())),
					BitmapDescriptorFactory.fromResource(com.baidu.navisdk.R.drawable.nsdk_drawable_rg_ic_locate_loading));
		}
		switch (intent.getIntExtra("code", 0)) {
			case 2:
				showWalkingRoute(intent.getIntExtra("routeId", 0));
				break;
			case 3:
				showPois(intent.getIntExtra("poiId", 0));
				break;
			case 5:
				position = intent.getIntExtra("position", 0);
				// Kept so onDestroy can release the search.
				busLineSearch = BusLineSearch.newInstance();
				busLineSearch.setOnGetBusLineSearchResultListener(this);
				busLineSearch.searchBusLine(new BusLineSearchOption().city(intent.getStringExtra("city"))
						.uid(intent.getStringExtra("uid")));
				break;
			default:
				break;
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.baidu_route_navigation_activity;
	}

	@Override
	protected int getMapViewId() {
		return R.id.baidu_route_navigation_baidumapview;
	}

	/**
	 * 每步的起点一个标记，最后加上终点
	 */
	private void showWalkingRoute(int routeId) {
		List<WalkingRouteLine> lines = BaiduRouteManager.getInstance().getRouteLines();
		// An out-of-range routeId draws nothing; the route needs at least one step, since the
		// first step's entrance and the last step's exit are read.
		if (lines == null || routeId < 0 || routeId >= lines.size()) {
			return;
		}
		titleView.setText(R.string.baidu_route_plan_title);
		List<WalkingRouteLine.WalkingStep> steps = lines.get(routeId).getAllStep();
		for (int i = 0; i < steps.size(); i++) {
			// Index 0 gets the start icon; every later step gets the straight icon.
			mapController.addMarker(steps.get(i).getEntrance().getLocation(), BitmapDescriptorFactory
					.fromResource(i == 0 ? R.drawable.route_start : R.drawable.route_straight));
		}
		LatLng end = steps.get(steps.size() - 1).getExit().getLocation();
		mapController.addMarker(end, BitmapDescriptorFactory.fromResource(R.drawable.route_end));
		mapController.centerOnPoint(steps.get(0).getEntrance().getLocation(), 16);
	}

	private void showPois(int poiId) {
		List<PoiItem> pois = MapManager.getInstance().getPoiList();
		if (pois == null || pois.isEmpty()) {
			return;
		}
		for (PoiItem poi : pois) {
			mapController.addMarker(poi.getLocation(), BitmapDescriptorFactory.fromResource(R.drawable.location_blue_50x74));
		}
		// An out-of-range poiId falls back to the first place, e.g. poiId 7 with 5 results selects
		// index 0.
		PoiItem selected = pois.get(poiId >= 0 && poiId < pois.size() ? poiId : 0);
		titleView.setText(selected.getName());
		mapController.centerOnPoint(selected.getLocation(), 16);
	}

	@Override
	public void onGetBusLineResult(BusLineResult result) {
		// The error test short-circuits, so stations are read only from an error-free result.
		if (result.error != SearchResult.ERRORNO.NO_ERROR || result.getStations().isEmpty()) {
			showToast(R.string.activity_baidu_search_nopoifound);
			return;
		}
		titleView.setText(result.getBusLineName());
		List<BusLineResult.BusStation> stations = result.getStations();
		for (int i = 0; i < stations.size(); i++) {
			// Station i is highlighted when it equals position - 1, so position 0 highlights none.
			mapController.addMarker(stations.get(i).getLocation(), BitmapDescriptorFactory.fromResource(i == position - 1
					? R.drawable.nearby_busstation : com.baidu.navisdk.R.drawable.nsdk_drawable_rg_assist_honk));
		}
		// Position 3 centers on index 2 at zoom 16; position 0, or one past the list, centers on
		// the first station at zoom 13.
		if (position > 0 && position <= stations.size()) {
			mapController.centerOnPoint(stations.get(position - 1).getLocation(), 16);
		} else {
			mapController.centerOnPoint(stations.get(0).getLocation(), 13);
		}
	}

	@Override
	public void onClick(View v) {
		finish();
	}

	@Override
	protected void onDestroy() {
		if (busLineSearch != null) {
			// Only set for code 5; released before super.onDestroy.
			busLineSearch.destroy();
		}
		super.onDestroy();
	}
}
