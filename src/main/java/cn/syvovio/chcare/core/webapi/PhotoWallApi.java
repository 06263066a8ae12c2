package cn.syvovio.chcare.core.webapi;

import cn.syvovio.chcare.core.webapi.async.TaskRunner;
import cn.syvovio.chcare.core.webapi.bean.ResponseBean;
import cn.syvovio.chcare.core.webapi.bean.SelectedPicsView;
import cn.syvovio.chcare.core.webapi.photowalll.bean.PhotoView;
import cn.syvovio.chcare.core.webapi.util.HttpRequestException;

import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * Synchronous photo-wall calls. The typed payload is parsed only when the state is exactly 0; any
 * other state returns the state-only bean.
 */
public class PhotoWallApi extends TaskRunner {
	@Override
	public ResponseBean<?> getPhotos(long familyId) throws HttpRequestException {
		String url = baseUrl + "photos?fid=" + familyId;
		String responseStr = httpGet(url);

		ResponseBean responseBean = parseResponseState(responseStr);
		if (responseBean.getState() == 0) {
			responseBean = parseResponse(responseStr, new TypeToken<ResponseBean<List<PhotoView>>>() {
			}.getType());
		}
		return responseBean;
	}

	@Override
	public ResponseBean<?> getSelectedPics(long familyId) throws HttpRequestException {

		String url = baseUrl + "SelectedPics?fid=" + familyId;

		String responseStr = httpGet(url);

		ResponseBean responseBean = parseResponseState(responseStr);

		if (responseBean.getState() == 0) {
			responseBean = parseResponse(responseStr, new TypeToken<ResponseBean<List<SelectedPicsView>>>() {
			}.getType());
		}
		return responseBean;
	}

	@Override
	public ResponseBean<?> setSelectedPics(long fid, List<SelectedPicsView> pics)
			throws HttpRequestException {
		// fid travels in the query, while the body is the JSON array of pictures.
		String url = baseUrl + "SelectedPics?fid=" + fid;
		String jsonArg = gson.toJson(pics);

		String responseStr = httpPost(url, jsonArg);

		ResponseBean responseBean = parseResponseState(responseStr);

		if (responseBean != null && responseBean.getState() == 0) {

			responseBean = parseResponse(responseStr, new TypeToken<ResponseBean<List<SelectedPicsView>>>() {
			}.getType());
		}

		return responseBean;
	}

	@Override
	public ResponseBean<?> deletePhoto(final long fid) throws HttpRequestException {
		// The argument named fid is sent as the "pid" query parameter.
		return httpDelete(baseUrl + "photo?pid=" + fid, "");
	}
}
