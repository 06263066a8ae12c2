/*
 * Shows the logistics trace of an order: a product summary on top, carrier info, and a
 * pull-to-refresh list of trace steps. onInit builds the header and summary view, then loadData
 * reads the "ShippingModel" and "MallOrder" extras and, when both are present, binds the order's
 * first goods item and carrier info and fills the traces list. The traces list is the one instance
 * shared by GoodsListAdapter and TraceItemRenderer. A pull-down refresh re-queries the delivery by
 * the order's shipping number, refills that same list and then notifies or creates the adapter;
 * pull-up loading is turned off.
 */
package com.syvovio.mall.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cn.syvovio.chcare.core.webapi.async.ApiRequest;
import cn.syvovio.chcare.core.webapi.async.AppManagerApi;
import cn.syvovio.chcare.core.webapi.async.ApiServerProvider.ApiClientFactory;
import cn.syvovio.chcare.core.webapi.async.ApiServerProvider.ServerType;
import cn.syvovio.chcare.core.webapi.bean.ResponseBean;
import cn.syvovio.chcare.core.webapi.family.ResponseHandler;
import cn.syvovio.chcare.core.webapi.util.ApiEndpoints;

import com.syvovio.activity.DataLoadingActivity;
import com.syvovio.activity.util.BitmapUtils;
import com.syvovio.activity.util.DisplayUtil;
import com.syvovio.activity.widget.ActivityHeaderLayout;
import com.syvovio.common.ViewInjector;
import com.syvovio.inject.ViewInject;
import com.syvovio.mall.adapter.GoodsListAdapter;
import com.syvovio.mall.bean.MallGoodSimple;
import com.syvovio.mall.bean.MallOrder;
import com.syvovio.mall.bean.MallShipping;
import com.syvovio.mall.bean.ProductHolder;
import com.syvovio.mall.bean.TraceData;
import com.syvovio.mall.holder.ExpressItemHolder;
import com.syvovio.mall.view.MallOrderInfoLayout;
import com.syvovio.mall.view.PullItemLayout;
import com.syvovio.mall.view.PullListView;
import com.syvovio.mall.view.PullToRefreshLayout;
import com.syvovio.mhome.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MallExpressDetailActivity extends DataLoadingActivity implements View.OnClickListener
        , PullToRefreshLayout.OnRefreshListener {
    @ViewInject(id = R.id.title_layt)
    private ActivityHeaderLayout mHeaderLayout;
    @ViewInject(id = R.id.express_info_container)
    private LinearLayout mInfoContainer;
    @ViewInject(id = R.id.express_title)
    private MallOrderInfoLayout mTitleLayout;
    @ViewInject(id = R.id.express_pull_layout)
    private PullItemLayout mPullLayout;

    private AppManagerApi webApi = (AppManagerApi) ApiClientFactory.getInstance()
            .getServer(ServerType.CHCARE_CHCAREAPPMANAGERAPI_SERVER);
    private PullListView listView;
    private ProductHolder productHolder;
    private GoodsListAdapter adapter;
    /**
     * setTraces clears and refills this list in place, so the adapter holding it sees new data
     * after notifyDataSetChanged.
     */
    private List<TraceData> traces = new ArrayList<TraceData>();

    private MallShipping shipping;
    /**
     * Order status codes 1 to 5, mapped to labels in bindOrderInfo.
     */
    private int orderStatus;
    private MallOrder order;

    @Override
    protected void onInit(Bundle savedInstanceState) {
        super.onInit(savedInstanceState);

        initViews();

        loadData();
    }

    private void initViews() {
        mHeaderLayout.getmTitleView().setText("物流信息");
        mHeaderLayout.getmBtnBack().setOnClickListener(this);
        // Clearing first leaves the inflated product summary as the container's only child.
        mInfoContainer.removeAllViews();
        productHolder = new ProductHolder();
        // Inflation fills productHolder's injected views, which bindOrderInfo later writes into.
        View view = ViewInjector.getInstance().inflateView(productHolder, this, false);
        mInfoContainer.addView(view);
        productHolder.orderBtnLayout.setVisibility(View.INVISIBLE);

        listView = mPullLayout.getListView();
        // Only pull-down refresh is enabled, which is why onLoadMore has no body.
        listView.setPullDown(true);
        listView.setPullUp(false);
        mPullLayout.getRefreshLayout().setOnRefreshListener(this);
    }

    private void loadData() {
        Intent intent = getIntent();
        shipping = (MallShipping) intent.getSerializableExtra("ShippingModel");
        order = (MallOrder) intent.getSerializableExtra("MallOrder");

        // When either extra is missing nothing is bound and the list stays empty.
        if (shipping != null && order != null) {
            orderStatus = order.getOrderStatus();
            bindOrderInfo();

            mTitleLayout.setShippingInfo(shipping.getComname(), shipping.getState(), shipping.getNu());

            TraceData[] data = shipping.getData();
            // With no traces the adapter stays null; a later successful refresh creates it.
            if (data != null && data.length > 0) {
                setTraces(data);
                adapter = new GoodsListAdapter(this, traces, ExpressItemHolder.class,
                        new TraceItemRenderer());
                listView.setAdapter(adapter);
            }
        }
    }

    private void setTraces(TraceData[] traceArray) {
        traces.clear();
        // Inserting at i into the cleared list appends in array order, so position 0 stays the
        // first trace from the server.
        for (int i = 0; i < traceArray.length; i++) {
            traces.add(i, traceArray[i]);
        }
    }

    @SuppressWarnings("unchecked")
    private void bindOrderInfo() {
        try {
            productHolder.status.setVisibility(View.VISIBLE);
            productHolder.orderBtnLayout.setVisibility(View.INVISIBLE);

            boolean isEntity = ((MallGoodSimple) order.getVendors().getShopGoods().get(0)).isIsEntity();
            // Status 2 is labelled by whether the item is physical; statuses outside 1 to 5 leave
            // the label as inflated.
            if (orderStatus == 1) {
                productHolder.status.setText("待付款");
            } else if (orderStatus == 2) {
                if (isEntity)
                    productHolder.status.setText("待发货");
                else
                    productHolder.status.setText("出票中");
            } else if (orderStatus == 3) {
                productHolder.status.setText("待收货");

            } else if (orderStatus == 4) {
                productHolder.status.setText("已完成");
            } else if (orderStatus == 5) {
                productHolder.status.setText("已关闭");
            }
            productHolder.productName.setText(((MallGoodSimple) order.getVendors().getShopGoods().get(0)).getName());
            productHolder.onePrice.setText("￥ " + ((MallGoodSimple) order.getVendors().getShopGoods().get(0)).getPrice());
            productHolder.number.setText("x" + ((MallGoodSimple) order.getVendors().getShopGoods().get(0)).getNum());

            ImageLoader.getInstance().displayImage(
                    BitmapUtils.buildFileUrl(((MallGoodSimple) order.getVendors().getShopGoods().get(0)).getPhoto(), false),
                    productHolder.icon, BitmapUtils.buildDisplayOptions(R.drawable.mall_load_order, false));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onClick(View view) {
        if (view.getId() == mHeaderLayout.getmBtnBack().getId()) {
            finish();
        }
    }

    @Override
    public void onRefresh() {
        // Queries by the order's shipping number, not by the tracking number in the shipping
        // extra.
        Map<String, Object> map = new HashMap<String, Object>();
        map.clear();
        map.put("deliveryNo", order.getShippingNum());
        System.out.println("onRefresh..");

        webApi.doMallHttpRequestAsync(ApiEndpoints.ApiEndpoint.QUERY_ORDER_DELIVERY, null, map,
                new ResponseHandler() {

                    @Override
                    public Object parseResponse(ResponseBean arg0, ApiRequest context) {
                        return saveResult(arg0, context);
                    }

                    @SuppressWarnings("unchecked")
                    public String saveResult(final ResponseBean<?> responsevo, ApiRequest context) {
                        try {
                            // Only state 0 counts as success here; a success with null data still
                            // ends the refresh as successful and leaves the list unchanged.
                            if (responsevo.getState() == 0) {
                                if (responsevo.getData() != null) {
                                    MallShipping tempShipping = (MallShipping) responsevo.getData();
                                    setTraces(tempShipping.getData());

                                    if (adapter == null) {
                                        adapter = new GoodsListAdapter(MallExpressDetailActivity.this, traces
                                                , ExpressItemHolder.class, new TraceItemRenderer());
                                        listView.setAdapter(adapter);
                                    } else
                                        adapter.notifyDataSetChanged();
                                }

                                // 0: refresh succeeded
                                mPullLayout.getRefreshLayout()
                                        .refreshFinished(0);
                            } else {
                                // 1: refresh failed
                                mPullLayout.getRefreshLayout().refreshFinished(
                                        1);
                            }
                        } catch (Exception e) {
                            // An exception is printed, and the refresh indicator is then not
                            // finished by this handler.
                            e.printStackTrace();
                        }

                        return null;
                    }
                });
    }

    @Override
    public void onLoadMore() {

    }

    @SuppressWarnings("unchecked")
    private class TraceItemRenderer implements GoodsListAdapter.ItemBindListener {
        @Override
        public void onItemBound(int position, Object holder) {
            if (holder != null) {
                ExpressItemHolder itemHolder = (ExpressItemHolder) holder;
                TraceData item = traces.get(position);

                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) itemHolder.expressIcon
                        .getLayoutParams();
                // the newest trace gets a larger icon
                if (position == 0) {
                    // Newest step: a 20dp square icon with a 5dp left margin.
                    int size = DisplayUtil.dpToPx(MallExpressDetailActivity.this, 20.0f);
                    int left = DisplayUtil.dpToPx(MallExpressDetailActivity.this, 5.0f);
                    params.height = size;
                    params.width = size;
                    params.setMargins(left, 0, 0, 0);

                    itemHolder.expressIcon.setImageResource(R.drawable.mall_express_new);
                } else {
                    if (position == traces.size() - 1)
                        itemHolder.expressLine.setVisibility(View.INVISIBLE);

                    // Older steps: a 12dp square icon with a 10dp left margin, and the 3dp value
                    // passed into the right-margin slot of setMargins.
                    int size = DisplayUtil.dpToPx(MallExpressDetailActivity.this, 12.0f);
                    int left = DisplayUtil.dpToPx(MallExpressDetailActivity.this, 10.0f);
                    int top = DisplayUtil.dpToPx(MallExpressDetailActivity.this, 3.0f);
                    params.height = size;
                    params.width = size;
                    params.setMargins(left, 0, top, 0);

                    itemHolder.expressIcon.setImageResource(R.drawable.mall_express_old);
                }

                itemHolder.expressInfo.setText(item.getContext());
                itemHolder.expressTime.setText(item.getTime());
            }
        }
    }
}
