/*
 * Serves wheel items from a list of strings and uses positions as values. setItems replaces the
 * contents of the list given to the constructor in place and asks the attached wheel to redraw.
 */
package com.syvovio.activity.widget.other.datepicker;

import java.util.List;

/**
 * 适配器基础的字符串
 * 
 */
public class ListWheelAdapter extends WheelDataAdapter {

	/** Adapter string data */
	private List<String> list;

	/** String items */
	private String[] items;

	/** If true, the array is used. Otherwise the list is used */
	private boolean useArray = false;

	/**
	 * Constructor
	 */
	public ListWheelAdapter(List<String> list) {
		this.list = list;
		useArray = false;
	}

	/**
	 * The constructor's list must be non-null and mutable. refresh needs a wheel attached with
	 * setWheelView first.
	 */
	public void setItems(List<String> items) {
		if (list != null && !list.isEmpty()) {
			list.clear();
		}
		list.addAll(items);
		this.useArray = false;
		refresh();
	}

	@Override
	public int getItemCount() {
		return useArray ? items.length : list.size();
	}

	@Override
	public String getItem(int index) {
		return useArray ? items[index] : list.get(index);
	}

	@Override
	public int indexToValue(int index) {
		return index;
	}

	@Override
	public int valueToIndex(int value) {
		// Always returns 0, whatever the value.
		return 0;
	}

	@Override
	public void setMinValue(int minValue) {
	}

	@Override
	public int indexOfItem(String item) {
		// Returns 0 for a null or empty item and for no match, the same result as a match at the
		// first position.
		if (item != null && item.length() > 0) {
			if (useArray) {
				for (int i = 0; i < items.length; i++) {
					if (item.equals(items[i])) {
						return i;
					}
				}
			} else {
				for (int i = 0; i < list.size(); i++) {
					if (item.equals(list.get(i))) {
						return i;
					}
				}
			}
		}
		return 0;
	}

}
