/*
 * Shows the chat conversation list for one family on top of the EaseUI list fragment. It adds a
 * connection-error row, a header titled with the family name, and a fixed row for the family's
 * group chat. Taps on list items or on that row open chats through ChatSessionManager, using the
 * family's ID. The error row's text is only filled in when the connection drops.
 */
package com.syvovio.activity.chat;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvovio.activity.util.ToastUtil;
import com.syvovio.chat.ChatSessionManager;
import com.syvovio.mhome.R;
import com.syvovio.util.StringUtils;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.easeui.ui.EaseConversationListFragment;
import com.hyphenate.easeui.utils.EaseUserUtils;
import com.hyphenate.util.NetUtils;

public class FamilyConversationFragment extends EaseConversationListFragment {

    /**
     * Set in initView and written in onConnectionDisconnected, so initView must run before any
     * disconnect callback.
     */
    private TextView errorText;
    @Override
    protected void initView() {
        super.initView();
        // The error row is added to the container the base class provides; this code only fills in
        // its text and does not show or hide it.
        LinearLayout errorLayout = (LinearLayout) View.inflate(getActivity(), R.layout.em_chat_neterror_item, null);
        errorItemContainer.addView(errorLayout);
        errorText = (TextView) errorLayout.findViewById(R.id.tv_connect_errormsg);
        title_layout.setTitle(family.getName());
        title_layout.setLeftButtonClicklistener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
        // Reuses the chat-history row layout to show the family's avatar and nickname, looked up
        // by family ID, inside null_family_fl.
        LinearLayout include = (LinearLayout) View.inflate(getActivity(), R.layout.ease_row_chat_history,null);
        null_family_fl.addView(include);
        ImageView avatar = (ImageView)include.findViewById(R.id.avatar);
        TextView nickTv = (TextView) include.findViewById(R.id.name);
        EaseUserUtils.setFamilyAvatar(family.getID(), avatar);
        EaseUserUtils.setFamilyNick(family.getID(), nickTv);
        // Tapping the family row opens the family's group chat directly, whether or not it appears
        // in the list.
        null_family_ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ChatSessionManager.getInstance().openChat(getActivity(), family.getID());
            }
        });
    }

    @Override
    protected void setUpView() {
        super.setUpView();
        conversationListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                EMConversation conversation = conversationListView.getItem(position);
				String username = conversation.getUserName();
                // The conversation's user name is compared with the logged-in account so the user
                // cannot open a chat with themselves.
                if (username.equals(EMClient.getInstance().getCurrentUser()))
                    ToastUtil.show(R.string.Cant_chat_with_yourself);
                else{
                	// Group conversations open the family chat by family ID; any other
                	// conversation opens a one-to-one chat, passing the user name through
                	// StringUtils.parseChatUserName together with the family ID.
                	if(conversation.isGroup() && family!=null)
                		ChatSessionManager.getInstance().openChat(getActivity(), family.getID());
                	else
                		ChatSessionManager.getInstance().openChatInFamily(getActivity(), StringUtils.parseChatUserName(username),family.getID());
                }
            }
        });
    }
    
	@Override
	public void onResume() {
		super.onResume();		
	}
	
	@Override
	protected void onConnectionDisconnected() {
		super.onConnectionDisconnected();
		// A disconnect while the device still has a network is reported as a chat-server problem;
		// otherwise the message says the network itself is unavailable.
		if (NetUtils.hasNetwork(getActivity())){
			errorText.setText(R.string.can_not_connect_chat_server_connection);
		}else{
			errorText.setText(R.string.the_current_network);
		}
	}
}
