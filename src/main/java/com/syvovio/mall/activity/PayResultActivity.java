/*
 * Shows the paid amount and an animated GIF after a successful payment, with two ways out. When
 * started with fromOrderActivity true, it reports the user's choice to its caller as toMall or
 * toMyOrder in a RESULT_OK intent. Otherwise the order button opens MallOrderActivity directly.
 * The title-bar back action takes the same path as the order button.
 */
package com.syvovio.mall.activity;

import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.syvovio.inject.Page;
import com.syvovio.inject.ViewInject;
import com.syvovio.mall.view.GifView;
import com.syvovio.mall.view.TitleLayout;
import com.syvovio.mhome.R;

@Page(pageId = R.layout.mall_my_order_payment_success)
public class PayResultActivity extends TitleActivity {

    @ViewInject(id = R.id.title_bar)
    private TitleLayout titleLayout;
    @ViewInject(id = R.id.payment_value)
    private TextView price;
    @ViewInject(id = R.id.go_to_myorder, click = "this")
    private Button toOrder;
    @ViewInject(id = R.id.back_to_mall, click = "this")
    private Button toHome;
    @ViewInject(id = R.id.gif_view)
    private GifView gifView;
    /**
     * Read from the start params in onSetupViews; false means this screen must navigate on its
     * own.
     */
    private boolean fromOrderActivity = false;

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.back_to_mall) {

            // Without fromOrderActivity no result is set before finishing.
            if (fromOrderActivity) {
                Intent intent = new Intent();
                intent.putExtra("toMall", true);
                setResult(RESULT_OK, intent);
            }
            finish();

        } else if (v.getId() == R.id.go_to_myorder) {
            setupPage();
        }
    }

    /**
     * Same path as the order button, so leaving through back always leads towards the order list.
     */
    public void goBack() {
        setupPage();
    }

    private void setupPage() {
        if (!fromOrderActivity) {
            Intent intent = new Intent(context, MallOrderActivity.class);
            startActivity(intent);
        } else {
            Intent intent = new Intent();
            intent.putExtra("toMyOrder", true);
            setResult(RESULT_OK, intent);
        }
        finish();
    }

    @Override
    protected void back() {
        // The title-bar back action is routed to the order list instead of a plain finish.
        goBack();
    }

    @Override
    protected void onSetupViews() {
        titleLayout.setTitleResource(R.string.pay_success, "pay_success");
        setTitleLayout(titleLayout);
        titleLayout.setLeftBackground(R.drawable.mall_back, "market_back");
        price.setText(getStringParam("price"));
        fromOrderActivity = getBooleanParam("fromOrderActivity");
    }

    @Override
    protected void onLoadData() {
        gifView.loadGif();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Handler handler = new Handler();
        // The GIF is loaded in onLoadData and played one second after each onStart, so it plays
        // again whenever the screen comes back to the front.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                gifView.playGif();
            }
        }, 1000);

    }
}
