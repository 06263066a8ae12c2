/*
 * Post data handed to createThread. It has setters for every field except Exp, and getters for
 * every field except Lat, Lng and IsAnonymous.
 */
package cn.syvovio.chcare.core.webapi.bean;

import java.io.Serializable;

/**
 * 论坛帖子：编号、分类、所属生活圈、标题、内容、图片、页面地址和发帖位置，是否匿名。
 */
public class BBSView implements Serializable {
	private int ID;
	private int CID;
	private String Title;
	private String Content;
	private String Pics;
	private String Address;
	private int FID;
	/**
	 * Boxed Doubles can stay null when no position is given, while the int fields fall back to 0.
	 */
	private Double Lat;
	private Double Lng;
	private int Exp;
	/**
	 * Defaults to false when never set.
	 */
	private boolean IsAnonymous;

	public void setID(int value) {
		this.ID = value;
	}

	public void setCID(int cid) {
		this.CID = cid;
	}

	public void setTitle(String title) {
		this.Title = title;
	}

	public void setContent(String content) {
		this.Content = content;
	}

	public void setPics(String pics) {
		this.Pics = pics;
	}

	public String getAddress() {
		return Address;
	}

	public void setAddress(String address) {
		this.Address = address;
	}

	public int getID() {
		return ID;
	}

	public int getCID() {
		return CID;
	}

	public String getTitle() {
		return Title;
	}

	public String getContent() {
		return Content;
	}

	public String getPics() {
		return Pics;
	}

	/** 生活圈（家庭）ID。 */
	public int getFID() {
		return FID;
	}

	public void setFID(int fid) {
		this.FID = fid;
	}

	public void setLat(Double lat) {
		this.Lat = lat;
	}

	public void setLng(Double lng) {
		this.Lng = lng;
	}

	/** 发帖得到的积分。 */
	public int getExp() {
		return Exp;
	}

	public void setIsAnonymous(boolean isAnonymous) {
		this.IsAnonymous = isAnonymous;
	}
}
