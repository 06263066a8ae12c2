// Stand-in for the Baidu map SDK: suggestions for typed text, the places and bus lines of the
// stand-in's list (StandInPlaces) whose name holds it, answered on the main looper.
package com.baidu.mapapi.search.sug;

import com.amap.api.services.core.StandInPlaces;
import com.baidu.mapapi.search.core.StandInBaidu;

import java.util.ArrayList;
import java.util.List;

public class SuggestionSearch {
    private OnGetSuggestionResultListener listener;

    private SuggestionSearch() {
    }

    public static SuggestionSearch newInstance() {
        return new SuggestionSearch();
    }

    public void setOnGetSuggestionResultListener(OnGetSuggestionResultListener listener) {
        this.listener = listener;
    }

    public boolean requestSuggestion(SuggestionSearchOption option) {
        if (option.keyword == null || option.keyword.trim().isEmpty())
            return false;
        String kw = option.keyword.trim();
        List<SuggestionResult.SuggestionInfo> found = new ArrayList<SuggestionResult.SuggestionInfo>();
        if (StandInPlaces.inCity(option.city)) {
            for (StandInPlaces.Place p : StandInPlaces.PLACES)
                if (p.name.contains(kw))
                    found.add(info(p.name, p.district));
            for (StandInPlaces.Line l : StandInPlaces.LINES)
                if (l.name.contains(kw))
                    found.add(info(l.name, ""));
        }
        final SuggestionResult result = new SuggestionResult(found);
        final OnGetSuggestionResultListener l = listener;
        StandInBaidu.post(new Runnable() {
            public void run() {
                if (l != null)
                    l.onGetSuggestionResult(result);
            }
        });
        return true;
    }

    private static SuggestionResult.SuggestionInfo info(String key, String district) {
        SuggestionResult.SuggestionInfo info = new SuggestionResult.SuggestionInfo();
        info.key = key;
        info.city = StandInPlaces.CITY;
        info.district = district;
        return info;
    }

    public void destroy() {
        listener = null;
    }
}
