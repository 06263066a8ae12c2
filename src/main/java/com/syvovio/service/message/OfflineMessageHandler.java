/*
 * Contract for handlers that name the message types they accept and process offline messages
 * grouped by type in a map.
 */
package com.syvovio.service.message;

import cn.syvovio.chcare.core.webapi.bean.OfflineMessageBean;
import cn.syvovio.chcare.message.MessageType;

import java.util.List;
import java.util.Map;

public interface OfflineMessageHandler {

	public abstract MessageType[] getMsgType();

	public abstract void handleMessages(Map<MessageType, List<OfflineMessageBean<?>>> messageMap);

}
