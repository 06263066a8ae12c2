package cn.syvovio.chcare.core.webapi.bean;

import com.syvovio.common.database.annotation.PrimaryKey;
import com.syvovio.common.database.annotation.Transient;

import java.util.HashMap;
import java.util.Map;

/**
 * 用户的应用设置，及其各项开关 AppSetting（以 UUID 为键）。
 */
public class UserAppConfig {
	@PrimaryKey
	private int ID;
	private int UserID;
	private boolean Isvisible;
	private int LocationUpdateTime = 300 * 1000;
	private String RangeRedPointIds = "";
	@Transient
	private Map<String, AppSetting> appSettings = new HashMap<String, AppSetting>();

	public void addAppSettings(AppSetting setting) {
		appSettings.put(setting.getUUID(), setting);
	}

	public AppSetting getAppSettings(String uuid) {
		return appSettings.get(uuid);
	}

	public int getUserID() {
		return UserID;
	}

	public void setUserID(int userID) {
		this.UserID = userID;
	}

	public boolean getIsvisible() {
		return Isvisible;
	}

	public void setIsvisible(boolean isvisible) {
		this.Isvisible = isvisible;
	}

	public int getLocationUpdateTime() {
		return LocationUpdateTime;
	}

	public void setLocationUpdateTime(int locationUpdateTime) {
		this.LocationUpdateTime = locationUpdateTime;
	}

	public String getRangeRedPointIds() {
		return RangeRedPointIds;
	}

	public void setRangeRedPointIds(String rangeRedPointIds) {
		this.RangeRedPointIds = rangeRedPointIds;
	}
}
