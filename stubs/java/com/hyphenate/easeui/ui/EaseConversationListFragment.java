// Stand-in for the EaseUI kit (com.hyphenate.easeui.ui.EaseConversationListFragment), as the app's
// fork has it: a title bar, an error row, a slot for a family row, and the logged-in user's
// conversations, newest first. Subclasses fill initView and setUpView; `family` is the family
// named by the "attr_inFamilyID" argument.
package com.hyphenate.easeui.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import cn.syvovio.chcare.core.webapi.bean.Family;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.easeui.widget.EaseConversationList;
import com.hyphenate.easeui.widget.EaseTitleBar;
import com.syvovio.common.database.session.UserSession;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class EaseConversationListFragment extends Fragment {
	protected EaseTitleBar title_layout;
	protected LinearLayout errorItemContainer;
	protected LinearLayout null_family_ll;
	protected FrameLayout null_family_fl;
	protected EaseConversationList conversationListView;
	protected Family family;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Context context = inflater.getContext();
		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		title_layout = new EaseTitleBar(context);
		errorItemContainer = new LinearLayout(context);
		errorItemContainer.setVisibility(View.GONE);
		null_family_ll = new LinearLayout(context);
		null_family_fl = new FrameLayout(context);
		null_family_ll.addView(null_family_fl);
		conversationListView = new EaseConversationList(context);
		root.addView(title_layout);
		root.addView(errorItemContainer);
		root.addView(null_family_ll);
		root.addView(conversationListView);
		return root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		family = UserSession.CurrentFamilyCache.getFamilyById(getArguments().getInt("attr_inFamilyID"));
		initView();
		setUpView();
	}

	protected void initView() {
	}

	protected void setUpView() {
	}

	@Override
	public void onResume() {
		super.onResume();
		refresh();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (!hidden)
			refresh();
	}

	private void refresh() {
		List<EMConversation> conversations = new ArrayList<>();
		for (EMConversation conversation : EMClient.getInstance().chatManager().getAllConversations().values())
			if (conversation.getAllMsgCount() > 0)
				conversations.add(conversation);
		Collections.sort(conversations, (a, b) -> Long.compare(b.getLastMessage().getMsgTime(), a.getLastMessage().getMsgTime()));
		conversationListView.setConversations(conversations);
		// A logged-out chat stands in for the SDK's connection listener, which this stub never
		// registers, so a lost network while a login is still held never shows the error row.
		if (EMClient.getInstance().getCurrentUser() == null)
			onConnectionDisconnected();
		else
			errorItemContainer.setVisibility(View.GONE);
	}

	/** Unread messages in the logged-in user's conversations. */
	public int unreadMsgCount() {
		int count = 0;
		for (EMConversation conversation : EMClient.getInstance().chatManager().getAllConversations().values())
			count += conversation.getUnreadMsgCount();
		return count;
	}

	/** Chat is logged out: shows the error row, whose text the subclass sets. */
	protected void onConnectionDisconnected() {
		errorItemContainer.setVisibility(View.VISIBLE);
	}
}
