// Stand-in for the Baidu map SDK: the download state of one city's offline map.
package com.baidu.mapapi.map.offline;

public class MKOLUpdateElement {
    public static final int DOWNLOADING = 1;
    public static final int WAITING = 2;
    public static final int SUSPENDED = 3;
    public static final int FINISHED = 4;

    public int cityID;
    public String cityName;
    /** Package size in bytes. */
    public int size;
    /** Percent downloaded. */
    public int ratio;
    public int status;
    /** A newer package is out; the stand-in never has one. */
    public boolean update;
}
