/*
 * Three-column variant: the wheel reports parent, middle and child strings through
 * onTripleSelected, and confirm posts them with their list positions to the caller's Handler as
 * message 111, then dismisses. setData loads the three lists and starting strings. With a
 * MethodInvoker, each column is linked to the previous one through the previous selection's value
 * getter; without one, every column is matched by plain equals.
 */
package com.syvovio.activity.widget.other.datepicker;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;

import com.syvovio.mhome.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 三列选择弹窗
 */
public class TriplePickerPopup<T> extends BasePickerPopup implements
		WheelTripleRollPicker.TripleSelectionListener {

	private WheelTripleRollPicker<T> picker4;
	private List<T> firstList;
	private List<T> secondList;
	private List<T> thirdList;
	/**
	 * 第一个选择的字符
	 */
	private String firstStr;
	private String secondStr;
	private String thirdStr;
	private Button confirmButton;
	private Handler handler;

	public TriplePickerPopup(Activity activity, Handler handler) {
		super(activity);
		this.handler = handler;
	}

	public void setData(List<T> firstList, List<T> secondList,
			List<T> thirdList, String firstStr, String secondStr,
			String thirdStr, MethodInvoker invoker) {
		this.firstList = firstList;
		this.secondList = secondList;
		this.thirdList = thirdList;
		picker4.setTripleItems(firstList, secondList, thirdList);
		picker4.setTripleValues(firstStr, secondStr, thirdStr);
		// Without an invoker the picker is set up from the plain values. With one, the invoker is
		// also kept in the inherited field, so findIndex in onClick compares getter results.
		if (invoker == null) {
			picker4.setupPickersWithValues();
		} else {
			picker4.setHelper(invoker);
			this.invoker = invoker;
			picker4.init();
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_gender_comfirm) {
			if (invoker != null) {
				// The chain runs left to right. The first index is found on the index getter
				// alone, that object's value getter (an Integer) filters the second list, and the
				// matched second object's value getter filters the third. A value of 0 or less
				// drops the filter, and only the index getter is compared.
				int firstIndex = findIndex(firstStr, 0, firstList);
				invoker.setTarget(firstList.get(firstIndex));// 以0作为基准，通过第一个拿第二个
				int second = (Integer) invoker.invokeMethod(invoker
						.getValueMethod());
				int secondIndex = findIndex(secondStr, second, secondList);// 第二列按第一列对象的值筛选
				invoker.setTarget(secondList.get(secondIndex));
				int third = (Integer) invoker.invokeMethod(invoker
						.getValueMethod());
				int thirdIndex = findIndex(thirdStr, third, thirdList);
				sendResult(firstStr, secondStr, thirdStr, firstIndex,
						secondIndex, thirdIndex);
			} else {
				// The invoker field is null on this path, so each column is matched with equals
				// between elements and strings.
				int firstIndex = findIndex(firstStr, firstList);
				int secondIndex = findIndex(secondStr, secondList);
				int thirdIndex = findIndex(thirdStr, thirdList);
				sendResult(firstStr, secondStr, thirdStr, firstIndex,
						secondIndex, thirdIndex);
			}
			dismiss();
		}
	}

	private void sendResult(String first, String second, String third,
			int firstIndex, int secondIndex, int thirdIndex) {
		// The map keys are first_str, first_index, second_str, second_index, third_str and
		// third_index. Nothing is sent when no handler was given.
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("first_str", first);
		map.put("first_index", firstIndex);
		map.put("second_str", second);
		map.put("second_index", secondIndex);
		map.put("third_str", third);
		map.put("third_index", thirdIndex);
		Message msg = Message.obtain();
		msg.what = 111;
		msg.obj = map;
		if (handler != null) {
			handler.sendMessage(msg);
		}
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.ot_oneroll_popup;
	}

	@Override
	protected int getPickerId() {
		return R.id.popup_third_picker;
	}

	@Override
	protected void bindPicker(View layout, PickerLayout picker) {
		// This runs from the superclass constructor, so picker4 and confirmButton rely on having
		// no field initializers to keep these values.
		this.picker4 = (WheelTripleRollPicker<T>) picker;
		picker4.setTriplePickerListener(this);
		confirmButton = (Button) layout.findViewById(R.id.btn_gender_comfirm);
		confirmButton.setOnClickListener(this);
	}

	@Override
	public void onTripleSelected(String parent, String mid, String child) {
		// These fields stay null until the wheel reports a selection, and confirm reads them as
		// they are.
		this.firstStr = parent;
		this.secondStr = mid;
		this.thirdStr = child;
	}
}
