/*
 * Base class for the notification-center tabs. onCreateView builds the list with a blank header
 * view and fills it from the local database through loadMessages. It then runs syncMessages on a
 * background task, passing the newest saved timestamp, or -1 when nothing is saved. Subclasses
 * supply the adapter, click listener, router type and message types, plus the onDataCleared and
 * insertMessage hooks that loadMessages uses to rebuild their data. When a sync saves anything, it
 * posts to uiHandler to reload from the database and call onNewMessagesFlagged, but only if the
 * fragment is still added.
 */
package com.syvovio.activity.notify;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import cn.syvovio.chcare.core.webapi.async.ApiServerProvider;
import cn.syvovio.chcare.core.webapi.async.OfflineMessageApi;
import cn.syvovio.chcare.core.webapi.bean.OfflineMessageBean;
import cn.syvovio.chcare.message.MessageType;

import com.syvovio.activity.DataLoadingActivity;
import com.syvovio.activity.util.BitmapUtils;
import com.syvovio.common.Logger;
import com.syvovio.common.database.session.UserSession;
import com.syvovio.task.BackgroundTask;

import java.util.List;

/**
 * 通知中心一页：列表（第一行是表头）显示本地保存的、本页服务（getRouterType）和类型（getSyncTypes）的
 * 离线消息，新的在前。打开时从服务器取回比本地更新的本页消息并保存，有新的时 onNewMessagesFlagged。
 */
public abstract class BaseNotifyFragment extends Fragment {
	protected DataLoadingActivity hostActivity;
	/**
	 * Bound to the thread that constructs the fragment; syncMessages posts its UI work through it.
	 */
	protected Handler uiHandler = new Handler();
	protected OfflineMessageApi offlineMessageApi = (OfflineMessageApi) ApiServerProvider.ApiClientFactory.getInstance()
			.getServer(ApiServerProvider.ServerType.CHCARE_OFFLINEMESSAGE_SERVER);

	protected abstract BaseAdapter getListAdapter();

	protected abstract AdapterView.OnItemClickListener getItemClickListener();

	protected abstract void onDataCleared();

	protected abstract void insertMessage(int position, OfflineMessageBean<?> bean);

	protected abstract int[] getSyncTypes();

	protected abstract void onNewMessagesFlagged();

	protected abstract MessageType getRouterType();

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The host must be a DataLoadingActivity; any other context fails this cast.
		hostActivity = (DataLoadingActivity) context;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// 各页的行用 Universal Image Loader 显示头像和图片
		BitmapUtils.initImageLoader();
		ListView list = new ListView(hostActivity);
		// The blank header takes position 0, so subclass click listeners receive adapter positions
		// shifted by one.
		list.addHeaderView(new View(hostActivity));
		list.setAdapter(getListAdapter());
		list.setOnItemClickListener(getItemClickListener());
		// loadMessages runs on the calling thread before the sync starts, so saved is already
		// filtered and sorted newest first.
		final List<OfflineMessageBean<?>> saved = loadMessages();
		BackgroundTask.execute(new Runnable() {
			@Override
			public void run() {
				// saved.get(0) is the newest entry because the query orders by TimeStamp desc.
				syncMessages(saved.isEmpty() ? -1 : saved.get(0).getTimeStamp());
			}
		});
		return list;
	}

	protected int getCurrentUserId() {
		return UserSession.CurrentFamilyCache.getCurrentUser().getID();
	}

	/**
	 * 从本地列出本页的消息，新的在前。
	 */
	@SuppressWarnings({"rawtypes", "unchecked"})
	private List<OfflineMessageBean<?>> loadMessages() {
		onDataCleared();
		// All offline messages are queried and filtered in memory. Walking the list backwards lets
		// remove(i) drop entries without skipping the next one.
		List messages = hostActivity.getDbManager().query(OfflineMessageBean.class, false, null, null, null, "TimeStamp desc", null);
		for (int i = messages.size() - 1; i >= 0; i--) {
			OfflineMessageBean<?> message = (OfflineMessageBean<?>) messages.get(i);
			if (!getRouterType().getValue().equals(message.getRouterType()) || !isSyncType(message.getType())) {
				messages.remove(i);
			}
		}
		for (Object message : messages) {
			// Every remaining message goes through parseMessage and into insertMessage with -1, in
			// newest-first order; the subclass decides what -1 means.
			insertMessage(-1, offlineMessageApi.parseMessage((OfflineMessageBean) message));
		}
		getListAdapter().notifyDataSetChanged();
		return messages;
	}

	private boolean isSyncType(int type) {
		for (int syncType : getSyncTypes()) {
			if (syncType == type) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 取回 since 之后的本页消息存到本地，有新的时重新列出并 onNewMessagesFlagged。
	 */
	private void syncMessages(long since) {
		try {
			int saved = 0;
			// A null data result throws inside the try and is only logged.
			List<?> messages = (List<?>) offlineMessageApi.fetchMessages(getCurrentUserId(), since, 100, getSyncTypes(), 0).getData();
			for (Object message : messages) {
				// Only messages the database reports as saved are counted, so a sync that brings
				// nothing new triggers no reload.
				if (hostActivity.getDbManager().save(message)) {
					saved++;
				}
			}
			if (saved > 0) {
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						// The fragment may have been detached while the sync ran; in that case the
						// reload and flag are skipped.
						if (isAdded()) {
							loadMessages();
							onNewMessagesFlagged();
						}
					}
				});
			}
		} catch (Exception e) {
			Logger.logError(this, e);
		}
	}
}
