/*
 * Shows one mall product: it reads the product id from the launching intent, loads a local HTML
 * detail page into a WebView, and asks the mall API for the product's data. The data that comes
 * back is kept in goodsInfo, and it drives the bottom bar of collect, share, cart, buy and
 * group-buy buttons. The page's script talks back through a JS bridge. That bridge supplies the
 * option the user picked and posts handler messages that end a pull-to-refresh. A cart-count badge
 * on the header mirrors a count cached in the user session. The count is raised locally after each
 * successful add-to-cart and re-read on every resume.
 */
package com.syvovio.mall.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import cn.syvovio.chcare.core.webapi.async.ApiRequest;
import cn.syvovio.chcare.core.webapi.async.AppManagerApi;
import cn.syvovio.chcare.core.webapi.async.ApiServerProvider.ApiClientFactory;
import cn.syvovio.chcare.core.webapi.async.ApiServerProvider.ServerType;
import cn.syvovio.chcare.core.webapi.bean.ResponseBean;
import cn.syvovio.chcare.core.webapi.family.ResponseHandler;
import cn.syvovio.chcare.core.webapi.util.ApiEndpoints.ApiEndpoint;

import com.syvovio.activity.BaseActivity;
import com.syvovio.activity.liferange.LifeRangeJsBridge;
import com.syvovio.activity.util.ToastUtil;
import com.syvovio.activity.web.WebViewUrlActivity;
import com.syvovio.activity.widget.ActivityHeaderLayout;
import com.syvovio.activity.widget.ShareHelper;
import com.syvovio.mall.view.PullToRefreshLayout;
import com.syvovio.mall.view.PullToRefreshLayout.OnRefreshListener;
import com.syvovio.common.Logger;
import com.syvovio.common.database.session.UserSession;
import com.syvovio.network.NetworkUtil.RequestCallback;
import com.syvovio.inject.ViewInject;
import com.syvovio.mall.bean.MallBuyOption;
import com.syvovio.mall.bean.MallGoodSimple;
import com.syvovio.mall.bean.MallGoodsInfo;
import com.syvovio.mall.bean.MallOpContent;
import com.syvovio.mhome.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 商品详情
 */
public class MallProductDetailActivity extends BaseActivity implements OnClickListener, OnRefreshListener {

    /**
     * Mall API client, taken from the shared factory in the constructor, so it is ready before
     * onInit issues the first request.
     */
    private AppManagerApi webApi;
    private PullToRefreshLayout refreshLayout;

    @ViewInject(id = R.id.title_layt)
    private ActivityHeaderLayout titleLayout;
    @ViewInject(id = R.id.textOriginalPriceValue)
    private TextView textOriginalPriceValue;
    @ViewInject(id = R.id.textPriceValue)
    private TextView textPriceValue;
    @ViewInject(id = R.id.layout)
    private RelativeLayout mLayout;

    @ViewInject(id = R.id.lay_wb)
    private LinearLayout layoutWeb;
    @ViewInject(id = R.id.collect_view)
    private ImageView collentImageView;
    @ViewInject(id = R.id.share_view)
    private ImageView shareImageView;
    @ViewInject(id = R.id.bottom_layout)
    private LinearLayout mBottomLayout;

    private ShareHelper shareWidget;

    private LifeRangeJsBridge jsBridge;

    @ViewInject(id = R.id.no_canbuy)
    private Button cannotToBuy;
    @ViewInject(id = R.id.textPutIntoShopcar)
    private Button addToShopCar;
    @ViewInject(id = R.id.textProdToBuy)
    private Button nowToBuy;
    @ViewInject(id = R.id.textTuanToBuy)
    private Button tuanToBuy;

    private WebView webView;

    /**
     * Stays -1 when the intent has no "id" extra, and loadProductDetail then sends no request.
     */
    private int productId;// 商品 id
    /**
     * Null until the first successful detail response. Share, buy, collect-icon state and the
     * bottom bar all depend on it, so it is never cleared afterwards.
     */
    private MallGoodsInfo goodsInfo;

    /**
     * Local asset page; setupWebView appends the product id as a fragment, so it must run only
     * once per activity.
     */
    private String detailUrl = "file:///android_asset/Mall/goodsdetail.html";
    /**
     * Public page address used as the share link; the goods ID is appended directly after the
     * trailing "id=".
     */
    private String shareUrlBase = "http://mall.example/mall/goodsdetail.html?mhomechannel=0&id=";

    /**
     * Badge built in code and laid over the header's right corner; it is null until initCartBadge
     * runs.
     */
    private TextView cartBadge;

    public MallProductDetailActivity() {
        this.webApi = (AppManagerApi) ApiClientFactory.getInstance().getServer(ServerType.CHCARE_CHCAREAPPMANAGERAPI_SERVER);
        productId = -1;
    }

    @Override
    protected void onInit(Bundle paramBundle) {
        super.onInit(paramBundle);
        // Read before setupWebView and loadProductDetail, because both use productId.
        productId = getIntent().getIntExtra("id", -1);
        initViews();
        setupWebView();
        loadProductDetail();
    }

    private void initViews() {
        // goodsInfo is still null here, so this call only hides the bottom bar until the detail
        // response arrives.
        updateBottomBar();
        initCartBadge();

        // 标题栏
        titleLayout.getmBtnBack().setOnClickListener(this);
        titleLayout.setRightButtonClicklistener(this);
        titleLayout.getmTitleView().setText("商品详情");

        // 按钮
        addToShopCar.setOnClickListener(this);
        nowToBuy.setOnClickListener(this);
        tuanToBuy.setOnClickListener(this);
        collentImageView.setOnClickListener(this);
        shareImageView.setOnClickListener(this);

        shareWidget = new ShareHelper(this);
        // WebView
        LinearLayout webViewContainer = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.webview_title_pull, layoutWeb);
        // The inflated layout has its own header; it is hidden because the activity's titleLayout
        // already shows one.
        webViewContainer.findViewById(R.id.title_layt).setVisibility(View.GONE);

        refreshLayout = (PullToRefreshLayout) webViewContainer.findViewById(R.id.refresh_view);
        webView = (WebView) refreshLayout.findViewById(R.id.wb);

        refreshLayout.setOnRefreshListener(this);
    }

    private void initCartBadge() {
        Resources resources = getResources();
        cartBadge = new TextView(this);
        cartBadge.setTextColor(resources.getColor(R.color.title_back));
        cartBadge.setTextSize(13);
        cartBadge.setGravity(Gravity.CENTER);
        cartBadge.setBackgroundResource(R.drawable.white_circle);
        int cartSize = resources.getDimensionPixelSize(R.dimen.cart_goods_num_size);
        LayoutParams lp = new LayoutParams(cartSize, cartSize);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lp.rightMargin = resources.getDimensionPixelSize(R.dimen.cart_goods_num_rm);
        lp.bottomMargin = resources.getDimensionPixelSize(R.dimen.cart_goods_num_bm);
        // Added to titleLayout itself, so the badge's bottom-right alignment is relative to the
        // whole header bar.
        titleLayout.addView(cartBadge, lp);

        // Badge text and visibility depend only on the cached count. For example, 3 shows "3", and
        // 0 or a negative count hides the badge.
        refreshCartBadge();
    }

    private void refreshCartBadge() {
        // The session cache is the only source for the count. addToCart increments it and onResume
        // re-reads it, so changes made on the cart screen show up on return.
        int cartNums = UserSession.CurrentFamilyCache.getCartCount();
        if (cartNums > 0) {
            cartBadge.setVisibility(View.VISIBLE);
            cartBadge.setText(String.valueOf(cartNums));
        } else {
            cartBadge.setVisibility(View.GONE);
        }
    }

    /**
     * 更新底部按钮栏
     */
    private void updateBottomBar() {
        if (goodsInfo == null) {
            mBottomLayout.setVisibility(View.GONE);
        } else {
            mBottomLayout.setVisibility(View.VISIBLE);
            // 根据服务器返回更新收藏图标状态
            collentImageView.getDrawable().setLevel(goodsInfo.isIsFavor() ? 1 : 0);
            //更新按钮状态
            String disableStr = "";
            // Stock takes priority over buyability. Stock 0 with buyable false yields the sold-out
            // label, not the wait label.
            if (goodsInfo.getTotalStock() <= 0) {
                disableStr = "已售罄";
            } else if (!goodsInfo.isBuyAble()) {
                disableStr = "请等待";
            }
            // 判断是否是团购商品
            if (goodsInfo.isIsTuan()) {
                addToShopCar.setVisibility(View.GONE);
                nowToBuy.setVisibility(View.GONE);
                tuanToBuy.setVisibility(View.VISIBLE);
            } else {
                tuanToBuy.setVisibility(View.GONE);
                nowToBuy.setVisibility(View.VISIBLE);
                // 判断是否有实体
                addToShopCar.setVisibility(goodsInfo.isIsEntity() ? View.VISIBLE : View.GONE);
                if (goodsInfo.getTotalStock() == 0 || !goodsInfo.isBuyAble()) {
                    if (goodsInfo.getTotalStock() <= 0) {
                        disableStr = "已售罄";
                    } else {
                        disableStr = "请等待";
                    }
                    nowToBuy.setEnabled(false);
                    nowToBuy.setTextColor(getResources().getColor(R.color.whites));
                }
            }
            // Any label greys out and disables all three purchase buttons together and reveals the
            // non-clickable status button carrying the label text.
            if (disableStr.length() > 0) {
                cannotToBuy.setVisibility(View.VISIBLE);
                cannotToBuy.setText(disableStr);
                tuanToBuy.setEnabled(false);
                nowToBuy.setEnabled(false);
                addToShopCar.setEnabled(false);
                tuanToBuy.setBackgroundResource(R.color.clr_808080);
                nowToBuy.setBackgroundResource(R.color.clr_808080);
                addToShopCar.setBackgroundResource(R.color.clr_808080);
            }
            // 标题栏-购物车按钮
            titleLayout.getmBtnRt().setBackgroundResource(R.drawable.mall_shoppingcart_icon);
            titleLayout.getmBtnRt().setText(R.string.s225);
            titleLayout.getmBtnRt().setVisibility(View.VISIBLE);
            titleLayout.getmBtnRt().setOnClickListener(this);
        }
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void setupWebView() {
        try {
            // With productId 42 the page becomes ".../goodsdetail.html#ID=42", and the page script
            // reads the id from the fragment.
            detailUrl += "#ID=" + productId;
            // The bridge receives the handler so page script can post a message whose arg1 ends
            // the pull-to-refresh animation.
            jsBridge = new LifeRangeJsBridge(this, webView, handler);
            WebViewClient webViewClient = new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    Intent intent = new Intent(MallProductDetailActivity.this, WebViewUrlActivity.class);
                    intent.putExtra("url", url);
                    startActivity(intent);
                    return true;
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    // 加载错误
                    ToastUtil.show(R.string.err_net_connected);
                    // Dismisses the loading dialog that loadProductDetail showed, so it does not
                    // stay up after a failed page load.
                    dismissLoadingDialog();
                    try {
                        webView.stopLoading();
                        webView.clearView();
                    } catch (Exception e) {
                    }
                    // Steps back to the previous page if there is one; on the first load there is
                    // none and the cleared view stays.
                    if (webView.canGoBack()) {
                        // 回退页面
                        webView.goBack();
                    }
                }
            };
            webView.setWebViewClient(webViewClient);
            webView.getSettings().setJavaScriptEnabled(true);
            // Page script reaches the bridge under the name "BBSInterface", so renaming it means
            // changing the HTML page too.
            webView.addJavascriptInterface(jsBridge, "BBSInterface");
            webView.setOnKeyListener(new OnKeyListener() {
                @Override
                public boolean onKey(View param1View, int keyCode, KeyEvent event) {
                    // A back-key press inside the page closes the activity rather than stepping
                    // back through WebView history.
                    if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
                        finish();
                    }
                    // Returning true for every key consumes all key events delivered to the
                    // WebView, not only the back key.
                    return true;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                // arg1 0 or 1 is handed to finishRefresh as the refresh result; any other value is
                // ignored.
                switch (msg.arg1) {
                    case 0:
                        finishRefresh(0);
                        break;
                    case 1:
                        finishRefresh(1);
                        break;
                    default:
                        break;
                }
            } catch (Exception ignored) {
            }
        }
    };

    /**
     * 加载商品详情
     */
    private void loadProductDetail() {
        // Runs only until the first success. Later calls from onRefresh, network changes or reload
        // are no-ops once goodsInfo is set.
        if (goodsInfo == null && productId > 0) {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("id", productId);
            ResponseHandler<String> rh = new ResponseHandler() {
                @Override
                public Object parseResponse(ResponseBean responseBean, ApiRequest arg1) {
                    return saveResult(responseBean, arg1);
                }

                public String saveResult(ResponseBean<?> responseBean, ApiRequest arg1) {
                    // On success the page is loaded only now, after goodsInfo exists, so the
                    // bottom bar and the page appear together.
                    if (responseBean.getState() >= 0) {
                        goodsInfo = (MallGoodsInfo) responseBean.getData();
                        webView.loadUrl(detailUrl);
                        updateBottomBar();
                    } else if (responseBean.getState() < -100) {
                        handleLoadError();
                    }
                    dismissLoadingDialog();
                    return null;
                }
            };
            // The default error toast is turned off; failures are handled through handleLoadError
            // or silently.
            rh.setShowErrorToast(false);
            showLoadingDialog();
            webApi.doMallHttpRequestAsync(ApiEndpoint.QUERY_PRODUCT_DETAIL, null, params, rh);
        }
    }

    /**
     * 收藏/取消收藏
     */
    private void toggleCollect() {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("id", productId);
        // 收藏删除区分
        if (collentImageView.getDrawable().getLevel() == 0) {
            webApi.doMallHttpRequestAsync(ApiEndpoint.COLLECT_ADD, null, params, new ResponseHandler() {
                @Override
                public Object parseResponse(ResponseBean responseBean, ApiRequest arg1) {
                    return saveResult(responseBean, arg1);
                }

                public String saveResult(ResponseBean<?> responseBean, ApiRequest apiRequest) {
                    if (responseBean.getState() >= 0) {
                        // The icon flips only after the server confirms; a failed call leaves the
                        // level, and so the next action, unchanged.
                        collentImageView.getDrawable().setLevel(1);
                        ToastUtil.show(R.string.ok_collect_suc);
                    }
                    return null;
                }
            });
        } else {
            webApi.doMallHttpRequestAsync(ApiEndpoint.COLLECT_DELETE, null, params, new ResponseHandler() {
                @Override
                public Object parseResponse(ResponseBean responseBean, ApiRequest arg1) {
                    return saveResult(responseBean, arg1);
                }

                public String saveResult(ResponseBean<?> responseBean, ApiRequest apiRequest) {
                    if (responseBean.getState() >= 0) {
                        collentImageView.getDrawable().setLevel(0);
                        ToastUtil.show(R.string.ok_cancel);
                    }
                    return null;
                }
            });
        }
    }

    /**
     * 分享
     */
    private void share() {
        MallGoodsInfo goods = this.goodsInfo;
        if (goods != null) {
            String title = goods.getName();
            shareWidget.setTitle(title);
            shareWidget.setShareText(goods.getBrief());
            String imageLocalPaths = goods.getPhoto();
            if (imageLocalPaths != null && imageLocalPaths.trim().length() > 0) {
                // Photos are a "|"-separated list. For example, "a.jpg|b.jpg" gives two entries,
                // each converted by toShareUrl, and null results are dropped.
                String[] lpArr = imageLocalPaths.split("\\|");
                if (lpArr != null && lpArr.length != 0) {
                    ArrayList<String> list = new ArrayList<String>(lpArr.length);
                    for (String lp : lpArr) {
                        lp = shareWidget.toShareUrl(lp);
                        if (lp != null) list.add(lp);
                    }
                    shareWidget.setImagePaths(list);
                }
            }
            // Uses the ID from the server data, not productId from the intent.
            shareWidget.setAppUrl(shareUrlBase + goods.getID());
            shareWidget.setUseWebpage(true);
            shareWidget.showPopup();
        }
    }

    /**
     * 加入购物车
     */
    private void addToCart() {
        // The bridge holds the option chosen in the page. A purchase ID of 0 or less means nothing
        // was selected yet.
        MallOpContent mcc = jsBridge.getMallOpContent();
        if (mcc.getPurchaseID() > 0) {
            webApi.doMallHttpRequestAsync(ApiEndpoint.OPERATE_SHOPPNG_CAR, new MallOpContent[]{mcc}, null,
                    new ResponseHandler() {
                        @Override
                        public Object parseResponse(ResponseBean responseBean, ApiRequest arg1) {
                            return saveResult(responseBean, arg1);
                        }

                        public String saveResult(ResponseBean<?> responseBean, ApiRequest apiRequest) {
                            if (responseBean.getState() < 0) {
                                // State -25 is the one error reported as the buy-limit message,
                                // filled in with goodsInfo's limit.
                                if (responseBean.getState() == -25) {
                                    ToastUtil.show(getString(R.string.mall_good_buy_limit2, goodsInfo.getBuyLimit()));
                                } else {
                                    ToastUtil.show("加入购物车失败!");
                                }
                            } else {
                                ToastUtil.show("加入购物车成功!");
                                int cartNums = UserSession.CurrentFamilyCache.getCartCount();
                                // The count is bumped locally by one instead of being re-fetched,
                                // which keeps the badge in step without another request.
                                UserSession.CurrentFamilyCache.setCartCount(++cartNums);
                                refreshCartBadge();
                            }
                            return null;
                        }
                    });
        } else {
            ToastUtil.show("请选择商品属性!");
        }
    }

    /**
     * 立即购买
     */
    private void buyNow() {
        MallOpContent mcc = jsBridge.getMallOpContent();
        if (mcc.getPurchaseID() > 0) {
            MallGoodSimple mgs = new MallGoodSimple();
            // Copies only the fields the pay screen needs from goodsInfo, so goodsInfo must
            // already be loaded.
            mgs.setID(goodsInfo.getID());
            mgs.setName(goodsInfo.getName());
            mgs.setPhoto(goodsInfo.getPhoto());
            mgs.setIsEntity(goodsInfo.isIsEntity());
            mgs.setBuyLimit(goodsInfo.getBuyLimit());
            // Matches the page's selected purchase ID against the server's stock and price options
            // to get the exact variant.
            for (MallBuyOption o : goodsInfo.getStockPriceConfig()) {
                if (o.getPurchaseID() == mcc.getPurchaseID()) {
                    mgs.setPurchase(o);
                    break;
                }
            }
            // If the selected ID is in none of the options, the method returns without any
            // message.
            if (mgs.getPurchase() == null) return;
            Intent intent = new Intent(this, MallPayNowActivity.class);
            intent.putExtra("goods", mgs);
            intent.putExtra("shopID", mcc.getShopId());
            startActivity(intent);
        } else {
            ToastUtil.show("请选择商品属性!");
        }
    }

    /**
     * 检查购买数量并购买
     */
    private void checkBuyLimitAndBuy() {
        Map<String, Object> params = new HashMap<String, Object>();
        // Uses goodsInfo's ID, so this also requires the detail response to have arrived.
        params.put("id", goodsInfo.getID());
        webApi.doMallHttpRequestAsync(ApiEndpoint.QUERY_BUY_LIMIT, null, params, new ResponseHandler() {
            @Override
            public Object parseResponse(ResponseBean responseBean, ApiRequest arg1) {
                return saveResult(responseBean, arg1);
            }

            public String saveResult(ResponseBean<?> responseBean, ApiRequest apiRequest) {
                if (responseBean != null && responseBean.getState() >= 0) {
                    // Null data, or a positive count such as 2, lets the purchase go ahead; 0 or
                    // less shows the buy-limit message.
                    if (responseBean.getData() == null) {
                        buyNow();
                    } else {
                        if ((Integer) responseBean.getData() > 0) {
                            buyNow();
                        } else {
                            ToastUtil.show(getString(R.string.mall_good_buy_limit2, goodsInfo.getBuyLimit()));
                        }
                    }
                } else if (goodsInfo.getBuyLimit() != Integer.MAX_VALUE) {
                    ToastUtil.show(getString(R.string.mall_good_buy_limit2, goodsInfo.getBuyLimit()));
                } else {
                    ToastUtil.show(getString(R.string.mall_good_buy_limit3));
                }
                return null;
            }
        });
    }

    //region :监听器----
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.header_btnback:// 返回
                finish();
                break;
            case R.id.header_btnrt:// 购物车
                startActivity(new Intent(this, MallCartActivity.class));
                break;
            case R.id.load_again:// 重新加载
                loadProductDetail();
                break;

            case R.id.share_view:// 分享
                share();
                break;
            case R.id.collect_view:// 收藏
                toggleCollect();
                break;

            case R.id.textPutIntoShopcar:// 加入购物车
                addToCart();
                break;
            case R.id.textProdToBuy:// 立即购买
                // Plain buy-now skips the server limit check that the group-buy button performs
                // first.
                buyNow();
                break;
            case R.id.textTuanToBuy:// 立即团购
                checkBuyLimitAndBuy();
                break;
            default:
                break;
        }
    }

    /**
     * 显示底部栏并重新加载
     */
    @Override
    public void onNetworkChanged(RequestCallback paramRequestCallback) {
        // Shows the bottom bar before reloading, but only once goodsInfo is loaded.
        if (goodsInfo != null) mBottomLayout.setVisibility(View.VISIBLE);
        loadProductDetail();
    }

    /**
     * 隐藏底部栏
     */
    @Override
    public void handleLoadError() {
        try {
            mBottomLayout.setVisibility(View.GONE);
        } catch (Exception e) {
            Logger.logError(this, e);
        }
    }

    /**
     * 刷新
     */
    @Override
    public void onRefresh() {
        // Fetches data only if it is still missing; the page itself is refreshed below either way.
        loadProductDetail();
        if (goodsInfo == null) {
            // Without data the page is loaded in full, otherwise page script is asked to refresh
            // itself in place, and the bridge's handler message then ends the pull animation.
            webView.loadUrl(detailUrl);
        } else {
            webView.loadUrl("javascript:app.eventHandler('refreshAfterRefresh')");
        }
    }

    @Override
    public void onLoadMore() {
    }

    /**
     * 完成刷新
     */
    private void finishRefresh(int paramInt) throws Exception {
        if (paramInt == 0) {
            // 0 and any non-zero value map to the two results refreshFinished takes, 0 and 1.
            refreshLayout.refreshFinished(0);
        } else {
            refreshLayout.refreshFinished(1);
        }
    }
    //endregion

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets the share helper handle its pending share state before the activity state is saved.
        if (shareWidget != null) shareWidget.handleWeiboIntent();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The share helper reads share results that come back through a new intent to this
        // activity.
        if (shareWidget != null) shareWidget.handleWeiboResponse(intent);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (webView != null) {
            webView.onPause();
            // pauseTimers is process-wide, pausing script timers of every WebView in the app until
            // resumeTimers runs in onResume.
            webView.pauseTimers();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-reads the cached count, since the cart screen opened from the header may have changed
        // it.
        refreshCartBadge();
        if (webView != null) {
            webView.onResume();
            webView.resumeTimers();
        }
        // Every return to the screen refreshes the page, which also retries the detail request if
        // it has not yet succeeded.
        onRefresh();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The WebView is detached from the layout before destroy, so it is no longer in the view
        // tree when destroyed.
        refreshLayout.removeView(webView);
        webView.removeAllViews();
        webView.destroy();
        if (shareWidget != null) shareWidget.releaseResources();
    }
}
