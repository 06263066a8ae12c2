/*
 * Fetches offline messages with one GET, then passes each returned message to parseMessage from
 * OfflineMessageApi before returning the same response.
 */
package cn.syvovio.chcare.core.webapi;

import cn.syvovio.chcare.core.webapi.async.OfflineMessageApi;
import cn.syvovio.chcare.core.webapi.bean.OfflineMessageBean;
import cn.syvovio.chcare.core.webapi.bean.ResponseBean;
import cn.syvovio.chcare.core.webapi.util.HttpRequestException;

import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * 离线消息接口的 HTTP 实现（路径 OfflineMessage）。
 */
public class OfflineMessageHttpApi extends OfflineMessageApi {

	@Override
	public ResponseBean<?> fetchMessages(long userId, long since, int count, int[] types, int skip) throws HttpRequestException {
		StringBuilder path = new StringBuilder("OfflineMessage?uid=").append(userId).append("&since=").append(since)
				.append("&count=").append(count).append("&skip=").append(skip);
		// Types are joined with commas, so {1, 3} gives "&types=1,3". A null or empty array leaves
		// the parameter out.
		for (int i = 0; types != null && i < types.length; i++) {
			path.append(i == 0 ? "&types=" : ",").append(types[i]);
		}
		ResponseBean<?> response = send("GET", path.toString(), null, new TypeToken<ResponseBean<List<OfflineMessageBean<Object>>>>() {
		}.getType());
		// send never returns null, because parseResponse throws instead, so only Data needs the
		// null check.
		if (response.getData() != null) {
			for (Object message : (List<?>) response.getData()) {
				parseMessage((OfflineMessageBean) message);
			}
		}
		return response;
	}
}
