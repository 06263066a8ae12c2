/*
 * Base fragment for one tab of a mall order list. It inflates a pull-to-refresh list, wires in the
 * subclass's adapter and click listener, and loads orders page by page from the mall web API.
 * getOrderType selects the query: 1 to 4 send a "type" filter, and 5 queries refund orders. Each
 * response appends orders through addOrderItem, then refreshes the adapter and the empty-state
 * layout. Subclasses own the order list and the adapter; this class reads the list size only to
 * compute the next page offset, and clears the list in clearAndReload.
 */
package com.syvovio.mall.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.syvovio.chcare.core.webapi.async.ApiRequest;
import cn.syvovio.chcare.core.webapi.async.ApiServerProvider;
import cn.syvovio.chcare.core.webapi.async.AppManagerApi;
import cn.syvovio.chcare.core.webapi.bean.ResponseBean;
import cn.syvovio.chcare.core.webapi.family.ResponseHandler;
import cn.syvovio.chcare.core.webapi.util.ApiEndpoints;

import com.syvovio.activity.BaseFragmentActivity;
import com.syvovio.activity.MainActivity;
import com.syvovio.activity.widget.other.pull2refresh.PullToRefreshBase;
import com.syvovio.activity.widget.other.pull2refresh.PullToRefreshBase.Mode;
import com.syvovio.activity.widget.other.pull2refresh.PullToRefreshBase.OnRefreshListener;
import com.syvovio.activity.widget.other.pull2refresh.PullToRefreshListView;
import com.syvovio.common.Logger;
import com.syvovio.mall.bean.MallOrder;
import com.syvovio.mhome.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class OrderListFragment extends Fragment {

	protected PullToRefreshListView listView;
	private RelativeLayout noOrderLayout;
	private TextView goMallText;
	protected BaseFragmentActivity activity;
	/**
	 * Order-type values compared against getOrderType().
	 */
	private final int typeOne = 1, typeTwo = 2, typeThree = 3, typeFour = 4,
			typeRefund = 5;
	private AppManagerApi webApi;
	private Map<String, Object> params;

	/**
	 * The API client is taken from the factory at construction; the params map is reused and
	 * cleared for every request.
	 */
	public OrderListFragment() {
		webApi = (AppManagerApi) ApiServerProvider.ApiClientFactory
				.getInstance().getServer(
						ApiServerProvider.ServerType.CHCARE_CHCAREAPPMANAGERAPI_SERVER);
		params = new HashMap<String, Object>();
	}

	protected abstract void addOrderItem(int index, MallOrder order);

	protected abstract void setHasMore(boolean flag);

	protected abstract BaseAdapter getAdapter();

	protected abstract AdapterView.OnItemClickListener getItemClickListener();

	protected abstract int getOrderType();
	
	protected abstract List<MallOrder> getOrderList();
	
	protected abstract boolean isRefundMode();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_list, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		listView = (PullToRefreshListView) getView().findViewById(
				R.id.fragment_pull_list);
		goMallText = (TextView) getView().findViewById(R.id.go_mall_txt);
		noOrderLayout = (RelativeLayout) getView().findViewById(
				R.id.mall_no_order_layout);

		// Only pulling from the bottom is enabled, which drives onPullUpToRefresh to fetch the
		// next page.
		listView.setMode(Mode.PULL_FROM_END);

		initList();
	}

	private void initList() {
		// The hosting activity must be a BaseFragmentActivity, or this cast throws.
		activity = (BaseFragmentActivity) getActivity();
		// 列表的第一行是头（行的点击按 position - 1 取订单）
		listView.getRefreshableView().addHeaderView(new View(activity), null, false);
		listView.setAdapter(getAdapter());
		listView.setOnItemClickListener(getItemClickListener());
		listView.setOnRefreshListener(new OnRefreshListener<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				reloadOrders();
			}
		});

		goMallText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Switches back to MainActivity with the mall flag set and closes the current
				// screen.
				Intent intent = new Intent(activity, MainActivity.class);
				intent.putExtra("mall_display", true);
				activity.startActivity(intent);
				activity.finish();
			}
		});
		
		loadData();
	}

	/**
	 * Runs at the end of every response and after load errors, so the pull indicator is stopped
	 * and the empty view is updated.
	 */
	protected void finishRefresh() {
		updateEmptyView();
		listView.onRefreshComplete();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (getUserVisibleHint()) {
		}
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
	}

	protected void loadData() {
		try {
			// First page: -1 for skip selects the index-based parameters, asking for 15 orders
			// with start and end index -1.
			loadOrdersByType(-1, -1, 15, -1);
		} catch (Exception e) {
			e.printStackTrace();
			finishRefresh();
		}
	} 

	private void loadOrdersByType(int startIndex, int endIndex, int count,
			int skip) {
		int index = getOrderType();
		// In refund mode no query is sent.
		if(isRefundMode()) {
			return;
		}
		// Cleared first because the same map is sent on every request and the paging keys differ
		// between first and later pages.
		params.clear();
		if (index == typeOne) {
			params.put("type", "1");
			queryOrders(index, params, 0, startIndex, endIndex, count, skip);
		} else if (index == typeTwo) {
			params.put("type", "2,10");
			// The type filter is a comma-separated list of status codes, e.g. tab 2 sends "2,10".
			queryOrders(index, params, 0, startIndex, endIndex, count, skip);
		} else if (index == typeThree) {
			params.put("type", "3");
			queryOrders(index, params, 0, startIndex, endIndex, count, skip);
		} else if (index == typeFour) {
			params.put("type", "4,5");
			queryOrders(index, params, 0, startIndex, endIndex, count, skip);
		} else if(index == typeRefund){
			queryRefundOrders(startIndex, endIndex, count, skip);
		}
	}

	private void queryOrders(final int index, Map<String, Object> params,
			int pageIndex, int startIndex, int endIndex, int count, int skip) {

		// skip == -1 sends startIndex, endIndex, count and timestamp -1; otherwise it sends skip
		// and count, e.g. after 30 loaded orders, skip 30 and count 15.
		if (skip == -1) {
			params.put("startIndex", startIndex);
			params.put("endIndex", endIndex);
			params.put("count", count);
			params.put("timestamp", -1);
		} else {
			params.put("skip", skip);
			params.put("count", count);
		}
		webApi.doMallHttpRequestAsync(
				ApiEndpoints.ApiEndpoint.QUERY_ORDERS,null,
				params, new ResponseHandler() {
					@Override
					public Object parseResponse(ResponseBean response,
							ApiRequest permission) {
						return saveResult(response, permission);
					}

					public String saveResult(ResponseBean<?> response,
							ApiRequest permission) {
						try {
							// A non-negative state counts as success; setHasMore(true) is called
							// whenever data is present, even if the array is empty.
							if (response != null && response.getState() >= 0) {
								if (response.getData() != null) {
									setHasMore(true);
									MallOrder[] orderList = (MallOrder[]) response
											.getData();
									if (orderList != null && orderList.length > 0) {
										Logger.logInfo("devtag",
												"----doOrderList-----index="
														+ index + "---orderlist--state--"
														+ orderList[0].getOrderStatus());
										addOrders(orderList);
									}
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						finishRefresh();
						return null;
					}
				});
	}

	/**
	 * Each order is passed with index -1 to the subclass; the empty view is updated before the
	 * adapter is notified.
	 */
	private void addOrders(MallOrder[] orderList) {
		for (int i = 0; i < orderList.length; i++) {
			addOrderItem(-1, orderList[i]);
		}
		updateEmptyView();
		getAdapter().notifyDataSetChanged();
	}
	
	/**
	 * Uses the same paging parameters as queryOrders but sends no type filter.
	 */
	private void queryRefundOrders(int startIndex, int endIndex, int count,
			int skip) {
		params.clear();
		if (skip == -1) {
			params.put("startIndex", startIndex);
			params.put("endIndex", endIndex);
			params.put("count", count);
			params.put("timestamp", -1);
		} else {
			params.put("skip", skip);
			params.put("count", count);
		}
		webApi.doMallHttpRequestAsync(
				ApiEndpoints.ApiEndpoint.QUERY_REFUND_ORDERS, null,
				params, new ResponseHandler() {
					@Override
					public Object parseResponse(ResponseBean response,
							ApiRequest permission) {
						return saveResult(response, permission);
					}

					public String saveResult(ResponseBean<?> response,
							ApiRequest permission) {
						try {
							if (response != null && response.getState() >= 0) {
								if (response.getData() != null) {
									setHasMore(true);
									MallOrder[] orderList = (MallOrder[]) response
											.getData();
									if (orderList != null && orderList.length > 0) {
										addOrders(orderList);
									}
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						finishRefresh();
						return null;
					}
				});		
	}

	private void reloadOrders() {
		try {
			// setHasMore(false) is set before the request and switched back to true only by a
			// response that carries data.
			setHasMore(false);
			// An empty list reloads the first page; otherwise the current list size becomes the
			// skip offset for the next 15.
			if (getOrderList().size() <= 0) {
				loadOrdersByType(-1, -1, 15, -1);
			} else {
				loadOrdersByType(0, 0, 15, getOrderList().size());
			}
		} catch (Exception e) {
			e.printStackTrace();
			finishRefresh();
		}
	}

	/**
	 * Counts the subclass adapter's items; any exception is logged and gives 0.
	 */
	public int getOrderCount() {
		int count = 0;
		try {
			count = getAdapter().getCount();
		} catch (Exception e) {
			Logger.logError(this, e.getMessage());
		}
		return count;
	}

	public void updateEmptyView() {
		if (getOrderCount() == 0) {
			noOrderLayout.setVisibility(View.VISIBLE);
		} else {
			noOrderLayout.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Empties the list and the adapter before fetching the first page again.
	 */
	public void clearAndReload() {
		getOrderList().clear();
		getAdapter().notifyDataSetChanged();
		loadData();
	}
	
}
