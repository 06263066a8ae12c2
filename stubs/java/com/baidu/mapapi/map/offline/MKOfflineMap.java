// Stand-in for the Baidu map SDK: offline city maps. The city list is the stand-in's own; the
// download state of each city is kept for the process (as the SDK keeps it on disk). One city
// downloads at a time, 10% a second on the main looper, others wait; every initialised map's
// listener hears TYPE_DOWNLOAD_UPDATE with the city id at each step.
package com.baidu.mapapi.map.offline;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MKOfflineMap {
    public static final int TYPE_DOWNLOAD_UPDATE = 0;
    public static final int TYPE_VER_UPDATE = 4;
    public static final int TYPE_NEW_OFFLINE = 6;

    /** id|name|size in bytes|province id (0 for none); provinces have no size. */
    private static final String CITIES = """
            1|全国概略图|1863680|0
            101|北京市|61237248|0
            102|上海市|55312384|0
            103|天津市|40263680|0
            104|重庆市|45617152|0
            105|香港特别行政区|12369920|0
            106|澳门特别行政区|3145728|0
            5|河北省|0|0
            201|石家庄市|21430272|5
            202|保定市|18350080|5
            203|唐山市|16777216|5
            6|广东省|0|0
            211|广州市|48234496|6
            212|深圳市|42991616|6
            213|珠海市|12582912|6
            7|江苏省|0|0
            221|南京市|35651584|7
            222|苏州市|33554432|7
            """;
    private static final int[] HOT = { 101, 102, 211, 212 };
    private static final List<MKOLSearchRecord> TOP = new ArrayList<MKOLSearchRecord>();
    private static final Map<Integer, MKOLSearchRecord> BY_ID = new LinkedHashMap<Integer, MKOLSearchRecord>();
    private static final Map<Integer, MKOLUpdateElement> STATES = new LinkedHashMap<Integer, MKOLUpdateElement>();
    private static final List<MKOfflineMap> LIVE = new ArrayList<MKOfflineMap>();
    private static final Handler HANDLER = new Handler(Looper.getMainLooper());

    static {
        for (String row : CITIES.split("\n")) {
            String[] f = row.trim().split("\\|");
            MKOLSearchRecord r = new MKOLSearchRecord();
            r.cityID = Integer.parseInt(f[0]);
            r.cityName = f[1];
            r.size = Integer.parseInt(f[2]);
            BY_ID.put(r.cityID, r);
            MKOLSearchRecord province = BY_ID.get(Integer.parseInt(f[3]));
            if (province == null) {
                TOP.add(r);
            } else {
                if (province.childCities == null)
                    province.childCities = new ArrayList<MKOLSearchRecord>();
                province.childCities.add(r);
                province.size += r.size;
            }
        }
    }

    private static final Runnable TICK = new Runnable() {
        public void run() {
            for (MKOLUpdateElement e : STATES.values()) {
                if (e.status != MKOLUpdateElement.DOWNLOADING)
                    continue;
                e.ratio = Math.min(100, e.ratio + 10);
                if (e.ratio == 100)
                    e.status = MKOLUpdateElement.FINISHED;
                for (MKOfflineMap m : new ArrayList<MKOfflineMap>(LIVE))
                    m.listener.onGetOfflineMapState(TYPE_DOWNLOAD_UPDATE, e.cityID);
                break;
            }
            schedule();
        }
    };

    /** Starts the first waiting city when none downloads, and ticks while one does. */
    private static void schedule() {
        HANDLER.removeCallbacks(TICK);
        MKOLUpdateElement next = null;
        for (MKOLUpdateElement e : STATES.values()) {
            if (e.status == MKOLUpdateElement.DOWNLOADING) {
                HANDLER.postDelayed(TICK, 1000);
                return;
            }
            if (next == null && e.status == MKOLUpdateElement.WAITING)
                next = e;
        }
        if (next != null) {
            next.status = MKOLUpdateElement.DOWNLOADING;
            HANDLER.postDelayed(TICK, 1000);
        }
    }

    private MKOfflineMapListener listener;

    public boolean init(MKOfflineMapListener listener) {
        this.listener = listener;
        if (!LIVE.contains(this))
            LIVE.add(this);
        return true;
    }

    public void destroy() {
        LIVE.remove(this);
    }

    /** The country overview, the municipalities and regions, then the provinces with their cities. */
    public ArrayList<MKOLSearchRecord> getOfflineCityList() {
        return new ArrayList<MKOLSearchRecord>(TOP);
    }

    public ArrayList<MKOLSearchRecord> getHotCityList() {
        ArrayList<MKOLSearchRecord> list = new ArrayList<MKOLSearchRecord>();
        for (int id : HOT)
            list.add(BY_ID.get(id));
        return list;
    }

    /** Cities and provinces whose name holds the text, or null for none. */
    public ArrayList<MKOLSearchRecord> searchCity(String name) {
        ArrayList<MKOLSearchRecord> list = new ArrayList<MKOLSearchRecord>();
        String key = name == null ? "" : name.trim();
        for (MKOLSearchRecord r : BY_ID.values())
            if (!key.isEmpty() && (r.cityName.contains(key) || key.contains(r.cityName)))
                list.add(r);
        return list.isEmpty() ? null : list;
    }

    /** Every city started and not removed, or null for none. */
    public ArrayList<MKOLUpdateElement> getAllUpdateInfo() {
        ArrayList<MKOLUpdateElement> list = new ArrayList<MKOLUpdateElement>();
        for (int id : STATES.keySet())
            list.add(getUpdateInfo(id));
        return list.isEmpty() ? null : list;
    }

    /** A copy of the city's state, or null when it was never started. */
    public MKOLUpdateElement getUpdateInfo(int cityID) {
        MKOLUpdateElement e = STATES.get(cityID), copy = new MKOLUpdateElement();
        if (e == null)
            return null;
        copy.cityID = e.cityID;
        copy.cityName = e.cityName;
        copy.size = e.size;
        copy.ratio = e.ratio;
        copy.status = e.status;
        return copy;
    }

    /** Starts or resumes a city (not a province); false when unknown or already downloaded. */
    public boolean start(int cityID) {
        MKOLSearchRecord r = BY_ID.get(cityID);
        MKOLUpdateElement e = STATES.get(cityID);
        if (r == null || r.childCities != null || (e != null && e.status == MKOLUpdateElement.FINISHED))
            return false;
        if (e == null) {
            e = new MKOLUpdateElement();
            e.cityID = cityID;
            e.cityName = r.cityName;
            e.size = r.size;
            STATES.put(cityID, e);
        }
        if (e.status != MKOLUpdateElement.DOWNLOADING)
            e.status = MKOLUpdateElement.WAITING;
        schedule();
        return true;
    }

    /** Pauses a downloading or waiting city. */
    public boolean pause(int cityID) {
        MKOLUpdateElement e = STATES.get(cityID);
        if (e == null || (e.status != MKOLUpdateElement.DOWNLOADING && e.status != MKOLUpdateElement.WAITING))
            return false;
        e.status = MKOLUpdateElement.SUSPENDED;
        schedule();
        return true;
    }

    /** Deletes a city's download, whatever its state. */
    public boolean remove(int cityID) {
        boolean removed = STATES.remove(cityID) != null;
        schedule();
        return removed;
    }
}
