/*
 * Lets the user pick a place and returns it to the caller as a Location in the result intent. In
 * city mode it searches POIs by keyword within the passed location's city. Otherwise it starts
 * from the user's saved location, or from a fresh location fix, and lists places around that
 * point. Searches run asynchronously; their callbacks fill poiItems and the shared PoiAdapter, and
 * they drop replies that do not match the latest query.
 */
package com.syvovio.activity.where.route;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;

import cn.syvovio.chcare.core.webapi.bean.Location;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.core.SuggestionCity;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.syvovio.activity.util.ToastUtil;
import com.syvovio.activity.where.map.LocationHelper;
import com.syvovio.common.Logger;
import com.syvovio.common.database.session.UserSession.CurrentFamilyCache;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FamilyPoiSearchActivity extends BaseSearchActivity implements AMapLocationListener, GeocodeSearch.OnGeocodeSearchListener, PoiSearch.OnPoiSearchListener {
    private PoiSearch poiSearch;
    private PoiSearch.Query query;
    private boolean isCity;
    private PoiAdapter adapter;
    private List<PoiItem> poiItems;
    private int lastVisibleIndex;
    private RegeocodeQuery regeocodeQuery;
    private GeocodeSearch geocodeSearch;
    /**
     * Selector values for search(): a POI keyword query, or reverse geocoding of centerLatLng.
     */
    private final int modePoi = 0, modeGeocode = 1;
    private LocationHelper locationHelper;
    private Location location;
    /**
     * Set only when a change lands within 500 ms of the stored value, and compared in
     * onTextChanged.
     */
    private long lastTextChangeTime = 0;
    private final Handler restartHandler = new Handler();

    /**
     * buildPoiQuery limits searches to cityName, so a keyword search made before any location is
     * known stays inside this default city.
     */
    public FamilyPoiSearchActivity() {
        super();
        cityName = "北京";
        centerLatLng = null;
        pageIndex = 0;
        poiItems = new ArrayList<PoiItem>();
    }

    private String cityName;
    private LatLng centerLatLng;
    private int pageIndex;

    @Override
    protected void onInit(final Bundle savedInstanceState) {
        super.onInit(savedInstanceState);
        // adapter is still null here. It is created and attached to the list when the first
        // results arrive.
        getListView().setAdapter(adapter);
        initViews();
    }

    private void initViews() {
        try {
            Intent intent = getIntent();
            // isCity is true when the extra is absent.
            isCity = intent.getBooleanExtra("isCity", true);
            if (isCity) {
                Serializable extra = intent.getSerializableExtra("location");
                if (extra != null) {
                    location = (Location) extra;
                    cityName = location.getCityName();
                }
            } else {
                // The loading dialog stays up until a POI or reverse-geocode callback dismisses
                // it.
                showLoadingDialog();
                // 先尝试获取当前地址
                location = CurrentFamilyCache.getCurrentUser().getMyLocationAddr();
                // With no saved location, a location fix is requested. onLocationChanged then
                // stops the helper and runs a POI search around the fix.
                if (location == null) {
                    locationHelper = new LocationHelper(this);
                    locationHelper.setListener(this);
                    locationHelper.start();
                } else {
                    centerLatLng = new LatLng(location.getLat(), location.getLng());
                    cityName = location.getCityName();
                    // With a saved location, the center is reverse-geocoded straight away to list
                    // its address and the places near it.
                    search(modeGeocode, true);
                }
            }
        } catch (Exception e) {
            Logger.logError(this, e);
        }
    }

    // 按模式进行poi搜索或反地理编码
    private void search(int mode, boolean resetCenter) {
        try {
            switch (mode) {
                case modePoi: {
                    query = buildPoiQuery();
                    if (poiSearch == null)
                        poiSearch = new PoiSearch(this, query);
                    else
                        poiSearch.setQuery(query);
                    poiSearch.setOnPoiSearchListener(this);
                    // resetCenter limits results to a 1000 m circle around centerLatLng. Keyword
                    // searches pass false and clear the bound, leaving only the city limit from
                    // buildPoiQuery.
                    if (resetCenter)
                        poiSearch.setBound(new PoiSearch.SearchBound(new LatLonPoint(centerLatLng.latitude, centerLatLng.longitude), 1000, true));
                    else
                        poiSearch.setBound(null);
                    // Results arrive in onPoiSearched, which compares them with the current query
                    // field so that replies from superseded searches are dropped.
                    poiSearch.searchPOIAsyn();
                    break;
                }
                case modeGeocode: {
                    regeocodeQuery = buildRegeocodeQuery();
                    if (geocodeSearch == null)
                        geocodeSearch = new GeocodeSearch(this);
                    geocodeSearch.setOnGeocodeSearchListener(this);
                    geocodeSearch.getFromLocationAsyn(regeocodeQuery);
                    break;
                }

            }
        } catch (Exception e) {
            Logger.logErrorMessage(this, e.getMessage());
        }
    }

    private RegeocodeQuery buildRegeocodeQuery() {
        // 1000 is the search radius in metres around the center, and GeocodeSearch.AMAP selects
        // AMap coordinates.
        return new RegeocodeQuery(
                new LatLonPoint(centerLatLng.latitude, centerLatLng.longitude),
                1000,
                GeocodeSearch.AMAP);
    }

    private PoiSearch.Query buildPoiQuery() {
        // Each page holds 10 results and is chosen by pageIndex, which this class starts at 0.
        // setCityLimit keeps results inside cityName.
        PoiSearch.Query query = new PoiSearch.Query(getKeyword(), "", cityName);
        query.setPageNum(pageIndex);
        query.setPageSize(10);
        query.setCityLimit(true);
        return query;
    }

    private void returnResult(PoiItem poi) {
        Intent data = new Intent();
        // A missing POI or point cancels with an empty intent; clicking row 0 takes this path.
        if (poi == null || poi.getLatLonPoint() == null) {
            setResult(Activity.RESULT_CANCELED, data);
            finish();
            return;
        }
        Location location = new Location();
        String cityAndAddr = poi.getSnippet();
        Log.e("dev", cityAndAddr);
        // In city mode the stored address is the snippet followed by the title; otherwise it is
        // only the title.
        if (isCity)
            location.setAddr(cityAndAddr + poi.getTitle());
        else
            location.setAddr(poi.getTitle());
        location.setLat(poi.getLatLonPoint().getLatitude());
        location.setLng(poi.getLatLonPoint().getLongitude());
        data.putExtra("location", location);
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View arg1, int position, long arg3) {
        // Row 0 cancels the pick. Rows between it and the last row map to item position - 1, and
        // the last row does nothing.
        if (position == 0) {
            returnResult(null);
        } else if (position > 0 && position < adapterView.getCount() - 1) {
            returnResult((PoiItem) adapterView.getItemAtPosition(position - 1));
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        String keyStr = getKeyword();
        // The next page loads only when a keyword is typed, the list is scrolled to its end and
        // scrolling has stopped. The footer stays visible until a search callback hides it.
        if (!keyStr.equals("") && keyStr != null) {
            if (lastVisibleIndex == view.getCount() && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                setFooterVisibility(View.VISIBLE);
                search(modePoi, false);
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Index just past the last visible row, so it equals the item count once the end is on
        // screen; for example, first 5 plus 8 visible gives 13 for a 13-row list.
        lastVisibleIndex = firstVisibleItem + visibleItemCount;
    }

    @Override
    public void onLocationChanged(AMapLocation location) {
        // Error code 0 means a usable fix: updates stop and a nearby POI search runs in the fix's
        // city. On error the helper is restarted after 2000 ms, and this repeats until a fix
        // succeeds or onDestroy removes the pending restart.
        if (location.getErrorCode() == 0) {
            centerLatLng = new LatLng(location.getLatitude(), location.getLongitude());
            cityName = location.getCity();
            locationHelper.stop();
            search(modePoi, true);
        } else {
            ToastUtil.show("定位错误，错误码：" + location.getErrorCode());
            restartHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    locationHelper.start();
                }
            }, 2000);
        }
    }

    @Override
    public void onPoiItemSearched(PoiItem arg0, int arg1) {

    }

    @Override
    public void onPoiSearched(PoiResult result, int rcode) {
        // The loading dialog and the paging footer are cleared on every reply, whether it
        // succeeded or not.
        dismissLoadingDialog();
        setFooterVisibility(View.GONE);
        if (rcode == 1000) {
            if (result != null && result.getQuery() != null) {
                // Replies to any query other than the latest one built are ignored.
                if (result.getQuery().equals(query)) {
                    ArrayList<PoiItem> _poiList = result.getPois();
                    // Page 0 replaces the list; later pages are appended to it.
                    if (pageIndex == 0)
                        poiItems = _poiList;
                    else
                        poiItems.addAll(_poiList);

                    List<SuggestionCity> suggestionCities = result
                            .getSearchSuggestionCitys();
                    if (poiItems != null && !poiItems.isEmpty()) {
                        if (adapter == null) {
                            adapter = new PoiAdapter(getListView(), poiItems, true);
                            getListView().setAdapter(adapter);
                        } else
                            adapter.updateResults(poiItems, pageIndex, 0);
                        // The check is on the accumulated list, so pageIndex advances whenever
                        // anything has been collected, even if this page itself was empty.
                        pageIndex++;
                    } else if (suggestionCities != null && !suggestionCities.isEmpty()) {
                        ToastUtil.show("当前城市：" + cityName + ";推荐查找城市："
                                + suggestionCities.get(0).getCityName());
                    } else {
                        ToastUtil.show("很抱歉没有在当前：" + cityName + "找到"
                                + getKeyword());
                    }
                }
            }
        } else {
            ToastUtil.show("查找poi出错，错误码：" + rcode);
        }
    }

    // 编码poi关键词查询结果
    @Override
    public void onGeocodeSearched(GeocodeResult arg0, int arg1) {
    }

    // 反编码中心点查询结果
    @Override
    public void onRegeocodeSearched(RegeocodeResult result, int rcode) {
        dismissLoadingDialog();
        setFooterVisibility(View.GONE);
        if (rcode == 1000) {
            if (result != null && result.getRegeocodeQuery() != null)
                if (result.getRegeocodeQuery().equals(regeocodeQuery)) {
                    RegeocodeAddress regeodecodeAddress = result.getRegeocodeAddress();
                    if (regeodecodeAddress != null) {
                        // The center becomes the first list item, built from cityName and the
                        // formatted address, and it replaces any earlier items.
                        PoiItem currentPoiItem = new PoiItem("", new LatLonPoint(
                                centerLatLng.latitude, centerLatLng.longitude),
                                cityName, regeodecodeAddress.getFormatAddress());
                        poiItems.clear();
                        poiItems.add(currentPoiItem);
                    }
                    List<PoiItem> pois = regeodecodeAddress != null ? regeodecodeAddress.getPois() : null;
                    // The list is created or refreshed only when nearby POIs exist. With none,
                    // poiItems holds just the center, but the list is not redrawn.
                    if (pois != null && !pois.isEmpty()) {
                        poiItems.addAll(pois);
                        if (adapter == null) {
                            adapter = new PoiAdapter(getListView(), poiItems, true);
                            getListView().setAdapter(adapter);
                        } else
                            adapter.updateResults(poiItems, 0, 0);
                    }
                }
        } else {
            ToastUtil.show("查找poi出错，错误码：" + rcode);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    // 注意，poi搜索时对时间间隔进行限制
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        long now = new Date().getTime();
        // A change within 500 ms of lastTextChangeTime only records the time. Otherwise a keyword
        // of two or more characters restarts paging at 0 and runs a city-wide POI search.
        if (now - lastTextChangeTime < 500)
            lastTextChangeTime = now;
        else if (getKeyword().length() >= 2) {
            pageIndex = 0;
            search(modePoi, false);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    protected void onDestroy() {
        // Pending location restarts are dropped before destruction. The helper exists, and is
        // stopped, only when a fix had to be requested.
        restartHandler.removeCallbacksAndMessages(null);
        if (locationHelper != null)
            locationHelper.stop();
        super.onDestroy();
    }

    @Override
    CharSequence getHint() {
        return "搜索位置";
    }

    @Override
    void onSearch() {
        // Unlike typing, which needs two characters, an explicit search runs with one character
        // and shows the loading dialog.
        if (getKeyword().length() >= 1) {
            pageIndex = 0;
            showLoadingDialog();
            search(modePoi, false);
        }
    }

}
