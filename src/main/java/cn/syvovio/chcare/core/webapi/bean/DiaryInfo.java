/*
 * One diary entry whose likes are kept twice: as the id text UserIds with the count SupportQua,
 * and as the server's SupportUsers list. initUserIds rebuilds the text and count from the list.
 * addUserId and deleteUserId edit the text and keep the count in step with it.
 */
package cn.syvovio.chcare.core.webapi.bean;

import com.syvovio.common.database.annotation.PrimaryKey;
import com.syvovio.common.database.annotation.Transient;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * 家庭日记。字段名即 JSON 键和本地表的列名。Priv 0 仅自己可见，1 家庭可见；Pics 是图片文件 ID，
 * UserIds 是点赞用户 ID，都以 "|" 分隔；HavePage、LastCheckTime 只在本地用于分页同步。
 */
public class DiaryInfo implements Serializable {
	@Transient
	private static final long serialVersionUID = 1L;
	@PrimaryKey
	private Integer ID;
	private int FID;
	private Integer UID;
	private Date Time;
	private Integer Priv;
	private String Text;
	private Integer Weather;
	private Integer Mood;
	private String Address;
	private Double Lat;
	private Double Lng;
	private String Pics;
	private int CommentCnt;
	private String UserIds;
	private int SupportQua;
	private int HavePage;
	private long LastCheckTime;
	/** 服务器给的点赞用户 ID，initUserIds 把它拼进 UserIds */
	@Transient
	private List<Integer> SupportUsers;

	public Integer getID() {
		return ID;
	}

	public int getFID() {
		return FID;
	}

	public void setFID(int fid) {
		FID = fid;
	}

	public Integer getUID() {
		return UID;
	}

	public Date getTime() {
		return Time;
	}

	public Integer getPriv() {
		return Priv;
	}

	public void setPriv(Integer priv) {
		Priv = priv;
	}

	public String getText() {
		return Text;
	}

	public void setText(String text) {
		Text = text;
	}

	public Integer getWeather() {
		return Weather;
	}

	public void setWeather(Integer weather) {
		Weather = weather;
	}

	public Integer getMood() {
		return Mood;
	}

	public void setMood(Integer mood) {
		Mood = mood;
	}

	public String getAddress() {
		return Address;
	}

	public void setAddress(String address) {
		Address = address;
	}

	public void setLat(Double lat) {
		Lat = lat;
	}

	public void setLng(Double lng) {
		Lng = lng;
	}

	public String getPics() {
		return Pics;
	}

	public int getCommentCnt() {
		return CommentCnt;
	}

	public void setCommentCnt(int commentCnt) {
		CommentCnt = commentCnt;
	}

	public String getUserIds() {
		return UserIds;
	}

	public void setUserIds(String userIds) {
		UserIds = userIds;
	}

	public int getSupportQua() {
		return SupportQua;
	}

	public void setSupportQua(int supportQua) {
		SupportQua = supportQua;
	}

	public int getHavePage() {
		return HavePage;
	}

	public void setHavePage(int havePage) {
		HavePage = havePage;
	}

	public void setLastCheckTime(long lastCheckTime) {
		LastCheckTime = lastCheckTime;
	}

	/** 用服务器给的点赞用户生成 UserIds 和点赞数 */
	public void initUserIds() {
		// With a null list nothing changes, so the existing UserIds and SupportQua are kept. An
		// empty list gives "" and 0. Example: [3, 7] gives "3|7" and 2.
		if (SupportUsers != null) {
			StringBuilder ids = new StringBuilder();
			for (Integer id : SupportUsers) {
				// The separator goes before every id except the first.
				ids.append(ids.length() > 0 ? "|" : "").append(id);
			}
			UserIds = ids.toString();
			SupportQua = SupportUsers.size();
		}
	}

	public void addUserId(int userId) {
		// A null or empty UserIds becomes just the id; otherwise the id is appended. Duplicates
		// are not checked: adding 3 to "3|7" with a count of 2 gives "3|7|3" and 3.
		UserIds = UserIds == null || UserIds.length() == 0 ? String.valueOf(userId) : UserIds + "|" + userId;
		SupportQua++;
	}

	/**
	 * Removes every occurrence and recounts from the text instead of decrementing, so the count
	 * matches UserIds afterwards even if userId was absent. Example: "3|7|3" minus 3 gives "7" and
	 * 1; "3|7" minus 5 stays "3|7" and 2.
	 */
	public void deleteUserId(int userId) {
		StringBuilder ids = new StringBuilder();
		// A null UserIds is treated as empty; splitting it yields one empty piece, which the
		// length check skips. A non-numeric piece makes parseInt throw NumberFormatException.
		for (String id : (UserIds == null ? "" : UserIds).split("\\|")) {
			if (id.length() > 0 && Integer.parseInt(id) != userId) {
				ids.append(ids.length() > 0 ? "|" : "").append(id);
			}
		}
		UserIds = ids.toString();
		// The zero test is needed because splitting "" returns one element, which would otherwise
		// count as 1.
		SupportQua = UserIds.length() == 0 ? 0 : UserIds.split("\\|").length;
	}
}
