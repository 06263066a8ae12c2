/*
 * Shows a web page screen that, when the launching intent sets addNote, adds a shopping-cart
 * button with a count badge to the title bar. initViews builds the button and badge once.
 * createMessageHandler then copies the cart count from CurrentFamilyCache into the badge, right
 * after the badge is built and again on every onResume. A tap on the cart button opens
 * MallCartActivity, and a tap on the title asks the loaded page's script to scroll to the top.
 */
package com.syvovio.mall.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.syvovio.activity.web.WebViewUrlActivity;
import com.syvovio.common.Logger;
import com.syvovio.common.database.session.UserSession.CurrentFamilyCache;
import com.syvovio.mhome.R;

/**
 * 商城商品列表
 * @File: MallGoodsListActivity.java 
 * @Package com.syvovio.mall.activity
 */
public class MallGoodsListActivity extends WebViewUrlActivity {

    /**
     * Badge drawn over the cart button; it stays null when addNote is false, and
     * createMessageHandler checks for that before using it.
     */
    private TextView cartCountView;
    
    @Override
    protected void onInit(Bundle savedInstanceState) {
        // The layout extra is written before super.onInit, so it is already on the intent when the
        // parent's init runs.
        getIntent().putExtra("layout", R.layout.webview_title_pull);
        super.onInit(savedInstanceState);
    }

    @Override
    protected void initViews() {
        try {
            super.initViews();
            // 商城使用
            if (getIntent().getBooleanExtra("addNote", false)) {
                titleLayout.getmBtnRt().setBackgroundResource(R.drawable.mall_shoppingcart_icon);
                titleLayout.getmBtnRt().setText(R.string.s225);
                titleLayout.getmBtnRt().setVisibility(View.VISIBLE);
                setupRefreshAndJs();
            } else{
                titleLayout.getmBtnRt().setVisibility(View.GONE);
            }
            // The listener is set even when the button is hidden, but a GONE view receives no
            // taps, so onClick only sees this button in cart mode.
            titleLayout.getmBtnRt().setOnClickListener(this);
        }
        catch (Exception e) {
            Logger.logError(this, e.getMessage());
        }
    }

    /**
     * 在标题栏右下角添加购物车商品数量角标
     */
    private void setupRefreshAndJs() {
        final Resources res = getResources();
            // 设置消息提示数字
            cartCountView = new TextView(this);
            cartCountView.setTextColor(res.getColor(R.color.title_back));
            cartCountView.setTextSize(13);
            cartCountView.setGravity(Gravity.CENTER);
            cartCountView.setBackgroundResource(R.drawable.white_circle);
            int fontSize = res.getDimensionPixelSize(R.dimen.cart_goods_num_size);
            // Width and height both come from cart_goods_num_size, so the badge is a square of
            // that size with the white circle as its background.
            LayoutParams tvLayoutParams = new LayoutParams(fontSize, fontSize);
            tvLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            tvLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            tvLayoutParams.rightMargin = res.getDimensionPixelSize(R.dimen.cart_goods_num_rm);
            tvLayoutParams.bottomMargin = res.getDimensionPixelSize(R.dimen.cart_goods_num_bm);
            // The badge is added to titleLayout itself, so the two rules pin it to the title bar's
            // bottom-right corner, offset by the two margins.
            titleLayout.addView(cartCountView, tvLayoutParams);

            createMessageHandler();
    }

    private void createMessageHandler() {
        // 未显示购物车入口时没有角标
        if (cartCountView == null) {
            return;
        }
        int count = CurrentFamilyCache.getCartCount();
        // A count of 0 or less hides the badge; a count of 3 shows the text "3".
        if(count > 0){
            cartCountView.setVisibility(View.VISIBLE);
            cartCountView.setText(String.valueOf(count));
        }else{
            cartCountView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-reads the count each time the screen comes back, for example after the cart screen
        // opened from onClick is closed.
        createMessageHandler();
    }

    @Override
    public void onClick(View v){
        try {
            switch (v.getId()) {

                case R.id.header_btnrt:
                    startActivity(new Intent(this, MallCartActivity.class));
                    break;
                case R.id.header_titletxt:
                    if (webView != null) {
                        // Runs script in the page's own context; the page must define
                        // app.eventHandler for the scrollTop request to have any effect.
                        webView.loadUrl("javascript:app.eventHandler('scrollTop')");
                    }
                    break;
                default:
                    super.onClick(v);
                    break;
            }
        }
        catch (Exception e) {
            Logger.logError(this, e.getMessage());
        }
    }

}
