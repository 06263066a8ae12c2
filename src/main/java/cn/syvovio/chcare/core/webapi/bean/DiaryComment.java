/*
 * One diary comment, used both as a stored row keyed by ID and as the content parseMessage builds
 * for offline message types 222 and 223. FamilyId, Pics and Content only have getters, while
 * HavePage and LastCheckTime only have setters.
 */
package cn.syvovio.chcare.core.webapi.bean;

import com.syvovio.common.database.annotation.PrimaryKey;

import java.util.Date;

/**
 * 日记评论。ReplyID 是被回复的用户 ID（null 表示评论日记本身），UName、ReplyUName 是两人的显示名。
 */
public class DiaryComment {
	/**
	 * Boxed, so a comment object can exist with no ID yet.
	 */
	@PrimaryKey
	private Integer ID;
	private int DiaryID;
	private int UID;
	private String UName;
	private Integer ReplyID;
	private String ReplyUName;
	private String Text;
	/**
	 * Has neither a getter nor a setter in this class.
	 */
	private Date Time;
	private int HavePage;
	private long LastCheckTime;
	/** 通知中心的评论消息：评论所关涉的用户（日记作者或被回复的人），所评日记的图片和文字 */
	private Integer FamilyId;
	private String Pics;
	private String Content;

	public Integer getID() {
		return ID;
	}

	public void setID(Integer id) {
		ID = id;
	}

	public int getDiaryID() {
		return DiaryID;
	}

	public void setDiaryID(int diaryID) {
		DiaryID = diaryID;
	}

	public Integer getFamilyId() {
		return FamilyId;
	}

	public String getPics() {
		return Pics;
	}

	public String getContent() {
		return Content;
	}

	public int getUID() {
		return UID;
	}

	public void setUID(int uid) {
		UID = uid;
	}

	public String getUName() {
		return UName;
	}

	public void setUName(String uName) {
		UName = uName;
	}

	public Integer getReplyID() {
		return ReplyID;
	}

	public void setReplyID(Integer replyID) {
		ReplyID = replyID;
	}

	public String getReplyUName() {
		return ReplyUName;
	}

	public void setReplyUName(String replyUName) {
		ReplyUName = replyUName;
	}

	public String getText() {
		return Text;
	}

	public void setText(String text) {
		Text = text;
	}

	public void setHavePage(int havePage) {
		HavePage = havePage;
	}

	public void setLastCheckTime(long lastCheckTime) {
		LastCheckTime = lastCheckTime;
	}
}
