/*
 * Implements the app management calls on top of send and upload from the base class, naming the
 * Data type for each call. VERSION is used for version queries and TEXT where Data is a plain
 * string. File uploads funnel into one private overload that puts the private flag in the query.
 * Mall requests take their method, path and Data type from an ApiEndpoint and append the given
 * parameters as a query string.
 */
package cn.syvovio.chcare.core.webapi;

import cn.syvovio.chcare.core.webapi.async.ApiErrorInfo;
import cn.syvovio.chcare.core.webapi.async.AppManagerApi;
import cn.syvovio.chcare.core.webapi.bean.AppSupportView;
import cn.syvovio.chcare.core.webapi.bean.AppVersion;
import cn.syvovio.chcare.core.webapi.bean.FeedbackBean;
import cn.syvovio.chcare.core.webapi.bean.ResponseBean;
import cn.syvovio.chcare.core.webapi.util.ApiEndpoints;
import cn.syvovio.chcare.core.webapi.util.HttpRequestException;

import com.google.gson.reflect.TypeToken;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.Map;

/**
 * 应用管理接口（版本、点赞、上传、反馈、商城请求）的 HTTP 实现。
 */
public class AppManagerHttpApi extends AppManagerApi {
	private static final Type VERSION = new TypeToken<ResponseBean<AppVersion>>() {
	}.getType();
	private static final Type TEXT = new TypeToken<ResponseBean<String>>() {
	}.getType();

	@Override
	public ResponseBean<?> getAppVersionInfo(int mall, int phoneType, int appId) throws HttpRequestException {
		return send("GET", "AppVersion?mall=" + mall + "&phoneType=" + phoneType + "&appId=" + appId, null, VERSION);
	}

	@Override
	public ResponseBean<?> getAppLastVersionInfo() throws HttpRequestException {
		return send("GET", "AppVersion/Latest", null, VERSION);
	}

	@Override
	public ResponseBean<?> doSupport(AppSupportView bean) throws HttpRequestException {
		return send("POST", "Support", bean, TEXT);
	}

	@Override
	public ResponseBean<?> uploadFile(String url, String name, boolean isPrivate) throws HttpRequestException {
		try {
			// url is a local file path opened for reading. A missing file becomes
			// HttpRequestException like any other request failure.
			return uploadStream(new FileInputStream(url), name, isPrivate);
		} catch (FileNotFoundException e) {
			throw new HttpRequestException(e.toString(), ApiErrorInfo.CHCAREWEBAPI_REQUEST_ERROR);
		}
	}

	@Override
	public ResponseBean<?> uploadStream(InputStream in, String name) throws HttpRequestException {
		// Streams uploaded through this overload are always sent with private=false.
		return uploadStream(in, name, false);
	}

	private ResponseBean<?> uploadStream(InputStream in, String name, boolean isPrivate) throws HttpRequestException {
		return upload("File?private=" + isPrivate, name, in, TEXT);
	}

	@Override
	public ResponseBean<?> putFeedback(FeedbackBean bean) throws HttpRequestException {
		return send("POST", "Feedback", bean, TEXT);
	}

	@Override
	public ResponseBean<?> doMallHttpRequest(ApiEndpoints.ApiEndpoint endpoint, Object body, Map<String, Object> params) throws HttpRequestException {
		StringBuilder path = new StringBuilder(endpoint.getUrl());
		if (params != null) {
			for (Map.Entry<String, Object> param : params.entrySet()) {
				// Each parameter goes after '?' if the path has none yet, otherwise after '&', so
				// "Mall/Goods?type=1" with {page: 2} becomes "Mall/Goods?type=1&page=2". Values
				// pass through String.valueOf, so a null value becomes "null". Keys are appended
				// without encoding.
				path.append(path.indexOf("?") < 0 ? '?' : '&').append(param.getKey()).append('=')
						.append(URLEncoder.encode(String.valueOf(param.getValue())));
			}
		}
		return send(endpoint.getMethod().name(), path.toString(), body, endpoint.getResponseType());
	}
}
