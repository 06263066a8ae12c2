/*
 * List adapter whose rows are built from instances of a given holder class, which ViewInjector
 * inflates, with a listener that fills each row's holder.
 */
package com.syvovio.mall.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.syvovio.common.ViewInjector;

import java.util.List;

//通用列表，条目视图由传入的视图类创建
public final class GoodsListAdapter extends BaseListAdapter {
	
	private Class viewClass;
	private ItemBindListener callback;
	
	public GoodsListAdapter(Context context, List items,Class cls,ItemBindListener listener) {
		super(context);
		viewClass = cls;
		callback = listener;
		setItems(items);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Object holder = null;
		if (convertView == null) {
			try {
				// The holder class needs an accessible no-argument constructor for newInstance.
				holder = viewClass.newInstance();
				convertView = ViewInjector.getInstance().inflateView(holder, context, false);
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}

		} else {
			// Recycled rows give back their holder from the view tag.
			holder = convertView.getTag();
		}
		
		if(callback != null){
			// The listener fills the row for this position; without a listener, rows keep their
			// inflated contents.
			callback.onItemBound(position, holder);
		}
		
		return convertView;
	}

	public interface ItemBindListener {
		public void onItemBound(int position, Object holder);
	}
}
