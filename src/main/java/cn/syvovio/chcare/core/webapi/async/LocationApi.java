package cn.syvovio.chcare.core.webapi.async;

import cn.syvovio.chcare.core.webapi.ApiConstants;
import cn.syvovio.chcare.core.webapi.bean.Location;
import cn.syvovio.chcare.core.webapi.bean.ResponseBean;
import cn.syvovio.chcare.core.webapi.family.ResponseHandler;
import cn.syvovio.chcare.core.webapi.util.HttpRequestException;

import java.util.List;
import java.util.concurrent.Future;

/**
 * 位置接口。
 */
public abstract class LocationApi extends ApiConstants implements ServiceApi {

	/** 用户最后的位置，Data 为 Location，没有时为 null。 */
	public abstract ResponseBean<?> getLocation(int userId) throws HttpRequestException;

	public <T> Future<ResponseBean<?>> getLocation(final int userId, ResponseHandler<T> handler) {
		handler.setParams(userId);
		return taskRunner.submit(new FamilyApi.Task<T>(handler, ApiRequest.WebApi_Location_getLocation_Service) {
			public ResponseBean<?> doWork() throws HttpRequestException {
				return getLocation(userId);
			}
		});
	}

	/** 上传本机的位置（LocationUploader 定时调用）。 */
	public abstract ResponseBean<?> uploadLocations(List<Location> locations) throws HttpRequestException;

	public <T> Future<ResponseBean<?>> uploadLocations(final List<Location> locations, ResponseHandler<T> handler) {
		return taskRunner.submit(new FamilyApi.Task<T>(handler, ApiRequest.WebApi_Location_uploadLocations_Service) {
			public ResponseBean<?> doWork() throws HttpRequestException {
				return uploadLocations(locations);
			}
		});
	}
}
