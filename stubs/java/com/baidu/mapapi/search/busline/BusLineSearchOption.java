// Stand-in for the Baidu map SDK: a bus line request by its uid (from a place search) in a city.
package com.baidu.mapapi.search.busline;

public final class BusLineSearchOption {
    String city, uid;

    public BusLineSearchOption city(String city) {
        this.city = city;
        return this;
    }

    public BusLineSearchOption uid(String uid) {
        this.uid = uid;
        return this;
    }
}
