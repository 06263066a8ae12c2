/*
 * Read-only view: its three fields have getters and no setters.
 */
package cn.syvovio.chcare.core.webapi.bean;

/**
 * 论坛分类：编号、名称和图标（文件引用）。
 */
public class BBSCategoryView {
	private int ID;
	private String Name;
	private String Pic;

	public int getID() {
		return ID;
	}

	public String getName() {
		return Name;
	}

	public String getPic() {
		return Pic;
	}
}
