/*
 * Shows and sends plain-text messages for one Hyphenate conversation, limited to a single family.
 * onActivityCreated reads the arguments and sets up the header, list adapter and send button.
 * onResume registers the fragment as a message listener and calls refresh, and onPause unregisters
 * it, so incoming messages reach the list only while the page is visible. refresh rebuilds the
 * adapter from the whole stored conversation, keeping messages whose attr_inFamilyID attribute
 * equals familyId, and marks the conversation read. sendText tags each outgoing message with the
 * same attribute so that it passes this filter.
 */
package com.syvovio.activity.chat;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.syvovio.activity.util.ToastUtil;
import com.syvovio.activity.widget.ActivityHeaderLayout;
import com.syvovio.activity.widget.input.SmileUtils;
import com.syvovio.chat.ChatSessionManager;
import com.syvovio.common.database.session.UserSession;
import com.syvovio.mhome.R;
import com.syvovio.util.StringUtils;
import com.hyphenate.EMMessageListener;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.easeui.utils.EaseCommonUtils;

import java.util.List;

/**
 * 聊天页：与一个家人（chatType 1，userId 为 u_用户ID）或家庭群（chatType 2，userId 为群ID）的文字消息。
 * 只列出属于 attr_inFamilyID 家庭的消息；页面显示时会话标为已读；单聊时标题栏右键打开聊天详情。
 */
public class ChatFragment extends Fragment implements EMMessageListener {
	/**
	 * Conversation id used with EMClient: a user name for chatType 1 and a group id for chatType
	 * 2. onMessageReceived also compares incoming ids against it.
	 */
	private String toChatUsername;
	/**
	 * 1 means single chat and is the default when the argument is absent; 2 means group chat. No
	 * other value is tested.
	 */
	private int chatType;
	/**
	 * Family the page is limited to. It is 0 when the argument is missing, which also matches
	 * untagged messages, because getIntAttribute returns its default of 0 for them.
	 */
	private int familyId;
	private EditText inputView;
	private ArrayAdapter<EMMessage> adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.chat_fragment, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Bundle args = getArguments();
		toChatUsername = args.getString("userId");
		chatType = args.getInt("chatType", 1);
		familyId = args.getInt("attr_inFamilyID", 0);

		ActivityHeaderLayout header = (ActivityHeaderLayout) getView().findViewById(R.id.title_layt);
		header.setTitle(args.getString("userNick"));
		header.setLeftButtonClicklistener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().onBackPressed();
			}
		});
		// Only single chats get the right header button, which opens the member detail page.
		if (chatType == 1) {
			header.getmBtnRt().setText(R.string.s222);
			header.getmBtnRt().setVisibility(View.VISIBLE);
			header.setRightButtonClicklistener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openDetail();
				}
			});
		}

		// Each row uses simple_list_item_2. The base ArrayAdapter first fills text1 with the
		// item's toString, and getView then replaces it with the sender name from nameOf. text2
		// gets the message digest as spannable smiley text.
		adapter = new ArrayAdapter<EMMessage>(getActivity(), android.R.layout.simple_list_item_2, android.R.id.text1) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View row = super.getView(position, convertView, parent);
				EMMessage message = getItem(position);
				((TextView) row.findViewById(android.R.id.text1)).setText(nameOf(message));
				TextView text = (TextView) row.findViewById(android.R.id.text2);
				text.setText(SmileUtils.getSmiledText(getContext(), EaseCommonUtils.getMessageDigest(message, getContext()), true, text),
						TextView.BufferType.SPANNABLE);
				return row;
			}
		};
		((ListView) getView().findViewById(R.id.list)).setAdapter(adapter);
		inputView = (EditText) getView().findViewById(R.id.et_sendmessage);
		getView().findViewById(R.id.btn_send).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String content = inputView.getText().toString();
				// Input that is only whitespace is ignored, but non-blank text is sent untrimmed.
				if (content.trim().length() > 0)
					sendText(content);
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registering here and removing the listener in onPause ties it to visibility. The refresh
		// then picks up messages that arrived while the page was paused.
		EMClient.getInstance().chatManager().addMessageListener(this);
		refresh();
	}

	@Override
	public void onPause() {
		super.onPause();
		EMClient.getInstance().chatManager().removeMessageListener(this);
	}

	/**
	 * 页内没有可先收起的面板，返回即关闭聊天页。
	 */
	public boolean canGoBack() {
		return false;
	}

	public void onBackPressed() {
		getActivity().finish();
	}

	private void sendText(String content) {
		EMMessage message = EMMessage.createTxtSendMessage(content, toChatUsername);
		if (chatType == 2)
			message.setChatType(EMMessage.ChatType.GroupChat);
		// This tag is what lets refresh list the message again. Without it getIntAttribute would
		// return 0, and the message would show only when familyId is 0.
		message.setAttribute("attr_inFamilyID", familyId);
		EMClient.getInstance().chatManager().sendMessage(message);
		// Only a status that is already FAIL when sendMessage returns produces the toast. The
		// input is cleared in either case.
		if (message.status() == EMMessage.Status.FAIL)
			ToastUtil.show(R.string.chat_send_failed);
		inputView.setText("");
		refresh();
	}

	/**
	 * 重新列出本家庭的消息，并把会话标为已读。会话在第一条消息之前不存在。
	 */
	private void refresh() {
		// The adapter is cleared first, so a missing conversation leaves an empty list rather than
		// stale rows.
		adapter.clear();
		EMConversation conversation = EMClient.getInstance().chatManager().getConversation(toChatUsername);
		if (conversation == null)
			return;
		for (EMMessage message : conversation.getAllMessages())
			if (message.getIntAttribute("attr_inFamilyID", 0) == familyId)
				adapter.add(message);
		// Marks every message read, including those from other families that the filter skipped.
		conversation.markAllMessagesAsRead();
	}

	private String nameOf(EMMessage message) {
		// parseChatUserName converts the sender id into the key that getChatName takes. When no
		// name is found, the raw sender id is shown.
		String name = ChatSessionManager.getInstance().getChatName(StringUtils.parseChatUserName(message.getFrom()), false, familyId);
		return name != null ? name : message.getFrom();
	}

	private void openDetail() {
		Intent intent = new Intent(getActivity(), SingleDetailActivity.class);
		intent.putExtra("member", UserSession.CurrentFamilyCache.getMemberInfo(familyId, StringUtils.parseChatUserName(toChatUsername)));
		intent.putExtra("attr_inFamilyID", familyId);
		startActivity(intent);
	}

	@Override
	public void onMessageReceived(List<EMMessage> messages) {
		for (EMMessage message : messages) {
			// Group messages are keyed by their recipient (the group id) and single messages by
			// their sender, matching how toChatUsername is set for each chatType.
			String conversationId = message.getChatType() == EMMessage.ChatType.GroupChat ? message.getTo() : message.getFrom();
			if (toChatUsername.equals(conversationId)) {
				// One refresh rebuilds the full list, so the loop stops at the first matching
				// message.
				refresh();
				return;
			}
		}
	}

	@Override
	public void onCmdMessageReceived(List<EMMessage> messages) {
	}

	@Override
	public void onMessageReadAckReceived(List<EMMessage> messages) {
	}

	@Override
	public void onMessageDeliveryAckReceived(List<EMMessage> messages) {
	}

	@Override
	public void onMessageChanged(EMMessage message, Object change) {
	}
}
