/*
 * Shows the steps of one walking route as a list. onCreate inflates the layout, wires the widgets,
 * then reads the route type, route index and endpoint names from the launching Intent. For type 2
 * it takes the line at that index from the shared BaiduRouteManager and turns it into start, step
 * and end rows for the adapter, filling the distance/time and taxi-fare labels as it goes. The
 * navigation image and label both open the navigation screen with the same route type and index.
 */
package com.syvovio.activity.where.route;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.search.route.WalkingRouteLine;
import com.syvovio.activity.BaseActivity;
import com.syvovio.map.baidu.BaiduRouteManager;
import com.syvovio.mhome.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 百度地图步行路线详情页面
 *
 */
public class BaiduRouteWalkDetailActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * 控件
	 */
	private ImageView backView;
	private ImageView mapView;
	private ImageView navView;
	private TextView mapLabel;
	private TextView navLabel;
	private ListView stationList;
	private TextView vehicleLabel;
	private TextView detailLabel;
	/**
	 * 路线管理器
	 */
	private BaiduRouteManager routeManager;

	/**
	 * 路线适配器
	 */
	private BaiduRouteViewActivity.StepAdapter adapter;

	/**
	 * 路线类型 2:步行路线
	 */
	private int routeType = 2;

	/**
	 * 路线id
	 */
	private int routeId = 0;
	/**
	 * 起点名
	 */
	private String nameFrom = "";
	/**
	 * 终点名
	 */
	private String nameTo = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.baidu_route_walk_detail_activity);
		// Views must be bound before initData runs, because initData sets the list adapter and
		// buildItems writes to vehicleLabel and detailLabel.
		initViews();
		initData();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 返回按钮单击事件
			case R.id.activity_baidumap_routedetail_action_go_back:
				finish();
				break;
			case R.id.activity_baidumap_routedetail_img_navigation:
				startNavigation();
				break;
			case R.id.activity_baidumap_routedetail_label_navigation:
				startNavigation();
				break;
			default:
				break;
		}
	}

	/**
	 * 重写物理返回键方法
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				finish();
				break;
			default:
				break;
		}
		// Even after finish() the key event is still passed to the base class, and its return
		// value is what this method returns.
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 初始化视图
	 */
	private void initViews() {
		backView = (ImageView) findViewById(R.id.activity_baidumap_routedetail_action_go_back);
		backView.setOnClickListener(this);
		mapView = (ImageView) findViewById(R.id.activity_baidumap_routedetail_img_map);
		mapView.setOnClickListener(this);
		navView = (ImageView) findViewById(R.id.activity_baidumap_routedetail_img_navigation);
		navView.setOnClickListener(this);
		mapLabel = (TextView) findViewById(R.id.activity_baidumap_routedetail_label_map);
		mapLabel.setOnClickListener(this);
		navLabel = (TextView) findViewById(R.id.activity_baidumap_routedetail_label_navigation);
		navLabel.setOnClickListener(this);
		vehicleLabel = (TextView) findViewById(R.id.activity_baidumap_routedetail_label_vihical);
		detailLabel = (TextView) findViewById(R.id.activity_baidumap_routedetail_label_detail);
		stationList = (ListView) findViewById(R.id.activity_baidumap_routedetail_list_stations);
	}

	/**
	 * 初始化数据
	 */
	private void initData() {
		routeManager = BaiduRouteManager.getInstance();
		Intent i = getIntent();
		// Missing extras fall back to type 2 and index 0, while missing names become null and end
		// up as the start and end row text.
		routeType = i.getIntExtra("routeType", 2);
		routeId = i.getIntExtra("routeId", 0);
		nameFrom = i.getStringExtra("nameFrom");
		nameTo = i.getStringExtra("nameTo");

		switch (routeType) {
			case 2: // 步行路线
				// The list must be non-empty and routeId must be a valid index into it; the
				// element is cast to WalkingRouteLine, so a line of another type would throw
				// ClassCastException.
				if (routeManager.getRouteLines() != null && !(routeManager.getRouteLines().size() == 0)) {
					adapter = new BaiduRouteViewActivity.StepAdapter(this,
							buildItems((WalkingRouteLine) routeManager.getRouteLines().get(routeId)));
					stationList.setAdapter(adapter);
				}
				break;
			default:
				break;
		}
	}

	/**
	 * 把步行路线转换为列表项：起点、各步骤、终点
	 */
	private List<BaiduRouteViewActivity.StepItem> buildItems(WalkingRouteLine route) {
		List<BaiduRouteViewActivity.StepItem> list = new ArrayList<BaiduRouteViewActivity.StepItem>();
		if (route != null) {
			String distance_time = BaiduRoutePlanActivity.formatDistanceTime(route.getDistance(), route.getDuration())
					.replace("|", " ");
			// The formatted distance/time text has each '|' turned into a space and its first
			// character dropped before it is shown.
			vehicleLabel.setText(distance_time.substring(1, distance_time.length()));
			detailLabel.setText("打车约" + String.valueOf(BaiduRoutePlanActivity.calculateTaxiFare(
					route.getDistance(), 2000, 8, 2)) + "元");

			BaiduRouteViewActivity.StepItem item = new BaiduRouteViewActivity.StepItem();
			item.setType(BaiduRouteViewActivity.getStepType("起点"));
			item.setSubText("");
			item.setText(nameFrom);
			// Reading step 0 requires the route to have at least one step; otherwise get(0)
			// throws.
			item.setNode(((WalkingRouteLine.WalkingStep) route.getAllStep().get(0)).getEntrance());
			list.add(item);
			for (int i = 0; i < route.getAllStep().size(); i++) {

				WalkingRouteLine.WalkingStep step = route.getAllStep().get(i);
				item = new BaiduRouteViewActivity.StepItem();
				// A step's icon type comes from the first two characters of its exit instructions,
				// trimmed; an instruction shorter than two characters makes substring throw.
				item.setType(BaiduRouteViewActivity.getStepType(step.getExitInstructions().substring(0, 2).trim()));
				item.setText(step.getInstructions());
				list.add(item);
			}
			item = new BaiduRouteViewActivity.StepItem();
			item.setType(BaiduRouteViewActivity.getStepType("终点"));
			item.setSubText("");
			item.setText(nameTo);
			item.setNode(((WalkingRouteLine.WalkingStep) route.getAllStep().get(0)).getEntrance());
			list.add(item);
		}

		return list;
	}

	/**
	 * Forwards this screen's route type and index, plus a fixed code of 2, to the navigation
	 * screen.
	 */
	private void startNavigation() {
		Intent i = new Intent(this, BaiduRouteNavigationActivity.class);
		i.putExtra("routeType", routeType);
		i.putExtra("routeId", routeId);
		i.putExtra("code", 2);
		startActivity(i);
	}

}
