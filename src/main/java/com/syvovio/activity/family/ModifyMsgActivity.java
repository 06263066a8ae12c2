/*
 * Edits one text field chosen by the applyType extra: 12 is the current family's description, 13
 * its name and 14 a member's remark. initViews fills the box with the current value and caps its
 * length. submit normalizes and checks the text, shows the loading dialog and sends the matching
 * update. Each reply goes through finishWithResult, which on success returns the text as
 * modifiedText with result code 11 and finishes, and otherwise dismisses the dialog and stays.
 * Family edits are sent on a clone and copied into the cached family only after a successful
 * reply.
 */
package com.syvovio.activity.family;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;

import cn.syvovio.chcare.core.webapi.async.ApiRequest;
import cn.syvovio.chcare.core.webapi.async.ApiServerProvider.ApiClientFactory;
import cn.syvovio.chcare.core.webapi.async.ApiServerProvider.ServerType;
import cn.syvovio.chcare.core.webapi.async.FamilyApi;
import cn.syvovio.chcare.core.webapi.bean.Family;
import cn.syvovio.chcare.core.webapi.bean.FamilyMemberInfo;
import cn.syvovio.chcare.core.webapi.bean.ResponseBean;
import cn.syvovio.chcare.core.webapi.family.FamilySaveHandler;

import com.syvovio.activity.DataLoadingActivity;
import com.syvovio.activity.util.ToastUtil;
import com.syvovio.activity.widget.ActivityHeaderLayout;
import com.syvovio.util.StringUtils;
import com.syvovio.common.database.session.UserSession;
import com.syvovio.inject.ViewInject;
import com.syvovio.mhome.R;

/**
 * 修改家庭信息，家庭介绍，家庭名称和家庭成员的备注名
 */
public class ModifyMsgActivity extends DataLoadingActivity implements OnClickListener{
  //header
  @ViewInject(id = R.id.title_layt)
  private ActivityHeaderLayout titleLayout;
  
  @ViewInject(id = R.id.edit_modify_msg)
  private EditText mEditText;
  
  private String title = "";

  /**
   * Read from applyType in onInit; submit and validateInput switch on it, while initViews switches
   * on applyType, which holds the same value.
   */
  private int requestType = -1;//修改的类型  介绍，名称，备注

  /**
   * Value before editing; sending the same text again is refused without a request.
   */
  private String originalText = "";

  private String inputText;

  private Bundle extras;

  private int maxLength = 0;//限制长度
  
  private int applyType;
  
  //网络服务
  private FamilyApi familyService = (FamilyApi)ApiClientFactory.getInstance().
      getServer(ServerType.CHCARE_FAMILY_SERVER);
  
  @Override
  protected void onInit(Bundle savedInstanceState) {
    super.onInit(savedInstanceState);
    extras = getIntent().getExtras();
    requestType = extras.getInt("applyType");
    initViews();
  }

  private void initViews() {
    titleLayout.getmBtnBack().setOnClickListener(this);
    findViewById(R.id.btn_modify_msg_finish).setOnClickListener(this);
    
    applyType = extras.getInt("applyType");
    // Any other applyType leaves title and originalText empty and maxLength at 0, so the length
    // filter accepts no input.
    switch (applyType) {
    case 12://修改家庭介绍
      title = getResources().getString(R.string.family_describe);
      originalText = UserSession.CurrentFamilyCache.getCurrentFamily().getSign();
      maxLength = 50;
      break;
    case 13://修改家庭名称
      title = getResources().getString(R.string.family_name);
      originalText = UserSession.CurrentFamilyCache.getCurrentFamily().getName();
      maxLength = 6;
      break;
    case 14://修改成员姓名
      title = getResources().getString(R.string.member_remark);
      originalText = ((FamilyMemberInfo)extras.getSerializable("memberInfo")).getMemberName();
      maxLength = 6;
      break;
    }
    
    // Replacing null with an empty string keeps setSelection and the equality check in
    // validateInput from failing on null.
    if (originalText == null) {
      originalText = "";
    }
    titleLayout.getmTitleView().setText(title);
    mEditText.setText(originalText);
    mEditText.setSelection(originalText.length());
    // The filter caps typed text at 50 characters for a description and at 6 for a name or remark.
    mEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});//修改最大输入
  }
  

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
    case R.id.header_btnback:
      finish();
      break;

    case R.id.btn_modify_msg_finish://完成
      submit();
      break;
    }
  }

  private void submit() {
    inputText = StringUtils.normalize(mEditText.getText().toString());
    // Refused input returns before the loading dialog is shown, so there is nothing to dismiss.
    if (!validateInput(inputText, originalText)) {
      return;
    }
    showLoadingDialog();//显示正在加载对话框
    switch (requestType) {
    case 12:
      updateSign();
      break;
    case 13:
      updateName();
      break;
    case 14://修改备注
      updateMemberRemark();
      break;
    }
  }

  //修改描述
  private void updateSign() {
    // Sending a clone keeps the cached family unchanged if the server refuses the edit.
    final Family family = UserSession.CurrentFamilyCache.getCurrentFamily().clone();
    family.setSign(inputText);
    familyService.updateFamilyInfo(family, new FamilySaveHandler(family){
      @Override
      public Object parseResponse(ResponseBean response, ApiRequest request) {
        return this.handleResponse(response, request);
      }

      public String handleResponse(ResponseBean<?> response, ApiRequest request) {
        finishWithResult(response);//修改请求返回
        // This runs after finishWithResult, and only when the reply reports success.
        if (response != null && response.getState() >= 0) {
          UserSession.CurrentFamilyCache.getCurrentFamily().setSign(inputText);//更新缓存
        }
        return null;
      }
    });
  }
  //修改名称
  private void updateName() {
    final Family family = UserSession.CurrentFamilyCache.getCurrentFamily().clone();
    family.setName(inputText);
    familyService.updateFamilyInfo(family, new FamilySaveHandler(){
      @Override
      public Object parseResponse(ResponseBean response, ApiRequest request) {
        return this.handleResponse(response, request);
      }

      public String handleResponse(ResponseBean<?> response, ApiRequest request) {
        finishWithResult(response);//修改返回
        if (response != null && response.getState() >= 0) {
          UserSession.CurrentFamilyCache.getCurrentFamily().setName(inputText);
        }
        return null;
      }
    });
  }
  //修改备注名称
  private void updateMemberRemark(){
    final FamilyMemberInfo member = (FamilyMemberInfo)extras.getSerializable("memberInfo");
    // The remark is sent with the current family's id and the member's user id.
    familyService.updateMemberRemark(UserSession.CurrentFamilyCache.getCurrentFamily().getID(), 
    member.getUserInfo().getID(), inputText, new FamilySaveHandler(member){
          @Override
          public Object parseResponse(ResponseBean response, ApiRequest request) {
            return this.handleResponse(response, request);
          }

          public String handleResponse(ResponseBean<?> response, ApiRequest request) {
            finishWithResult(response);
            // This runs for both outcomes and changes only the member object read from extras;
            // MemberDetailActivity takes the new remark from the modifiedText extra instead.
            member.setMemberName(inputText);
            return null;
          }
    });
  }
  
  //检测输入内容正确性
  private boolean validateInput(String inputText, String originalText) {
    boolean validated = true;
    if (!StringUtils.isValid(inputText)) {
      ToastUtil.show(R.string.there_is_special_char);
      validated = false;
    } else if (inputText.equals("")) {
      switch (requestType) {
      case 14:
        ToastUtil.show(R.string.err_modify_remark_null);
        validated = false;
        break;
      case 13:
        ToastUtil.show(R.string.err_cf_name_null);
        validated = false;
        break;
      }
    } else if (inputText.equals(originalText)) {
      validated = false;
    }
    return validated;
  }
  //将返回信息传回之前的页面
  private void finishWithResult(ResponseBean<?> response) {
    if (response != null && response.getState() >= 0) {
      Intent intent = new Intent();
      intent.putExtra("modifiedText", inputText);
      setResult(11, intent);
      finish();
    } else {
      dismissLoadingDialog();
      ToastUtil.show(R.string.err_modify_fail);
    }
  }
}
