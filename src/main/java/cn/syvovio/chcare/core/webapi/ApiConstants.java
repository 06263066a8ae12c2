package cn.syvovio.chcare.core.webapi;

import cn.syvovio.chcare.core.webapi.async.ApiErrorInfo;
import cn.syvovio.chcare.core.webapi.bean.ResponseBean;
import cn.syvovio.chcare.core.webapi.util.ApiConfig;
import cn.syvovio.chcare.core.webapi.util.HttpConnectionFactory;
import cn.syvovio.chcare.core.webapi.util.HttpRequestException;
import cn.syvovio.chcare.core.webapi.util.StreamReader;
import cn.syvovio.chcare.core.webapi.util.TaskExecutor;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 各接口的基类：服务器地址（ApiConfig 的 baseUrl）、后台线程池、按 JSON 收发请求。
 */
public abstract class ApiConstants {
	protected static final Gson gson = new Gson();
	protected final TaskExecutor taskRunner = TaskExecutor.InstanceHolder.getInstance();

	public void setServerUrl(URL url) {
		ApiConfig.setBaseUrl(url.toString());
	}

	/**
	 * 向 基地址+path 发请求，body 不为 null 时以 JSON 发送；返回按 type 解析的 ResponseBean。
	 */
	protected ResponseBean<?> send(String method, String path, Object body, Type type) throws HttpRequestException {
		byte[] data = body == null ? null : gson.toJson(body).getBytes();
		return send(method, path, "application/json; charset=utf-8", data, type);
	}

	/**
	 * 以 multipart/form-data 上传一个文件（字段名 file）。
	 */
	protected ResponseBean<?> upload(String path, String fileName, InputStream in, Type type) throws HttpRequestException {
		String boundary = "----mhome" + System.nanoTime();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName
					+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0; ) {
				out.write(buffer, 0, n);
			}
			in.close();
			out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
		} catch (IOException e) {
			throw new HttpRequestException(e.toString(), ApiErrorInfo.CHCAREWEBAPI_REQUEST_ERROR);
		}
		return send("POST", path, "multipart/form-data; boundary=" + boundary, out.toByteArray(), type);
	}

	private ResponseBean<?> send(String method, String path, String contentType, byte[] data, Type type) throws HttpRequestException {
		HttpURLConnection connection = null;
		try {
			connection = HttpConnectionFactory.getInstance().openConnection(new URL(new URL(ApiConfig.getBaseUrl()), path));
			connection.setRequestMethod(method);
			if (data != null) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", contentType);
				OutputStream out = connection.getOutputStream();
				out.write(data);
				out.close();
			}
			int code = connection.getResponseCode();
			if (code / 100 != 2) {
				throw new IOException("HTTP " + code + " " + method + " " + path);
			}
			ResponseBean<?> response = gson.fromJson(StreamReader.readToString(connection.getInputStream()), type);
			if (response == null) {
				throw new IOException("empty response " + method + " " + path);
			}
			return response;
		} catch (Exception e) {
			throw new HttpRequestException(e.toString(), ApiErrorInfo.CHCAREWEBAPI_REQUEST_ERROR);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
