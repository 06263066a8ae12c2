/*
 * Describes one emoticon set keyed by its name. The constructor fixes the name and the row and
 * line counts. Setters add the icon and the panel display options, and the emoticon list is marked
 * @Transient.
 */
package cn.syvovio.chcare.core.webapi.bean;

import com.syvovio.common.database.annotation.PrimaryKey;
import com.syvovio.common.database.annotation.Transient;

import java.util.List;

/**
 * 表情组：名称、每页行列数、图标和面板的显示设置。
 */
public class EmoticonSetBean {
	@PrimaryKey
	private String name;
	/**
	 * Row and line are set only through the three-argument constructor; the no-argument
	 * constructor leaves both at 0.
	 */
	private int row;
	private int line;
	private String iconUri;
	private int itemPadding;
	private int verticalSpacing;
	private boolean showDelBtn;
	@Transient
	private List<EmoticonBean> emoticonList;

	public EmoticonSetBean() {
	}

	public EmoticonSetBean(String name, int row, int line) {
		this.name = name;
		this.row = row;
		this.line = line;
	}

	public String getIconUri() {
		return iconUri;
	}

	public void setIconUri(String iconUri) {
		this.iconUri = iconUri;
	}

	public void setItemPadding(int itemPadding) {
		this.itemPadding = itemPadding;
	}

	public void setVerticalSpacing(int verticalSpacing) {
		this.verticalSpacing = verticalSpacing;
	}

	public void setShowDelBtn(boolean showDelBtn) {
		this.showDelBtn = showDelBtn;
	}

	/**
	 * Returns null until setEmoticonList is called, because the field has no initializer.
	 */
	public List<EmoticonBean> getEmoticonList() {
		return emoticonList;
	}

	public void setEmoticonList(List<EmoticonBean> emoticonList) {
		this.emoticonList = emoticonList;
	}
}
