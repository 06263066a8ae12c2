// Stand-in for the EaseUI kit (com.hyphenate.easeui.widget.EaseConversationList): a list of
// conversations, one text row each (name, last message, unread count).
package com.hyphenate.easeui.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.hyphenate.chat.EMConversation;
import com.hyphenate.easeui.utils.EaseCommonUtils;

import java.util.List;

public class EaseConversationList extends ListView {
	private final ArrayAdapter<EMConversation> adapter;

	public EaseConversationList(Context context) {
		super(context);
		// One plain text row per conversation, without the avatar and time of EaseUI's row layout;
		// the name shown is the raw user name or group id.
		adapter = new ArrayAdapter<EMConversation>(context, android.R.layout.simple_list_item_1) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView row = (TextView) super.getView(position, convertView, parent);
				EMConversation conversation = getItem(position);
				int unread = conversation.getUnreadMsgCount();
				row.setText(conversation.getUserName() + "  "
						+ EaseCommonUtils.getMessageDigest(conversation.getLastMessage(), getContext())
						+ (unread > 0 ? "  (" + unread + ")" : ""));
				return row;
			}
		};
		setAdapter(adapter);
	}

	public void setConversations(List<EMConversation> conversations) {
		adapter.clear();
		adapter.addAll(conversations);
	}

	public EMConversation getItem(int position) {
		return adapter.getItem(position);
	}
}
