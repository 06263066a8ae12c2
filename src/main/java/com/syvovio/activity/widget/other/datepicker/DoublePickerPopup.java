/*
 * Shows a two-column wheel popup and, on confirm, posts the two chosen strings and their list
 * positions to the caller's Handler as message 110. The wheel reports each change through
 * onValuesChanged, which keeps the latest pair. setData loads both lists and the starting values,
 * and when a MethodInvoker is given, the second column is tied to the first through the first
 * object's value getter. Confirm looks up the indices, sends the result and dismisses.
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
 * 双列选择弹窗
 */
public class DoublePickerPopup<T> extends BasePickerPopup implements
		WheelDoubleRollPicker.DoublePickerListener {

	private WheelDoubleRollPicker<T> picker2;
	private List<T> firstList;
	private List<T> secondList;
	private String firstStr;
	private String secondStr;
	private Button confirmButton;
	private Handler handler;

	public DoublePickerPopup(Activity activity, Handler handler) {
		super(activity);
		this.handler = handler;
	}

	public void setData(List<T> firstList, List<T> secondList, String first,
			String second) {
		setData(firstList, secondList, first, second, null);
	}

	/**
	 * @param firstList
	 *            第一列数据
	 * @param secondList
	 *            第二列数据
	 * @param first
	 *            第一列当前值
	 * @param second
	 *            第二列当前值
	 * @param invoker
	 *            调用类
	 */
	public void setData(List<T> firstList, List<T> secondList, String first,
			String second, MethodInvoker invoker) {
		// The lists stored here are what onClick later searches. Without an invoker the picker is
		// set up from the plain values. With one, the invoker is also kept in the inherited field,
		// so findIndex compares getter results instead of elements.
		this.firstList = firstList;
		this.secondList = secondList;
		picker2.setData(firstList, secondList);
		picker2.setCurrentValues(first, second);
		if (invoker == null) {
			picker2.setupPickersWithValues();
		} else {
			picker2.setHelper(invoker);
			this.invoker = invoker;
			picker2.init();
		}
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.ot_oneroll_popup;
	}

	@Override
	protected int getPickerId() {
		return R.id.popup_double_picker;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_gender_comfirm) {
			if (invoker != null) {
				// Index 0 is not above 0, so the first column matches only on the index getter.
				// The value getter of that first-list object must return an Integer, which then
				// selects second-list entries whose str getter equals it and whose index getter
				// equals secondStr. When that number is 0 or less, only the index getter is
				// compared.
				int firstIndex = findIndex(firstStr, 0, firstList);
				invoker.setTarget(firstList.get(firstIndex));// 以0作为基准，通过第一个拿第二个
				int second = (Integer) invoker.invokeMethod(invoker
						.getValueMethod());
				int secondIndex = findIndex(secondStr, second, secondList);// 第二列按第一列对象的值筛选
				sendResult(firstStr, secondStr, firstIndex, secondIndex);
			} else {
				// The invoker field is null on this path, so findIndex compares list elements to
				// the strings with equals.
				int firstIndex = findIndex(firstStr, firstList);
				int secondIndex = findIndex(secondStr, secondList);
				sendResult(firstStr, secondStr, firstIndex, secondIndex);
			}
			dismiss();

		}
	}

	private void sendResult(String first, String second, int firstIndex,
			int secondIndex) {
		// The map keys are first_str, first_index, second_str and second_index, and an index can
		// be -1 when nothing matched. Nothing is sent when no handler was given.
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("first_str", first);
		map.put("first_index", firstIndex);
		map.put("second_str", second);
		map.put("second_index", secondIndex);

		Message msg = Message.obtain();
		msg.what = 110;
		msg.obj = map;
		if (handler != null) {
			handler.sendMessage(msg);
		}
	}

	@Override
	public void onValuesChanged(String first, String second) {
		this.firstStr = first;
		this.secondStr = second;
	}

	@Override
	protected void bindPicker(View layout, PickerLayout picker) {
		// This runs from the superclass constructor. picker2 and confirmButton have no
		// initializers, so these assignments survive the subclass's field initialization.
		this.picker2 = (WheelDoubleRollPicker<T>) picker;
		this.picker2.setDoublePickerListener(this);
		confirmButton = (Button) layout.findViewById(R.id.btn_gender_comfirm);
		confirmButton.setOnClickListener(this);
	}
}
