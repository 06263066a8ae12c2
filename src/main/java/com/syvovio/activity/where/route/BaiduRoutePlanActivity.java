/*
 * Plans walking routes from the user's position to a chosen place and opens the steps of whichever
 * route is tapped. onInit reads both locations from the intent, converts them through
 * CoordinateUtil and starts a RoutePlanSearch. The answer arrives in onGetWalkingRouteResult,
 * which hands the route lines to BaiduRouteManager.getInstance() and fills the list with one text
 * per line. A tap passes only the row index and the two place names on, not the route itself. The
 * search object lives from onInit until onDestroy.
 */
package com.syvovio.activity.where.route;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.syvovio.chcare.core.webapi.bean.Location;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.route.OnGetRoutePlanResultListener;
import com.baidu.mapapi.search.route.PlanNode;
import com.baidu.mapapi.search.route.RoutePlanSearch;
import com.baidu.mapapi.search.route.WalkingRouteLine;
import com.baidu.mapapi.search.route.WalkingRoutePlanOption;
import com.baidu.mapapi.search.route.WalkingRouteResult;
import com.syvovio.activity.BaseActivity;
import com.syvovio.activity.util.CoordinateUtil;
import com.syvovio.map.baidu.BaiduRouteManager;
import com.syvovio.mhome.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 路线规划：从我的位置（myloc）步行到目标（poiname、poiloc）的路线，每条显示距离、时间和打车费；
 * 点一条看它的步骤
 */
public class BaiduRoutePlanActivity extends BaseActivity implements OnGetRoutePlanResultListener,
		AdapterView.OnItemClickListener, View.OnClickListener {

	private String poiName;
	/**
	 * Defaults to 2 when the intent has no "type" extra; it is only passed on to the detail
	 * screen.
	 */
	private int routeType;
	private RoutePlanSearch routeSearch;
	/**
	 * Backing list of adapter; row i describes route line i of the last result.
	 */
	private final List<String> routes = new ArrayList<String>();
	private ArrayAdapter<String> adapter;

	@Override
	protected void onInit(Bundle savedInstanceState) {
		super.onInit(savedInstanceState);
		Intent intent = getIntent();
		poiName = intent.getStringExtra("poiname");
		routeType = intent.getIntExtra("type", 2);
		Location to = (Location) intent.getSerializableExtra("poiloc");
		Location from = (Location) intent.getSerializableExtra("myloc");

		findViewById(R.id.baidu_route_plan_back).setOnClickListener(this);
		((TextView) findViewById(R.id.baidu_route_plan_label_title)).setText(getString(R.string.baidu_route_plan_from_to, poiName));
		ListView list = (ListView) findViewById(R.id.baidu_route_plan_list_routes);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, routes);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);

		// Without both locations no search starts and routeSearch stays null, which is why
		// onDestroy checks it.
		if (from == null || to == null) {
			showToast(R.string.baidu_route_plan_no_location);
			return;
		}
		// 高德坐标纠偏为百度坐标后再搜索
		routeSearch = RoutePlanSearch.newInstance();
		routeSearch.setOnGetRoutePlanResultListener(this);
		routeSearch.walkingSearch(new WalkingRoutePlanOption().from(toNode(from)).to(toNode(to)));
		// The dialog is closed again when the walking result arrives.
		showLoadingDialog();
	}

	private static PlanNode toNode(Location location) {
		return PlanNode.withLocation(CoordinateUtil.convert(new LatLng(location.getLat(), location.getLng())));
	}

	@Override
	public void onGetWalkingRouteResult(WalkingRouteResult result) {
		dismissLoadingDialog();
		List<WalkingRouteLine> lines = result.getRouteLines();
		// A null list means no route was found, and the rows already shown are left as they were.
		if (lines == null) {
			showToast(R.string.baidu_route_plan_none);
			return;
		}
		BaiduRouteManager.getInstance().setRouteLines(lines);
		// Rows are added in the same order as lines, so a row's position is its index in the lines
		// stored just above.
		routes.clear();
		for (WalkingRouteLine line : lines) {
			// For a 3500 m, 1500 s line this gives "3.5公里 25分钟" and a fare of 8 + 2 × 2 = 12; the
			// arguments mean 2000 m included in a base of 8, then 2 per started kilometre.
			routes.add(getString(R.string.baidu_route_plan_line,
					formatDistanceTime(line.getDistance(), line.getDuration()).replace("|", " ").trim(),
					calculateTaxiFare(line.getDistance(), 2000, 8, 2)));
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(this, BaiduRouteWalkDetailActivity.class);
		intent.putExtra("routeType", routeType);
		// The row index, which matches the line's index in the list given to BaiduRouteManager.
		intent.putExtra("routeId", position);
		intent.putExtra("nameFrom", getString(R.string.baidu_route_my_location));
		intent.putExtra("nameTo", poiName);
		startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		// Only the back view has this listener, so any click closes the screen.
		finish();
	}

	@Override
	protected void onDestroy() {
		if (routeSearch != null) {
			routeSearch.destroy();
		}
		super.onDestroy();
	}

	/**
	 * "|距离|时间"：距离不足 1 公里以米计，否则以公里计（一位小数）；时间不足 1 小时以分钟计
	 */
	public static String formatDistanceTime(int distance, int duration) {
		// Locale.US keeps a dot as the decimal mark: 999 gives "999米", 1500 gives "1.5公里".
		String length = distance < 1000 ? distance + "米" : String.format(Locale.US, "%.1f公里", distance / 1000.0);
		// Seconds are rounded up to whole minutes and never fall below 1: 0 s gives 1分钟, 61 s
		// gives 2分钟, 3720 s gives 62 minutes, shown as 1小时2分钟.
		int minutes = Math.max(1, (duration + 59) / 60);
		String time = minutes < 60 ? minutes + "分钟"
				: minutes / 60 + "小时" + (minutes % 60 == 0 ? "" : minutes % 60 + "分钟");
		return "|" + length + "|" + time;
	}

	/**
	 * 打车费（元）：起步 baseDistance 米内 basePrice 元，超出部分每公里 pricePerKm 元，不足一公里按一公里
	 */
	public static int calculateTaxiFare(int distance, int baseDistance, int basePrice, int pricePerKm) {
		// Up to and including baseDistance only basePrice is charged.
		if (distance <= baseDistance) {
			return basePrice;
		}
		// Adding 999 before the integer division rounds the extra metres up: with a 2000 m base,
		// both 2001 m and 3000 m count as 1 extra km.
		return basePrice + (distance - baseDistance + 999) / 1000 * pricePerKm;
	}
}
