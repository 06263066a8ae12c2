/*
 * Hosts five order tabs (to pay, to ship, to receive, done, refund) as fragments in a ViewPager
 * and keeps their lists in step when a child screen returns a result. onActivityResult reads the
 * result extras and, by request code, removes, inserts or replaces a MallOrder through
 * updateOrderTab, which maps a status code to the tab at index code - 1 and passes the change to
 * applyOrderChange. A paid order's detail is fetched before it moves from the to-pay tab to the
 * to-ship tab, and a successful refund refills the refund tab from the server.
 */
package com.syvovio.mall.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import cn.syvovio.chcare.core.webapi.async.ApiRequest;
import cn.syvovio.chcare.core.webapi.async.ApiServerProvider;
import cn.syvovio.chcare.core.webapi.async.AppManagerApi;
import cn.syvovio.chcare.core.webapi.bean.ResponseBean;
import cn.syvovio.chcare.core.webapi.family.ResponseHandler;
import cn.syvovio.chcare.core.webapi.util.ApiEndpoints.ApiEndpoint;

import com.syvovio.activity.BaseActivity;
import com.syvovio.activity.MainActivity;
import com.syvovio.activity.widget.ActivityHeaderLayout;
import com.syvovio.activity.widget.PagerSlidingTabStrip;
import com.syvovio.inject.ViewInject;
import com.syvovio.mall.bean.MallOrder;
import com.syvovio.mhome.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 商城订单管理主页
 * 
 * @File: MallOrderActivity.java
 * @Package com.syvovio.mall.activity
 */
public class MallOrderActivity extends BaseActivity implements ViewPager.OnPageChangeListener, View.OnClickListener {

    @ViewInject(id = R.id.title_layt)
    private ActivityHeaderLayout titleLayout;
    @ViewInject(id = R.id.tab_title)
    private PagerSlidingTabStrip mCoinTitle;
    @ViewInject(id = R.id.tab_pager)
    private ViewPager mCoinPager;

    /**
     * Index i holds the fragment for tab i, and status code n lives at index n - 1, so the order
     * of the adds in initTabs must follow the status codes.
     */
    private List<OrderListFragment> tabFragments = new ArrayList<OrderListFragment>();

    private AppManagerApi apiService;
    /**
     * Tracks the fragment of the selected page; it starts at the to-pay tab and is updated in
     * onPageSelected.
     */
    private OrderListFragment currentTab;

    /**
     * Five titles; their count is the pager's page count, which matches the five fragments added
     * in initTabs.
     */
    private final String[] tabTitles = { "待付款", "待发货", "待收货", "已完成", "退款" };

    // 订单状态码
    // 待付款
    private final int payStatusCode = 1;
    // 待发货
    private final int shipStatusCode = 2;
    // 待收货
    private final int receiptStatusCode = 3;
    // 已完成
    private final int doneStatusCode = 4;
    // 退款
    private final int refundStatusCode = 5;

    // 订单页签的index
    // 待付款
    private final int payTabIndex = 0;
    // 待发货
    private final int shipTabIndex = 1;
    // 待收货
    private final int receiptTabIndex = 2;

    public MallOrderActivity() {
        this.apiService = (AppManagerApi) ApiServerProvider.ApiClientFactory.getInstance().getServer(
                ApiServerProvider.ServerType.CHCARE_CHCAREAPPMANAGERAPI_SERVER);
    }

    @Override
    protected void onInit(Bundle savedInstanceState) {
        // The layout is set first because initTabs, which runs right after super.onInit, uses
        // titleLayout from it, and the following lines use the pager and tab strip.
        setContentView(R.layout.coin_activity);
        super.onInit(savedInstanceState);
        initTabs();
        mCoinPager.setAdapter(new OrderPagerAdapter());
        mCoinTitle.setViewPager(mCoinPager);
        // A limit of 5 keeps all five pages created even when they are far from the selected one,
        // so updateOrderTab can change lists in tabs the user is not viewing.
        mCoinPager.setOffscreenPageLimit(5);
        // Page changes reach this activity through the tab strip, which the line above bound to
        // the pager.
        mCoinTitle.setOnPageChangeListener(this);
    }

    /** 初始化TabsFragment的配置 */
    private void initTabs() {
        // 头部
        titleLayout.getmBtnBack().setOnClickListener(this);
        titleLayout.getmBtnRt().setVisibility(View.GONE);
        titleLayout.getmTitleView().setText(R.string.my_ordr_title);
        // Fragment页面
        tabFragments.add(new UnpaidOrderFragment());
        tabFragments.add(new PendingOrderListFragment());
        tabFragments.add(new ToReceiveOrderFragment());
        tabFragments.add(new FinishedOrderListFragment());
        tabFragments.add(new RefundOrderFragment());
        // After a recreation the fragment manager has already restored the tabs; the pager's adapter
        // finds them by this tag, so the list holds them in place of the new ones.
        for (int i = 0; i < tabFragments.size(); i++) {
            Fragment restored = getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.tab_pager + ":" + i);
            if (restored != null) {
                tabFragments.set(i, (OrderListFragment) restored);
            }
        }
        currentTab = tabFragments.get(0);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.header_btnback:
                finish();
                break;
            default:
                break;
        }
    }


    @Override
    public void onPageScrollStateChanged(int state) {
    }


    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }


    @Override
    public void onPageSelected(int index) {
        // The pager position equals the tab's index in tabFragments.
        currentTab = tabFragments.get(index);
    }

    private class OrderPagerAdapter extends FragmentPagerAdapter {

        public OrderPagerAdapter() {
            super(getSupportFragmentManager());
        }


        @Override
        public Fragment getItem(int arg0) {
            // Returns the fragment held in tabFragments, which after a recreation may be the
            // restored instance that initTabs put back in the list.
            return tabFragments.get(arg0);
        }


        @Override
        public CharSequence getPageTitle(int position) {
            // The pager only asks for positions below getCount, which is the title count, so the
            // modulo leaves a position of 0 to 4 unchanged.
            return tabTitles[position % tabTitles.length];
        }


        @Override
        public int getCount() {
            return tabTitles.length;
        }
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            ApiEndpoint apiEndpoint = null;
            boolean isRefundSuccess = false;
            MallOrder order = null;
            int toTab = -1;
            // Unless the result is RESULT_OK with data, these four values keep their defaults
            // (null, false, null, -1), so only the data-based branch of request code 1 can still
            // act.
            if (resultCode == Activity.RESULT_OK && data != null) {
                // 1 订单生命周期方法完结
                apiEndpoint = (ApiEndpoint) data.getSerializableExtra("orderBusiness");
                //退款
                isRefundSuccess = data.getBooleanExtra("refund_success", false);
                // 2 订单对象
                order = (MallOrder) data.getSerializableExtra("order");
                // 3 需刷新的订单类型
                toTab = data.getIntExtra("type", -1);
            }
            //退款信息处理
            if (isRefundSuccess) {
                // After a successful refund, the refund tab is fetched again with count 15, and
                // the returned order replaces its old copy in the tab that the type extra names;
                // for example, type 3 replaces it in the to-receive tab.
                this.loadRefundOrders(-1, -1, 15, -1);
                if (toTab == receiptStatusCode) {
                    this.updateOrderTab(order, receiptStatusCode, 2);
                }
                else if (toTab == shipStatusCode) {
                    this.updateOrderTab(order, shipStatusCode, 2);
                }
                else if (toTab == doneStatusCode) {
                    this.updateOrderTab(order, doneStatusCode, 2);
                }
            }

            // Request codes 1, 4 and 5 are handled here; any other code gets only the refund
            // handling above.
            switch (requestCode) {
                case 1:
                    if (apiEndpoint != null) {
                        // 更新订单列表
                        if (apiEndpoint == ApiEndpoint.CANCEL_ORDER) {
                            // A cancelled order is removed from the to-pay tab and inserted at the
                            // top of the done tab.
                            updateOrderTab(order, payStatusCode, 1);
                            updateOrderTab(order, doneStatusCode, 0);
                        }
                    }
                    if (data != null){
                        // 跳转mall页面
                        if (data.getBooleanExtra("toMall", false)) {
                            // Opens MainActivity with mall_display set and finishes this screen,
                            // skipping the invalid-order and payment checks.
                            Intent it = new Intent(this, MainActivity.class);
                            it.putExtra("mall_display", true);
                            startActivity(it);
                            finish();
                            return;
                        }
                        else{
                            boolean invalidOrder = data.getBooleanExtra("invalid_order", false);
                            int payOrderId = data.getIntExtra("pay_success", -1);
                            if (invalidOrder) {
                                // An invalid order makes the to-pay tab clear and reload its whole
                                // list instead of applying a one-item change.
                                tabFragments.get(payTabIndex).clearAndReload();
                            }
                            //支付成功
                            else if (payOrderId > 0) {
                                // pay_success carries the paid order's id; only an id above 0
                                // starts the detail fetch, and -1 is the default when the extra is
                                // absent.
                                loadOrderDetail(payOrderId);
                            }
                        }
                    }
                    break;
                case 4:
                    // 删除订单时, apiEndpoint不为空
                    if (apiEndpoint != null) {
                        // A deleted order is removed from the done tab only.
                        if (apiEndpoint == ApiEndpoint.DELETE_ORDER) {
                            // 更新订单列表
                            updateOrderTab(order, doneStatusCode, 1);
                        }
                    }
                    break;
                case 5:
                    // Cancelling a refund removes the order from the refund tab and replaces its
                    // copy in the to-receive, to-ship and done tabs; a replacement happens only
                    // where an order with the same id is already listed.
                    if (apiEndpoint != null && apiEndpoint == ApiEndpoint.CANCEL_ORDER_REFUND) {
                        // 1 update refund tab view
                        this.updateOrderTab(order, refundStatusCode, 1);
                        // 2 update wait receipt tab view
                        this.updateOrderTab(order, receiptStatusCode, 2);
                        // 3 update ship tab view
                        this.updateOrderTab(order, shipStatusCode, 2);
                        // 4 update finish tab view
                        this.updateOrderTab(order, doneStatusCode, 2);
                    }
                    break;
                default:
                    break;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 更新订单tabItem
     * 
     * @param order 订单对象
     * @param targetType 目标页签的订单类型
     * @param operationType 更新类型：0 新增到首位，1 移除，2 替换
     * @return void
     */
    public void updateOrderTab(MallOrder order, int targetType, int operationType) {
        try {
            OrderListFragment targetTab = null;
            // Maps the status code to a tab index; for example, targetType 4 (done) selects
            // tabFragments.get(3), the 已完成 tab. Any other code leaves targetTab null, and for
            // operation types 0 to 2 the resulting exception is caught and printed below.
            if (targetType == doneStatusCode) {
                targetTab = tabFragments.get(doneStatusCode - 1);
            }
            else if (targetType == refundStatusCode) {
                targetTab = tabFragments.get(refundStatusCode - 1);
            }
            else if (targetType == payStatusCode) {
                targetTab = tabFragments.get(payStatusCode - 1);
            }
            else if (targetType == shipStatusCode) {
                targetTab = tabFragments.get(shipStatusCode - 1);
            }
            else if (targetType == receiptStatusCode) {
                targetTab = tabFragments.get(receiptStatusCode - 1);
            }
            this.applyOrderChange(targetTab, order, operationType);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 实现当前的更新
     * 
     * @param targetTab 目标页签
     * @param order
     * @param operationType
     * @return void 返回类型
     */
    private void applyOrderChange(OrderListFragment targetTab, MallOrder order, int operationType) {
        // Inserts at the front: the order is appended to grow the list by one, each element is
        // copied one slot toward the end starting from the back, and slot 0 is then overwritten.
        // If getOrderList returns the same list each time, [A, B] becomes [A, B, X], then [A, B,
        // B], then [A, A, B], and finally [X, A, B].
        if (operationType == 0) {
            List<MallOrder> orderList = targetTab.getOrderList();
            targetTab.getOrderList().add(order);
            for (int i = orderList.size() - 1; i > 0; i--) {
                MallOrder temp = orderList.get(i - 1);
                targetTab.getOrderList().set(i, temp);
            }
            targetTab.getOrderList().set(0, order);
            targetTab.getAdapter().notifyDataSetChanged();
        }
        else if (operationType == 1) {
            // Matches by id rather than by object, so a copy of the order from a result or a
            // server reply still finds the listed entry.
            for (MallOrder systemOrder : targetTab.getOrderList()) {
                if (systemOrder.getId() == order.getId()) {
                    // The break right after remove ends the for-each before its iterator is used
                    // again; on a standard list, continuing would throw
                    // ConcurrentModificationException. Only the first match is removed.
                    targetTab.getOrderList().remove(systemOrder);
                    // updateEmptyView is called only here, because removal is the only operation
                    // in this method that can empty a list.
                    targetTab.updateEmptyView();
                    targetTab.getAdapter().notifyDataSetChanged();
                    break;
                }
            }
        }
        else if (operationType == 2) {
            for (MallOrder systemOrder : targetTab.getOrderList()) {
                if (systemOrder.getId() == order.getId()) {
                    // 索引
                    int tempIndex = targetTab.getOrderList().indexOf(systemOrder);
                    // set replaces the matched entry at its current position, so the tab's order
                    // does not change.
                    targetTab.getOrderList().set(tempIndex, order);
                    targetTab.getAdapter().notifyDataSetChanged();
                    break;
                }
            }
        }
    }

    /**
     * 刷新 1 新增订单 进入待发货列表 2 待付款列表减少
     * 
     * @param orderId 订单id
     * @return void 返回类型
     */
    private void loadOrderDetail(final int orderId) {
        // The order id is the only parameter sent.
        Map<String, Object> paramsMap = new HashMap<String, Object>();
        paramsMap.clear();
        paramsMap.put("id", orderId);
        apiService.doMallHttpRequestAsync(ApiEndpoint.QUERY_ORDER_DETAIL, null, paramsMap, new ResponseHandler() {

            @Override
            public Object parseResponse(ResponseBean responseBean, ApiRequest request) {
                return saveResult(responseBean, request);
            }
            @SuppressWarnings("unchecked")
            public String saveResult(final ResponseBean<?> responseBean, ApiRequest request) {
                try {
                    // A null bean, a negative state or null data leaves every tab unchanged.
                    if (responseBean != null && responseBean.getState() >= 0 && responseBean.getData() != null) {
                        // 1. 更新原订单的列表
                        MallOrder order = ((ResponseBean<MallOrder>) responseBean).getData();
                        // Uses the server's copy of the order: it leaves the to-pay tab by id and
                        // is inserted at the top of the to-ship tab.
                        updateOrderTab(order, payStatusCode, 1);
                        // 2. 新增新待发货订单
                        updateOrderTab(order, shipStatusCode, 0);
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }
        });
    }
    
    /**
     * 刷新退款订单列表
     * @return void
     */
    private void loadRefundOrders(final int startIndex, final int endIndex, final int count,
            final int timestamp) {
        // 方法参数
        Map<String, Object> paramsMap = new HashMap<String, Object>();
        // startIndex, endIndex and count go into the query as given; onActivityResult passes -1,
        // -1 and 15.
        paramsMap.put("startIndex", startIndex);
        paramsMap.put("endIndex", endIndex);
        paramsMap.put("count", count);
        paramsMap.put("timestamp", -1);

        apiService.doMallHttpRequestAsync(ApiEndpoint.QUERY_REFUND_ORDERS, null, paramsMap,
                new ResponseHandler() {

                    @Override
                    public Object parseResponse(ResponseBean responseBean, ApiRequest request) {
                        return saveResult(responseBean, request);
                    }
                    @SuppressWarnings("unchecked")
                    public String saveResult(final ResponseBean<?> responseBean,
                            ApiRequest request) {
                        try {
                            if (responseBean != null && responseBean.getState() >= 0
                                    && responseBean.getData() != null) {
                                MallOrder[] newOrders = ((ResponseBean<MallOrder[]>) responseBean)
                                        .getData();
                                // 用新订单代替旧订单
                                OrderListFragment targetTab = tabFragments.get(refundStatusCode - 1);
                                // The refund tab's list is emptied and refilled in server order,
                                // with each order passed to addOrderItem with -1, and the adapter
                                // is notified once after the loop.
                                targetTab.getOrderList().clear();
                                for (int i = 0; i < newOrders.length; i++) {
                                    targetTab.addOrderItem(-1, newOrders[i]);
                                }
                                targetTab.getAdapter().notifyDataSetChanged();
                            }
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                        return null;
                    }
                });
    }
}
