package cn.syvovio.chcare.message;

/**
 * 离线消息按服务分组的类型。
 */
public enum MessageType {
	FAMILY_PHOTOWALL_SERVICE_ROUTER,
	FAMILY_DIARY_SERVICE_ROUTER,
	FAMILY_MEMBER_SERVICE_ROUTER
}
