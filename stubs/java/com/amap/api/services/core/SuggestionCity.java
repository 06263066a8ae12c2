// Stand-in for the AMap search SDK: a city where a search that found nothing would find places.
package com.amap.api.services.core;

public final class SuggestionCity {
    private final String cityName;

    public SuggestionCity(String cityName) {
        this.cityName = cityName;
    }

    public String getCityName() {
        return cityName;
    }
}
