/*
 * Read-only holder of one splash image file ID; nothing here sets it.
 */
package cn.syvovio.chcare.core.webapi.bean;

/**
 * 启动页图片（文件ID）。
 */
public class LoadPicInfo {
	private int ID;

	public int getID() {
		return ID;
	}
}
