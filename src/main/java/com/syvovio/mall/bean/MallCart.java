/*
 * Cart summary mapped from capitalised JSON keys through Gson's SerializedName: item and cart
 * counts, an emptiness flag, and the vendor list as MallShopSimple entries.
 */
package com.syvovio.mall.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public final class MallCart implements Serializable {

	private static final long serialVersionUID = 6660445538626009936L;

	@SerializedName("GoodsNum")
	private int goodsNum;
	@SerializedName("CartNum")
	private int cartNum;
	@SerializedName("IsEmpty")
	private boolean isEmpty;
	@SerializedName("Vendors")
	private List<MallShopSimple> vendors;
	/**
	 * check has no SerializedName, so any mapping uses its own lowercase name. It starts true when
	 * constructed and changes only through setCheck.
	 */
	private boolean check = true;

	public int getGoodsNum() {
		return goodsNum;
	}

	public void setGoodsNum(int goodsNum) {
		this.goodsNum = goodsNum;
	}

	public int getCartNum() {
		return cartNum;
	}

	public void setCartNum(int cartNum) {
		this.cartNum = cartNum;
	}

	public boolean isEmpty() {
		return isEmpty;
	}

	public void setIsEmpty(boolean isEmpty) {
		this.isEmpty = isEmpty;
	}

	public List<MallShopSimple> getVendors() {
		return vendors;
	}

	public void setVendors(List<MallShopSimple> vendors) {
		this.vendors = vendors;
	}

	public boolean isCheck() {
		return check;
	}

	public void setCheck(boolean check) {
		this.check = check;
	}
}
