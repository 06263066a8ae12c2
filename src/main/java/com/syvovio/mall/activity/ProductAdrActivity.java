/*
 * Shows one image for a product, loaded through imageLoader from a file URL that BitmapUtils
 * builds from the product id passed under the "adr_icon" param.
 */
package com.syvovio.mall.activity;

import android.widget.ImageView;

import cn.syvovio.chcare.core.webapi.util.ApiConfig;

import com.syvovio.activity.util.BitmapUtils;
import com.syvovio.inject.Page;
import com.syvovio.inject.ViewInject;
import com.syvovio.mall.view.TitleLayout;
import com.syvovio.mhome.R;

import java.util.HashMap;
import java.util.Map;

/**
 * 商品详情地址页面
 */
@Page(pageId = R.layout.mall_product_adr_activity)
public class ProductAdrActivity extends TitleActivity{
    @ViewInject(id = R.id.title_bar)
    private TitleLayout titleLayout;
    @ViewInject(id = R.id.adr_icon)
    private ImageView mapView;
    private String productId;

    @Override
    protected void onSetupViews() {
        titleLayout.setTitleResource(R.string.product_address, "product_address");
        setTitleLayout(titleLayout);
        titleLayout.setLeftBackground(R.drawable.mall_back, "market_back");
        productId = getStringParam("adr_icon");
        // Without the param the fixed id "3" is used, so a URL can still be built.
        if(productId==null){
            productId = "3";
        }
    }

    @Override
    protected void onLoadData() {
        Map<String,String> host = new HashMap<>();
        host.put("pid",productId);
        host.put("key", ApiConfig.getAccessToken());
        // The URL is built from productId alone, and mall_load_home is the drawable handed to
        // BitmapUtils.buildDisplayOptions.
        imageLoader.displayImage(BitmapUtils.buildFileUrl(productId, false), mapView,
                BitmapUtils.buildDisplayOptions(R.drawable.mall_load_home, false));
    }
}
