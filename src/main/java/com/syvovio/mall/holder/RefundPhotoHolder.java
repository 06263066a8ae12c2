/*
 * Holds one selected refund photo's image view and its delete button, tagged with ids from the
 * @Page layout.
 */
package com.syvovio.mall.holder;

import android.widget.ImageButton;
import android.widget.ImageView;

import com.syvovio.inject.Page;
import com.syvovio.inject.ViewInject;
import com.syvovio.mhome.R;

@Page(pageId = R.layout.mall_refund_select_photo_item)
public class RefundPhotoHolder {
	@ViewInject(viewId = R.id.selected_img)
	public ImageView selectImg;
	@ViewInject(viewId = R.id.del_btn)
	public ImageButton deleteBtn;
}
