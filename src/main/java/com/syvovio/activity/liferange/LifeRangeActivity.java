/*
 * Hosts four tabs for one range (main view, chat, members, info) in a ViewFlipper and routes
 * activity results and offline messages to them. The range ID comes from the intent; when it is
 * -1, or becomes -1 after a removal or dissolve message, the next tab tap closes the screen. The
 * member and info views reload each time their tab is shown, while the chat fragment is added once
 * and then shown or hidden. finish reports the range ID, whether chat has no unread messages, and
 * any info update code back to the caller.
 */
package com.syvovio.activity.liferange;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.ViewFlipper;

import cn.syvovio.chcare.message.MessageType;
import cn.syvovio.chcare.core.webapi.bean.OfflineMessageBean;
import cn.syvovio.chcare.core.webapi.bean.OfflineMessageContent;

import com.syvovio.activity.DataLoadingActivity;
import com.syvovio.activity.chat.FamilyConversationFragment;
import com.syvovio.activity.util.ToastUtil;
import com.syvovio.common.Logger;
import com.syvovio.inject.ViewInject;
import com.syvovio.mhome.R;
import com.syvovio.service.message.OfflineMessageHandler;
import com.syvovio.service.task.receiver.MessageReceiver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LifeRangeActivity extends DataLoadingActivity implements
		OnClickListener, OfflineMessageHandler {

	@ViewInject(R.id.bm_btn_life_range)
	private ImageButton mBtnLifeRange;

	@ViewInject(R.id.bm_btn_chat)
	private ImageButton mBtnChat;

	@ViewInject(R.id.bm_btn_member)
	private ImageButton mBtnMember;

	@ViewInject(R.id.bm_btn_range_info)
	private ImageButton mBtnRangeInfo;

	@ViewInject(R.id.cur_liferange_view)
	private CurrentLifeRangeView mCurrentLifeRangeView;

	private FamilyConversationFragment chatFragment;

	@ViewInject(R.id.cur_range_member)
	private CurrentRangeMemberView mCurrentRangeMemberView;

	@ViewInject(R.id.cur_range_info)
	private CurrentRangeInfoView mCurrentRangeInfoView;

	@ViewInject(R.id.view_flipper)
	private ViewFlipper mViewFlipper;

	/**
	 * Order must match the ViewFlipper's children, because showPage uses one index for both the
	 * button and the child.
	 */
	private List<ImageButton> tabButtons = new ArrayList<ImageButton>();

	private int currentPage;

	private int rangeId = -1;

	@Override
	protected void onInit(Bundle savedInstanceState) {
		super.onInit(savedInstanceState);
		setContentView(R.layout.life_range_activity);
        rangeId = getIntent().getIntExtra("range_id", -1);
		// Paired with unregister in onDestroy; getMsgType limits delivery to CIRCLE_SERVICE_ROUTER
		// messages.
		MessageReceiver.getInstance().register((OfflineMessageHandler) this);
		initViews();
	}

	private void initViews() {
		mCurrentLifeRangeView.loadRange(this, rangeId);
		mBtnLifeRange.setOnClickListener(this);
		mBtnChat.setOnClickListener(this);
		mBtnMember.setOnClickListener(this);
		mBtnRangeInfo.setOnClickListener(this);

		tabButtons.add(mBtnLifeRange);
		tabButtons.add(mBtnChat);
		tabButtons.add(mBtnMember);
		tabButtons.add(mBtnRangeInfo);
		mBtnLifeRange.setSelected(true);
	}

	/**
	 * For the chat tab, the fragment is first looked up by its container and created only if it is
	 * absent. Leaving chat, when the displayed child is 1, hides it. Example: on chat, tapping
	 * info hides the fragment, deselects button 1, selects button 3 and flips to child 3.
	 */
	private void showPage(int index) {
		int selectIndex = mViewFlipper.getDisplayedChild();
		if (index == 1) {
			if (chatFragment == null) {
				chatFragment = (FamilyConversationFragment) getSupportFragmentManager().findFragmentById(R.id.cur_range_chat);
			}
			if (chatFragment == null) {
				chatFragment = new FamilyConversationFragment();
			}

            if(chatFragment.isAdded()){
                getSupportFragmentManager().beginTransaction().show(chatFragment).commit();
            }else{
                // The intent's own extras bundle is reused, so attr_inFamilyID is written into it
                // before it becomes the fragment's arguments.
                Bundle args = getIntent().getExtras();
                args.putInt("attr_inFamilyID", rangeId);
                chatFragment.setArguments(args);
                getSupportFragmentManager().beginTransaction().add(R.id.cur_range_chat, chatFragment).commit();
            }

		} else if (selectIndex == 1) {
			getSupportFragmentManager().beginTransaction().hide(chatFragment).commit();
		}
		if (index != selectIndex) {
			tabButtons.get(selectIndex).setSelected(false);
			tabButtons.get(index).setSelected(true);
			mViewFlipper.setDisplayedChild(index);
		}
	}

	private void showLifeRangePage() {
		try {
			// currentPage is set before showPage, so the saved state records the tab even if
			// showing it throws.
			currentPage = 0;
			showPage(0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void showChatPage() {
		try {
			currentPage = 1;
			showPage(1);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void showMemberPage() {
		try {
			currentPage = 2;
			mCurrentRangeMemberView.loadRange(this, rangeId);
			showPage(2);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void showInfoPage() {
		try {
			currentPage = 3;
			mCurrentRangeInfoView.loadRange(this, rangeId);
			showPage(3);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		// Calls super.finish directly, so saveResult is skipped and no range result is returned to
		// the caller.
		if(rangeId == -1){
			super.finish();
			return;
		}
		switch (v.getId()) {
		case R.id.bm_btn_life_range:
			showLifeRangePage();
			break;
		case R.id.bm_btn_chat:
			showChatPage();
			break;
		case R.id.bm_btn_member:
			showMemberPage();
			break;
		case R.id.bm_btn_range_info:
			showInfoPage();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		mCurrentLifeRangeView.resume();
	}

	@Override
	protected void onPause() {
		mCurrentLifeRangeView.pause();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		MessageReceiver.getInstance().unregister(this);
		if (mCurrentLifeRangeView != null) {
			mCurrentLifeRangeView.destroy();
		}
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // photo picking results belong to the range info page
        if(requestCode == 19001 || requestCode == 19003 || requestCode == 19002){
            mCurrentRangeInfoView.handleActivityResult(requestCode, resultCode, data);
        }else if (mCurrentLifeRangeView.handleActivityResult(requestCode, resultCode, data)) {
            showLifeRangePage();
        }else if(mCurrentRangeInfoView.handleActivityResult(requestCode, resultCode, data)){
        }else if (mCurrentRangeMemberView.handleActivityResult(requestCode, resultCode, data)) {

		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Restored in onRestoreInstanceState, where a non-zero page is shown again, which also
		// reloads the member or info view.
		outState.putInt("page", currentPage);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		currentPage = savedInstanceState.getInt("page");
		if (currentPage != 0) {
			switch (currentPage) {
			case 0:
				showLifeRangePage();
				break;
			case 1:
				showChatPage();
				break;
			case 2:
				showMemberPage();
				break;
			case 3:
				showInfoPage();
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	@Override
	public void finish() {
		saveResult();
		super.finish();
	}
	
	private void saveResult() {
		try {
			// Clear is true only if the chat fragment exists and reports zero unread; data_update
			// is added only when non-zero. Errors are logged, so finish still proceeds.
			boolean clearMessage = chatFragment != null && chatFragment.unreadMsgCount() == 0;
			Intent i = new Intent();
			i.putExtra("range_id",rangeId);
			i.putExtra("clear", clearMessage);
			if(mCurrentRangeInfoView != null && mCurrentRangeInfoView.getupdateData() != 0){
				i.putExtra("data_update", mCurrentRangeInfoView.getupdateData());
			}
			setResult(RESULT_OK,i);
		} catch (Exception e) {
			Logger.logError(this, e);
		}
	}

	@Override
	public void handleMessages(Map<MessageType, List<OfflineMessageBean<?>>> messages) {
		List<OfflineMessageBean<?>> msgBeanList = messages.get(MessageType.CIRCLE_SERVICE_ROUTER);
		if(msgBeanList == null || msgBeanList.isEmpty()){
			return;
		}
		for (OfflineMessageBean<?> msg: msgBeanList) {
			// Only messages whose content family ID equals both the message's RID and this screen's
			// rangeId are considered. Both handled types set rangeId to -1, so the next tab tap closes
			// the screen.
			if(msg.getVal() instanceof OfflineMessageContent && (
					(OfflineMessageContent)msg.getVal()).getFamilyID() == msg.getRID()
					&& ((OfflineMessageContent)msg.getVal()).getFamilyID() == rangeId){
				switch (msg.getType()) {
				case 2082:
					ToastUtil.show("您已被圈主移出踢出圈子！");
					rangeId = -1;
					break;
				case 2084:
					ToastUtil.show("圈子已经解散了！");
					rangeId = -1;
					break;
				default:
					break;
				}
			}
		}
		
	}
	
	
	
	/**
	 * Returns -1 once a removal or dissolve message has been handled.
	 */
	public int getRangeId() {
		return rangeId;
	}

	@Override
	public MessageType[] getMsgType() {
		MessageType[] types = {MessageType.CIRCLE_SERVICE_ROUTER};
		return types;
	}
	
	
	

}
