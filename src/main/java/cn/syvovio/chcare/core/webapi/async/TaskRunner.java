/*
 * Declares the photo wall calls as abstract synchronous methods and exposes asynchronous wrappers
 * built on one private submit helper. Each wrapper passes submit an ApiRequest tag, the handler
 * and a lambda for the matching synchronous call. submit runs the lambda on the inherited
 * taskRunner, reports to the handler and returns the Future. The int ids the wrappers take are
 * widened to the long parameters of the synchronous methods.
 */
package cn.syvovio.chcare.core.webapi.async;

import cn.syvovio.chcare.core.webapi.ApiConstants;
import cn.syvovio.chcare.core.webapi.bean.ResponseBean;
import cn.syvovio.chcare.core.webapi.bean.SelectedPicsView;
import cn.syvovio.chcare.core.webapi.family.ResponseHandler;
import cn.syvovio.chcare.core.webapi.util.HttpRequestException;

import java.io.File;
import java.util.List;
import java.util.concurrent.Future;

/**
 * 照片墙接口；PhotoWallApi 是它的 HTTP 实现。异步方法在后台执行同名（或对应的）同步方法，结果交给 handler。
 */
public abstract class TaskRunner extends ApiConstants implements ServiceApi {

	public abstract ResponseBean<?> getPhotos(long familyId) throws HttpRequestException;

	public abstract ResponseBean<?> getSelectedPics(long familyId) throws HttpRequestException;

	public abstract ResponseBean<?> setSelectedPics(long fid, List<SelectedPicsView> pics) throws HttpRequestException;

	public abstract ResponseBean<?> deletePhoto(long fid) throws HttpRequestException;

	public abstract ResponseBean<?> postPhoto(long fid, String desc, File file) throws HttpRequestException;

	/** 一次同步调用 */
	private interface Call {
		/**
		 * Declares HttpRequestException so that lambdas such as () -> getPhotos(familyId) can call
		 * the throwing abstract methods without wrapping them.
		 */
		ResponseBean<?> run() throws HttpRequestException;
	}

	/**
	 * Reports to the handler on the worker thread: a result goes to onResponse, and an
	 * HttpRequestException goes to onError, after which the Future yields null. Other exceptions
	 * are not caught here and surface through the Future.
	 */
	private <T> Future<ResponseBean<?>> submit(final ApiRequest request, final ResponseHandler<T> handler, final Call call) {
		return taskRunner.submit(() -> {
			ResponseBean<?> responseBean = null;
			try {
				responseBean = call.run();
				// onResponse runs before the lambda returns, so the handler is told before the
				// Future completes.
				handler.onResponse(responseBean, request);
			} catch (HttpRequestException e) {
				handler.onError(e, request);
			}
			return responseBean;
		});
	}

	/**
	 * 获取家庭精选相册
	 */
	public <T> Future<ResponseBean<?>> requestSelectedPhotos(final int familyId, final ResponseHandler<T> handler) {
		return submit(ApiRequest.WebApi_PhotoWall_getFamilySelectPhotos_Service, handler, () -> getSelectedPics(familyId));
	}

	/**
	 * 获取家庭相册
	 */
	public <T> Future<ResponseBean<?>> getFamilyPhotos(final int familyId, final ResponseHandler<T> handler) {
		return submit(ApiRequest.WebApi_PhotoWall_getFamilyPhotos_Service, handler, () -> getPhotos(familyId));
	}

	/**
	 * 设置家庭精选相册
	 */
	public <T> Future<ResponseBean<?>> uploadSelectedPics(final int familyId, final List<SelectedPicsView> pics, final ResponseHandler<T> handler) {
		return submit(ApiRequest.WebApi_PhotoWall_setFamilySelectPhotos_Service, handler, () -> setSelectedPics(familyId, pics));
	}

	/**
	 * 删除相册中的照片
	 */
	public <T> Future<ResponseBean<?>> deletePhoto(final int photoId, final ResponseHandler<T> handler) {
		// The cast widens the photo id to the long parameter of the one-argument abstract
		// deletePhoto.
		return submit(ApiRequest.WebApi_PhotoWall_deletePhoto_Service, handler, () -> deletePhoto((long) photoId));
	}

	/**
	 * 上传照片到家庭相册
	 */
	public <T> Future<ResponseBean<?>> postPhoto(final int familyId, final String desc, final File file, final ResponseHandler<T> handler) {
		return submit(ApiRequest.WebApi_PhotoWall_postPhoto_Service, handler, () -> postPhoto(familyId, desc, file));
	}
}
