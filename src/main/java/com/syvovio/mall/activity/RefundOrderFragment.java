/*
 * Shows the refund tab of the mall order list. Each row describes the first refund record of the
 * order's first goods entry, giving its status as a label and the refund amount; tapping a row
 * opens the detail screen for that refund. The class overrides OrderListFragment hooks to supply
 * the adapter, the row click listener, the backing order list, the add path and order type 5. The
 * adapter and the click listener read the same orders list, so adapter positions and list indices
 * stay aligned, apart from the header row the click handler skips.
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

public class RefundOrderFragment extends OrderListFragment {

	/**
	 * Order type code returned by getOrderType; the click handler repeats 5 as a literal for the
	 * status extra and the request code.
	 */
	private final int status = 5;
	/**
	 * Backing list for the adapter. getOrderList hands out this same instance, and addOrder
	 * inserts into it without notifying the adapter.
	 */
	private List<MallOrder> orders = new ArrayList<MallOrder>();
	private RefundOrderAdapter adapter;
	private AppManagerApi apiService = (AppManagerApi) ApiServerProvider.ApiClientFactory.getInstance()
			.getServer(ServerType.CHCARE_CHCAREAPPMANAGERAPI_SERVER);
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The detail screen is opened by the ID of the first refund record of the first goods
			// entry, parsed as an int. A null or empty list or a non-numeric ID throws, is caught
			// below, and the tap then does nothing.
			try {
				Intent intent = new Intent(getActivity(), OrderInfoActivity.class);
				intent.putExtra("status", 5);
				// position counts the list header row
				intent.putExtra("id", Integer.valueOf(orders.get(position - 1).getVendors().getShopGoods().get(0)
						.getRefundContent().get(0).getID()).intValue());
				// Started through the host activity with request code 5, so the result is
				// delivered to the activity's onActivityResult.
				getActivity().startActivityForResult(intent, 5);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	private boolean isRefreshing = false;
	private boolean isLoading = false;

	/**
	 * Maps the refundStatus of the first refund record of the first goods entry to a label: 0
	 * review rejected, 1 awaiting review, 2 goods being returned, 3 refunding, 4 refunded, 5
	 * refund failed. A null refund list or any other code returns null. An empty goods or refund
	 * list throws instead of returning.
	 */
	public String getRefundStatusText(MallOrder order) {
		if(order.getVendors().getShopGoods().get(0).getRefundContent() != null){
			int status = order.getVendors().getShopGoods().get(0).getRefundContent().get(0).getRefundStatus();
			if(status == 0){
				return "审核未通过";
			} else if(status == 1){
				return "退款待审核";
			} else if(status == 2){
				return "退货中";
			} else if(status == 3){
				return "退款中";
			} else if(status == 4){
				return "已退款";
			} else if(status == 5){
				return "退款失败";
			}
		}
		return null;
	}

	@Override
	protected BaseAdapter getAdapter() {
		// Created lazily on first call. addOrderItem uses the field directly, so getAdapter must
		// run before any order is added.
		if (adapter == null) {
			adapter = new RefundOrderAdapter(activity);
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
	 * Binds one row per entry of the outer orders list, reusing row views through their OrderItem
	 * tag.
	 */
	private class RefundOrderAdapter extends BaseAdapter {

		private BaseActivity activity;
		private ImageLoader imageLoader;
		private DisplayImageOptions displayOptions;
		/**
		 * Overwritten on every getView call, so it only holds the order bound most recently.
		 */
		private MallOrder currentOrder;

		@Override
		public Object getItem(int position) {
			return getOrder(position);
		}

		public RefundOrderAdapter(BaseActivity activity) {
			super();
			// Takes the host activity from the fragment rather than the argument, so the fragment
			// must be attached when getAdapter first runs.
			this.activity = (BaseActivity) RefundOrderFragment.this.getActivity();
			this.imageLoader = ImageLoader.getInstance();
			this.displayOptions = BitmapUtils.buildDisplayOptions(
					-1, false);
		}

		@Override
		public int getCount() {
			return orders.size();
		}

		/**
		 * Returns null for an out-of-range position instead of throwing; with 3 orders, position 3
		 * gives null.
		 */
		public MallOrder getOrder(int position) {
			return position >= 0 && position < orders.size() ? orders
					.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			// The ID is just the position, so it changes for every row when an order is inserted
			// at the front.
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

				// A position past the end of the list returns the view still holding whatever it
				// last showed.
				if (position >= orders.size()) {
					return convertView;
				}
				currentOrder = orders.get(position);
				if (currentOrder != null) {
					String status = getRefundStatusText(currentOrder);
					if(status == null){
						// A null label from getRefundStatusText is shown as an empty status.
						status = "";
					}
					orderItem.orderStatus.setText(status);
					orderItem.layoutOrderBtn.setVisibility(View.GONE);
					List<MallGoodSimple> list = currentOrder.getVendors().getShopGoods();
					// The refund amount shown is the price of the first goods entry, formatted
					// through the refund_money string.
					orderItem.productCountMoney.setText(getString(R.string.refund_money, String.valueOf(list.get(0).getPrice())));
					if(list.size() > 1){
						orderItem.mMultipleLayout.setVisibility(View.VISIBLE);
						orderItem.mSingleLayout.setVisibility(View.GONE);
						// Thumbnails are rebuilt on every bind; without removeAllViews a recycled
						// row would keep the previous order's images.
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
						orderItem.productName.setText(currentOrder.getVendors().getShopGoods().get(0).getName());
						orderItem.productPrice.setText("￥ "+currentOrder.getVendors().getShopGoods().get(0).getPrice());
						orderItem.productNum.setText("x"+currentOrder.getVendors().getShopGoods().get(0).getNum());
						Map<String,Object> map = currentOrder.getVendors().getShopGoods().get(0).getPurchase().getAttributesContent();
						// Hidden first so that a recycled row does not keep an earlier order's
						// attributes when this one has none.
						orderItem.productProperty.setVisibility(View.GONE);
						if(map != null && !map.isEmpty()){
							String text = "";
							// Joins the non-empty attribute values, each followed by ";"; values
							// {Red, ""} give "Red;".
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
				// Any failure while binding, such as missing vendors or an empty goods list,
				// leaves the row partly filled and still returns it.
				e.printStackTrace();
			}
			return convertView;
		}

		/**
		 * Position 0 inserts at the front of the list; any other value appends to the end.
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
