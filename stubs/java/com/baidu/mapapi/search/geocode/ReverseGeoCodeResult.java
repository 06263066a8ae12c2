// Stand-in for the Baidu map SDK: the address of a point and the places around it.
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.List;

public class ReverseGeoCodeResult extends SearchResult {
    public static class AddressComponent {
        public String city;
        public String district;
    }

    private final String address;
    private final LatLng location;
    private final AddressComponent detail = new AddressComponent();
    private final List<PoiInfo> pois;

    ReverseGeoCodeResult(String address, String city, String district, LatLng location, List<PoiInfo> pois) {
        this.address = address;
        this.location = location;
        this.pois = pois;
        detail.city = city;
        detail.district = district;
    }

    public String getAddress() {
        return address;
    }

    /** The point asked about. */
    public LatLng getLocation() {
        return location;
    }

    public AddressComponent getAddressDetail() {
        return detail;
    }

    /** Places within 1000 m, nearest first. */
    public List<PoiInfo> getPoiList() {
        return pois;
    }
}
