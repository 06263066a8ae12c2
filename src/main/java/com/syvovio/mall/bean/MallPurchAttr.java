/*
 * Holds one purchase attribute: a name, an untyped list of values and a style string, kept through
 * plain accessors with no checks or defaults beyond null.
 */
package com.syvovio.mall.bean;

import java.util.List;

public class MallPurchAttr {
	private String AttributeName;
	private List<?> AttributeValue;
	private String WebStyle;

	public String getAttributeName() {
		return AttributeName;
	}

	public void setAttributeName(String attributeName) {
		AttributeName = attributeName;
	}

	public List<?> getAttributeValue() {
		return AttributeValue;
	}

	/**
	 * The list is stored by reference, and its wildcard type means readers must cast each element
	 * themselves.
	 */
	public void setAttributeValue(List<?> ntList) {
		this.AttributeValue = ntList;
	}

	public String getWebStyle() {
		return WebStyle;
	}

	public void setWebStyle(String webStyle) {
		WebStyle = webStyle;
	}

}
