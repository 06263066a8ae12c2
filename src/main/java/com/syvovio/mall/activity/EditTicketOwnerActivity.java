/*
 * Screen for adding or editing a ticket collector's name, phone, optional ID card number and
 * default flag, which it saves through the mall API. onSetupViews reads the launch extras. add
 * chooses between a blank form and one filled from the serialized owner. needcard shows and
 * requires the ID card field. fromOrder makes a successful save return the owner as the activity
 * result. onRightClick validates the fields and sends an add or an update request, depending on
 * whether an owner was passed in; the delete dialog sends a delete request. Each successful
 * request shows a toast, broadcasts edit_ticket_owner and closes the page.
 */
package com.syvovio.mall.activity;

import android.content.Intent;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.LinearLayout;

import cn.syvovio.chcare.core.webapi.async.ApiRequest;
import cn.syvovio.chcare.core.webapi.async.ApiServerProvider;
import cn.syvovio.chcare.core.webapi.async.AppManagerApi;
import cn.syvovio.chcare.core.webapi.bean.ResponseBean;
import cn.syvovio.chcare.core.webapi.family.ResponseHandler;
import cn.syvovio.chcare.core.webapi.util.ApiEndpoints;

import com.syvovio.inject.Page;
import com.syvovio.inject.ViewInject;
import com.syvovio.mall.bean.MallTicketOwner;
import com.syvovio.mall.util.IdCardUtils;
import com.syvovio.mall.view.HintDialog;
import com.syvovio.mall.view.TitleLayout;
import com.syvovio.mhome.R;

import com.syvovio.activity.widget.input.utils.KeyboardUtils;
import com.syvovio.util.StringUtils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 编辑取票人页
 */
@Page(pageId = R.layout.mall_edit_ticket_owner_activity)
public class EditTicketOwnerActivity extends TitleActivity {

	@ViewInject(id = R.id.booking_user_name)
	private EditText name;
	@ViewInject(id = R.id.booking_tele_number)
	private EditText phone;
	@ViewInject(id = R.id.check_view)
	private CheckedTextView checkedTextView;
	@ViewInject(id = R.id.title_bar)
	private TitleLayout titleLayout;
	@ViewInject(id = R.id.set_default_layout, click = "this")
	private LinearLayout defaultAdrLayout;
	@ViewInject(id = R.id.delete_layout, click = "this")
	private LinearLayout deleteLayout;
	@ViewInject(id = R.id.idcard_layout)
	private LinearLayout idcardLayout;
	@ViewInject(id = R.id.idcard_number)
	private EditText idcard;

	/**
	 * Holds the delete request's parameters and is cleared before each use.
	 */
	private Map<String, Object> params = new LinkedHashMap<String, Object>();

	private AppManagerApi apiClient = (AppManagerApi) ApiServerProvider.ApiClientFactory.getInstance().getServer(
			ApiServerProvider.ServerType.CHCARE_CHCAREAPPMANAGERAPI_SERVER);
	private MallTicketOwner owner;
	private HintDialog deleteDialog;
	/**
	 * Set from the fromOrder extra; when true, a successful save hands the owner back to the
	 * caller through setResult.
	 */
	private boolean fromOrder = false;

	@Override
	protected void onSetupViews() {
		super.onSetupViews();

		titleLayout.setTitleResource(R.string.edit_ticket_user_info, "edit_ticket_user_info");
		setTitleLayout(titleLayout);
		titleLayout.setLeftBackground(R.drawable.mall_back, "market_back");
		titleLayout.setRightText("保存");
		
		fromOrder = getBooleanParam("fromOrder");
		if(getBooleanParam("needcard")){
			idcardLayout.setVisibility(View.VISIBLE);
		}

		if (getBooleanParam("add")) {

			deleteLayout.setVisibility(View.GONE);
			titleLayout.setTitleResource(R.string.add_ticket_user_info, "add_ticket_user_info");

		} else {
			// In edit mode the owner extra must be present, because its fields are read right away
			// and owner later supplies the id and selects update over add.
			owner = (MallTicketOwner) getSerializableParam("owner");
			name.setText(owner.getName());
			phone.setText(owner.getPhone());
			checkedTextView.setChecked(owner.isDefault());
			// The background follows the checked state: the selected icon when checked, the
			// default icon otherwise.
			checkedTextView.setBackgroundResource(checkedTextView.isChecked() ? R.drawable.mall_selected_icon
					: R.drawable.mall_default_icon);
			deleteLayout.setVisibility(View.GONE);
		}

	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v.getId() == R.id.set_default_layout) {
			checkedTextView.setChecked(!checkedTextView.isChecked());
			checkedTextView.setBackgroundResource(checkedTextView.isChecked() ? R.drawable.mall_selected_icon
					: R.drawable.mall_default_icon);
		} else if(v.getId() == R.id.delete_layout){
			// The dialog is built once and reused, so its text keeps the owner name from when it
			// was first opened.
			if(deleteDialog == null){
				deleteDialog = new HintDialog(context, new HintDialog.OnButtonClickListener() {
					
					@Override
					public void onButtonClick(int button) {
						// Only button 1 sends the delete request.
						if(button == 1){
							params.clear();
							params.put("id", owner.getId());
							apiClient.doMallHttpRequestAsync(ApiEndpoints.ApiEndpoint.DELETE_TICKET_OWNER, null, params,
									new ResponseHandler<String>() {

										@Override
										public String parseResponse(ResponseBean<?> resp, ApiRequest mRequest) {
											// A state of 0 or above counts as success; otherwise
											// nothing is shown and the page stays open.
											if (resp.getState() >= 0) {
												
												showToast("删除成功");
												sendBroadcast(new Intent("edit_ticket_owner"));
												back();
											}
											return null;
										}
									});
							
						}
					}
				});
				deleteDialog.setContent("确定要删除取票人" + owner.getName() + "吗?");
			}
			deleteDialog.show();
		}
	}

	@Override
	public void onRightClick() {
		super.onRightClick();
		// Checks run in order and stop at the first failure: name present, phone present, phone
		// format, then the ID card when needcard is set.
		if (StringUtils.isEmpty(name.getText().toString())) {
			showToast("姓名不能为空!");
		} else if (StringUtils.isEmpty(phone.getText().toString())) {
			showToast("电话不能为空!");
		} else if (!StringUtils.isPhoneNumber(phone.getText().toString())) {
			showToast("电话号码格式不对!");
		} else {
			if(getBooleanParam("needcard")){
				if(StringUtils.isEmpty(idcard.getText().toString())){
					showToast("身份证号码不能为空!");
					return;
				}
				if(!IdCardUtils.isValid(idcard.getText().toString())){
					showToast("身份证号码格式不对!");
					return;
				}
			}
			
			KeyboardUtils.hideKeyboard(activity);
			// The ID card number is sent only when needcard is set; otherwise null is passed.
			final MallTicketOwner ticketOwner = new MallTicketOwner(name.getText().toString(), getBooleanParam("needcard") ? idcard.getText().toString() : null, phone.getText().toString());
			ticketOwner.setIsDefault(checkedTextView.isChecked());
			if (owner != null) {
				ticketOwner.setId(owner.getId());
			}

			Map<String, Object> pathParams = new LinkedHashMap<String, Object>();
			// In edit mode the id path parameter is the id copied from the existing owner.
			pathParams.put("id", ticketOwner.getId());

			apiClient.doMallHttpRequestAsync(owner == null ? ApiEndpoints.ApiEndpoint.ADD_TICKET_OWNER : ApiEndpoints.ApiEndpoint.UPDATE_TICKET_OWNER, ticketOwner,
					pathParams, new ResponseHandler<String>() {

						@Override
						public String parseResponse(ResponseBean<?> resp, ApiRequest mRequest) {
							if (resp.getState() >= 0) {

								showToast(owner == null ? "新增成功" : "修改成功");
								sendBroadcast(new Intent("edit_ticket_owner"));
								
								if(fromOrder){
									Intent successIntent = new Intent();
									// The response data becomes the owner id, so the returned
									// owner carries it; this needs non-null data.
									ticketOwner.setId(resp.getData().toString());
									successIntent.putExtra("check_owner", ticketOwner);
									setResult(RESULT_OK, successIntent);
								}
								
								back();

							}
							return null;
						}
					});
		}

	}

	@Override
	public void onLeftClick() {
		// Hides the keyboard before the base class handles going back.
		KeyboardUtils.hideKeyboard(activity);
		super.onLeftClick();
	}

	@Override
	protected void onLoadData() {
		
	}
}
