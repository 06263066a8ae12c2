package cn.syvovio.chcare.core.webapi;

import cn.syvovio.chcare.core.webapi.async.LocationApi;
import cn.syvovio.chcare.core.webapi.bean.Location;
import cn.syvovio.chcare.core.webapi.bean.ResponseBean;
import cn.syvovio.chcare.core.webapi.util.HttpRequestException;

import com.google.gson.reflect.TypeToken;

/**
 * 位置接口的 HTTP 实现（路径 Location）。
 */
public class LocationHttpApi extends LocationApi {

	@Override
	public ResponseBean<?> getLocation(int userId) throws HttpRequestException {
		return send("GET", "Location?uid=" + userId, null, new TypeToken<ResponseBean<Location>>() {
		}.getType());
	}
}
