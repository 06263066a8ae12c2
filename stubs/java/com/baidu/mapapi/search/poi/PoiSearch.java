// Stand-in for the Baidu map SDK: keyword search in a city over the stand-in's place list
// (StandInPlaces): the places, then the bus lines (type BUS_LINE, uid = line id), whose name holds
// the keyword, answered on the main looper.
package com.baidu.mapapi.search.poi;

import com.amap.api.services.core.StandInPlaces;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.StandInBaidu;

import java.util.ArrayList;
import java.util.List;

public class PoiSearch {
    private OnGetPoiSearchResultListener listener;

    private PoiSearch() {
    }

    public static PoiSearch newInstance() {
        return new PoiSearch();
    }

    public void setOnGetPoiSearchResultListener(OnGetPoiSearchResultListener listener) {
        this.listener = listener;
    }

    public boolean searchInCity(PoiCitySearchOption option) {
        if (option.keyword == null || option.keyword.trim().isEmpty())
            return false;
        List<PoiInfo> found = new ArrayList<PoiInfo>();
        if (StandInPlaces.inCity(option.city)) {
            for (StandInPlaces.Place p : StandInPlaces.PLACES)
                if (StandInPlaces.matches(p.name, p.address, option.keyword))
                    found.add(StandInBaidu.poi(p));
            for (StandInPlaces.Line l : StandInPlaces.LINES) {
                if (!l.name.contains(option.keyword.trim()))
                    continue;
                PoiInfo info = new PoiInfo();
                info.name = l.name;
                info.uid = l.id;
                info.city = StandInPlaces.CITY;
                info.address = l.stations.get(0).name + "-" + l.stations.get(l.stations.size() - 1).name;
                info.type = PoiInfo.POITYPE.BUS_LINE;
                found.add(info);
            }
        }
        int size = Math.max(1, option.pageCapacity);
        final PoiResult result = new PoiResult(StandInPlaces.page(found, option.pageNum, size), (found.size() + size - 1) / size);
        final OnGetPoiSearchResultListener l = listener;
        StandInBaidu.post(new Runnable() {
            public void run() {
                if (l != null)
                    l.onGetPoiResult(result);
            }
        });
        return true;
    }

    public void destroy() {
        listener = null;
    }
}
