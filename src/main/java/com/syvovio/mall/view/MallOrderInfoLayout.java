/*
 * Vertical block that rebuilds itself on every setter call, so only the lines from the last setter
 * remain. Labelled lines come from format strings filled in with the value. line returns null for
 * an empty value, and show then leaves that row out.
 */
package com.syvovio.mall.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvovio.mhome.R;

/**
 * 订单详情里的一块信息（地址、订单、金额、物流……）：每个 set 方法把这一块换成对应的几行文字，空的一行不显示。
 */
public class MallOrderInfoLayout extends LinearLayout {

	public MallOrderInfoLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	public void setAddress(String title, String name, String phone, String address) {
		// Name and phone are joined with two spaces; a null part appears as the word null.
		show(title, name + "  " + phone, address);
	}

	public void setOrderInfo(String orderNum, String submitTime, String payTime) {
		show(line(R.string.mall_order_num, orderNum), line(R.string.mall_submit_time, submitTime),
				line(R.string.mall_pay_time, payTime));
	}

	public void setServiceLayout(String phone) {
		show(line(R.string.mall_service_phone, phone));
	}

	public void setCloseReasonLayout(String reason) {
		show(line(R.string.mall_close_reason, reason));
	}

	public void setRefundInfo(String deliveryNbr, String status, String applyTime, String reason) {
		show(line(R.string.mall_refund_num, deliveryNbr), line(R.string.mall_refund_status, status),
				line(R.string.mall_refund_time, applyTime), line(R.string.mall_refund_reason, reason));
	}

	public void setRefundRemarkLayout(String remark) {
		show(line(R.string.mall_refund_remark, remark));
	}

	public void setPerson(String name, String phone) {
		// The joined text always contains the two spaces, so it is never empty. This line
		// therefore always shows, even when the name and phone are both empty.
		show(line(R.string.mall_consumer, name + "  " + phone));
	}

	public void setMoney(String shippingPrice, String totalPrice) {
		show(line(R.string.mall_shipping_price, shippingPrice), line(R.string.mall_total_price, totalPrice));
	}

	public void setLogistics(String context, String time) {
		// Logistics lines have no labels: the description comes first, then the time, and each is
		// left out if it is empty.
		show(context, time);
	}

	public void setShippingInfo(String company, String state, String deliveryNum) {
		show(line(R.string.mall_express_company, company), line(R.string.mall_express_state, state),
				line(R.string.mall_express_num, deliveryNum));
	}

	private String line(int labelRes, String value) {
		// getString puts the value into the label's format argument. An empty or null value
		// returns null rather than a label with no value.
		return TextUtils.isEmpty(value) ? null : getContext().getString(labelRes, value);
	}

	private void show(String... lines) {
		// Clearing first makes each setter replace the previous content instead of adding to it.
		removeAllViews();
		for (String text : lines) {
			if (!TextUtils.isEmpty(text)) {
				TextView row = new TextView(getContext());
				row.setText(text);
				// The padding is in pixels: 4 above and 4 below each row.
				row.setPadding(0, 4, 0, 4);
				addView(row);
			}
		}
	}
}
