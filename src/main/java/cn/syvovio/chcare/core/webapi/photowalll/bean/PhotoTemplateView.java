/*
 * Carries one photo template record: an integer key and type, a name, a description, a version,
 * large and small image paths and a timestamp, all read and set through accessors.
 */
package cn.syvovio.chcare.core.webapi.photowalll.bean;

import com.syvovio.common.database.annotation.PrimaryKey;

public class PhotoTemplateView {

	@PrimaryKey
	private int ID;
	private int Type;
	private String Name;
	private String Desc;
	public int getID() {
		return ID;
	}
	public void setID(int iD) {
		ID = iD;
	}
	/**
	 * Type is read through isType, not getType, so callers must use this name to get the int.
	 */
	public int isType() {
		return Type;
	}
	public void setType(int type) {
		Type = type;
	}
	public String getName() {
		return Name;
	}
	public void setName(String name) {
		Name = name;
	}
	public String getDesc() {
		return Desc;
	}
	public void setDesc(String desc) {
		Desc = desc;
	}
	
	private String Ver;
	//大图
	private String Pic;
	//小图
	private String Thumb;
	public String getVer() {
		return Ver;
	}
	public void setVer(String ver) {
		Ver = ver;
	}
	public String getPic() {
		return Pic;
	}
	public void setPic(String pic) {
		Pic = pic;
	}
	public String getThumb() {
		return Thumb;
	}
	public void setThumb(String thumb) {
		Thumb = thumb;
	}
	
	/**
	 * Timestamp is a boxed Long, so it stays null until setTimestamp is called.
	 */
	private Long Timestamp;
	public Long getTimestamp() {
		return Timestamp;
	}
	public void setTimestamp(Long timestamp) {
		Timestamp = timestamp;
	}
	
}
