/*
 * Adds markers to one AMap and hands out marker icons. The two location icons are loaded from
 * drawable resources once, in the constructor. POI markers build their options from a title, a
 * LatLonPoint and an icon, and all of them pass through addMarker, which applies the shared
 * showTitle flag to each new marker.
 */
package com.syvovio.activity.where.map;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.model.BitmapDescriptor;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.services.core.LatLonPoint;
import com.syvovio.mhome.R;

public class MarkerHelper {
    private BitmapDescriptor normalIcon;// 普通尺寸定位图标
    private BitmapDescriptor largeIcon;// 大尺寸定位图标
    private AMap aMap;
    /**
     * Read by addMarker when a marker is created, so changing it affects only markers added
     * afterwards.
     */
    private boolean showTitle = true;
    /**
     * Fixed level handed out by getDefaultZoom. getZoom instead reads the live camera.
     */
    private static final float DEFAULT_ZOOM = 17;

    public MarkerHelper(AMap aMap) {
        this.aMap = aMap;
        initIcons();
    }

    private void initIcons() {
        normalIcon = BitmapDescriptorFactory.fromResource(R.drawable.cellphone_marker);
        largeIcon = BitmapDescriptorFactory.fromResource(R.drawable.cellphone_large_marker);
    }

    /** 设置是否显示地图缩放键*/
    public void setZoomControlsVisible(boolean hasZoom) {
        aMap.getUiSettings().setZoomControlsEnabled(hasZoom);
    }

    /** 设置地图缩放键是否可用 */
    public void setEnabled(boolean enabled) {
        // Delegates to setZoomControlsVisible, so it toggles the zoom buttons and nothing else.
        setZoomControlsVisible(enabled);
    }

    /** 设置点击标记时是否弹出标题（标题用作标记的键时不弹出） */
    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    /** 添加标记*/
    public Marker addMarker(MarkerOptions options) {
        Marker marker = aMap.addMarker(options);
        marker.setInfoWindowEnable(showTitle);
        return marker;
    }

    /** 添加poi标记*/
    public Marker addPoiMarker(String title, LatLonPoint point, BitmapDescriptor icon) {
        MarkerOptions options = new MarkerOptions();
        // The service-side LatLonPoint is converted to the map's LatLng. Markers made here cannot
        // be dragged.
        LatLng location = new LatLng(point.getLatitude(), point.getLongitude());
        options.title(title).position(location).icon(icon).draggable(false);
        return addMarker(options);
    }

    /** 添加poi标记*/
    public Marker addPoiMarkerWithIcon(String title, LatLonPoint point, int iconSrc) {
        return addPoiMarker(title, point, BitmapDescriptorFactory.fromResource(iconSrc));
    }

    /** 获取当前地图缩放级别 */
    public float getZoom() {
        return aMap.getCameraPosition().zoom;
    }

    /** 默认的缩放级别 */
    public float getDefaultZoom() {
        return DEFAULT_ZOOM;
    }

    /** 获取普通尺寸定位图标 */
    public BitmapDescriptor getNormalIcon() {
        return normalIcon;
    }

    /** 获取大尺寸定位图标 */
    public BitmapDescriptor getLargeIcon() {
        return largeIcon;
    }

    /** 根据图片id，加载图片，得到对应得图标 */
    public BitmapDescriptor loadIcon(int iconSrc) {
        // Each call creates a new descriptor from the resource. Unlike the two location icons, it
        // is not cached.
        return BitmapDescriptorFactory.fromResource(iconSrc);
    }
}
