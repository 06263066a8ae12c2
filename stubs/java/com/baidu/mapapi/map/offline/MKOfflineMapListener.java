// Stand-in for the Baidu map SDK: hears of offline map changes (type, and the city id).
package com.baidu.mapapi.map.offline;

public interface MKOfflineMapListener {
    void onGetOfflineMapState(int type, int state);
}
