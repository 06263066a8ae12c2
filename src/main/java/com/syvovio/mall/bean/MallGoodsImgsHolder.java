/*
 * Holds the single photo ImageView injected from the order goods photo item layout.
 */
package com.syvovio.mall.bean;

import android.widget.ImageView;

import com.syvovio.inject.ViewInject;
import com.syvovio.inject.Page;
import com.syvovio.mhome.R;

@Page(pageId = R.layout.order_goods_photo_item)
public class MallGoodsImgsHolder {

	@ViewInject(id = R.id.product_img)
	public ImageView productImg;
	
}
