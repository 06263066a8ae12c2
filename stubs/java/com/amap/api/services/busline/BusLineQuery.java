// Stand-in for the AMap search SDK: a bus line search by line name in a city, by zero-based page.
package com.amap.api.services.busline;

public final class BusLineQuery {
    public enum SearchType {
        BY_LINE_NAME
    }

    final String keyword, city;
    private final SearchType category;
    private int pageSize = 10;
    int pageNumber;

    public BusLineQuery(String keyword, SearchType category, String city) {
        this.keyword = keyword;
        this.category = category;
        this.city = city;
    }

    public SearchType getCategory() {
        return category;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
    }
}
