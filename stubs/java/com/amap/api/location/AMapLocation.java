// Stand-in for the AMap location SDK: one fix (GCJ-02). Error code 0 is a fix; 12 means the
// stand-in has no position set. City and address are those of the nearest listed place.
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {
    private final int errorCode;
    private final String city, address;

    AMapLocation(int errorCode, String city, String address) {
        super("lbs");
        this.errorCode = errorCode;
        this.city = city;
        this.address = address;
        setTime(System.currentTimeMillis());
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getCity() {
        return city;
    }

    public String getAddress() {
        return address;
    }
}
