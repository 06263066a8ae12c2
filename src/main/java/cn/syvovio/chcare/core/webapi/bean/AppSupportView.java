package cn.syvovio.chcare.core.webapi.bean;

/**
 * 点赞（支持）
 */
public class AppSupportView {
}
