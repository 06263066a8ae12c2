// Stand-in for the AMap and Baidu map search servers: the small place list that the AMap and Baidu
// stand-ins answer from, with the great-circle distance and the GCJ-02 / BD-09 shift. Not SDK API.
package com.amap.api.services.core;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public final class StandInPlaces {
    /**
     * The only city the list covers, so a search in any other city finds nothing here, unlike the
     * AMap and Baidu servers, which also answer for other cities.
     */
    public static final String CITY = "北京市";
    /** Places: P|id|name|address|district|lat|lng. Lines: L|id|name|first|last|station,lat,lng;... (GCJ-02). */
    private static final String DATA = """
            P|B000A60DA1|天安门广场|东长安街|东城区|39.905530|116.397640
            P|B000A8UIN8|故宫博物院|景山前街4号|东城区|39.916345|116.397155
            P|B000A83M61|王府井百货大楼|王府井大街255号|东城区|39.914300|116.410800
            P|B000A83C36|北京站|毛家湾胡同甲13号|东城区|39.902900|116.427000
            P|B000A8WSBH|北京西站|莲花池东路118号|丰台区|39.894600|116.321500
            P|B000A8VQ2M|北京南站|永外大街车站路12号|丰台区|39.865200|116.378600
            P|B000A81CB2|天坛公园|天坛东里甲1号|东城区|39.882200|116.406600
            P|B000A9KPQ6|西单大悦城|西单北大街131号|西城区|39.910800|116.373700
            P|B000A7BGMG|北京动物园|西直门外大街137号|西城区|39.938900|116.339000
            P|B000A83GX6|国家图书馆|中关村南大街33号|海淀区|39.943400|116.324000
            P|B000A7I1OC|中关村广场|中关村大街|海淀区|39.983100|116.310700
            P|B000A7O1CU|颐和园|新建宫门路19号|海淀区|39.999900|116.275500
            P|B000A8VNV0|朝阳公园|朝阳公园南路1号|朝阳区|39.944000|116.480000
            P|B000A9P6OE|三里屯太古里|三里屯路19号|朝阳区|39.933900|116.454000
            L|110100013101|1路(公主坟-北京站口东)|05:00|23:00|公主坟,39.907400,116.310700;木樨地,39.907000,116.338000;复兴门,39.907100,116.357000;西单路口东,39.907500,116.376000;天安门西,39.907700,116.392000;天安门东,39.908000,116.403000;王府井,39.908500,116.411000;东单路口西,39.908500,116.418000;北京站口东,39.905000,116.429000
            L|110100010301|103路(北京站-动物园)|05:30|22:30|北京站,39.902900,116.427000;东单路口北,39.912000,116.418000;灯市西口,39.917500,116.410500;美术馆,39.924000,116.410000;故宫,39.925000,116.396000;北海,39.926000,116.387000;西四路口东,39.924000,116.374000;平安里路口南,39.933000,116.373000;动物园,39.938900,116.339000
            L|110100100201|特2路(天坛-北京南站)|06:00|21:00|天坛东门,39.882000,116.419000;天坛南门,39.873500,116.406500;永定门外,39.867000,116.402000;北京南站,39.865200,116.378600
            """;

    public static final class Place {
        public final String id, name, address, district;
        public final double lat, lng;
        Place(String id, String name, String address, String district, double lat, double lng) {
            this.id = id; this.name = name; this.address = address; this.district = district;
            this.lat = lat; this.lng = lng;
        }
        public String formatAddress() { return CITY + district + address; }
    }

    public static final class Line {
        public final String id, name;
        public final Date first, last;
        public final List<Place> stations = new ArrayList<Place>();
        Line(String id, String name, Date first, Date last) {
            this.id = id; this.name = name; this.first = first; this.last = last;
        }
    }

    public static final List<Place> PLACES = new ArrayList<Place>();
    public static final List<Line> LINES = new ArrayList<Line>();

    static {
        try {
            SimpleDateFormat hm = new SimpleDateFormat("HH:mm");
            for (String row : DATA.split("\n")) {
                String[] f = row.trim().split("\\|");
                if (f[0].equals("P")) {
                    PLACES.add(new Place(f[1], f[2], f[3], f[4], Double.parseDouble(f[5]), Double.parseDouble(f[6])));
                } else if (f[0].equals("L")) {
                    Line line = new Line(f[1], f[2], hm.parse(f[3]), hm.parse(f[4]));
                    int i = 0;
                    for (String s : f[5].split(";")) {
                        String[] st = s.split(",");
                        line.stations.add(new Place(String.format("BV%s%02d", f[1].substring(6), ++i), st[0], "",
                                "", Double.parseDouble(st[1]), Double.parseDouble(st[2])));
                    }
                    LINES.add(line);
                }
            }
        } catch (java.text.ParseException e) {
            throw new IllegalStateException(e);
        }
    }

    private StandInPlaces() {
    }

    /** True for no city, or a name, city code or area code of the list's city ("北京", "北京市", "010", "110000"). */
    public static boolean inCity(String city) {
        if (city == null || city.trim().isEmpty())
            return true;
        String c = city.trim();
        if (c.endsWith("市"))
            c = c.substring(0, c.length() - 1);
        return CITY.startsWith(c) || c.equals("010") || c.equals("110000");
    }

    /** True when the keyword is empty or found in the name or address. */
    public static boolean matches(String name, String address, String keyword) {
        return keyword == null || keyword.trim().isEmpty() || name.contains(keyword.trim())
                || (address != null && address.contains(keyword.trim()));
    }

    /** Great-circle distance in metres. */
    public static double distance(double lat1, double lng1, double lat2, double lng2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double dp = p2 - p1, dl = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * 6371009.0 * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    /** Places within radius metres of the point, nearest first. */
    public static List<Place> near(final double lat, final double lng, double radius) {
        List<Place> list = new ArrayList<Place>();
        for (Place p : PLACES)
            if (distance(lat, lng, p.lat, p.lng) <= radius)
                list.add(p);
        Collections.sort(list, new Comparator<Place>() {
            public int compare(Place a, Place b) {
                return Double.compare(distance(lat, lng, a.lat, a.lng), distance(lat, lng, b.lat, b.lng));
            }
        });
        return list;
    }

    /** The nearest place within 50 km, or null when the point is outside the list's city. */
    public static Place nearest(double lat, double lng) {
        // A 50 km radius from any listed place stands in for the city's edge: farther points give
        // null and so an empty reverse-geocode address, where the real server still returns an
        // address there.
        List<Place> list = near(lat, lng, 50000);
        return list.isEmpty() ? null : list.get(0);
    }

    /** Items of the zero-based page, or an empty list past the end. */
    public static <T> ArrayList<T> page(List<T> all, int pageNum, int pageSize) {
        int from = Math.max(0, pageNum) * pageSize;
        return new ArrayList<T>(from >= all.size() ? Collections.<T>emptyList() : all.subList(from, Math.min(all.size(), from + pageSize)));
    }

    private static final double X_PI = Math.PI * 3000.0 / 180.0;

    /** GCJ-02 to BD-09, as {lat, lng}. */
    public static double[] toBd09(double lat, double lng) {
        double z = Math.sqrt(lng * lng + lat * lat) + 0.00002 * Math.sin(lat * X_PI);
        double t = Math.atan2(lat, lng) + 0.000003 * Math.cos(lng * X_PI);
        return new double[] { z * Math.sin(t) + 0.006, z * Math.cos(t) + 0.0065 };
    }

    /** BD-09 to GCJ-02, as {lat, lng}. */
    public static double[] fromBd09(double lat, double lng) {
        double x = lng - 0.0065, y = lat - 0.006;
        double z = Math.sqrt(x * x + y * y) - 0.00002 * Math.sin(y * X_PI);
        double t = Math.atan2(y, x) - 0.000003 * Math.cos(x * X_PI);
        return new double[] { z * Math.sin(t), z * Math.cos(t) };
    }

    /** Web Mercator world pixel {x, y} at a zoom level, 256 pixels a tile: the stand-in map views' projection. */
    public static double[] worldPixel(double lat, double lng, float zoom) {
        double scale = 256 * Math.pow(2, zoom);
        double s = Math.sin(Math.toRadians(Math.max(-85, Math.min(85, lat))));
        return new double[] { (lng + 180) / 360 * scale, (0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)) * scale };
    }
}
