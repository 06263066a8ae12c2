/*
 * Shows the unpaid tab (order type 1) of the mall order list. Each row gets a pay button that
 * opens PayActivity with the whole order. Tapping a row opens OrderInfoActivity with the order id.
 * Both screens are started through the host activity with request code 1. The class overrides
 * OrderListFragment hooks to supply the adapter, the click listener, the backing orders list and
 * the add path. The adapter and the click listener index the same list.
 */
package com.syvovio.mall.activity;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import cn.syvovio.chcare.core.webapi.async.AppManagerApi;
import cn.syvovio.chcare.core.webapi.async.ApiServerProvider;
import cn.syvovio.chcare.core.webapi.async.ApiServerProvider.ServerType;

import com.syvovio.BaseActivity;
import com.syvovio.activity.util.BitmapUtils;
import com.syvovio.common.Logger;
import com.syvovio.common.ViewInjector;
import com.syvovio.mall.bean.MallGoodSimple;
import com.syvovio.mall.bean.MallGoodsImgsHolder;
import com.syvovio.mall.bean.MallOrder;
import com.syvovio.mall.bean.OrderItem;
import com.syvovio.mhome.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class UnpaidOrderFragment extends OrderListFragment {
	private UnpaidOrderAdapter adapter;

	private AppManagerApi apiService = (AppManagerApi) ApiServerProvider.ApiClientFactory.getInstance()
			.getServer(ServerType.CHCARE_CHCAREAPPMANAGERAPI_SERVER);
	/**
	 * Backing list read by the adapter and the click listener and filled through addOrder.
	 */
	private List<MallOrder> orders = new ArrayList<MallOrder>();
	/**
	 * Order type code returned by getOrderType; 1 is also used as a literal for the status extra
	 * and both request codes.
	 */
	private final int status = 1;
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// An index outside the list, or a missing order, throws and is caught, so the tap does
			// nothing.
			try {
				Intent intent = new Intent(getActivity(), OrderInfoActivity.class);
				intent.putExtra("status", 1);
				// position counts the list header row
				intent.putExtra("id", orders.get(position - 1).getId());
				getActivity().startActivityForResult(intent, 1);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	private boolean isRefreshing = false;
	private boolean isLoading = false;

	@Override
	protected BaseAdapter getAdapter() {
		// Created lazily; addOrderItem dereferences the field, so getAdapter must have run before
		// orders are added.
		if (adapter == null) {
			adapter = new UnpaidOrderAdapter(activity);
		}
		return adapter;
	}

	@Override
	protected AdapterView.OnItemClickListener getItemClickListener() {
		return this.itemClickListener;
	}

	@Override
	protected void addOrderItem(int tabIndex, MallOrder order) {
		adapter.addOrder(tabIndex, order);
	}

	@Override
	public List<MallOrder> getOrderList() {
		return orders;
	}

	@Override
	protected int getOrderType() {
		return status;
	}

	@Override
	public void setHasMore(boolean hasMore) {
		this.isRefreshing = hasMore;
	}

	@Override
	public boolean isRefundMode() {
		return this.isLoading;
	}


	/**
	 * Binds one row per order, reusing views through the OrderItem tag.
	 */
	private class UnpaidOrderAdapter extends BaseAdapter {
		private BaseActivity activity;
		private ImageLoader imageLoader;
		private DisplayImageOptions displayOptions;

		@Override
		public Object getItem(int position) {
			return getOrder(position);
		}

		public UnpaidOrderAdapter(BaseActivity activity) {
			super();
			// Uses the fragment's host activity, so the fragment must be attached when the adapter
			// is created.
			this.activity = (BaseActivity) UnpaidOrderFragment.this.getActivity();
			this.imageLoader = ImageLoader.getInstance();
			this.displayOptions = BitmapUtils.buildDisplayOptions(
					-1, false);
		}

		@Override
		public int getCount() {
			return orders.size();
		}

		/**
		 * Returns null for positions outside the list instead of throwing.
		 */
		public MallOrder getOrder(int position) {
			return position >= 0 && position < orders.size() ? orders
					.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			// IDs are positions and shift when an order is inserted at index 0.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			OrderItem orderItem = null;
			try {
				if (convertView != null) {
					orderItem = (OrderItem) convertView.getTag();
				} else {
					orderItem = new OrderItem();
					convertView = ViewInjector.getInstance().inflateView(orderItem,
							activity, true);
					convertView.setTag(orderItem);
				}

				// Positions past the list end return the view with its previous contents.
				if (position >= orders.size()) {
					return convertView;
				}
				// Final so the pay button listener keeps the order of this row even after the view
				// is recycled.
				final MallOrder order = orders.get(position);
				// Set before the null check below, so every row in range shows the status and the
				// pay button.
				orderItem.orderStatus.setText("待付款");
				orderItem.layoutOrderBtn.setVisibility(View.VISIBLE);
				orderItem.orderBtn.setText("去支付");
				// The listener is replaced on each bind, so a recycled row always pays for its
				// current order.
				orderItem.orderBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View paramView) {
						Intent intent = new Intent(activity, PayActivity.class);
						// The order is passed whole as an extra, which this putExtra overload only
						// accepts for a Serializable or Parcelable value.
						intent.putExtra("order", order);
						getActivity().startActivityForResult(intent, 1);
					}
				});
				
				if (order != null) {
					Logger.logInfo("quxy", "---unpay-----mOrder.getId()---"+order.getId()+"-----position="+position);
					List<MallGoodSimple> list = order.getVendors().getShopGoods();
					// Shows the order's total count and price through the product_count_money
					// string.
					orderItem.productCountMoney.setText(getString(R.string.product_count_money, order.getTotalNum(), order.getTotalPrice()));
					if(list.size() > 1){
						orderItem.mMultipleLayout.setVisibility(View.VISIBLE);
						orderItem.mSingleLayout.setVisibility(View.GONE);
						// Cleared so the thumbnails of a recycled row's earlier order do not
						// remain.
						orderItem.mMultipleLayout.removeAllViews();
						for (int i = 0; i < list.size(); i++) {
							MallGoodsImgsHolder holder = new MallGoodsImgsHolder();
							orderItem.mMultipleLayout.addView(ViewInjector
									.getInstance().inflateView(holder, activity,
											false));
							String url = BitmapUtils.buildFileUrl(
									list.get(i).getPhoto(), false);
							imageLoader.displayImage(url,
									holder.productImg,
									displayOptions);
						}
					} else{
						orderItem.mMultipleLayout.setVisibility(View.GONE);
						orderItem.mSingleLayout.setVisibility(View.VISIBLE);
						String url = BitmapUtils.buildFileUrl(
								list.get(0).getPhoto(), false);
						imageLoader.displayImage(url, orderItem.productImg,
								displayOptions);
						orderItem.productName.setText(order.getVendors().getShopGoods().get(0).getName());
						orderItem.productPrice.setText("￥ "+order.getVendors().getShopGoods().get(0).getPrice());
						orderItem.productNum.setText("x"+order.getVendors().getShopGoods().get(0).getNum());
						Map<String,Object> map = order.getVendors().getShopGoods().get(0).getPurchase().getAttributesContent();
						// Hidden first; it is shown only if joining the values yields text.
						orderItem.productProperty.setVisibility(View.GONE);
						if(map != null && !map.isEmpty()){
							String text = "";
							// Non-empty values are each followed by ";"; {Blue, ""} gives "Blue;".
							for(Object obj : map.values()){
								if(!obj.toString().isEmpty()){
									text += obj.toString() + ";";
								}
							}
							if(!text.isEmpty()){
								orderItem.productProperty.setVisibility(View.VISIBLE);
								orderItem.productProperty.setText(text);
							}
						}
					}
				}
			} catch (Exception e) {
				// Binding failures such as an empty goods list are printed, and the partly filled
				// row is still returned.
				e.printStackTrace();
			}
			return convertView;
		}

		/**
		 * Position 0 inserts at the front, anything else appends; no redraw is triggered here.
		 */
		public void addOrder(int position, MallOrder paramOrder) {
			if (position == 0) {
				orders.add(0, paramOrder);
			} else {
				orders.add(paramOrder);
			}
		}

	}
}
