/*
 * Holds the views of one express tracking row: time, info text, an icon and a line, each tagged
 * with an id from the @Page layout.
 */
package com.syvovio.mall.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvovio.inject.Page;
import com.syvovio.inject.ViewInject;
import com.syvovio.mhome.R;

@Page(pageId = R.layout.mall_express_list_item)
public class ExpressItemHolder {
	@ViewInject(viewId = R.id.express_time)
	public TextView expressTime;
	/**
	 * Typed as plain View, so any view kind at express_line fits.
	 */
	@ViewInject(viewId = R.id.express_line)
	public View expressLine;
	@ViewInject(viewId = R.id.express_icon)
	public ImageView expressIcon;
	@ViewInject(viewId = R.id.express_info)
	public TextView expressInfo;
}
