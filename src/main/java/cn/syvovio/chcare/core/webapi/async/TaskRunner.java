package cn.syvovio.chcare.core.webapi.async;

import cn.syvovio.chcare.core.webapi.ApiConstants;
import cn.syvovio.chcare.core.webapi.bean.ResponseBean;
import cn.syvovio.chcare.core.webapi.bean.SelectedPicsView;
import cn.syvovio.chcare.core.webapi.family.ResponseHandler;
import cn.syvovio.chcare.core.webapi.util.HttpRequestException;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

/**
 * 照片墙接口；PhotoWallApi 是它的 HTTP 实现。
 */
public abstract class TaskRunner extends ApiConstants implements ServiceApi {

	public abstract ResponseBean<?> getPhotos(long familyId) throws HttpRequestException;

	public abstract ResponseBean<?> getSelectedPics(long familyId) throws HttpRequestException;

	public abstract ResponseBean<?> setSelectedPics(long fid, List<SelectedPicsView> pics) throws HttpRequestException;

	public abstract ResponseBean<?> deletePhoto(long fid) throws HttpRequestException;

	/**
	 * 获取家庭精选相册
	 */
	public <T> Future<ResponseBean<?>> requestSelectedPhotos(final int familyId, final ResponseHandler<T> handler) {
		return taskRunner.submit(new Callable<ResponseBean<?>>() {
			@Override
			public ResponseBean<?> call() {
				ResponseBean<?> responseBean = null;
				try {
					responseBean = getSelectedPics(familyId);
					handler.onResponse(responseBean, ApiRequest.WebApi_PhotoWall_getFamilySelectPhotos_Service);
				} catch (HttpRequestException e) {
					handler.onError(e, ApiRequest.WebApi_PhotoWall_getFamilySelectPhotos_Service);
				}
				return responseBean;
			}
		});
	}
}
