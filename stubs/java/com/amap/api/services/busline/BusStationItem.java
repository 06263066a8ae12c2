// Stand-in for the AMap search SDK: a station of a bus line. Two stations are equal when their ids are.
package com.amap.api.services.busline;

import android.os.Parcel;
import android.os.Parcelable;

import com.amap.api.services.core.LatLonPoint;

/**
 * Parcelable bus station whose parcel holds id, name, latitude and longitude in that order;
 * equality and hash use only the id.
 */
public final class BusStationItem implements Parcelable {
    private final String id, name;
    private final LatLonPoint point;

    BusStationItem(String id, String name, LatLonPoint point) {
        this.id = id;
        this.name = name;
        this.point = point;
    }

    public String getBusStationName() {
        return name;
    }

    public LatLonPoint getLatLonPoint() {
        return point;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BusStationItem && id.equals(((BusStationItem) o).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeString(id);
        out.writeString(name);
        out.writeDouble(point.getLatitude());
        out.writeDouble(point.getLongitude());
    }

    public static final Creator<BusStationItem> CREATOR = new Creator<BusStationItem>() {
        public BusStationItem createFromParcel(Parcel in) {
            return new BusStationItem(in.readString(), in.readString(), new LatLonPoint(in.readDouble(), in.readDouble()));
        }

        public BusStationItem[] newArray(int size) {
            return new BusStationItem[size];
        }
    };
}
