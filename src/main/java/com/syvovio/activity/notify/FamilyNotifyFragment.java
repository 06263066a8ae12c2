/*
 * Lists family-related notifications in the message center and lets the user agree to join
 * requests (type 100) or invitations (type 102). Agreeing from a row's button goes through
 * handleAgreeClick to the family server. Tapping an unhandled row opens HandleNotifyActivity
 * instead, and its result comes back through onActivityResult to handleNotifyResult. Both paths
 * end in onAgreeResult or onRejectResult, which record stats, write the new op to the local
 * database and the adapter via updateMessageOp, and for invitations refresh the current family and
 * its members. hostActivity and offlineMessageApi come from BaseNotifyFragment, which also feeds
 * rows in through insertMessage and onDataCleared.
 */
package com.syvovio.activity.notify;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.syvovio.chcare.message.MessageType;
import cn.syvovio.chcare.core.webapi.async.ApiRequest;
import cn.syvovio.chcare.core.webapi.async.ApiServerProvider;
import cn.syvovio.chcare.core.webapi.async.FamilyApi;
import cn.syvovio.chcare.core.webapi.bean.Family;
import cn.syvovio.chcare.core.webapi.bean.FamilyMemberInfo;
import cn.syvovio.chcare.core.webapi.bean.OfflineMessageBean;
import cn.syvovio.chcare.core.webapi.bean.OfflineMessageContent;
import cn.syvovio.chcare.core.webapi.bean.ResponseBean;
import cn.syvovio.chcare.core.webapi.family.ResponseHandler;
import cn.syvovio.chcare.core.webapi.family.UserDataSync;

import com.syvovio.BaseActivity;
import com.syvovio.activity.DataLoadingActivity;
import com.syvovio.activity.family.MyFamilyActivity;
import com.syvovio.activity.util.BitmapUtils;
import com.syvovio.activity.util.DateUtils2;
import com.syvovio.activity.util.ToastUtil;
import com.syvovio.common.Logger;
import com.syvovio.common.ViewInjector;
import com.syvovio.common.database.session.UserSession.CurrentFamilyCache;
import com.syvovio.channel.StatsHelper;
import com.syvovio.inject.Page;
import com.syvovio.inject.ViewInject;
import com.syvovio.mhome.R;
import com.syvovio.service.message.MessageTextFormatter;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * 消息中心-->家人
 * 
 */
@SuppressWarnings("rawtypes")
public class FamilyNotifyFragment extends BaseNotifyFragment {
	/**
	 * Text colour for the disabled button of rows already handled (agreed, rejected or expired).
	 */
	private static final int greyColor = Color.parseColor("#939393");
	private MessageAdapter adapter;
	/**
	 * When true, the next row click is swallowed and the flag is reset, so only one click is
	 * ignored.
	 */
	private boolean ignoreNextClick = false;
	/**
	 * Client is fetched once per fragment instance from the shared factory; every join and family
	 * or member fetch below goes through it.
	 */
	private FamilyApi familyServer = (FamilyApi) ApiServerProvider.ApiClientFactory.getInstance()
			.getServer(ApiServerProvider.ServerType.CHCARE_FAMILY_SERVER);
	private MessageTextFormatter messageHelper;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Created once here because the adapter's getView uses it for avatar, sender name and
		// title; rows bound before this point would fail and only be logged.
		if (messageHelper == null) {
			messageHelper = new MessageTextFormatter(getActivity());
		}
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	/**
	 * For a request (100), agreeing is allowed only when a current family exists, its ID equals
	 * the request's family ID and the sender SUID is not already a cached member; the sender is
	 * the one joined. For an invitation (102), agreeing needs no current family, and the receiver
	 * RID is joined. Example: current family 7 and a request for family 9 shows
	 * can_not_agree_request and sends nothing. Other types do nothing.
	 */
	private void handleAgreeClick(OfflineMessageBean<?> message, View view) {
		try {
			if (message.getType() == 100) { // 1.收到请求
				OfflineMessageContent messageContent = (OfflineMessageContent) message.getVal();
				if (CurrentFamilyCache.getCurrentFamily() == null) {
					ToastUtil.show(R.string.can_not_agree_request);
				} else if (CurrentFamilyCache.getCurrentFamily().getID() != messageContent.getFamilyID()) {
					ToastUtil.show(R.string.can_not_agree_request);
				} else if (CurrentFamilyCache.getMemberInfo(messageContent.getFamilyID(), message.getSUID()) != null) {
					ToastUtil.show(R.string.can_not_agree_request_2);
				} else {
					requestJoinFamily(message, messageContent.getFamilyID(), message.getSUID());
				}
			} else if (message.getType() == 102) { // 2.收到邀请
				OfflineMessageContent messageContent = (OfflineMessageContent) message.getVal();
				if (CurrentFamilyCache.getCurrentFamily() == null) {
					requestJoinFamily(message, messageContent.getFamilyID(), message.getRID());
				} else {
					ToastUtil.show(R.string.can_not_join_family);
				}
			}
		} catch (Exception ex) {
			Logger.logError(this, ex);
		}
	}

	/**
	 * Expects extras "state" and "familyEvent"; resultCode carries the id of the button pressed on
	 * the handling screen. A null intent throws, and the exception is only logged.
	 */
	public void handleNotifyResult(int requestCode, int resultCode, Intent data) {
		try {
			final int state = data.getExtras().getInt("state");
			if (resultCode == R.id.btn_handle_notify_agree) {
				OfflineMessageBean familyEvent = (OfflineMessageBean) data.getExtras().getSerializable("familyEvent");
				this.onAgreeResult(state, familyEvent);

			} else if (resultCode == R.id.btn_handle_notify_reject) {
				OfflineMessageBean msg = (OfflineMessageBean) data.getExtras().getSerializable("familyEvent");
				// A non-negative state means the rejection succeeded: the stat depends on the type
				// and the stored op becomes 2 (rejected). Negative states go to onRejectResult for
				// error toasts.
				if (state >= 0) {
					// 已拒绝
					if (msg != null) {
						if (msg.getType() == 102) {
							StatsHelper.trackEventWithValue(getContext(), "familyMgr", "disagreeInvite");
						} else if (msg.getType() == 100) {
							StatsHelper.trackEventWithValue(getContext(), "familyMgr", "rejectJoin");
						}
					}
					updateMessageOp(msg, 2);
				} else {
					this.onRejectResult(state, msg);
				}
			}
		} catch (Exception ex) {
			Logger.logError(this, ex);
		}
	}

	// 同意入家请求或接受邀请
	private void requestJoinFamily(final OfflineMessageBean<?> message, final int familyId, final int UID) {
		// The dialog shown here is dismissed in saveResult after onAgreeResult has run, since
		// parseResponse simply delegates to saveResult.
		hostActivity.showLoadingDialog();
		familyServer.joinFamily(familyId, UID, null, true, null, new ResponseHandler() {
			@Override
			public Object parseResponse(ResponseBean result, ApiRequest request) {
				return saveResult(result, request);
			}

			public String saveResult(ResponseBean<?> result, ApiRequest request) {
				FamilyNotifyFragment.this.onAgreeResult(result.getState(), message);
				hostActivity.dismissLoadingDialog();
				return null;
			}
		});
	}

	/**
	 * On success an invitation is not marked here: resolveContent first loads the joined family
	 * and marks op 1 only if a real family comes back. A request is marked 1 at once, and the
	 * member cache is then reloaded so a repeat agree sees the new member. Negative states go to
	 * onRejectResult.
	 */
	private void onAgreeResult(final int state, OfflineMessageBean<?> event) {
		if (state >= 0) { // 已同意
			if (event.getType() == 102) {
				StatsHelper.trackEventWithValue(getContext(), "familyMgr", "agreeInvite");
				// 同步完最新家庭数据后更新ui
				this.resolveContent(event);
			} else if (event.getType() == 100) {
				StatsHelper.trackEventWithValue(getContext(), "familyMgr", "allowJoin");
				updateMessageOp(event, 1);
				loadInitial();
			}

		} else {
			this.onRejectResult(state, event);
		}
	}

	/**
	 * Only two error cases give feedback: -6 on a request shows that the user is in another
	 * family; -12 on an invitation marks it 3 (expired) and shows that the family no longer
	 * exists. Every other state or type combination stays silent.
	 */
	private void onRejectResult(int state, OfflineMessageBean<?> msg) {
		try {
			if (state == -6) { // 6.对方已经在另一个家庭
				if (msg.getType() == 100) {
					ToastUtil.show(R.string.user_is_in_another_family);
				}
			} else if (state == -12) { // 家不存在
				if (msg.getType() == 102) {
					updateMessageOp(msg, 3);
					ToastUtil.show(R.string.family_not_exist);
				}
			}
		} catch (Exception ex) {
			Logger.logError(this, ex);
		}
	}

	/**
	 * Stored rows are matched on Type, RID, SUID and the message's current op. Example: Type=100,
	 * RID=5, SUID=8, op=0 gives "Type=100 and RID=5 and SUID=8 and op=0". Each match is parsed and
	 * updated only if its family ID equals this message's, because the same sender and receiver
	 * can have messages about different families. The update is written by row ID, and the adapter
	 * row with that ID is changed to match.
	 */
	private void updateMessageOp(OfflineMessageBean<?> message, int Op) {
		String where = "Type=" + message.getType() + " and " + "RID=" + message.getRID() + " and " + "SUID=" + message.getSUID() + " and op=" + message.getOp();
		OfflineMessageContent messageContent = (OfflineMessageContent) message.getVal();
		@SuppressWarnings("unchecked")
		List<OfflineMessageBean> messages = hostActivity.getDbManager().query(OfflineMessageBean.class, true, where, null, null, null, null);
		if (messages != null && messages.isEmpty() == false) {
			for (OfflineMessageBean messageBean : messages) {
				OfflineMessageBean legacyMessageBean = offlineMessageApi.parseMessage(messageBean);
				OfflineMessageContent legacyMessageContent = (OfflineMessageContent) legacyMessageBean.getVal();
				if (legacyMessageContent.getFamilyID() == messageContent.getFamilyID()) {
					legacyMessageBean.setOp(Op);
					hostActivity.getDbManager().update(legacyMessageBean, "ID=" + legacyMessageBean.getID());
					// 刷新
					adapter.updateOpById(legacyMessageBean.getID(), Op);
				}
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// This code must equal the one used in startActivityForResult in itemClickListener; other
		// request codes reach only the superclass.
		if (requestCode == 54578) {
			this.handleNotifyResult(requestCode, resultCode, data);
		}
	}

	/**
	 * 通知最新家庭内容
	 */
	private void resolveContent(final OfflineMessageBean<?> message) {
		// Sets the first family in the response as current, but only if its ID is nonzero. The
		// user's family ID and the cached family are set before updateMessageOp and loadInitial,
		// because loadInitial reads the current family. An empty or null list changes nothing, but
		// the dialog is still dismissed.
		hostActivity.showLoadingDialog();
		familyServer.getFamilyInfo(new UserDataSync() {
			@Override
			public Object parseResponse(ResponseBean result, ApiRequest request) {
				return saveResult(result, request);
			}

			@SuppressWarnings("unchecked")
			public String saveResult(ResponseBean<?> result, ApiRequest request) {
				try {
					List<Family> list = (List<Family>) (result.getData() == null ? null : (List<Family>) result.getData());
					Family family = (list != null && list.size() > 0) ? (Family) list.get(0) : null;
					if (family != null && family.getID() != 0) {
						StatsHelper.trackEventWithValue(FamilyNotifyFragment.this.getContext(), "joinFamily", "invite");
						CurrentFamilyCache.getCurrentUser().setFamilyId(family.getID());
						CurrentFamilyCache.setCurrentFamily(family);
						FamilyNotifyFragment.this.updateMessageOp(message, 1);
						FamilyNotifyFragment.this.loadInitial();
					}

				} catch (Exception ex) {
					Logger.logError(this, ex);
				}
				hostActivity.dismissLoadingDialog();
				return null;
			}
		});
	}

	/**
	 * Fetches members of the current family and caches each one with putCurrentMember;
	 * handleAgreeClick later checks that cache through getMemberInfo. When there is no current
	 * family, no request is sent.
	 */
	private void loadInitial() {
		hostActivity.showLoadingDialog();
		if (CurrentFamilyCache.getCurrentFamily() != null) {
			familyServer.getFamilyMembers(CurrentFamilyCache.getCurrentFamily().getID(), new UserDataSync() {
				@Override
				public Object parseResponse(ResponseBean result, ApiRequest request) {
					return saveResult(result, request);
				}

				@SuppressWarnings("unchecked")
				public String saveResult(ResponseBean<?> result, ApiRequest request) {
					try {
						List<FamilyMemberInfo> users = (List<FamilyMemberInfo>) result.getData();
						if (users != null && !users.isEmpty()) {
							for (FamilyMemberInfo f : users) {
								CurrentFamilyCache.putCurrentMember(f);
							}
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					hostActivity.dismissLoadingDialog();
					return null;
				}
			});
		}
	}

	@Override
	protected int[] getSyncTypes() {
		// The ten type codes in notifyTypes are the message types this tab lists.
		return notifyTypes;
	}

	@Override
	protected BaseAdapter getListAdapter() {
		// Built lazily on first call; onDataCleared and insertMessage dereference adapter, so this
		// has to run before them.
		if (adapter == null) {
			adapter = new MessageAdapter(hostActivity);
		}
		return adapter;
	}

	@Override
	protected void onDataCleared() {
		adapter.clearMessages();
	}

	@Override
	protected void insertMessage(int index, OfflineMessageBean<?> msg) {
		adapter.addMessage(index, msg);
	}

	@Override
	protected AdapterView.OnItemClickListener getItemClickListener() {
		return itemClickListener;
	}

	/**
	 * New messages switch the host to tab index 2; the cast requires the host to be a
	 * NotifyActivity.
	 */
	@Override
	protected void onNewMessagesFlagged() {
		((NotifyActivity) hostActivity).selectTab(2);
	}

	@Override
	protected MessageType getRouterType() {
		return MessageType.FAMILY_MEMBER_SERVICE_ROUTER;
	}
	
	/**
	 * Types 100 (request) and 102 (invitation) are the only ones that get an agree button or the
	 * handling screen.
	 */
	private int[] notifyTypes = new int[]{
			100, 101, 102, 103, 104, 105, 106, 107, 108, 109
	};
	
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			try {
				if (ignoreNextClick) {
					ignoreNextClick = false;
				} else {
					// The list has one header view, so list positions are one ahead of adapter
					// positions; getMessage returns null past the end.
					position -= 1; // header view
					// 1.处理消息点击
					OfflineMessageBean msg = adapter.getMessage(position);
					if (msg == null) {
						return;
					}
					// Messages from any other router are ignored.
					if (!MessageType.FAMILY_MEMBER_SERVICE_ROUTER.getValue().equals(msg.getRouterType())) {
						return;
					}
					// An unhandled request or invitation opens the handling screen. Its title,
					// name and content are copied from the row's view holder, so that screen shows
					// the same text as the list.
					if ((msg.getType() == 100 || msg.getType() == 102)
							&& msg.getOp() == 0) {
						// 未处理的请求或邀请：打开处理页面
						NotifyViewHolder holder = (NotifyViewHolder) view.getTag();
						OfflineMessageContent content = (OfflineMessageContent) msg.getVal();
						Bundle extras = new Bundle();
						extras.putSerializable("familyEvent", msg);
						extras.putString("msgTitle", holder.msgType.getText().toString());
						extras.putString("name", holder.name.getText().toString());
						extras.putString("msgContent", holder.msgContent.getText().toString());
						extras.putString("extraMsg", content.getRemark());
						Intent intent = new Intent(getActivity(), HandleNotifyActivity.class);
						intent.putExtras(extras);
						startActivityForResult(intent, 54578);
						return;
					} else if (CurrentFamilyCache.getCurrentFamily() != null && CurrentFamilyCache.getCurrentFamily().getID() == msg.getRID() 
							&& msg.getType() != 105
							&& msg.getType() != 109
							&& msg.getType() != 108
							&& msg.getType() != 107) {
						// 2.跳转到我的家庭页面
						Intent intent = new Intent(hostActivity, MyFamilyActivity.class);
						// Any other message opens MyFamilyActivity only when the current family's
						// ID equals the message's RID and the type is not 105, 107, 108 or 109.
						startActivity(intent);
					}
				}
			} catch (Exception ex) {
				Logger.logError(this, ex);
			}
		}
	};

	/**
	 * Keeps messages in a plain list; addMessage prepends only for index 0 and appends for any
	 * other index.
	 */
	private class MessageAdapter extends BaseAdapter {
		private List<OfflineMessageBean<?>> messages;
		/**
		 * Rows are inflated with the fragment's activity as it is when the adapter is built.
		 */
		private BaseActivity activity = (BaseActivity) FamilyNotifyFragment.this.getActivity();
		private DisplayImageOptions displayOptions;
		private ImageLoader imageLoader;
		/**
		 * A single Date is reset for each row in getView rather than created per row.
		 */
		private Date timeFormatDate = new Date();
		String[] timeParts;
		String dateText, todayDate, yesterdayDate;

		public MessageAdapter(BaseActivity activity) {
			this.timeParts = new String[2];
			if (messages == null) {
				messages = new ArrayList<OfflineMessageBean<?>>();
			}
			this.initDates();
			this.initImageLoader();
		}

		/**
		 * Today's and yesterday's dates are computed once, when the adapter is built, as
		 * "yyyy-MM-dd" with the trailing space removed, to compare with each row's date part. An
		 * adapter kept past midnight keeps the old labels.
		 */
		private void initDates() {
			Calendar calendar = Calendar.getInstance();

			calendar.add(Calendar.DATE, 0);
			todayDate = DateUtils2.formatDate(calendar.getTime(), "yyyy-MM-dd ");
			todayDate = todayDate.replaceAll(" ", "");

			calendar.add(Calendar.DATE, -1);
			yesterdayDate = DateUtils2.formatDate(calendar.getTime(), "yyyy-MM-dd ");
			yesterdayDate = yesterdayDate.replaceAll(" ", "");
		}

		private void initImageLoader() {
			try {
				this.imageLoader = ImageLoader.getInstance();
				this.displayOptions = BitmapUtils.buildDisplayOptions(-1, true);
			} catch (Exception ex) {
				Logger.logError(this, ex);
			}
		}

		/**
		 * Updates only the first row with that ID, then redraws the list.
		 */
		public void updateOpById(long id, int op) {
			for (OfflineMessageBean bean : messages) {
				if (bean.getID() == id) {
					bean.setOp(op);
					adapter.notifyDataSetChanged();
					break;
				}
			}
		}

		public int getCount() {
			return messages.size();
		}

		public OfflineMessageBean<?> getItem(int position) {
			return getMessage(position);
		}

		public OfflineMessageBean<?> getMessage(int position) {
			// Positions at or past the end yield null instead of throwing.
			return getCount() > position ? messages.get(position) : null;
		}

		/**
		 * Every row reports ID 0.
		 */
		public long getItemId(int position) {
			return 0;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			NotifyViewHolder holder;
			try {
				// get item
				final OfflineMessageBean message = messages.get(position);

				// get view
				if (convertView == null) {
					holder = new NotifyViewHolder();
					convertView = ViewInjector.getInstance().inflateView(holder, activity, true);
					convertView.setTag(holder);
				} else {
					holder = (NotifyViewHolder) convertView.getTag();
				}

				// bind data
				timeFormatDate.setTime(message.getTimeStamp());
				// The timestamp is formatted as "yyyy-MM-dd HH:mm" and split on the space: part 0
				// is the date and part 1 the time. A row from today shows only its time, such as
				// "09:30"; a row from yesterday shows the yesterday label; anything older shows
				// its date.
				this.timeParts = DateUtils2.formatDate(timeFormatDate, "yyyy-MM-dd HH:mm").split(" ");

				dateText = this.timeParts[0];
				if (todayDate.equals(dateText)) {
					holder.time.setText(this.timeParts[1]);
				} else if (yesterdayDate.equals(dateText)) {
					holder.time.setText(R.string.yesterday);
				} else {
					holder.time.setText(dateText);
				}	

				// Avatar failures are caught separately so the rest of the row is still bound.
				try {
					String avatarURL = FamilyNotifyFragment.this.messageHelper.getAvatarUrl(message);
					if (avatarURL != null) {
						this.imageLoader.displayImage(avatarURL, holder.portrait, displayOptions);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}

				// "同意、已同意、拒绝" 操作
				if ((message.getType() == 100 || message.getType() == 102)) {
					// Op 0 shows a clickable agree button; ops 1, 2 and 3 show a grey, unclickable
					// label for agreed, rejected and expired. Clicking sets
					// DataLoadingActivity.counter before handleAgreeClick runs.
					if (message.getOp() == 0) { // 1.默认
						holder.btn.setVisibility(View.VISIBLE);
						holder.btn.setClickable(true);
						holder.btn.setText(R.string.agree);
						holder.btn.setBackgroundResource(R.drawable.small_btn_selector);
						holder.btn.setTextColor(getResources().getColor(R.color.title_back));
						holder.btn.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								DataLoadingActivity.counter = R.string.main_activity_update_family_info_and_photowall;
								handleAgreeClick(message, v);
							}
						});
					} else if (message.getOp() == 1) { // 2.已同意
						holder.btn.setVisibility(View.VISIBLE);
						holder.btn.setClickable(false);
						holder.btn.setText(R.string.has_agree);
						holder.btn.setBackgroundResource(R.drawable.small_white_btn_null);
						holder.btn.setTextColor(greyColor);
					} else if (message.getOp() == 2) { // 3.已拒绝
						holder.btn.setVisibility(View.VISIBLE);
						holder.btn.setClickable(false);
						holder.btn.setText(R.string.has_denied);
						holder.btn.setBackgroundResource(R.drawable.small_white_btn_null);
						holder.btn.setTextColor(greyColor);
					} else if (message.getOp() == 3) { // 4.已过期
						holder.btn.setVisibility(View.VISIBLE);
						holder.btn.setClickable(false);
						holder.btn.setText(R.string.out_of_date);
						holder.btn.setBackgroundResource(R.drawable.small_white_btn_null);
						holder.btn.setTextColor(greyColor);
					}
				} else {
					// Other types hide the button, since a recycled view may still show one.
					holder.btn.setVisibility(View.GONE);
				}

				// Every row gets the same member-changed title; the name and content come from
				// messageHelper.
				holder.msgType.setText(R.string.member_changed);
				holder.name.setText(FamilyNotifyFragment.this.messageHelper.getSenderName(message));
				holder.msgContent.setText(FamilyNotifyFragment.this.messageHelper.getGroupTitle(message));
			} catch (Exception ex) {
				Logger.logError(this, ex);
			}
			return convertView;
		}

		/**
		 * Does not call notifyDataSetChanged, unlike clearMessages.
		 */
		public void addMessage(int index, OfflineMessageBean<?> msg) {
			if (index == 0) {
				messages.add(0, msg);
			} else {
				messages.add(msg);
			}
		}

		public void clearMessages() {
			messages.clear();
			notifyDataSetChanged();
		}
	}

	/**
	 * ViewInjector fills these fields from item_notification by view ID. The holder is stored as
	 * the row's tag and read back by itemClickListener.
	 */
	@Page(pageId = R.layout.item_notification)
	final class NotifyViewHolder {
		@ViewInject(id = R.id.btn_notification_item)
		Button btn;
		@ViewInject(id = R.id.msg_type)
		TextView msgType;
		@ViewInject(id = R.id.name)
		TextView name;
		@ViewInject(id = R.id.msg_content)
		TextView msgContent;
		@ViewInject(id = R.id.time)
		TextView time;
		@ViewInject(id = R.id.portrait)
		ImageView portrait;
	}
}
