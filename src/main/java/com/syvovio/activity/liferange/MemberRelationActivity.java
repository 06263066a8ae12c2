/*
 * Lets the user pick a relation, either from a grid of fixed names or as typed text, then either
 * changes an existing member's relation or invites a new member with it; the "mod_relation" extra
 * chooses which. selectedIndex and checkedBoxes keep the grid and the text box mutually exclusive,
 * and updateDoneButton enables Done only when one of them holds a value. Done sends the relation
 * to the family server. A successful modify updates the session member cache and returns the
 * prefixed relation with RESULT_OK. An invite returns code 110 when it fails, or code 1201 with
 * the launching extras after refetching the members.
 */
package com.syvovio.activity.liferange;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;

import cn.syvovio.chcare.core.webapi.async.ApiRequest;
import cn.syvovio.chcare.core.webapi.async.ApiServerProvider;
import cn.syvovio.chcare.core.webapi.async.FamilyApi;
import cn.syvovio.chcare.core.webapi.bean.FamilyMemberInfo;
import cn.syvovio.chcare.core.webapi.bean.ResponseBean;
import cn.syvovio.chcare.core.webapi.family.FamilySaveHandler;
import cn.syvovio.chcare.core.webapi.family.UserDataSync;

import com.syvovio.activity.DataLoadingActivity;
import com.syvovio.activity.util.ToastUtil;
import com.syvovio.activity.widget.ActivityHeaderLayout;
import com.syvovio.common.Logger;
import com.syvovio.common.database.session.UserSession;
import com.syvovio.inject.ViewInject;
import com.syvovio.mhome.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 成员的关系
 *
 */
public class MemberRelationActivity extends DataLoadingActivity implements View.OnClickListener {

	@ViewInject(id = R.id.title_layt)
	private ActivityHeaderLayout mTitleLayout;
	@ViewInject(id = R.id.other_relationship_et)
	private EditText mOtherRelationEt;
	@ViewInject(id = R.id.relation_gridview)
	private GridView mGridView;

	private RelationAdapter adapter;
	private int familyId = 0;//家族ID
	/**
	 * -1 means no grid item is chosen; any other value is an index into relationNames.
	 */
	private int selectedIndex = -1;//当前选择的关系
	private String[] relationNames;
	/**
	 * Maps a grid position to its checked box, so the previous choice can be unchecked when a new
	 * one is made or text is typed.
	 */
	private Map<Integer, CheckBox> checkedBoxes = new HashMap<Integer, CheckBox>();
	private boolean modifyMode = false;//修改关系
	private Bundle arguments;
	private FamilyMemberInfo targetMember = null;//目标成员
	private String TAG = "MemberRelationActivity";
	private FamilyApi familyServer;

	public MemberRelationActivity() {
		this.familyServer = (FamilyApi)ApiServerProvider.ApiClientFactory.getInstance().getServer(ApiServerProvider.ServerType.CHCARE_FAMILY_SERVER);
	}

	@Override
	protected void onInit(Bundle savedInstanceState) {
		super.onInit(savedInstanceState);
		initTitle();
		initData();
		arguments = getIntent().getExtras();
		// The extras must be present, since getExtras() is dereferenced here. A missing
		// "mod_relation" reads as false, which selects the invite path.
		modifyMode = arguments.getBoolean("mod_relation");
		familyId = arguments.getInt("family_id");
	}

	private void initTitle() {
		mTitleLayout.getmTitleView().setText(R.string.member_relation_title);
		mTitleLayout.getmBtnRt().setVisibility(View.VISIBLE);
		mTitleLayout.getmBtnRt().setText(R.string.done);
		mTitleLayout.getmBtnBack().setOnClickListener(this);
		mTitleLayout.getmBtnRt().setOnClickListener(this);
		// At startup nothing is selected and the text is empty, so Done starts disabled.
		this.updateDoneButton();
	}

	/**
	 * 根据是否已选择关系设置右上角按钮是否可用
	 */
	private void updateDoneButton() {
		if(this.selectedIndex == -1 && mOtherRelationEt.getText().toString().equals("")) {
			mTitleLayout.getmBtnRt().setEnabled(false);
			mTitleLayout.getmBtnRt().setTextColor(getResources().getColor(R.color.life_dcdcdcd));
		} else {
			mTitleLayout.getmBtnRt().setEnabled(true);
			mTitleLayout.getmBtnRt().setTextColor(getResources().getColor(R.color.white));
		}
	}

	private void initData() {
		relationNames = this.getResources().getStringArray(R.array.range_member_relation_str);
		adapter = new RelationAdapter(this);
		this.mGridView.setAdapter(adapter);
		this.mOtherRelationEt.addTextChangedListener(new OtherRelationWatcher());
	}

	@Override
	public void onClick(final View v) {
		int id = v.getId();
		switch (id) {
		case R.id.header_btnback:
			finish();
			break;
		case R.id.header_btnrt://完成
			String selectedRelation = "";
			// A grid choice takes precedence over typed text. The watcher and onRelationChecked
			// normally keep only one of the two set.
			if(this.selectedIndex != -1) {
				selectedRelation = this.relationNames[selectedIndex];
			} else if(!(mOtherRelationEt.getText().toString().equals(""))){
				selectedRelation = mOtherRelationEt.getText().toString();
			}

			if(!selectedRelation.equals("")) {
				if(modifyMode) {//修改关系
					modifyRelation(selectedRelation);
				} else {//邀请成员
					inviteMember(selectedRelation);
				}
			} else {
				ToastUtil.show("请选择与邀请成员的关系哦！");
			}
			break;
		}
	}

	/**
	 * 修改关系
	 */
	private void modifyRelation(final String selectedRelation) {
		// The member is read from the extras at each Done press. Without it nothing is sent and no
		// dialog is shown.
		this.targetMember = (FamilyMemberInfo)arguments.getSerializable("member_info");
		if(null != targetMember) {
			showLoadingDialog();
			this.familyServer.modifyRelation(this.familyId, this.targetMember.getUserId(), selectedRelation,new FamilySaveHandler<String>() {
				@Override
			    public  String parseResponse(ResponseBean<?> resp, ApiRequest request) {
					// A response state of 0 or higher counts as success, and saveRelationLocally
					// then finishes the activity. On failure the screen stays open so the user can
					// try again.
					if(null != resp && resp.getState() >= 0) {
						saveRelationLocally(selectedRelation);
						ToastUtil.show(R.string.modify_success);
					} else {
						ToastUtil.show(R.string.modify_failed);
					}
					dismissLoadingDialog();
				    return null;
			    }
			});
		}
	}

	/**
	 * 本地保存修改
	 */
	private void saveRelationLocally(String selectedRelation) {
		List<FamilyMemberInfo> members = UserSession.CurrentFamilyCache.getFamilyMembers(String.valueOf(this.familyId));
		// Every entry with the target's user id is replaced by targetMember carrying the prefixed
		// relation. The same prefixed text goes back as "relation", and
		// LifeRangeMemberDetailActivity displays it.
		for(int i = 0; i < members.size(); i++) {
    		if(members.get(i).getUserId() == targetMember.getUserId()) {
    			targetMember.setFamilyRelation("圈主的"+selectedRelation);
    			members.set(i, targetMember);
    		}
    	}
    	UserSession.CurrentFamilyCache.putFamilyMembers(familyId, members);
		Intent intent = new Intent();
		intent.putExtra("relation", "圈主的"+selectedRelation);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	/**
	 * 邀请圈友
	 */
	private void inviteMember(final String selectedRelation) {
		showLoadingDialog();
		// The invitee comes from the "userName" extra. The byte and empty-string arguments are
		// passed as they stand.
		String userName = arguments.getString("userName");
		Logger.logInfo(TAG, "mRangeId="+familyId+"userName="+userName+"relation="+selectedRelation);
		this.familyServer.invite(familyId, (byte)1, userName, "",selectedRelation, new FamilySaveHandler<String>() {
			@Override
		    public String parseResponse(ResponseBean<?> resp, ApiRequest request) {
				handleInviteResult(resp,familyId);
				dismissLoadingDialog();
		        return null;
		    }
		});
	}

	/**
	 * 处理邀请服务器返回值
	 */
	private void handleInviteResult(ResponseBean<?> resp, final int familyId) {
		// On failure the activity finishes at once with result code 110 and no data. On success it
		// goes on to refresh the member cache.
		if (resp == null || resp.getState() < 0) {
			setResult(110, null);
			finish();
			return;
		}

		reloadMembers(familyId);
	}


	/**
	 * 重新加载圈子成员
	 * @param familyId
	 */
	private void reloadMembers(final int familyId) {
		// The activity finishes with code 1201 and the launching extras whether or not the refresh
		// succeeds. A failed refresh leaves the cache untouched and only logs an error.
		this.familyServer.getFamilyMembers(familyId, new UserDataSync<String>() {
			@Override
		    public String parseResponse(ResponseBean<?> resp, ApiRequest request) {
				if (resp == null || resp.getState() < 0 || resp.getData() == null) {
					Logger.logError(TAG, "update familymembers failed after successed invite member");
				} else {
					List<FamilyMemberInfo> members = (List<FamilyMemberInfo>)resp.getData();
					UserSession.CurrentFamilyCache.putFamilyMembers(familyId, members);
				}
				Intent intent = new Intent();
				intent.putExtras(arguments);
				setResult(1201,intent);
				finish();
		        return null;
		    }
		});
	}

	class OtherRelationWatcher implements TextWatcher {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {   
		}  
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {   
		}  
		@Override
		public void afterTextChanged(Editable s) {
			// Typing while a grid item is selected unchecks that box. The box's check listener
			// then resets the selection as well, and these lines repeat the reset and restore the
			// unselected colour.
			if(selectedIndex > -1 && !mOtherRelationEt.getText().toString().equals("")) {
				CheckBox lastCheck = checkedBoxes.get(selectedIndex);
				lastCheck.setChecked(false);
				selectedIndex = -1;
				checkedBoxes.clear();
				lastCheck.setTextColor(getResources().getColor(R.color.life_66cccc));
			}
			updateDoneButton();
		}
	}

	class RelationAdapter extends BaseAdapter {
		private Context context;
		
		public RelationAdapter(Context context) {
			this.context = context;
		}
		
		@Override
		public int getCount() {
			return relationNames.length;
		}

		@Override
		public Object getItem(int position) {
			return relationNames[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressLint("ViewHolder")
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// A fresh row is inflated on every call, ignoring convertView; this is what the lint
			// suppression covers. Each row's listener captures its own position.
			View view = LayoutInflater.from(context).inflate(R.layout.member_relation_item, null);
			final CheckBox checkBox = (CheckBox) view.findViewById(R.id.relation_btn);
			checkBox.setText(relationNames[position]);
			checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {	
				@Override
				public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) {
					onRelationChecked(isChecked, position, checkBox);
				}
			});
			return view;
		}
	}

	/**
	 * 选择关系监听
	 * @param isChecked
	 * @param position
	 * @param box
	 */
	private void onRelationChecked(boolean isChecked, int position, CheckBox box) {
		// Checking a box unchecks any earlier box, records the new position, colours it white and
		// clears the typed text. Clearing the text fires the watcher, which now finds the text
		// empty and only refreshes Done. Unchecking a box resets the selection.
		if(isChecked) {
			if(checkedBoxes.size() > 0) {
				for(CheckBox checkTemp : checkedBoxes.values()) {
					checkTemp.setChecked(false);
					checkedBoxes.remove(checkTemp);
				}
			}
			checkedBoxes.put(position, box);
			selectedIndex = position;
			box.setTextColor(getResources().getColor(R.color.white));
			if(!mOtherRelationEt.getText().toString().equals("")) {
				mOtherRelationEt.setText("");
			}
		} else {
			selectedIndex = -1;
			checkedBoxes.clear();
			box.setTextColor(getResources().getColor(R.color.life_66cccc));
		}
		this.updateDoneButton();
	}
}
