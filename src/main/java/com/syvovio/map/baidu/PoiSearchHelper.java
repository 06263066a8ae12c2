/*
 * Runs Baidu city keyword searches through a lazily created search object that reports back to
 * this instance. Both list results and detail results are passed unchanged to abstract hooks.
 */
package com.syvovio.map.baidu;

import com.baidu.mapapi.search.poi.OnGetPoiSearchResultListener;
import com.baidu.mapapi.search.poi.PoiCitySearchOption;
import com.baidu.mapapi.search.poi.PoiDetailResult;
import com.baidu.mapapi.search.poi.PoiResult;
import com.baidu.mapapi.search.poi.PoiSearch;

/**
 * 百度城市内关键词搜索，按页（从 0 起）；destroy 之后再次搜索时重新创建
 */
public abstract class PoiSearchHelper implements OnGetPoiSearchResultListener {
	private PoiSearch poiSearch;

	public boolean searchInCity(String city, String keyword, int pageNum) {
		// The search object is built on first use or after destroy, with this instance as its
		// listener.
		if (poiSearch == null) {
			poiSearch = PoiSearch.newInstance();
			poiSearch.setOnGetPoiSearchResultListener(this);
		}
		return poiSearch.searchInCity(new PoiCitySearchOption().city(city).keyword(keyword).pageNum(pageNum));
	}

	public void destroy() {
		if (poiSearch != null) {
			poiSearch.destroy();
			// Clearing the reference makes the next searchInCity build a fresh object instead of
			// using a destroyed one; a second destroy call does nothing.
			poiSearch = null;
		}
	}

	@Override
	public void onGetPoiResult(PoiResult result) {
		onPoiResult(result);
	}

	@Override
	public void onGetPoiDetailResult(PoiDetailResult result) {
		onPoiDetailResult(result);
	}

	protected abstract void onPoiResult(PoiResult result);

	protected abstract void onPoiDetailResult(PoiDetailResult result);
}
