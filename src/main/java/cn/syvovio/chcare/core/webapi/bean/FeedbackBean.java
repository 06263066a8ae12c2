package cn.syvovio.chcare.core.webapi.bean;

/**
 * 意见反馈
 */
public class FeedbackBean {
}
