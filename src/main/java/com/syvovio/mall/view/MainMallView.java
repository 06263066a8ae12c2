/*
 * Hosts the mall goods list, a bundled HTML page shown in a WebView inside a pull-to-refresh
 * layout, under a header with a cart button and a count badge. The host activity must call
 * attachActivity first; it stores the activity, wires the header, creates the badge and registers
 * the refresh listener. The first onResume then sets up the WebView and loads the page, and later
 * calls only refresh the badge and resume the WebView. The page's JavaScript bridge posts refresh
 * results to messageHandler, which passes them to onRefreshResult to end the pull-to-refresh
 * animation.
 */
package com.syvovio.mall.view;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvovio.activity.DataLoadingActivity;
import com.syvovio.activity.liferange.LifeRangeJsBridge;
import com.syvovio.activity.util.ToastUtil;
import com.syvovio.activity.widget.ActivityHeaderLayout;
import com.syvovio.common.Logger;
import com.syvovio.mall.activity.MallCartActivity;
import com.syvovio.mall.activity.MallGoodsListActivity;
import com.syvovio.mhome.R;

public class MainMallView extends LinearLayout {

    private TextView cartBadge;

    private Context context;

    private WebView webView;

    private ActivityHeaderLayout headerLayout;

    private PullToRefreshLayout refreshLayout;

    /**
     * Set only after loadUrl returns without throwing, so a failed setup leaves it false and the
     * next onResume tries again.
     */
    private boolean webInitialized ;

    /**
     * Once set by onPageFinished it stays true, so every later pull-to-refresh goes through the
     * page's JavaScript handler rather than a reload.
     */
    private boolean  pageFinished = false;

    /**
     * Null until attachActivity runs; the badge, the cart button and the JS bridge all need it.
     */
    private DataLoadingActivity activity;

    private String  goodsListUrl = "file:///android_asset/Mall/goodlist.html";

    private RefreshListener refreshListener = new RefreshListener();

    // 消息队列
    private Handler messageHandler = new Handler() {

        // arg1 carries the refresh result, 0 for success and 1 for failure; exceptions are logged
        // so none escape the handler.
        public void handleMessage(Message msg) {
            try {
                onRefreshResult(msg.arg1);
            } catch (Exception e) {
                Logger.logError(this, e.getMessage());
            }
        }
    };


    public MainMallView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Attaching to this view is what lets initViews find the header, refresh layout and
        // WebView with findViewById.
        LayoutInflater.from(context).inflate(R.layout.webview_title_pull, this, true);
        this.context = context;
    }


    private void initViews() {

        headerLayout = (ActivityHeaderLayout) findViewById(R.id.title_layt);
        // INVISIBLE rather than GONE, so the back button still takes its space in the header.
        headerLayout.getmBtnBack().setVisibility(View.INVISIBLE);
        headerLayout.getmTitleView().setText("\u5546\u57ce");

        refreshLayout = (PullToRefreshLayout) findViewById(R.id.refresh_view);

        webView = (WebView) refreshLayout.findViewById(R.id.wb);

        headerLayout.getmBtnRt().setBackgroundResource(R.drawable.mall_shoppingcart_icon);
        headerLayout.getmBtnRt().setText(R.string.s225);
        headerLayout.getmBtnRt().setVisibility(View.VISIBLE);
        headerLayout.getmBtnRt().setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.startActivity(new Intent(activity, MallCartActivity.class));
            }
        });

        // 初始化小红点
        initCartBadge();
    }


    private void initCartBadge() {

        Resources resources = getResources();
        // Built with the activity as context, which works because this runs only from initViews
        // after attachActivity has stored it.
        cartBadge = new TextView(activity);
        cartBadge.setTextColor(resources.getColor(R.color.title_back));

        cartBadge.setTextSize(13);
        cartBadge.setGravity(Gravity.CENTER);
        cartBadge.setBackgroundResource(R.drawable.white_circle);
        int cartGoodsNumSize = resources.getDimensionPixelSize(R.dimen.cart_goods_num_size);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(cartGoodsNumSize, cartGoodsNumSize);

        // Pins the badge to the header's bottom-right corner, offset by the two margin dimensions.
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.rightMargin = resources.getDimensionPixelSize(R.dimen.cart_goods_num_rm);
        params.bottomMargin = resources.getDimensionPixelSize(R.dimen.cart_goods_num_bm);

        headerLayout.addView(cartBadge, params);

        updateCartBadge();
    }


    private void updateCartBadge() {
        // For example, a cached count of 3 shows "3", while 0 or less hides the badge with GONE.
        int goodCount = com.syvovio.common.database.session.UserSession.CurrentFamilyCache.getCartCount();
        if (goodCount > 0) {
            cartBadge.setVisibility(VISIBLE);
            cartBadge.setText(String.valueOf(goodCount));
        } else {
            cartBadge.setVisibility(GONE);
        }
    }

    // 将宿主Activity引用传给该view，仅首次调用时初始化
    public void attachActivity(DataLoadingActivity activity) {
        // Later calls, even with another activity, are ignored, which keeps the listener and badge
        // from being added twice.
        if (null == this.activity) {
            this.activity = activity;
            initViews();
            //监听下拉刷新
            refreshLayout.setOnRefreshListener(refreshListener);
        }
    }

    @SuppressLint({ "SetJavaScriptEnabled",
            "AddJavascriptInterface" })
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void loadWebView(WebView w) {
        if (!webInitialized) {
            try {
                // Handing the bridge messageHandler is how refresh results from the page reach
                // onRefreshResult.
                LifeRangeJsBridge liferangeInterface = new LifeRangeJsBridge(activity, w, messageHandler);
                liferangeInterface.setSkipViewClass(MallGoodsListActivity.class);
                w.setWebViewClient(new WebViewClient() {

                    @Override
                    public void onReceivedError(WebView view, int errorCode, String description,
                            String failingUrl) {
                        // On a load error the page is stopped and cleared; pageFinished is left
                        // unchanged.
                        ToastUtil.show(R.string.err_net_connected);
                        try {
                            view.stopLoading();
                            view.clearView();
                        } catch (Exception e) {
                            Logger.logError(this, e.getMessage());
                        }
                    }

                    @Override
                    public void onPageFinished(WebView view, String url) {

                        pageFinished = true;
                        super.onPageFinished(view, url);
                    }

                });

                w.setOverScrollMode(WebView.OVER_SCROLL_NEVER);
                w.getSettings().setJavaScriptEnabled(true);
                // The page's scripts reach the bridge under the name BBSInterface.
                w.addJavascriptInterface(liferangeInterface, "BBSInterface");
                w.loadUrl(goodsListUrl);
                webInitialized = true;
            } catch (Exception e) {
                Logger.logError(this, e.getMessage());
            }
        }
    }

    //收到刷新结果消息
    public void onRefreshResult(int result) throws Exception {
        // Only 0 and 1 end the refresh; any other value leaves the refresh layout as it is.
        if(result == 0){
            //刷新后加载成功
            refreshLayout.refreshFinished(0);
        } else if(result ==1){
            //刷新后加载失败
            refreshLayout.refreshFinished(1);
        }
    }



    public void onPause() {
        if (null != webView) {
            webView.onPause();
            webView.pauseTimers();
        }
    }


    /**
     * The badge is refreshed first on every resume; loadWebView does nothing once setup has
     * succeeded.
     */
    public void onResume() {
        updateCartBadge();
        if (null != webView) {
            loadWebView(webView);
            webView.onResume();
            webView.resumeTimers();
        }
    }


    public void releaseMemory() {
        // freeMemory is called only on API level 18 and below.
        if (null != webView && android.os.Build.VERSION.SDK_INT <= 18) {
            webView.freeMemory();
        }
    }


    /**
     * Needs attachActivity to have run, since refreshLayout is assigned only in initViews.
     */
    public void onDestroy(){
        refreshLayout.removeAllViews();
        webView.removeAllViews();
        webView.destroy();
    }

    public class RefreshListener implements PullToRefreshLayout.OnRefreshListener {

        @Override
        public void onRefresh() {

            // With no network, the toast appears and the refresh ends with the failure state 1, so
            // the spinner stops.
            if (com.syvovio.network.NetworkUtil.isAvailable(context)) {
                if (pageFinished) {
                    // A loaded page gets a JavaScript event to refresh its own data and report
                    // back through the bridge; otherwise the whole page is reloaded.
                    webView.loadUrl("javascript:app.eventHandler('refreshAfterRefresh')");
                } else {
                    webView.reload();
                }
            } else {
                try {
                    ToastUtil.show(R.string.err_net_connected);
                    refreshLayout.refreshFinished(1);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }

        /**
         * Loading more is not supported here, so this does nothing.
         */
        @Override
        public void onLoadMore() {

        }
    }
}
