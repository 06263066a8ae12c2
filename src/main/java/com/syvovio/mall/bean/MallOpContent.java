/*
 * One line of a MallOp: the shop, the item ID, the quantity and the purchase variant, plus
 * optional consumer details. Each field is mapped to a capitalised JSON key by SerializedName.
 */
package com.syvovio.mall.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class MallOpContent implements Serializable {

	@SerializedName("ShopID")
	private int shopId;
	/**
	 * The Java name contentId differs from its JSON key ID, so code and payload use different
	 * names for the same value.
	 */
	@SerializedName("ID")
	private int contentId;
	@SerializedName("GoodsNum")
	private int goodsNum;
	@SerializedName("PurchaseID")
	private int purchaseID;

	@SerializedName("ConsumerInfos")
	private MallConsumerInfo consumerInfos;

	public int getContentId() {
		return contentId;
	}

	public void setContentId(int contentId) {
		this.contentId = contentId;
	}

	public int getGoodsNum() {
		return goodsNum;
	}

	public void setGoodsNum(int goodsNum) {
		this.goodsNum = goodsNum;
	}

	public int getShopId() {
		return shopId;
	}

	public void setShopId(int shopId) {
		this.shopId = shopId;
	}

	public MallConsumerInfo getConsumerInfos() {
		return consumerInfos;
	}

	public void setConsumerInfos(MallConsumerInfo consumerInfos) {
		this.consumerInfos = consumerInfos;
	}

	public int getPurchaseID() {
		return purchaseID;
	}

	public void setPurchaseID(int purchaseID) {
		this.purchaseID = purchaseID;
	}
}
