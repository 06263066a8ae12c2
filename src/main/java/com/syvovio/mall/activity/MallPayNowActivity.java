/*
 * Runs the single-item "buy now" checkout: one goods item arrives in the launching Intent and the
 * screen moves it through settle, order, charge and payment steps. `onInitData` settles the item
 * to show prices, then loads either receive addresses (physical goods) or ticket owners (virtual
 * goods). Tapping pay first checks a destination and settles again; a successful settle creates
 * the order. The created order is then sent with the chosen channel and the device's IPv4 address
 * to obtain a charge, which is handed to Pingpp. The `step`, `submitting`, `order` and `charge`
 * fields carry the progress between these asynchronous callbacks, and `onActivityResult` receives
 * both the picker results and the Pingpp outcome.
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
import cn.syvovio.chcare.core.webapi.async.ApiServerProvider;
import cn.syvovio.chcare.core.webapi.async.AppManagerApi;
import cn.syvovio.chcare.core.webapi.bean.ResponseBean;
import cn.syvovio.chcare.core.webapi.family.ResponseHandler;
import cn.syvovio.chcare.core.webapi.util.ApiEndpoints.ApiEndpoint;

import com.syvovio.activity.DataLoadingActivity;
import com.syvovio.activity.util.BitmapUtils;
import com.syvovio.activity.util.ToastUtil;
import com.syvovio.activity.widget.ActivityHeaderLayout;
import com.syvovio.common.EmptyUtils;
import com.syvovio.inject.ViewInject;
import com.syvovio.mall.bean.MallCharge;
import com.syvovio.mall.bean.MallConsumerInfo;
import com.syvovio.mall.bean.MallGoodSimple;
import com.syvovio.mall.bean.MallOp;
import com.syvovio.mall.bean.MallOpContent;
import com.syvovio.mall.bean.MallOrderSimple;
import com.syvovio.mall.bean.MallPayInfo;
import com.syvovio.mall.bean.MallPayTime;
import com.syvovio.mall.bean.MallReceiveAddress;
import com.syvovio.mall.bean.MallSettleView;
import com.syvovio.mall.bean.MallTicketOwner;
import com.syvovio.mhome.R;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.pingplusplus.android.Pingpp;

import com.syvovio.activity.util.DateUtils2;

import java.io.Serializable;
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
 * Every server call goes through `apiClient`, and each reply is handled in a `ResponseHandler`
 * that updates the fields and views below.
 */
public class MallPayNowActivity extends DataLoadingActivity implements View.OnClickListener {

	@ViewInject(R.id.activity_title)
	private ActivityHeaderLayout activity_title;

	/**
	 * The content layout must be set before `onInitData`, because `onInitData` uses the injected
	 * views such as `listview` and `address_title`.
	 */
	@Override
	protected void onInit(Bundle savedInstanceState) {
		super.onInit(savedInstanceState);
		setContentLayout("mall_pay_cart_activity");
		onInitData(savedInstanceState);
	}

	/** 支付方式 */
	private final byte PAY_TYPE_ALIPAY = 0;
	/**
	 * The two pay type values double as indexes into `payCheckBoxes`, which `selectPayType`
	 * compares against, so they must follow the order in which `initViews` adds the checkboxes.
	 */
	private final byte PAY_TYPE_WX = 1;

	/**
	 * Channel codes sent in `MallPayInfo`; `startPayment` picks one from `payType` and falls back
	 * to the Alipay code.
	 */
	private final String WX_PAY_CODE = "wx";
	private final String ALIPAY_CODE = "alipay";

	/**
	 * One request code serves both the address picker and the ticket-owner picker;
	 * `onActivityResult` tells the two replies apart by the extras they carry.
	 */
	private final int REQUEST_SELECT_ADDRESS = 100;
	/**
	 * `step` moves from `STEP_SETTLE` to `STEP_ORDER` once an order exists, and to `STEP_PAID`
	 * after a success result; `submitPay` branches on it.
	 */
	private final int STEP_SETTLE = 10;
	private final int STEP_ORDER = 11;
	private final int STEP_PAID = 13;

	@ViewInject(R.id.alipay_check)
	private CheckBox alipay_check;
	@ViewInject(R.id.wx_pay_check)
	private CheckBox wx_pay_check;
	/**
	 * Filled in `initViews` with Alipay at index 0 and WeChat at index 1, matching the pay type
	 * constants.
	 */
	private ArrayList<CheckBox> payCheckBoxes = null;

	private byte payType = PAY_TYPE_ALIPAY;

	/** 是否是实体商品 */
	private boolean isEntityGoods;

	/** 地址图标 */
	@ViewInject(R.id.address_icon)
	private ImageView address_icon;
	@ViewInject(R.id.address_title)
	private TextView address_title;
	@ViewInject(R.id.address)
	private TextView address;
	/** 姓名和电话 */
	@ViewInject(R.id.name_and_phone)
	private TextView name_and_phone;
	@ViewInject(android.R.id.list)
	private ListView listview;
	@ViewInject(R.id.saved_price)
	private TextView saved_price;
	@ViewInject(R.id.postage)
	private TextView postage;
	@ViewInject(R.id.txt_price)
	private TextView txt_price;

	private GoodsAdapter adapter = null;

	private DecimalFormat priceFormat = new DecimalFormat("0.00");

	private AppManagerApi apiClient;

	/**
	 * A cache of the addresses the server returned. `onActivityResult` searches it first and
	 * appends details fetched by `loadReceiveAddressDetail` to it.
	 */
	private List<MallReceiveAddress> receiveAddresses;
	/** 选中的地址ID */
	private String shippingAddressId = null;
	private List<MallTicketOwner> ticketOwners;
	private MallTicketOwner ticketOwner = null;
	/**
	 * Read from the "shopID" extra and copied into every `MallOpContent` that `buildOrderOp`
	 * builds.
	 */
	private int shopId;

	/** 进程 */
	private int step = STEP_SETTLE;
	/** 提交订单请求进行中 */
	private boolean submitting = false;
	/**
	 * Set by `addOrder` from the first order returned. It stays set after a failed or cancelled
	 * payment, so a retry reuses it instead of creating another order.
	 */
	private MallOrderSimple order = null;
	private MallCharge charge = null;

	/**
	 * The API client is obtained in the constructor, so it already exists when `onInit` triggers
	 * the first settle request.
	 */
	public MallPayNowActivity() {
		apiClient = (AppManagerApi) ApiServerProvider.ApiClientFactory.getInstance().getServer(
				ApiServerProvider.ServerType.CHCARE_CHCAREAPPMANAGERAPI_SERVER);
	}

	/**
	 * Both a "goods" extra and a non-negative "shopID" are required; without either, the activity
	 * finishes at once.
	 */
	protected void onInitData(Bundle bundle) {
		Intent intent = getIntent();
		if (intent.getSerializableExtra("goods") != null
				&& intent.getIntExtra("shopID", -1) >= 0) {

			ArrayList<MallGoodSimple> goodsList = new ArrayList<MallGoodSimple>();
			MallGoodSimple goodsSimple = (MallGoodSimple) intent
					.getSerializableExtra("goods");
			// Buy-now always starts at quantity 1; the adapter's plus and minus buttons change it
			// later.
			goodsSimple.setNum(1);
			goodsList.add(goodsSimple);
			/** 确定是实体商品还是虚拟商品 */
			isEntityGoods = goodsSimple.isIsEntity();
			// The adapter must exist before `settleGoods` runs, because `buildOrderOp` and
			// `showSettleSummary` read the goods through it.
			adapter = new GoodsAdapter(goodsList);
			listview.setAdapter(adapter);
			initViews();

			shopId = intent.getIntExtra("shopID", -1);
			// Passing false only refreshes the price summary. On a settle error other than the
			// stock limit (-6) or the buy limit (-25), the activity finishes.
			settleGoods(false);
			// The same address row is reused for both kinds of goods; this relabels it and loads
			// the matching list.
			updateAddressLabel(goodsSimple.isIsEntity());
		} else {
			finish();
		}
	}

	@Override
	public void onClick(View v) {
		// All clicks wired in `initViews` arrive here. The pay button is routed through
		// `submitPay`, which guards against repeated taps.
		switch (v.getId()) {
		case R.id.select_address:
			if (isEntityGoods) {
				Intent intent = new Intent(this,
						MallSelectReceiveAddrActivity.class);
				// The current selection is passed so the picker can mark it; the picker's reply
				// comes back in `onActivityResult` under `REQUEST_SELECT_ADDRESS`.
				intent.putExtra("selected_addr_id", shippingAddressId); // 传入已选择数据
				startActivityForResult(intent, REQUEST_SELECT_ADDRESS);
			} else {
				Intent intent = new Intent(this, SelectTicketOwnerActivity.class);
				intent.putExtra("select_owner", ticketOwner); // 传入已选择数据
				// The "add" flag is true when no ticket owners are known, whether the load has not
				// returned or it returned an empty list.
				intent.putExtra("add", ticketOwners == null || ticketOwners.isEmpty());
				intent.putExtra("fromOrder", true);
				startActivityForResult(intent, REQUEST_SELECT_ADDRESS);
			}
			break;

		case R.id.alipay:
			selectPayType(PAY_TYPE_ALIPAY);
			break;

		case R.id.wx_pay:
			selectPayType(PAY_TYPE_WX);
			break;

		case R.id.btn_pay:
			submitPay();
			break;

		default:
			break;
		}
	}

	/**
	 * Takes the goods kind as a parameter, and the caller passes the same value that was stored in
	 * `isEntityGoods`.
	 */
	private void updateAddressLabel(boolean isEntityGoods) {
		if (isEntityGoods) {
			address_title.setText("收货地址");
			loadReceiveAddresses();
		} else {
			address_title.setText("取票人");
			loadTicketOwners();
		}
	}

	/** 获取电子票取票人列表 */
	private void loadTicketOwners() {
		// The first owner returned is preselected. An empty list clears the selection and shows
		// the prompt text.
		apiClient.doMallHttpRequestAsync(ApiEndpoint.QUERY_TICKET_OWNERS, null, null,
				new ResponseHandler<String>() {
					@Override
					public String parseResponse(ResponseBean<?> result,
							ApiRequest request) {
						if (result.getData() != null) {
							ticketOwners = (List<MallTicketOwner>) result
									.getData();
							if (ticketOwners.isEmpty()) {
								showTicketOwner(null);
							} else {
								showTicketOwner((MallTicketOwner) ticketOwners
										.get(0));
							}
						}
						return null;
					}

				});
	}

	/** 获取收货地址列表 */
	private void loadReceiveAddresses() {
		// Works like `loadTicketOwners`, but a null reply or a negative state leaves the current
		// selection untouched.
		apiClient.doMallHttpRequestAsync(ApiEndpoint.QUERY_RECEIVE_ADDRESS_LIST, null, null,
				new ResponseHandler<String>() {
					@Override
					public String parseResponse(ResponseBean<?> result,
							ApiRequest request) {
						if (result == null || result.getState() < 0) {
							return null;
						}
						if (result.getData() != null) {
							receiveAddresses = (List<MallReceiveAddress>) result
									.getData();
							if (receiveAddresses.isEmpty()) {
								showReceiveAddress(null);
							} else {
								showReceiveAddress((MallReceiveAddress) receiveAddresses
										.get(0));
							}
						}
						return null;
					}
				});
	}

	/**
	 * `shippingAddressId` is the only record of the chosen address that `submitPay` and
	 * `buildOrderOp` read, so a null address also clears it.
	 */
	private void showReceiveAddress(MallReceiveAddress on) {
		if (on == null) {
			shippingAddressId = null;
			address_icon.setVisibility(View.GONE);
			name_and_phone.setVisibility(View.GONE);
			address.setText("请填写收货地址");
		} else {
			shippingAddressId = on.getAddressId();
			address_icon.setVisibility(View.VISIBLE);
			name_and_phone.setVisibility(View.VISIBLE);
			address.setText(on.getFullAddress());
			name_and_phone.setText(on.getContactName() + "   "
					+ on.getContactPhone());
		}

	}

	/**
	 * Stores the owner in `ticketOwner`, which `submitPay` checks and `buildOrderOp` copies into
	 * the consumer info.
	 */
	private void showTicketOwner(MallTicketOwner on) {
		if (on == null) {
			ticketOwner = null;
			address_icon.setVisibility(View.GONE);
			name_and_phone.setVisibility(View.GONE);
			address.setText("请填写票务信息");
		} else {
			ticketOwner = on;
			address_icon.setVisibility(View.GONE);
			// Owners have no address text, so only the name-and-phone line remains visible.
			address.setVisibility(View.GONE);
			name_and_phone.setVisibility(View.VISIBLE);
			name_and_phone.setText(on.getName() + "   "
					+ on.getPhone());
		}

	}

	private void initViews() {
		// Index order here must match the pay type constants; see `selectPayType`.
		payCheckBoxes = new ArrayList<CheckBox>();
		payCheckBoxes.add(alipay_check);
		payCheckBoxes.add(wx_pay_check);

		findViewById(R.id.select_address).setOnClickListener(this);
		findViewById(R.id.alipay).setOnClickListener(this);
		findViewById(R.id.wx_pay).setOnClickListener(this);
		findViewById(R.id.btn_pay).setOnClickListener(this);
		activity_title.setTitle("提交订单");
		activity_title.setLeftButtonClicklistener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * The saved amount is the full original price of all items minus the goods part of the payable
	 * total. For example, two items at an original price of 50 with a need-pay of 90, of which 10
	 * is shipping, give 100 - (90 - 10) = 20.
	 */
	private void showSettleSummary(MallSettleView settleView) {
		float allPrice = settleView.getNeedPayPrice();
		float deliveryPrice = settleView.getShippingPrice();
		// Shipping under one cent counts as zero, so the postage line shows the free-postage label
		// rather than a price.
		if (deliveryPrice < 0.01)
			deliveryPrice = 0;
		// The original prices come from the local adapter, while the totals come from the server's
		// settle view.
		int count = adapter.getCount();
		float beforespecialPrice = 0;
		for (int i = 0; i < count; i++) {
			MallGoodSimple goods = adapter.getGoods(i);
			float additionPrice = goods.getPurchase().getOrigiPrice();
			beforespecialPrice += goods.getNum() * additionPrice;
		}
		txt_price.setText("￥" + priceFormat.format(allPrice));
		float savedPrice = beforespecialPrice
				- (allPrice - deliveryPrice);
		saved_price.setText("已省￥" + priceFormat.format(savedPrice));
		postage.setText(deliveryPrice == 0 ? "包邮" : "￥"
				+ priceFormat.format(deliveryPrice));
	}

	/** 加载选中的地址 */
	private void loadReceiveAddressDetail(String addressId) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("id", addressId);
		apiClient.doMallHttpRequestAsync(ApiEndpoint.QUERY_RECEICE_ADDRESS_DETAIL, null, params,
				new ResponseHandler<String>() {
					@Override
					public String parseResponse(ResponseBean<?> result,
							ApiRequest request) {
						if (result != null && result.getState() >= 0
								&& result.getData() != null) {
							MallReceiveAddress on = (MallReceiveAddress) result
									.getData();
							// The fetched address is appended so that a later pick of the same ID
							// is found locally without another request.
							if (receiveAddresses == null)
								receiveAddresses = new ArrayList<MallReceiveAddress>();
							receiveAddresses.add(on);
							showReceiveAddress(on);
						} else {
							showReceiveAddress(null);
						}
						return null;
					}
				});
	}

	/** 根据step进行操作 */
	private void submitPay() {
		// In `STEP_SETTLE`, a settle request runs again and `addOrder` follows it. In
		// `STEP_ORDER`, an order already exists, so only a new charge is requested.
		if (step == STEP_SETTLE) {
			if (isEntityGoods && shippingAddressId == null) {
				ToastUtil.show("请选择收货地址");
				return;
			}
			if (!isEntityGoods && (ticketOwner == null || ticketOwner.getId() == null)) {
				ToastUtil.show("请选择取票人信息");
				return;
			}
			// `submitting` stays true from here until the settle reply, and again through the
			// order request, so extra taps during that time do nothing.
			if (submitting) {
				return;
			}
			submitting = true;
			settleGoods(true);

		} else if (step == STEP_ORDER) {
			startPayment();
		}
	}

	/**
	 * Builds the request body shared by the settle and add-order calls from the current adapter
	 * quantities, `shopId`, `shippingAddressId` and `ticketOwner`.
	 */
	private MallOp buildOrderOp() {
		int count = adapter.getCount();
		List<MallOpContent> opContents = new ArrayList<MallOpContent>();
		for (int i = 0; i < count; i++) {
			MallGoodSimple goods = (MallGoodSimple) adapter
					.getGoods(i);
			MallOpContent content = new MallOpContent();
			content.setContentId(goods.getID());
			content.setGoodsNum(goods.getNum());
			content.setShopId(shopId);
			content.setPurchaseID(goods.getPurchase().getPurchaseID());
			// Only virtual goods carry consumer info, holding the single selected ticket owner.
			if (!goods.isIsEntity()) {
				MallConsumerInfo consumerInfo = new MallConsumerInfo();
				List<MallTicketOwner> owners = new ArrayList<MallTicketOwner>();
				owners.add(ticketOwner);
				consumerInfo.setTicketOwners(owners);
				// When no owner is selected, the consumer info is built but not attached to the
				// content.
				if (ticketOwner != null) {
					consumerInfo.setContactPersonName(ticketOwner.getName());
					consumerInfo.setContactPersonPhone(ticketOwner.getPhone());
					content.setConsumerInfos(consumerInfo);
				}
			}
			opContents.add(content);
		}
		MallOp mallOp = new MallOp(5, (byte) 1);
		// For virtual goods this is normally null, because the ticket-owner path never sets an
		// address ID.
		mallOp.setShippingAddrID(shippingAddressId);
		mallOp.setOpContents(opContents);
		return mallOp;
	}

	/**
	 * `addOrder` selects the follow-up: true means submit an order after a successful settle,
	 * false means only redraw the price summary.
	 */
	private void settleGoods(final boolean addOrder) {

		apiClient.doMallHttpRequestAsync(ApiEndpoint.SETTLE_GOODS, buildOrderOp(), null,
				new ResponseHandler<String>() {

					@Override
					public String parseResponse(ResponseBean<?> result,
							ApiRequest request) {
						// The submit guard is released when the reply arrives, and `addOrder` sets
						// it again for the order request.
						if (addOrder) {
							submitting = false;
						}
						if (result != null && result.getState() >= 0
								&& result.getData() != null) {
							Map<String, MallSettleView> settleViewList = (Map<String, MallSettleView>) result
									.getData();
							// Only the first settle view is used; with a single item and a single
							// shop, one entry is expected.
							if (!settleViewList.isEmpty()) {
								MallSettleView settleView = settleViewList
										.values().iterator().next();
								if (addOrder) {
									addOrder();
								} else {
									showSettleSummary(settleView);
								}
							}

						} else {
							// State -6 reports the stock limit and -25 the buy limit; both show a
							// message and keep the screen open. Any other failure finishes the
							// activity.
							if (result != null && result.getState() == -6) {
								ToastUtil.show(R.string.mall_good_store_limit);
							}
							else if (result != null && result.getState() == -25) {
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
	 * Shows the loading dialog, which stays up through the charge request in `startPayment` unless
	 * an early failure dismisses it.
	 */
	private void addOrder() {
		showLoadingDialog();
		submitting = true;
		apiClient.doMallHttpRequestAsync(ApiEndpoint.ADD_ORDER, buildOrderOp(), null,
				new ResponseHandler<String>() {

					@Override
					public String parseResponse(ResponseBean<?> result,
							ApiRequest request) {
						// Cleared before the reply is checked, so a failed order lets the user tap
						// pay again from `STEP_SETTLE`.
						submitting = false;
						if (result == null || result.getState() < 0
								|| result.getData() == null) {
							dismissLoadingDialog();
							ToastUtil.show("提交订单失败，请重试");
							return null;
						}
						List<MallOrderSimple> orderList = (List<MallOrderSimple>) result
								.getData();
						if (orderList.isEmpty()) {
							dismissLoadingDialog();
							return null;
						}
						order = (MallOrderSimple) orderList.get(0);
						// From here on, `submitPay` skips settling and calls `startPayment` with
						// the stored order.
						step = STEP_ORDER;
						startPayment();
						return null;
					}
				});
	}

	/** 获取pingcharge对象 */
	private void startPayment() {
		// An empty order list from `addOrder` leaves `order` null. In that case only the dialog is
		// closed.
		if (order == null) {
			dismissLoadingDialog();
			return;
		}
		String ipAddress = getLocalIpAddress();
		// The device's IPv4 address is part of the charge request. Without one, payment stops here
		// and `step` stays unchanged, so the user can retry.
		if (ipAddress == null) {
			dismissLoadingDialog();
			ToastUtil.show("未获取到本机ip，请稍候重试!");
			return;
		}
		// 创建payment
		showLoadingDialog();
		String payCode = ALIPAY_CODE;
		// Any value other than `PAY_TYPE_WX` keeps the Alipay code.
		if (payType == PAY_TYPE_ALIPAY) {
			payCode = ALIPAY_CODE;
		} else if (payType == PAY_TYPE_WX) {
			payCode = WX_PAY_CODE;
		}
		MallPayInfo payInfo = new MallPayInfo(order.getOrderId(),
				payCode, ipAddress);
		// The amount is sent in cents, rounded to the nearest cent, so 12.50 becomes 1250 and the
		// float 2.10 (a little under 2.1) becomes 210.
		payInfo.setAmount(Math.round(order.getNeedPayPrice() * 100));
		final List<MallPayInfo> payInfos = new ArrayList<MallPayInfo>();
		payInfos.add(payInfo);

		apiClient.doMallHttpRequestAsync(ApiEndpoint.QUERY_PING_CHARGE, payInfos, null,
				new ResponseHandler<String>() {

					@Override
					public String parseResponse(ResponseBean<?> result,
							ApiRequest request) {
						// The dialog is dismissed on every reply, before the result is checked.
						dismissLoadingDialog();
						if (result == null || result.getState() < 0
								|| result.getData() == null) {
							ToastUtil.show("获取支付凭据失败，请重试");
							return null;
						}
						List<MallCharge> chargeList = (List<MallCharge>) result
								.getData();
						if (chargeList.isEmpty()) {
							return null;
						}
						// Only the first charge is used. An empty list ends silently, and `charge`
						// keeps its previous value.
						charge = chargeList.get(0);
						createPingPayment();
						return null;
					}
				});
	}

	private void createPingPayment() {
		if (charge != null) {
			// The charge is serialized back to JSON for Pingpp. Its outcome arrives in
			// `onActivityResult` with `Pingpp.REQUEST_CODE_PAYMENT`.
			Pingpp.createPayment(this, new Gson().toJson(charge));
		}
	}

	/**
	 * Called only for a "success" result from Pingpp. It reads `order`, which `addOrder` set
	 * before any payment could start.
	 */
	private void onPaySuccess() {
		step = STEP_PAID;
		// The payment time is sent as a minute-precision local time string in yyyy-MM-dd HH:mm
		// form. The reply is ignored.
		MallPayTime payTime = new MallPayTime(DateUtils2.formatDate(new Date(
				System.currentTimeMillis()), "yyyy-MM-dd HH:mm"));
		payTime.setOrderId(order.getOrderId());
		apiClient.doMallHttpRequestAsync(ApiEndpoint.POST_PAY_SUCCESS, payTime, null,
				new ResponseHandler<String>() {

					@Override
					public String parseResponse(ResponseBean<?> result,
							ApiRequest request) {
						return null;
					}
				});
		// The result screen receives the order's need-pay price as a string.
		Intent intent = new Intent(MallPayNowActivity.this, PayResultActivity.class);
		intent.putExtra("price", String.valueOf(order.getNeedPayPrice()));
		startActivity(intent);
		step = STEP_PAID;
		finish();
	}

	/**
	 * Renders the goods rows with quantity controls. Each quantity change re-settles on the server
	 * and rolls the count back if the settle fails.
	 */
	private class GoodsAdapter extends BaseAdapter {

		private ArrayList<MallGoodSimple> goodsList = null;
		/**
		 * Shared by all rows: each plus or minus click stores the count from before the change
		 * here, and `updateGoodsNum` restores it on failure.
		 */
		private int lastNum = 1;
		/**
		 * Row heights are read from dimension resources. `itemHeight2` is used for rows that show
		 * both attributes and a buy limit.
		 */
		private int itemHeight = 0;
		//有限购和规格的item高度
		private int itemHeight2 = 0;

		private DisplayImageOptions displayOptions = null;
		private ImageLoader imageLoader;

		@Override
		public Object getItem(int position) {
			return getGoods(position);
		}

		public GoodsAdapter(ArrayList<MallGoodSimple> goodsList) {
			this.goodsList = goodsList;
			imageLoader = ImageLoader
					.getInstance();
			displayOptions = BitmapUtils.buildDisplayOptions(
					-1, false);
			itemHeight = getResources().getDimensionPixelSize(R.dimen.goods_item_height);
			itemHeight2 = getResources().getDimensionPixelSize(R.dimen.goods_item_height2);
			updateListLayoutHeight();
		}

		/** 更新listview的高度适配, item高度相近只需要计算实际的最后高度*/
		public void updateListLayoutHeight() {
			// The ListView gets an explicit total height equal to the sum of all its rows, so it
			// can sit inside the page's layout.
			int height = 0;
			if (getCount() >0) {
				int count= 0;
				for (MallGoodSimple goods: goodsList) {
					// A row is tall only when it has a real buy limit (positive and not
					// `Integer.MAX_VALUE`) and non-empty attributes, which is the same test
					// `getView` uses; every other row is counted as short.
					if (goods.getBuyLimit() > 0 && goods.getBuyLimit() != Integer.MAX_VALUE && goods.getPurchase().getAttributesContent()!= null && !goods.getPurchase().getAttributesContent().isEmpty())
					{
						continue;
					} else {
						count ++;
					}
				}
				// This equals short rows × `itemHeight` plus tall rows × `itemHeight2`. For
				// example, with heights 100 and 130 and one tall item, the result is 130 × 1 - 0 ×
				// 30 = 130.
				height = itemHeight2 * getCount() - count * (itemHeight2 - itemHeight);
			}
			listview.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, height));
		}

		@Override
		public int getCount() {
			return goodsList == null ? 0 : goodsList.size();
		}

		public MallGoodSimple getGoods(int index) {
			return (MallGoodSimple) goodsList.get(index);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}


		/**
		 * The quantity is changed locally first, because `buildOrderOp` reads it from the goods
		 * object when it builds the settle request.
		 */
		private void updateGoodsNum(final int position, int num) {
			getGoods(position).setNum(num);
			// A new quantity needs a new order; a failed settle puts the step back with the number.
			final int lastStep = step;
			if (step == STEP_ORDER) {
				step = STEP_SETTLE;
			}
			apiClient.doMallHttpRequestAsync(ApiEndpoint.SETTLE_GOODS, buildOrderOp(), null,
					new ResponseHandler<String>() {

						@Override
						public String parseResponse(ResponseBean<?> result,
								ApiRequest request) {
							if (result != null && result.getState() >= 0
									&& result.getData() != null) {
								Map<String, MallSettleView> settleViewList = (Map<String, MallSettleView>) result
										.getData();
								if (!settleViewList.isEmpty()) {
									MallSettleView settleView = settleViewList
											.values().iterator().next();
									showSettleSummary(settleView);
									GoodsAdapter.this.notifyDataSetChanged();
								}

							} else {
								// On any failed settle, the quantity and step are put back. The
								// list is not redrawn, so the row's count text is only refreshed
								// by a later redraw.
								getGoods(position).setNum(lastNum);
								step = lastStep;
							}
							// The limit messages are shown after the rollback. The buy-limit
							// message includes the item's limit number.
							if (result != null && result.getState() == -6) {
								ToastUtil.show(R.string.mall_good_store_limit);
							} else if (result != null && result.getState() == -25) {
								ToastUtil.show(getString(R.string.mall_good_buy_limit2, getGoods(position).getBuyLimit()));
							}
							return null;
						}
					});

		}

		/**
		 * Uses the `ItemHolder` pattern: views are looked up once when a row is inflated, then
		 * reused from the tag when the row is recycled.
		 */
		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ItemHolder holder = null;
			final MallGoodSimple goods = getGoods(position);

			if (convertView == null) {
				LayoutInflater mInflater = LayoutInflater
						.from(getApplicationContext());
				convertView = mInflater.inflate(
						R.layout.mall_shopping_car_listitem, null);
				holder = new ItemHolder();

				holder.checkBox = (CheckBox) convertView
						.findViewById(R.id.selected);
				holder.image = (ImageView) convertView
						.findViewById(R.id.shopcar_item_prodImage_img);
				holder.count = (TextView) convertView
						.findViewById(R.id.shopcar_item_prodCount_text);
				holder.name = (TextView) convertView
						.findViewById(R.id.shopcar_item_prodName_text);
				holder.price = (TextView) convertView
						.findViewById(R.id.shopcar_item_prodPrice_text);
				holder.size = (TextView) convertView
						.findViewById(R.id.shopcar_item_size);
				holder.reduceButton = (TextView) convertView
						.findViewById(R.id.pop_reduce);
				holder.originPrice = (TextView) convertView
						.findViewById(R.id.origin_price);
				holder.addButton = (TextView) convertView
						.findViewById(R.id.pop_add);
				holder.buyLimit = (TextView) convertView
						.findViewById(R.id.buy_limit);
				holder.content = (LinearLayout) convertView
						.findViewById(R.id.main_content);
				convertView.setTag(holder);
			} else {
				holder = (ItemHolder) convertView.getTag();
			}

			// Without a photo the image is left untouched, so a recycled row can still show an
			// earlier image.
			if (goods.getPhoto() != null) {
				String url = BitmapUtils.buildFileUrl(goods.getPhoto(), false);
				imageLoader.displayImage(url, holder.image, displayOptions);
			}

			holder.checkBox.setVisibility(View.GONE);
			holder.name.setText(goods.getName());
			holder.price.setText("￥ " + priceFormat.format(goods.getPurchase().getSellPrice()));
			holder.originPrice.setVisibility(View.VISIBLE);
			holder.originPrice.setText("￥" + priceFormat.format(goods.getPurchase().getOrigiPrice()));
			holder.originPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
			Map<String, Object> attributes = goods.getPurchase().getAttributesContent();

			if (attributes != null && !attributes.isEmpty()) {
				holder.size.setVisibility(View.VISIBLE);
				StringBuilder builder = new StringBuilder();
				for (String key : attributes.keySet()) {
					builder.append(attributes.get(key)).append("; ");
				}
				holder.size.setText(builder.toString());
			} else {
				holder.size.setVisibility(View.GONE);
			}
			if (goods.getBuyLimit() > 0 && goods.getBuyLimit() != Integer.MAX_VALUE) {
				holder.buyLimit.setVisibility(View.VISIBLE);
				holder.buyLimit.setText("限购" + goods.getBuyLimit() + "件");
			} else {
				holder.buyLimit.setVisibility(View.GONE);
			}
			// The row height follows the same both-visible rule as `updateListLayoutHeight`, so
			// the list's total height matches the rows.
			if (holder.size.getVisibility() != View.GONE && holder.buyLimit.getVisibility() != View.GONE) {
				convertView.setLayoutParams(new AbsListView.LayoutParams(
						AbsListView.LayoutParams.MATCH_PARENT, itemHeight2));
			} else {
				convertView.setLayoutParams(new AbsListView.LayoutParams(
					AbsListView.LayoutParams.MATCH_PARENT, itemHeight));
			}
			holder.count.setText(String.valueOf(goods.getNum()));
			//检测库存
			if ((goods.getPurchase().getStock() > 0
					&& goods.getNum() >= goods.getPurchase().getStock()) || goods.getNum() >= goods.getBuyLimit()) {
				// This branch is taken when the count has reached the stock (checked only when
				// stock is positive) or the buy limit. The plus button is greyed out and its click
				// only explains why.
				holder.addButton.setTextColor(getResources()
						.getColor(R.color.goods_count_invalid));
				holder.addButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (goods.getPurchase().getStock() > 0
								&& goods.getNum() >= goods.getPurchase().getStock()) {
							ToastUtil.show("该商品库存不足");
						} else if (goods.getNum() >= goods.getBuyLimit()) {
							ToastUtil.show("每个账户限购" + goods.getBuyLimit() + "件");
						}
					}
				});
			} else {
				holder.addButton.setTextColor(getResources().getColor(
						R.color.goods_count_valid));
				holder.addButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// `lastNum` records the count before the change so that `updateGoodsNum`
						// can restore it if the settle fails.
						lastNum = goods.getNum();
						int num = lastNum + 1;
						updateGoodsNum(position, num);
					}
				});
			}
			//检测减号是否可用
			if (goods.getNum() <= 1) {
				// At quantity 1 the minus button is greyed out and made unclickable; the click
				// handler below also refuses to go below 1.
				holder.reduceButton.setClickable(false);
				holder.reduceButton.setTextColor(getResources().getColor(
						R.color.goods_count_invalid));
			} else {
				holder.reduceButton.setClickable(true);
				holder.reduceButton.setTextColor(getResources().getColor(
						R.color.goods_count_valid));
				holder.reduceButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						lastNum = goods.getNum();
						int num = lastNum - 1;
						if (num > 0) {
							updateGoodsNum(position, num);
						}
					}
				});
			}

			holder.content.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(MallPayNowActivity.this,
							MallProductDetailActivity.class);
					// Reads the item through the activity's adapter by position to open its detail
					// page.
					intent.putExtra("id", adapter.getGoods(position).getID());
					startActivity(intent);
				}
			});
			return convertView;
		}
	}

	/**
	 * Caches the child views of one row so that recycled rows skip `findViewById`.
	 */
	private class ItemHolder {
		public CheckBox checkBox;
		public ImageView image;
		public TextView name;
		public TextView price;
		public TextView size;
		public TextView reduceButton;
		public TextView count;
		public TextView addButton;
		public TextView originPrice;
		public TextView buyLimit;
		public LinearLayout content;
	}

	/** 获取本机ip，默认为仅ipv4 */
	private String getLocalIpAddress() {
		try {
			// Walks every network interface and returns the first IPv4 address that is not
			// loopback.
			Enumeration<NetworkInterface> en = NetworkInterface
					.getNetworkInterfaces();
			while (en.hasMoreElements()) {
				NetworkInterface intf = en.nextElement();
				Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
				while (enumIpAddr.hasMoreElements()) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress()
							&& (inetAddress instanceof Inet4Address)) {
						return inetAddress.getHostAddress().toString();
					}

				}
			}
		} catch (Exception e) {
			// Any error while listing interfaces is treated as having no address, and
			// `startPayment` reports that to the user.
			return null;
		}
		return null;
	}

	/**
	 * Clicking the current type does nothing. Otherwise, only the checkbox whose index equals the
	 * new type is checked.
	 */
	private void selectPayType(byte payType) {
		if (this.payType != payType) {
			this.payType = payType;
			for (int i = 0; i < payCheckBoxes.size(); i++) {
				payCheckBoxes.get(i).setChecked(i == payType);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Both pickers reply here. An address reply carries "selected_addr_id", and a ticket-owner
		// reply carries "number".
		if (requestCode == REQUEST_SELECT_ADDRESS && resultCode == RESULT_OK) { // 成功选择
			if (data.hasExtra("selected_addr_id")) {
				String addressId = (String) data
						.getSerializableExtra("selected_addr_id"); // 已选择地址
				// An empty ID clears the selection, which makes `submitPay` ask for an address
				// again.
				if (EmptyUtils.isEmptyString(addressId)) {
					showReceiveAddress(null);
				} else {
					boolean loaded = false;
					if (receiveAddresses != null && (!receiveAddresses.isEmpty())) {
						for (MallReceiveAddress on : receiveAddresses) {
							// An address already in the cache is shown without a request.
							// Otherwise `loadReceiveAddressDetail` fetches it and adds it to the
							// cache.
							if (on.getAddressId().equals(addressId)) {
								loaded = true;
								showReceiveAddress(on);
								break;
							}
						}
					}
					if (!loaded) { // 列表内找不到
						loadReceiveAddressDetail(addressId);
					}
				}
			} else if (data.hasExtra("number")) {
				// The chosen owner arrives under "check_owner". If it is missing, the previous
				// `ticketOwner` is shown again.
				Serializable addressId = data
						.getSerializableExtra("check_owner"); // 已选择取票人
				if (addressId != null) {
					ticketOwner = (MallTicketOwner)addressId;
				}
				int number = data.getIntExtra("number", -1);
				// A count of 0 clears the cached owner list, so the next picker launch passes
				// add=true.
				if (number == 0 && ticketOwners != null) {
					ticketOwners.clear();
				}
				showTicketOwner(ticketOwner);
			}
		} else if (requestCode == Pingpp.REQUEST_CODE_PAYMENT && resultCode == RESULT_OK) {
			// Pingpp returns "success", "fail", "cancel" or "invalid" in "pay_result", together
			// with an optional error message.
			String result = data.getExtras().getString("pay_result");
			String errorMsg = data.getExtras().getString("error_msg"); // 错误信息
			if ("success".equals(result)) {
				onPaySuccess();
			} else {
				// On any non-success result the order is kept and the step is set to `STEP_ORDER`,
				// so the next tap on pay requests a fresh charge for the same order.
				step = STEP_ORDER;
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
}
