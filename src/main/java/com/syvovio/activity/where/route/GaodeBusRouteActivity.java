/*
 * Shows one bus line on an AMap map with a swipeable card for each station, and keeps the card
 * pager and a single highlight marker in step. onInit wires the buttons and pager in initMap, then
 * initData reads the line, the chosen station and the start location from the Intent, draws the
 * line overlay, places the highlight marker and fills the pager. Swiping a card moves the
 * highlight through onPageSelected. Tapping a marker moves the highlight directly and sets
 * markerClickedFlag so the page change it causes is skipped. A card's action button starts
 * navigation from the start location to that station through MapNavigator.
 */
package com.syvovio.activity.where.route;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.syvovio.chcare.core.webapi.bean.Location;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.model.BitmapDescriptor;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.overlay.BusLineOverlay;
import com.amap.api.services.busline.BusLineItem;
import com.amap.api.services.busline.BusStationItem;
import com.syvovio.activity.util.ToastUtil;
import com.syvovio.activity.where.MapNavigator;
import com.syvovio.activity.where.map.BaseMapActivity;
import com.syvovio.common.EmptyUtils;
import com.syvovio.common.database.session.UserSession.CurrentFamilyCache;
import com.syvovio.mhome.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class GaodeBusRouteActivity     extends BaseMapActivity
        	implements ViewPager.OnPageChangeListener, View.OnClickListener {

	/**
	 * 标志，用于区分是点击marker，还是pagerchange
	 */
	private boolean markerClickedFlag = false;
	/**
	 * 开始位置
	 */
	private Location startLocation ;
	/**
	 * 添加公交路线的覆盖物
	 */
	private BusLineRouteOverlay busLineOverlay;
	/**
	 * Stations in line order; card i is built from station i, so pager positions index this list
	 * directly.
	 */
	private List<BusStationItem> busStations;
	private BusLineItem busLineItem;
	/**
	 * May be null, in which case the highlight starts hidden on the first station.
	 */
	private BusStationItem chosenStation;
	private RouteViewPagerAdapter pagerAdapter;
	private ViewPager detailPager;
	private Button backButton,backToListButton;
	/**
	 * One marker is reused for every selection and moved around rather than recreated.
	 */
	private Marker selectedMarker;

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
				// Set before setCurrentItem because ViewPager calls onPageSelected from inside it;
				// onPageSelected then clears the flag and skips its own camera move.
				markerClickedFlag = true;
				// Tapping the highlight marker itself only hides its info window.
				if(!marker.equals(selectedMarker)){
					LatLng markerLatlng = marker.getPosition();
					selectedMarker.setVisible(true);
					selectedMarker.setPosition(markerLatlng);
					aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(markerLatlng, aMap.getCameraPosition().zoom));
					// The overlay index is mapped to a page: with 5 stations, index 3 (count-2)
					// selects page 0, index 4 (count-1) selects page 4, and any other index i
					// selects page i+1, so index 1 selects page 2.
					int index = busLineOverlay.getBusStationIndex(marker);
					int totalCount = busStations.size();
					if (index == totalCount - 2) {
						detailPager.setCurrentItem(0);
					} else if (index == totalCount-1) {
						detailPager.setCurrentItem(index);
					} else {
						detailPager.setCurrentItem(index+1);
					}
				}
				// Cleared again for the case where the target page was already shown, so no
				// onPageSelected ran to clear it.
				markerClickedFlag = false;
				// Returning true consumes the tap, so the map skips its default marker handling.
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
			break;
		}

		// Back always finishes and reports the key as handled; other keys get the superclass
		// result.
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}
	


	/**
	 * 初始化
	 */
	private void initMap() {
		backButton = (Button) findViewById(R.id.btn_detail_back);
		backButton.setOnClickListener(this);
		backToListButton = (Button) findViewById(R.id.go_back_list);
		backToListButton.setOnClickListener(this);
		detailPager = (ViewPager) findViewById(R.id.baidu_search_detail_viewpager);
		//设置ViewPager
		float density = getApplicationContext().getResources().getDisplayMetrics().density;//屏幕的像素密度
		// With density 2.0 this gives -(int)(80.5) = -80 px, so neighbouring cards overlap the
		// current one by that much.
		int margin = -(int)(40 * density + 0.5f);//margin，负值 40 * density ，density为像素密度
		detailPager.setPageMargin(margin);//设置左右预留空间
		detailPager.setOnPageChangeListener(this);
		markerManager.setShowTitle(false);
	}

	/**
	 * 初始化数据
	 */
	private void initData() {
		Intent intent = getIntent();
		busLineItem = intent.getParcelableExtra("busline_item");
		chosenStation = intent.getParcelableExtra("chosen_station");
		startLocation = (Location) intent.getSerializableExtra("start_location");
		// Falls back to the cached current user's location when the caller passed none.
		if (startLocation == null) {
			startLocation = CurrentFamilyCache.getCurrentUser().getMyLocationAddr();
		}
		// After the toast the method returns, so busStations, the overlay and the pager stay
		// unset.
		if (busLineItem==null||startLocation==null) {
			ToastUtil.show("获取公交信息出错，请重试");
			return ;
		}
		busStations = busLineItem.getBusStations();
		addBusLineOverlay();
		// Must run after addBusLineOverlay, whose aMap.clear() would otherwise remove this marker.
		selectedMarker = addStationMarker();
		//更新底部滚动条
		buildPageViews();
		setupPager();
		
	}

	/**
	 * 添加公交路线
	 */
	private void addBusLineOverlay() {
		// Clearing first removes any earlier overlay and markers before the line is drawn again.
		aMap.clear();
		busLineOverlay = new BusLineRouteOverlay(this, aMap, this.busLineItem);
		busLineOverlay.removeFromMap();
		busLineOverlay.addToMap();
		busLineOverlay.zoomToSpan();
	}

	/**
	 * 添加站点标记
	 */
	
	private Marker addStationMarker() {
		Marker tmpMarker;
		// With a chosen station the highlight is shown there at zoom 16; otherwise it is placed
		// hidden on the first station, which needs at least one station, and appears once a page
		// is selected.
		if (this.chosenStation != null) {
			tmpMarker = markerManager.addPoiMarkerWithIcon(chosenStation.getBusStationName(),
					chosenStation.getLatLonPoint(),
					R.drawable.cellphone_marker);
			LatLng newLatLng = new LatLng(this.chosenStation.getLatLonPoint().getLatitude(), this.chosenStation.getLatLonPoint().getLongitude());
			aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(newLatLng, 16.0f));
		} else {
			BusStationItem fisrtBS = this.busStations.get(0);
			tmpMarker = markerManager.addPoiMarkerWithIcon(fisrtBS.getBusStationName(),fisrtBS.getLatLonPoint(),R.drawable.cellphone_marker);
			tmpMarker.setVisible(false);
		}
		return tmpMarker;
	}

	
	
	private void setupPager() {
		List<View> views = buildPageViews();
		// The adapter is created once; later calls only swap its views.
		if (pagerAdapter==null) {
			pagerAdapter = new RouteViewPagerAdapter(views);
			detailPager.setAdapter(pagerAdapter);
		}else {
			pagerAdapter.setViews(views);
		}
		
		if (this.chosenStation != null) {
			// indexOf gives -1 when the station is not in the list, and ViewPager treats a
			// negative item as page 0; a non-zero page fires onPageSelected with the flag clear,
			// which moves the highlight there.
			int index = this.busStations.indexOf(this.chosenStation);
			detailPager.setCurrentItem(index);
		}
	}
	
	@SuppressLint({ "CutPasteId", "InflateParams" })
	private List<View> buildPageViews(){
		List<View> pageViews = new ArrayList<View>();
		// A null or empty station list yields no cards.
		if (!EmptyUtils.isEmptyCollection(busStations)) {
			for (int i = 0; i < busStations.size(); i++) {
				final BusStationItem busStationItem = busStations.get(i);
				LayoutInflater inflater = getLayoutInflater();
				View view = inflater.inflate(R.layout.adapter_baidumap_routeview_pageadapter, null);
				LinearLayout layout = (LinearLayout) view.findViewById(R.id.adapter_baidumap_routeview_layout_detail);
				TextView action = (TextView) view.findViewById(R.id.adapter_baidumap_routeview_action_detail);
				TextView title = (TextView) view.findViewById(R.id.adapter_baidumap_routeview_lable_title);
				TextView detail = (TextView) view.findViewById(R.id.adapter_baidumap_routeview_lable_routedetail);
				
				action.setOnClickListener(this);
				// The tag carries the station to onClick, which builds the navigation target from
				// it.
				action.setTag(busStationItem);
				layout.setOnClickListener(this);
				detail.setVisibility(View.GONE);
				
				title.setText(busStationItem.getBusStationName());
				// Only the first card shows the line's service times; the others keep the detail
				// hidden.
				if (i == 0) {
					detail.setVisibility(View.VISIBLE);
					detail.setText(formatBusTimeRange());
				}
				pageViews.add(view);
			}
		}
		return pageViews;
	}
	
	private String formatBusTimeRange(){
		StringBuilder builder = new StringBuilder();
		// Returns an empty string when busLineItem is null, and only the two labels when either
		// time is missing; with 06:00 and 22:30 it yields 首班车：06:00末班车：22:30.
		if (busLineItem != null) {
			Date startTime = busLineItem.getFirstBusTime();
			Date endTime = busLineItem.getLastBusTime();
			if (startTime!=null && endTime!=null) {
				builder.append("首班车：");
				// HH is the 24-hour field, so 18:30 prints as 18:30.
				builder.append(DateFormat.format("HH:mm",startTime));
				builder.append("末班车：");
				builder.append(DateFormat.format("HH:mm",endTime));
			}else {
				builder.append("首班车：");
				builder.append("末班车：");
			}
		}
		return builder.toString();
	}
	
	/**
	 * pager adapter
	 */
	private class RouteViewPagerAdapter extends PagerAdapter{
		private List<View> views;
		
		public RouteViewPagerAdapter(List<View> pageViews) {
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
			// The default result keeps pages that are already attached after setViews replaces the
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
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.btn_detail_back:
		case R.id.go_back_list:
			finish();
			break;
		case R.id.adapter_baidumap_routeview_action_detail:
			// The tag is the station set on the action view in buildPageViews.
			BusStationItem busStation = (BusStationItem) v.getTag();
			if (busStation != null) {
				//路径导航
				Location toLocaiotn = new Location();
				toLocaiotn.setLat(busStation.getLatLonPoint().getLatitude());
				toLocaiotn.setLng(busStation.getLatLonPoint().getLongitude());
				// Navigation starts from the location resolved in initData, which may be the
				// cached user location.
				MapNavigator.openMapNavigation(this, this.startLocation, toLocaiotn);
			}
			break;
		default:
			break;
		}

	}
	
	/**
	 * 自定义路线覆盖物
	 *
	 */
	private class BusLineRouteOverlay extends BusLineOverlay {

		public BusLineRouteOverlay(Context context, AMap amap,
				BusLineItem busline) {
			super(context, amap, busline);
		}

		@Override
		protected BitmapDescriptor getStartBitmapDescriptor() {
			return markerManager.loadIcon(R.drawable.footfind_start);
		}

		@Override
		protected BitmapDescriptor getEndBitmapDescriptor() {
			return markerManager.loadIcon(R.drawable.footfind_end);
		}

		@Override
		protected BitmapDescriptor getBusBitmapDescriptor() {
			return super.getBusBitmapDescriptor();
		}
		
		

		@Override
		protected int getBusColor() {
			// The eight-digit form is ARGB, so the leading pair sets the line's transparency.
			return Color.parseColor("#bf537edc");
		}

		@Override
		protected float getBuslineWidth() {
			return 12;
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
		// A marker tap already moved the highlight, so this page change only clears the flag.
		if (markerClickedFlag) {
			markerClickedFlag = false;
		}else {
			BusStationItem selectedItem = busStations.get(position);
			if (selectedMarker!=null) {
				selectedMarker.setVisible(true);
				LatLng position2 = new LatLng(selectedItem.getLatLonPoint().getLatitude(),selectedItem.getLatLonPoint().getLongitude());
				selectedMarker.setPosition(position2);
				// The camera keeps its current zoom and only recentres on the station.
				aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(position2, aMap.getCameraPosition().zoom));
			}
		}
	}





}
