package com.syvovio.mall.bean;

import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvovio.inject.Page;
import com.syvovio.inject.ViewInject;
import com.syvovio.mhome.R;

@Page(pageId = R.layout.mall_upload_product_item)
public class ProductHolder {
	@ViewInject(viewId = R.id.product_pic)
	public ImageView icon;
	@ViewInject(viewId = R.id.product_name)
	public TextView productName;
	@ViewInject(viewId = R.id.product_property)
	public TextView productProperty;
	@ViewInject(viewId = R.id.product_price)
	public TextView onePrice;
	@ViewInject(viewId = R.id.product_count)
	public TextView number;
	@ViewInject(viewId = R.id.original_price)
	public TextView originalPrice;
	@ViewInject(viewId = R.id.done_button_layout)
	public LinearLayout doneLayout;
	@ViewInject(viewId = R.id.evaluation)
	public TextView evaluation;

	@ViewInject(viewId = R.id.order_btn_layout)
	public LinearLayout orderBtnLayout;
	@ViewInject(viewId = R.id.product_count_txt)
	public TextView countTxt;
	@ViewInject(viewId = R.id.statement_text)
	public TextView status;
	
	@ViewInject(viewId = R.id.statement_pay_now)
	public TextView pay;
	@ViewInject(viewId = R.id.pop_add)
	public TextView addView;
	@ViewInject(viewId = R.id.pop_reduce)
	public TextView reduceView;
	/**
	 * The only editable field, an EditText, sits with the pop_add and pop_reduce views held as
	 * addView and reduceView.
	 */
	@ViewInject(viewId = R.id.shopcar_item_prodCount_text)
	public EditText count;
	@ViewInject(viewId = R.id.delete_order)
	public TextView deleteOrder;
}
