// Stand-in for the AMap search SDK: the answer to a forward geocode, which no caller asks for.
package com.amap.api.services.geocoder;

public final class GeocodeResult {
    private GeocodeResult() {
    }
}
