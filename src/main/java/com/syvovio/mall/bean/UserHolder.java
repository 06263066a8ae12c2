/*
 * Holds the name and phone text views of a booking user row, tagged with ids from the @Page
 * layout.
 */
package com.syvovio.mall.bean;

import android.widget.TextView;

import com.syvovio.inject.Page;
import com.syvovio.inject.ViewInject;
import com.syvovio.mhome.R;

@Page(pageId = R.layout.mall_booking_username_item)
public class UserHolder {
	@ViewInject(viewId = R.id.name)
	public TextView name;
	@ViewInject(viewId = R.id.phone)
	public TextView phone;
}
