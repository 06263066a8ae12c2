// Stand-in for the Baidu map SDK: one page of a place search.
package com.baidu.mapapi.search.poi;

import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.List;

public class PoiResult extends SearchResult {
    private final List<PoiInfo> pois;
    private final int totalPageNum;

    PoiResult(List<PoiInfo> pois, int totalPageNum) {
        this.pois = pois.isEmpty() ? null : pois;
        this.totalPageNum = totalPageNum;
        if (this.pois == null)
            error = ERRORNO.RESULT_NOT_FOUND;
    }

    /** The page's places and bus lines, or null when the page is empty. */
    public List<PoiInfo> getAllPoi() {
        return pois;
    }

    public int getTotalPageNum() {
        return totalPageNum;
    }
}
