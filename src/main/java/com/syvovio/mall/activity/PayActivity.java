/*
 * Lets the user pick one of three payment channels for the order passed in as the "order" param,
 * asks the mall server for a Ping++ charge and hands that charge to the Ping++ SDK. Tapping a
 * channel row sets selectedChannel and ticks only that row's checkbox. Tapping the pay button
 * posts a MallPayInfo holding the channel, the device IP and the amount in fen. The SDK's answer
 * comes back in onActivityResult: on success the payment time is posted and PayResultActivity
 * opens, and its reply goes on to this screen's caller with the order id added.
 */
package com.syvovio.mall.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.syvovio.chcare.core.webapi.async.ApiRequest;
import cn.syvovio.chcare.core.webapi.async.ApiServerProvider;
import cn.syvovio.chcare.core.webapi.async.AppManagerApi;
import cn.syvovio.chcare.core.webapi.bean.ResponseBean;
import cn.syvovio.chcare.core.webapi.family.ResponseHandler;
import cn.syvovio.chcare.core.webapi.util.ApiEndpoints;

import com.syvovio.activity.util.DateUtils2;
import com.syvovio.activity.util.ToastUtil;
import com.syvovio.inject.Page;
import com.syvovio.inject.ViewInject;
import com.syvovio.mall.base.ActivityStack;
import com.syvovio.mall.bean.MallCharge;
import com.syvovio.mall.bean.MallOrder;
import com.syvovio.mall.bean.MallPayInfo;
import com.syvovio.mall.bean.MallPayTime;
import com.syvovio.mall.view.TitleLayout;
import com.syvovio.mhome.R;
import com.google.gson.Gson;
import com.pingplusplus.android.Pingpp;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@Page(pageId = R.layout.mall_my_order_pament)
public class PayActivity extends TitleActivity {

    @ViewInject(id = R.id.title_bar)
    private TitleLayout titleLayout;
    @ViewInject(id = R.id.total_price)
    private TextView totalPrice;
    @ViewInject(id = R.id.shop_pay, click = "this")
    private TextView toPay;
    @ViewInject(id = R.id.alipay_check)
    private CheckBox aliBox;
    @ViewInject(id = R.id.wechatpay_check)
    private CheckBox wechatBox;
    @ViewInject(id = R.id.bankpay_check)
    private CheckBox bankBox;
    @ViewInject(id = R.id.payment_alipay, click = "this")
    private RelativeLayout aliPayLayout;
    @ViewInject(id = R.id.payment_wechatpay, click = "this")
    private RelativeLayout wechatPayLayout;
    @ViewInject(id = R.id.payment_bankpay, click = "this")
    private RelativeLayout bankPayLayout;

    /**
     * Maps each channel row's view id to its checkbox so checkPaymentBox can tick one box and
     * clear the others; filled in onSetupViews.
     */
    private Map<Integer, CheckBox> checkBoxesByViewId = new HashMap<>();
    /**
     * These channel strings are what MallPayInfo carries as the channel of the charge request.
     */
    private final String bankChannel = "upacp";
    private final String wechatChannel = "wx";
    private final String alipayChannel = "alipay";
    /**
     * Request code for PayResultActivity, kept apart from Pingpp.REQUEST_CODE_PAYMENT so
     * onActivityResult can tell the two replies apart.
     */
    private final int payResultRequestCode = 22312;
    /**
     * Used until a row is tapped; the pay button sends whatever this holds at the moment of the
     * tap.
     */
    private String selectedChannel = alipayChannel;
    /**
     * Maps each row's view id to its channel string, read in onClick.
     */
    private Map<Integer, String> channelByViewId = new LinkedHashMap<>();
    /**
     * Set from the first item of the charge query reply; launchPingppPayment does nothing while it
     * is null.
     */
    private MallCharge charge = null;
    private MallOrder order;

    private AppManagerApi webApi = (AppManagerApi) ApiServerProvider.ApiClientFactory.getInstance()
            .getServer(ApiServerProvider.ServerType.CHCARE_CHCAREAPPMANAGERAPI_SERVER);


    @Override
    protected void onSetupViews() {
        super.onSetupViews();
        titleLayout.setTitleResource(R.string.order_pay, "order_pay");
        setTitleLayout(titleLayout);
        titleLayout.setLeftBackground(R.drawable.mall_back, "market_back");

        // The order must arrive as a serializable "order" param; its price string is shown as it
        // is and parsed again for the amount.
        order = (MallOrder) getSerializableParam("order");
        totalPrice.setText(order.getTotalPrice());
        checkBoxesByViewId.clear();
        checkBoxesByViewId.put(R.id.payment_alipay, aliBox);
        checkBoxesByViewId.put(R.id.payment_wechatpay, wechatBox);
        checkBoxesByViewId.put(R.id.payment_bankpay, bankBox);
        channelByViewId.clear();
        channelByViewId.put(R.id.payment_alipay, alipayChannel);
        channelByViewId.put(R.id.payment_wechatpay, wechatChannel);
        channelByViewId.put(R.id.payment_bankpay, bankChannel);
        // Registered here and unregistered in onDestroy, so the two calls must stay paired across
        // these callbacks.
        registerReceiver(paySuccessReceiver, new IntentFilter("pay_success"));
    }

    @Override
    protected void onLoadData() {

    }

    @Override
    protected void onDestroy() {
        checkBoxesByViewId.clear();
        channelByViewId.clear();
        checkBoxesByViewId = null;
        channelByViewId = null;
        unregisterReceiver(paySuccessReceiver);
        super.onDestroy();
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.shop_pay:
                setupPage();
                break;
            case R.id.payment_alipay:
            case R.id.payment_wechatpay:
            case R.id.payment_bankpay:
                // The channel is stored before the box is ticked; each of the three row ids is a
                // key added in onSetupViews.
                selectedChannel = channelByViewId.get(v.getId());
                checkPaymentBox(v.getId());
                break;
        }
    }

    private void setupPage() {
        if (order != null) {
            // The device IP is part of the charge request, so no request is sent without one.
            String ipAddress = getLocalIpAddress();
            if (ipAddress == null) {
                ToastUtil.show("未获取到本机ip，请稍候重试!");
                return;
            }
            MallPayInfo payInfo = new MallPayInfo(order.getId(), selectedChannel, ipAddress);
            // The price string is taken as yuan and rounded to whole fen, e.g. "12.50" gives
            // 1250; a non-numeric price makes parseFloat throw NumberFormatException.
            payInfo.setAmount(Math.round(Float.parseFloat(order.getTotalPrice()) * 100));
            List<MallPayInfo> payList = new ArrayList<>();
            payList.add(payInfo);
            // The one-element list is the request body; the handler takes the first charge from
            // the reply.
            webApi.doMallHttpRequestAsync(ApiEndpoints.ApiEndpoint.QUERY_PING_CHARGE, payList, null, new ResponseHandler() {

                @Override
                public Object parseResponse(ResponseBean responseBean, ApiRequest apiRequest) {

                    return saveResult(responseBean, apiRequest);
                }

                public String saveResult(ResponseBean<?> responseBean, ApiRequest apiRequest) {

                    // A non-negative state with data counts as success; an empty list leaves
                    // charge unchanged and starts no payment.
                    if (responseBean != null && responseBean.getState() >= 0 && responseBean.getData() != null) {
                        List result = (List) responseBean.getData();
                        if (!result.isEmpty()) {
                            charge = (MallCharge) result.get(0);
                            launchPingppPayment();
                        }
                    } else if (responseBean != null) {
                        // States -6 and -12 close this screen with invalid_order set so the caller
                        // can react; any other failure only shows a toast.
                        if (responseBean.getState() == -6 || responseBean.getState() == -12) {
                            Intent intent = new Intent();
                            intent.putExtra("invalid_order", true);
                            setResult(RESULT_OK, intent);
                            finish();
                            return null;
                        }
                        ToastUtil.show("获取支付凭据失败，请重试");
                    }
                    return null;
                }
            });
        }
    }

    /**
     * 通过ping++支付
     */
    private void launchPingppPayment() {

        if (charge != null) {
            // The SDK takes the charge as a JSON string, so the bean is serialized with Gson; the
            // outcome arrives in onActivityResult under Pingpp.REQUEST_CODE_PAYMENT.
            Pingpp.createPayment(this, new Gson().toJson(charge));
        }
    }

    /**
     * 支付成功提交服务器
     */
    private void onPaySuccess() {
        // The payment time comes from the device clock, formatted to minute precision as
        // yyyy-MM-dd HH:mm.
        MallPayTime payTime = new MallPayTime(DateUtils2.formatDate(new Date(System.currentTimeMillis()), "yyyy-MM-dd HH:mm"));
        payTime.setOrderId(order.getId());
        // The server reply is ignored, and the result page opens at once without waiting for it.
        webApi.doMallHttpRequestAsync(ApiEndpoints.ApiEndpoint.POST_PAY_SUCCESS, payTime, null, new ResponseHandler() {
            @Override
            public Object parseResponse(ResponseBean responseBean, ApiRequest apiRequest) {

                return saveResult(responseBean, apiRequest);
            }

            public String saveResult(ResponseBean<?> responseBean, ApiRequest apiRequest) {

                return null;
            }
        });
        Intent intent = new Intent(this, PayResultActivity.class);
        // fromOrderActivity makes PayResultActivity answer with a result instead of opening the
        // order list itself.
        intent.putExtra("fromOrderActivity", true);
        intent.putExtra("price", order.getTotalPrice());
        startActivityForResult(intent, payResultRequestCode);

    }

    /**
     * 勾选支付方式
     *
     * @param viewId 选中支付方式view
     */
    private void checkPaymentBox(int viewId) {

        Iterator<Map.Entry<Integer, CheckBox>> entries = checkBoxesByViewId.entrySet().iterator();
        while (entries.hasNext()) {

            Map.Entry<Integer, CheckBox> entry = entries.next();
            // The Integer key is unboxed, so values are compared; every other box is cleared,
            // which leaves at most one ticked.
            if (entry.getKey() == viewId) {
                entry.getValue().setChecked(true);
            } else {
                entry.getValue().setChecked(false);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK is handled; the SDK's pay_result string picks the branch, and values
        // other than the four below are ignored.
        if (resultCode == RESULT_OK && requestCode == Pingpp.REQUEST_CODE_PAYMENT) {
            String result = data.getExtras().getString("pay_result");
            String errorMsg = data.getExtras().getString("error_msg");

            if ("success".equals(result)) {
                onPaySuccess();
            } else if ("fail".equals(result)) {
                ToastUtil.show(errorMsg);
            } else if ("cancel".equals(result)) {
                ToastUtil.show("取消支付");
            } else if ("invalid".equals(result)) {
                ToastUtil.show("支付控件未安装!");
            }
        } else if (resultCode == RESULT_OK && requestCode == payResultRequestCode) {
            data.putExtra("pay_success", order.getId());
            setResult(RESULT_OK, data);
            finish();
        }
    }

    private BroadcastReceiver paySuccessReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // On the pay_success broadcast this screen is dropped from ActivityStack.
            if (intent.getAction().equals("pay_success")) {
                ActivityStack.getInstance().removeActivity(activity);
            }
        }
    };
}
