/*
 * Declares the abstract fetch of offline messages. It also supplies the shared step that turns a
 * message's loosely typed Val into a concrete class chosen by the message's type code.
 */
package cn.syvovio.chcare.core.webapi.async;

import cn.syvovio.chcare.core.webapi.ApiConstants;
import cn.syvovio.chcare.core.webapi.bean.DiaryComment;
import cn.syvovio.chcare.core.webapi.bean.MsgThreadViewBean;
import cn.syvovio.chcare.core.webapi.bean.OfflineMessageBean;
import cn.syvovio.chcare.core.webapi.bean.OfflineMessageContent;
import cn.syvovio.chcare.core.webapi.bean.ResponseBean;
import cn.syvovio.chcare.core.webapi.util.HttpRequestException;

/**
 * 离线消息接口（通知中心、轮询的消息接收和家庭消息同步）。
 */
public abstract class OfflineMessageApi extends ApiConstants implements ServiceApi {

	/**
	 * 发给 userId 的、时间晚于 since（-1 为全部）的离线消息，新的在前；types 为 null 时不限类型。
	 * Data 为 OfflineMessageBean 的列表，内容已按类型解析。
	 */
	public abstract ResponseBean<?> fetchMessages(long userId, long since, int count, int[] types, int skip) throws HttpRequestException;

	/**
	 * 按消息类型把内容 Val 解析为对应的类：222/223 日记评论和赞为 DiaryComment，2087/2088 帖子回复为
	 * MsgThreadViewBean，其他为 OfflineMessageContent。返回同一对象。
	 */
	@SuppressWarnings("unchecked")
	public OfflineMessageBean parseMessage(OfflineMessageBean message) {
		int type = message.getType();
		// Example: type 223 gives DiaryComment, 2088 gives MsgThreadViewBean, and any other code,
		// such as 1, falls through to OfflineMessageContent.
		Class<?> valueType = type == 222 || type == 223 ? DiaryComment.class
				: type == 2087 || type == 2088 ? MsgThreadViewBean.class : OfflineMessageContent.class;
		// Round-trips Val through JSON: the value is serialized as it stands, then read back as
		// valueType, replacing the old value on the same message.
		message.setVal(gson.fromJson(gson.toJson(message.getVal()), valueType));
		return message;
	}
}
