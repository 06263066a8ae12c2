/*
 * Declares the location calls as abstract synchronous methods. Each is paired with an overload, or
 * an Async-named method, that submits a FamilyApi.Task to the inherited taskRunner and returns the
 * Future. The task's doWork makes the synchronous call with the captured arguments on the worker
 * thread. Every wrapper except uploadLocations first hands its arguments to handler.setParams.
 */
package cn.syvovio.chcare.core.webapi.async;

import cn.syvovio.chcare.core.webapi.ApiConstants;
import cn.syvovio.chcare.core.webapi.bean.Location;
import cn.syvovio.chcare.core.webapi.bean.ResponseBean;
import cn.syvovio.chcare.core.webapi.family.ResponseHandler;
import cn.syvovio.chcare.core.webapi.util.HttpRequestException;

import java.util.Date;
import java.util.List;
import java.util.concurrent.Future;

/**
 * 位置接口。
 */
public abstract class LocationApi extends ApiConstants implements ServiceApi {

	/** 用户最后的位置，Data 为 Location，没有时为 null。 */
	public abstract ResponseBean<?> getLocation(int userId) throws HttpRequestException;

	/**
	 * The handler parameter selects this async overload; inside doWork, the one-argument call
	 * resolves back to the abstract synchronous getLocation.
	 */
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

	/**
	 * Passes nothing to setParams. The list is captured by reference, so changes made to it before
	 * the task runs reach the upload.
	 */
	public <T> Future<ResponseBean<?>> uploadLocations(final List<Location> locations, ResponseHandler<T> handler) {
		return taskRunner.submit(new FamilyApi.Task<T>(handler, ApiRequest.WebApi_Location_uploadLocations_Service) {
			public ResponseBean<?> doWork() throws HttpRequestException {
				return uploadLocations(locations);
			}
		});
	}

	/** 家庭（ownerId 是创建者）各成员最后的位置，Data 为 Location 列表。 */
	public abstract ResponseBean<?> getLocationList(int ownerId) throws HttpRequestException;

	public <T> Future<ResponseBean<?>> getLocationList(final int ownerId, ResponseHandler<T> handler) {
		handler.setParams(ownerId);
		return taskRunner.submit(new FamilyApi.Task<T>(handler, ApiRequest.WebApi_Location_getLocationList_Service) {
			public ResponseBean<?> doWork() throws HttpRequestException {
				return getLocationList(ownerId);
			}
		});
	}

	/** 用户在 from 到 to 之间的位置：type "0" 为全部的点，"1" 为时间线（每处停留的到达和离开，成对）。 */
	public abstract ResponseBean<?> getHistoryLocations(int userId, Date from, Date to, String type) throws HttpRequestException;

	/**
	 * Uses an Async suffix instead of overloading, and passes all four values to setParams in call
	 * order.
	 */
	public <T> Future<ResponseBean<?>> getHistoryLocationsAsync(final int userId, final Date from, final Date to, final String type,
			ResponseHandler<T> handler) {
		handler.setParams(userId, from, to, type);
		return taskRunner.submit(new FamilyApi.Task<T>(handler, ApiRequest.WebApi_Location_getHistoryLocations_Service) {
			public ResponseBean<?> doWork() throws HttpRequestException {
				return getHistoryLocations(userId, from, to, type);
			}
		});
	}
}
