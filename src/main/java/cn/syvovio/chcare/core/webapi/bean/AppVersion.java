/*
 * Version data with getters for all five fields but a setter only for MinVer. getPics returns the
 * stored list itself, not a copy.
 */
package cn.syvovio.chcare.core.webapi.bean;

import java.util.List;

/**
 * 应用的最新版本：最低可用版本号 MinVer、最新开发版本号 DevVer、显示的版本名 UserVer、安装包地址和启动页图片。
 */
public class AppVersion {
	private int MinVer;
	private int DevVer;
	private String UserVer;
	private String DownLoadURL;
	private List<LoadPicInfo> Pics;

	public int getMinVer() {
		return MinVer;
	}

	public void setMinVer(int minVer) {
		MinVer = minVer;
	}

	public int getDevVer() {
		return DevVer;
	}

	public String getUserVer() {
		return UserVer;
	}

	public String getDownLoadURL() {
		return DownLoadURL;
	}

	public List<LoadPicInfo> getPics() {
		return Pics;
	}
}
