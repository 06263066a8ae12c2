// Stand-in for the Baidu map SDK: typed text and city for suggestions.
package com.baidu.mapapi.search.sug;

public final class SuggestionSearchOption {
    String city, keyword;

    public SuggestionSearchOption city(String city) {
        this.city = city;
        return this;
    }

    public SuggestionSearchOption keyword(String keyword) {
        this.keyword = keyword;
        return this;
    }
}
