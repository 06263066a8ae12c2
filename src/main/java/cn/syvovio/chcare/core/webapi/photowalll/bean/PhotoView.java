/*
 * Carries one photo record (an integer key, UID, FID, URL, time and description) plus a
 * CHCareFileInStream for the photo data that is not stored with the record.
 */
package cn.syvovio.chcare.core.webapi.photowalll.bean;

import cn.syvovio.chcare.core.webapi.bean.CHCareFileInStream;

import com.syvovio.common.database.annotation.PrimaryKey;
import com.syvovio.common.database.annotation.Transient;

import java.util.Date;

public class PhotoView {
	@PrimaryKey
	private int ID;
	private int UID;
	private int FID;
	private String Url;
	private Date Time;
	private String Desc;
	
	@Transient
	private transient CHCareFileInStream photoStream;
	
	public int getID() {
		return ID;
	}
	public void setID(int iD) {
		ID = iD;
	}
	public int getUID() {
		return UID;
	}
	public void setUID(int uID) {
		UID = uID;
	}
	public String getUrl() {
		return Url;
	}
	public void setUrl(String url) {
		Url = url;
	}
	public Date getTime() {
		return Time;
	}
	public void setTime(Date time) {
		Time = time;
	}
	public String getDesc() {
		return Desc;
	}
	public void setDesc(String desc) {
		Desc = desc;
	}
	public CHCareFileInStream getPhotoStream() {
		return photoStream;
	}
	public void setPhotoStream(CHCareFileInStream photoStream) {
		this.photoStream = photoStream;
	}
	public int getFID() {
		return FID;
	}
	public void setFID(int fID) {
		FID = fID;
	}
	
}
