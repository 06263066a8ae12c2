/*
 * Carries one refund record: its status, applicant, times, refunded amount, a return-goods flag,
 * delivery number and window, reason, remark and images. Each field sits behind a plain getter and
 * setter that stores the value as given, with no parsing, validation or link between fields. The
 * numeric and flag fields start at zero or false until set.
 */
package com.syvovio.mall.bean;

import java.io.Serializable;

public class MallRefundDetail implements Serializable{
	private String ID;
	/**
	 * Kept as a raw int with no range check, so any value a caller sets is returned unchanged.
	 */
	private int RefundStatus;
	private String ApplyUserName;
	/**
	 * All times here are plain strings, so no format or ordering check happens, and BeginDelivTime
	 * need not precede EndDelivTime.
	 */
	private String ApplyTime;
	private String RefundedTime;
	private float RefundedMoney;
	private boolean IsReturnGoods;
	private String DeliveryNbr;
	private String BeginDelivTime;
	private String EndDelivTime;
	private String RefundReason;
	private String RefundRemark;
	private String Images;

	public String getID() {
		return ID;
	}

	public void setID(String iD) {
		ID = iD;
	}

	public int getRefundStatus() {
		return RefundStatus;
	}

	public void setRefundStatus(int refundStatus) {
		RefundStatus = refundStatus;
	}

	public String getApplyUserName() {
		return ApplyUserName;
	}

	public void setApplyUserName(String applyUserName) {
		ApplyUserName = applyUserName;
	}

	public String getApplyTime() {
		return ApplyTime;
	}

	public void setApplyTime(String applyTime) {
		ApplyTime = applyTime;
	}

	public String getRefundedTime() {
		return RefundedTime;
	}

	public void setRefundedTime(String refundedTime) {
		RefundedTime = refundedTime;
	}

	public float getRefundedMoney() {
		return RefundedMoney;
	}

	public void setRefundedMoney(float refundedMoney) {
		RefundedMoney = refundedMoney;
	}

	/**
	 * The getter name keeps the field's own Is prefix, so property lookups by name see
	 * isIsReturnGoods rather than isReturnGoods.
	 */
	public boolean isIsReturnGoods() {
		return IsReturnGoods;
	}

	public void setIsReturnGoods(boolean isReturnGoods) {
		IsReturnGoods = isReturnGoods;
	}

	public String getDeliveryNbr() {
		return DeliveryNbr;
	}

	public void setDeliveryNbr(String deliveryNbr) {
		DeliveryNbr = deliveryNbr;
	}

	public String getBeginDelivTime() {
		return BeginDelivTime;
	}

	public void setBeginDelivTime(String beginDelivTime) {
		BeginDelivTime = beginDelivTime;
	}

	public String getEndDelivTime() {
		return EndDelivTime;
	}

	public void setEndDelivTime(String endDelivTime) {
		EndDelivTime = endDelivTime;
	}

	public String getRefundReason() {
		return RefundReason;
	}

	public void setRefundReason(String refundReason) {
		RefundReason = refundReason;
	}

	public String getRefundRemark() {
		return RefundRemark;
	}

	public void setRefundRemark(String refundRemark) {
		RefundRemark = refundRemark;
	}

	public String getImages() {
		return Images;
	}

	public void setImages(String images) {
		Images = images;
	}

}
