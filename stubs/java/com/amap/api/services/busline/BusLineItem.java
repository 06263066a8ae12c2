// Stand-in for the AMap search SDK: a bus line with its times, stations and path.
package com.amap.api.services.busline;

import android.os.Parcel;
import android.os.Parcelable;

import com.amap.api.services.core.LatLonPoint;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Unlike the SDK's item, which compares by line id, this stub compares by identity, and each
 * search builds new items.
 */
public final class BusLineItem implements Parcelable {
    private final String id, name;
    private final Date first, last;
    private final List<BusStationItem> stations;

    BusLineItem(String id, String name, Date first, Date last, List<BusStationItem> stations) {
        this.id = id;
        this.name = name;
        this.first = first;
        this.last = last;
        this.stations = stations;
    }

    public String getBusLineId() {
        return id;
    }

    public String getBusLineName() {
        return name;
    }

    public Date getFirstBusTime() {
        return first;
    }

    public Date getLastBusTime() {
        return last;
    }

    public List<BusStationItem> getBusStations() {
        return stations;
    }

    /** The path the bus takes: here the straight legs between its stations. */
    public List<LatLonPoint> getDirectionsCoordinates() {
        List<LatLonPoint> path = new ArrayList<LatLonPoint>();
        for (BusStationItem s : stations)
            path.add(s.getLatLonPoint());
        return path;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeString(id);
        out.writeString(name);
        out.writeLong(first.getTime());
        out.writeLong(last.getTime());
        out.writeTypedList(stations);
    }

    public static final Creator<BusLineItem> CREATOR = new Creator<BusLineItem>() {
        public BusLineItem createFromParcel(Parcel in) {
            String id = in.readString(), name = in.readString();
            Date first = new Date(in.readLong()), last = new Date(in.readLong());
            return new BusLineItem(id, name, first, last, in.createTypedArrayList(BusStationItem.CREATOR));
        }

        public BusLineItem[] newArray(int size) {
            return new BusLineItem[size];
        }
    };
}
