package com.syvovio.chat;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.syvovio.chcare.message.MessageType;
import cn.syvovio.chcare.core.webapi.bean.AppSetting;
import cn.syvovio.chcare.core.webapi.bean.Family;
import cn.syvovio.chcare.core.webapi.bean.FamilyMemberInfo;
import cn.syvovio.chcare.core.webapi.bean.OfflineMessageBean;

import com.syvovio.BaseActivity;
import com.syvovio.activity.DataLoadingActivity;
import com.syvovio.activity.util.BitmapUtils;
import com.syvovio.activity.util.ToastUtil;
import com.syvovio.activity.widget.ActivityHeaderLayout;
import com.syvovio.activity.widget.input.SmileUtils;
import com.syvovio.common.EmptyUtils;
import com.syvovio.common.Logger;
import com.syvovio.common.database.session.UserSession;
import com.syvovio.service.message.OfflineMessageHandler;
import com.syvovio.service.task.receiver.MessageReceiver;
import com.syvovio.util.StringUtils;
import com.syvovio.mhome.R;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMGroup;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.easeui.utils.EaseCommonUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ChatFamilyCircleActivity extends DataLoadingActivity implements
		OfflineMessageHandler {
	private ActivityHeaderLayout headerLayout;
	private ListView listView;
	private Family family;
	private ArrayList<FamilyMemberInfo> memberInfos = new ArrayList<FamilyMemberInfo>();
	private Handler handler;
	private FamilyCircleAdapter adapter;

	protected ChatSessionManager.ConversationUpdateListener conversationListener = new ChatSessionManager.ConversationUpdateListener() {

		@Override
		public void onConversationUpdate() {
			scheduleRefresh();
		}
	};

	/**
	 * This coalesces refreshes: while a refresh message is already queued, further updates add
	 * nothing.
	 */
	public void scheduleRefresh() {
		if (updateHandler != null && !updateHandler.hasMessages(2))
			updateHandler.sendEmptyMessage(2);
	}

	protected Handler updateHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 2:
				loadMembers();
				break;
			}
		}
	};

	@Override
	protected void onInit(Bundle savedInstanceState) {
		// The layout is set before the base class's onCreateActivity runs, and initViews needs its
		// views to exist.
		setContentView(R.layout.main_family_circle_view);
		super.onInit(savedInstanceState);
		initViews();
		// The listener is keyed by the current family's ID. If a listener already exists under
		// that ID, this one is ignored until that one is unregistered.
		ChatSessionManager.getInstance().registerListener(UserSession.CurrentFamilyCache.getCurrentFamily().getID(),
				conversationListener);
	}

	@Override
	protected void onStart() {
		super.onStart();
		loadMembers();
	}

	/**
	 * Rebuilds the other-members list from the session cache, then rebuilds the rows. The family
	 * row's member count comes from this list.
	 */
	private void loadMembers() {
		memberInfos.clear();
		if (UserSession.CurrentFamilyCache.getCurrentUser() != null && UserSession.CurrentFamilyCache.getCurrentFamily() != null) {
			// Only families with an ID above 1 are listed. Otherwise the adapter keeps whatever
			// rows it had.
			if (UserSession.CurrentFamilyCache.getCurrentFamily().getID() > 1) {
				family = UserSession.CurrentFamilyCache.getCurrentFamily();
				for (FamilyMemberInfo f : UserSession.CurrentFamilyCache.getCurrentMembers().values()) {
					// The current user is excluded, so the family row counts only the other
					// members.
					if (f.getUserInfo().getID() != UserSession.CurrentFamilyCache.getCurrentUser().getID()) {
						memberInfos.add(f);
					}
				}
				// This must come after family is assigned, because buildConversationList reads it.
				adapter.setItems(buildConversationList());
			}
		}

	}

	private void initViews() {
		BitmapUtils.initImageLoader();
		handler = new Handler(getMainLooper());
		MessageReceiver.getInstance().register((OfflineMessageHandler) this);

		headerLayout = (ActivityHeaderLayout) findViewById(R.id.title_layt);
		headerLayout.getmTitleView().setText(R.string.family_circle);
		headerLayout.getmBtnBack().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		listView = (ListView) findViewById(R.id.list_main_msg);
		// Starts with no items, so getCount returns 0 until loadMembers supplies a list.
		adapter = new FamilyCircleAdapter(this, null);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(itemClickListener);

	}

	/**
	 * Builds the rows in this order. The family group comes first, then pinned members, then the
	 * rest, newest last message first. Members without a conversation come last, with timestamp 0.
	 */
	protected ArrayList<ConversationItem> buildConversationList() {
		// 获取所有会话，包括陌生人
		Map<String, EMConversation> conversations = EMClient.getInstance().chatManager().getAllConversations();
		ArrayList<ConversationItem> sortList = new ArrayList<>();
		// filter out messages with nothing in them
		synchronized (conversations) {
			for (EMConversation conversation : conversations.values()) {
				// Empty conversations are skipped because they have no last message to take a time
				// from.
				if (conversation.getAllMessages().size() == 0)
					continue;
				if(conversation.getType() == EMConversation.EMConversationType.GroupChat) {
					EMGroup group = EMClient.getInstance().groupManager().getGroup(conversation.getUserName());
					if(group!=null) {
						// Only the group whose ID equals this family's chat ID becomes the family
						// row.
						if(group.getGroupId().equals(family.getChatID())) {
							ConversationItem item = new ConversationItem();
							item.conversation = conversation;
							item.timestamp = conversation.getLastMessage().getMsgTime();
							item.member = null;
							item.isFamily = true;
							sortList.add(item);
						}
					}
				} else if(conversation.getType() == EMConversation.EMConversationType.Chat) {
					//单聊消息
					for(FamilyMemberInfo member:memberInfos) {
						// Single chats are matched to a member by chat user ID. Only the first
						// matching member is used.
						if(!StringUtils.getLoginName(member.getUserInfo()).equals(conversation.getUserName())) {
							continue;
						}
						ConversationItem item = new ConversationItem();
						item.conversation = conversation;
						item.timestamp = conversation.getLastMessage().getMsgTime();
						item.member = member;
						item.isFamily = false;
						sortList.add(item);
						break;
					}
				}
			}
		}
		//补充没有会话的成员
		Logger.logError(this, "=============>1sortList.size " + sortList.size());
		// Adds a row for each member who has no conversation yet, matched by user ID, so every
		// member appears once.
		for(FamilyMemberInfo member : memberInfos) {
			boolean found = false;
			for(ConversationItem item : sortList) {
				if(item.member == null) {
					continue;
				}
				if(item.member.getUserId() == member.getUserId()) {
					found = true;
					break;
				}
			}
			if(!found) {
				ConversationItem item = new ConversationItem();
				item.conversation = null;
				item.isFamily = false;
				item.member = member;
				item.timestamp = 0;
				sortList.add(item);
			}
		}
		// 对chat session按照最后一条msg的时间排序
		try {
			// Sorts newest first. Equal timestamps compare as 0, and the sort is stable, so ties
			// keep the order they were added in.
			sortByTime(sortList);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Moving an item to the front while walking by index is safe. remove(i) shifts earlier
		// items right by one when the item is re-added at the front, so position i+1 still holds
		// the next unvisited item.
		boolean family_top = false;
		int len = sortList.size();
		for(int i = 0 ; i < len; i++) {
			ConversationItem item = sortList.get(i);
			// The pin setting key uses "f_" plus the family ID for the group row, and the member's
			// chat user ID for single chats.
			String Key = item.isFamily?"f_" + family.getID():StringUtils.getLoginName(item.member.getUserInfo());
			String settingName = ToastUtil.getSettingKey(String.valueOf(family.getID()), Key, getString(R.string.appset_singlechat_top));
			AppSetting setting = UserSession.CurrentFamilyCache.getAppConfig().getAppSettings(settingName);
			if(item.isFamily) {
				sortList.remove(i);
				sortList.add(0, item);
				family_top = true;
			} else {
				if(setting!=null) {
					if(setting.getBooleanValue()) {
						sortList.remove(i);
						// Pinned members go just below the family row if it is already at the top,
						// otherwise to the very front.
						sortList.add(family_top?1:0, item);
					}
				}
			}
		}
		// With no family group conversation, a placeholder family row is still inserted at the top
		// so the group chat can always be opened.
		if(!family_top) {
			ConversationItem item = new ConversationItem();
			item.isFamily = true;
			item.conversation = null;
			item.timestamp = 0;
			item.member = null;
			sortList.add(0, item);

		}
		return sortList;
	}

	private void sortByTime(ArrayList<ConversationItem> list) {
		Collections.sort(list, new Comparator<Object>() {
			@Override
			public int compare(Object o1, Object o2) {
				return compareItems((ConversationItem) o1, (ConversationItem) o2);
			}
			
			public int compareItems(ConversationItem p1, ConversationItem p2) {
				if (p1.timestamp == p2.timestamp) {
					return 0;
				} else if (p2.timestamp > p1.timestamp) {
					return 1;
				} else
					return -1;
			}

		});
	}
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			ConversationItem item = adapter.getItemAt(position);
			if (item.isFamily) {
				ChatSessionManager.getInstance().openChat(ChatFamilyCircleActivity.this, family.getID());
			} else {
				ChatSessionManager.getInstance().openChatInFamily(ChatFamilyCircleActivity.this, item.member.getUserId(), family.getID());
			}
		}
	};

	@Override
	public void onDestroy() {
		try {
			super.onDestroy();
			handler = null;
			MessageReceiver.getInstance().unregister(this);
			ChatSessionManager.getInstance().unregisterListener(family.getID());
		} catch (Exception e) {
			Logger.logError(this, e);
		}
	}

	@Override
	public void handleMessages(Map<MessageType, List<OfflineMessageBean<?>>> messages) {
		try {
			// Only family member service messages matter here. They trigger a reload on the main
			// looper after 3000 ms.
			List<OfflineMessageBean<?>> family_msg = messages.get(MessageType.FAMILY_MEMBER_SERVICE_ROUTER);
			if (!EmptyUtils.isEmptyCollection(family_msg))
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						loadMembers();
					}
				}, 3000);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public MessageType[] getMsgType() {
		return new MessageType[] { MessageType.FAMILY_MEMBER_SERVICE_ROUTER };
	}
	private final long dayMillis = 24*60*60*1000;
    private final long minuteMillis = 60*1000;
    private final long timeZoneOffsetMillis = 8*60*60*1000;
    private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.CHINA);
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
    private SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
    /**
     * 将消息时间格式化为显示文本：刚刚、当天时间、昨天或日期
     * @param timestamp
     * @return
     */
    private String formatTime(long timestamp) {
        long curTimeInMillis = System.currentTimeMillis();
        // The difference is also negative for timestamps in the future, so those show as "刚刚" too.
        if (curTimeInMillis - timestamp < minuteMillis) {
            //一分钟内，即时
            return "刚刚";
        }
        // Subtracting the remainder gives UTC midnight, and subtracting 8 hours shifts it to
        // midnight in UTC+8. For example, 10:00 UTC on day D gives D 00:00 UTC minus 8 h, which is
        // D-1 16:00 UTC, or D 00:00 in UTC+8.
        long midnightTimeInMillis = curTimeInMillis - curTimeInMillis % dayMillis - timeZoneOffsetMillis;
        Date nowDate = new Date();
        nowDate.setTime(timestamp);
        if (timestamp >= midnightTimeInMillis ) {
        	//16:10
            return timeFormat.format(nowDate);
        }else if (timestamp > midnightTimeInMillis - dayMillis && timestamp < midnightTimeInMillis) {
        	//昨天
            return "昨天";
        } else {
        	return dateFormat.format(nowDate);
        }
    }
	private class FamilyCircleAdapter extends BaseAdapter {
		private ImageLoader imageLoader;
		private BaseActivity context;
		private ArrayList<ConversationItem> items;
		private final DisplayImageOptions boyAvatarOptions;
		private final DisplayImageOptions girlAvatarOptions;
		private final DisplayImageOptions defaultAvatarOptions;

		public FamilyCircleAdapter(BaseActivity context, ArrayList<ConversationItem> items) {
			imageLoader = ImageLoader.getInstance();
			boyAvatarOptions = BitmapUtils.buildCachedDisplayOptions(R.drawable.boy, true);
			girlAvatarOptions = BitmapUtils.buildCachedDisplayOptions(R.drawable.girl, true);
			defaultAvatarOptions = BitmapUtils.buildCachedDisplayOptions(R.drawable.default_family_bg, true);
			this.context = context;
			this.items = items;
		}

		@Override
		public int getCount() {
			return items == null ? 0 : items.size();
		}

		public ConversationItem getItemAt(int position) {
			return items.get(position);
		}

		@Override
		public Object getItem(int position) {
			return this.getItemAt(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		public void setItems(ArrayList<ConversationItem> items) {
			this.items = items;
			this.notifyDataSetChanged();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.ease_row_chat_history, parent, false);
			}

			// A recycled row keeps its holder in the view tag, so lookups by ID happen only when a
			// row is first inflated.
			ConversationViewHolder holder = (ConversationViewHolder) convertView.getTag();
			if (holder == null) {
				holder = new ConversationViewHolder();

				holder.nameView = (TextView) convertView.findViewById(R.id.name);
				holder.unreadView = (TextView) convertView.findViewById(R.id.unread_msg_number);
				holder.messageView = (TextView) convertView.findViewById(R.id.message);
				holder.timeView = (TextView) convertView.findViewById(R.id.time);
				holder.avatarView = (ImageView) convertView.findViewById(R.id.avatar);
				holder.stateView = convertView.findViewById(R.id.msg_state);
				convertView.setTag(holder);
			}
			holder.stateView.setVisibility(View.GONE);
			ConversationItem item = getItemAt(position);
			if(item.isFamily) {
				// For example, a family named Home with three other members shows "Home(3人)".
				holder.nameView.setText(family.getName()+"("+memberInfos.size()+"人)");
				if (family.getPhotoUrl() != null) {
					imageLoader.displayImage(family.getPhotoUrl(), holder.avatarView, defaultAvatarOptions);
				} else {
					holder.avatarView.setImageResource(R.drawable.default_family_bg);
				}
			} else {
				holder.nameView.setText(item.member.getMemberName());
				if (item.member.getUserInfo().getPhotoUrl() != null) {
					String url = BitmapUtils.buildAvatarUrl(item.member.getUserInfo());
					imageLoader.displayImage(url, holder.avatarView, item.member.getUserInfo().isGender() ? boyAvatarOptions : girlAvatarOptions);
				} else if (item.member.getUserInfo().isGender()) {
					holder.avatarView.setImageResource(R.drawable.boy);
				} else {
					holder.avatarView.setImageResource(R.drawable.girl);
				}
			}
			if (item.conversation == null) {
				holder.messageView.setText("");
				holder.timeView.setText("");
				holder.unreadView.setVisibility(View.INVISIBLE);
			} else {
				if (item.conversation.getUnreadMsgCount() > 0) {
					// 显示与此用户的消息未读数
					holder.unreadView.setText(String.valueOf(item.conversation
							.getUnreadMsgCount()));
					holder.unreadView.setVisibility(View.VISIBLE);
				} else {
					holder.unreadView.setVisibility(View.INVISIBLE);
				}

				if (item.conversation.getAllMsgCount() != 0) {
					// 把最后一条消息的内容作为item的message内容
					EMMessage lastMessage = item.conversation
							.getLastMessage();
					// A single-chat conversation can hold messages from several families, told
					// apart by the attr_inFamilyID attribute, which defaults to 0 when missing.
					// The preview must come from a message in this family.
					if(lastMessage.getIntAttribute(
							"attr_inFamilyID", 0) != family.getID()) {
						// 向前查找属于当前家庭的最后一条消息，最多从数据库加载三次
						boolean foundAttr = false;
						List<EMMessage> msgs = item.conversation.getAllMessages();
						int counter = 0;
						// The cached messages are scanned first. Then at most three pages of 20
						// are loaded from the database, each starting before the oldest message in
						// the current list. A page shorter than 20 means the history is exhausted,
						// so only one more scan follows.
						while(!foundAttr && counter <= 3){
							counter++;
							if(msgs != null){
								for(int k = msgs.size() - 1 ; k >= 0  ; k--){
									if(msgs.get(k).getIntAttribute(
											"attr_inFamilyID", 0) == family.getID()){
										foundAttr = true;
										lastMessage = msgs.get(k);
										break;
									}
								}
							}
							if(!foundAttr && counter <= 3){
								String msgId = null;
								if (msgs != null && msgs.size() > 0) {
									msgId = msgs.get(0).getMsgId();
								}
								msgs = item.conversation.loadMoreMsgFromDB(
										msgId, 20);
								if(msgs == null || msgs.size() < 20) {
									counter = 3;
								}
								// If no matching message turns up, lastMessage stays null and no
								// preview text or time is set.
								lastMessage = null;
							}
						}
					}
					if(lastMessage != null) {
						holder.messageView
								.setText(
										SmileUtils.getSmiledText(
														context,
														EaseCommonUtils
																.getMessageDigest(
																		lastMessage,
																		context),
														true, holder.messageView),
										TextView.BufferType.SPANNABLE);

						holder.timeView.setText(formatTime(lastMessage.getMsgTime()));
						if (lastMessage.direct() == EMMessage.Direct.SEND
								&& lastMessage.status() == EMMessage.Status.FAIL) {
							holder.stateView.setVisibility(View.GONE);
						} else {
							holder.stateView.setVisibility(View.GONE);
						}
					}
				}
			}
			return convertView;
		}
	}
	private static class ConversationViewHolder {
		TextView nameView;
		TextView unreadView;
		TextView messageView;
		TextView timeView;
		ImageView avatarView;
		View stateView;
	}
	/**
	 * For a family row, member is null. When there is no conversation, conversation is null and
	 * timestamp is 0.
	 */
	private class ConversationItem {
		public boolean isFamily = false;
		public long timestamp;
		public EMConversation conversation;
		public FamilyMemberInfo member;
	}
}
