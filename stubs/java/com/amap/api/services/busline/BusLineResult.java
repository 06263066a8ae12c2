// Stand-in for the AMap search SDK: one page of a bus line search.
package com.amap.api.services.busline;

import java.util.List;

public final class BusLineResult {
    private final BusLineQuery query;
    private final List<BusLineItem> lines;
    private final int pageCount;

    BusLineResult(BusLineQuery query, List<BusLineItem> lines, int pageCount) {
        this.query = query;
        this.lines = lines;
        this.pageCount = pageCount;
    }

    /** The query searched. */
    public BusLineQuery getQuery() {
        return query;
    }

    public List<BusLineItem> getBusLines() {
        return lines;
    }

    public int getPageCount() {
        return pageCount;
    }
}
