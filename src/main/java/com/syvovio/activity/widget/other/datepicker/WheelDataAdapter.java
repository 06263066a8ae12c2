/*
 * Base for wheel item sources. Subclasses supply the item count, the text for each index and
 * conversions between index, value and item text. The adapter also holds the wheel it feeds, so
 * refresh can make that wheel reload, remeasure and redraw.
 */
package com.syvovio.activity.widget.other.datepicker;

import android.graphics.Paint;

/**
 * 滚轮适配器
 * 
 */
public abstract class WheelDataAdapter {

	private WheelView wheelView;

	public abstract int getItemCount();

	/**
	 * 根据字符串获取索引
	 * 
	 * @return
	 */
	public abstract int indexOfItem(String item);

	// Gets item by index
	public abstract String getItem(int index);

	/**
	 * 将索引转化为执行值
	 * 
	 * @param index
	 * @return
	 */
	public abstract int indexToValue(int index);

	/**
	 * 获取这个值的索引值
	 * 
	 * @param value
	 * @return
	 */
	public abstract int valueToIndex(int value);

	public abstract void setMinValue(int minValue);

	// 获取字符串的宽度
	public float getMaxTextWidth(Paint paint) {
		// Only the first and last items are measured, so the width suits lists whose widest text
		// sits at an end. At least one item is needed.
		String min = getItem(0);
		String max = getItem(getItemCount() - 1);
		return Math.max(paint.measureText(min), paint.measureText(max));
	}

	/**
	 * 将这个轮子给这个适配器
	 * 
	 * @param wheel
	 */
	public void setWheelView(WheelView wheel) {
		this.wheelView = wheel;
	}

	public void refresh() {
		// setWheelView must be called first. The wheel reloads its items before remeasuring and
		// redrawing.
		wheelView.reloadItems();
		wheelView.remeasure();
		wheelView.refresh();
	}
}
