/*
 * Router types of offline messages; getValue returns the constant's own name, so renaming a
 * constant changes its string.
 */
package cn.syvovio.chcare.message;

/**
 * 离线消息按服务分组的类型；getValue() 是消息的 RouterType。
 */
public enum MessageType {
	FAMILY_PHOTOWALL_SERVICE_ROUTER,
	FAMILY_MEMBER_SERVICE_ROUTER,
	FAMILY_DIARY_SERVICE_ROUTER,
	CIRCLE_SERVICE_ROUTER;

	public String getValue() {
		return name();
	}
}
