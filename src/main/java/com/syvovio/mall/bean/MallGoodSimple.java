/*
 * Serializable snapshot of one goods line as held in a cart or order: ids, status, quantity,
 * prices, images, the chosen variant, refund records, return address, consumer and service
 * details, and scenic text. It has only accessors. The fields keep capitalised names with no
 * SerializedName, so a name-based mapper must use keys that match them exactly.
 */
package com.syvovio.mall.bean;

import java.io.Serializable;
import java.util.List;

public class MallGoodSimple implements Serializable {
	
	private boolean IsEntity;
	private int CartItemID;
	private String Banner;
	private int GoodsStatus;
	private int ID;
	/**
	 * Holds a single MallBuyOption, whereas MallGoodsInfo keeps a whole list of them in
	 * StockPriceConfig.
	 */
	private MallBuyOption Purchase;
	private int Num;
	/**
	 * Price is a float and PriceShow is a separate display string. They are set independently, and
	 * nothing here keeps them in step.
	 */
	private float Price;
	private String PriceShow;
	private MallCustomerService CustomerService;
	private String Photo;
	private String Name;
	/**
	 * Refund records are a list of MallRefundDetail and stay null until set.
	 */
	private List<MallRefundDetail> RefundContent;
	/**
	 * Pics is one string, not a list, so this class does no splitting into several images.
	 */
	private String Pics;
	/**
	 * BuyLimit defaults to Integer.MAX_VALUE, so it imposes no cap until set. As a boxed Integer
	 * it can still be set to null, so callers that unbox it must check first.
	 */
	private Integer BuyLimit = Integer.MAX_VALUE;
	private MallGoodsReturnRddr ReturnAddr;
	private MallConsumerInfo ConsumerInfos;
	private String UseMethod;
	private String ScenicAddr;
	private String ScenicMap;
	
	public int getID() {
		return ID;
	}

	public void setID(int iD) {
		ID = iD;
	}

	public boolean isIsEntity() {
		return IsEntity;
	}

	public void setIsEntity(boolean isEntity) {
		IsEntity = isEntity;
	}

	public int getCartItemID() {
		return CartItemID;
	}

	public void setCartItemID(int cartItemID) {
		CartItemID = cartItemID;
	}

	public String getName() {
		return Name;
	}

	public void setName(String name) {
		Name = name;
	}
	
	public MallConsumerInfo getConsumerInfos() {
		return ConsumerInfos;
	}

	public void setConsumerInfos(MallConsumerInfo consumerInfos) {
		ConsumerInfos = consumerInfos;
	}

	public MallCustomerService getCustomerService() {
		return CustomerService;
	}

	public void setCustomerService(MallCustomerService customerService) {
		CustomerService = customerService;
	}

	public String getPhoto() {
		return Photo;
	}

	public void setPhoto(String photo) {
		Photo = photo;
	}

	public String getPics() {
		return Pics;
	}

	public void setPics(String pics) {
		Pics = pics;
	}

	public int getNum() {
		return Num;
	}

	public void setNum(int num) {
		Num = num;
	}

	public int getGoodsStatus() {
		return GoodsStatus;
	}
	
	public void setGoodsStatus(int goodsStatus) {
		GoodsStatus = goodsStatus;
	}

	public float getPrice() {
		return Price;
	}

	public void setPrice(float price) {
		Price = price;
	}

	public String getPriceShow() {
		return PriceShow;
	}

	public void setPriceShow(String priceShow) {
		PriceShow = priceShow;
	}

	public MallBuyOption getPurchase() {
		return Purchase;
	}

	public void setPurchase(MallBuyOption purchase) {
		Purchase = purchase;
	}

	public List<MallRefundDetail> getRefundContent() {
		return RefundContent;
	}

	public void setRefundContent(List<MallRefundDetail> refundContent) {
		RefundContent = refundContent;
	}

	public String getBanner() {
		return Banner;
	}

	public void setBanner(String banner) {
		Banner = banner;
	}

	public String getUseMethod() {
		return UseMethod;
	}

	public void setUseMethod(String useMethod) {
		UseMethod = useMethod;
	}

	public String getScenicAddr() {
		return ScenicAddr;
	}

	public void setScenicAddr(String scenicAddr) {
		ScenicAddr = scenicAddr;
	}

	public String getScenicMap() {
		return ScenicMap;
	}

	public void setScenicMap(String scenicMap) {
		ScenicMap = scenicMap;
	}

	public MallGoodsReturnRddr getReturnAddr() {
		return ReturnAddr;
	}

	public void setReturnAddr(MallGoodsReturnRddr returnAddr) {
		ReturnAddr = returnAddr;
	}

	public Integer getBuyLimit() {
		return BuyLimit;
	}

	public void setBuyLimit(Integer buyLimit) {
		BuyLimit = buyLimit;
	}
}
