/*
 * Carries the settings for one text-entry screen as a Serializable object so it can travel in an
 * Intent extra, which the screen reads once when it starts.
 */
package com.syvovio.activity.widget;

import java.io.Serializable;

/**
 * TextInputActivity 的参数（附加数据 "TextInputBean"）：原文、标题、提示、输入类型（-1 为默认）、
 * 最长和最短字数、可否为空（默认可以）。
 */
public class TextInputBean implements Serializable {
	private String text;
	/**
	 * The -1 defaults mean "not set": the screen applies title and hint ids only when above zero,
	 * an input type only when other than -1, and a length limit only when above zero.
	 */
	private int titleRes = -1;
	private int tipRes = -1;
	private int inputType = -1;
	private int maxLength = -1;
	/**
	 * Zero means no minimum, since any non-empty length passes a check against it.
	 */
	private int minLength;
	private boolean allowEmpty = true;

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public int getTitleRes() {
		return titleRes;
	}

	public void setTitleRes(int titleRes) {
		this.titleRes = titleRes;
	}

	public int getTipRes() {
		return tipRes;
	}

	public void setTipRes(int tipRes) {
		this.tipRes = tipRes;
	}

	public int getInputType() {
		return inputType;
	}

	public void setInputType(int inputType) {
		this.inputType = inputType;
	}

	public int getMaxLength() {
		return maxLength;
	}

	public void setMaxLength(int maxLength) {
		this.maxLength = maxLength;
	}

	public int getMinLength() {
		return minLength;
	}

	public void setMinLength(int minLength) {
		this.minLength = minLength;
	}

	public boolean isAllowEmpty() {
		return allowEmpty;
	}

	public void setAllowEmpty(boolean allowEmpty) {
		this.allowEmpty = allowEmpty;
	}
}
