/*
 * Serializable holder for a refund request on one order line: the order and purchase ids, the
 * amount, reason, remark and image, whether goods go back, and their quantity. It has no
 * SerializedName annotations, so a reflection mapper such as Gson would use these capitalised
 * field names as its keys.
 */
package com.syvovio.mall.bean;

import java.io.Serializable;

public class MallApplyRefund implements Serializable {

	private int OrderId;
	private int PurchaseID;
	/**
	 * The refund amount is a float, so a value such as 0.1 is stored only approximately.
	 */
	private float RefundMoney;
	private String Reason;
	private String Remark;
	private String Image;
	private boolean IsReturnGoods;
	private int GoodsQua;

	public int getOrderId() {
		return OrderId;
	}

	public void setOrderId(int orderId) {
		OrderId = orderId;
	}

	public int getPurchaseID() {
		return PurchaseID;
	}

	public void setPurchaseID(int purchaseID) {
		PurchaseID = purchaseID;
	}

	public float getRefundMoney() {
		return RefundMoney;
	}

	public void setRefundMoney(float refundMoney) {
		RefundMoney = refundMoney;
	}

	public String getReason() {
		return Reason;
	}

	public void setReason(String reason) {
		Reason = reason;
	}

	public String getRemark() {
		return Remark;
	}

	public void setRemark(String remark) {
		Remark = remark;
	}

	public String getImage() {
		return Image;
	}

	public void setImage(String image) {
		Image = image;
	}

	public boolean isIsReturnGoods() {
		return IsReturnGoods;
	}

	public void setIsReturnGoods(boolean isReturnGoods) {
		IsReturnGoods = isReturnGoods;
	}

	public int getGoodsQua() {
		return GoodsQua;
	}

	public void setGoodsQua(int goodsQua) {
		GoodsQua = goodsQua;
	}
}
