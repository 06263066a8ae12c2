package cn.syvovio.chcare.core.webapi.bean;

import java.io.Serializable;

/**
 * 论坛帖子：编号、分类、标题、内容、图片和页面地址。
 */
public class BBSView implements Serializable {
	private int ID;
	private int CID;
	private String Title;
	private String Content;
	private String Pics;
	private String Address;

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
}
