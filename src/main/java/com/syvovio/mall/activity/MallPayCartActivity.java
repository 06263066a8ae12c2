/*
 * Shows a checkout screen for the cart goods passed in the launching Intent and moves them through
 * settlement, order creation and payment, tracked by payState. onInit fills the goods list, loads
 * the address list and settles the goods, and the first settlement returned fills the price
 * labels. In the settled state the pay button creates an order, which needs an address; success
 * switches to the order-created state, sets an order_created result and at once asks for a Ping++
 * charge. In the order-created state the pay button only asks for a new charge for the same order.
 * The charge is serialized with Gson and handed to Pingpp.createPayment, and onActivityResult
 * either reports success, opens the result screen and finishes, or stays in the order-created
 * state so the user can try again.
 */
package com.syvovio.mall.activity;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.syvovio.chcare.core.webapi.async.ApiRequest;
import cn.syvovio.chcare.core.webapi.async.AppManagerApi;
import cn.syvovio.chcare.core.webapi.async.ApiServerProvider.ApiClientFactory;
import cn.syvovio.chcare.core.webapi.async.ApiServerProvider.ServerType;
import cn.syvovio.chcare.core.webapi.bean.ResponseBean;
import cn.syvovio.chcare.core.webapi.family.ResponseHandler;
import cn.syvovio.chcare.core.webapi.util.ApiEndpoints;

import com.syvovio.activity.DataLoadingActivity;
import com.syvovio.activity.util.BitmapUtils;
import com.syvovio.activity.util.DateUtils2;
import com.syvovio.activity.util.ToastUtil;
import com.syvovio.activity.widget.ActivityHeaderLayout;
import com.syvovio.common.EmptyUtils;
import com.syvovio.inject.ViewInject;
import com.syvovio.mall.bean.MallCharge;
import com.syvovio.mall.bean.MallGoodSimple;
import com.syvovio.mall.bean.MallOp;
import com.syvovio.mall.bean.MallOpContent;
import com.syvovio.mall.bean.MallOrderSimple;
import com.syvovio.mall.bean.MallPayInfo;
import com.syvovio.mall.bean.MallPayTime;
import com.syvovio.mall.bean.MallReceiveAddress;
import com.syvovio.mall.bean.MallSettleView;
import com.syvovio.mhome.R;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.pingplusplus.android.Pingpp;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 商城支付购物车商品 Activity
 *
 */
public class MallPayCartActivity extends DataLoadingActivity implements View.OnClickListener {

    /**
     * 支付宝支付渠道值
     */
    private static final byte payTypeAlipayCode = 0;
    /**
     * 微信支付渠道值
     */
    private static final byte payTypeWxCode = 1;

    /**
     * 微信支付渠道标识串
     */
    private static final String wxChannel = "wx";

    /**
     * 支付宝支付渠道标识串
     */
    private static final String alipayChannel = "alipay";

    /**
     * 请求码--选择收货地址请求码
     */
    private static final int REQUEST_SELECT_ADDRESS = 100;

    /**
     * 状态::已结算商品，可以继续生成订单
     */
    private static final int STATE_SETTLED = 10;

    /**
     * 状态::已生成订单，可以请求服务器执行支付
     */
    private static final int STATE_ORDER_CREATED = 11;

    /**
     * 状态::已执行支付，可以结束当前Activity
     */
    private static final int STATE_PAID = 13;

    /**
     * 支付方式单选框列表
     */
    private ArrayList<CheckBox> payCheckBoxes = null;

    /**
     * 选择的支付方式
     */
    private byte payType = 0;

    /**
     * 购物车商品列表数据适配器
     */
    private GoodsAdapter goodsAdapter = null;

    /**
     * Every price shown on this screen uses two fixed decimals, e.g. 12.5 is shown as "12.50" and
     * 3 as "3.00".
     */
    private DecimalFormat priceFormat = new DecimalFormat("0.00");

    /**
     * These views are read from onInit on, after super.onInit has returned, and initViews,
     * showAddress and the adapter all depend on them.
     */
    @ViewInject(id = R.id.activity_title)
    private ActivityHeaderLayout activity_title;
    //地址图标
    @ViewInject(id = R.id.address_icon)
    private ImageView address_icon;
    //收货地址
    @ViewInject(id = R.id.address)
    private TextView address;
    //收件人姓名电话
    @ViewInject(id = R.id.name_and_phone)
    private TextView name_and_phone;
    //总价格
    @ViewInject(id = R.id.txt_price)
    private TextView txt_price;
    //总节省
    @ViewInject(id = R.id.saved_price)
    private TextView saved_price;
    //总邮费
    @ViewInject(id = R.id.postage)
    private TextView postage;
    //支付宝支付
    @ViewInject(id = R.id.alipay_check)
    private CheckBox alipay_check;
    //微信支付
    @ViewInject(id = R.id.wx_pay_check)
    private CheckBox wx_pay_check;
    //商品
    @ViewInject(id = android.R.id.list)
    private ListView listview;

    /**
     * 收货地址ID
     */
    private String addressId = null;

    /**
     * 收货地址列表
     */
    private List<MallReceiveAddress> addressList;

    /**
     * 支付状态
     */
    private int payState = STATE_SETTLED;

    /**
     * 创建的订单对象
     */
    private MallOrderSimple order = null;

    /**
     * 支付凭证数据对象
     */
    private MallCharge charge = null;

    /**
     * Every request here goes through doMallHttpRequestAsync on this client, with an endpoint, a
     * request body, a parameter map and a handler whose saveResult applies the reply.
     */
    private AppManagerApi webApi = (AppManagerApi) ApiClientFactory.getInstance()
            .getServer(ServerType.CHCARE_CHCAREAPPMANAGERAPI_SERVER);

    @SuppressWarnings("unchecked")
    @Override
    protected void onInit(Bundle savedInstanceState) {
        // The base class runs first, so the injected views are available to the adapter and
        // initViews below.
        super.onInit(savedInstanceState);

        Intent intent = getIntent();
        // Without a "goods" extra there is nothing to settle, so the screen closes straight away.
        if (intent.getSerializableExtra("goods") != null) {

            // This is an unchecked cast, so the extra must be an ArrayList of MallGoodSimple or
            // the cast throws here.
            ArrayList<MallGoodSimple> goods = (ArrayList<MallGoodSimple>) intent.getSerializableExtra("goods");

            // The adapter constructor also resizes listview to fit every item, so listview must
            // already be bound.
            goodsAdapter = new GoodsAdapter(goods);
            listview.setAdapter(goodsAdapter);
            initViews();

            // The address query and the settlement are both asynchronous and independent, so their
            // replies can arrive in either order, and only the settlement shows the loading
            // dialog.
            loadAddressList();

            settleGoods();
        } else {
            finish();
        }
    }

    /**
     * 查询收货地址列表，取第一条作为订单默认收货地址
     */
    private void loadAddressList() {
        // The request sends no body and no parameters, and the reply is applied in saveResult.
        webApi.doMallHttpRequestAsync(ApiEndpoints.ApiEndpoint.QUERY_RECEIVE_ADDRESS_LIST, null,
                null, new ResponseHandler() {

                    @Override
                    public Object parseResponse(ResponseBean result, ApiRequest request) {
                        return saveResult(result, request);
                    }

                    @SuppressWarnings("unchecked")
                    public String saveResult(ResponseBean<?> result,
                                             ApiRequest request) {
                        // A non-negative state means success; a null or failed reply leaves
                        // addressList and the shown address unchanged.
                        if (result != null && result.getState() >= 0) {
                            if (result.getData() != null) {
                                addressList = (List<MallReceiveAddress>) result.getData();

                                // An empty list clears addressId, so submitPay asks the user to
                                // pick an address before it will create an order.
                                if (addressList.isEmpty()) {
                                    showAddress(null);
                                } else {
                                    showAddress(addressList.get(0));
                                }
                            }
                        }
                        return null;
                    }

                });
    }

    /**
     * 查询收货地址详情
     */
    private void loadAddressDetail(String addressId) {
        // The detail endpoint takes the address id as its "id" parameter.
        Map<String, Object> paramsMap = new HashMap<String, Object>();
        paramsMap.put("id", addressId);

        webApi.doMallHttpRequestAsync(ApiEndpoints.ApiEndpoint.QUERY_RECEICE_ADDRESS_DETAIL, null,
                paramsMap, new ResponseHandler() {

                    @Override
                    public Object parseResponse(ResponseBean result, ApiRequest request) {
                        return saveResult(result, request);
                    }

                    public String saveResult(ResponseBean<?> result,
                                             ApiRequest request) {
                        if (result != null && result.getState() >= 0 && result.getData() != null) {
                            MallReceiveAddress address = (MallReceiveAddress) result.getData();

                            // The fetched address is cached so that if the picker returns the same
                            // id again, onActivityResult finds it without another request.
                            if (addressList == null) {
                                addressList = new ArrayList<MallReceiveAddress>();
                            }
                            addressList.add(address);
                            showAddress(address);
                        } else {
                            // When the lookup fails, the address is cleared rather than keeping
                            // the old one, so an order can't be sent to a stale address.
                            showAddress(null);
                        }
                        return null;
                    }

                });
    }

    /**
     * 初始化页面视图
     */
    private void initViews() {
        // The list order matches the pay type codes (index 0 alipay, index 1 wx), and
        // selectPayType relies on this when it compares the index with the code.
        payCheckBoxes = new ArrayList<CheckBox>();
        payCheckBoxes.add(alipay_check);
        payCheckBoxes.add(wx_pay_check);

        findViewById(R.id.select_address).setOnClickListener(this);
        findViewById(R.id.alipay).setOnClickListener(this);
        findViewById(R.id.wx_pay).setOnClickListener(this);
        findViewById(R.id.btn_pay).setOnClickListener(this);
        activity_title.setTitle("提交订单");
        // The back button only finishes, so any order_created result set earlier still reaches the
        // caller.
        activity_title.setLeftButtonClicklistener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    /**
     * 显示购物车商品结算情况
     *
     * @param settle 结算信息
     */
    private void showSettlement(MallSettleView settle) {
        // needPayPrice includes postage, which is why postage is taken out again when the saving
        // is worked out.
        float needPayPrice = settle.getNeedPayPrice();

        float postagePrice = 0;
        // A shipping price below 0.01 counts as zero, so float noise still shows as free shipping.
        if (settle.getShippingPrice() >= 0.01) {
            postagePrice = settle.getShippingPrice();
        }

        float origiPrice = 0;

        // Sums num × origiPrice over every cart item, e.g. 2 × 30.00 + 1 × 15.00 = 75.00.
        int i, count = goodsAdapter.getCount();

        for (i = 0; i < count; i++) {
            MallGoodSimple good = goodsAdapter.getGoods(i);
            float p = good.getPurchase().getOrigiPrice();
            origiPrice += (good.getNum() * p);
        }

        txt_price.setText("￥" + priceFormat.format(needPayPrice));
        // The saving is the original total minus the goods part of the amount due, e.g. with 75.00
        // original, 68.00 due and 8.00 postage, the goods part is 60.00, so "已省￥15.00" is shown.
        saved_price.setText("已省￥" + priceFormat.format(origiPrice

                - (needPayPrice - postagePrice)));
        // An exact comparison with 0 works here because postagePrice is either the literal 0 or at
        // least 0.01.
        postage.setText(postagePrice == 0 ? "包邮" : "￥" + priceFormat.format(postagePrice));
    }

    /**
     * 控件点击事件
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            // 选择收货地址
            case R.id.select_address:
                // The current id, which may be null, is passed so the picker can mark it; the
                // chosen id comes back in onActivityResult under the same key.
                Intent intent = new Intent(this, MallSelectReceiveAddrActivity.class);
                intent.putExtra("selected_addr_id", addressId);
                startActivityForResult(intent, REQUEST_SELECT_ADDRESS);
                break;

            // 选择支付宝支付方式
            case R.id.alipay:
                selectPayType(payTypeAlipayCode);
                break;

            // 选择微信支付方式
            case R.id.wx_pay:
                selectPayType(payTypeWxCode);
                break;

            // 提交订单付款
            case R.id.btn_pay:
                submitPay();
                break;
            default:
                break;
        }
    }

    /**
     * 提交支付处理
     */
    private void submitPay() {
        // 已结算商品后，创建订单
        if (payState == STATE_SETTLED) {
            // addressId is null before the address list arrives and after showAddress(null).
            if (addressId == null) {
                ToastUtil.show("请选择收货地址");
            } else {
                // payState only moves forward inside addOrder's reply, so tapping pay again while
                // the request is still running sends another ADD_ORDER.
                addOrder();
            }
        }

        // 已生成订单，获取支付凭证并发起支付
        else if (payState == STATE_ORDER_CREATED) {
            // In STATE_PAID neither branch matches, so the pay button does nothing.
            requestPingCharge();
        }
    }

    /**
     * 构建订单请求
     */
    private MallOp buildOrderRequest() {
        // Settlement and order creation send the same body, built from the cart item ids the
        // adapter holds.
        int i, count = goodsAdapter.getCount();
        List<MallOpContent> opContents = new ArrayList<MallOpContent>();

        for (i = 0; i < count; i++) {
            MallGoodSimple good = goodsAdapter.getGoods(i);
            MallOpContent opContent = new MallOpContent();
            // Only the cart item id is sent for each good; counts and prices are not part of the
            // body.
            opContent.setContentId(good.getCartItemID());
            opContents.add(opContent);
        }

        // The same constructor arguments are used for both settlement and order creation.
        MallOp op = new MallOp(4, (byte) 1);
        op.setShippingAddrID(addressId);
        op.setOpContents(opContents);

        return op;
    }

    /**
     * 商品结算
     */
    private void settleGoods() {

        // The reply handler hides this dialog first, whatever the outcome.
        showLoadingDialog();

        webApi.doMallHttpRequestAsync(ApiEndpoints.ApiEndpoint.SETTLE_GOODS,
                buildOrderRequest(), null, new ResponseHandler() {

                    @Override
                    public Object parseResponse(ResponseBean result, ApiRequest request) {
                        return saveResult(result, request);
                    }

                    @SuppressWarnings("unchecked")
                    public String saveResult(ResponseBean<?> result,
                                             ApiRequest request) {
                        dismissLoadingDialog();

                        // The data is a map of settlement views, and only its first value is
                        // shown.
                        if (result != null && result.getState() >= 0 && result.getData() != null) {
                            Map<String, MallSettleView> orderSimpleMap = (Map<String, MallSettleView>) result
                                    .getData();

                            // An empty map leaves the price labels as they were.
                            if (!orderSimpleMap.isEmpty()) {
                                MallSettleView settle = orderSimpleMap.values().iterator().next();
                                showSettlement(settle);
                            }
                        } else {
                            // States -6 and -25 show the mall_good_store_limit and
                            // mall_good_buy_limit messages and keep the screen open, while any
                            // other failure shows a toast and closes it.
                            if (result != null && result.getState() == -6) {
                                ToastUtil.show(R.string.mall_good_store_limit);

                            } else if (result != null && result.getState() == -25) {
                                ToastUtil.show(R.string.mall_good_buy_limit);

                            } else {
                                ToastUtil.show("结算失败，请重试");
                                finish();
                            }
                        }
                        return null;
                    }

                });
    }

    /**
     * 创建订单
     */
    private void addOrder() {

        // On success the dialog stays up, because requestPingCharge shows it again and the charge
        // reply hides it.
        showLoadingDialog();

        webApi.doMallHttpRequestAsync(ApiEndpoints.ApiEndpoint.ADD_ORDER, buildOrderRequest(),
                null, new ResponseHandler() {

                    @Override
                    public Object parseResponse(ResponseBean result, ApiRequest request) {
                        return saveResult(result, request);
                    }

                    @SuppressWarnings("unchecked")
                    public String saveResult(ResponseBean<?> result,
                                             ApiRequest request) {
                        if (result != null && result.getState() >= 0 && result.getData() != null) {
                            List<MallOrderSimple> orderSimpleList = (List<MallOrderSimple>) result
                                    .getData();

                            if (!orderSimpleList.isEmpty()) {
                                // Only the first order returned is kept, and its id and amount
                                // drive the charge and the success report.
                                order = orderSimpleList.get(0);
                                payState = STATE_ORDER_CREATED;

                                // The result is set before payment starts, so the caller learns
                                // that the order exists even if payment is dropped.
                                setOrderCreatedResult();
                                requestPingCharge();
                            } else {
                                dismissLoadingDialog();
                            }
                        } else {
                            dismissLoadingDialog();

                            ToastUtil.show("提交订单失败，请重试");
                        }
                        return null;
                    }

                });
    }

    /**
     * 获取Ping++支付凭证
     */
    private void requestPingCharge() {
        // The order is only null if no order was created; then the dialog is just hidden.
        if (order == null) {
            dismissLoadingDialog();
        } else {
            // The device IP goes into the pay info; getLocalIp returns the first non-loopback IPv4
            // address or null.
            String ip = getLocalIp();

            if (ip == null) {
                dismissLoadingDialog();

                ToastUtil.show("未获取到本机ip，请稍候重试!");
            } else {
                showLoadingDialog();

                // payType starts at the alipay code, so alipay is used unless wx was picked.
                String channel = alipayChannel;
                if (payType == payTypeAlipayCode) {
                    channel = alipayChannel;
                } else if (payType == payTypeWxCode) {
                    channel = wxChannel;
                }

                MallPayInfo info = new MallPayInfo(order.getOrderId(), channel,
                        ip);
                // The amount goes out in hundredths of the price, e.g. 12.50 becomes 1250, rounded
                // to the nearest fen (a float price such as 2.10 is a little under 2.1).
                info.setAmount(Math.round(order.getNeedPayPrice() * 100));

                // The endpoint takes a list of pay infos, and here it holds just this one.
                List<MallPayInfo> payInfoList = new ArrayList<MallPayInfo>();
                payInfoList.add(info);

                webApi.doMallHttpRequestAsync(ApiEndpoints.ApiEndpoint.QUERY_PING_CHARGE,
                        payInfoList, null, new ResponseHandler() {

                            @Override
                            public Object parseResponse(ResponseBean result, ApiRequest request) {
                                return saveResult(result, request);
                            }

                            @SuppressWarnings("unchecked")
                            public String saveResult(ResponseBean<?> result,
                                                     ApiRequest request) {
                                dismissLoadingDialog();

                                // On failure payState stays STATE_ORDER_CREATED, so the next tap
                                // on pay asks for a charge again.
                                if (result != null && result.getState() >= 0 && result.getData() != null) {
                                    List<MallCharge> chargeList = (List<MallCharge>) result
                                            .getData();
                                    // An empty charge list does nothing more, and the dialog has
                                    // already been hidden.
                                    if (!chargeList.isEmpty()) {
                                        charge = chargeList.get(0);

                                        startPingppPayment();
                                    }
                                } else {
                                    ToastUtil.show("获取支付凭据失败，请重试");
                                }
                                return null;
                            }

                        });
            }
        }
    }

    /**
     * 启动Ping++支付
     */
    private void startPingppPayment() {
        if (charge != null) {
            // The charge goes to Pingpp as JSON, and the outcome comes back in onActivityResult
            // with Pingpp.REQUEST_CODE_PAYMENT.
            Pingpp.createPayment(this, new Gson().toJson(charge));
        }
    }

    /**
     * 上报支付成功
     */
    private void reportPaySuccess() {
        // This is set first so that submitPay ignores any later taps on pay.
        payState = STATE_PAID;

        // The pay time is reported to the minute, e.g. "2024-01-05 14:30" in the pattern
        // "yyyy-MM-dd HH:mm".
        MallPayTime payTime = new MallPayTime(DateUtils2.formatDate(new Date(System.currentTimeMillis()), "yyyy-MM-dd HH:mm"));
        payTime.setOrderId(order.getOrderId());
        // The report's reply is ignored, and the result screen opens without waiting for it.
        webApi.doMallHttpRequestAsync(ApiEndpoints.ApiEndpoint.POST_PAY_SUCCESS, payTime,
                null, new ResponseHandler() {

                    @Override
                    public Object parseResponse(ResponseBean result, ApiRequest request) {
                        return saveResult(result, request);
                    }

                    public String saveResult(ResponseBean<?> result,
                                             ApiRequest request) {
                        // 上报支付成功什么也不做
                        return null;
                    }

                });

        Intent intent = new Intent(this, PayResultActivity.class);
        // The price is passed as String.valueOf of the float, e.g. 68.0f becomes "68.0", not the
        // two-decimal format used on this screen.
        intent.putExtra("price", String.valueOf(order.getNeedPayPrice()));
        startActivity(intent);

        // setResult here replaces the order_created result set earlier with a pay_success one.
        finishWithPaySuccess();
    }

    /**
     * 设置订单已创建结果返回父页面
     */
    private void setOrderCreatedResult() {
        Intent intent = new Intent();
        intent.putExtra("order_created", true);
        // The caller reads the "order_created" flag from this result when the screen finishes.
        setResult(RESULT_OK, intent);
    }

    /**
     * 带支付成功结果退出当前Activity
     */
    private void finishWithPaySuccess() {
        Intent intent = new Intent();
        intent.putExtra("pay_success", true);
        setResult(RESULT_OK, intent);

        finish();
    }

    /**
     * 获取本机ip地址
     *
     * @return 本机ip地址
     */
    private String getLocalIp() {
        try {
            // Walks the interfaces and their addresses in the order they are listed and returns
            // the first match, or null when none is found.
            for (Enumeration<NetworkInterface> en = NetworkInterface
                    .getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf
                        .getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    // Loopback and IPv6 addresses are skipped, so only an IPv4 address outside the
                    // device is returned.
                    if (!inetAddress.isLoopbackAddress()
                            && inetAddress instanceof Inet4Address) {
                        return inetAddress.getHostAddress().toString();
                    }
                }
            }
        } catch (Exception ex) {
            // On any exception null is returned, and requestPingCharge then shows the "no IP"
            // toast.
            return null;
        }
        return null;
    }

    /**
     * 选择支付方式
     *
     * @param type 支付方式代码
     */
    private void selectPayType(byte type) {
        // Tapping the pay type that is already chosen changes nothing.
        if (payType != type) {
            payType = type;

            for (int i = 0; i < payCheckBoxes.size(); i++) {
                // The byte code is compared with the int index, so only the box at that index is
                // checked, e.g. type 1 unchecks alipay and checks wx.
                payCheckBoxes.get(i).setChecked(i == type);
            }
        }
    }

    /**
     * 获取请求页面的返回结果
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // Both branches need RESULT_OK, and any other result code is ignored.
        if (requestCode == REQUEST_SELECT_ADDRESS
                && resultCode == RESULT_OK) {

            // An empty id from the picker means no address, so the current one is cleared.
            if (data.hasExtra("selected_addr_id")) {
                String selectedAddrId = (String) data
                        .getSerializableExtra("selected_addr_id");

                if (EmptyUtils.isEmptyString(selectedAddrId)) {
                    showAddress(null);
                } else {
                    boolean addrFound = false;

                    // An address already in the cache is reused; otherwise the detail is fetched,
                    // and that fetch adds it to the cache.
                    if (addressList != null && !addressList.isEmpty()) {
                        for (MallReceiveAddress address : addressList) {
                            if (address.getAddressId().equals(selectedAddrId)) {
                                addrFound = true;
                                showAddress(address);

                                break;
                            }
                        }
                    }

                    if (!addrFound) {
                        loadAddressDetail(selectedAddrId);
                    }
                }
            }
        } else if (requestCode == Pingpp.REQUEST_CODE_PAYMENT && resultCode == RESULT_OK) {
            // pay_result is one of the values listed below, and error_msg carries the text used
            // for "fail".
            String result = data.getExtras().getString("pay_result");
            /*
             * 处理返回值 "success" - 支付成功 "fail" - 支付失败 "cancel" - 取消支付 "invalid" -
             * 支付插件未安装
             */
            String errorMsg = data.getExtras().getString("error_msg"); // 错误信息

            if ("success".equals(result)) {
                reportPaySuccess();
            } else {
                // Any result other than success goes back to the order-created state, so the next
                // tap on pay asks for a new charge for the same order instead of creating another.
                payState = STATE_ORDER_CREATED;

                if ("fail".equals(result)) {
                    ToastUtil.show(errorMsg);
                } else if ("cancel".equals(result)) {
                    ToastUtil.show("取消支付");
                } else if ("invalid".equals(result)) {
                    ToastUtil.show("支付控件未安装!");
                }
            }
        }
    }

    /**
     * 显示收货地址信息
     *
     * @param address 地址信息
     */
    private void showAddress(MallReceiveAddress address) {
        // Clearing addressId also blocks submitPay until a new address is chosen.
        if (address == null) {
            this.addressId = null;
            this.address_icon.setVisibility(View.GONE);
            this.name_and_phone.setVisibility(View.GONE);
            this.address.setText("请填写收货地址");

        } else {

            // addressId is what buildOrderRequest sends as the shipping address and what submitPay
            // checks for.
            this.addressId = address.getAddressId();
            this.address_icon.setVisibility(View.VISIBLE);
            this.name_and_phone.setVisibility(View.VISIBLE);

            this.address.setText(address.getFullAddress());

            this.name_and_phone.setText(address.getContactName() + "   " +
                    address.getContactPhone());

        }
    }

    /**
     * 购物车商品列表项控件结构定义
     */
    private class ViewHolder {
        /**
         * The views of one inflated row, looked up once and stored as the row's tag; on this
         * screen the quantity buttons, count and checkbox are always hidden because quantities are
         * fixed.
         */
        public TextView reduceButton;
        public TextView count;

        public TextView addButton;

        public TextView name;
        public TextView price;
        public TextView originPrice;

        public TextView size;

        public ImageView image;

        public CheckBox checkBox;

        public LinearLayout content;
    }

    /**
     * 购物车商品列表数据适配器
     */
    private class GoodsAdapter extends BaseAdapter {
        /**
         * The list is held by reference and never changed here, and null gives a count of zero.
         */
        private ArrayList<MallGoodSimple> goods = null;
        private ImageLoader imageLoader;
        private DisplayImageOptions imageOptions;

        /**
         * The row height in pixels comes from goods_item_height and is used both for each row and
         * for the total list height.
         */
        private int itemHeight = 0;

        public GoodsAdapter(ArrayList<MallGoodSimple> goods) {
            this.goods = goods;

            this.imageLoader = ImageLoader.getInstance();
            this.imageOptions = BitmapUtils.buildDisplayOptions(-1, false);

            itemHeight = MallPayCartActivity.this.getResources().getDimensionPixelSize(R.dimen.goods_item_height);

            // The adapter's list never changes after construction, so this one call in the
            // constructor keeps the height correct.
            updateListHeight();
        }

        /**
         * 根据商品数量更新ListView视图高度
         */
        public void updateListHeight() {
            // The list gets a fixed height of count × itemHeight, e.g. 3 rows × 240 px = 720 px,
            // which is tall enough for every row at once.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, getCount() * itemHeight);
            listview.setLayoutParams(layoutParams);
        }

        @Override
        public int getCount() {
            return this.goods == null ? 0 : this.goods.size();
        }

        @Override
        public Object getItem(int position) {
            return getGoods(position);
        }

        /**
         * 获取购物车商品信息
         *
         * @param position 当前Item位置
         * @return 购物车商品信息
         */
        public MallGoodSimple getGoods(int position) {
            return this.goods.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            MallGoodSimple good = getGoods(position);

            ViewHolder holder;

            // A new row is inflated only when there is no recycled view to reuse.
            if (convertView == null) {
                // The row is inflated with a null parent, which is why its layout params are set
                // by hand further down.
                convertView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.mall_shopping_car_listitem, null);

                holder = new ViewHolder();
                holder.checkBox = (CheckBox) convertView.findViewById(R.id.selected);
                holder.image = (ImageView) convertView.findViewById(R.id.shopcar_item_prodImage_img);
                holder.count = (TextView) convertView.findViewById(R.id.shopcar_item_prodCount_text);
                holder.name = (TextView) convertView.findViewById(R.id.shopcar_item_prodName_text);
                holder.price = (TextView) convertView.findViewById(R.id.shopcar_item_prodPrice_text);
                holder.size = (TextView) convertView.findViewById(R.id.shopcar_item_size);
                holder.reduceButton = (TextView) convertView.findViewById(R.id.pop_reduce);
                holder.originPrice = (TextView) convertView.findViewById(R.id.origin_price);

                holder.addButton = (TextView) convertView.findViewById(R.id.pop_add);
                holder.content = (LinearLayout) convertView.findViewById(R.id.main_content);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            if (good.getPhoto() != null) {
                String photoUrl = BitmapUtils.buildFileUrl(
                        good.getPhoto(), false);

                imageLoader.displayImage(photoUrl, holder.image, imageOptions);
            }

            holder.name.setText(good.getName());
            holder.price.setText("￥ "
                    + priceFormat.format(good.getPurchase()
                    .getSellPrice()));

            holder.originPrice.setVisibility(View.VISIBLE);
            holder.originPrice.setText("￥" + priceFormat.format(good.getPurchase().getOrigiPrice()));
            // setFlags replaces the paint's flags with strike-through alone rather than adding to
            // the existing ones.
            holder.originPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);

            StringBuilder sb = new StringBuilder();

            Map<String, Object> attributesContent = good.getPurchase().getAttributesContent();
            if (attributesContent != null && !attributesContent.isEmpty()) {
                // Each attribute value is followed by "; " and then the count comes last, e.g.
                // "Red; XL;  x2".
                for (String key : attributesContent.keySet()) {
                    sb.append(attributesContent.get(key)).append("; ");
                }
            }

            sb.append(" x" + good.getNum());
            holder.size.setVisibility(View.VISIBLE);
            holder.size.setText(sb.toString());

            holder.addButton.setVisibility(View.GONE);
            holder.reduceButton.setVisibility(View.GONE);
            holder.count.setVisibility(View.GONE);

            holder.checkBox.setVisibility(View.GONE);

            // Every row is forced to itemHeight so the rows match the total that updateListHeight
            // set.
            convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, itemHeight));

            holder.content.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(MallPayCartActivity.this, MallProductDetailActivity.class);
                    // The captured position is looked up again when the row is clicked, and its
                    // good's ID goes to the detail screen.
                    intent.putExtra("id", goodsAdapter.getGoods(position).getID());
                    startActivity(intent);
                }
            });
            return convertView;
        }
    }
}
