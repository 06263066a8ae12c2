// Stand-in for the AMap search SDK: a place found by a search. Two items are equal when their ids are.
package com.amap.api.services.core;

import android.os.Parcel;
import android.os.Parcelable;

public class PoiItem implements Parcelable {
    private final String poiId, title, snippet;
    private final LatLonPoint point;

    public PoiItem(String poiId, LatLonPoint point, String title, String snippet) {
        this.poiId = poiId;
        this.point = point;
        this.title = title;
        this.snippet = snippet;
    }

    public String getPoiId() {
        return poiId;
    }

    public LatLonPoint getLatLonPoint() {
        return point;
    }

    public String getTitle() {
        return title;
    }

    /** The address. */
    public String getSnippet() {
        return snippet;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PoiItem && String.valueOf(poiId).equals(String.valueOf(((PoiItem) o).poiId));
    }

    @Override
    public int hashCode() {
        return String.valueOf(poiId).hashCode();
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Only the id, title, snippet and point cross the parcel here, while the SDK's PoiItem also
     * carries fields such as its city name and phone number.
     */
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(poiId);
        out.writeString(title);
        out.writeString(snippet);
        out.writeInt(point == null ? 0 : 1);
        if (point != null) {
            out.writeDouble(point.getLatitude());
            out.writeDouble(point.getLongitude());
        }
    }

    public static final Creator<PoiItem> CREATOR = new Creator<PoiItem>() {
        public PoiItem createFromParcel(Parcel in) {
            String id = in.readString(), title = in.readString(), snippet = in.readString();
            LatLonPoint p = in.readInt() == 0 ? null : new LatLonPoint(in.readDouble(), in.readDouble());
            return new PoiItem(id, p, title, snippet);
        }

        public PoiItem[] newArray(int size) {
            return new PoiItem[size];
        }
    };
}
