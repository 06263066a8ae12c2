/*
 * Lists mall orders waiting to be fulfilled (order type 2) and supplies the adapter, click
 * listener and order list that the OrderListFragment base asks for through its overridden hooks.
 * Orders enter the private orders list through addOrderItem. The inner adapter draws each order as
 * a row with a status label and either a thumbnail strip or the single item's details. Tapping a
 * row opens OrderInfoActivity for that order, and rows never show an action button.
 */
package com.syvovio.mall.activity;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;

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
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PendingOrderListFragment extends OrderListFragment {

    /**
     * Sent as the "status" extra to OrderInfoActivity; it matches getOrderType and the request
     * code used when starting that activity.
     */
    private final int status = 2;
    /**
     * Backing list for the adapter and the click listener; row i shows element i.
     */
    private List<MallOrder> orders = new ArrayList<>();
    private OrderListAdapter adapter;

    @Override
    protected BaseAdapter getAdapter() {
        // Built on first call; addOrderItem reads the field directly, so this must run before any
        // order is added.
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
        adapter.addOrder(type, item);
    }

    @Override
    public List<MallOrder> getOrderList() {
        return orders;
    }

    @Override
    protected int getOrderType() {
        return 2;
    }

    private OnItemClickListener itemClickListener = new OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
            try {
                Intent intent = new Intent(getActivity(), OrderInfoActivity.class);
                intent.putExtra("status", status);
                // The list position is one ahead of the order index: position 1 opens orders[0],
                // and position 0 or one past the end throws and is only printed.
                intent.putExtra("id", orders.get(arg2 - 1).getId());
                getActivity().startActivityForResult(intent, 2);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Draws one row per order, reusing the OrderItem holder stored in each recycled view's tag.
     */
    private class OrderListAdapter extends BaseAdapter {
        /**
         * Overwritten by every getView call with the order being bound.
         */
        private MallOrder order;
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
            // Out-of-range indexes yield null instead of throwing.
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
                // A recycled row already holds its OrderItem in the tag; otherwise ViewInjector
                // inflates a new row, fills the holder and the holder is tagged for reuse.
                if (arg1 != null) {
                    item = (OrderItem) arg1.getTag();
                } else {
                    item = new OrderItem();
                    view = ViewInjector.getInstance().inflateView(item, activity, true);
                    view.setTag(item);
                }

                // Positions past the end return the view untouched.
                if (arg0 < orders.size()) {
                    order = orders.get(arg0);
                    if (order != null) {

                        // Only the first goods item decides whether the order is physical; with no
                        // goods item this throws and the catch below prints it.
                        boolean isEntity = order.getVendors().getShopGoods().get(0).isIsEntity();
                        String orderStatus = "";
                        // Status 10 shows 待开团; any other status shows 待发货 for a physical first
                        // item or 出票中 otherwise, e.g. status 2 with isEntity false gives 出票中.
                        if (order.getOrderStatus() == 10) {
                            orderStatus = "待开团";
                        } else {
                            orderStatus = isEntity?"待发货":"出票中";
                        }
                        item.orderStatus.setText(orderStatus);

                        // Hidden on every bind, so a recycled row that showed the button never
                        // keeps it here.
                        item.layoutOrderBtn.setVisibility(View.GONE);
                        List<MallGoodSimple> list = order.getVendors().getShopGoods();

                        item.productCountMoney.setText(getString(R.string.product_count_money, order.getTotalNum(), order.getTotalPrice()));
                        if (list.size() > 1) {
                            item.mMultipleLayout.setVisibility(View.VISIBLE);
                            item.mSingleLayout.setVisibility(View.GONE);
                            // Cleared first because a recycled row may still hold another order's
                            // thumbnails; then one thumbnail per goods item is inflated and
                            // loaded.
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
                            String url = BitmapUtils.buildFileUrl(list.get(0).getPhoto(), false);
                            imageLoader.displayImage(url, item.productImg, displayOptions);
                            item.productName.setText(order.getVendors().getShopGoods().get(0).getName());
                            item.productPrice.setText("￥ " + order.getVendors().getShopGoods().get(0).getPrice());
                            item.productNum.setText("x" + order.getVendors().getShopGoods().get(0).getNum());
                            Map<String, Object> attrMap = order.getVendors().getShopGoods().get(0).getPurchase().getAttributesContent();
                            // Hidden before the attribute check so a recycled row never keeps
                            // stale attributes.
                            item.productProperty.setVisibility(View.GONE);
                            if (attrMap != null && !attrMap.isEmpty()) {
                                String attr = "";
                                Iterator<Object> attrIterator = attrMap.values().iterator();
                                // Each non-empty value is appended with a trailing ';', e.g. S and
                                // blue give "S;blue;"; if every value is empty the label stays
                                // hidden.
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
                e.printStackTrace();
            }
            return view;
        }

        public void addOrder(int type, MallOrder o) {
            // type 0 prepends the order; any other value appends it.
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
