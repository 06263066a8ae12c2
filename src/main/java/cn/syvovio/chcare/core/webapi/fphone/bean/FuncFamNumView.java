/*
 * One family number entry of a device. DevId is a boxed Long, so it can be null, unlike the
 * primitive Seq. The class is serializable with a fixed version.
 */
package cn.syvovio.chcare.core.webapi.fphone.bean;

import java.io.Serializable;

/**
 * 功能机的亲情号码：序号（1-3）、号码、称呼，及所属设备。
 */
public class FuncFamNumView implements Serializable {
	/**
	 * Fixed at 1L so that serialized data stays readable while the fields stay compatible; an
	 * incompatible field change needs a new value.
	 */
	private static final long serialVersionUID = 1L;
	private int Seq;
	private String Phone;
	private String Name;
	private Long DevId;

	public int getSeq() {
		return Seq;
	}

	public void setSeq(int seq) {
		this.Seq = seq;
	}

	public String getPhone() {
		return Phone;
	}

	public void setPhone(String phone) {
		this.Phone = phone;
	}

	public String getName() {
		return Name;
	}

	public void setName(String name) {
		this.Name = name;
	}

	public Long getDevId() {
		return DevId;
	}

	public void setDevId(Long devId) {
		this.DevId = devId;
	}
}
