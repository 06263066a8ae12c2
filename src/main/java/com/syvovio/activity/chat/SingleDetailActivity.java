/*
 * Shows the profile of one family member for a one-to-one chat, and lets the user pin or mute that
 * chat and clear its history. onInit reads the member and family ID from the intent, fills the
 * profile views, and loads the two AppSetting records that back the switches. Each switch carries
 * its AppSetting as its view tag. A tap flips the switch, updates the cached app config, and
 * inserts or updates the record in the local database by UUID. Tapping the profile opens a
 * member-detail screen, and which screen is chosen depends on the current family.
 */
package com.syvovio.activity.chat;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.syvovio.chcare.core.webapi.bean.AppSetting;
import cn.syvovio.chcare.core.webapi.bean.Family;
import cn.syvovio.chcare.core.webapi.bean.FamilyMemberInfo;
import cn.syvovio.chcare.core.webapi.bean.User;

import com.syvovio.activity.DataLoadingActivity;
import com.syvovio.activity.family.MemberDetailActivity;
import com.syvovio.activity.liferange.LifeRangeMemberDetailActivity;
import com.syvovio.activity.util.BitmapUtils;
import com.syvovio.activity.util.ToastUtil;
import com.syvovio.activity.widget.ActivityHeaderLayout;
import com.syvovio.activity.widget.ConfirmDialog;
import com.syvovio.common.database.session.UserSession;
import com.syvovio.inject.ViewInject;
import com.syvovio.mhome.R;
import com.syvovio.util.StringUtils;
import com.hyphenate.chat.EMClient;
import com.hyphenate.easeui.widget.EaseSwitchButton;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class SingleDetailActivity extends DataLoadingActivity implements View.OnClickListener {

    @ViewInject(id = R.id.photo)
    private ImageView photo;//头像
    @ViewInject(id = R.id.gender)
    private ImageView gender;//性别图片
    @ViewInject(id = R.id.nick)
    private TextView nick;//昵称
    @ViewInject(id = R.id.title_layout)
    private ActivityHeaderLayout title_layout;
    @ViewInject(id = R.id.sign)
    private TextView sign;//签名
    @ViewInject(id = R.id.top_msg)
    private EaseSwitchButton top_msg;//置顶消息开关按钮
    @ViewInject(id = R.id.rl_switch_block_msg)
    private RelativeLayout rl_switch_block_msg;//屏蔽消息按钮所在的Layout
    @ViewInject(id = R.id.block_msg)
    private EaseSwitchButton block_msg;//屏蔽消息开关按钮
    @ViewInject(id = R.id.rl_switch_top_msg)
    private RelativeLayout rl_switch_top_msg;//置顶消息按钮所在的Layout
    @ViewInject(id = R.id.clear_all_history)
    private RelativeLayout clear_all_history;//清空聊天记录按钮
    @ViewInject(id = R.id.userinfo)
    private LinearLayout userinfo;

    private DisplayImageOptions displayOptions;
    private ImageLoader imageLoader;
    /**
     * Passed in under the "member" extra; every other method here reads the member's login name
     * from its user info.
     */
    private FamilyMemberInfo memberInfo;
    private int familyId;

    @Override
    protected void onInit(Bundle savedInstanceState) {
        super.onInit(savedInstanceState);
        memberInfo = (FamilyMemberInfo)getIntent().getSerializableExtra("member");
        // A missing extra defaults to 0, which the check below rejects.
        familyId = getIntent().getIntExtra("attr_inFamilyID",0);
        // On an early return no views are filled and no click listeners are attached, so the
        // screen stays inert.
        if (memberInfo == null
                || memberInfo.getUserInfo() == null
                || familyId<=0) {
            return;
        }
        User info = memberInfo.getUserInfo();
        nick.setText(info.getNickName());
        gender.setImageResource(info.isGender()?R.drawable.gender_boy:R.drawable.gender_girl);
        // A sign that is blank after trimming (for example "   ") hides the view instead of
        // showing empty text.
        if(info.getSign() == null || info.getSign().trim().length() == 0){
            sign.setVisibility(View.GONE);
        }else{
            sign.setText(info.getSign());
        }

        // With a photo URL the avatar loads asynchronously, using the boy drawable as its
        // placeholder; without one a gender-based default image is shown.
        if(info.getPhotoUrl() != null){
            imageLoader = ImageLoader.getInstance();
            displayOptions = BitmapUtils.buildDisplayOptions(R.drawable.boy, true);
            String url = BitmapUtils.buildAvatarUrl(memberInfo.getUserInfo());
            imageLoader.displayImage(url, photo, displayOptions);
        }else{
            if(info.isGender()){
                photo.setImageResource(R.drawable.boy);
            }else{
                photo.setImageResource(R.drawable.girl);
            }
        }

        // Each setting is keyed by family ID, the member's login name and the model string taken
        // from a string resource.
        AppSetting topSetting = getAppSetting(R.string.appset_singlechat_top);
		AppSetting blockSetting = getAppSetting(R.string.appset_singlechat_block);

		if(blockSetting.getBooleanValue())
			block_msg.openSwitch();
		else
			block_msg.closeSwitch();
		// toggleSwitch reads this tag back, so the tag must be set before the row listeners below
		// are attached.
		block_msg.setTag(blockSetting);

		if(topSetting.getBooleanValue())
			top_msg.openSwitch();
		else
			top_msg.closeSwitch();
		top_msg.setTag(topSetting);

		rl_switch_top_msg.setOnClickListener(this);
        rl_switch_block_msg.setOnClickListener(this);
        clear_all_history.setOnClickListener(this);
        userinfo.setOnClickListener(this);

		title_layout.setTitle(R.string.s222);
		title_layout.setLeftButtonClicklistener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				SingleDetailActivity.this.finish();
			}
		});
    }
    
    @Override
    public void onClick(View v) {
    	// Each row is dispatched by its view ID, and all four rows share this single handler.
    	switch (v.getId()) {
    		case R.id.rl_switch_block_msg:
    			// 屏蔽消息
    			toggleBlockMsg();
    			break;
    		case R.id.clear_all_history:
    			// 清空聊天记录
    			showClearHistoryDialog();
    			break;
    		case R.id.rl_switch_top_msg:
    			// 置顶消息
                toggleTopMsg();
    			break;
            case R.id.userinfo:
                Family family = UserSession.CurrentFamilyCache.getCurrentFamily();
                Intent intent;
                //如果是当前家庭  进入家庭成员详情，非当前家庭进入生活圈成员详情
                if((family!=null && family.getID() == familyId) || familyId < 1){
                    intent = new Intent(this, MemberDetailActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("memberInfo", memberInfo);
                    intent.putExtras(bundle);
                }else{
                    intent = new Intent(this, LifeRangeMemberDetailActivity.class);
                    intent.putExtra("member_info",memberInfo);
                    intent.putExtra("range_id",familyId);
                }
                startActivity(intent);
                break;
            default:
                break;
    	}
    }
    private void toggleTopMsg(){
    	// 置顶消息
		toggleSwitch(top_msg);
    }
    private void toggleBlockMsg(){
    	// 屏蔽消息
		toggleSwitch(block_msg);
    }
    /**
     * Flips the switch and its AppSetting together so the visible state and the stored value
     * match.
     */
    private void toggleSwitch(EaseSwitchButton button){
    	AppSetting setting = (AppSetting) button.getTag();
		if (button.isSwitchOpen()) {
			button.closeSwitch();
			setting.setBooleanValue(false);
		} else {
			button.openSwitch();
			setting.setBooleanValue(true);
		}
		// The setting is updated in the in-memory app config first, so that getAppSetting finds it
		// there on the next visit.
		UserSession.CurrentFamilyCache.getAppConfig().addAppSettings(setting);
		// 单引号转义，避免拼接的条件被破坏
		List<?> getList = getDbManager().query(AppSetting.class, true,"UUID='"+ setting.getUUID().replace("'", "''") +"'",null,null,null,"1");
		if(getList!=null&&!getList.isEmpty())
			getDbManager().update(setting);
		else
			getDbManager().save(setting);

    }
    
    /**
	 * 显示清空聊天记录对话框
	 * 
	 */
	protected void showClearHistoryDialog() {
		final ConfirmDialog dialog = new ConfirmDialog(this,R.style.appdialog);
		dialog.setTitleRes(R.string.s217)
		.setMessage(R.string.Whether_to_empty_all_chats)
		.setPositiveButton(R.string.ok_queren, new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Deletes the conversation keyed by the member's login name. The toast
						// only appears when the SDK reports success, but the dialog closes either
						// way.
						if(EMClient.getInstance().chatManager().deleteConversation(StringUtils.getLoginName(memberInfo.getUserInfo()), true)){
							ToastUtil.show(R.string.messages_are_empty);
						}
						dialog.dismiss();
					}
		}).setNegativeButton(R.string.cancel_quxiao).show();
	}

	/**
	 * Looks up the setting in the cached app config and, if it is absent, builds a new one that
	 * defaults to false.
	 */
	private AppSetting getAppSetting(int modelId){
		String model = getString(modelId);
		String uuid = ToastUtil.getSettingKey(String.valueOf(familyId),StringUtils.getLoginName(memberInfo.getUserInfo()), model);
		AppSetting setting = UserSession.CurrentFamilyCache.getAppConfig().getAppSettings(uuid);
		// A newly built setting is neither cached nor saved here; it is first persisted when
		// toggleSwitch runs.
		if(setting == null){
			setting = new AppSetting();
			setting.setUUID(uuid);
			setting.setFamilyID(familyId);
			setting.setUserID(UserSession.CurrentFamilyCache.getCurrentUser().getID());
			setting.setUserName(StringUtils.getLoginName(memberInfo.getUserInfo()));
			setting.setModelType(model);
		}
		return  setting;
	}
}
