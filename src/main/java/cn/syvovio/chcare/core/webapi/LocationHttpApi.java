/*
 * Implements the location calls as sends under Location, reading Data as one Location, a list of
 * Locations or a String. Uploads send the whole list as a JSON array body, and history queries
 * format both dates into the query.
 */
package cn.syvovio.chcare.core.webapi;

import cn.syvovio.chcare.core.webapi.async.LocationApi;
import cn.syvovio.chcare.core.webapi.bean.Location;
import cn.syvovio.chcare.core.webapi.bean.ResponseBean;
import cn.syvovio.chcare.core.webapi.util.HttpRequestException;

import com.google.gson.reflect.TypeToken;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 位置接口的 HTTP 实现（路径 Location、Location/List、Location/History）。
 */
public class LocationHttpApi extends LocationApi {

	@Override
	public ResponseBean<?> getLocation(int userId) throws HttpRequestException {
		return send("GET", "Location?uid=" + userId, null, new TypeToken<ResponseBean<Location>>() {
		}.getType());
	}

	@Override
	public ResponseBean<?> uploadLocations(List<Location> locations) throws HttpRequestException {
		// The list is serialized as a JSON array, with Date fields in the shared Gson pattern.
		return send("POST", "Location", locations, new TypeToken<ResponseBean<String>>() {
		}.getType());
	}

	@Override
	public ResponseBean<?> getLocationList(int ownerId) throws HttpRequestException {
		return send("GET", "Location/List?uid=" + ownerId, null, new TypeToken<ResponseBean<ArrayList<Location>>>() {
		}.getType());
	}

	@Override
	public ResponseBean<?> getHistoryLocations(int userId, Date from, Date to, String type) throws HttpRequestException {
		// A per-call formatter in the default time zone is used. type is appended to the query
		// without encoding.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		return send("GET", "Location/History?uid=" + userId + "&from=" + format.format(from) + "&to=" + format.format(to) + "&type=" + type,
				null, new TypeToken<ResponseBean<ArrayList<Location>>>() {
				}.getType());
	}
}
