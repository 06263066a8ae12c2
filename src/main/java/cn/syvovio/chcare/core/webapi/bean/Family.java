package cn.syvovio.chcare.core.webapi.bean;

import com.syvovio.common.database.annotation.PrimaryKey;

/**
 * 家庭：名称、头像、签名、地址、群聊ID、类型和状态。
 */
public class Family implements Cloneable {
	@PrimaryKey
	private int ID;
	private String Name;
	private String PhotoUrl;
	private String Sign;
	private String ChatID;
	private int Type;
	private int Status;
	private Location HouseAddr;
	private long Timestamp;
	private int CreatorID;
	private int Level;
	private double Balance;

	public int getID() {
		return ID;
	}

	public void setID(int value) {
		this.ID = value;
	}

	public String getName() {
		return Name;
	}

	public void setName(String name) {
		this.Name = name;
	}

	public String getPhotoUrl() {
		return PhotoUrl;
	}

	public void setPhotoUrl(String photoUrl) {
		this.PhotoUrl = photoUrl;
	}

	public String getSign() {
		return Sign;
	}

	public void setSign(String sign) {
		this.Sign = sign;
	}

	public String getChatID() {
		return ChatID;
	}

	public int getType() {
		return Type;
	}

	public int getStatus() {
		return Status;
	}

	public Location getHouseAddr() {
		return HouseAddr;
	}

	public void setHouseAddr(Location houseAddr) {
		this.HouseAddr = houseAddr;
	}

	public long getTimestamp() {
		return Timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.Timestamp = timestamp;
	}

	public int getCreatorID() {
		return CreatorID;
	}

	public int getLevel() {
		return Level;
	}

	public double getBalance() {
		return Balance;
	}

	public void setBalance(double balance) {
		this.Balance = balance;
	}

	@Override
	public Family clone() {
		try {
			return (Family) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}
}
