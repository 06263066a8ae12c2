/*
 * Runs a keyword search in one city, page by page, and turns each hit into a PoiItem. Each
 * bus-line hit starts its own BusLineSearch and waits in pendingLines, keyed by uid, until its
 * times and stations come back. The page is handed to ResultListener only when nothing is pending.
 * prepare must run before a page with bus lines arrives, and the listener should be set before
 * searchPage, because deliverWhenComplete silently skips a null listener.
 */
package com.syvovio.activity.where.search;

import com.baidu.mapapi.search.busline.BusLineResult;
import com.baidu.mapapi.search.busline.BusLineSearch;
import com.baidu.mapapi.search.busline.BusLineSearchOption;
import com.baidu.mapapi.search.busline.OnGetBusLineSearchResultListener;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.poi.PoiDetailResult;
import com.baidu.mapapi.search.poi.PoiResult;
import com.syvovio.CHApplication;
import com.syvovio.map.baidu.PoiItem;
import com.syvovio.map.baidu.PoiSearchHelper;
import com.syvovio.mhome.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 城市内按关键词分页搜索地点和公交线路；公交线路再查出首末班车时间和各站，整页齐了交给 ResultListener
 */
public class PoiSearcher extends PoiSearchHelper implements OnGetBusLineSearchResultListener {

	public interface ResultListener {
		void onPoiResult(List<PoiItem> pois);
	}

	private final String city;
	private final String keyword;
	private ResultListener resultListener;
	private BusLineSearch busLineSearch;
	/**
	 * Replaced rather than cleared for each new page, so a list already handed to the listener is
	 * not changed by the next page.
	 */
	private List<PoiItem> page = new ArrayList<PoiItem>();
	/**
	 * Bus-line items of the current page still waiting for their details; cleared per page, so
	 * late answers for an older page match nothing.
	 */
	private final Map<String, PoiItem> pendingLines = new HashMap<String, PoiItem>();

	public PoiSearcher(String city, String keyword) {
		this.city = city;
		this.keyword = keyword;
	}

	/**
	 * 准备公交线路查询
	 */
	public void prepare() {
		busLineSearch = BusLineSearch.newInstance();
		busLineSearch.setOnGetBusLineSearchResultListener(this);
	}

	/**
	 * 搜索第 pageNum 页（从 0 起）；无法搜索时抛出异常
	 */
	public void searchPage(int pageNum) {
		// searchInCity is inherited; a false return becomes an exception carrying a user-facing
		// message.
		if (!searchInCity(city, keyword, pageNum)) {
			throw new IllegalArgumentException(CHApplication.getInstance().getString(R.string.activity_baidu_search_cannotsearch));
		}
	}

	public void setResultListener(ResultListener resultListener) {
		this.resultListener = resultListener;
	}

	@Override
	protected void onPoiResult(PoiResult result) {
		page = new ArrayList<PoiItem>();
		pendingLines.clear();
		if (result.getAllPoi() != null) {
			for (PoiInfo info : result.getAllPoi()) {
				PoiItem item = new PoiItem();
				item.setName(info.name);
				item.setAddress(info.address);
				item.setCity(info.city);
				item.setUid(info.uid);
				if (info.type == PoiInfo.POITYPE.BUS_LINE) {
					// Type 1 marks a bus line; such items get stations and times instead of a
					// single location.
					item.setType(1);
					pendingLines.put(info.uid, item);
					busLineSearch.searchBusLine(new BusLineSearchOption().city(city).uid(info.uid));
				} else {
					item.setLocation(info.location);
				}
				page.add(item);
			}
		}
		// A page without bus lines, or with no hits at all, is delivered at once.
		deliverWhenComplete();
	}

	@Override
	public void onGetBusLineResult(BusLineResult result) {
		// Removing by uid both finds the item and marks it as answered.
		PoiItem item = pendingLines.remove(result.getUid());
		if (item != null) {
			// HH:mm gives a 24-hour time such as 05:30 or 22:10.
			SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.US);
			item.setStartTime(format.format(result.getStartTime()));
			item.setEndTime(format.format(result.getEndTime()));
			for (BusLineResult.BusStation station : result.getStations()) {
				item.getStations().add(station.getTitle());
				item.getStationPoints().add(station.getLocation());
			}
		} else if (result.getUid() == null) {
			// 查不到的线路不再等待
			pendingLines.clear();
		} else {
			// 之前一页的答复
			return;
		}
		// Delivers when the last pending line has been answered, or right away after the null-uid
		// case has emptied the map.
		deliverWhenComplete();
	}

	private void deliverWhenComplete() {
		if (pendingLines.isEmpty() && resultListener != null) {
			resultListener.onPoiResult(page);
		}
	}

	@Override
	protected void onPoiDetailResult(PoiDetailResult result) {
	}
}
