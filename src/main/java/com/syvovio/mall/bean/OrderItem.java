/*
 * Holds the views of one product row in the orders list. Each field is tagged with a view id from
 * the layout named in @Page. No code here assigns them, so they stay null until set from outside.
 */
package com.syvovio.mall.bean;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvovio.inject.Page;
import com.syvovio.inject.ViewInject;
import com.syvovio.mhome.R;

@Page(pageId = R.layout.mall_my_order_product_item)
public class OrderItem {
	@ViewInject(viewId = R.id.product_img)
	public ImageView productImg;
	

	@ViewInject(viewId = R.id.product_name)
	public TextView productName;


	/**
	 * Bound to product_count, and productCountMoney to order_count_money, so search by id, not
	 * field name, when editing the layout.
	 */
	@ViewInject(viewId = R.id.product_count)
	public TextView productNum;
	
	
	@ViewInject(viewId = R.id.order_status_txt)
	public TextView orderStatus;
	
	
	@ViewInject(viewId = R.id.product_property)
	public TextView productProperty;
	
	
	@ViewInject(viewId = R.id.product_price)
	public TextView productPrice;
	
	
	@ViewInject(viewId = R.id.order_count_money)
	public TextView productCountMoney;
	
	
	@ViewInject(viewId = R.id.order_btn)
	public TextView orderBtn;
	
	@ViewInject(viewId = R.id.container)
	public LinearLayout mMultipleLayout;
	
	@ViewInject(viewId = R.id.layout_single_good)
	public LinearLayout mSingleLayout;
	@ViewInject(viewId = R.id.layout_order_btn)
	public RelativeLayout layoutOrderBtn;
	
	
}
