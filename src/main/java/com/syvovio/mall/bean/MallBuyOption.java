/*
 * One purchasable variant of a product: its purchase id, attribute map, stock, and original and
 * selling prices, held as plain serializable fields. MallGoodsInfo keeps a list of these, and
 * HomeHolder treats zero stock on the first entry as sold out.
 */
package com.syvovio.mall.bean;

import java.io.Serializable;
import java.util.Map;

public class MallBuyOption implements Serializable {

	private int PurchaseID;
	/**
	 * Attribute values are typed as Object, so each reader must cast them.
	 */
	private Map<String, Object> AttributesContent;
	private int Stock;
	private float OrigiPrice;
	private float SellPrice;

	public int getPurchaseID() {
		return PurchaseID;
	}

	public void setPurchaseID(int purchaseID) {
		PurchaseID = purchaseID;
	}

	public Map<String, Object> getAttributesContent() {
		return AttributesContent;
	}

	public void setAttributesContent(Map<String, Object> attributesContent) {
		AttributesContent = attributesContent;
	}

	public int getStock() {
		return Stock;
	}

	public void setStock(int stock) {
		Stock = stock;
	}

	public float getOrigiPrice() {
		return OrigiPrice;
	}

	public void setOrigiPrice(float origiPrice) {
		OrigiPrice = origiPrice;
	}

	public float getSellPrice() {
		return SellPrice;
	}

	public void setSellPrice(float sellPrice) {
		SellPrice = sellPrice;
	}
}
