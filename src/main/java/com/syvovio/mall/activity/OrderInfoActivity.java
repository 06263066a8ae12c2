/*
 * Shows one mall order, or one refund when the incoming "status" extra is 5, by fetching it
 * asynchronously, listing each bought item and filling detail panels. Which panels appear depends
 * on that status and on whether the first item is a physical good. setupPage runs on every resume;
 * its handler stores the order and calls showOrder, which binds each item through bindGoodItem and
 * then calls showDetailLayouts. bindGoodItem leaves the shared statusText field set for the last
 * item, and showDetailLayouts then reads it. The bottom buttons and per-item refund buttons lead
 * to cancel, pay, delete, refund and cancel-refund actions, most of which close the page with a
 * result naming the action and the order.
 */
package com.syvovio.mall.activity;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import cn.syvovio.chcare.core.webapi.async.ApiServerProvider;
import cn.syvovio.chcare.core.webapi.async.AppManagerApi;
import cn.syvovio.chcare.core.webapi.async.ApiRequest;
import cn.syvovio.chcare.core.webapi.bean.ResponseBean;
import cn.syvovio.chcare.core.webapi.family.ResponseHandler;
import cn.syvovio.chcare.core.webapi.util.ApiEndpoints.ApiEndpoint;

import com.syvovio.activity.anniversary.RemindDayPopup;
import com.syvovio.activity.util.BitmapUtils;
import com.syvovio.activity.util.ToastUtil;
import com.syvovio.activity.widget.input.utils.KeyboardUtils;
import com.syvovio.common.ViewInjector;
import com.syvovio.inject.Page;
import com.syvovio.inject.ViewInject;
import com.syvovio.mall.bean.MallConsumerInfo;
import com.syvovio.mall.bean.MallGoodSimple;
import com.syvovio.mall.bean.MallOrder;
import com.syvovio.mall.bean.MallReceiveAddress;
import com.syvovio.mall.bean.MallRefundDetail;
import com.syvovio.mall.bean.MallShipping;
import com.syvovio.mall.bean.ProductHolder;
import com.syvovio.mall.bean.TraceData;
import com.syvovio.mall.view.MallOrderInfoLayout;
import com.syvovio.mall.view.TitleLayout;
import com.syvovio.mhome.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 功能：订单详情
 */
@Page(pageId = R.layout.mall_my_order_detailinfo)
public class OrderInfoActivity extends TitleActivity {

    /**
     * Each ViewInject field is bound to the view with the given id; the ones marked click = "this"
     * are also wired to onClick in onSetupViews.
     */
    @ViewInject(id = R.id.title_bar)
    private TitleLayout titleLayout;

    @ViewInject(id = R.id.container)
    private LinearLayout container;
    /**
     * Server client used by every request on this page; each call passes a handler whose
     * handleResult checks the response state and data.
     */
    private AppManagerApi api = (AppManagerApi) ApiServerProvider.ApiClientFactory.getInstance().getServer(ApiServerProvider.ServerType.CHCARE_CHCAREAPPMANAGERAPI_SERVER);

    //订单类型
    private final int pendingPayStatus = 1;//待付款
    /**
     * These constants are compared with the "status" extra read in onSetupViews, not with the
     * server's order status, which uses its own codes such as 10, 5 and 4 in bindGoodItem.
     */
    private final int pendingShipStatus = 2;//待发货
    private final int pendingReceiveStatus = 3;//待收货
    private final int finishedStatus = 4;//已完成
    /**
     * Value 5 switches the page to refund mode: refund title, refund-detail endpoint, refund price
     * text and refund panels.
     */
    private final int refundStatus = 5;//退货
    /**
     * Id from the "id" extra, sent as the "id" parameter of the detail query.
     */
    private int orderId;//订单id

    //详细信息
    @ViewInject(id = R.id.layout_order_address)
    private MallOrderInfoLayout mAddressLayout;//收货地址
    @ViewInject(id = R.id.layout_order_info)
    private MallOrderInfoLayout mOrderInfoLayout;//订单信息
    @ViewInject(id = R.id.layout_order_money)
    private MallOrderInfoLayout mMoneyLayout;//金额信息
    @ViewInject(id = R.id.layout_order_person)
    private MallOrderInfoLayout mPersonLayout;//核销用户
    @ViewInject(id = R.id.layout_service)
    private MallOrderInfoLayout mServiceLayout;//客服电话
    @ViewInject(id = R.id.layout_order_close_reason)
    private MallOrderInfoLayout mCloseReasonLayout;//关闭原因
    @ViewInject(id = R.id.layout_order_Logistics, click = "this")
    private MallOrderInfoLayout mLogisticsLayout;//物流
    @ViewInject(id = R.id.layout_refund_detail)
    private MallOrderInfoLayout mRefundInfoLayout;//退货详情
    @ViewInject(id = R.id.layout_order_refund_remark)
    private MallOrderInfoLayout mRefundRemarkLayout;//退货备注

    @ViewInject(id = R.id.bottom_layout)
    private LinearLayout bottomLayout;
    @ViewInject(id = R.id.btn_one, click = "this")
    private Button btnOne;
    @ViewInject(id = R.id.btn_two, click = "this")
    private Button btnTwo;

    /**
     * Created on the first cancel tap and reused afterwards.
     */
    private RemindDayPopup reasonDialog;
    /**
     * Latest order from a detail query; it stays null until the first response arrives, and
     * sendOrderAction does nothing while it is null.
     */
    private MallOrder order;
    /**
     * Filled in setupPage; the index chosen in the cancel dialog indexes this array.
     */
    private String[] cancelReasons;
    /**
     * Page mode from the "status" extra, one of the values 1 to 5 above.
     */
    private int status;
    /**
     * Logistics result from loadLogistics, passed to the express detail page when present.
     */
    private MallShipping shipping = null;

    /**
     * Request codes that let onActivityResult tell the refund page's answer from the pay page's.
     */
    private final int refundRequestCode = 111;
    private final int payRequestCode = 112;

    private DisplayImageOptions displayOptions;
    /**
     * Rewritten by bindGoodItem for each item, so after showOrder it holds the last item's label;
     * showDetailLayouts uses it for the close reason panel and the refund panel.
     */
    private String statusText = "";
    private ImageLoader imageLoader2 = ImageLoader.getInstance();
    /**
     * Set once the refund page reports success; saveResult then hands it to the caller whenever
     * this page closes.
     */
    private boolean refundSuccess = false;

    /**
     * Shared parameter map, cleared before each use by loadLogistics, the button actions and the
     * cancel dialog; setupPage and loadOrderById build their own local maps instead.
     */
    private Map<String, Object> params = new HashMap<>();

    @Override
    protected void onSetupViews() {
        super.onSetupViews();
        titleLayout.setTitleResource(R.string.order_detail, "order_detail");
        setTitleLayout(titleLayout);
        titleLayout.setLeftBackground(R.drawable.mall_back, "market_back");

        // The title set above is replaced only in refund mode.
        status = getIntParam("status");
        if (status == refundStatus) {
            titleLayout.setTitleResource(R.string.refund_detail, "refund_detail");
        }

        orderId = getIntParam("id");
        // Both bottom buttons and the logistics panel report to onClick, which tells them apart by
        // view id.
        btnOne.setOnClickListener(this);
        btnTwo.setOnClickListener(this);
        mLogisticsLayout.setOnClickListener(this);
        // Image options are built once and reused for every item on every reload.
        if (displayOptions == null) {
            displayOptions = BitmapUtils.buildDisplayOptions(-1, false);
        }
    }

    /**
     * Each call reloads the page from the server; onResume calls this, so the page refreshes
     * whenever it returns to the front, e.g. after the pay or refund page.
     */
    @Override
    protected void onLoadData() {
        setupPage();
    }

    private void setupPage() {
        // A local map, so this query leaves the shared params field alone.
        Map<String, Object> params = new HashMap<>();
        params.clear();
        params.put("id", orderId);
        ApiEndpoint endpoint;
        // Refund mode queries the refund-detail endpoint with the same id; both responses are read
        // as a MallOrder.
        if (status != refundStatus) {
            endpoint = ApiEndpoint.QUERY_ORDER_DETAIL;
        } else {
            endpoint = ApiEndpoint.QUERY_REFUND_DETAIL;
        }
        api.doMallHttpRequestAsync(endpoint, null, params, new ResponseHandler() {
            @Override
            public Object parseResponse(ResponseBean result, ApiRequest request) {
                return handleResult(result, request);
            }

            public String handleResult(ResponseBean<?> result, ApiRequest apiRequest) {
                try {
                    // A null result, a negative state or null data leaves the page as it was; any
                    // exception while drawing is printed and ignored.
                    if (result != null && result.getState() >= 0 && result.getData() != null) {
                        order = (MallOrder) result.getData();
                        showOrder(order);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }
        });

        // The reasons are read after the request is sent; they are only needed once the cancel
        // dialog opens.
        cancelReasons = getResources().getStringArray(R.array.cancel_reason_string);
    }

    //显示订单项
    private void showOrder(MallOrder mallOrder) {
        try {
            // Old item views are removed first because the page is rebuilt on every reload.
            container.removeAllViews();
            List<MallGoodSimple> goodsList = mallOrder.getVendors().getShopGoods();
            // Both branches add one view per item, and for a single item the else branch matches
            // the loop. An empty list makes get(0) throw, the catch absorbs it, and
            // showDetailLayouts is skipped.
            if (goodsList.size() > 1) {
                for (int i = 0; i < goodsList.size(); i++) {
                    ProductHolder holder = new ProductHolder();
                    container.addView(ViewInjector.getInstance().inflateView(holder, context, false));
                    bindGoodItem(holder, mallOrder, goodsList.get(i));
                }
            } else {
                ProductHolder holder = new ProductHolder();
                container.addView(ViewInjector.getInstance().inflateView(holder, context, false));
                bindGoodItem(holder, mallOrder, goodsList.get(0));
            }

            // Detail panels are drawn after all items, so statusText already holds the last item's
            // label.
            showDetailLayouts(mallOrder);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void bindGoodItem(ProductHolder holder, MallOrder mallOrder, MallGoodSimple shopGoods) {
        try {
            // Reset for each item so a label does not carry over to the next one.
            statusText = "";
            holder.status.setVisibility(View.VISIBLE);
            // INVISIBLE keeps the button row's space; only bindRefundButton shows it.
            holder.orderBtnLayout.setVisibility(View.INVISIBLE);
            boolean isEntityGoods = shopGoods.isIsEntity();
            // In every mode except pending payment, a refund on the item takes priority: its
            // refund label is shown and no refund button is offered.
            if (status == pendingPayStatus) {
                statusText = "待付款";
            } else if (status == pendingShipStatus) {
                String refundText = getRefundStatusText(shopGoods);
                if (refundText != null) {
                    statusText = refundText;
                } else {
                    // Server order status 10 gives the waiting-for-group label with no refund
                    // button; otherwise physical goods read pending shipment, other goods read
                    // issuing ticket, and both get the refund button.
                    if (mallOrder.getOrderStatus() == 10) {//待开团
                        statusText = "待开团";
                    } else {
                        if (isEntityGoods) {
                            statusText = "待发货";
                        } else {
                            statusText = "出票中";
                        }

                        bindRefundButton(mallOrder, shopGoods, holder);
                    }
                }
            } else if (status == pendingReceiveStatus) {
                String refundText = getRefundStatusText(shopGoods);
                if (refundText != null) {
                    statusText = refundText;
                } else {
                    statusText = "待收货";
                    bindRefundButton(mallOrder, shopGoods, holder);
                }
            } else if (status == finishedStatus) {
                String refundText = getRefundStatusText(shopGoods);
                if (refundText != null) {
                    statusText = refundText;
                } else {
                    // Only order status 5 (closed) and 4 (completed) set a label here. Any other
                    // value leaves the label empty.
                    if (mallOrder.getOrderStatus() == 5) {
                        statusText = "已关闭";
                    } else if (mallOrder.getOrderStatus() == 4) {
                        statusText = "已完成";
                        bindRefundButton(mallOrder, shopGoods, holder);
                    }
                }
            } else if (status == refundStatus) {
                // In refund mode an unmapped refund state leaves the label empty.
                String refundText = getRefundStatusText(shopGoods);
                if (refundText != null) {
                    statusText = refundText;
                }
            }

            holder.status.setText(statusText);
            holder.productName.setText(shopGoods.getName());

            // 5 equals refundStatus, so refund mode formats the price through the refund_money
            // string instead of the yuan sign.
            if (status == 5) {
                holder.onePrice.setText(getString(R.string.refund_money, String.valueOf(shopGoods.getPrice())));
            } else {
                holder.onePrice.setText("￥ " + shopGoods.getPrice());
            }
            // A quantity of 2 shows as "x2".
            holder.number.setText("x" + shopGoods.getNum());

            imageLoader2.displayImage(BitmapUtils.buildFileUrl(shopGoods.getPhoto(), false), holder.icon, displayOptions);

            // Non-empty attribute values each get a trailing semicolon, e.g. "Red", "" and "XL"
            // give "Red;XL;"; the property line appears only when the result is not empty.
            Map<String, Object> attributes = shopGoods.getPurchase().getAttributesContent();
            if (attributes != null && !attributes.isEmpty()) {
                String product_property = "";
                for (Object value : attributes.values()) {
                    if (!value.toString().isEmpty()) {
                        product_property = product_property + value.toString() + ";";
                    }
                }

                if (!product_property.isEmpty()) {
                    holder.productProperty.setVisibility(View.VISIBLE);
                    holder.productProperty.setText(product_property);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //显示退货按钮
    private void bindRefundButton(final MallOrder mallOrder, final MallGoodSimple shopGoods, ProductHolder holder) {
        // Shows the item's button row and turns its pay button into an apply-for-refund button for
        // this one item.
        holder.orderBtnLayout.setVisibility(View.VISIBLE);
        holder.pay.setVisibility(View.VISIBLE);
        holder.pay.setText("申请退款");
        holder.pay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The refund page gets the order id, the item's purchase id and whether the item
                // is physical; its answer comes back to onActivityResult under refundRequestCode.
                Intent refundIntent = new Intent(context, MallRefundActivity.class);
                refundIntent.putExtra("orderId", mallOrder.getId());
                refundIntent.putExtra("purchaseId", shopGoods.getPurchase().getPurchaseID());
                refundIntent.putExtra("isEntity", shopGoods.isIsEntity());
                startActivityForResult(refundIntent, refundRequestCode);
            }
        });
    }

    private String getRefundStatusText(MallGoodSimple shopGoods) {
        // Only the item's first refund record is read. States 0 to 5 map to rejected, awaiting
        // review, returning goods, refunding, refunded and refund failed; a null or empty list or
        // any other state gives null, which callers treat as no refund.
        List<MallRefundDetail> refundDetailList = shopGoods.getRefundContent();
        if (refundDetailList != null && !refundDetailList.isEmpty()) {
            MallRefundDetail refundDetail = shopGoods.getRefundContent().get(0);
            int refundState = refundDetail.getRefundStatus();
            if (refundState == 0) {
                return "审核未通过";
            } else if (refundState == 1) {
                return "退款待审核";
            } else if (refundState == 2) {
                return "退货中";
            } else if (refundState == 3) {
                return "退款中";
            } else if (refundState == 4) {
                return "已退款";
            } else if (refundState == 5) {
                return "退款失败";
            }
        }
        return null;
    }

    //显示订单详细信息
    private void showDetailLayouts(MallOrder mallOrder) {
        try {
            // Each draw starts from the same baseline (address, order info and service shown;
            // money, logistics, person and refund panels hidden), and the branches below adjust
            // it.
            mAddressLayout.setVisibility(View.VISIBLE);
            mOrderInfoLayout.setVisibility(View.VISIBLE);
            mServiceLayout.setVisibility(View.VISIBLE);

            mMoneyLayout.setVisibility(View.GONE);
            mLogisticsLayout.setVisibility(View.GONE);
            mPersonLayout.setVisibility(View.GONE);
            mRefundInfoLayout.setVisibility(View.GONE);

            // The first item alone decides whether the whole order is treated as physical goods.
            MallGoodSimple goods0 = mallOrder.getVendors().getShopGoods().get(0);
            boolean isEntity = goods0.isIsEntity();
            if (isEntity) {
                // A null address, or a missing order number or time, hides that panel rather than
                // filling it with blanks.
                MallReceiveAddress address = mallOrder.getShippingAddr();
                if (address != null) {
                    mAddressLayout.setAddress("收货地址", address.getContactName(), address.getContactPhone(), address.getFullAddress());
                } else {
                    mAddressLayout.setVisibility(View.GONE);
                }

                if (mallOrder.getOrderNum() != null && mallOrder.getOrderTime() != null) {
                    // Physical orders show only the submit time; the pay-time argument is empty.
                    mOrderInfoLayout.setOrderInfo(mallOrder.getOrderNum(), mallOrder.getOrderTime().getSubmit(), "");
                } else {
                    mOrderInfoLayout.setVisibility(View.GONE);
                }

                //物流
                if (mallOrder.getShippingNum() != null && !mallOrder.getShippingNum().equals("") && status != pendingPayStatus && status != refundStatus) {
                    // Shown only for a non-empty tracking number outside pending-payment and
                    // refund modes; loadLogistics fills in the first trace entry when its response
                    // arrives.
                    mLogisticsLayout.setVisibility(View.VISIBLE);
                    loadLogistics(mallOrder);
                } else {
                    mLogisticsLayout.setVisibility(View.GONE);
                }
            } else {
                // Non-physical goods show the redeeming user unless the order is finished, and
                // show both submit and pay times.
                if (status != finishedStatus) {
                    showPersonInfo(mallOrder);
                }
                mAddressLayout.setVisibility(View.GONE);
                mOrderInfoLayout.setOrderInfo(mallOrder.getOrderNum(), mallOrder.getOrderTime().getSubmit(), mallOrder.getOrderTime().getPay());
            }

            // The service phone comes from the first item's customer service data.
            mServiceLayout.setServiceLayout(mallOrder.getVendors().getShopGoods().get(0).getCustomerService().getCustomerServicePhone());
            // Matches the closed label that bindGoodItem sets in finished mode when the server
            // status is 5.
            if (statusText.equals("已关闭")) {
                mCloseReasonLayout.setVisibility(View.VISIBLE);
                mCloseReasonLayout.setCloseReasonLayout(mallOrder.getCloseReasom());
            } else {
                mCloseReasonLayout.setVisibility(View.GONE);
            }

            // Pending payment: physical orders get cancel and pay buttons, other orders only pay;
            // onClick later matches these button texts.
            if (status == pendingPayStatus) {
                if (isEntity) {
                    bottomLayout.setVisibility(View.VISIBLE);
                    btnOne.setVisibility(View.VISIBLE);
                    btnTwo.setVisibility(View.VISIBLE);
                    btnOne.setText(R.string.cancel_order);
                    btnTwo.setText(R.string.go_pay);
                } else {
                    bottomLayout.setVisibility(View.VISIBLE);
                    btnOne.setVisibility(View.GONE);
                    btnTwo.setVisibility(View.VISIBLE);
                    btnTwo.setText(R.string.go_pay);
                }

            } else if (status == pendingShipStatus) {
                // Pending shipment and pending receipt hide the bottom bar and show shipping fee
                // and total.
                bottomLayout.setVisibility(View.GONE);
                showMoneyInfo(mallOrder);
            } else if (status == pendingReceiveStatus) {
                bottomLayout.setVisibility(View.GONE);
                showMoneyInfo(mallOrder);
            } else if (status == finishedStatus) {
                // Finished orders offer delete only when the first item has no refund.
                if (getRefundStatusText(goods0) == null) {
                    bottomLayout.setVisibility(View.VISIBLE);
                    btnOne.setVisibility(View.GONE);
                    btnTwo.setVisibility(View.VISIBLE);
                    btnTwo.setText(R.string.delete_order);
                } else {
                    bottomLayout.setVisibility(View.GONE);
                }
                showMoneyInfo(mallOrder);
            } else if (status == refundStatus) {
                // The refund panel shows the first refund record's delivery number, the current
                // label, the apply time and the reason; an empty remark shows "无".
                mRefundInfoLayout.setVisibility(View.VISIBLE);
                MallRefundDetail refundDetail = goods0.getRefundContent().get(0);
                mRefundInfoLayout.setRefundInfo(refundDetail.getDeliveryNbr(), statusText, refundDetail.getApplyTime(), refundDetail.getRefundReason());

                mRefundRemarkLayout.setVisibility(View.VISIBLE);
                if (refundDetail.getRefundRemark() != null && !refundDetail.getRefundRemark().isEmpty()) {
                    mRefundRemarkLayout.setRefundRemarkLayout(refundDetail.getRefundRemark());
                } else {
                    mRefundRemarkLayout.setRefundRemarkLayout("无");
                }
                // Refund states 0 and 1 (rejected or awaiting review) allow cancelling the
                // application; later states hide the bottom bar.
                if (refundDetail.getRefundStatus() <= 1) {
                    bottomLayout.setVisibility(View.VISIBLE);
                    btnOne.setVisibility(View.GONE);
                    btnTwo.setVisibility(View.VISIBLE);
                    btnTwo.setText(R.string.candel_apply);
                } else {
                    bottomLayout.setVisibility(View.GONE);
                }
                //地址
                if (!isEntity) {
                    // Physical refunds show the return address in the address panel instead of the
                    // delivery address.
                    mAddressLayout.setVisibility(View.GONE);
                } else {
                    mAddressLayout.setAddress("回寄地址", goods0.getReturnAddr().getName(), goods0.getReturnAddr().getPhone(), goods0.getReturnAddr().getWhere());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //显示核销人信息
    private void showPersonInfo(MallOrder mallOrder) {
        // Name and phone come from the first item's consumer info.
        mPersonLayout.setVisibility(View.VISIBLE);
        MallConsumerInfo consumerInfos = mallOrder.getVendors().getShopGoods().get(0).getConsumerInfos();
        mPersonLayout.setPerson(consumerInfos.getContactPersonName(), consumerInfos.getContactPersonPhone());
    }

    //显示金额
    private void showMoneyInfo(MallOrder mallOrder) {
        // Shows shipping fee and total price.
        mMoneyLayout.setVisibility(View.VISIBLE);
        mMoneyLayout.setMoney(mallOrder.getShippingPrice(), mallOrder.getTotalPrice());
    }

    /**
     * Runs an order action only after an order has loaded. On success, cancelling a refund reloads
     * the order through loadOrderById before closing, while delete and cancel-order close at once
     * with the endpoint and current order; a toast reports success or failure either way.
     */
    private void sendOrderAction(Map<String, Object> params, final ApiEndpoint endpoint) {
        if (order != null) {
            api.doMallHttpRequestAsync(endpoint, null, params, new ResponseHandler() {
                @Override
                public Object parseResponse(ResponseBean result, ApiRequest request) {
                    return handleResult(result, request);
                }

                public String handleResult(ResponseBean<?> result, ApiRequest apiRequest) {
                    try {
                        if (result != null && result.getState() >= 0) {
                            if (endpoint == ApiEndpoint.CANCEL_ORDER_REFUND) {
                                loadOrderById(order.getId());
                            } else {
                                finishWithResult(endpoint);
                            }
                            ToastUtil.show(R.string.operation_sucess);
                        } else {
                            ToastUtil.show(R.string.operation_failed);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return null;
                }
            });
        }
    }

    /**
     * Returns the action and the order to the caller. Calling super.finish() skips the overriding
     * finish, so saveResult cannot replace this result.
     */
    private void finishWithResult(ApiEndpoint endpoint) {
        Intent intent = new Intent();
        intent.putExtra("orderBusiness", endpoint);
        intent.putExtra("order", order);
        setResult(RESULT_OK, intent);
        super.finish();
    }

    //加载物流信息
    private void loadLogistics(MallOrder mallOrder) {
        // The delivery number is the only parameter.
        params.clear();
        params.put("deliveryNo", mallOrder.getShippingNum());
        api.doMallHttpRequestAsync(ApiEndpoint.QUERY_ORDER_DELIVERY, null, params, new ResponseHandler() {
            @Override
            public Object parseResponse(ResponseBean result, ApiRequest request) {
                return handleResult(result, request);
            }

            public String handleResult(ResponseBean<?> result, ApiRequest apiRequest) {
                try {
                    if (result != null && result.getState() >= 0) {
                        // Keeps the response for the express detail page and shows the first trace
                        // entry's text and time; a negative state hides the panel. Null data or an
                        // empty trace array throws, and the catch leaves the panel as drawn.
                        shipping = (MallShipping) result.getData();
                        TraceData[] data = shipping.getData();
                        mLogisticsLayout.setLogistics(data[0].getContext(), data[0].getTime());
                    } else {
                        mLogisticsLayout.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_order_Logistics:
                Intent intent = new Intent(this, MallExpressDetailActivity.class);
                // Without a loaded shipping result the express page receives only the order.
                if (shipping != null) {
                    intent.putExtra("ShippingModel", shipping);
                }
                intent.putExtra("MallOrder", order);
                startActivity(intent);
                break;
            case R.id.btn_one:
                try {
                    // Acts only when the text is exactly "取消订单", so the cancel_order resource must
                    // resolve to that text.
                    String strOne = btnOne.getText().toString();
                    if (strOne.equals("取消订单")) {
                        showCancelDialog();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.btn_two:
                try {
                    String strTwo = btnTwo.getText().toString();
                    // The action is chosen by button text, so go_pay, delete_order and
                    // candel_apply must resolve to exactly these three literals; any other text
                    // does nothing.
                    if (strTwo.equals("去支付")) {
                        // The pay page's answer returns under payRequestCode.
                        Intent payIntent = new Intent(context, PayActivity.class);
                        payIntent.putExtra("order", order);
                        startActivityForResult(payIntent, payRequestCode);
                    } else if (strTwo.equals("删除订单")) {
                        params.clear();
                        params.put("id", order.getId());
                        sendOrderAction(params, ApiEndpoint.DELETE_ORDER);
                    } else if (strTwo.equals("取消申请")) {
                        params.clear();
                        // Cancelling a refund sends the order id and the first item's purchase id,
                        // the same item whose refund is shown in refund mode.
                        int purchaseID = order.getVendors().getShopGoods().get(0).getPurchase().getPurchaseID();
                        params.put("orderID", order.getId());
                        params.put("purchaseID", purchaseID);
                        sendOrderAction(params, ApiEndpoint.CANCEL_ORDER_REFUND);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;
        }
    }

    //取消订单
    private void showCancelDialog() {
        // The popup is built once, but its data, mode, title and listener are set again on every
        // opening.
        KeyboardUtils.hideKeyboard(this);//隐藏键盘

        if (reasonDialog == null) {
            reasonDialog = new RemindDayPopup(this);
        }
        // No reason is preselected.
        reasonDialog.setData(cancelReasons, new int[]{-1}, -1);
        reasonDialog.setChoiceMode(true, true);
        reasonDialog.setTitle(getResources().getString(R.string.cancel_reason));
        reasonDialog.setListener(new RemindDayPopup.DaySelectionListener() {
            @Override
            public void onDaysSelected(ArrayList<Integer> selectedDays) {
                // Only the first selection is used; its 0-based index becomes a 1-based code, e.g.
                // picking the third reason sends code 3 with that reason's text as "why".
                Integer reasonIndex = selectedDays.get(0);
                String reason = cancelReasons[reasonIndex];

                params.clear();
                params.put("id", order.getId());
                params.put("code", reasonIndex + 1);
                params.put("why", reason);
                sendOrderAction(params, ApiEndpoint.CANCEL_ORDER);
            }
        });
        reasonDialog.show();
    }

    @Override
    public void onResume() {
        super.onResume();
        onLoadData();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // A successful refund hides the bottom bar, reloads the page and sets refundSuccess so
            // the caller learns of it when this page closes.
            case refundRequestCode:
                if (data != null) {
                    refundSuccess = data.getBooleanExtra("refund_success", false);
                    if (refundSuccess) {
                        bottomLayout.setVisibility(View.GONE);
                        setupPage();
                    }
                }
                break;
            // A positive "pay_success" value passes the pay page's intent on as this page's result
            // and closes the page; otherwise the page stays open and the resume reload refreshes
            // it.
            case payRequestCode:
                if (data != null) {
                    int id = data.getIntExtra("pay_success", -1);
                    if (id > 0) {
                        setResult(RESULT_OK, data);
                        finish();
                    }
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Sets the result before the default back handling closes the page.
        saveResult();
        super.onBackPressed();
    }

    @Override
    public void finish() {
        // Every close through finish reports a successful refund; when refundSuccess is false, any
        // result set earlier, e.g. by the pay branch, is kept.
        saveResult();
        super.finish();
    }

    /**
     * Only acts after a successful refund, returning the flag, the current order and the page
     * mode.
     */
    private void saveResult() {
        if (refundSuccess) {
            Intent intent = new Intent();
            intent.putExtra("refund_success", refundSuccess);
            intent.putExtra("order", order);
            intent.putExtra("type", status);
            setResult(RESULT_OK, intent);
        }
    }

    /**
     * Fetches the order again after a refund application was cancelled, then returns it as a
     * CANCEL_ORDER_REFUND result. Unlike setupPage it does not check the response state, and null
     * data leaves the page open.
     */
    private void loadOrderById(int id) {
        Map<String, Object> params = new HashMap<>();
        params.clear();
        params.put("id", id);
        api.doMallHttpRequestAsync(ApiEndpoint.QUERY_ORDER_DETAIL, null, params, new ResponseHandler() {
            @Override
            public Object parseResponse(ResponseBean result, ApiRequest request) {
                return handleResult(result, request);
            }

            public String handleResult(ResponseBean<?> result, ApiRequest apiRequest) {
                if (result.getData() != null) {
                    order = (MallOrder) result.getData();
                    finishWithResult(ApiEndpoint.CANCEL_ORDER_REFUND);
                }
                return null;
            }
        });
    }

}
