// Stand-in for the AMap search SDK: the typed text and city for input tips.
package com.amap.api.services.help;

public final class InputtipsQuery {
    final String keyword, city;

    public InputtipsQuery(String keyword, String city) {
        this.keyword = keyword;
        this.city = city;
    }
}
