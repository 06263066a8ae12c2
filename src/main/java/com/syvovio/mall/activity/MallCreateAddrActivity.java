/*
 * Shows a form for adding or editing a mall receive address and saves it through the mall web API.
 * onInit reads the "type" and "is_default" extras, wires the views, then loads the province, city
 * and district lists and either fetches the existing address by id (modify) or starts a blank one
 * (add). The address field is the shared model: the default checkbox, the area picker result
 * arriving through AreaHandler, and validateForm all write into it. The save button then posts it
 * to the add or update endpoint, and returnResult hands it back to the caller with RESULT_OK. The
 * area text view holds "province-city-district", which the picker branch splits again to
 * preselect.
 */
package com.syvovio.mall.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.syvovio.chcare.core.webapi.async.ApiRequest;
import cn.syvovio.chcare.core.webapi.async.AppManagerApi;
import cn.syvovio.chcare.core.webapi.async.ApiServerProvider.ApiClientFactory;
import cn.syvovio.chcare.core.webapi.async.ApiServerProvider.ServerType;
import cn.syvovio.chcare.core.webapi.bean.ResponseBean;
import cn.syvovio.chcare.core.webapi.family.ResponseHandler;
import cn.syvovio.chcare.core.webapi.util.ApiEndpoints;

import com.syvovio.activity.DataLoadingActivity;
import com.syvovio.activity.me.AreaDataHelper;
import com.syvovio.activity.util.ToastUtil;
import com.syvovio.activity.widget.ActivityHeaderLayout;
import com.syvovio.activity.widget.other.datepicker.BasePickerPopup.MethodInvoker;
import com.syvovio.activity.widget.other.datepicker.TriplePickerPopup;
import com.syvovio.inject.Page;
import com.syvovio.inject.ViewInject;
import com.syvovio.mall.bean.MallAreaBean;
import com.syvovio.mall.bean.MallReceiveAddress;
import com.syvovio.mhome.R;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("rawtypes")
@Page(pageId = R.layout.mall_create_addr_activity)
public class MallCreateAddrActivity extends DataLoadingActivity implements View.OnClickListener {
    @ViewInject(id = R.id.title_layt)
    private ActivityHeaderLayout mTitleLayout;
    @ViewInject(id = R.id.layout_name)
    private RelativeLayout mNameLayout;
    @ViewInject(id = R.id.layout_telphone)
    private RelativeLayout mPhoneLayout;
    @ViewInject(id = R.id.layout_area)
    private RelativeLayout AreaLayout;
    @ViewInject(id = R.id.layout_detail_addr)
    private RelativeLayout mDetailAddrLayout;
    @ViewInject(id = R.id.layout_mailcode)
    private RelativeLayout mMailCodeLayout;
    @ViewInject(id = R.id.addr_name)
    private EditText mNameTxt;
    @ViewInject(id = R.id.addr_telphone)
    private EditText mTelPhoneTxt;
    @ViewInject(id = R.id.addr_detail)
    private EditText mDetailAddrTxt;
    @ViewInject(id = R.id.addr_area)
    private TextView mAreaTxt;
    @ViewInject(id = R.id.addr_mailcode)
    private EditText mMailCodeTxt;
    @ViewInject(id = R.id.default_box)
    private CheckBox mIsDefaultBox;

    /**
     * Client used for all three mall requests in this screen: detail query, add and update.
     */
    protected AppManagerApi webApi = (AppManagerApi) ApiClientFactory.getInstance()
            .getServer(ServerType.CHCARE_CHCAREAPPMANAGERAPI_SERVER);

    /**
     * Values expected in the "type" extra; when the extra is absent actionType stays -1, the title
     * is left as laid out and Save does nothing after validation.
     */
    private final int ACTION_ADD = 1;
    private final int ACTION_MODIFY = 2;

    private int actionType = -1;
    /**
     * When true the checkbox is pinned to checked and the new address starts as default.
     */
    private boolean defaultAddr = false;
    /**
     * Stays null until loadAreas creates one or the detail query returns; AreaHandler ignores
     * picker results and validateForm returns false while it is null.
     */
    private MallReceiveAddress address = null;
    /**
     * Filled once by loadAreas; the indexes the picker returns are looked up in these same lists,
     * so they must be the lists handed to picker.setData.
     */
    private List<MallAreaBean> provinces;
    private List<MallAreaBean> cities;
    private List<MallAreaBean> areas;

    private AreaHandler areaHandler = new AreaHandler();
    private final int REQUEST_ADDRESS = 301;
    private final int REQUEST_MODIFY = REQUEST_ADDRESS + 1;
    private final int REQUEST_DEFAULT = REQUEST_MODIFY + 1;
    private final int REQUEST_REGION = REQUEST_DEFAULT + 1;

    @Override
    protected void onInit(Bundle savedInstanceState) {
        super.onInit(savedInstanceState);

        // initViews runs before loadAreas so the checkbox listener is already installed when add
        // mode calls setChecked.
        actionType = getIntent().getIntExtra("type", -1);
        defaultAddr = getIntent().getBooleanExtra("is_default", false);
        initViews();
        loadAreas();
    }

    private void initViews() {
        // ACTION_ADD shows the add title; any other non-default value, including ACTION_MODIFY,
        // shows the modify title.
        if (actionType != -1) {
            mTitleLayout.getmTitleView().setText(actionType == ACTION_ADD ? R.string.add_receive_addr
                    : R.string.mod_receive_addr);
        }

        mTitleLayout.getmBtnRt().setVisibility(View.VISIBLE);
        mTitleLayout.getmBtnRt().setText(R.string.save);
        mTitleLayout.getmBtnRt().setOnClickListener(this);
        mTitleLayout.getmBtnBack().setOnClickListener(this);
        // Clicks on these rows reach onClick, but only the area row matches a case there.
        mNameLayout.setOnClickListener(this);
        mPhoneLayout.setOnClickListener(this);
        AreaLayout.setOnClickListener(this);
        mDetailAddrLayout.setOnClickListener(this);
        mMailCodeLayout.setOnClickListener(this);

        // The listener writes straight into address, and leaves it alone while address is still
        // null.
        mIsDefaultBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // a forced default address cannot be unchecked
                if (!defaultAddr) {
                    if (address != null)
                        address.setIsDefault(isChecked);
                } else
                    mIsDefaultBox.setChecked(true);
            }
        });
    }

    private void loadAreas() {
        // Any exception is printed and leaves the lists and address as far as they got.
        try {
            AreaDataHelper helper = new AreaDataHelper();
            provinces = helper.getProvinces();
            cities = helper.getCities();
            areas = helper.getDistricts();

            if (actionType == ACTION_MODIFY) {
                String addr_uuid = getIntent().getStringExtra("mod_receive_addr_id");

                // Modify mode without a non-empty id leaves address null, so validateForm later
                // returns false without a toast.
                if (addr_uuid != null && !addr_uuid.equals(""))
                    loadAddress(addr_uuid);
            } else {
                // Add mode, and any other type value, gets a fresh empty address.
                address = new MallReceiveAddress();
                if (defaultAddr) {
                    address.setIsDefault(true);
                    mIsDefaultBox.setChecked(true);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadAddress(String addr_uuid) {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        map.put("id", addr_uuid);
        // State >= 0 counts as success; the server's object replaces address, then each field is
        // filled from it, with the area joined by "-" in the format the picker branch splits.
        webApi.doMallHttpRequestAsync(ApiEndpoints.ApiEndpoint.QUERY_RECEICE_ADDRESS_DETAIL, null, map,
                new ResponseHandler() {
                    @Override
                    public Object parseResponse(ResponseBean arg0, ApiRequest context) {
                        return saveResult(arg0, context);
                    }

                    public String saveResult(final ResponseBean<?> responsevo, ApiRequest context) {

                        if (responsevo != null && responsevo.getState() >= 0) {
                            address = (MallReceiveAddress) responsevo.getData();
                            if (address != null) {
                                mNameTxt.setText(address.getContactName());
                                mTelPhoneTxt.setText(address.getContactPhone());
                                mAreaTxt.setText(address.getProvinceName() + "-" + address.getCityName() + "-"
                                        + address.getAreaName());
                                mDetailAddrTxt.setText(address.getAddress());
                                mMailCodeTxt.setText(address.getZipCode());
                                // This fires the checkbox listener, which writes the same value
                                // back into address, or forces the box checked when defaultAddr is
                                // set.
                                mIsDefaultBox.setChecked(address.isDefault());
                            }
                        } else {
                            ToastUtil.show("加载地址详情失败，请检查网络！");
                        }

                        return null;
                    }
                });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.header_btnback:
                finish();
                break;
            case R.id.header_btnrt:
                // validateForm copies the text fields into address first, so add and update always
                // send the latest input.
                if (validateForm()) {
                    if (actionType == ACTION_ADD) {
                        addAddress();
                    } else if (actionType == ACTION_MODIFY) {
                        updateAddress();
                    }
                }

                break;
            case R.id.layout_area:
                // getter names the picker uses to read id, parent id and name of each area
                MethodInvoker methodInvoker = MethodInvoker.getInstance().setValueMethod("getID").setStrMethod("getPID")
                        .setIndexMethod("getName");

                // The popup posts its selection to areaHandler as a Message rather than returning
                // it.
                TriplePickerPopup picker = new TriplePickerPopup<MallAreaBean>(this, areaHandler);
                String temp = mAreaTxt.getText().toString();
                // Existing text such as "P-C-D" splits into ["P", "C", "D"] so the picker opens on
                // those names; empty text opens with no preselection.
                if (temp != null && temp.length() >= 1) {
                    String[] temps = temp.split("-");
                    picker.setData(provinces, cities, areas, temps[0], temps[1], temps[2], methodInvoker);
                } else {
                    picker.setData(provinces, cities, areas, null, null, null, methodInvoker);
                }
                // Hides the soft keyboard before the popup so the picker is not covered.
                hideKeyboard(v);
                picker.showPopup();

                break;
        }
    }

    private void hideKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * Created as a field initializer during activity construction, so it handles picker results on
     * the main thread and may touch views directly.
     */
    private class AreaHandler extends Handler {
        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // result of the area picker
                case 111:
                    // Names go into the address and text view, while the picked indexes are mapped
                    // to IDs through the loaded lists and stored as strings.
                    if (msg.obj != null && address != null) {
                        Map<String, Object> result = (Map<String, Object>) msg.obj;
                        String p = (String) result.get("first_str");
                        String c = (String) result.get("second_str");
                        String d = (String) result.get("third_str");

                        // Unboxing means the result map must carry all three index keys.
                        int p_index = (Integer) result.get("first_index");
                        int c_index = (Integer) result.get("second_index");

                        int d_index = (Integer) result.get("third_index");

                        address.setProvinceID(Integer.toString(provinces.get(p_index)
                                .getID()));
                        address.setCityID(Integer.toString(cities.get(c_index).getID()));
                        address.setAreaID(Integer.toString(areas.get(d_index).getID()));

                        address.setProvinceName(p);
                        address.setCityName(c);
                        address.setAreaName(d);

                        mAreaTxt.setText(p + "-" + c + "-" + d);
                    }
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Checks run in order (name, phone, region, detail address, zip code, then the address
     * object); the first failure shows a toast and returns false, and only a full pass copies the
     * four text fields into address, since area IDs and names were already set by AreaHandler.
     */
    private boolean validateForm() {
        boolean validate = false;

        String region = mAreaTxt.getText().toString().trim();
        String name = mNameTxt.getText().toString().trim();
        String phone = mTelPhoneTxt.getText().toString().trim();
        String addr = mDetailAddrTxt.getText().toString().trim();
        String code = mMailCodeTxt.getText().toString().trim();
        if (name == null || name.equals("")) {
            ToastUtil.show("请填写姓名！");
            return validate;
        }

        // Only the length is checked: the trimmed phone must be exactly 11 characters.
        if (phone == null || phone.equals("") || phone.length() != 11) {
            ToastUtil.show(R.string.check_tel_phone);
            return validate;
        }

        if (region == null || region.equals("")) {
            ToastUtil.show("请选择地址！");
            return validate;
        }

        if (addr == null || addr.equals("")) {
            ToastUtil.show("请填写详细地址！");
            return validate;
        } else {
            // the address needs at least one character rejected by isBasicChar and at least 5 characters
            boolean result1 = true;
            // result1 ends false as soon as one character is rejected, and stays true only if
            // every character passes.
            for (int i = 0; i < addr.length(); i++) {
                result1 = ToastUtil.isBasicChar(addr.charAt(i));
                if (!result1)
                    break;
            }
            // The empty branch is the pass case; for example, a 5-character address with one
            // rejected character passes, while a 4-character one fails whatever it contains.
            if (result1 == false && addr.length() >= 5) {

            } else {
                ToastUtil.show("详细地址输入格式不对，请重新输入");
                return validate;
            }

        }

        // The zip code must be exactly 6 characters after trimming.
        if (code == null || code.equals("") || code.length() != 6) {
            ToastUtil.show("请检查邮编是否为空或输入是否正确！");
            return validate;
        }

        // Covers modify mode whose detail load has not returned or failed; no toast is shown.
        if (address == null) {
            return validate;
        }

        address.setContactName(name);
        address.setContactPhone(phone);
        address.setAddress(addr);
        address.setZipCode(code);

        return true;
    }

    private void updateAddress() {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        // The id goes in the parameter map while the whole address is sent as the request body.
        map.put("id", address.getAddressId());

        webApi.doMallHttpRequestAsync(ApiEndpoints.ApiEndpoint.UPDATE_RECEICE_ADDRESS, address, map,
                new ResponseHandler() {
                    @Override
                    public Object parseResponse(ResponseBean arg0, ApiRequest context) {
                        return saveResult(arg0, context);
                    }

                    public String saveResult(final ResponseBean<?> responsevo, ApiRequest context) {

                        // State >= 0 is success and closes the screen with the updated address;
                        // anything else keeps the form open for another try.
                        if (responsevo != null && responsevo.getState() >= 0) {
                            ToastUtil.show("修改地址成功");
                            returnResult();
                        } else {
                            ToastUtil.show("修改地址失败，请检查网络！");
                        }

                        return null;
                    }
                });
    }

    private void addAddress() {
        // No parameter map is needed; the new address travels as the body.
        webApi.doMallHttpRequestAsync(ApiEndpoints.ApiEndpoint.ADD_RECEIVE_ADDRESS, address, null,
                new ResponseHandler() {
                    @Override
                    public Object parseResponse(ResponseBean arg0, ApiRequest context) {
                        return saveResult(arg0, context);
                    }

                    public String saveResult(final ResponseBean<?> responsevo, ApiRequest context) {

                        if (responsevo != null && responsevo.getState() >= 0) {
                            ToastUtil.show("添加地址成功");
                            returnResult();
                        } else if (responsevo != null && responsevo.getState() == -5) {
                            ToastUtil.show("参数错误，请检查输入是否正确！");
                        } else {
                            ToastUtil.show("添加地址失败，请检查网络！");
                        }

                        return null;
                    }
                });
    }

    /**
     * The caller receives the saved address under "address" and the action under "type", so it can
     * tell an add from an edit.
     */
    private void returnResult() {
        Intent intent = new Intent();
        intent.putExtra("address", address);
        intent.putExtra("type", actionType);
        // 设置返回数据
        setResult(RESULT_OK, intent);
        // 关闭Activity
        finish();
    }

    @Override
    public void finish() {
        super.finish();
    }

}
