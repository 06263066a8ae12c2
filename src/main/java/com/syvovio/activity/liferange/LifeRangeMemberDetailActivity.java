/*
 * Shows one circle member's profile, and lets the circle's creator change that member's relation
 * or remove the member. onInit reads the member and circle id from the launching intent and looks
 * the circle up in the session cache. It then calls initViews, which decides which controls the
 * current user sees, and initData, which fills the profile fields. Clicks open a chat, the post
 * history or the relation editor. A relation result from MemberRelationActivity or a successful
 * server removal sets changeFlag, and finish() hands that value back to the caller as
 * "change_flag" in a RESULT_OK intent.
 */
package com.syvovio.activity.liferange;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.syvovio.chcare.core.webapi.async.ApiRequest;
import cn.syvovio.chcare.core.webapi.async.ApiServerProvider;
import cn.syvovio.chcare.core.webapi.async.FamilyApi;
import cn.syvovio.chcare.core.webapi.bean.Family;
import cn.syvovio.chcare.core.webapi.bean.FamilyMemberInfo;
import cn.syvovio.chcare.core.webapi.bean.ResponseBean;
import cn.syvovio.chcare.core.webapi.bean.User;
import cn.syvovio.chcare.core.webapi.family.FamilySaveHandler;

import com.syvovio.activity.DataLoadingActivity;
import com.syvovio.activity.util.BitmapUtils;
import com.syvovio.activity.util.DateUtils2;
import com.syvovio.activity.util.ToastUtil;
import com.syvovio.activity.widget.ActivityHeaderLayout;
import com.syvovio.activity.widget.ConfirmDialog;
import com.syvovio.chat.ChatSessionManager;
import com.syvovio.common.database.session.UserSession;
import com.syvovio.inject.ViewInject;
import com.syvovio.mhome.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class LifeRangeMemberDetailActivity extends DataLoadingActivity implements View.OnClickListener {

	@ViewInject(id = R.id.title_layt)
	private ActivityHeaderLayout mTitleLayout;
	@ViewInject(id = R.id.txt_user_name)
	private TextView mUserName;
	@ViewInject(id = R.id.img_user_portrait)
	private ImageView mPortrait;
	@ViewInject(id = R.id.img_user_sex)
	private ImageView mUserSexImg;
	@ViewInject(id = R.id.txt_user_signature)
	private TextView mUserSignature;
	@ViewInject(id = R.id.txt_birthday)
	private TextView mUserBirthday;
	@ViewInject(id = R.id.txt_range_cardname)
	private TextView mRangeCardname;
	@ViewInject(id = R.id.txt_join_date)
	private TextView mUserJoinDate;
	@ViewInject(id = R.id.txt_relationship)
	private TextView mUserRelationship;
	@ViewInject(id = R.id.relationship_layout)
	private RelativeLayout mRelationLayout;
	@ViewInject(id = R.id.btn_post_history)
	private Button mBtnPostHistory;
	@ViewInject(id = R.id.btn_send_message)
	private Button mBtnSendMessage;
	@ViewInject(id = R.id.right)
	private TextView mRightTxt;

	private FamilyMemberInfo member;
	private Family family;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions avatarOptions;
	/**
	 * Read only by finish(), which sets a result only for a non-zero value, so plain back
	 * navigation gives the caller no result.
	 */
	private int changeFlag = 0;//0表示不做修改  1表示修改成员关系 2表示踢人操作
	/**
	 * Passed to launchForResult when opening MemberRelationActivity and matched again in
	 * onActivityResult.
	 */
	private final int relationRequestCode = 1010;
	private FamilyApi familyServer;//圈子服务

	public LifeRangeMemberDetailActivity() {
		// The family server client is fetched once per activity instance and reused by
		// removeMember.
		this.familyServer = (FamilyApi)ApiServerProvider.ApiClientFactory.getInstance().getServer(ApiServerProvider.ServerType.CHCARE_FAMILY_SERVER);
	}

	@Override
	protected void onInit(Bundle savedInstanceState) {
		super.onInit(savedInstanceState);
		member = (FamilyMemberInfo)getIntent().getSerializableExtra("member_info");
		// A missing "range_id" yields -1. The cache is keyed by the id as a string, and family may
		// stay null; initViews, the relation click and the post-history click all check for that.
		int family_id = getIntent().getIntExtra("range_id", -1);
		family = (Family)UserSession.CurrentFamilyCache.getFamilies().get(String.valueOf(family_id));
		initViews();
		// initData runs after initViews and dereferences member without a null check, so the
		// intent must carry "member_info".
		initData();
	}

	private void initViews() {
		try {
			mTitleLayout.getmTitleView().setText(getResources().getString(R.string.member_detail));
			if(null != member && null != family) {
				User  user = UserSession.CurrentFamilyCache.getCurrentUser();
				// Only the creator gets the removal button and a clickable relation row. The
				// removal button is hidden when the profile shown is the creator's own.
				if(family.getCreatorID() == user.getID()) {
					if(member.getUserInfo().getID() == family.getCreatorID()) {
						mTitleLayout.getmBtnRt().setVisibility(View.GONE);
					} else {
						mTitleLayout.getmBtnRt().setVisibility(View.VISIBLE);
					}
					mRightTxt.setVisibility(View.VISIBLE);
					mRelationLayout.setEnabled(true);
				} else {
					mTitleLayout.getmBtnRt().setVisibility(View.GONE);
					mRightTxt.setVisibility(View.GONE);
					mRelationLayout.setEnabled(false);
				}
				// The relation row is hidden for the creator's own entry, because the relation is
				// stated toward the creator.
				if(family.getCreatorID() == member.getUserInfo().getID()) {
					mRelationLayout.setVisibility(View.GONE);
				} else {
					mRelationLayout.setVisibility(View.VISIBLE);
				}
			}
			// The label and all listeners are set even when member or family is null. Any
			// exception in this block is printed and the rest of the setup is skipped.
			mTitleLayout.getmBtnRt().setText(getResources().getString(R.string.remove_group));
			mTitleLayout.getmBtnBack().setOnClickListener(this);
			mTitleLayout.getmBtnRt().setOnClickListener(this);
			mBtnSendMessage.setOnClickListener(this);
			mBtnPostHistory.setOnClickListener(this);
			mRelationLayout.setOnClickListener(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void initData() {
		loadAvatar();
		mUserName.setText(member.getUserInfo().getName());
		if(member.getUserInfo().isGender()) {
			mUserSexImg.setBackgroundResource(R.drawable.life_range_boy);
		} else {
			mUserSexImg.setBackgroundResource(R.drawable.life_range_girl);
		}
		mUserSignature.setText(member.getUserInfo().getSign());
		mUserBirthday.setText(DateUtils2.formatDate(member.getUserInfo().getBirthDay(), "yyyy-MM-dd"));
		mRangeCardname.setText(member.getMemberName());
		mUserJoinDate.setText(DateUtils2.formatDate(member.getJoinDate(),"yyyy-MM-dd"));
		mUserRelationship.setText(member.getFamilyRelation());
	}

	/**
	 * Display options are built on the first call and then cached. A null URL from BitmapUtils
	 * falls back to a bundled image chosen by gender.
	 */
	private void loadAvatar() {
		String url = BitmapUtils.buildAvatarUrl(member.getUserInfo());

		if (avatarOptions == null) {
			avatarOptions = BitmapUtils.buildDisplayOptions(-1, false);
		}

		if (url != null)
			imageLoader.displayImage(url, mPortrait, avatarOptions);
		else
			showDefaultAvatar();
	}

	/**
	 * 显示默认头像图片
	 */
	private void showDefaultAvatar() {
		// The tag is the boy drawable id as a string for both genders.
		mPortrait.setTag(String.valueOf(R.drawable.boy));
		if(member.getUserInfo().isGender()) {
			mPortrait.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.boy));
		} else {
			mPortrait.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.girl));
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.header_btnback:
			finish();
			break;
		case R.id.header_btnrt://移除圈子
			showRemoveDialog();
			break;
		case R.id.btn_send_message://聊天
			if(null != member && null != member.getUserInfo()) {
				// Opening a chat with oneself is refused by comparing the member's id with the
				// session user's id.
				if(member.getUserInfo().getID() == UserSession.CurrentFamilyCache.getCurrentUser().getID()) {
					ToastUtil.show(R.string.Cant_chat_with_yourself);
					return;
				}
				ChatSessionManager.getInstance().openChatInFamily(this, member.getUserInfo().getID(), member.getFamilyID());
			}
			break;
		case R.id.relationship_layout://与创建人关系
			if(null == family) {
				break;
			}
			// mod_relation=true sends MemberRelationActivity down its modify path. Its result
			// arrives in onActivityResult under relationRequestCode.
			Bundle bundle = new Bundle();
			bundle.putInt("family_id",family.getID());
			bundle.putBoolean("mod_relation", true);
			bundle.putSerializable("member_info", member);
			Intent intent = new Intent(this,MemberRelationActivity.class);
			intent.putExtras(bundle);
			launchForResult(intent, relationRequestCode);
			break;
		case R.id.btn_post_history://发帖记录
			if(null == family) {
				break;
			}
			// For circle 12 and user 34 this gives
			// "/Community/html/userThread.html?FID=12&UID=34&PAGETYPE=1", shown by
			// LifeRangeListActivity with "addNote" turned off.
			String urlPath="/Community/html/userThread.html?"+"FID="+family.getID()+"&UID="+member.getUserInfo().getID()+"&PAGETYPE=1";
			Intent intent1 = new Intent(this,LifeRangeListActivity.class);
			intent1.putExtra("url", urlPath);
			intent1.putExtra("title", "发帖记录");
			intent1.putExtra("addNote", false);
			startActivity(intent1);
			break;
		default:
			break;
		}
	}

	@Override
	public void finish() {
		// Back presses, the header back button and a successful removal all exit through here, so
		// each of those exits reports a change.
		if(changeFlag !=0) {
			Intent intent = new Intent();
			intent.putExtra("change_flag",changeFlag);
			setResult(Activity.RESULT_OK,intent);
		}
		super.finish();
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The relation text arrives already prefixed by MemberRelationActivity and is shown
		// unchanged. Setting changeFlag to 1 makes finish() report the edit.
		if(requestCode == relationRequestCode && resultCode == Activity.RESULT_OK && null != data) {
			try {
				String relation = data.getStringExtra("relation");
				this.mUserRelationship.setText(relation);
				changeFlag = 1;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 显示移除圈子对话框
	 */
	private void showRemoveDialog() {
		final ConfirmDialog dialog = new ConfirmDialog(LifeRangeMemberDetailActivity.this, R.style.appdialog);
		dialog.setTitleRes(R.string.quit).setMessage(R.string.remove_group_prompt_msg)
		.setPositiveButton(R.string.ok_queren, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// The dialog is closed before the request starts. The negative button only closes
				// it.
				removeMember();
			}
		}).setNegativeButton(R.string.cancel_quxiao).show();
	}

	/**
	 * 移除圈子成员
	 */
	private void removeMember() {
		showLoadingDialog();
		// The request names the member's user id and the circle id. A response state of 0 or
		// higher counts as success; on success the cache is updated and changeFlag becomes 2
		// before finish() returns it. On failure the loading dialog is closed and the screen stays
		// open.
		this.familyServer.removeMember(member.getUserInfo().getID(), family.getID(), new FamilySaveHandler<String>(Integer.valueOf(member.getUserInfo().getID())) {
			@Override
		    public String parseResponse(ResponseBean<?> resp, ApiRequest request) {
				if(null != resp && resp.getState() >= 0) {
					ToastUtil.show(R.string.remove_member_success);
					removeMemberFromCache();
					changeFlag = 2;
					LifeRangeMemberDetailActivity.this.finish();
				} else {
					 dismissLoadingDialog();
					ToastUtil.show(R.string.remove_member_fail);
				}
		        return null;
		    }
		});
	}

	/**
	 * 从本地缓存中移除成员
	 */
	private void removeMemberFromCache() {
		// Only the first entry with a matching user id is removed, and the break ends the loop
		// right after the removal. The list is read with a string key and written back with the
		// int circle id.
		List<FamilyMemberInfo>  list = UserSession.CurrentFamilyCache.getFamilyMembers(String.valueOf(family.getID()));
		for(FamilyMemberInfo item : list) {
			if(item.getUserId() == this.member.getUserId()) {
				list.remove(item);
				break;
			}
		}
		UserSession.CurrentFamilyCache.putFamilyMembers(family.getID(), list);
	}
}
