/*
 * Lists diary comment and like notifications (sync types 222 and 223) and lets the user reply to a
 * comment. The overrides give the base class a row adapter, a row click listener, the synced types
 * and a router type, and they pass inserts and clears on to the adapter. Tapping a row opens the
 * diary detail screen for that diary. Tapping a row's review control calls showReplyInput, whose
 * expression input popup sends a DiaryComment through the family diary async API.
 */
package com.syvovio.activity.notify;

import android.content.Intent;
import android.text.Editable;
import android.text.Spannable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.syvovio.chcare.message.MessageType;
import cn.syvovio.chcare.core.webapi.async.ApiServerProvider;
import cn.syvovio.chcare.core.webapi.async.FamilyDiaryAsyncApi;
import cn.syvovio.chcare.core.webapi.bean.DiaryComment;
import cn.syvovio.chcare.core.webapi.bean.FamilyMemberInfo;
import cn.syvovio.chcare.core.webapi.bean.OfflineMessageBean;
import cn.syvovio.chcare.core.webapi.family.DiaryApi;

import com.syvovio.BaseActivity;
import com.syvovio.activity.familydiary.FamilyDiaryDetailActivity;
import com.syvovio.activity.util.BitmapUtils;
import com.syvovio.activity.util.DateUtils2;
import com.syvovio.activity.widget.ExpressionInputPopup;
import com.syvovio.activity.widget.input.SmileUtils;
import com.syvovio.common.Logger;
import com.syvovio.common.ViewInjector;
import com.syvovio.common.database.session.UserSession;
import com.syvovio.inject.Page;
import com.syvovio.inject.ViewInject;
import com.syvovio.mhome.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DiaryCommentNotifyFragment extends BaseNotifyFragment {
	private CommentAdapter commentAdapter;
	private ExpressionInputPopup inputDialog;
	/**
	 * The comment being composed, rebuilt on each showReplyInput call; the send listener reads
	 * this field when it fires, so a reused popup sends the latest one.
	 */
	private DiaryComment comment;

	private FamilyDiaryAsyncApi diaryServer = (FamilyDiaryAsyncApi) ApiServerProvider.ApiClientFactory
			.getInstance().getServer(ApiServerProvider.ServerType.CHCARE_FAMILYDIARY_SERVER);

	/**
	 * One callback instance is shared by every addDiaryCommentAsync call.
	 */
	private DiaryApi<String> callback = new DiaryApi<String>();

	/**
	 * After 100 ms on uiHandler, starts a new comment for diaryId. A replyId of -1 means a
	 * top-level comment: the reply ID stays null and the hint is reset. Any other value becomes
	 * the reply target, and the hint is 回复 followed by replyUser.
	 */
	public void showReplyInput(final int diaryId, final int replyId,
			final String replyUser) {
		uiHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				comment = new DiaryComment();
				comment.setDiaryID(diaryId);
				comment.setReplyID(replyId == -1 ? null : replyId);
				// The popup is built on the first call only; later calls reuse it and its
				// listener.
				if (inputDialog == null) {
					inputDialog = new ExpressionInputPopup(getActivity(), uiHandler,
							new ExpressionInputPopup.SendListener() {
								@Override
								public void onSend(Editable editable) {
									// Only a null editable is skipped; the text is trimmed and
									// sent, with the sender ID read from the session user at send
									// time.
									if (editable != null) {
										comment.setUID(UserSession.CurrentFamilyCache
												.getCurrentUser().getID());
										comment.setText(editable.toString().trim());
										diaryServer.addDiaryCommentAsync(comment,
												callback);
									}
								}
							});
				}
				if (replyId == -1)
					inputDialog.resetHint();
				else
					inputDialog.showHint("回复" + replyUser);
			}
		}, 100L);
	}

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			try {
				// 减去列表头
				int pos = position - 1;
				// A header tap gives pos -1, and items.get(-1) throws. A pos past the end returns
				// null, and getVal throws. The catch below logs either case, and no screen opens.
				OfflineMessageBean<?> msgBean = commentAdapter.getItemAt(pos);
				DiaryComment diaryComment = (DiaryComment) msgBean.getVal();
				// 打开日记详情
				Intent intent = new Intent(getActivity(),
						FamilyDiaryDetailActivity.class);
				// The detail screen gets this fragment's class name under "activity" and the diary
				// ID under "ID".
				intent.putExtra("activity",
						DiaryCommentNotifyFragment.this.getClass().getName());
				intent.putExtra("ID", diaryComment.getDiaryID());
				startActivity(intent);
			} catch (Exception e) {
				Logger.logException(this, e);
			}
		}
	};

	/**
	 * getView treats 223 as a like and every other type as a comment.
	 */
	private int[] messageTypes = new int[] { 222, 223 };

	@Override
	protected BaseAdapter getListAdapter() {
		if (commentAdapter == null) {
			commentAdapter = new CommentAdapter(hostActivity);
		}
		return commentAdapter;
	}

	@Override
	protected AdapterView.OnItemClickListener getItemClickListener() {
		return itemClickListener;
	}

	@Override
	protected void onDataCleared() {
		if (commentAdapter != null) {
			commentAdapter.clearItems();
		}
	}

	@Override
	protected void insertMessage(int position, OfflineMessageBean<?> bean) {
		// commentAdapter is created in getListAdapter, so that must have run first; unlike
		// clearItems, no notifyDataSetChanged is called here.
		commentAdapter.addItem(position, bean);
	}

	@Override
	protected int[] getSyncTypes() {
		return messageTypes;
	}

	@Override
	protected void onNewMessagesFlagged() {
		((NotifyActivity) hostActivity).selectTab(0);
	}

	@Override
	protected MessageType getRouterType() {
		return MessageType.FAMILY_DIARY_SERVICE_ROUTER;
	}

	private class CommentAdapter extends BaseAdapter implements View.OnClickListener {
		/**
		 * Taken from getActivity() when the adapter is built; the constructor argument is not
		 * stored.
		 */
		private BaseActivity activity = (BaseActivity) getActivity();
		private List<OfflineMessageBean<?>> items = new ArrayList<OfflineMessageBean<?>>();
		private ImageLoader imageLoader = ImageLoader.getInstance();
		/**
		 * Picture preview options with the empty_photo placeholder; avatarOptions below are used
		 * for sender avatars.
		 */
		private DisplayImageOptions emptyPhotoOptions = BitmapUtils.buildDisplayOptions(
				R.drawable.empty_photo, false);
		private DisplayImageOptions avatarOptions = BitmapUtils.buildDisplayOptions(-1, true);

		public CommentAdapter(BaseActivity activity) {
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return getItemAt(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		public OfflineMessageBean<?> getItemAt(int position) {
			// Checks only the upper bound: position >= count returns null.
			return getCount() > position ? items.get(position) : null;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// New rows are inflated by ViewInjector, which fills the ViewHolder, and the adapter
			// becomes the review click listener. Recycled rows are reset because later steps set
			// fields only conditionally; msgContent, for example, stays stale when the comment
			// text is null.
			if (convertView == null) {
				ViewHolder holder = new ViewHolder();
				convertView = ViewInjector.getInstance().inflateView(holder,
						activity, true);
				holder.review.setOnClickListener(this);
				convertView.setTag(holder);
			} else {
				ViewHolder holder = (ViewHolder) convertView.getTag();
				holder.imageTxt.setText("");
				holder.msgContent.setText("");
				holder.time.setText("");
				holder.imageTxt.setVisibility(View.VISIBLE);
				holder.imageView.setVisibility(View.GONE);
			}

			try {
				OfflineMessageBean<?> msgBean = items.get(position);
				DiaryComment diaryComment = (DiaryComment) msgBean.getVal();
				ViewHolder holder = (ViewHolder) convertView.getTag();
				// For a like, the fixed text is written into the bean's own comment, so it stays
				// there. For a comment, the reply control shows only when the family ID equals
				// getCurrentUserId(); a null family ID hides it.
				if (msgBean.getType() == 223) {
					// 点赞
					holder.review.setVisibility(View.INVISIBLE);
					diaryComment.setText("赞了你的时光");
				} else {
					// 如果不是与我相关的评论隐藏快捷回复
					if (diaryComment.getFamilyId() == null
							|| diaryComment.getFamilyId().intValue() != getCurrentUserId())
						holder.review.setVisibility(View.INVISIBLE);
					else
						holder.review.setVisibility(View.VISIBLE);
				}
				// The sender is looked up by SUID. With no member, the row gets the boy icon and
				// the comment's UName, and no avatar is loaded. With a member, gender picks the
				// placeholder icon and an avatar loads over it when its URL is non-null.
				FamilyMemberInfo mem = UserSession.CurrentFamilyCache.getMemberInfo(String
						.valueOf(msgBean.getSUID()));
				// onClick reads this position back under the same key.
				holder.review.setTag(R.id.review, position);
				holder.userImg.setImageResource(mem == null
						|| mem.getUserInfo().isGender() ? R.drawable.boy
						: R.drawable.girl);
				if (mem == null) {
					holder.name.setText(diaryComment.getUName());
				} else {
					holder.name.setText(mem.getMemberName());
					String url = BitmapUtils
							.buildAvatarUrl(mem.getUserInfo());
					if (url != null) {
						imageLoader.displayImage(url, holder.userImg, avatarOptions);
					}
				}

				if (diaryComment.getText() != null) {
					Spannable span = SmileUtils.getSmiledText(activity,
							diaryComment.getText(), true, holder.msgContent);
					holder.msgContent.setText(span, TextView.BufferType.SPANNABLE);
				}

				// The timestamp goes to new Date, so it is read as milliseconds since the epoch.
				holder.time.setText(DateUtils2.formatDate(
						new Date(msgBean.getTimeStamp()), "yyyy-MM-dd HH:mm"));

				String pics = diaryComment.getPics();
				if (pics != null && pics.length() >= 1) {
					// pics is split on "|" and only the first is shown; "a.jpg|b.jpg" shows a.jpg.
					// With no pics, imageTxt shows the diary content.
					String[] photos = pics.split("\\|");
					String url = BitmapUtils.buildFileUrl(photos[0], true);
					imageLoader.displayImage(url, holder.imageView, emptyPhotoOptions);
					holder.imageTxt.setVisibility(View.GONE);
					holder.imageView.setVisibility(View.VISIBLE);
				} else {
					holder.imageTxt.setText(diaryComment.getContent());// 显示日志内容
					holder.imageTxt.setVisibility(View.VISIBLE);
					holder.imageView.setVisibility(View.GONE);
				}

			} catch (Exception e) {
				// On failure the row may be partly filled but is still returned.
				e.printStackTrace();
			}
			return convertView;
		}

		public void addItem(int position, OfflineMessageBean<?> bean) {
			// Position 0 prepends, and any other position appends: addItem(5, b) on two items
			// makes b the third.
			if (position == 0) {
				items.add(0, bean);
			} else {
				items.add(bean);
			}
		}

		public void clearItems() {
			items.clear();
			notifyDataSetChanged();
		}

		@Override
		public void onClick(View src) {
			try {
				switch (src.getId()) {

				case R.id.review:
					int pos = (Integer) src.getTag(R.id.review);
					// Replies to the row's sender (SUID as reply ID) with an empty replyUser, so
					// the hint reads just 回复.
					OfflineMessageBean<?> msgBean = commentAdapter.getItemAt(pos);
					DiaryComment diaryComment = (DiaryComment) msgBean.getVal();
					showReplyInput(diaryComment.getDiaryID(),
							msgBean.getSUID(), "");
					break;
				}
			} catch (Exception e) {
				// Only the exception message is logged.
				Logger.logMessage(this, e.getMessage());
			}
		}

		@Page(pageId = R.layout.item_msg_diary)
		final class ViewHolder {
			@ViewInject(id = R.id.user_icon)
			ImageView userImg;

			@ViewInject(id = R.id.user_time)
			TextView time;

			@ViewInject(id = R.id.user_name)
			TextView name;

			@ViewInject(id = R.id.user_info)
			TextView msgContent;

			@ViewInject(id = R.id.image_txt)
			TextView imageTxt;

			@ViewInject(id = R.id.image)
			ImageView imageView;

			@ViewInject(id = R.id.review)
			TextView review;
		}
	}
}
