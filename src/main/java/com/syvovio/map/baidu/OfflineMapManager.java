/*
 * Wraps one Baidu offline map object, which is created and initialised at construction with this
 * instance as its listener, so state callbacks reach onGetOfflineMapState. That method sorts each
 * callback by type into one of three abstract hooks for subclasses. The city lists, search, start,
 * pause and remove calls pass straight through to the same object, and destroy releases it.
 */
package com.syvovio.map.baidu;

import com.baidu.mapapi.map.offline.MKOLSearchRecord;
import com.baidu.mapapi.map.offline.MKOLUpdateElement;
import com.baidu.mapapi.map.offline.MKOfflineMap;
import com.baidu.mapapi.map.offline.MKOfflineMapListener;

import java.util.ArrayList;
import java.util.Locale;

/**
 * 百度离线地图：城市列表、搜索城市、各城市的下载（开始、暂停、删除）；下载进度等变化交给子类
 */
public abstract class OfflineMapManager implements MKOfflineMapListener {
	private final MKOfflineMap offlineMap = new MKOfflineMap();

	public OfflineMapManager() {
		offlineMap.init(this);
	}

	@Override
	public void onGetOfflineMapState(int type, int state) {
		switch (type) {
			case MKOfflineMap.TYPE_DOWNLOAD_UPDATE:
				// For download updates, the state argument is passed as the city id to fetch that
				// city's record; if no record comes back, the hook is not called.
				MKOLUpdateElement element = offlineMap.getUpdateInfo(state);
				if (element != null) {
					onDownloadUpdate(element, state);
				}
				break;
			case MKOfflineMap.TYPE_NEW_OFFLINE:
				// New offline packages reach the hook with a null element; only the state is
				// passed on.
				onNewOffline(null, state);
				break;
			case MKOfflineMap.TYPE_VER_UPDATE:
				// Unlike the download case, version updates are forwarded even when the lookup
				// returns null, so the hook must cope with a null element.
				onVersionUpdate(offlineMap.getUpdateInfo(state), state);
				break;
			default:
				break;
		}
	}

	protected abstract void onNewOffline(MKOLUpdateElement e, int state);

	protected abstract void onVersionUpdate(MKOLUpdateElement e, int state);

	protected abstract void onDownloadUpdate(MKOLUpdateElement e, int state);

	public ArrayList<MKOLSearchRecord> getOfflineCityList() {
		return offlineMap.getOfflineCityList();
	}

	public ArrayList<MKOLSearchRecord> getHotCityList() {
		return offlineMap.getHotCityList();
	}

	public ArrayList<MKOLSearchRecord> searchCity(String name) {
		return offlineMap.searchCity(name);
	}

	public ArrayList<MKOLUpdateElement> getAllUpdateInfo() {
		return offlineMap.getAllUpdateInfo();
	}

	public MKOLUpdateElement getUpdateInfo(int cityId) {
		return offlineMap.getUpdateInfo(cityId);
	}

	public boolean start(int cityId) {
		return offlineMap.start(cityId);
	}

	public boolean pause(int cityId) {
		return offlineMap.pause(cityId);
	}

	public boolean remove(int cityId) {
		return offlineMap.remove(cityId);
	}

	public void destroy() {
		offlineMap.destroy();
	}

	/**
	 * 数据大小：不足 1M 以 K 计，否则以 M 计，保留一位小数
	 */
	public String formatDataSize(int size) {
		// Sizes below 1048576 use integer division, so 1536 gives "1K" and 1023 gives "0K";
		// 1572864 gives "1.5M".
		if (size < 1024 * 1024) {
			return String.format(Locale.US, "%dK", size / 1024);
		}
		return String.format(Locale.US, "%.1fM", size / (1024.0 * 1024.0));
	}
}
