/*
 * Android screen for filing a refund on a mall order. On start it reads the order id, the purchase
 * id and whether the goods are physical from the launching intent, and asks the server for the
 * refundable amount. For physical goods it sets up a photo grid backed by picPaths, where a
 * placeholder entry draws the add cell while fewer than four photos are chosen. Submitting checks
 * the required choices, uploads each chosen photo and gathers the returned ids, and sends the
 * request built up in applyRefund only once every upload has answered. On success it returns
 * RESULT_OK with a flag and closes.
 */
package com.syvovio.mall.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.syvovio.chcare.core.webapi.async.ApiRequest;
import cn.syvovio.chcare.core.webapi.async.AppManagerApi;
import cn.syvovio.chcare.core.webapi.async.ApiServerProvider.ApiClientFactory;
import cn.syvovio.chcare.core.webapi.async.ApiServerProvider.ServerType;
import cn.syvovio.chcare.core.webapi.bean.ResponseBean;
import cn.syvovio.chcare.core.webapi.family.ResponseHandler;
import cn.syvovio.chcare.core.webapi.util.ApiEndpoints.ApiEndpoint;

import com.syvovio.activity.DataLoadingActivity;
import com.syvovio.activity.anniversary.RemindDayPopup;
import com.syvovio.activity.util.BitmapUtils;
import com.syvovio.activity.util.ToastUtil;
import com.syvovio.activity.widget.ActivityHeaderLayout;
import com.syvovio.activity.widget.PhotoSelectPopupView;
import com.syvovio.activity.widget.input.utils.KeyboardUtils;
import com.syvovio.common.Logger;
import com.syvovio.inject.Page;
import com.syvovio.inject.ViewInject;
import com.syvovio.mall.adapter.GoodsListAdapter;
import com.syvovio.mall.bean.MallApplyRefund;
import com.syvovio.mall.holder.RefundPhotoHolder;
import com.syvovio.mhome.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Page(pageId = R.layout.mall_refund_activity)
public class MallRefundActivity extends DataLoadingActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener, GoodsListAdapter.ItemBindListener {
	@ViewInject(id = R.id.title_layt)
	private ActivityHeaderLayout mTitleLayout;
	@ViewInject(id = R.id.refund_money_txt)
	private TextView mRefundMoneyTxt;
	@ViewInject(id = R.id.Layout_goods_status)
	private LinearLayout mLayoutGoodsStatus;
	@ViewInject(id = R.id.goods_status_txt)
	private TextView mGoodsStatusTxt;
	@ViewInject(id = R.id.Layout_refund_reason)
	private LinearLayout mLayoutRefundReason;
	@ViewInject(id = R.id.refund_reason_txt)
	private TextView mReasonStatusTxt;
	@ViewInject(id = R.id.refund_explanation)
	private EditText mExplanEdt;
	@ViewInject(id = R.id.refund_gridview)
	private GridView mRefundGridView;

	/**
	 * Request body built in steps: ids and the goods flag in initData, the amount from the server,
	 * the reason from the dialog, and the remark, images and quantity at submit.
	 */
	private MallApplyRefund applyRefund;
	private String[] refundStates, refundReasons;
	/**
	 * One popup serves both the goods-status and the reason choice; each opening resets its data,
	 * title and listener, so it holds the settings of whichever row was tapped last.
	 */
	private RemindDayPopup optionDialog;
	
	private PhotoSelectPopupView picPicker;// 图片选择视图
	private GoodsListAdapter picAdapter;
	/**
	 * Placeholder entry in picPaths that renders as the add-photo cell; it is kept at the end of
	 * the list and only while there is room for more photos.
	 */
	private final String addPicTag = "addPic";
	private int purchaseId, orderId;
	private AppManagerApi apiClient = (AppManagerApi) ApiClientFactory.getInstance()
			.getServer(ServerType.CHCARE_CHCAREAPPMANAGERAPI_SERVER);
	/**
	 * Backing list of the grid adapter: chosen file paths, plus the placeholder when there is
	 * room.
	 */
	private List<String> picPaths = new ArrayList<String>();
	private boolean isEntity = true;
	/**
	 * Filled by upload callbacks in the order they complete, not in the order the photos were
	 * chosen.
	 */
	private List<String> uploadedPicIds = new ArrayList<String>();
	private int uploadCount = 0;

	/**
	 * Listeners are wired before the data is read and the amount request is started.
	 */
	@Override
	protected void onInit(Bundle savedInstanceState) {
		super.onInit(savedInstanceState);
		initViews();
		initData();
	}

	private void initViews() {
		mTitleLayout.getmTitleView().setText(R.string.request_refund);
		mTitleLayout.getmBtnRt().setVisibility(View.VISIBLE);
		mTitleLayout.getmBtnRt().setText(R.string.submit);
		mTitleLayout.getmBtnRt().setOnClickListener(this);
		mTitleLayout.getmBtnBack().setOnClickListener(this);
		mLayoutGoodsStatus.setOnClickListener(this);
		mLayoutRefundReason.setOnClickListener(this);
		mRefundGridView.setOnItemClickListener(this);
	}

	private void initData() {

		try {
			applyRefund = new MallApplyRefund();
			// Missing extras default to -1, and that value is sent to the server unchanged.
			orderId = getIntent().getIntExtra("orderId", -1);
			purchaseId = getIntent().getIntExtra("purchaseId", -1);
			// Defaults to false when the extra is absent, overriding the field's initial true;
			// picAdapter is created only on the physical-goods branch, so code that uses it must
			// only run for physical goods.
			isEntity = getIntent().getBooleanExtra("isEntity", false);
			applyRefund.setOrderId(orderId);
			applyRefund.setPurchaseID(purchaseId);

			refundStates = getResources().getStringArray(R.array.refund_state_string);
			refundReasons = getResources().getStringArray(R.array.refund_reason_string);
			loadRefundAmount();
			if (isEntity) {
				applyRefund.setIsReturnGoods(true);
				// The grid starts with just the add cell.
				picPaths.add(addPicTag);
				picAdapter = new GoodsListAdapter(this, picPaths, RefundPhotoHolder.class, this);
				mRefundGridView.setAdapter(picAdapter);
			} else {// 服务类商品不显示货物状态选择选项
				applyRefund.setIsReturnGoods(false);
				mLayoutGoodsStatus.setVisibility(View.GONE);
				mRefundGridView.setVisibility(View.GONE);
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	private void loadRefundAmount() {
		// The ids travel in the parameter map and the request body is null.
		Map<String, Object> maps = new HashMap<String, Object>();
		maps.put("purchaseID", purchaseId);
		maps.put("orderID", orderId);
		apiClient.doMallHttpRequestAsync(ApiEndpoint.REFUND_AMOUNT, null, maps, new ResponseHandler() {
			@Override
			public Object parseResponse(ResponseBean data, ApiRequest request) {
				return saveResult(data, request);
			}

			@SuppressWarnings("unchecked")
			public Float saveResult(ResponseBean<?> data, ApiRequest request) {
				// A non-negative state with data counts as success; the payload is cast to Float,
				// shown with a yuan sign and stored as the refund money, otherwise a toast shows
				// the state code.
				if (data.getState() >= 0 && data.getData() != null) {
					Float amount = (Float) data.getData();
					mRefundMoneyTxt.setText("￥" + amount);
					applyRefund.setRefundMoney(amount);
				} else {
					ToastUtil.show("获取价格失败,错误码：" + data.getState() + ",请退出重试");
				}
				return null;
			}
		});
	}
	
	//绑定gridview 数据 
		@Override
		public void onItemBound(int position, Object holder) {
			// Each cell is either the add placeholder (add icon, no delete button) or a photo
			// scaled to 80x80. The delete button is tagged with its position so the del_btn case
			// in onClick knows which entry to remove.
			RefundPhotoHolder mHolder = (RefundPhotoHolder) holder;
			String imgpath = picPaths.get(position);
			if (imgpath.equals(addPicTag)) {
				mHolder.deleteBtn.setVisibility(View.GONE);
				mHolder.selectImg.setImageResource(R.drawable.mall_refund_add);
			} else {
				mHolder.deleteBtn.setVisibility(View.VISIBLE);
				Bitmap bm = BitmapUtils.decodeFileScaled(imgpath, 80, 80);
				mHolder.selectImg.setImageBitmap(bm);
			}
			mHolder.deleteBtn.setOnClickListener(this);
			mHolder.deleteBtn.setTag(position);
		}

	/**
	 * Only the placeholder cell reacts; showPicPicker takes the placeholder out of picPaths before
	 * the popup opens.
	 */
	@Override
	public void onItemClick(AdapterView<?> listView, View view, int position, long arg3) {
		Object item = listView.getAdapter().getItem(position);
		if (item.equals(addPicTag)) {
			showPicPicker();
			picPicker.showPopup();
		}
	}

	@Override
	public void onClick(View v) {
		String goodsStatus, refundReason;
		switch (v.getId()) {
		case R.id.header_btnback:
			finish();
			break;
		case R.id.header_btnrt:
			goodsStatus = mGoodsStatusTxt.getText().toString().trim();
			refundReason = mReasonStatusTxt.getText().toString().trim();
			// Goods status is required only for physical goods, while a reason is always required;
			// if both pass, submission starts with the photo uploads.
			if (isEntity && (goodsStatus == null || goodsStatus.length() <= 0)) {
				ToastUtil.show("请选择货物状态");
			} else if (refundReason == null || refundReason.length() <= 0) {
				ToastUtil.show("请选择退款原因");
			} else {// 确认提交按钮
				uploadPics();
			}
			break;
		case R.id.Layout_goods_status:
			KeyboardUtils.hideKeyboard(this);
			// The row's current text is looked up in refundStates to preselect it; it stays -1 if
			// nothing was chosen yet, so the dialog opens with no selection. Example: showing the
			// second state gives position 1.
			CharSequence status = mGoodsStatusTxt.getText() == null ? "" : mGoodsStatusTxt.getText();
			int position = -1;
			for (int i = 0; i < refundStates.length; i++) {
				if (refundStates[i].equals(status)) {
					position = i;
					break;
				}
			}
			if (optionDialog == null) {
				optionDialog = new RemindDayPopup(this);
			}
			optionDialog.setData(refundStates, new int[] { position }, -1);
			// 数据设置完毕之后设置该对话框为单选
			optionDialog.setChoiceMode(true, false);
			// 设置标题
			optionDialog.setTitle(getResources().getString(R.string.refund_state));
			// 设置确定按钮的监听事件;
			optionDialog.setListener(new RemindDayPopup.DaySelectionListener() {
				@Override
				public void onDaysSelected(ArrayList<Integer> indexs) {
					int currentSelection = indexs.get(0);
					mGoodsStatusTxt.setText(refundStates[currentSelection]);
					// Choosing the state at index 1 marks the goods as not returned; any other
					// index sets isReturnGoods to true.
					applyRefund.setIsReturnGoods(currentSelection == 1 ? false : true);
				}
			});
			optionDialog.show();
			break;
		case R.id.Layout_refund_reason:
			KeyboardUtils.hideKeyboard(this);
			// Same preselect lookup as for goods status, over refundReasons.
			CharSequence currentReason = mReasonStatusTxt.getText() == null ? "" : mReasonStatusTxt.getText();
			int selectedPosition = -1;
			for (int i = 0; i < refundReasons.length; i++) {
				if (refundReasons[i].equals(currentReason)) {
					selectedPosition = i;
					break;
				}
			}
			if (optionDialog == null) {
				optionDialog = new RemindDayPopup(this);
			}
			optionDialog.setData(refundReasons, new int[] { selectedPosition }, -1);
			// 数据设置完毕之后设置该对话框为单选
			optionDialog.setChoiceMode(true, false);
			// 设置标题
			optionDialog.setTitle(getResources().getString(R.string.refund_reason));
			// 设置确定按钮的监听事件;
			optionDialog.setListener(new RemindDayPopup.DaySelectionListener() {
				@Override
				public void onDaysSelected(ArrayList<Integer> indexs) {
					int currentSelection = indexs.get(0);
					mReasonStatusTxt.setText(refundReasons[currentSelection]);
					// The reason text itself, not its index, is stored on the request.
					applyRefund.setReason(refundReasons[currentSelection]);
				}
			});
			optionDialog.show();

			break;
		case R.id.del_btn:
			// Tag set in onItemBound holds the cell's position.
			int index = (Integer) v.getTag();
			// A full list has four photos and no placeholder, so after a removal the add cell is
			// put back at the end. Example: [a,b,c,d] with index 1 deleted becomes [a,c,d,addPic];
			// otherwise only the entry is removed.
			if (picPaths.size() >= 4 && !picPaths.contains(addPicTag)) {
				picPaths.remove(index);
				picPaths.add(picPaths.size(), addPicTag);
			} else {
				picPaths.remove(index);
			}
			picAdapter.notifyDataSetChanged();
			break;
		}
	}

	/**
	 * Shows the loading dialog, saves the remark and clears ids from any earlier attempt. With no
	 * photos it submits at once. Otherwise it starts one async upload per photo and submits when
	 * the count of returned ids equals the number of photos; with three photos, the third success
	 * triggers it. A failed upload dismisses the dialog and shows the state code.
	 */
	@SuppressWarnings("unchecked")
	private void uploadPics() {
		try {
			// 如果没传图片则直接提交申请
			showLoadingDialog();
			applyRefund.setRemark(mExplanEdt.getText().toString().trim());// 退款说明
			// 遍历 循环上传图片，只有全图片上传完成，才提交订单
			uploadedPicIds.clear();
			// Works on a copy so that stripping the placeholder does not change the list the grid
			// shows.
			final ArrayList<String> selectedImageList = (ArrayList<String>) ((ArrayList<String>) picPaths).clone();
			// 去掉加号图片的项
			if (selectedImageList.contains(addPicTag)) {
				selectedImageList.remove(addPicTag);
			}

			if (selectedImageList == null || selectedImageList.isEmpty()) {
				// 调起申请售后的方法
				submitRefund();
			} else {
				for (int i = 0; i < selectedImageList.size(); i++) {
					String imgItem = selectedImageList.get(i);
					apiClient.uploadFileAsync(imgItem, null, true, new ResponseHandler() {
						@Override
						public Object parseResponse(ResponseBean data, ApiRequest request) {
							return saveResult(data, request);
						}

						@SuppressWarnings("unchecked")
						public String saveResult(ResponseBean<?> data, ApiRequest request) {
							if (data.getState() >= 0 && data.getData() != null) {
								String picId = (String) data.getData();
								uploadedPicIds.add(picId);
								if(uploadedPicIds.size()==selectedImageList.size()){
									submitRefund();
								}
							} else {
								dismissLoadingDialog();
								ToastUtil.show("上传图片失败，请重新尝试，错误码：" + data.getState());
							}
							return null;
						}
					});
				}
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}
	/**
	 * Joins the uploaded ids with "|", so [p1,p2,p3] becomes "p1|p2|p3"; with no ids the image
	 * field is left unset. Quantity is fixed at 1. A null response or negative state shows a
	 * failure toast; otherwise the result carries refund_success=true and the screen finishes.
	 */
	private void submitRefund(){
		if (uploadedPicIds != null && !uploadedPicIds.isEmpty()) {
			String stringPicsId = "";
			for (int i = 0; i < uploadedPicIds.size(); i++) {
				// The last id gets no trailing separator.
				if (uploadedPicIds.size() == 0 || i == uploadedPicIds.size() - 1) {
					stringPicsId += uploadedPicIds.get(i);
				} else {
					stringPicsId += uploadedPicIds.get(i) + "|";
				}
			}
			System.out.println("string Pics IDs = " + stringPicsId);
			applyRefund.setImage(stringPicsId);
		}
		applyRefund.setGoodsQua(1);
		apiClient.doMallHttpRequestAsync(ApiEndpoint.ORDER_REFUND, applyRefund, null, new ResponseHandler() {
			@Override
			public Object parseResponse(ResponseBean data, ApiRequest request) {
				return saveResult(data, request);
			}

			@SuppressWarnings("unchecked")
			public String saveResult(ResponseBean<?> data, ApiRequest request) {
				try {
					if (data == null || data.getState() < 0) {
						dismissLoadingDialog();
						ToastUtil.show("申请退款失败,请检查网络！");
					} else {
						dismissLoadingDialog();
						ToastUtil.show("申请退款成功！");
						Intent succIntent = new Intent();
						succIntent.putExtra("refund_success", true);
						setResult(Activity.RESULT_OK, succIntent);
						finish();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				return null;
			}
		});
	}

	/**
	 * 准备图片选择视图，并把已选图片（不含加号项）交给它
	 */
	private void showPicPicker() {
		// The picker is built once with a limit of four; its cancel listener brings back the add
		// cell if there is room.
		if (picPicker == null) {
			picPicker = new PhotoSelectPopupView(this);
			picPicker.setNextPage(0);
			picPicker.setMaxNum(4);
			picPicker.setCheckbox(false);
			picPicker.setCancelListener(new PhotoSelectPopupView.OnCancelListener() {
				@Override
				public void onCancel() {
					if (!picPaths.contains(addPicTag) && picPaths.size() < 4) {
						picPaths.add(addPicTag);
						picAdapter.notifyDataSetChanged();
					}
				}
			});
		}
		// The picker receives only real photos; the placeholder comes back through the cancel
		// listener or onActivityResult.
		picPaths.remove(addPicTag);
		picPicker.setHasAddList((ArrayList<String>) picPaths);
	}

	/**
	 * Code 19001 replaces the list with the gallery selection, appending the placeholder when
	 * there are fewer than four photos, and restores the placeholder on any other result. Code
	 * 19002 appends the camera file. Example: [a,b] plus a camera shot gives [a,b,c,addPic], but
	 * [a,b,c] plus one gives four photos and no add cell.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			switch (requestCode) {
			case 19001:
				if (resultCode == Activity.RESULT_OK && data != null) {
					List<String> imgPaths = data.getStringArrayListExtra("select_pic_list");
					if (imgPaths.size() < 4) {
						imgPaths.add(addPicTag);
					}
					picPaths.clear();
					picPaths.addAll(imgPaths);
					picAdapter.notifyDataSetChanged();
				} else {
					if (!picPaths.contains(addPicTag)) {
						picPaths.add(addPicTag);
						picAdapter.notifyDataSetChanged();
					}
				}
				break;

			case 19002:
				try {
					if (resultCode == Activity.RESULT_OK) {
						picPaths.add(picPicker.getCameraUri().getPath());
						if (picPaths.size() < 4) {
							picPaths.add(addPicTag);
						}
						picAdapter.notifyDataSetChanged();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				break;
			}
		} catch (Exception e) {
			Logger.logError(this, e);
		}
	}

}
