/*
 * Holds one process-wide instance, created eagerly, through which map screens hand each other a
 * search result list, the chosen item and a members map. Each setter stores the reference it is
 * given and replaces the previous one.
 */
package com.syvovio.map.baidu;

import cn.syvovio.chcare.core.webapi.bean.User;

import java.util.HashMap;
import java.util.List;

/**
 * 百度地图各页面之间共享的搜索结果：地点列表、选中的一项，以及家人信息
 */
public class MapManager {
	private static final MapManager instance = new MapManager();
	private HashMap<String, User> membersInfo;
	private List<PoiItem> poiList;
	private PoiItem selectedPoi;

	public static MapManager getInstance() {
		return instance;
	}

	public void setMembersInfo(HashMap<String, User> membersInfo) {
		this.membersInfo = membersInfo;
	}

	public List<PoiItem> getPoiList() {
		return poiList;
	}

	public void setPoiList(List<PoiItem> poiList) {
		this.poiList = poiList;
	}

	public PoiItem getSelectedPoi() {
		return selectedPoi;
	}

	public void setSelectedPoi(PoiItem selectedPoi) {
		this.selectedPoi = selectedPoi;
	}
}
