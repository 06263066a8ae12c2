package cn.syvovio.chcare.core.webapi;

import cn.syvovio.chcare.core.webapi.async.LocationApi;
import cn.syvovio.chcare.core.webapi.bean.Location;
import cn.syvovio.chcare.core.webapi.bean.ResponseBean;
import cn.syvovio.chcare.core.webapi.util.HttpRequestException;

import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * 位置接口的 HTTP 实现（路径 Location）。
 */
public class LocationHttpApi extends LocationApi {

	@Override
	public ResponseBean<?> getLocation(int userId) throws HttpRequestException {
		return send("GET", "Location?uid=" + userId, null, new TypeToken<ResponseBean<Location>>() {
		}.getType());
	}

	@Override
	public ResponseBean<?> uploadLocations(List<Location> locations) throws HttpRequestException {
		return send("POST", "Location", locations, new TypeToken<ResponseBean<String>>() {
		}.getType());
	}
}
