/*
 * Adds a third wheel to the inherited two-wheel linked picker, with the third wheel's entries
 * filtered by the second wheel's selection. Callers store lists with setTripleItems and start
 * values with setTripleValues, then run init or setupPickersWithValues to attach adapters and
 * listeners. Wheels are told apart by their numeric string tags. When scrolling ends on wheel 2,
 * the third list is refiltered, and the listener then receives all three current strings.
 */
package com.syvovio.activity.widget.other.datepicker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.syvovio.mhome.R;

import java.util.List;

public class WheelTripleRollPicker<T> extends WheelDoubleRollPicker<T> {

	private List<T> thirdItems;
	
	private WheelView thirdWheel;

	private String thirdValue;
	
	private List<String> thirdStrings;
	
	private ListWheelAdapter thirdAdapter;
	
	private TripleSelectionListener tripleListener;
	
	public WheelTripleRollPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.ot_third_roll_layout;
	}

	@Override
	protected void onInit(View parentView) {
		super.onInit(parentView);
		
		thirdWheel = (WheelView) parentView.findViewById(R.id.wheel_roll3);
		// onScrollEnd parses this tag as an int, and only tags 1 and 2 trigger refreshes, so
		// scrolling this wheel just notifies the listener.
		thirdWheel.setTag("3");
	}

	public void setTripleItems(List<T> first, List<T> second, List<T> third) {
		super.setData(first, second);
		thirdItems = third;
	}

	@Override
	public void init() {
		// A null or empty third list skips all setup, including the two inherited wheels.
		if(thirdItems == null || thirdItems.isEmpty()) {
			return;
		}
		
		super.init();

		// Relies on thirdAdapter having been built by prepareDataWithSelection or
		// prepareAllStrings.
		thirdWheel.setAdapter(thirdAdapter);
		thirdWheel.setCurrentStringValue(thirdValue);
		thirdWheel.setScrollListener(this);
	}
	
	@Override
	protected void prepareDataWithSelection() {
		super.prepareDataWithSelection();
		
		// Filtering uses the stored secondValue, so the first third list matches the preset second
		// choice.
		Object selectedSecond = findSelectedValue(secondData, secondValue);
		thirdStrings = filterItemsByParent(thirdItems, selectedSecond);
		thirdAdapter = new ListWheelAdapter(thirdStrings);
	}
	
	private void updateThirdWheel() {
		// Uses the live second selection and refills the existing adapter instead of replacing it.
		String selectedParentValue = secondWheel.getCurrentItemString();
		
		Object searchKey = findSelectedValue(secondData, selectedParentValue);
		List<String> filteredItem = filterItemsByParent(thirdItems, searchKey);
		
		thirdAdapter.setItems(filteredItem);
	}
	
	@Override
	public void onScrollEnd(View wheel) {
		int wheelId = Integer.parseInt((String) wheel.getTag());
		if(helper != null) {
			// logic operate 
			if(wheelId == 1) {
				refreshSecondWheel();
				
			}else if(wheelId == 2) {
				updateThirdWheel();
			}
		}
		
		// user notifity
		if(tripleListener != null) {
			// Sent even when helper is null, after any refresh above.
			String first =  firstWheel.getCurrentItemString();
			String second =  secondWheel.getCurrentItemString();
			String third =  thirdWheel.getCurrentItemString();
			
			tripleListener.onTripleSelected(first, second, third);
		}
	}
	
	public void setTriplePickerListener(TripleSelectionListener listener) {
		this.tripleListener = listener;
	}
	
	@Override
	protected void setupPickersWithValues() {
		if(thirdItems == null || thirdItems.isEmpty()) {
			return;
		}
		
		super.setupPickersWithValues();

		thirdWheel.setAdapter(thirdAdapter);
		// Unlike init, a null or empty thirdValue leaves the wheel's position alone.
		if(thirdValue != null && thirdValue.length() > 0) {
			thirdWheel.setCurrentStringValue(thirdValue);
		}
		thirdWheel.setScrollListener(this);
	}
	
	@Override
	protected void prepareAllStrings() {
		super.prepareAllStrings();
		
		// No parent filtering here: every third item is converted.
		thirdStrings = toStrings(thirdItems);
		thirdAdapter = new ListWheelAdapter(thirdStrings);
	}
	
	
	public void setTripleValues(String first, String second, String third) {
		super.setCurrentValues(first, second);
		thirdValue = third;
	}

	/**
	 * 三个滚动之间联动后的选择结果回调函数。
	 * 
	 */
	public interface TripleSelectionListener {
		void onTripleSelected(String first, String second, String third);
	}
	
		
}
