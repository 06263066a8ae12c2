/*
 * Builds the add/edit form for one care number. onInit takes the FuncFamNumView passed in the
 * "funcFam" extra, or a fresh one at seq 1, and initViews fills the title and fields from it. The
 * save button runs checkInput, then sends that object to the server. checkInput writes the typed
 * phone and name into the shared funcFamNum, so the object that is sent and returned is always the
 * one that was validated. On a successful reply the updated object goes back to the caller under
 * the same "funcFam" key with RESULT_OK.
 */
package com.syvovio.activity.where;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.syvovio.chcare.core.webapi.async.ApiRequest;
import cn.syvovio.chcare.core.webapi.async.ApiServerProvider;
import cn.syvovio.chcare.core.webapi.async.FPhoneApi;
import cn.syvovio.chcare.core.webapi.bean.ResponseBean;
import cn.syvovio.chcare.core.webapi.family.ResponseHandler;
import cn.syvovio.chcare.core.webapi.fphone.bean.FuncFamNumView;

import com.syvovio.activity.DataLoadingActivity;
import com.syvovio.activity.login.IconEditText;
import com.syvovio.activity.util.ToastUtil;
import com.syvovio.inject.ViewInject;
import com.syvovio.mhome.R;

import java.io.Serializable;

/**
 * 新增、编辑 关怀号码页
 */
public class FucmemberEditActivity extends DataLoadingActivity implements View.OnClickListener {
    @ViewInject(id=R.id.txt_edit_title)
    private TextView titleView;
    @ViewInject(id=R.id.back)
    private ImageView btnBack;
    @ViewInject(id = R.id.txt_edit_phone)
    private IconEditText mEtPhone;
    
    @ViewInject(id = R.id.txt_edit_name)
    private IconEditText mEtName;
    
    @ViewInject(id = R.id.btn_edit_save)
    private Button btnSave;
    
    /**
     * Only controls the title and whether the fields are prefilled; the same update request is
     * sent in both modes.
     */
    private boolean isAddMode = true; //是否为新增模式

    private FPhoneApi funcPhoneService = (FPhoneApi) ApiServerProvider.ApiClientFactory.getInstance().getServer(
            ApiServerProvider.ServerType.CHCARE_FUNCPHONE_SERVER);
    
    /**
     * Created in onInit. It keeps the devId and seq given by the caller, and gets a phone and name
     * only from a passing checkInput.
     */
    private FuncFamNumView funcFamNum ;
    
    @Override
    protected void onInit(Bundle savedInstanceState) {
        super.onInit(savedInstanceState);
        Serializable tmp = getIntent().getSerializableExtra("funcFam");
        funcFamNum = new FuncFamNumView();
        funcFamNum.setSeq(1);
        //默认是新增模式
        isAddMode = true;
        // With no extra, the fresh object at seq 1 is used in add mode. A passed object counts as
        // existing only when its phone has at least 5 characters. For example, a new slot sent
        // with no phone stays in add mode but keeps the caller's seq.
        if(tmp != null)
        {
            funcFamNum = (FuncFamNumView)tmp;
            if(funcFamNum.getPhone() == null || funcFamNum.getPhone().length() < 5) //号码无效
            {
                isAddMode = true;
            }
            else
            {
                isAddMode = false;
            }
            funcFamNum.setSeq(funcFamNum.getSeq());
        }
        initViews();
    }
    
    private void initViews()
    {
        if (isAddMode)
        {
            titleView.setText(R.string.qinqing_num_add);
        }
        else
        {
            titleView.setText(R.string.qinqing_num_edit);
            mEtPhone.setText(funcFamNum.getPhone());
            mEtName.setText(funcFamNum.getName());
        }
        //界面控件的点击事件
        btnSave.setOnClickListener(this);
        btnBack.setOnClickListener(this);
    }
    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.back:
                finish();
                break;
            case R.id.btn_edit_save:
                saveMember();
                break;
            default:
                break;
        }
    }

    private void saveMember()
    {
        if(checkInput())
        {
            showLoadingDialog();
            // Runs only after validation succeeds; the callback closes the loading dialog on both
            // the success and the failure branch.
            funcPhoneService.updateBindFPhoneAsync(funcFamNum, new ResponseHandler<Void>() {
                @Override
                public Void parseResponse(ResponseBean<?> response, ApiRequest request) {
                    if (response.getState() >= 0 ) {
                        // The caller reads this extra in onActivityResult to refresh the slot with
                        // the same seq.
                        Intent data = new Intent();
                        data.putExtra("funcFam", funcFamNum);
                        setResult(RESULT_OK,data); 
                        finish();//此处一定要调用finish()方法
                    }else if(response != null)
                    {
                        ToastUtil.show(R.string.err_server_param);
                    }
                    dismissLoadingDialog();
                    return null;
                }
            });
        }
    }
    
    /**
     * The checks run in order and only the first failure is shown as a toast.
     */
    private boolean checkInput()
    {
        String phone = mEtPhone.getText();
        String name = mEtName.getText();
        boolean rtn = true;
        // The phone length must be exactly 11. For example, a 10-digit entry fails here and
        // nothing is written to funcFamNum.
        if(phone == null || phone.length() != 11)
        {
            ToastUtil.show(R.string.err_no_phone);
            rtn = false;
        }
        else if(name == null || name.trim().length() < 1)
        {
            // A name made only of spaces trims to empty and lands here.
            ToastUtil.show(R.string.set_your_nick);
            rtn = false;
        }
        else
        {
            // Reached only when both checks pass. The name is stored untrimmed, even though only
            // its trimmed form was checked.
            funcFamNum.setPhone(phone);
            funcFamNum.setName(name);
            rtn = true;
        }
        return rtn;
    }
}
