/*
 * Shows one family member's card, passed in as a serialized FamilyMemberInfo under memberInfo, and
 * lets the viewer change the member's remark or remove the member. initData must run before
 * initViews: it reads the member, works out isSelf and isCreator from the cached current family
 * and user, and starts the location lookup. initViews then uses those flags to hide buttons.
 * Remark edits go through ModifyMsgActivity with applyType 14 and come back through
 * onActivityResult, which updates the shown name and the cache. Removal asks for confirmation,
 * calls the family service and closes the screen on success.
 */
package com.syvovio.activity.family;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.syvovio.chcare.core.webapi.async.ApiRequest;
import cn.syvovio.chcare.core.webapi.async.ApiServerProvider.ApiClientFactory;
import cn.syvovio.chcare.core.webapi.async.ApiServerProvider.ServerType;
import cn.syvovio.chcare.core.webapi.async.FamilyApi;
import cn.syvovio.chcare.core.webapi.async.LocationApi;
import cn.syvovio.chcare.core.webapi.bean.FamilyMemberInfo;
import cn.syvovio.chcare.core.webapi.bean.Location;
import cn.syvovio.chcare.core.webapi.bean.ResponseBean;
import cn.syvovio.chcare.core.webapi.family.FamilySaveHandler;
import cn.syvovio.chcare.core.webapi.family.ResponseHandler;

import com.syvovio.activity.DataLoadingActivity;
import com.syvovio.activity.util.BitmapUtils;
import com.syvovio.activity.widget.ActivityHeaderLayout;
import com.syvovio.activity.widget.ConfirmDialog;
import com.syvovio.common.database.session.UserSession;
import com.syvovio.inject.ViewInject;
import com.syvovio.mhome.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 查看家庭成员详情
 */
public class MemberDetailActivity extends DataLoadingActivity implements OnClickListener{

  //header
  @ViewInject(id = R.id.title_layt)
  private ActivityHeaderLayout titleLayout;
  
  @ViewInject(id = R.id.txt_user_name)
  private TextView mUserName;
  
  @ViewInject(id = R.id.img_user_portrait)
  private ImageView mPortrait;
  
  @ViewInject(id = R.id.txt_user_signature)
  private TextView mUserSignature;
  
  @ViewInject(id = R.id.txt_user_id)
  private TextView mUserId;
  
  @ViewInject(id = R.id.txt_user_add_gold)
  private TextView mUserAddGold;
  
  @ViewInject(id = R.id.txt_user_health)
  private TextView mUserHealth;
  
  @ViewInject(id = R.id.txt_user_location)
  private TextView mUserLocation;
  
  @ViewInject(id = R.id.btn_remove_member)
  private Button mBtnRemove;
  
  @ViewInject(id = R.id.btn_modify_remark)
  private Button mBtnModifyRemark;

  private ImageLoader imageLoader;

  private DisplayImageOptions displayOptions;

  /**
   * Member being shown; its remark is replaced in place when a new one comes back from
   * ModifyMsgActivity.
   */
  private FamilyMemberInfo memberInfo;
  
  /**
   * Both flags stay false when no current family is cached or the member has no user info, and
   * that hides the remove button.
   */
  private boolean isSelf = false;//是否是自己的名片

  private boolean isCreator = false;//查看者是否是创建者
  
  //网络服务
  private FamilyApi familyService = (FamilyApi)ApiClientFactory.getInstance().
      getServer(ServerType.CHCARE_FAMILY_SERVER);
  private LocationApi locationService = (LocationApi)ApiClientFactory.getInstance().
      getServer(ServerType.CHCARE_LOCATION_SERVER);
  
  @Override
  protected void onInit(Bundle savedInstanceState) {
    super.onInit(savedInstanceState);
    initData();
    initViews();
  }

  private void initData() {
    imageLoader = ImageLoader.getInstance();
    displayOptions = BitmapUtils.buildDisplayOptions(R.drawable.default_family_bg, false);
    Bundle bundle = getIntent().getExtras();
    memberInfo = (FamilyMemberInfo)bundle.getSerializable("memberInfo");
    // Flags and location are worked out only when a current family is cached and the member has
    // user info; otherwise the location field stays as laid out.
    if (UserSession.CurrentFamilyCache.getCurrentFamily() != null && memberInfo.getUserInfo() != null) {
      if (UserSession.CurrentFamilyCache.getCurrentUser().getID() == memberInfo.getUserInfo().getID()) {
        isSelf = true;
      } else {
        isSelf = false;
      }
      if (UserSession.CurrentFamilyCache.getCurrentFamily().getCreatorID() == UserSession.CurrentFamilyCache.getCurrentUser().getID()) {
        isCreator = true;
      } else {
        isCreator = false;
      }
      // The location request runs asynchronously and keeps the loading dialog up until its reply
      // arrives.
      loadLocation(memberInfo.getUserInfo().getID());
    }
    
  }

  private void initViews() {
    titleLayout.getmTitleView().setText(R.string.member_detail);
    titleLayout.getmBtnBack().setOnClickListener(this);
    mBtnModifyRemark.setOnClickListener(this);
    mBtnRemove.setOnClickListener(this);
    
    showMemberName();
    
    mUserSignature.setText(memberInfo.getUserInfo().getSign());
    mUserId.setText(String.valueOf(memberInfo.getUserInfo().getName()));
    mUserAddGold.setText(getResources().getString(R.string.personal_exp, (long)memberInfo.getUserExp()));
    
    // Remove is shown only to the family's creator looking at someone else, so the creator cannot
    // remove themself.
    if (!isCreator || isSelf) {//不允许创建者自己删除
      mBtnRemove.setVisibility(View.GONE);
    }
    
    if (isSelf) {//如果是查看自己
      mBtnModifyRemark.setVisibility(View.GONE);
    }
    
    loadPortrait();
  }

  /**
   * Joins remark and nickname: remark Dad with nickname Tom shows Dad(Tom). If the two match, or
   * the nickname is null, a single name is shown.
   */
  private void showMemberName() {
    String remark = memberInfo.getMemberName();//备注名称
    String name = memberInfo.getUserInfo().getNickName();//昵称
    if (name != null) {
      if (!name.equals(remark)) {
        name = remark + "(" + name + ")";
      }
    } else {
      name = remark;
    }
    mUserName.setText(name);
  }
  
  private void loadPortrait() {
    // The gender default shows at once and stays if no avatar URL can be built or loading throws.
    mPortrait.setImageResource(memberInfo.getUserInfo().isGender() ? R.drawable.boy : R.drawable.girl);//加载默认头像
    try {
      String imgUrl = BitmapUtils.buildAvatarUrl(memberInfo.getUserInfo());
      if (imgUrl != null) {
        imageLoader.displayImage(imgUrl, mPortrait, displayOptions);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  @Override
  public void onClick(View v) {
    switch (v.getId()) {
    case R.id.header_btnback:
      finish();
      break;

    case R.id.btn_modify_remark://修改名称
      Bundle bundle = new Bundle();
      // applyType 14 makes ModifyMsgActivity edit the member remark; request code 111 is what
      // onActivityResult checks for.
      bundle.putInt("applyType", 14);
      bundle.putSerializable("memberInfo", memberInfo);
      Intent intent = new Intent(MemberDetailActivity.this, ModifyMsgActivity.class);
      intent.putExtras(bundle);
      launchForResult(intent, 111);
      break;

    case R.id.btn_remove_member://删除家庭成员
      // Removal runs only after the user confirms; the negative button just closes the dialog.
      final ConfirmDialog dialog = new ConfirmDialog(this, R.style.appdialog);
      dialog.setTitleRes(R.string.remove_member).setMessage(R.string.remove_member_msg)
        .setPositiveButton(R.string.ok_queren, new OnClickListener() {
          @Override
          public void onClick(View v) {
            removeMember();
            dialog.dismiss();
          }
        })
        .setNegativeButton(R.string.cancel_quxiao)
        .show();
      break;
    }
  }

  private void removeMember(){
    showLoadingDialog();//显示正在加载对话框
    familyService.removeMember(memberInfo.getUserId(),
        UserSession.CurrentFamilyCache.getCurrentFamily().getID(), new FamilySaveHandler(
            Integer.valueOf(memberInfo.getUserId())){
          @Override
          public Object parseResponse(ResponseBean response, ApiRequest request) {
            return this.handleResponse(response, request);
          }

          public String handleResponse(ResponseBean<?> response, ApiRequest request) {
            // On success the screen finishes without dismissing the loading dialog; on failure the
            // dialog is dismissed and the user stays on the card.
            if (response != null && response.getState() >= 0) {//成功
              Toast.makeText(MemberDetailActivity.this, R.string.remove_member_success, 0).show();
              finish();
            } else {
              dismissLoadingDialog();
              Toast.makeText(MemberDetailActivity.this, R.string.remove_member_fail, 0).show();
            }
            return null;
          }
        });
  }
  
  private void loadLocation(int userId){
    showLoadingDialog();//显示正在加载对话框
    locationService.getLocation(userId, new ResponseHandler(){
          @Override
          public Object parseResponse(ResponseBean response, ApiRequest request) {
            return this.handleResponse(response, request);
          }

          public String handleResponse(ResponseBean<?> response, ApiRequest request) {
            // The address is shown only when the reply succeeds and carries one; the dialog is
            // dismissed either way.
            if (response != null && response.getState() >= 0) {
              Location location = (Location)response.getData();
              if (location != null && location.getAddr() != null) {
                mUserLocation.setText(location.getAddr());
              }
            }
            dismissLoadingDialog();
            return null;
          }
    });
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // 11 is the result ModifyMsgActivity sets, with the new text under modifiedText, after a
    // successful save; a back press or a failed save leaves the card unchanged.
    if (requestCode == 111 && resultCode ==11) {
      String remark = data.getStringExtra("modifiedText");//修改的备注
      memberInfo.setMemberName(remark);
      showMemberName();
      
      // Also stores the updated member in the session cache.
      UserSession.CurrentFamilyCache.putCurrentMember(memberInfo);
    }
  }

}
