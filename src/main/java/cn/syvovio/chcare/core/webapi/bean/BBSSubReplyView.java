package cn.syvovio.chcare.core.webapi.bean;

/**
 * 帖子楼层里的回复（楼中楼）：所属帖子、楼层、被回复的人和回复内容。
 */
public class BBSSubReplyView {
	private int ID;
	private int TID;
	private int RID;
	private int CID;
	private int FID;
	private Integer ReplyUID;
	private Integer ReplySRID;
	private String RName;
	private String UName;
	private String Content;
	private long Timestamp;
	private int Exp;

	public int getID() {
		return ID;
	}

	public void setID(int value) {
		this.ID = value;
	}

	public int getTID() {
		return TID;
	}

	public void setTID(int tid) {
		this.TID = tid;
	}

	public int getRID() {
		return RID;
	}

	public void setRID(int rid) {
		this.RID = rid;
	}

	public int getCID() {
		return CID;
	}

	public void setCID(int cid) {
		this.CID = cid;
	}

	public void setFID(int fid) {
		this.FID = fid;
	}

	public void setReplyUID(Integer replyUID) {
		this.ReplyUID = replyUID;
	}

	public void setReplySRID(Integer replySRID) {
		this.ReplySRID = replySRID;
	}

	public String getRName() {
		return RName;
	}

	public void setRName(String rName) {
		this.RName = rName;
	}

	public void setUName(String uName) {
		this.UName = uName;
	}

	public String getContent() {
		return Content;
	}

	public void setContent(String content) {
		this.Content = content;
	}

	public long getTimestamp() {
		return Timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.Timestamp = timestamp;
	}

	public int getExp() {
		return Exp;
	}
}
