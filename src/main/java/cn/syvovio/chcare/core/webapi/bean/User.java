/*
 * User account and profile record keyed by ID, with getters and setters for most fields; UUID and
 * Name are read-only here. MyLocationAddr is the only @Transient field. clone gives a shallow copy
 * for editing.
 */
package cn.syvovio.chcare.core.webapi.bean;

import com.syvovio.common.database.annotation.PrimaryKey;
import com.syvovio.common.database.annotation.Transient;

import java.io.Serializable;
import java.util.Date;

/**
 * 用户：账号信息和个人资料。
 */
public class User implements Cloneable, Serializable {
	@PrimaryKey
	private int ID;
	private String UUID;
	private String Name;
	private String NickName;
	private String PhotoUrl;
	private String ChatID;
	private int FamilyId;
	private int Status;
	private String Sign;
	private String Area;
	/**
	 * Date is mutable and is stored and returned without copying, so changing the returned Date
	 * changes this user's birthday.
	 */
	private Date BirthDay;
	private boolean Gender;
	private double Height;
	private double Weight;
	private double Exp;
	/**
	 * Timestamp has a setter but nothing in this class sets or compares it.
	 */
	private long Timestamp;
	/** 最近一次定位的位置，只在内存中 */
	@Transient
	private Location MyLocationAddr;

	public int getID() {
		return ID;
	}

	public void setID(int value) {
		this.ID = value;
	}

	public String getUUID() {
		return UUID;
	}

	public String getName() {
		return Name;
	}

	public String getNickName() {
		return NickName;
	}

	public void setNickName(String nickName) {
		this.NickName = nickName;
	}

	public String getPhotoUrl() {
		return PhotoUrl;
	}

	public void setPhotoUrl(String photoUrl) {
		this.PhotoUrl = photoUrl;
	}

	public String getChatID() {
		return ChatID;
	}

	public void setChatID(String chatID) {
		this.ChatID = chatID;
	}

	public int getFamilyId() {
		return FamilyId;
	}

	public void setFamilyId(int familyId) {
		this.FamilyId = familyId;
	}

	public int getStatus() {
		return Status;
	}

	public void setStatus(int status) {
		this.Status = status;
	}

	public String getSign() {
		return Sign;
	}

	public void setSign(String sign) {
		this.Sign = sign;
	}

	public String getArea() {
		return Area;
	}

	public void setArea(String area) {
		this.Area = area;
	}

	public Date getBirthDay() {
		return BirthDay;
	}

	public void setBirthDay(Date birthDay) {
		this.BirthDay = birthDay;
	}

	public boolean isGender() {
		return Gender;
	}

	public void setGender(boolean gender) {
		this.Gender = gender;
	}

	public double getHeight() {
		return Height;
	}

	public void setHeight(double height) {
		this.Height = height;
	}

	public double getWeight() {
		return Weight;
	}

	public void setWeight(double weight) {
		this.Weight = weight;
	}

	public double getExp() {
		return Exp;
	}

	public void setExp(double exp) {
		this.Exp = exp;
	}

	public long getTimestamp() {
		return Timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.Timestamp = timestamp;
	}

	public Location getMyLocationAddr() {
		return MyLocationAddr;
	}

	/**
	 * Stores the reference as given; a null argument clears the last known location.
	 */
	public void setMyLocationAddr(Location location) {
		this.MyLocationAddr = location;
	}

	/**
	 * Shallow copy via Object.clone: primitives and Strings are independent, but BirthDay and
	 * MyLocationAddr are shared. Mutating the copy's Date with setTime, or its Location with
	 * setLat, also changes the original; replace them through setBirthDay and setMyLocationAddr
	 * instead.
	 */
	@Override
	public User clone() {
		try {
			return (User) super.clone();
		} catch (CloneNotSupportedException e) {
			// Cannot happen, because the class implements Cloneable; the AssertionError keeps
			// clone free of checked exceptions.
			throw new AssertionError(e);
		}
	}
}
