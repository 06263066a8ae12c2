/*
 * Wraps forum endpoints under baseUrl: it fetches categories, posts threads, replies, sub-replies
 * and thread operations, and deletes thread items. Most calls read the JSON reply twice. The first
 * pass reads only the state. If that bean is non-null with a non-negative state, a second pass
 * uses a Gson TypeToken to fix the generic payload type; otherwise the state-only bean is
 * returned. Some methods build the URL themselves, while others post to a URL the caller supplies.
 */
package cn.syvovio.chcare.core.webapi;

import cn.syvovio.chcare.core.webapi.async.ApiErrorInfo;
import cn.syvovio.chcare.core.webapi.async.LifeRangeApiClient;
import cn.syvovio.chcare.core.webapi.bean.BBSCategoryView;
import cn.syvovio.chcare.core.webapi.bean.BBSReplyView;
import cn.syvovio.chcare.core.webapi.bean.BBSSubReplyView;
import cn.syvovio.chcare.core.webapi.bean.BBSView;
import cn.syvovio.chcare.core.webapi.bean.ResponseBean;
import cn.syvovio.chcare.core.webapi.util.HttpRequestException;

import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BbsThreadApi extends LifeRangeApiClient {

	@Override
	public ResponseBean<?> getThreadCategory(int startIndex, int endIndex, int count, long timestamp)
			throws HttpRequestException {
		String url = baseUrl + "Thread/Category";
		StringBuilder sb = new StringBuilder();
		// startIndex and endIndex are sent only when above 0, so 0 and negatives both leave them
		// out.
		if (startIndex > 0) {
			sb.append("startIndex=").append(startIndex).append("&");
		}
		if (endIndex > 0) {
			sb.append("endIndex=").append(endIndex).append("&");
		}
		// count is left out when it is 0 or -1; any other value, negatives included, is sent.
		if (count != 0 && count != -1) {
			sb.append("count=").append(count).append("&");
		}
		// A timestamp of 0 is still sent; only negative values are dropped.
		if (timestamp >= 0) {
			sb.append("timestamp=").append(timestamp).append("&");
		}
		if (sb.length() > 0) {
			// Every pair ends with '&', so the last character is cut: startIndex=5, count=10,
			// timestamp=-1 gives Thread/Category?startIndex=5&count=10.
			url = url + "?" + sb.toString().substring(0, sb.length() - 1);
		}
		System.out.println("request url:" + url);
		String responseStr = httpGet(url);
		// A null bean or a negative state is returned as it is; otherwise the same string is
		// parsed again as a list of BBSCategoryView.
		ResponseBean responseBean = parseResponseState(responseStr);
		if (responseBean != null && responseBean.getState() >= 0) {
			return parseResponse(responseStr, new TypeToken<ResponseBean<List<BBSCategoryView>>>() {
			}.getType());
		}

		return responseBean;
	}

	@Override
	public ResponseBean<?> addReply(BBSReplyView replyView, String url) throws HttpRequestException {
		System.out.println("request url:" + url);

		// The caller supplies the full endpoint, and the reply's JSON form is the request body.
		String responseStr = httpPost(url, gson.toJson(replyView));
		ResponseBean responseBean = parseResponseState(responseStr);
		if (responseBean != null && responseBean.getState() >= 0) {
			return parseResponse(responseStr, new TypeToken<ResponseBean<BBSReplyView>>() {
			}.getType());
		}

		return responseBean;
	}

	@Override
	public ResponseBean<?> addSubReply(BBSSubReplyView replyView, String url) throws HttpRequestException {
		System.out.println("request url:" + url);

		String responseStr = httpPost(url, gson.toJson(replyView));
		ResponseBean responseBean = parseResponseState(responseStr);
		if (responseBean != null && responseBean.getState() >= 0) {
			return parseResponse(responseStr, new TypeToken<ResponseBean<BBSSubReplyView>>() {
			}.getType());
		}

		return responseBean;
	}

	@Override
	public ResponseBean<?> postThreadOperation(int userId, int targetId, String url) throws HttpRequestException {
		System.out.println("request url:" + url);

		// The body is a JSON object with keys ID and CID, and the reply is not parsed again, so
		// only its state reaches the caller.
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("ID", userId);
		args.put("CID", targetId);

		String responseStr = httpPost(url, gson.toJson(args));
		ResponseBean responseBean = parseResponseState(responseStr);

		return responseBean;
	}

	@Override
	public ResponseBean<?> deleteThreadItem(int id, int cid, String url) throws HttpRequestException {
		// A negative id or cid returns null without a request; otherwise the caller's url is sent
		// a DELETE with an empty body.
		if (id < 0 || cid < 0) {
			return null;
		}

		return httpDelete(url, "");
	}

	@Override
	public ResponseBean<?> deleteThreadContent(BBSSubReplyView args) throws HttpRequestException {
		String command = "Thread";

		// The most specific positive identifier picks the endpoint: ID over RID over TID, so ID 0,
		// RID 7, TID 3 gives Thread/Reply?id=7&tid=3, and then &cid= is added.
		if (args.getID() > 0) {
			command = "Thread/Reply/Sub?id=" + args.getID() + "&tid=" + args.getTID() + "&rid=" + args.getRID();
		} else if (args.getRID() > 0) {
			command = "Thread/Reply?id=" + args.getRID() + "&tid=" + args.getTID();
		} else if (args.getTID() > 0) {
			command = "Thread/?id=" + args.getTID();
		}
		command += "&cid=" + args.getCID();
		return httpDelete(baseUrl + command, "");
	}

	@Override
	public ResponseBean<?> createThread(BBSView arg) throws HttpRequestException {
		// A null thread throws before any URL is built, carrying the request error code.
		if (arg == null) {
			throw new HttpRequestException("Illegal Input Args,FileName Is NUll!",
					ApiErrorInfo.CHCAREWEBAPI_REQUEST_ERROR);
		}
		String url = baseUrl + "Thread";
		String json = gson.toJson(arg);
		System.out.println(url + json);
		String responseStr = httpPost(url, json);
		ResponseBean responseBean = parseResponseState(responseStr);
		if (responseBean != null && responseBean.getState() >= 0) {
			return parseResponse(responseStr, new TypeToken<ResponseBean<BBSView>>() {
			}.getType());
		}

		return responseBean;
	}

}
