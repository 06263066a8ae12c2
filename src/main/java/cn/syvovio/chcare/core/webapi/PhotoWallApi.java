/*
 * Family photo-wall client that lists photos and selected pictures, replaces the selection,
 * deletes a photo and uploads one. Each read parses the reply's state first. When the state is
 * exactly 0, the same string is parsed again with a TypeToken for the typed payload.
 */
package cn.syvovio.chcare.core.webapi;

import cn.syvovio.chcare.core.webapi.async.TaskRunner;
import cn.syvovio.chcare.core.webapi.bean.ResponseBean;
import cn.syvovio.chcare.core.webapi.bean.SelectedPicsView;
import cn.syvovio.chcare.core.webapi.photowalll.bean.PhotoView;
import cn.syvovio.chcare.core.webapi.util.HttpRequestException;
import cn.syvovio.chcare.core.webapi.util.MultipartFormRequest;

import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.util.Collections;
import java.util.List;

public class PhotoWallApi extends TaskRunner {
	@Override
	public ResponseBean<?> getPhotos(long familyId) throws HttpRequestException {
		String url = baseUrl + "photos?fid=" + familyId;
		String responseStr = httpGet(url);

		// Any state other than 0 leaves the state-only bean as the result.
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

		// The typed parse runs only when the state is 0, and it yields a list of SelectedPicsView.
		if (responseBean.getState() == 0) {
			responseBean = parseResponse(responseStr, new TypeToken<ResponseBean<List<SelectedPicsView>>>() {
			}.getType());
		}
		return responseBean;
	}

	@Override
	public ResponseBean<?> setSelectedPics(long fid, List<SelectedPicsView> pics)
			throws HttpRequestException {
		// The new selection goes as a JSON array in the body with the family id in the query. A
		// null bean or a nonzero state returns the first parse.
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
		// The method's argument is placed in the pid query parameter and sent with an empty body.
		return httpDelete(baseUrl + "photo?pid=" + fid, "");
	}

	@Override
	public ResponseBean<?> postPhoto(long fid, String desc, File file) throws HttpRequestException {
		// 照片以 multipart 的 file 字段上传，描述在 Desc 字段；返回新照片的 PhotoView
		MultipartFormRequest form = new MultipartFormRequest(baseUrl + "photo?fid=" + fid, "utf-8");
		form.addFormField("Desc", desc);
		// The file goes in a one-element list, and form.getUrl() passes back the address the form
		// was built with, so the upload and the form share one URL.
		return uploadFiles(form, Collections.singletonList(file), form.getUrl(), new TypeToken<ResponseBean<PhotoView>>() {
		}.getType());
	}
}
