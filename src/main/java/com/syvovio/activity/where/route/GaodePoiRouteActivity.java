/*
 * Shows a list of POI search results as map markers together with a card pager, with one POI
 * selected at a time. initData reads the start location, the chosen POI and the POI list from the
 * Intent. addPoiMarkers draws one marker per POI, giving the chosen one the large icon. setupPager
 * builds one card per POI with its snippet and straight-line distance from the start. selectedPoi,
 * selectedMarker and destPoint are shared state that marker taps and page swipes both update, so
 * the enlarged marker, the shown card and the camera follow the same POI. A card's action button
 * opens navigation from the start location to that POI.
 */
package com.syvovio.activity.where.route;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.syvovio.chcare.core.webapi.bean.Location;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.AMapUtils;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.syvovio.activity.where.MapNavigator;
import com.syvovio.activity.where.map.BaseMapActivity;
import com.syvovio.common.EmptyUtils;
import com.syvovio.mhome.R;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

public class GaodePoiRouteActivity extends BaseMapActivity 
            implements ViewPager.OnPageChangeListener, View.OnClickListener{

	/**
	 * Title given to the start-location marker; marker taps whose title equals it are ignored.
	 */
	private String userId = null;
	private Button backButton,backToListButton;
	private ViewPager detailPager;
	/**
	 * destPoint is the selected POI's coordinate and stays null until some list item equals
	 * selectedPoi.
	 */
	private LatLonPoint startPoint,destPoint;
	private Location startLocation;
	private List<PoiItem> poiItems;
	private PoiItem selectedPoi;
	private PoiRouteViewPagerAdapter pagerAdapter;
	private Marker selectedMarker;
	/**
	 * Every POI marker in list order; onPageSelected searches it by title to find the marker for a
	 * page.
	 */
	private List<Marker> markers = new ArrayList<Marker>();

	@Override
	protected void onInit(Bundle savedInstanceState) {
		super.onInit(savedInstanceState);
		initMap();
		initData();
	}

	@Override
	protected int getLayoutId() {
		return R.layout.gaode_route_activity;
	}

	@Override
	protected int getMapViewId() {
		return R.id.gaode_route_map_view;
	}

	
	@Override
	protected AMap.InfoWindowAdapter getInfoWindowAdapter() {
		return null;
	}
	
	
	@Override
	protected AMap.OnMarkerClickListener getMarkerClickListener() {
		return new AMap.OnMarkerClickListener() {
			@Override
			public boolean onMarkerClick(Marker marker) {
				marker.hideInfoWindow();
				// The object set in addPoiMarkers is the POI's list index; a marker without one is
				// ignored.
				Object tag = marker.getObject();
				if (tag == null) {
					return true;
				}
				int index = (Integer) tag;
				PoiItem tmpPoi = poiItems.get(index);
				// Tapping the selected POI or the start marker changes nothing; otherwise the
				// icons are swapped before selectedMarker is reassigned, so the previous marker
				// shrinks.
				if (!selectedPoi.equals(tmpPoi)&& !marker.getTitle().equals(userId)) {
					selectedPoi = tmpPoi;
					destPoint = selectedPoi.getLatLonPoint();
					marker.setIcon(markerManager.getLargeIcon());
					selectedMarker.setIcon(markerManager.getNormalIcon());
					selectedMarker = marker;
					// When the page changes, this fires onPageSelected, which finds the same
					// marker by its POI id title, leaves it large and recentres at the default
					// zoom.
					detailPager.setCurrentItem(index);
				}
				return true;
			}
		};
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			finish();
			break;
		default:
			// Back finishes and consumes the key; any other key returns the superclass result.
			return super.onKeyDown(keyCode, event);
		}

		return true;
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.adapter_baidumap_routeview_action_detail:
			// The tag is the PoiItem set on the action view in buildPageViews.
			PoiItem busStation = (PoiItem) v.getTag();
			if (busStation != null) {
				Location toLocaiotn = new Location();
				toLocaiotn.setLat(busStation.getLatLonPoint().getLatitude());
				toLocaiotn.setLng(busStation.getLatLonPoint().getLongitude());
				MapNavigator.openMapNavigation(this, this.startLocation, toLocaiotn);
			}
			break;
		case R.id.btn_detail_back:
		case R.id.go_back_list:
			finish();
			break;
		default:
			break;
		}

	}

	/**
	 * 初始化
	 */
	private void initMap(){	
        //详情列表的返回按钮
		backButton = (Button) findViewById(R.id.btn_detail_back);
		backButton.setOnClickListener(this);
		backToListButton = (Button) findViewById(R.id.go_back_list);
		backToListButton.setOnClickListener(this);
		//详情列表的pager
		detailPager = (ViewPager) findViewById(R.id.baidu_search_detail_viewpager);
		//设置ViewPager
		float density = getApplicationContext().getResources().getDisplayMetrics().density;
		// With density 3.0 this gives -(int)(120.5) = -120 px, letting neighbouring cards overlap
		// the current one.
		int margin = -(int)(40 * density + 0.5f);
		detailPager.setPageMargin(margin);
		detailPager.setOnPageChangeListener(this);
		markerManager.setShowTitle(false);
	}
	
	
	private void initData(){
		Intent intent = getIntent();
		startLocation = (Location) intent.getSerializableExtra("start_location");
		selectedPoi = intent.getParcelableExtra("chosen_poi");
		poiItems = intent.getParcelableArrayListExtra("poi_items");
		// Without a start location there is no start marker, no distance on the cards, and userId
		// stays null.
		if (startLocation != null) {
			startPoint = new LatLonPoint(startLocation.getLat(),startLocation.getLng());
			userId = startLocation.getUserID();
		}
		// Markers come before the pager because selecting a page in setupPager can run
		// onPageSelected, which reads markers and selectedMarker.
		addPoiMarkers();
		setupPager();
	}
	
	/**
	 * 添加poi标记
	 */
	private void addPoiMarkers(){
		// Clearing removes earlier markers before the set is drawn again.
		aMap.clear();
		if (startPoint != null) {
			Marker userLocationMarker = markerManager.addPoiMarkerWithIcon(userId, startPoint, R.drawable.location_button);
			userLocationMarker.setRotateAngle(45);
		}
		if (!EmptyUtils.isEmptyCollection(poiItems)) {
			for (int i = 0; i < poiItems.size(); i++) {
				PoiItem item = poiItems.get(i);
				// Each marker is titled with its POI id and carries its list index as object; taps
				// use the index and page changes use the title.
				if (item.equals(selectedPoi)) {
					selectedMarker = markerManager.addPoiMarkerWithIcon(item.getPoiId(), item.getLatLonPoint(), R.drawable.cellphone_large_marker);
					selectedMarker.setObject(i);
					destPoint = item.getLatLonPoint();
					markers.add(selectedMarker);
				} else {
					Marker itemMarker = markerManager.addPoiMarkerWithIcon(item.getPoiId(), item.getLatLonPoint(), R.drawable.cellphone_marker);
					itemMarker.setObject(i);
					markers.add(itemMarker);
				}
			}
			// The camera moves only when some item equaled selectedPoi and so set destPoint.
			if (destPoint != null) {
				aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(destPoint.getLatitude(), destPoint.getLongitude()), 17));
			}
		}
	}

	/**
	 * 设置ViewPager
	 */
	private void setupPager(){
		List<View> views = buildPageViews();
		if (pagerAdapter==null) {
			pagerAdapter = new PoiRouteViewPagerAdapter(views);
			detailPager.setAdapter(pagerAdapter);
		}else {
			pagerAdapter.setViews(views);
		}
		// indexOf gives -1 when selectedPoi is not in the list, and ViewPager treats a negative
		// item as page 0.
		detailPager.setCurrentItem(poiItems.indexOf(selectedPoi));
	}
	
    @SuppressLint({ "CutPasteId", "InflateParams" })
	private List<View> buildPageViews(){
		List<View> pageViews = new ArrayList<View>();
		if (!EmptyUtils.isEmptyCollection(poiItems)) {
			// Cards follow list order, so page i shows poiItems.get(i); a null or empty list
			// yields no cards.
			for (PoiItem poiItem : poiItems) {
				LayoutInflater inflater = getLayoutInflater();
				View view = inflater.inflate(R.layout.adapter_baidumap_routeview_pageadapter, null);
				LinearLayout layout = (LinearLayout) view.findViewById(R.id.adapter_baidumap_routeview_layout_detail);
				layout.setOnClickListener(this);
				TextView action = (TextView) view.findViewById(R.id.adapter_baidumap_routeview_action_detail);
				action.setTag(poiItem);
				action.setOnClickListener(this);
				String[] titleAndDetail = buildPoiInfo(poiItem);
				TextView title = (TextView) view.findViewById(R.id.adapter_baidumap_routeview_lable_title);
				title.setText(titleAndDetail[0]);
				TextView  detail = (TextView) view.findViewById(R.id.adapter_baidumap_routeview_lable_routedetail);
				detail.setText(titleAndDetail[1]);
				pageViews.add(view);
			}
		}
		return pageViews;
	}
	
	/**
	 * 构建Poi搜索的结果摘要
	 * @param poiItem
	 * @return
	 * title索引0
	 * detail索引1
	 */
	private String[] buildPoiInfo(PoiItem poiItem){
		StringBuilder builder = new StringBuilder();
		String title = poiItem.getTitle();
		String snippet = poiItem.getSnippet();
		LatLonPoint latLonPoint = poiItem.getLatLonPoint();
		// Without a start point the distance is left out, and String.valueOf turns a null snippet
		// into "null".
		if (startPoint == null) {
			return new String[]{title, String.valueOf(snippet)};
		}
		LatLng start = new LatLng(startPoint.getLatitude(),startPoint.getLongitude());
		LatLng end = new LatLng(latLonPoint.getLatitude(),latLonPoint.getLongitude());
		float distance = AMapUtils.calculateLineDistance(start, end);
		builder.append(snippet + " | ");
		// Below 1000 m, distance%1000 equals distance, so 523.4 m gives "snippet | 523.4米"; 2360 m
		// gives "2.4公里" with at most one decimal in the default locale.
		if (distance/1000<1) {
			builder.append(distance%1000).append("米");
		}else {
			NumberFormat format = NumberFormat.getNumberInstance();
			format.setMaximumFractionDigits(1);
			builder.append(format.format(distance/1000)).append("公里");
		}
		return new String[]{title,builder.toString()};
	}
	
	
	
	/**
	 * pager adapter
	 */
	private class PoiRouteViewPagerAdapter extends PagerAdapter{
		/**
		 * Serves prebuilt views; each page's key object is the view itself, hence the identity
		 * check in isViewFromObject.
		 */
		private List<View> views;
		
		public PoiRouteViewPagerAdapter(List<View> pageViews) {
			this.views = pageViews;
		}
		
		public void setViews(List<View> views) {
			this.views = views;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return this.views.size();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		@Override
		public void destroyItem(ViewGroup container, int position,
				Object object) {
			((ViewPager)container).removeView(views.get(position));
		}

		@Override
		public int getItemPosition(Object object) {
			// The default result keeps pages that are already attached after setViews swaps the
			// list.
			return super.getItemPosition(object);
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(views.get(position));
			return views.get(position);
		}
		
	}
	
	
	@Override
	public void onPageScrollStateChanged(int arg0) {
		
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
		
	}

	@Override
	public void onPageSelected(int position) {
		// The position indexes poiItems directly because cards are built in list order.
		selectedPoi = poiItems.get(position);
		destPoint = selectedPoi.getLatLonPoint();
		if (!EmptyUtils.isEmptyCollection(markers)) {
			for (Marker marker : markers) {
				// A marker matches by its POI id title; if none matches, the icons stay as they
				// are.
				if (selectedPoi.getPoiId().equals(marker.getTitle())) {
					selectedMarker.setIcon(markerManager.getNormalIcon());
					marker.setIcon(markerManager.getLargeIcon());
					selectedMarker = marker; 
				}
			}
			// The camera recentres only when markers exist, using the marker manager's default
			// zoom.
			aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(destPoint.getLatitude(), destPoint.getLongitude()), markerManager.getDefaultZoom()));
		}
	}

	
	
}
