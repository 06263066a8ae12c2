/*
 * Lets the user pick a place and returns it to the caller as a Location extra. In city mode, typed
 * keywords run a paged POI search in the current city, and the next page loads when the list is
 * scrolled to its footer. Otherwise the user's cached or freshly located position is
 * reverse-geocoded, and the list shows a '不显示' row followed by the resolved address and nearby
 * POIs. The three callback inner classes write into the shared poiList, pageNum, latLng and city
 * fields, and the adapter reads poiList and isCity directly, so notifyDataSetChanged is enough
 * after each result. Any text edit switches the screen into city mode.
 */
package com.syvovio.activity.where.route;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.syvovio.chcare.core.webapi.bean.Location;

import com.amap.api.location.AMapLocation;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.baidu.mapapi.search.poi.PoiDetailResult;
import com.baidu.mapapi.search.poi.PoiResult;
import com.syvovio.activity.BaseActivity;
import com.syvovio.map.baidu.CityLocationCallback;
import com.syvovio.map.baidu.GeoCodeHelper;
import com.syvovio.map.baidu.PoiSearchHelper;
import com.syvovio.mhome.R;
import com.syvovio.activity.util.CoordinateUtil;
import com.syvovio.activity.util.ToastUtil;
import com.syvovio.common.database.session.UserSession;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 百度地图搜索界面
 *
 */
public class BaiduSearchActivity extends BaseActivity implements View.OnClickListener, AbsListView.OnScrollListener,
		AdapterView.OnItemClickListener {

	/**
	 * 控件
	 */
	private Button backButton;
	private ImageView searchIcon;
	private EditText inputEdit;
	private ImageView searchImage;
	private ImageView clearImage;
	private ListView poiListView;
	private View footerView;
	/**
	 * 定位回调
	 */
	private LocationCallback locationCallback;
	/**
	 * POI搜索回调
	 */
	private PoiSearchCallback poiSearchCallback;
	/**
	 * GeoCode搜索回调
	 */
	private GeoCodeCallback geoCodeCallback;
	/**
	 * 传入的或自己的位置
	 */
	private Location location;
	/**
	 * 城市
	 */
	private String city = "北京";
	/**
	 * 当前位置坐标
	 */
	private LatLng latLng;

	/**
	 * 当前界面中POI的集合
	 */
	private List<PoiInfo> poiList = new ArrayList<PoiInfo>();

	/**
	 * 适配器
	 */
	private PoiAdapter adapter;

	/**
	 * 页码
	 */
	private int pageNum = 0;
	/**
	 * 上一次输入关键字的时间
	 */
	private long lastInputTime = 0L;
	/**
	 * 最后一个可见项之后的位置
	 */
	private int lastVisibleItem;

	/**
	 * 是否在搜索城市，否::搜索兴趣点
	 */
	private boolean isCity = true;

	/**
	 * 消息循环
	 */
	private Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.baidu_search_activity);

		initViews();
		initData();
	}

	/**
	 * Activity销毁时注销相关回调
	 */
	@Override
	protected void onDestroy() {
		// Removes the delayed first search so it cannot run after teardown; poiSearchCallback is
		// always created in initData, while the geocode and location callbacks exist only outside
		// city mode.
		handler.removeCallbacksAndMessages(null);
		poiSearchCallback.destroy();
		if (geoCodeCallback != null) {
			geoCodeCallback.destroy();
		}
		if (locationCallback != null) {
			locationCallback.stopLocation();
		}
		super.onDestroy();
	}

	/**
	 * 点击事件
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.baidu_search_activity_action_goback:
				setResult(RESULT_OK);
				finish();
				break;
			case R.id.baidu_search_activity_img_search:
				onSearchClicked();
				break;
			case R.id.baidu_search_activity_img_clear:
				inputEdit.setText("");
				break;
			case R.id.baidu_search_activity_action_search:
				onSearchClicked();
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
				setResult(RESULT_OK);
				finish();
				break;
			default:
				break;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * ListItem点击事件
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (isCity) {
			// The ListView count includes the footer row, so the last position is excluded. With 3
			// POIs the count is 4 and positions 0 to 2 map straight to poiList.
			if ((position > -1) && (position < poiListView.getCount() - 1)) {
				returnResult(poiList.get(position));
			}
		} else {
			// Outside city mode rows shift by one: with 3 POIs the count is 5, position 0 is
			// '不显示', positions 1 to 3 map to poiList 0 to 2, and position 4 is the footer.
			if (position == 0) {
				// 第一项为“不显示”，返回空结果
				returnResult((PoiInfo) null);
			} else if ((position > 0) && (position < poiListView.getCount() - 1)) {
				returnResult(poiList.get(position - 1));
			}
		}
	}

	/**
	 * ListView滚动事件
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// 没有输入就不设置“加载更多”
		if (inputEdit.getText().toString().equals("") || inputEdit.getText().toString() == null) {
			return;
		}

		// lastVisibleItem equals the list count only when the footer row is on screen; once
		// scrolling stops there, the next page is requested with the pageNum left by the previous
		// result.
		if (lastVisibleItem == poiListView.getCount() && scrollState == SCROLL_STATE_IDLE) {
			footerView.setVisibility(View.VISIBLE);
			search();
		}

	};

	/**
	 * ListView滚动事件
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// One past the last visible position: firstVisibleItem 10 with 5 rows visible gives 15,
		// which matches a count of 15 when the footer is the last row shown.
		lastVisibleItem = firstVisibleItem + visibleItemCount;
	};

	/**
	 * 初始化视图
	 */
	private void initViews() {
		searchIcon = (ImageView) findViewById(R.id.baidu_search_activity_action_search);
		searchIcon.setOnClickListener(this);

		backButton = (Button) findViewById(R.id.baidu_search_activity_action_goback);
		backButton.setOnClickListener(this);

		inputEdit = (EditText) findViewById(R.id.baidu_search_activity_input_search);
		inputEdit.addTextChangedListener(new SearchTextWatcher());
		inputEdit.setHint("搜索位置");

		searchImage = (ImageView) findViewById(R.id.baidu_search_activity_img_search);
		searchImage.setOnClickListener(this);
		clearImage = (ImageView) findViewById(R.id.baidu_search_activity_img_clear);
		clearImage.setOnClickListener(this);

		footerView = getLayoutInflater().inflate(R.layout.footerview_poilistview_activity_poisearch, null);

		poiListView = (ListView) findViewById(R.id.baidu_search_activity_list_poilist);
		poiListView.setOnItemClickListener(this);
		poiListView.setOnScrollListener(this);
		// The footer is added here, before initData sets the adapter, and starts hidden; it counts
		// as a list row either way.
		poiListView.addFooterView(footerView);
		footerView.setVisibility(View.GONE);
	}

	/**
	 * 初始化数据
	 */
	private void initData() {
		try {
			// Created first because onDestroy calls destroy() on it without a null check.
			poiSearchCallback = new PoiSearchCallback();

			Intent intent = getIntent();
			isCity = intent.getBooleanExtra("isCity", true);

			if (isCity) {
				Serializable obj = intent.getSerializableExtra("location");
				if (obj != null) {
					location = (Location) obj;
					city = parseCity(location.getAddr());
				}
			} else {
				geoCodeCallback = new GeoCodeCallback();

				// Outside city mode the start point is the current user's saved location, not an
				// Intent extra.
				location = UserSession.CurrentFamilyCache.getCurrentUser().getMyLocationAddr();
				// Without a cached location a location request is started, and latLng and city
				// then come from its callback, which also starts the search.
				if (location == null) {
					locationCallback = new LocationCallback(this);
					locationCallback.startLocation();
					ToastUtil.show("dev");
				} else {
					// 自己位置的纠偏
					latLng = CoordinateUtil.convert(new LatLng(location.getLat(), location.getLng()));
					city = parseCity(location.getAddr());
					// 延时1秒后开始搜索
					handler.postDelayed(new Runnable() {
						// latLng is read when this runs, one second later.
						public void run() {
							search();
						}
					}, 1000);
				}
				// Shown in both location branches; the reverse-geocode result dismisses it.
				showLoadingDialog();
			}

			adapter = new PoiAdapter(this, poiList);
			poiListView.setAdapter(adapter);

		} catch (Exception e) {
			ToastUtil.show(e.getMessage());
		}
	}

	/**
	 * 搜索：城市模式按关键字搜索POI，否则按坐标反向地理编码
	 *
	 * @return 是否成功发起搜索
	 */
	final boolean search() {
		boolean result = false;

		try {
			if (isCity) {
				// Keyword search in the parsed city; pageNum selects the result page, and 0 means
				// a fresh query.
				result = poiSearchCallback.searchInCity(city, inputEdit.getText().toString(), pageNum);

			} else {
				// Uses latLng as last set by initData or the location callback; a successful
				// reverse-geocode result sets it back to null.
				result = geoCodeCallback.reverseGeoCode(latLng);
			}

		} catch (Exception e) {
			ToastUtil.show(e.getMessage());

		}
		// False when the helper returns false or an exception was caught.
		return result;
	}

	/**
	 * 搜索按钮点击事件
	 */
	private void onSearchClicked() {
		if (inputEdit.getText().toString().length() >= 1) {
			// Resetting to page 0 makes the result replace the list instead of appending to it.
			pageNum = 0;
			if (search()) {
				showLoadingDialog();
			} else {
				showToast(R.string.activity_baidu_search_cannotsearch);
			}
		}
	}

	/**
	 * 解析城市
	 *
	 * @param address 地址
	 * @return 城市名，无法解析时返回当前城市
	 */
	private String parseCity(String address) {
		String city = null;
		if (address != null) {
			// Takes the text before the first '市' and drops anything up to '省': '广东省深圳市南山区' splits
			// to '广东省深圳', and '省' at index 2 leaves '深圳'; '北京市朝阳区' gives '北京'.
			String[] cities = address.split("市");
			if (cities.length > 0) {
				int indexOfProvince = cities[0].indexOf("省");
				if (indexOfProvince != -1) {
					city = cities[0].substring(indexOfProvince + 1);
				} else {
					city = cities[0];
				}
			}
		}

		if (city == null) {
			// A null address keeps the city already held, which starts as '北京'.
			city = this.city;
		}
		return city;
	}

	/**
	 * 返回结果
	 */
	private void returnResult(PoiInfo result) {
		// 将结果通过Intent返回至上一界面
		Intent intent = new Intent();
		if (result != null && result.location != null) {
			Location temp = new Location();
			String address = result.address;
			Log.e("dev", String.valueOf(address));
			// City-mode results store the address followed by the name, with a null address
			// counting as empty; reverse-geocode rows store only the name.
			temp.setAddr(isCity ? (address == null ? "" : address) + result.name : result.name);
			temp.setLat(result.location.latitude);
			temp.setLng(result.location.longitude);
			intent.putExtra("location", temp);
			setResult(RESULT_OK, intent);
			finish();
		} else {
			// 没有有效地点时返回RESULT_CANCELED
			setResult(RESULT_CANCELED, intent);
			// Also reached for the '不显示' row, which passes null.
			finish();
		}
	}

	/**
	 * 页面渲染。
	 */
	public class PoiAdapter extends BaseAdapter {

		private List<PoiInfo> pois;
		private Context context;

		public PoiAdapter(Context context, List<PoiInfo> pois) {
			this.context = context;
			// The list is the activity's own poiList, so the callbacks change it in place and only
			// need notifyDataSetChanged.
			this.pois = pois;
		}

		@Override
		public int getCount() {
			// Outside city mode row 0 is the extra "do not show" entry.
			return pois == null ? 0 : (isCity ? pois.size() : pois.size() + 1);
		}

		@Override
		public Object getItem(int position) {

			return pois == null ? null : pois.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A recycled view without a holder tag is inflated afresh.
			if (convertView == null || convertView.getTag() == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.adapter_baidu_search, null);
				holder = new ViewHolder();
				holder.nameView = (TextView) convertView.findViewById(R.id.adapter_poisearch_input_poiname);
				holder.addressView = (TextView) convertView.findViewById(R.id.adapter_poisearch_input_poiaddress);
				holder.selectView = (ImageView) convertView.findViewById(R.id.adapter_poisearch_img_select);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// isCity is read at draw time, so after a text edit switches modes the '不显示' row
			// disappears on the next refresh.
			if (isCity) {
				holder.nameView.setText(pois.get(position).name);
				holder.addressView.setText(pois.get(position).address == null ? "" : pois.get(position).address);

			} else {
				if (position == 0) {
					holder.nameView.setText("不显示");
					holder.addressView.setText("");
				} else {
					holder.nameView.setText(pois.get(position - 1).name);
					holder.addressView
							.setText(pois.get(position - 1).address == null ? "" : pois.get(position - 1).address);
				}
			}
			return convertView;
		}

		private class ViewHolder {
			TextView nameView;
			TextView addressView;
			ImageView selectView;
		}
	}

	/**
	 * EditText文本变化监听
	 *
	 */
	private class SearchTextWatcher implements TextWatcher {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Any edit forces keyword mode, so later searches, clicks and rows follow the
			// city-mode rules.
			isCity = true;
			// An edit searches only if at least 500 ms have passed since the previous edit and the
			// text has two or more characters. Edits at 0, 300 and 900 ms: the first searches, the
			// second is skipped, and the third searches because 600 ms have passed. Every edit,
			// including a skipped one, resets the timer.
			long now = new Date().getTime();

			// 限制输入的最高频率，两次查询输入之间间隔500ms
			if ((now - lastInputTime) < 500L) {
				lastInputTime = now;
				return;
			} else {
				lastInputTime = now;
				if (inputEdit.getText().toString().length() >= 2) {
					pageNum = 0;
					search();
				}
			}

		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	}

	/**
	 * POI搜索回调
	 */
	private class PoiSearchCallback extends PoiSearchHelper {

		@Override
		protected void onPoiResult(PoiResult result) {
			BaiduSearchActivity.this.dismissLoadingDialog();

			footerView.setVisibility(View.GONE);

			try {
				List<PoiInfo> infos = result.getAllPoi();
				// A null POI list means nothing was found on page 0, or there are no more pages
				// beyond it; these returns skip the destroy() call at the end.
				if (infos == null) {
					if (pageNum == 0) {
						BaiduSearchActivity.this.showToast(R.string.activity_baidu_search_nopoifound);
						return;
					}
					BaiduSearchActivity.this.showToast(R.string.activity_baidu_search_nomorepoi);
					return;
				}
				// Page 0 is a new query, so earlier rows are cleared; later pages append.
				if (pageNum == 0) {
					poiList.clear();
				}

				// 只添加POINT类型的Info
				for (PoiInfo info : infos) {
					if (info.type == PoiInfo.POITYPE.POINT) {
						poiList.add(info);
					}
				}

				if (adapter == null) {
					adapter = new PoiAdapter(BaiduSearchActivity.this, poiList);
					poiListView.setAdapter(adapter);
				} else {
					adapter.notifyDataSetChanged();
				}
				// Advancing only after a successful result means the next scroll-triggered search
				// asks for the following page.
				pageNum++;

			} catch (Exception e) {
				ToastUtil.show(e.getMessage());
			}
			destroy();
		}

		@Override
		protected void onPoiDetailResult(PoiDetailResult result) {

		}
	}

	/**
	 * 反向地理编码回调
	 */
	private class GeoCodeCallback extends GeoCodeHelper {

		@Override
		public void onGeoCodeResult(GeoCodeResult result) {
		}

		@Override
		public void onReverseGeoCodeResult(ReverseGeoCodeResult result) {
			BaiduSearchActivity.this.dismissLoadingDialog();
			footerView.setVisibility(View.GONE);

			try {
				// On an error result the method returns here, leaving latLng set.
				if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
					BaiduSearchActivity.this.showToast(R.string.activity_baidu_search_nopoifound);
					destroy();
					return;
				}

				// The first row is built from the resolved address itself, named by city plus
				// district, with the nearby POIs after it.
				PoiInfo info = new PoiInfo();
				info.address = result.getAddress();
				info.location = result.getLocation();
				info.name = result.getAddressDetail().city + result.getAddressDetail().district;

				poiList.clear();
				poiList.add(info);

				List<PoiInfo> infos = result.getPoiList();
				if (infos != null) {
					poiList.addAll(infos);
				}

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} catch (Exception e) {
				ToastUtil.show(e.getMessage());
			}
			// Cleared after any non-error result, including one whose handling threw, so a later
			// non-city search() passes null unless latLng is set again.
			BaiduSearchActivity.this.latLng = null;
			destroy();
		}
	}

	/**
	 * 定位回调
	 */
	private class LocationCallback extends CityLocationCallback {

		/**
		 * 构造方法
		 *
		 * @param context 上下文
		 */
		public LocationCallback(Context context) {
			super(context);
		}

		@Override
		protected void onLocationResult(AMapLocation result) {
			// 纠偏
			BaiduSearchActivity.this.latLng = CoordinateUtil.convert(new LatLng(result.getLatitude(),
					result.getLongitude()));
			// The located city replaces the default '北京' and is used if the user later types a
			// keyword.
			BaiduSearchActivity.this.city = result.getCity();
			// Locating stops after the first fix, and the search then starts.
			stopLocation();
			search();
		}
	}
}
