/*
 * Callbacks for the device panel's setting, footprint, family-number and navigation buttons.
 */
package com.syvovio.activity.where;

public interface WhereActionListener {
	public void onSetting(long deviceId);

	public void onFootprint(String deviceTag);
	
	public void onFamilyNumber(long deviceId);

	public void onNavigate(String deviceTag);
}
