// Stand-in for the AMap search SDK: place search by keyword in a city, or around a point, answered
// from the stand-in's place list (StandInPlaces) on the main looper with code 1000.
package com.amap.api.services.poisearch;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.core.StandInPlaces;
import com.amap.api.services.core.SuggestionCity;

import java.util.ArrayList;
import java.util.List;

public class PoiSearch {
    public interface OnPoiSearchListener {
        void onPoiSearched(PoiResult result, int rCode);

        void onPoiItemSearched(PoiItem item, int rCode);
    }

    public static class Query {
        final String keyword, city;
        private int pageNum, pageSize = 20;

        /**
         * The type argument is ignored, so no category filter applies, unlike the SDK, which
         * limits results to the given place types.
         */
        public Query(String keyword, String type, String city) {
            this.keyword = keyword;
            this.city = city;
        }

        /** Zero-based. */
        public void setPageNum(int pageNum) {
            this.pageNum = pageNum;
        }

        public void setPageSize(int pageSize) {
            this.pageSize = pageSize;
        }

        public int getPageSize() {
            return pageSize;
        }

        /**
         * Empty body: the limit flag changes nothing here, whereas the SDK uses it to keep results
         * inside the query's city.
         */
        public void setCityLimit(boolean limit) {
        }
    }

    /** A circle of radius metres; results are sorted nearest first. */
    public static class SearchBound {
        final LatLonPoint center;
        final int radius;

        /**
         * The distanceSort flag is ignored: near() always returns places nearest first, while the
         * SDK sorts by distance only when asked.
         */
        public SearchBound(LatLonPoint center, int radius, boolean distanceSort) {
            this.center = center;
            this.radius = radius;
        }
    }

    private Query query;
    private SearchBound bound;
    private OnPoiSearchListener listener;

    public PoiSearch(Context context, Query query) {
        this.query = query;
    }

    public void setQuery(Query query) {
        this.query = query;
    }

    public void setBound(SearchBound bound) {
        this.bound = bound;
    }

    public void setOnPoiSearchListener(OnPoiSearchListener listener) {
        this.listener = listener;
    }

    /** A bound searches its circle whatever the city; otherwise only the query's city is searched. */
    public void searchPOIAsyn() {
        final Query q = query;
        List<StandInPlaces.Place> places = bound == null ? StandInPlaces.PLACES
                : StandInPlaces.near(bound.center.getLatitude(), bound.center.getLongitude(), bound.radius);
        boolean inCity = bound != null || StandInPlaces.inCity(q.city);
        List<PoiItem> found = new ArrayList<PoiItem>();
        for (StandInPlaces.Place p : places)
            if (StandInPlaces.matches(p.name, p.address, q.keyword))
                found.add(new PoiItem(p.id, new LatLonPoint(p.lat, p.lng), p.name, p.district + p.address));
        final List<SuggestionCity> cities = new ArrayList<SuggestionCity>();
        if (!inCity && !found.isEmpty())
            cities.add(new SuggestionCity(StandInPlaces.CITY));
        final ArrayList<PoiItem> page = inCity ? StandInPlaces.page(found, q.pageNum, q.pageSize)
                : new ArrayList<PoiItem>();
        final OnPoiSearchListener l = listener;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (l != null)
                    l.onPoiSearched(new PoiResult(q, page, cities), 1000);
            }
        });
    }
}
