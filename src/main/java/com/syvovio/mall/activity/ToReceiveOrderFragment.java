/*
 * Shows the awaiting-receipt tab (order type 3) of the mall order list and lets the user confirm
 * receipt. Tapping a row opens OrderInfoActivity with the order's id. A row whose goods all lack
 * refund records gets a confirm button that calls confirmReceipt. confirmReceipt sends DONE_ORDER
 * with the order id. On a non-negative response state it removes the order from the shared orders
 * list, refreshes the empty view and the adapter, and has MallOrderActivity place the order in tab
 * 4. The adapter, the click listener and the confirmation callback all work on that one orders
 * list.
 */
package com.syvovio.mall.activity;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import cn.syvovio.chcare.core.webapi.async.ApiRequest;
import cn.syvovio.chcare.core.webapi.async.AppManagerApi;
import cn.syvovio.chcare.core.webapi.async.ApiServerProvider;
import cn.syvovio.chcare.core.webapi.async.ApiServerProvider.ServerType;
import cn.syvovio.chcare.core.webapi.bean.ResponseBean;
import cn.syvovio.chcare.core.webapi.family.ResponseHandler;
import cn.syvovio.chcare.core.webapi.util.ApiEndpoints;

import com.syvovio.BaseActivity;
import com.syvovio.activity.util.BitmapUtils;
import com.syvovio.activity.util.ToastUtil;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ToReceiveOrderFragment extends OrderListFragment {

	/**
	 * Order type code returned by getOrderType; the click handler repeats 3 for the status extra
	 * and the request code.
	 */
	private final int status = 3;
	/**
	 * Tab value passed to updateOrderTab once receipt is confirmed, moving the order out of this
	 * tab.
	 */
	private final int extraStatus = 4;
	/**
	 * Backing list shared by the adapter, the click listener and the confirmation callback.
	 */
	private List<MallOrder> orders = new ArrayList<MallOrder>();
	private ToReceiveOrderAdapter adapter;
	private AppManagerApi apiService = (AppManagerApi) ApiServerProvider.ApiClientFactory.getInstance()
			.getServer(ServerType.CHCARE_CHCAREAPPMANAGERAPI_SERVER);
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			try {
				Intent intent = new Intent(getActivity(), OrderInfoActivity.class);
				// The existing header comment explains the position - 1; an out-of-range index
				// throws and is caught below.
				intent.putExtra("status", 3);
				// position counts the list header row
				intent.putExtra("id", orders.get(position - 1).getId());
				// Request code 3 delivers the result to the host activity's onActivityResult.
				getActivity().startActivityForResult(intent, 3);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	private boolean isRefreshing = false;
	private boolean isLoading = false;

	public ToReceiveOrderFragment() {
		super();
	}

	/**
	 * Sends the confirmation asynchronously; the list changes only in the callback, after the
	 * server answers.
	 */
	private void confirmReceipt(final MallOrder order) {
		Map<String, Object> queryMap = new HashMap<String, Object>();
		queryMap.put("id", order.getId());
		apiService
				.doMallHttpRequestAsync(ApiEndpoints.ApiEndpoint.DONE_ORDER, null, queryMap,
						new ResponseHandler() {
							@Override
							public Object parseResponse(ResponseBean paramResponseBean,
									ApiRequest apiRequest) {
								// Delegates to saveResult; the parsed value is always null.
								return saveResult(paramResponseBean, apiRequest);
							}

							public String saveResult(ResponseBean<?> responseBean,
									ApiRequest req) {
								try {
									// A null response or a negative state counts as failure and
									// shows the network error toast; the list is left unchanged.
									if (responseBean != null
											&& responseBean.getState() >= 0) {
										// Removes by object rather than by index, so the captured
										// order is removed even if rows shifted while the request
										// was running.
										orders.remove(order);
										updateEmptyView();
										// The list is changed before notifying, so the adapter
										// redraws without the confirmed order. The cast below
										// requires the host to be MallOrderActivity; otherwise the
										// exception is caught after the list has already been
										// updated.
										getAdapter().notifyDataSetChanged();
										((MallOrderActivity) activity).updateOrderTab(order,
												extraStatus, 0);
										ToastUtil.show("确认订单成功！");
									} else {
										ToastUtil.show("操作失败，请检查网络！");
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
								return null;
							}
						});
	}

	@Override
	protected BaseAdapter getAdapter() {
		// Created lazily; addOrderItem uses the field directly, so getAdapter must be called
		// first.
		if (adapter == null) {
			adapter = new ToReceiveOrderAdapter(activity);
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
	 * Binds one row per order, reusing row views through their OrderItem tag.
	 */
	private class ToReceiveOrderAdapter extends BaseAdapter {

		private BaseActivity activity;
		private ImageLoader imageLoader;
		private DisplayImageOptions displayOptions;
		/**
		 * Overwritten on every bind, which is why the button listener captures its own copy.
		 */
		private MallOrder currentOrder;

		@Override
		public Object getItem(int position) {
			return getOrder(position);
		}

		public ToReceiveOrderAdapter(BaseActivity activity) {
			super();
			// The adapter needs the fragment to be attached when it is first created.
			this.activity = (BaseActivity) ToReceiveOrderFragment.this.getActivity();
			this.imageLoader = ImageLoader.getInstance();
			this.displayOptions = BitmapUtils.buildDisplayOptions(
					-1, false);
		}

		@Override
		public int getCount() {
			return orders.size();
		}

		/**
		 * Out-of-range positions give null rather than an exception.
		 */
		public MallOrder getOrder(int position) {
			return position >= 0 && position < orders.size() ? orders
					.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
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

				// A position past the list end returns the reused view unchanged.
				if (position >= orders.size()) {
					return convertView;
				}
				currentOrder = orders.get(position);
				if (currentOrder != null) {
					Logger.logInfo("quxy", "---received-----mOrder.getId()---"+currentOrder.getId()+"-----position="+position);
					orderItem.orderStatus.setText("待收货");
					List<MallGoodSimple> list = currentOrder.getVendors().getShopGoods();
					// Shows the order's total item count and total price through the
					// product_count_money string.
					orderItem.productCountMoney.setText(getString(R.string.product_count_money, currentOrder.getTotalNum(), currentOrder.getTotalPrice()));
					
					// A single goods entry with a non-null refund record hides the button; for
					// example, two goods where only the second has a refund get no button.
					boolean hasRefund = false;
					for(MallGoodSimple goods : list){
						if(goods.getRefundContent() != null){
							hasRefund = true;
							break;
						}
					}
					if(!hasRefund){
						// Final copy so the click confirms the order bound here, not whatever
						// currentOrder holds later.
						final MallOrder order = currentOrder;
						orderItem.layoutOrderBtn.setVisibility(View.VISIBLE);
						orderItem.orderBtn.setText("确认收货");
						// The listener is replaced on every bind, so a recycled row never confirms
						// the order it showed before.
						orderItem.orderBtn.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View paramView) {
								confirmReceipt(order);
							}
						});
					} else{
						orderItem.layoutOrderBtn.setVisibility(View.GONE);
					}
					if(list.size() > 1){
						orderItem.mMultipleLayout.setVisibility(View.VISIBLE);
						orderItem.mSingleLayout.setVisibility(View.GONE);
						// Cleared before adding thumbnails so recycled rows do not accumulate
						// images.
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
						// Hidden first; it is shown again only when at least one attribute value
						// is non-empty.
						orderItem.productProperty.setVisibility(View.GONE);
						if(map != null && !map.isEmpty()){
							String text = "";
							// Each non-empty value is followed by ";", so {Red, "", L} gives
							// "Red;L;".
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
				// A binding failure, such as an empty goods list, returns the row partly filled.
				e.printStackTrace();
			}
			return convertView;
		}

		/**
		 * Index 0 inserts at the front, any other value appends; the adapter is not notified.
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
