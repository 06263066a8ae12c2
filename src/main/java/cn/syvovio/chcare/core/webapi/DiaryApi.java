/*
 * Client calls for personal and family diaries and their comments, each built from baseUrl. List
 * queries assemble optional query parameters and parse a range-aware bean, first for its state and
 * then typed to a list. The new diary goes up as a multipart form. Comments and single diaries use
 * the plain ResponseBean with the same state-then-typed parse. Two readers log a failed typed
 * parse and return the state-only bean.
 */
package cn.syvovio.chcare.core.webapi;

import cn.syvovio.chcare.core.webapi.async.ApiErrorInfo;
import cn.syvovio.chcare.core.webapi.async.FamilyDiaryAsyncApi;
import cn.syvovio.chcare.core.webapi.bean.DiaryComment;
import cn.syvovio.chcare.core.webapi.bean.DiaryInfo;
import cn.syvovio.chcare.core.webapi.bean.ResponseBean;
import cn.syvovio.chcare.core.webapi.bean.ResponseBeanWithRange;
import cn.syvovio.chcare.core.webapi.util.HttpRequestException;
import cn.syvovio.chcare.core.webapi.util.MultipartFormRequest;

import com.syvovio.common.Logger;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DiaryApi extends FamilyDiaryAsyncApi {

	@Override
	public ResponseBean<?> addPersonalDiary(DiaryInfo diaryInfo, ArrayList<File> files) throws HttpRequestException {
		if (diaryInfo == null) {
			throw new HttpRequestException("Illegal Input Args,FileName Is NUll!",
					ApiErrorInfo.CHCAREWEBAPI_REQUEST_ERROR);
		}
		String url = baseUrl + "PersonalDiary";
		System.out.println(url + gson.toJson(diaryInfo));

		// The diary travels as JSON in the multipart field Data, and the files go to uploadFiles,
		// which parses the reply as a single DiaryInfo.
		MultipartFormRequest requestExecutor = new MultipartFormRequest(url, "utf-8");
		requestExecutor.addFormField("Data", gson.toJson(diaryInfo));

		return uploadFiles(requestExecutor, files, url, new TypeToken<ResponseBean<DiaryInfo>>() {
		}.getType());

	}

	@Override
	public ResponseBeanWithRange<?> getFamilyDiary(int familyId, int startIndex, int endIndex, int count,
			long timestamp, boolean followUser) throws HttpRequestException {
		String url = baseUrl + "FamilyDiary";
		StringBuilder sb = new StringBuilder();
		// A familyId of 0 is sent; only negative ids are left out, and followUser adds type=1.
		if (familyId >= 0) {
			sb.append("fid=").append(familyId).append("&");
		}
		if (followUser) {
			sb.append("type=1").append("&");
		}
		if (startIndex > 0) {
			sb.append("startIndex=").append(startIndex).append("&");
		}
		if (endIndex > 0) {
			sb.append("endIndex=").append(endIndex).append("&");
		}
		if (count != 0 && count != -1) {
			sb.append("count=").append(count).append("&");
		}
		if (timestamp >= 0) {
			sb.append("timestamp=").append(timestamp).append("&");
		}
		if (sb.length() > 0) {
			// The trailing '&' is removed: familyId=2, followUser true, count=-1, timestamp=0
			// gives FamilyDiary?fid=2&type=1&timestamp=0.
			url = url + "?" + sb.toString().substring(0, sb.length() - 1);
		}
		System.out.println("request url:" + url);
		String responseStr = httpGet(url);
		// The range variant of the parse is used, and a non-negative state leads to a typed list
		// of DiaryInfo.
		ResponseBeanWithRange responseBean = parseRangeResponseState(responseStr);
		if (responseBean != null && responseBean.getState() >= 0) {
			return parseRangeResponse(responseStr, new TypeToken<ResponseBeanWithRange<List<DiaryInfo>>>() {
			}.getType());
		}

		return responseBean;
	}

	@Override
	public ResponseBean<?> deletePersonalDiary(int pid) throws HttpRequestException {
		// The id goes into the query with no range check.
		return httpDelete(baseUrl + "PersonalDiary?id=" + pid, "");
	}

	@Override
	public ResponseBeanWithRange<?> getPersonalDiary(int startIndex, int endIndex, int count, int fid, int uid)
			throws HttpRequestException {
		String url = baseUrl + "PersonalDiary";
		StringBuilder sb = new StringBuilder();
		if (startIndex > 0) {
			sb.append("startIndex=").append(startIndex).append("&");
		}
		if (endIndex > 0) {
			sb.append("endIndex=").append(endIndex).append("&");
		}
		if (count != 0 && count != -1) {
			sb.append("count=").append(count).append("&");
		}
		// fid and uid are sent from 0 upward, while startIndex and endIndex must be above 0.
		if (fid >= 0) {
			sb.append("fid=").append(fid).append("&");
		}
		if (uid >= 0) {
			sb.append("uid=").append(uid).append("&");
		}
		if (sb.length() > 0) {
			url = url + "?" + sb.toString().substring(0, sb.length() - 1);
		}
		System.out.println("request url:" + url);
		String responseStr = httpGet(url);
		ResponseBeanWithRange responseBean = parseRangeResponseState(responseStr);

		// If the typed parse throws, the error is logged and the state-only bean from the first
		// parse is returned rather than an exception.
		try {
			if (responseBean != null && responseBean.getState() >= 0) {
				responseBean = parseRangeResponse(responseStr, new TypeToken<ResponseBeanWithRange<List<DiaryInfo>>>() {
				}.getType());
			}
		} catch (Exception e) {
			Logger.logError(this, e.getMessage());
		}
		return responseBean;
	}

	@Override
	public ResponseBean<?> addDiaryComment(DiaryComment diaryComment) throws HttpRequestException {
		String url = baseUrl + "DiaryComment";
		String jsonArgs = gson.toJson(diaryComment);

		String responseStr = httpPost(url, jsonArgs);

		ResponseBean responseBean = parseResponseState(responseStr);

		// Only a state of exactly 0 triggers the typed parse, whose payload is an Integer;
		// positive states return the state-only bean.
		if (responseBean != null && responseBean.getState() == 0) {

			return parseResponse(responseStr, new TypeToken<ResponseBean<Integer>>() {
			}.getType());
		}

		return responseBean;
	}

	@Override
	public ResponseBean<?> getDiaryById(int id) throws HttpRequestException {
		String url = baseUrl + "Diary?id=" + id;

		System.out.println("request url:" + url);
		String responseJob = httpGet(url);
		ResponseBean responseBean = parseResponseState(responseJob);

		// The same fallback applies here: a failing typed parse is logged, and the caller receives
		// the state-only bean.
		try {
			if (responseBean != null && responseBean.getState() >= 0) {
				responseBean = parseResponse(responseJob, new TypeToken<ResponseBean<DiaryInfo>>() {
				}.getType());
			}
		} catch (Exception e) {
			Logger.logError(this, e.getMessage());
		}

		return responseBean;
	}

	@Override
	public ResponseBeanWithRange<?> getDiaryComment(int id, int startIndex, int endIndex, int count, long timestamp)
			throws HttpRequestException {
		String url = baseUrl + "DiaryComment";
		StringBuilder sb = new StringBuilder();
		// The diary id is sent only when positive, and the paging and timestamp rules match
		// getFamilyDiary.
		if (id > 0) {
			sb.append("id=").append(id).append("&");
		}
		if (startIndex > 0) {
			sb.append("startIndex=").append(startIndex).append("&");
		}
		if (endIndex > 0) {
			sb.append("endIndex=").append(endIndex).append("&");
		}
		if (count != 0 && count != -1) {
			sb.append("count=").append(count).append("&");
		}
		if (timestamp >= 0) {
			sb.append("timestamp=").append(timestamp).append("&");
		}
		if (sb.length() > 0) {
			url = url + "?" + sb.toString().substring(0, sb.length() - 1);
		}
		System.out.println("request url:" + url);
		String responseStr = httpGet(url);

		ResponseBeanWithRange responseBean = parseRangeResponseState(responseStr);
		// A non-null bean with a non-negative state is parsed again as a range of DiaryComment.
		if (responseBean != null && responseBean.getState() >= 0) {
			return parseRangeResponse(responseStr, new TypeToken<ResponseBeanWithRange<List<DiaryComment>>>() {
			}.getType());
		}

		return responseBean;
	}
}
