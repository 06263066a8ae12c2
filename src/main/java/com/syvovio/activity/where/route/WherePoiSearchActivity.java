/*
 * Runs a place search screen with four modes held in mode. Typing requests input tips, and a
 * chosen tip opens either a POI search or a bus line search. The search action pages through every
 * bus line page first, then searches POIs and shows both in one list. Results arrive
 * asynchronously through the listener callbacks, which ignore replies to superseded queries,
 * append to the shared result lists and swap in a new adapter. The back key steps from any result
 * mode back to tips before it closes the screen, and clearResults resets pages and lists between
 * searches.
 */
package com.syvovio.activity.where.route;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import cn.syvovio.chcare.core.webapi.bean.Location;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.services.busline.BusLineItem;
import com.amap.api.services.busline.BusLineQuery;
import com.amap.api.services.busline.BusLineResult;
import com.amap.api.services.busline.BusLineSearch;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.core.SuggestionCity;
import com.amap.api.services.help.Inputtips;
import com.amap.api.services.help.InputtipsQuery;
import com.amap.api.services.help.Tip;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.syvovio.activity.util.ToastUtil;
import com.syvovio.activity.where.map.LocationHelper;
import com.syvovio.common.EmptyUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * poi搜索
 */
public class WherePoiSearchActivity extends BaseSearchActivity implements AMapLocationListener, BusLineSearch.OnBusLineSearchListener, Inputtips.InputtipsListener,
        PoiSearch.OnPoiSearchListener {
    /**
     * Mode constants; mode decides how row clicks, scrolling and the back key are handled and
     * which adapter createAdapter builds.
     */
    private final int tipsMode = 0;
    private final int poiMode = 1;
    private final int busLineMode = 2;
    private final int busLineSearchMode = 3;
    private int mode = 0;
    private List<PoiItem> poiResults = new ArrayList<>();
    private List<Tip> tips = new ArrayList<>();
    private List<BusLineItem> busLines = new ArrayList<>();

    /**
     * Index just past the last visible row, updated by onScroll and compared with the row count to
     * detect the bottom of the list.
     */
    private int lastVisibleItem;
    private String poiKeyword;
    private String busLineKeyword;
    private long lastInputTime = 0;
    private PoiSearch poiSearch;             // poi查找接口
    private PoiSearch.Query poiQuery;        // poi 搜索条件类
    private Inputtips tipsSearch;

    /**
     * Next page number to request for each search; replies that carry items advance it.
     */
    private int poiPage = 0;
    private int busLinePage = 0;
    private String cityName = "北京";       //要搜索的城市
    private LatLng center = null;
    private BusLineQuery busLineQuery;
    private BusLineSearch busLineSearch;
    private Location startLocation;
    private LocationHelper locationHelper;

    /**
     * 记录每页返回PoiItem列表，获取不必加载到footer时使用。
     * <p/>
     * key：page  第几页
     * value：第几页的PoiItem列表
     */
    private Map<Integer, List<PoiItem>> poiPagesByIndex = new HashMap<>();


    /**
     * Bus lines converted by toPoiItem in the combined search mode, placed ahead of the POI
     * results on page 0.
     */
    private List<PoiItem> busLinePois = new ArrayList<>();

    @Override
    protected void onInit(Bundle savedInstanceState) {
        super.onInit(savedInstanceState);
        initViews();
    }

    @Override
    protected void onDestroy() {
        if (locationHelper != null) {
            locationHelper.destroy(true);
        }
        clearResults();
        super.onDestroy();
    }

    private void initViews() {
        // With a passed-in location, city and centre come from it; otherwise a location helper is
        // started, cityName keeps its default and center stays null, and center is read only by
        // bound POI searches.
        startLocation = (Location) getIntent().getSerializableExtra("location");
        if (startLocation == null) {
            locationHelper = new LocationHelper(this);
            locationHelper.setListener(this);
            locationHelper.start();
        } else {
            cityName = startLocation.getCityName();
            center = new LatLng(startLocation.getLat(), startLocation.getLng());
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                switch (mode) {
                    case tipsMode:
                        // In tips mode the base class handles back, which closes the screen.
                        super.onKeyDown(keyCode, event);
                        break;
                    case poiMode:
                    case busLineMode:
                    case busLineSearchMode:
                        // Any result mode drops back to tips mode: results are cleared, and unless
                        // the field is empty the cached tips are shown again, or fetched if there
                        // are none.
                        mode = tipsMode;
                        clearResults();
                        if (getKeyword() == null || getKeyword().equals(""))
                            break;
                        if (!tips.isEmpty()) {
                            TipAdapter tipAdapter = (TipAdapter) createAdapter(tipsMode);
                            getListView().setAdapter(tipAdapter);
                        } else
                            requestTips();
                        break;
                }
                // Back is always reported as handled, so the system does not act on it again.
                result = true;
                break;
            default:
                result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    /**
     * Resets both page counters and every result list; the tips list is kept so back navigation
     * can show it again.
     */
    private void clearResults() {
        poiPage = 0;
        busLinePage = 0;
        poiResults.clear();
        poiPagesByIndex.clear();
        busLines.clear();
        busLinePois.clear();
    }

    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {
        // do nothing
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            if (mode == tipsMode) {
                final Tip tip = (Tip) parent.getItemAtPosition(position);
                final String poiID = tip.getPoiID();
                if (poiID != null && poiID.length() > 0) {
                    // A POI ID whose first four characters are digits, the first not zero, is
                    // handled as a bus line and searched by name; any other ID starts a POI search
                    // for the tip name.
                    if (isNumeric(poiID.subSequence(0, 4))) {
                        mode = busLineMode;
                        busLineKeyword = tip.getName();
                        busLines.clear();
                        searchBusLine();
                    } else {
                        mode = poiMode;
                        poiKeyword = tip.getName();
                        poiResults.clear();
                        searchPoi(false);
                    }
                }
            } else if (mode == poiMode) {
                PoiItem poi = (PoiItem) parent.getItemAtPosition(position);
                // The page is the result's index divided by ten, the page size; index 23 opens
                // page 2 from poiPagesByIndex.
                final int index = poiResults.indexOf(poi);
                openPoiRoute(poi, index / 10);
            } else if (mode == busLineMode) {
                BusLineItem busLine = (BusLineItem) parent.getItemAtPosition(position);
                openBusLineDetail(busLine);
            } else if (mode == busLineSearchMode) {
                PoiItem poiItem = (PoiItem) parent.getItemAtPosition(position);
                final String poiId = poiItem.getPoiId();
                // All-digit IDs are matched against busLines by ID to open that line; other rows
                // are POIs, whose page is counted within poiResults after the bus line rows, so
                // with three bus line rows overall row 15 becomes 12, page 1.
                if (isNumeric(poiId)) {
                    for (BusLineItem busLine : busLines) {
                        if (busLine.getBusLineId().equals(poiId)) {
                            ToastUtil.show("click bus item  busID = " + busLine.getBusLineId());
                            openBusLineDetail(busLine);
                        }
                    }
                } else {
                    openPoiRoute(poiItem, poiResults.subList(busLinePois.size(), poiResults.size()).indexOf(poiItem) / 10);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean isNumeric(CharSequence str) {
        // matches() requires the whole input to be digits without a leading zero, or exactly "0".
        return Pattern.compile("^[1-9]\\d*|0$").matcher(str).matches();
    }

    private void openPoiRoute(PoiItem chosenPoi, int index) {
        // Passes the chosen POI together with every POI on its page, looked up by page number.
        ArrayList<PoiItem> pois = (ArrayList<PoiItem>) poiPagesByIndex.get(index);
        Intent intent = new Intent(this, GaodePoiRouteActivity.class);
        intent.putExtra("start_location", startLocation);
        intent.putExtra("chosen_poi", chosenPoi);
        intent.putParcelableArrayListExtra("poi_items", pois);
        startActivity(intent);
    }

    private void openBusLineDetail(BusLineItem busLine) {
        Intent intent = new Intent(this, BusLineDetailActivity.class);
        intent.putExtra("start_location", startLocation);
        intent.putExtra("chosen_busline", busLine);
        startActivity(intent);
    }

    /**
     * Builds a fresh query from poiKeyword, cityName and poiPage and reuses one PoiSearch object;
     * unbound searches clear any earlier bound, and bound ones use a radius of 1000 around center.
     */
    private void searchPoi(boolean isBound) {
        showLoadingDialog();
        poiQuery = buildPoiQuery();
        if (poiSearch == null) {
            poiSearch = new PoiSearch(this, poiQuery);
        } else {
            poiSearch.setQuery(poiQuery);
        }
        poiSearch.setOnPoiSearchListener(this);
        if (isBound)
            poiSearch.setBound(new PoiSearch.SearchBound(new LatLonPoint(center.latitude, center.longitude), 1000, true));
        else
            poiSearch.setBound(null);
        poiSearch.searchPOIAsyn();
    }

    private PoiSearch.Query buildPoiQuery() {
        // Page size is 10, which the page arithmetic in onItemClick and PoiAdapter relies on;
        // results are limited to cityName.
        PoiSearch.Query query = new PoiSearch.Query(poiKeyword, "", cityName);
        query.setPageNum(poiPage);
        query.setPageSize(10);
        query.setCityLimit(true);
        return query;
    }

    private void searchBusLine() {
        showLoadingDialog();
        busLineQuery = buildBusLineQuery();
        // A new BusLineSearch is created for each page, so its listener must be set again before
        // the async request.
        busLineSearch = new BusLineSearch(this, busLineQuery);// 设置查询
        busLineSearch.setOnBusLineSearchListener(this);
        busLineSearch.searchBusLineAsyn();// 异步查询公交线路名称
    }

    private BusLineQuery buildBusLineQuery() {
        BusLineQuery query = new BusLineQuery(busLineKeyword, BusLineQuery.SearchType.BY_LINE_NAME, cityName);// 第一个参数表示公交线路名，第二个参数表示公交查询类型，第三个参数表示公交查询城市区号或者城市名
        query.setPageSize(10);// 设置每页返回多少条结果
        query.setPageNumber(busLinePage);// 设置查询页码
        return query;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Only the modes that show POIs page on scroll: when scrolling stops with the last row
        // visible, the footer is shown and the next poiPage is requested.
        if (mode == poiMode || mode == busLineSearchMode) {
            final String keyword = getKeyword();
            if (!keyword.equals("") && keyword != null)
                if (lastVisibleItem == view.getCount() && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    setFooterVisibility(View.VISIBLE);
                    searchPoi(false);
                }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        lastVisibleItem = firstVisibleItem + visibleItemCount;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Changes within 500 ms of lastInputTime are dropped; otherwise a non-empty keyword
        // switches to tips mode, resets both pages and requests tips.
        long now = new Date().getTime();
        if (now - lastInputTime < 500) {
            lastInputTime = now;
            return;
        }
        if (getKeyword() != null && !getKeyword().equals("")) {
            mode = tipsMode;
            poiPage = 0;
            busLinePage = 0;
            requestTips();
        }
    }

    private void requestTips() {
        // Tips are limited to the keyword and current city; one Inputtips object is created lazily
        // and reused, and its reply arrives in onGetInputtips.
        InputtipsQuery query = new InputtipsQuery(getKeyword(), cityName);
        if (tipsSearch == null)
            tipsSearch = new Inputtips(this, this);
        tipsSearch.setQuery(query);
        tipsSearch.requestInputtipsAsyn();
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void onGetInputtips(List<Tip> tipList, int rCode) {
        // On success the shared tips list is refilled and a new TipAdapter is built over it; other
        // codes only show a toast.
        if (rCode == 1000) { // 正确返回
            if (!EmptyUtils.isEmptyCollection(tips)) {
                tips.clear();
            }
            tips.addAll(tipList);
            TipAdapter tipAdapter = (TipAdapter) createAdapter(tipsMode);
            getListView().setAdapter(tipAdapter);
        } else {
            ToastUtil.show("tips 查询失败  错误码：" + rCode);
        }
    }

    @Override
    public void onPoiItemSearched(PoiItem poiItem, int rCode) {
        // do nothing
    }

    @Override
    public void onPoiSearched(PoiResult poiResult, int rCode) {
        setFooterVisibility(View.GONE);
        if (rCode == 1000) {
            if (poiResult != null && poiResult.getQuery() != null) {
                // Only the reply to the latest poiQuery is used; replies to superseded queries are
                // dropped, though the loading dialog is still dismissed.
                if (poiResult.getQuery().equals(poiQuery)) {
                    List<PoiItem> poiItems = poiResult.getPois();
                    List<SuggestionCity> suggestionCities = poiResult.getSearchSuggestionCitys();
                    // Each page's items are stored by page number, so openPoiRoute can pass the
                    // whole page on.
                    poiPagesByIndex.put(poiPage, poiItems);
                    if (mode == busLineSearchMode && !EmptyUtils.isEmptyCollection(busLinePois)) {
                        // In the combined mode the bus line rows go in ahead of the first POI page
                        // only, so later pages just append.
                        if (poiPage == 0)
                            poiResults.addAll(busLinePois);
                    }

                    poiResults.addAll(poiItems);

                    if (poiResults != null && !poiResults.isEmpty()) {
                        PoiAdapter poiAdapter = (PoiAdapter) createAdapter(poiMode);
                        getListView().setAdapter(poiAdapter);
                        // Page 0 selects row 0; later pages select page * 10 + busLines.size(), so
                        // page 1 after three bus lines selects row 13, the first row of the new
                        // page.
                        if (poiPage == 0)
                            poiAdapter.updateResults(poiResults, poiPage, 0);
                        else
                            poiAdapter.updateResults(poiResults, poiPage, busLines.size());
                        // The page advances only when something is shown; empty results show a
                        // suggested city or a not-found message and return to tips mode.
                        poiPage++;
                    } else if (suggestionCities != null && !suggestionCities.isEmpty()) {
                        String infomation = "当前城市：" + cityName + ";推荐查找城市：" + suggestionCities.get(0).getCityName();
                        ToastUtil.show(infomation);
                        mode = tipsMode;
                    } else {
                        ToastUtil.show("很抱歉没有在当前：" + cityName + "找到" + getKeyword());
                        mode = tipsMode;
                    }

                }
            }
        } else {
            ToastUtil.show("查找poi出错，错误码：" + rCode);
            mode = tipsMode;
        }
        dismissLoadingDialog();
    }

    @Override
    public void onBusLineSearched(BusLineResult busLineResult, int rCode) {
        setFooterVisibility(View.GONE);
        if (rCode == 1000) {
            if (busLineResult != null && busLineResult.getQuery() != null) {
                // Replies to an older busLineQuery are ignored, as in onPoiSearched.
                if (busLineResult.getQuery().equals(busLineQuery)) {
                    if (busLineResult.getQuery().getCategory() == BusLineQuery.SearchType.BY_LINE_NAME) {
                        List<BusLineItem> busLineItems = busLineResult.getBusLines();
                        if (busLineItems != null && !busLineItems.isEmpty()) {
                            busLines.addAll(busLineItems);

                            // The combined search converts each line to a POI row and keeps
                            // fetching line pages until getPageCount is reached, then starts the
                            // POI search; the plain bus line mode shows the lines directly and
                            // scrolls to the page just added.
                            if (mode == busLineSearchMode) {
                                for (BusLineItem busLineItem : busLineItems) {
                                    PoiItem poiItem = toPoiItem(busLineItem);
                                    busLinePois.add(poiItem);
                                }
                                busLinePage++;
                                if (busLinePage < busLineResult.getPageCount())
                                    searchBusLine();
                                else
                                    searchPoi(false);
                            } else {
                                BusLineAdapter busLineAdapter = (BusLineAdapter) createAdapter(busLineMode);
                                getListView().setAdapter(busLineAdapter);
                                busLineAdapter.scrollToPage(busLinePage);
                                busLinePage++;
                            }
                        } else {
                            // Whenever the combined search gets no usable line page it falls
                            // through to the POI search, so POIs are still looked up.
                            if (mode == busLineSearchMode)
                                searchPoi(false);
                        }
                    } else {
                        if (mode == busLineSearchMode)
                            searchPoi(false);
                    }
                }
            }
        } else {
            // On an error code the combined search still continues with POIs, and the error toast
            // is shown as well.
            if (mode == busLineSearchMode)
                searchPoi(false);
            ToastUtil.show("查找busline出错，错误码：" + rCode);
        }
        dismissLoadingDialog();
    }

    private PoiItem toPoiItem(BusLineItem busLine) {
        PoiItem poiItem;
        String busLineName = busLine.getBusLineName();

        String descString = "";

        Date firstTime = busLine.getFirstBusTime();
        Date lastTime = busLine.getLastBusTime();

        if (firstTime != null && lastTime != null) {
            descString = "首班车：" + DateFormat.format("HH:mm", firstTime) + "末班车：" + DateFormat.format("HH:mm", lastTime);
        } else {
            descString = "首班车：" + "末班车：";
        }

        // The bus line ID becomes the POI ID, which is how onItemClick tells these rows apart and
        // finds the line again; the row has no point, and its snippet carries the departure times.
        poiItem = new PoiItem(busLine.getBusLineId(), null, busLineName, descString);
        return poiItem;
    }

    @Override
    CharSequence getHint() {
        return null;
    }

    @Override
    void onSearch() {
        final String keyword = getKeyword();
        // A non-empty keyword starts the combined search: results are reset, both keywords are
        // set, and bus lines are searched first.
        if (keyword != null && keyword.length() > 0) {
            clearResults();
            busLineKeyword = keyword;
            poiKeyword = keyword;
            mode = busLineSearchMode;
            searchBusLine();
        }
    }

    /**
     * Builds a new adapter over the shared lists for tips, POI or bus line mode; any other value,
     * including the combined mode, gives null, so callers pass poiMode to show combined results.
     */
    private BaseAdapter createAdapter(int mode) {
        BaseAdapter adapter = null;
        switch (mode) {
            case tipsMode:
                adapter = new TipAdapter(this, tips, getKeyword());
                break;
            case poiMode:
                adapter = new PoiAdapter(getListView(), poiResults, false);
                break;
            case busLineMode:
                adapter = new BusLineAdapter(getListView(), busLines);
                break;
            default:
                break;
        }
        return adapter;
    }
}
