// Stand-in for the Baidu map SDK: the answer to a place detail search, which no caller asks for.
package com.baidu.mapapi.search.poi;

import com.baidu.mapapi.search.core.SearchResult;

public class PoiDetailResult extends SearchResult {
    private PoiDetailResult() {
    }
}
