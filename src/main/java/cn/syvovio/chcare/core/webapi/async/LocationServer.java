package cn.syvovio.chcare.core.webapi.async;

import cn.syvovio.chcare.core.webapi.ApiConstants;
import cn.syvovio.chcare.core.webapi.bean.Location;
import cn.syvovio.chcare.core.webapi.family.ResponseHandler;

import java.util.List;

/**
 * 位置接口：上传本机的位置。
 */
public abstract class LocationServer extends ApiConstants implements ServiceApi {

	public abstract <T> void uploadLocations(List<Location> locations, ResponseHandler<T> handler);
}
