/*
 * Opens driving directions between two locations in an installed map app, trying the package
 * com.baidu.BaiduMap first, then com.autonavi.minimap, and showing a toast when neither is
 * installed. openMapNavigation checks each package through isPackageInstalled and builds an
 * app-specific intent URI from the two Location objects. For the Baidu package both points first
 * pass through convertCoordinate; the com.autonavi.minimap URI gets the raw latitude and
 * longitude. Which coordinates and addresses are present decides the URI form: a full route with
 * encoded addresses, a route with fixed placeholder names, or opening the app without a route.
 */
package com.syvovio.activity.where;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;

import cn.syvovio.chcare.core.webapi.bean.Location;

import com.syvovio.activity.photo.pictab.GeoPoint;
import com.syvovio.activity.util.ToastUtil;
import com.syvovio.common.Logger;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

public class MapNavigator {

	public static void openMapNavigation(Activity context, Location loc1,
			Location loc2) {
		// Baidu is checked first, so when both map apps are installed Baidu always wins.
		if (isPackageInstalled(context, "com.baidu.BaiduMap")) {
			try {

				// A point is built only when both its latitude and longitude are non-null;
				// otherwise it stays null, and that selects the no-route URI below.
				GeoPoint sPoint = null;
				if (loc1.getLat() != null && loc1.getLng() != null) {
					double slat = loc1.getLat();
					double slng = loc1.getLng();
					sPoint = convertCoordinate(new GeoPoint(slat, slng));
				}

				GeoPoint dPoint = null;
				if (loc2.getLat() != null && loc2.getLng() != null) {
					double dlat = loc2.getLat();
					double dlng = loc2.getLng();
					dPoint = convertCoordinate(new GeoPoint(dlat, dlng));
				}

				Intent intent = null;
				// Both points are non-null here because this condition repeats their null checks;
				// Uri.encode keeps spaces, '&' or '|' in an address from splitting the query.
				if (loc1.getLat() != null && loc1.getLng() != null
						&& loc1.getAddr() != null && loc2.getLat() != null
						&& loc2.getLng() != null && loc2.getAddr() != null) {
					intent = Intent
							.parseUri(
									"intent://map/direction?origin=latlng:"
											+ sPoint.getLat() + ","
											+ sPoint.getLng() + "|name:"
											+ Uri.encode(loc1.getAddr())
											+ "&destination=latlng:"
											+ dPoint.getLat() + ","
											+ dPoint.getLng() + "|name:"
											+ Uri.encode(loc2.getAddr())
											+ "&mode=driving&src=thirdapp.navi.examplecorp.exampleapp#Intent;scheme=bdapp;package=com.baidu.BaiduMap;end",
									0);
				} else if (sPoint == null || dPoint == null) {
					// Reached when a coordinate is missing, with or without addresses:
					// opens the app without a route.
					intent = Intent
							.parseUri(
									"intent://map/direction?&src=thirdapp.navi.examplecorp.exampleapp#Intent;scheme=bdapp;package=com.baidu.BaiduMap;end",
									0);
				} else {
					// Reached only when all four coordinates exist but at least one address is
					// null, so fixed names stand in for the origin and destination.
					intent = Intent
							.parseUri(
									"intent://map/direction?origin=latlng:"
											+ sPoint.getLat() + ","
											+ sPoint.getLng() + "|name:我的位置"
											+ "&destination=latlng:"
											+ dPoint.getLat() + ","
											+ dPoint.getLng() + "|name:目标地点"
											+ "&mode=driving&src=thirdapp.navi.examplecorp.exampleapp#Intent;scheme=bdapp;package=com.baidu.BaiduMap;end",
									0);
				}

				context.startActivity(intent);
			} catch (URISyntaxException e) {
				// Only URISyntaxException is caught; a parse failure is logged and no activity is
				// started.
				Logger.logError("intent", e.getMessage());
			}
		} else if (isPackageInstalled(context, "com.autonavi.minimap")) {
			try {
				Intent intent = null;
				// Same full-route test as the Baidu branch, but the coordinates go into the URI
				// unconverted.
				if (loc1.getLat() != null && loc1.getLng() != null
						&& loc1.getAddr() != null && loc2.getLat() != null
						&& loc2.getLng() != null && loc2.getAddr() != null) {
					intent = new Intent(
							"android.intent.action.VIEW",
							Uri
									.parse("androidamap://route?sourceApplication=examplecorp&slat="
											+ loc1.getLat()
											+ "&slon="
											+ loc1.getLng()
											+ "&sname="
											+ Uri.encode(loc1.getAddr())
											+ "&dlat="
											+ loc2.getLat()
											+ "&dlon="
											+ loc2.getLng()
											+ "&dname="
											+ Uri.encode(loc2.getAddr())
											+ "&dev=0&m=0&t=2"));
				} else if (loc1.getAddr() != null
						&& (loc2.getAddr() != null || (loc1.getLat() == null
								|| loc1.getLng() == null
								|| loc2.getLat() == null || loc2.getLng() == null))) {
					// Since the first test failed, this branch amounts to: the origin address is
					// present and at least one coordinate is missing. It opens the map's root
					// screen with no route.
					intent = new Intent(
							"android.intent.action.VIEW",
							Uri
									.parse("androidamap://rootmap?sourceApplication=applicationName"));
				} else {
					// Reached when the origin address is null, or when the destination address is
					// null and all four coordinates are present; placeholder names replace the
					// addresses.
					intent = Intent
							.parseUri(
									"androidamap://route?sourceApplication=appname&slat="
											+ loc1.getLat() + "&slon="
											+ loc1.getLng() + "&sname=我的位置"
											+ "&dlat=" + loc2.getLat() + "&dlon="
											+ loc2.getLng() + "&dname=目标地点"
											+ "&dev=0&m=0&t=2", 0);
				}
				context.startActivity(intent);
			} catch (Exception e) {
				// Every exception in this branch, including a failed startActivity, is printed and
				// the call returns quietly.
				e.printStackTrace();
			}

		} else {
			// Neither package is installed, so the user gets a toast instead of a map.
			ToastUtil.show("您的手机里面没有第三方地图应用!");
		}
	}

	// shifts the point into the coordinates handed to Baidu Map
	public static GeoPoint convertCoordinate(GeoPoint location) {
		GeoPoint sourceLatLng = new GeoPoint();
		final double x_pi = 52.35987755982988;

		// Treats (lng, lat) as Cartesian (x, y), turns it into radius z and angle theta, nudges
		// each by a small sine or cosine term, then converts back and adds 0.0065 to longitude and
		// 0.006 to latitude.
		double x = location.getLng(), y = location.getLat();
		double z = Math.sqrt(x * x + y * y) + 0.00002 * Math.sin(y * x_pi);
		double theta = Math.atan2(y, x) + 0.000003 * Math.cos(x * x_pi);

		Double tempLng = z * Math.cos(theta) + 0.0065;
		Double tempLat = z * Math.sin(theta) + 0.006;

		sourceLatLng.setLatLng(tempLat, tempLng);
		return sourceLatLng;
	}

	/**
	 * Collects the name of every installed package and checks for an exact match; a null package
	 * list yields false.
	 */
	private static boolean isPackageInstalled(Activity context, String uri) {
		List<PackageInfo> pinfo = context.getPackageManager()
				.getInstalledPackages(0);
		List<String> pName = new ArrayList<String>();
		if (pinfo != null) {
			for (int i = 0; i < pinfo.size(); i++) {
				pName.add(pinfo.get(i).packageName);
			}
		}
		return pName.contains(uri);
	}
}
