/*
 * Wraps one suggestion search, created with the listener and registered to it in the constructor.
 * Results go straight to the subclass hook.
 */
package com.syvovio.map.baidu;

import com.baidu.mapapi.search.sug.OnGetSuggestionResultListener;
import com.baidu.mapapi.search.sug.SuggestionResult;
import com.baidu.mapapi.search.sug.SuggestionSearch;
import com.baidu.mapapi.search.sug.SuggestionSearchOption;

/**
 * 百度输入提示：按城市和关键词请求，结果交给 onSuggestionResult
 */
public abstract class BaseSuggestionListener implements OnGetSuggestionResultListener {
	private final SuggestionSearch search = SuggestionSearch.newInstance();

	public BaseSuggestionListener() {
		search.setOnGetSuggestionResultListener(this);
	}

	public boolean requestSuggestion(String city, String keyword) {
		// Returns the search's boolean for whether the request was sent. The result arrives later
		// through onGetSuggestionResult, not through this return value.
		return search.requestSuggestion(new SuggestionSearchOption().city(city).keyword(keyword));
	}

	public void destroy() {
		search.destroy();
	}

	@Override
	public void onGetSuggestionResult(SuggestionResult result) {
		onSuggestionResult(result);
	}

	protected abstract void onSuggestionResult(SuggestionResult result);
}
