/*
 * Pairs one ticket-owner row's views with the MallTicketOwner shown in it.
 */
package com.syvovio.mall.bean;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvovio.inject.Inject;
import com.syvovio.inject.Page;
import com.syvovio.inject.ViewInject;
import com.syvovio.mhome.R;

@Page(pageId=R.layout.mall_item_ticket_owner_info_layout)
public class TickOwnerHolder {
	@Inject
	public MallTicketOwner owner;
	
	@ViewInject(viewId=R.id.name)
	public TextView name;

	@ViewInject(viewId=R.id.phone)
	public TextView phone;
	
	@ViewInject(viewId=R.id.flag)
	public TextView defaultFlag;
	@ViewInject(viewId=R.id.layout)
	public LinearLayout layout;
	@ViewInject(viewId=R.id.check_flag)
	public ImageView choice;
	
	/**
	 * Plain and untagged, so it starts false and changes only when set directly.
	 */
	public boolean check;
}
