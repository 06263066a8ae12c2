/*
 * A reply to send: ids, content and pics have setters, while Exp only has a getter and ID has no
 * accessor.
 */
package cn.syvovio.chcare.core.webapi.bean;

/**
 * 帖子的回复（一层楼）：所属帖子、分类、生活圈、内容和图片（文件引用以 "|" 分隔）。
 */
public class BBSReplyView {
	/**
	 * Has no getter or setter here, so it is never set through this class.
	 */
	private int ID;
	private int TID;
	private int CID;
	private int FID;
	private String Content;
	private String Pics;
	private int Exp;

	public void setTID(int tid) {
		this.TID = tid;
	}

	public void setCID(int cid) {
		this.CID = cid;
	}

	public void setFID(int fid) {
		this.FID = fid;
	}

	public void setContent(String content) {
		this.Content = content;
	}

	public String getPics() {
		return Pics;
	}

	public void setPics(String pics) {
		this.Pics = pics;
	}

	/** 回复得到的积分。 */
	public int getExp() {
		return Exp;
	}
}
