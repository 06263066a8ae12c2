/*
 * Provides the shared transport for every API class. Each request goes through request or postForm
 * into exchange, which opens a connection, adds the session Token header, writes an optional body
 * and returns the raw bytes of a 2xx answer. parseResponse then turns the text into a
 * ResponseBean, or a subtype, with the static Gson. Subclasses build paths from baseUrl. Every
 * failure along this path ends as HttpRequestException with CHCAREWEBAPI_REQUEST_ERROR.
 */
package cn.syvovio.chcare.core.webapi;

import cn.syvovio.chcare.core.webapi.async.ApiErrorInfo;
import cn.syvovio.chcare.core.webapi.bean.ResponseBean;
import cn.syvovio.chcare.core.webapi.bean.ResponseBeanWithRange;
import cn.syvovio.chcare.core.webapi.util.ApiConfig;
import cn.syvovio.chcare.core.webapi.util.HttpConnectionFactory;
import cn.syvovio.chcare.core.webapi.util.HttpRequest;
import cn.syvovio.chcare.core.webapi.util.HttpRequestException;
import cn.syvovio.chcare.core.webapi.util.MultipartFormRequest;
import cn.syvovio.chcare.core.webapi.util.TaskExecutor;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.List;

/**
 * 各接口的基类：服务器地址（baseUrl，创建时取自 ApiConfig，即 AppConfig 的服务器地址设置）、
 * 后台线程池、GET/POST/PUT/DELETE 与 multipart 上传、解析 ResponseBean 和 ResponseBeanWithRange。
 * 登录后每个请求都在头 Token 中带上 ApiConfig 的令牌。
 */
public abstract class ApiConstants {
	/**
	 * Shared by all API objects. The date pattern applies both when writing request bodies and
	 * when reading Data, and it has no time zone part.
	 */
	protected static final Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();
	protected final TaskExecutor taskRunner = TaskExecutor.InstanceHolder.getInstance();
	protected final String baseUrl = ApiConfig.getBaseUrl();
	private static final Charset UTF_8 = Charset.forName("UTF-8");

	/**
	 * Only changes ApiConfig. Existing objects keep their final baseUrl, so the new address
	 * applies only to objects created afterwards.
	 */
	public void setServerUrl(URL url) {
		ApiConfig.setBaseUrl(url.toString());
	}

	protected String httpGet(String url) throws HttpRequestException {
		return request(HttpRequest.HttpMethod.GET, url, null);
	}

	protected String httpPost(String url, String json) throws HttpRequestException {
		return request(HttpRequest.HttpMethod.POST, url, json);
	}

	protected String httpPut(String url, String json) throws HttpRequestException {
		return request(HttpRequest.HttpMethod.PUT, url, json);
	}

	protected ResponseBean<?> httpDelete(String url, String json) throws HttpRequestException {
		return parseResponseState(request(HttpRequest.HttpMethod.DELETE, url, json));
	}

	/**
	 * 只解析 State、Desc 等，Data 保持 Gson 的通用形式（Map、List、数字、字符串）。
	 */
	protected ResponseBean<?> parseResponseState(String json) throws HttpRequestException {
		return parseResponse(json, ResponseBean.class);
	}

	/**
	 * Gson failures such as malformed JSON or a type mismatch are RuntimeExceptions and get
	 * wrapped. An empty body makes fromJson return null, which is reported as "empty response".
	 */
	protected ResponseBean<?> parseResponse(String json, Type type) throws HttpRequestException {
		try {
			ResponseBean<?> response = gson.fromJson(json, type);
			if (response != null) {
				return response;
			}
		} catch (RuntimeException e) {
			throw new HttpRequestException(e.toString(), ApiErrorInfo.CHCAREWEBAPI_REQUEST_ERROR);
		}
		throw new HttpRequestException("empty response", ApiErrorInfo.CHCAREWEBAPI_REQUEST_ERROR);
	}

	protected ResponseBeanWithRange<?> parseRangeResponseState(String json) throws HttpRequestException {
		return (ResponseBeanWithRange<?>) parseResponse(json, ResponseBeanWithRange.class);
	}

	protected ResponseBeanWithRange<?> parseRangeResponse(String json, Type type) throws HttpRequestException {
		// type must describe ResponseBeanWithRange or a subclass, otherwise the cast throws
		// ClassCastException.
		return (ResponseBeanWithRange<?>) parseResponse(json, type);
	}

	/**
	 * 向 基地址+path 发请求，body 不为 null 时以 JSON 发送；返回按 type 解析的 ResponseBean。
	 */
	protected ResponseBean<?> send(String method, String path, Object body, Type type) throws HttpRequestException {
		// method must be an HttpMethod constant name such as "GET", or valueOf throws
		// IllegalArgumentException. A null body sends no body and no Content-Type.
		return parseResponse(request(HttpRequest.HttpMethod.valueOf(method), baseUrl + path, body == null ? null : gson.toJson(body)), type);
	}

	/**
	 * 以 multipart/form-data 上传一个文件（字段名 file）。
	 */
	protected ResponseBean<?> upload(String path, String fileName, InputStream in, Type type) throws HttpRequestException {
		// The URL is fixed into the form here, which is why the post below goes to form.getUrl().
		MultipartFormRequest form = new MultipartFormRequest(baseUrl + path, "utf-8");
		try {
			form.addFilePart("file", fileName, in);
		} catch (IOException e) {
			throw new HttpRequestException(e.toString(), ApiErrorInfo.CHCAREWEBAPI_REQUEST_ERROR);
		}
		return postForm(form, form.getUrl(), type);
	}

	/**
	 * 把文件逐个加入表单（字段名 file）后上传到 url。
	 */
	protected ResponseBean<?> uploadFiles(MultipartFormRequest form, List<File> files, String url, Type type) throws HttpRequestException {
		try {
			for (File file : files) {
				// A missing file raises FileNotFoundException, an IOException, which stops the
				// loop; nothing is sent for any of the files.
				form.addFilePart("file", file.getName(), new FileInputStream(file));
			}
		} catch (IOException e) {
			throw new HttpRequestException(e.toString(), ApiErrorInfo.CHCAREWEBAPI_REQUEST_ERROR);
		}
		return postForm(form, url, type);
	}

	private ResponseBean<?> postForm(MultipartFormRequest form, String url, Type type) throws HttpRequestException {
		// The answer is decoded as UTF-8 before parsing.
		return parseResponse(new String(exchange("POST", url, form.getContentType(), form.getBody()), UTF_8), type);
	}

	private String request(HttpRequest.HttpMethod method, String url, String json) throws HttpRequestException {
		// Bodies are encoded and answers decoded as UTF-8, matching the declared charset.
		return new String(exchange(method.name(), url, "application/json; charset=utf-8", json == null ? null : json.getBytes(UTF_8)), UTF_8);
	}

	/**
	 * 发送请求，返回应答的原始内容；连接失败或 HTTP 状态不是 2xx 时抛出 HttpRequestException。
	 */
	protected byte[] exchange(String method, String url, String contentType, byte[] data) throws HttpRequestException {
		HttpURLConnection connection = null;
		try {
			connection = HttpConnectionFactory.getInstance().openConnection(new URL(url));
			connection.setRequestMethod(method);
			// Read on every call, so a token set by login or cleared by logout applies to the next
			// request of any API object.
			if (ApiConfig.getAccessToken() != null) {
				connection.setRequestProperty("Token", ApiConfig.getAccessToken());
			}
			// Output is enabled and Content-Type set only when there is a body. The stream is
			// closed before the status is read, so the request is complete.
			if (data != null) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", contentType);
				OutputStream out = connection.getOutputStream();
				out.write(data);
				out.close();
			}
			int code = connection.getResponseCode();
			// Integer division groups the status codes: 200 and 204 give 2 and pass, while 304
			// gives 3 and 404 gives 4 and both throw without the error body being read.
			if (code / 100 != 2) {
				throw new IOException("HTTP " + code + " " + method + " " + url);
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			// Copies until read returns -1 at the end of the stream.
			for (int n; (n = in.read(buffer)) > 0; ) {
				body.write(buffer, 0, n);
			}
			in.close();
			return body.toByteArray();
		} catch (IOException e) {
			throw new HttpRequestException(e.toString(), ApiErrorInfo.CHCAREWEBAPI_REQUEST_ERROR);
		} finally {
			if (connection != null) {
				// Runs on success and on every failure, so no connection stays open after the
				// call.
				connection.disconnect();
			}
		}
	}
}
