/*
 * Screen for answering one family join request or invitation. onInit reads the displayed texts and
 * the familyEvent message from the intent extras. The header back button just finishes. Either
 * action button sends joinFamily with the message's family id, the user who joins, and whether
 * agree was pressed. When the response arrives, the clicked button's view id becomes the activity
 * result code, and the server state and the original familyEvent go in the result data.
 */
package com.syvovio.activity.notify;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.syvovio.chcare.core.webapi.async.ApiRequest;
import cn.syvovio.chcare.core.webapi.async.ApiServerProvider;
import cn.syvovio.chcare.core.webapi.async.FamilyApi;
import cn.syvovio.chcare.core.webapi.bean.OfflineMessageBean;
import cn.syvovio.chcare.core.webapi.bean.OfflineMessageContent;
import cn.syvovio.chcare.core.webapi.bean.ResponseBean;
import cn.syvovio.chcare.core.webapi.family.ResponseHandler;

import com.syvovio.activity.DataLoadingActivity;
import com.syvovio.activity.widget.ActivityHeaderLayout;
import com.syvovio.inject.ViewInject;
import com.syvovio.mhome.R;

/**
 * 处理一条未处理的入家申请（100，同意让发送者 SUID 入家）或邀请（102，同意后自己 RID 入家）：
 * 显示通知中心那一行的文字和附言，同意或拒绝后把按钮 id 作为结果码、服务器的 state 和这条消息
 * （familyEvent）交回通知中心。
 */
public class HandleNotifyActivity extends DataLoadingActivity implements View.OnClickListener {
	@ViewInject(id = R.id.title_layt)
	private ActivityHeaderLayout titleLayout;
	@ViewInject(id = R.id.handle_notify_title)
	private TextView msgTitle;
	@ViewInject(id = R.id.handle_notify_name)
	private TextView name;
	@ViewInject(id = R.id.handle_notify_content)
	private TextView msgContent;
	@ViewInject(id = R.id.handle_notify_extra)
	private TextView extraMsg;
	/**
	 * The message being answered. It must be present, because onClick reads its value and type
	 * directly.
	 */
	private OfflineMessageBean<?> familyEvent;

	@Override
	protected void onInit(Bundle savedInstanceState) {
		super.onInit(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		familyEvent = (OfflineMessageBean<?>) extras.getSerializable("familyEvent");
		titleLayout.setTitle(R.string.notify_center);
		titleLayout.setLeftButtonClicklistener(this);
		msgTitle.setText(extras.getString("msgTitle"));
		name.setText(extras.getString("name"));
		msgContent.setText(extras.getString("msgContent"));
		extraMsg.setText(extras.getString("extraMsg"));
		findViewById(R.id.btn_handle_notify_agree).setOnClickListener(this);
		findViewById(R.id.btn_handle_notify_reject).setOnClickListener(this);
	}

	@Override
	public void onClick(final View v) {
		// Any click other than the back button is treated as agree or reject.
		if (v.getId() == R.id.header_btnback) {
			finish();
			return;
		}
		OfflineMessageContent content = (OfflineMessageContent) familyEvent.getVal();
		// For type 100 the sender (SUID) is the user who joins; for any other type the receiver
		// (RID) joins.
		int userId = familyEvent.getType() == 100 ? familyEvent.getSUID() : familyEvent.getRID();
		showLoadingDialog();
		((FamilyApi) ApiServerProvider.ApiClientFactory.getInstance().getServer(ApiServerProvider.ServerType.CHCARE_FAMILY_SERVER))
				.joinFamily(content.getFamilyID(), userId, null, v.getId() == R.id.btn_handle_notify_agree, null, new ResponseHandler<String>() {
					@Override
					public String parseResponse(ResponseBean<?> response, ApiRequest request) {
						// The dialog is closed and the activity finished for every server state,
						// including negative ones.
						dismissLoadingDialog();
						// Because the view id is the result code, the caller tells agree from
						// reject by comparing it with the button ids rather than with RESULT_OK.
						setResult(v.getId(), new Intent().putExtra("state", response.getState()).putExtra("familyEvent", familyEvent));
						finish();
						return null;
					}
				});
	}
}
