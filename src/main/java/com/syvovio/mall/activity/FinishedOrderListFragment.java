/*
 * Lists finished mall orders and supplies the adapter, click listener, order list and order type 4
 * that the OrderListFragment base asks for through its overridden hooks. Orders enter the shared
 * orders list through addOrderItem, and the inner adapter draws each one as a row. Tapping a row
 * opens OrderInfoActivity for that order. Rows without a refund get a delete button, which
 * confirms through a HintDialog and calls the delete-order endpoint. On success, the order is
 * dropped from the list and the adapter and empty view are refreshed.
 */
package com.syvovio.mall.activity;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;

import cn.syvovio.chcare.core.webapi.async.ApiRequest;
import cn.syvovio.chcare.core.webapi.async.ApiServerProvider;
import cn.syvovio.chcare.core.webapi.async.AppManagerApi;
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
import com.syvovio.mall.view.HintDialog;
import com.syvovio.mhome.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FinishedOrderListFragment extends OrderListFragment {

    /**
     * Passed as the "status" extra to OrderInfoActivity; it equals getOrderType's value and the
     * request code used when starting that activity.
     */
    private final int status = 4;
    /**
     * Backing list shared by the adapter, addOrder, the item click listener and the delete
     * callback; adapter row i always shows element i here.
     */
    List<MallOrder> orders = new ArrayList<>();
    /**
     * Server client looked up once in the constructor and used only for the delete request.
     */
    AppManagerApi orderApi;
    private OrderListAdapter adapter;

    public FinishedOrderListFragment() {
        orderApi = (AppManagerApi) ApiServerProvider.ApiClientFactory.getInstance().getServer(ApiServerProvider.ServerType.CHCARE_CHCAREAPPMANAGERAPI_SERVER);
    }

    /**
     * Shows a confirmation dialog, and only when its button 1 is pressed sends DELETE_ORDER with
     * the order id as the "id" URL parameter.
     */
    protected void deleteOrder(final MallOrder order) {
        HintDialog dialog = new HintDialog(getActivity(), new HintDialog.OnButtonClickListener() {
            @Override
            public void onButtonClick(int position) {
                if (position == 1) {
                    Logger.logInfo("orderlist", "delete----orderId---" + order.getId() + "---shopname----" + order.getVendors().getShopGoods().get(0).getName());
                    Map<String, Object> urlParams = new HashMap<String, Object>();
                    urlParams.put("id", order.getId());
                    orderApi.doMallHttpRequestAsync(ApiEndpoints.ApiEndpoint.DELETE_ORDER, null, urlParams, new ResponseHandler() {

                        @Override
                        public Object parseResponse(ResponseBean resp, ApiRequest request) {
                            return saveResult(resp, request);
                        }

                        public String saveResult(ResponseBean<?> resp, ApiRequest request) {
                            try {
                                // A null response or a negative state counts as failure; state 0
                                // or above removes the order, then refreshes the empty view and
                                // the adapter so the row disappears.
                                if (resp != null && resp.getState() >= 0) {
                                    orders.remove(order);
                                    updateEmptyView();
                                    getAdapter().notifyDataSetChanged();
                                    ToastUtil.show("删除订单成功！");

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
            }
        });
        dialog.setContent(getResources().getString(R.string.delete_order_prompt_msg));
        dialog.show();
    }

    @Override
    protected BaseAdapter getAdapter() {
        // Created on first call and reused afterwards.
        if (adapter == null) {
            adapter = new OrderListAdapter(activity);
        }
        return adapter;
    }

    @Override
    protected OnItemClickListener getItemClickListener() {
        return itemClickListener;
    }

    @Override
    protected void addOrderItem(int type, MallOrder item) {
        // Reads the adapter field directly, so getAdapter must have run before the first order is
        // added, or this throws NullPointerException.
        adapter.addOrder(type, item);
    }

    @Override
    public List<MallOrder> getOrderList() {
        return orders;
    }

    @Override
    protected int getOrderType() {
        return 4;
    }

    private OnItemClickListener itemClickListener = new OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
            try {
                Intent intent = new Intent(getActivity(), OrderInfoActivity.class);
                intent.putExtra("status", status);
                // The list view position is one ahead of the order index, so position 1 opens
                // orders[0]; a position of 0 or one past the end throws and is only printed.
                intent.putExtra("id", orders.get(arg2 - 1).getId());
                getActivity().startActivityForResult(intent, 4);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Draws one row per entry of orders using the OrderItem holder: a strip of thumbnails for
     * multi-item orders, or the details of the single item.
     */
    private class OrderListAdapter extends BaseAdapter {
        /**
         * Holds the order bound by the latest getView call; it is overwritten for every row.
         */
        private MallOrder mOrder;
        private BaseActivity activity;
        private DisplayImageOptions displayOptions;
        private ImageLoader imageLoader;

        public OrderListAdapter(BaseActivity activity) {
            this.activity = (BaseActivity) getActivity();
            imageLoader = ImageLoader.getInstance();
            displayOptions = BitmapUtils.buildDisplayOptions(-1, false);
        }

        @Override
        public int getCount() {
            return orders.size();
        }

        @Override
        public Object getItem(int arg0) {
            return getOrder(arg0);
        }

        public MallOrder getOrder(int index) {
            // Out-of-range indexes, including negative ones, yield null instead of throwing.
            if (index < 0 || index >= orders.size()) {
                return null;
            }
            return orders.get(index);
        }

        @Override
        public long getItemId(int arg0) {
            return arg0;
        }

        @Override
        public View getView(int arg0, View arg1, ViewGroup arg2) {
            OrderItem item;
            View view = arg1;
            try {
                // A recycled row already carries its OrderItem holder in its tag; a new row is
                // inflated by ViewInjector, which fills the holder's views, and the holder is
                // stored in the tag for reuse.
                if (arg1 != null) {
                    item = (OrderItem) arg1.getTag();
                } else {
                    item = new OrderItem();
                    view = ViewInjector.getInstance().inflateView(item, activity, true);
                    view.setTag(item);
                }

                // A position past the end returns the view unchanged, still showing whatever it
                // held before.
                if (arg0 < orders.size()) {
                    mOrder = orders.get(arg0);
                    if (mOrder != null) {

                        Logger.logInfo("orderlist", "---hasdone-----mOrder.getId()---" + mOrder.getId() + "-----position=" + arg0);
                        String orderStatus = "";
                        // Status 4 shows 已完成 and 5 shows 已关闭; any other status leaves the label
                        // empty.
                        if (mOrder.getOrderStatus() == 4) {
                            orderStatus = "已完成";
                        } else if (mOrder.getOrderStatus() == 5) {
                            orderStatus = "已关闭";
                        }
                        item.orderStatus.setText(orderStatus);

                        List<MallGoodSimple> list = mOrder.getVendors().getShopGoods();

                        item.productCountMoney.setText(getString(R.string.product_count_money, mOrder.getTotalNum(), mOrder.getTotalPrice()));

                        boolean hasRefund = false;
                        // Stops at the first goods item whose refund content is non-null.
                        for (MallGoodSimple g : list) {
                            if (g.getRefundContent() != null) {
                                hasRefund = true;
                                break;
                            }
                        }
                        // the delete button is only offered when no item has a refund
                        if (hasRefund) {
                            item.layoutOrderBtn.setVisibility(View.GONE);
                        } else {
                            item.layoutOrderBtn.setVisibility(View.VISIBLE);
                            item.orderBtn.setText("删除订单");

                            // Captured in a final local so the click deletes this row's order;
                            // mOrder is replaced on each later getView call.
                            final MallOrder o = orders.get(arg0);
                            item.orderBtn.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    deleteOrder(o);
                                }
                            });

                        }


                        // Recycled rows may still hold another order's thumbnails, so the strip is
                        // cleared before one image per goods item is added; an order with three
                        // items inflates three thumbnails on every bind.
                        if (list.size() > 1) {
                            item.mMultipleLayout.setVisibility(View.VISIBLE);
                            item.mSingleLayout.setVisibility(View.GONE);
                            item.mMultipleLayout.removeAllViews();
                            for (int i = 0; i < list.size(); i++) {

                                MallGoodsImgsHolder imgsHolder = new MallGoodsImgsHolder();
                                View imageView = ViewInjector.getInstance().inflateView(imgsHolder, activity, false);
                                item.mMultipleLayout.addView(imageView);
                                String url = BitmapUtils.buildFileUrl(list.get(i).getPhoto(), false);
                                imageLoader.displayImage(url, imgsHolder.productImg, displayOptions);
                            }
                        } else {
                            item.mMultipleLayout.setVisibility(View.GONE);
                            item.mSingleLayout.setVisibility(View.VISIBLE);
                            // With exactly one item the single layout shows its photo, name,
                            // price, quantity and attributes; with an empty goods list get(0)
                            // throws and the catch below logs it.
                            String url = BitmapUtils.buildFileUrl(list.get(0).getPhoto(), false);
                            imageLoader.displayImage(url, item.productImg, displayOptions);
                            item.productName.setText(mOrder.getVendors().getShopGoods().get(0).getName());
                            item.productPrice.setText("￥ " + mOrder.getVendors().getShopGoods().get(0).getPrice());
                            item.productNum.setText("x" + mOrder.getVendors().getShopGoods().get(0).getNum());
                            Map<String, Object> attrMap = mOrder.getVendors().getShopGoods().get(0).getPurchase().getAttributesContent();
                            // Hidden first so a recycled row never keeps the previous order's
                            // attributes.
                            item.productProperty.setVisibility(View.GONE);
                            if (attrMap != null && !attrMap.isEmpty()) {
                                String attr = "";
                                Iterator<Object> attrIterator = attrMap.values().iterator();
                                // Non-empty attribute values are joined with a trailing ';' each,
                                // e.g. values red, empty and XL give "red;XL;"; if every value is
                                // empty the label stays hidden.
                                while (attrIterator.hasNext()) {
                                    String temp = attrIterator.next().toString();
                                    if (!temp.isEmpty()) {
                                        attr += temp + ";";
                                    }
                                }
                                if (!attr.isEmpty()) {
                                    item.productProperty.setVisibility(View.VISIBLE);
                                    item.productProperty.setText(attr);
                                }
                            }
                        }

                    }
                }
            } catch (Exception e) {
                // Any failure while binding is logged, and the partly filled view is still
                // returned.
                Logger.logError("orderlist", "e.getMessage()===" + e.getMessage());
                e.printStackTrace();
            }
            return view;
        }

        public void addOrder(int type, MallOrder o) {
            // type 0 puts the order at the top of the list; any other value appends it.
            if (type == 0) {
                orders.add(0, o);
            } else {
                orders.add(o);
            }
        }
    }

    private boolean loadingMore = false;
    private boolean refreshed = false;

    @Override
    public void setHasMore(boolean hasMore) {
        loadingMore = hasMore;
    }

    @Override
    public boolean isRefundMode() {
        // refreshed is private and never assigned in this class, so this always returns false.
        return refreshed;
    }

}
