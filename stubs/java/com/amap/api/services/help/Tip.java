// Stand-in for the AMap search SDK: one input tip, a place or a bus line (whose id is all digits).
package com.amap.api.services.help;

public final class Tip {
    private final String poiId, name, address;

    Tip(String poiId, String name, String address) {
        this.poiId = poiId;
        this.name = name;
        this.address = address;
    }

    public String getPoiID() {
        return poiId;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }
}
