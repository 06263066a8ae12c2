/*
 * Builds the mall home list. onLoadData requests the product list with type 1 from the mall API,
 * showGoods swaps the result into goodsAdapter, and the bind listener fills each HomeHolder with
 * name, prices and image. Bound holders are collected in holders, so onResume can restart their
 * refresh threads, while the list's recycler listener calls a holder with true once its row is
 * scrapped. A spinner GIF covers loads not started by a pull, and a failure shows noNetLayout,
 * whose retry button calls onLoadData again.
 */
package com.syvovio.mall.activity;

import android.annotation.SuppressLint;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;

import cn.syvovio.chcare.core.webapi.async.ApiRequest;
import cn.syvovio.chcare.core.webapi.async.ApiServerProvider;
import cn.syvovio.chcare.core.webapi.async.AppManagerApi;
import cn.syvovio.chcare.core.webapi.bean.ResponseBean;
import cn.syvovio.chcare.core.webapi.family.ResponseHandler;
import cn.syvovio.chcare.core.webapi.util.ApiEndpoints.ApiEndpoint;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.syvovio.activity.util.BitmapUtils;
import com.syvovio.inject.Page;
import com.syvovio.inject.ViewInject;
import com.syvovio.mall.adapter.GoodsListAdapter;
import com.syvovio.mall.bean.HomeHolder;
import com.syvovio.mall.bean.MallGoodsInfo;
import com.syvovio.mall.prefs.PageConfig;
import com.syvovio.mall.view.GifView;
import com.syvovio.mall.view.LoadScrollView;
import com.syvovio.mall.view.NoNetLayout;
import com.syvovio.mall.view.PullItemLayout;
import com.syvovio.mall.view.PullToRefreshLayout;
import com.syvovio.mall.view.TitleLayout;
import com.syvovio.mhome.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 商城首页
 * 
 * @File: MallHomeActivity.java
 * @Package com.syvovio.mall.activity
 */
@Page(pageId = R.layout.mall_home, pageName = "market_home")
public class MallHomeActivity extends TitleActivity {

    @ViewInject(id = R.id.gif_view)
    private GifView gifView;
    @ViewInject(id = R.id.pull_layout)
    private PullItemLayout pullItemLayout;
    @ViewInject(id = R.id.title_bar, idName = "title_bar")
    private TitleLayout titleLayout;

    @ViewInject(id = R.id.container, idName = "container")
    private LinearLayout container;

    @ViewInject(id = R.id.no_net_layout)
    private NoNetLayout noNetLayout;
    @ViewInject(id = R.id.load_scrollview)
    private LoadScrollView scrollView;

    /**
     * Set to true by markEntityGoods when any bound goods item is an entity item; nothing in this
     * class resets it.
     */
    private boolean hasEntityGoods = false;
    /**
     * Passed to startRefreshThread by onResume and the bind listener; onPause sets it, so rows
     * bound while paused get true.
     */
    private boolean isPaused = false;

    private AppManagerApi apiService;

    private GoodsListAdapter goodsAdapter;
    // 页面holder
    private List<HomeHolder> holders = new ArrayList<HomeHolder>();
    private List<MallGoodsInfo> goodsList = new ArrayList<MallGoodsInfo>();

    /**
     * Set by the pull-to-refresh callback just before it calls onLoadData, so that load skips the
     * GIF; onLoadData clears it again at once.
     */
    private boolean isRefreshing = false;
    private DisplayImageOptions displayOptions = BitmapUtils.buildDisplayOptions(-1, false);

    public MallHomeActivity() {
        // The API client is looked up once per instance and used for every product list request.
        apiService = (AppManagerApi) ApiServerProvider.ApiClientFactory.getInstance()
                .getServer(ApiServerProvider.ServerType.CHCARE_CHCAREAPPMANAGERAPI_SERVER);
    }

    @Override
    protected void onResume() {
        super.onResume();
        isPaused = false;
        for (HomeHolder holder : holders) {
            // Each collected holder is restarted with false, because isPaused was cleared on the
            // line above; the color passed is the selected order tab color.
            holder.startRefreshThread(isPaused, getColorValue(R.color.order_tab_select, "order_tab_select"));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        isPaused = true;
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.load_again:
                onLoadData();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // The list is cleared and nulled before super.onDestroy, so the activity drops its
        // references to every holder it collected.
        holders.clear();
        holders = null;
        super.onDestroy();
    }

    @Override
    public void onNetworkConnected() {
        super.onNetworkConnected();
        // 列表为空时重新加载
        if (goodsAdapter != null && goodsAdapter.getItems().size() == 0) {
            onLoadData();
        }
    }

    @Override
    protected void onSetupViews() {
        // 头部标题
        titleLayout.setTitleText("商城");
        // 无网络
        noNetLayout.setClickListner(this);
        // Retry view height is the screen height minus the status bar and the title bar; for
        // example, 1920 - 60 - 144 = 1716 px, the space under the title.
        noNetLayout.setRootHeight(PageConfig.screenHeight - PageConfig.statusBarHeight
                - this.getDimensionSize(R.dimen.title_bar_height, null));
        // 加载列表
        this.goodsAdapter = new GoodsListAdapter(context, goodsList, HomeHolder.class,
                new GoodsListAdapter.ItemBindListener() {

                    @Override
                    public void onItemBound(int index, Object obj) {
                        HomeHolder holder = (HomeHolder) obj;
                        if (index <= goodsAdapter.getItems().size()) {
                            MallGoodsInfo goods = (MallGoodsInfo) goodsAdapter.getItems().get(index);
                            markEntityGoods(holder, goods);
                            holder.product = goods;
                            holder.name.setText(goods.getName());
                            // Both prices are read from the first stock price entry only,
                            // formatted with the parent's decimalFormat2 behind a "￥ " prefix.
                            holder.price.setText("￥ " + decimalFormat2.format(goods.getStockPriceConfig().get(0).getSellPrice()));
                            holder.originalPrice.setText("￥ " + decimalFormat2.format(goods.getStockPriceConfig().get(0).getOrigiPrice()));
                            ImageLoader.getInstance().displayImage(BitmapUtils.buildFileUrl(goods.getPhoto(), false), holder.icon, displayOptions);
                            // The same holder can be bound many times as rows scroll, so the
                            // contains check keeps each holder in the list once.
                            if (!holders.contains(holder)) {
                                holders.add(holder);
                            }
                            holder.startRefreshThread(isPaused, getColorValue(R.color.order_tab_select, "order_tab_select"));
                        }
                    }
                });

        pullItemLayout.getRefreshLayout().setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // Marks this load as started by a pull, so onLoadData does not show the GIF.
                isRefreshing = true;
                onLoadData();
            }

            @Override
            public void onLoadMore() {
            }
        });
        pullItemLayout.getListView().setPullDown(true);
        // When a row's view moves to the scrap heap, its holder's refresh thread is called with
        // true, the same value bound rows get while the screen is paused.
        pullItemLayout.getListView().setRecyclerListener(new AbsListView.RecyclerListener() {

            @Override
            public void onMovedToScrapHeap(View view) {
                // The cast needs every row view's tag to be a HomeHolder.
                HomeHolder holder = (HomeHolder) view.getTag();
                holder.startRefreshThread(true, getColorValue(R.color.order_tab_select, "order_tab_select"));
            }
        });
        pullItemLayout.getListView().setAdapter(goodsAdapter);
    }

    @Override
    protected synchronized void onLoadData() {
        // The method is synchronized on the activity. The GIF appears only for loads not started
        // by a pull, and the flag is reset so the next retry or reconnect load shows it again.
        if (!isRefreshing) {
            gifView.setVisibility(View.VISIBLE);
            gifView.start();
        }
        isRefreshing = false;
        noNetLayout.setVisibility(View.GONE);

        // 方法参数
        Map<String, Object> paramsMap = new HashMap<String, Object>();
        // type 1 is the only query parameter sent with the product list request.
        paramsMap.put("type", 1);
        apiService.doMallHttpRequestAsync(ApiEndpoint.QUERY_PRODUCT_LIST, null, paramsMap, new ResponseHandler() {

            @Override
            public Object parseResponse(ResponseBean responseBean, ApiRequest request) {
                return saveResult(responseBean, request);
            }
            @SuppressWarnings("unchecked")
            public String saveResult(final ResponseBean<?> responseBean, ApiRequest request) {
                // Null data counts as a failure, and so does any exception thrown while casting or
                // showing the list.
                if (responseBean.getData() != null) {
                    try {
                        // 加载商品列表
                        showGoods((List<MallGoodsInfo>) responseBean.getData());
                        // refreshFinished(0) ends the pull header on success; showLoadError passes
                        // 1 instead.
                        pullItemLayout.getRefreshLayout().refreshFinished(0);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                        showLoadError();
                    }
                } else {
                    showLoadError();
                }
                return null;
            }
        });
    }

    /**
     * 加载商品列表
     * @param goodsList 商品列表
     * @return void 返回类型
     * @throws Exception
     */
    @SuppressLint("NewApi")
    private void showGoods(final List<MallGoodsInfo> goodsList) throws Exception {
        gifView.setVisibility(View.GONE);
        gifView.stop();
        // Removes any views left in container, then replaces every adapter item with the new list
        // instead of appending, so a refresh does not duplicate goods.
        container.removeAllViews();
        this.goodsAdapter.clear();
        this.goodsAdapter.getItems().addAll(goodsList);
        goodsAdapter.notifyDataSetChanged();
    }

    /**
     * 加载失败时结束加载动画与下拉刷新，并显示重新加载视图
     */
    private void showLoadError() {
        gifView.setVisibility(View.GONE);
        gifView.stop();
        noNetLayout.setVisibility(View.VISIBLE);
        try {
            // Wrapped on its own, so an exception while closing the pull header is only printed
            // and does not escape into the response handler.
            pullItemLayout.getRefreshLayout().refreshFinished(1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 检查是否有实体商品
     */
    @SuppressLint("NewApi")
    private void markEntityGoods(HomeHolder holder, final MallGoodsInfo goods) {
        // Only ever sets the flag, so a non-entity item leaves an earlier true in place.
        if (goods.isIsEntity()) {
            hasEntityGoods = true;
        }
    }
}
