/*
 * Full serializable description of one product: identity, texts, images, shop and customer
 * service, group-buy counts, stock, prices and sale window. There is no computed state, only
 * accessors. HomeHolder reads StockPriceConfig and EndTime to choose between a sold-out label and
 * a countdown. Field names are capitalised with no SerializedName, so a name-based mapper matches
 * keys to them exactly.
 */
package com.syvovio.mall.bean;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class MallGoodsInfo implements Serializable {

	/**
	 * A fixed serialVersionUID lets Java serialization accept older streams as long as field
	 * changes stay compatible.
	 */
	private static final long serialVersionUID = 4718518447614334545L;

	private boolean IsTuan;
	private boolean IsFavor;
	private int CommQua;
	private int CategoryID;
	private MallCustomerService CustomerService;
	/**
	 * HomeHolder reads the stock at index 0 of this list and treats a null list, or zero stock
	 * there, as sold out.
	 */
	private List<MallBuyOption> StockPriceConfig;
	private boolean IsEntity;
	/**
	 * OutStock and TotalStock are independent ints and are not derived from StockPriceConfig.
	 */
	private int OutStock;
	private boolean BuyAble;
	private String Photo;
	private int TuanQua;
	private MallShopSimple Shop;
	private String Content;
	/**
	 * Star is a byte, so it can only hold values from -128 to 127.
	 */
	private byte Star;
	private int JoinedTuan;
	private float Postage;
	private String Update;
	private String Brief;
	private int TotalStock;
	private String Name;
	private String Banner;
	private int ID;
	/**
	 * No is a text code, kept apart from the numeric ID.
	 */
	private String No;
	/**
	 * EndTime is the only Date field, while BeginTime, LeftTime, Upload and Update stay strings.
	 * So only EndTime can feed HomeHolder's millisecond countdown directly.
	 */
	private Date EndTime;
	private String Label;
	private String BeginTime;
	/**
	 * LeftTime is a stored string. HomeHolder computes its own countdown from EndTime and does not
	 * read this field.
	 */
	private String LeftTime;
	private String Upload;
	/**
	 * The price bounds are strings, so comparing or summing them needs parsing first. They are
	 * separate from the float prices in each MallBuyOption.
	 */
	private String MaxPrimePrice;
	private String MinPrimePrice;
	private String MaxSellPrice;
	private String MinSellPrice;
	private String Pics;
	/**
	 * BuyLimit defaults to Integer.MAX_VALUE, so an unset limit imposes no cap. The boxed type can
	 * still be set to null.
	 */
	private Integer BuyLimit = Integer.MAX_VALUE;

	public int getID() {
		return ID;
	}

	public void setID(int iD) {
		ID = iD;
	}

	public String getNo() {
		return No;
	}

	public void setNo(String no) {
		No = no;
	}

	public String getName() {
		return Name;
	}

	public void setName(String name) {
		Name = name;
	}

	public boolean isIsEntity() {
		return IsEntity;
	}

	public void setIsEntity(boolean isEntity) {
		IsEntity = isEntity;
	}

	public float getPostage() {
		return Postage;
	}

	public void setPostage(float postage) {
		Postage = postage;
	}

	public Integer getBuyLimit() {
		return BuyLimit;
	}

	public void setBuyLimit(Integer buyLimit) {
		BuyLimit = buyLimit;
	}

	public MallCustomerService getCustomerService() {
		return CustomerService;
	}

	public void setCustomerService(MallCustomerService customerService) {
		CustomerService = customerService;
	}

	public String getLabel() {
		return Label;
	}

	public void setLabel(String label) {
		Label = label;
	}

	public String getBrief() {
		return Brief;
	}

	public void setBrief(String brief) {
		Brief = brief;
	}

	public MallShopSimple getShop() {
		return Shop;
	}

	public void setShop(MallShopSimple shop) {
		Shop = shop;
	}

	public String getContent() {
		return Content;
	}

	public void setContent(String content) {
		Content = content;
	}

	public byte getStar() {
		return Star;
	}

	public void setStar(byte star) {
		Star = star;
	}

	public int getOutStock() {
		return OutStock;
	}

	public void setOutStock(int outStock) {
		OutStock = outStock;
	}

	public int getCommQua() {
		return CommQua;
	}

	public void setCommQua(int commQua) {
		CommQua = commQua;
	}

	public boolean isBuyAble() {
		return BuyAble;
	}

	public void setBuyAble(boolean buyAble) {
		BuyAble = buyAble;
	}

	public String getBanner() {
		return Banner;
	}

	public void setBanner(String banner) {
		Banner = banner;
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

	public String getBeginTime() {
		return BeginTime;
	}

	public void setBeginTime(String beginTime) {
		BeginTime = beginTime;
	}

	public Date getEndTime() {
		return EndTime;
	}

	/**
	 * The Date is stored by reference, so later changes to that object shift HomeHolder's
	 * countdown too.
	 */
	public void setEndTime(Date date) {
		EndTime = date;
	}

	public String getLeftTime() {
		return LeftTime;
	}

	public void setLeftTime(String leftTime) {
		LeftTime = leftTime;
	}

	public String getUpload() {
		return Upload;
	}

	public void setUpload(String upload) {
		Upload = upload;
	}

	public String getUpdate() {
		return Update;
	}

	public void setUpdate(String update) {
		Update = update;
	}

	public String getMaxPrimePrice() {
		return MaxPrimePrice;
	}

	public void setMaxPrimePrice(String maxPrimePrice) {
		MaxPrimePrice = maxPrimePrice;
	}

	public String getMinPrimePrice() {
		return MinPrimePrice;
	}

	public void setMinPrimePrice(String minPrimePrice) {
		MinPrimePrice = minPrimePrice;
	}

	public String getMaxSellPrice() {
		return MaxSellPrice;
	}

	public void setMaxSellPrice(String maxSellPrice) {
		MaxSellPrice = maxSellPrice;
	}

	public String getMinSellPrice() {
		return MinSellPrice;
	}

	public void setMinSellPrice(String minSellPrice) {
		MinSellPrice = minSellPrice;
	}

	public int getCategoryID() {
		return CategoryID;
	}

	public void setCategoryID(int categoryID) {
		CategoryID = categoryID;
	}

	public boolean isIsTuan() {
		return IsTuan;
	}

	public void setIsTuan(boolean isTuan) {
		IsTuan = isTuan;
	}

	public int getTuanQua() {
		return TuanQua;
	}

	public void setTuanQua(int tuanQua) {
		TuanQua = tuanQua;
	}

	public int getJoinedTuan() {
		return JoinedTuan;
	}

	public void setJoinedTuan(int joinedTuan) {
		JoinedTuan = joinedTuan;
	}

	public List<MallBuyOption> getStockPriceConfig() {
		return StockPriceConfig;
	}

	public void setStockPriceConfig(List<MallBuyOption> stockPriceConfig) {
		StockPriceConfig = stockPriceConfig;
	}

	public int getTotalStock() {
		return TotalStock;
	}

	public void setTotalStock(int totalStock) {
		TotalStock = totalStock;
	}

	public boolean isIsFavor() {
		return IsFavor;
	}

	public void setIsFavor(boolean isFavor) {
		IsFavor = isFavor;
	}

}
