/*
 * Shows the user's family "life circles" other than the current family as a grid, with an "add"
 * tile last. Tapping a circle opens its detail screen with request 1012, and the add tile opens
 * the create screen with request 1011. The host passes those results to onActivityResult, which
 * reloads the list or rebinds one tile. Red-point reminders are kept as "rangeId,type" keys in
 * pendingRedPoints; the circles that have them are kept in redPointRangeIds, which is written into
 * userConfig and stored by saveConfig. setActivity must be called first, because it builds the
 * adapter and loads the config.
 */
package com.syvovio.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.syvovio.chcare.core.webapi.bean.AppSetting;
import cn.syvovio.chcare.core.webapi.bean.Family;
import cn.syvovio.chcare.core.webapi.bean.User;
import cn.syvovio.chcare.core.webapi.bean.UserAppConfig;

import com.syvovio.BaseActivity;
import com.syvovio.CHApplication;
import com.syvovio.activity.liferange.LifeCreateRangeActivity;
import com.syvovio.activity.liferange.LifeRangeActivity;
import com.syvovio.activity.util.BitmapUtils;
import com.syvovio.activity.util.ToastUtil;
import com.syvovio.common.database.session.UserSession.CurrentFamilyCache;
import com.syvovio.inject.ViewInject;
import com.syvovio.mhome.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class MainLifeView extends LinearLayout {
	private Context context;
	private BaseActivity activity;
	@ViewInject(id = R.id.life_circle_gridview)
	private GridView mGridView;
	@ViewInject(id = R.id.life_first_prompt_img)
	private ImageView mPromptImg;
	private ImageLoader imageLoader;
	/**
	 * Family IDs in grid order, with the sentinel -100 last for the add tile. The adapter reads
	 * this field directly, so a grid position is an index into it.
	 */
	private List<Integer> rangeIds = new ArrayList<Integer>();
	private LifeRangeAdapter adapter;
	/**
	 * Set when reminders need the whole list rebuilt; only reloadList clears it.
	 */
	private boolean needRefresh = false; // 数据是否需要刷新
	/**
	 * Keys look like "15,202": circle ID, a comma, then the message type.
	 */
	private HashSet<String> pendingRedPoints = new HashSet<String>(); // 待处理的红点提醒的项
	private HashSet<String> redPointRangeIds = new HashSet<String>(); // 由于红点提醒项关联的生活圈ID
	private UserAppConfig userConfig; // 配置实例，同于保存此模块界面的数据

	public MainLifeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.main_life_circle_view,
				this, true);
		this.context = context;
	}

	/**
	 * Must run before any other method, since setupGrid needs the activity and creates the adapter
	 * that later calls use.
	 */
	public void setActivity(MainActivity activity) {
		this.activity = activity;
		this.imageLoader = ImageLoader.getInstance();
		setupGrid();
	}

	private void setupGrid() {
		loadFamilies();
		// 读取已设置的提醒列表
		userConfig = CurrentFamilyCache.getAppConfig();
		if (userConfig != null) {
			String configIds = userConfig.getRangeRedPointIds();
			// The saved string starts with a comma, e.g. ",15,7", so the first piece is empty.
			// Empty pieces are skipped.
			String[] array = configIds.split(",");
			for (String s : array)
				if (s.length() > 0) {
					redPointRangeIds.add(s);
				}
		}
		adapter = new LifeRangeAdapter(context);
		mGridView.setAdapter(adapter);
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				// For example, with families 15, 9 and 7 where 9 is current, rangeIds is [15, 7,
				// -100], so position 2 opens the create screen.
				int rangeId = rangeIds.get(pos);
				if (rangeId > 0) {
					Intent intent = new Intent(context,
							LifeRangeActivity.class);
					intent.putExtra("range_id", rangeId);
					activity.startActivityForResult(intent, 1012);
				} else {
					activity.startActivityForResult(new Intent(context,
							LifeCreateRangeActivity.class), 1011);
				}
			}
		});
	}

	/**
	 * Loads families with ID > 0, newest ID first, and skips the current one. The prompt image is
	 * shown only when the add tile is the sole entry. An exception is printed and leaves rangeIds
	 * as far as it was built.
	 */
	private void loadFamilies() {
		try {
			List<Family> fList = activity.getDbManager().query(Family.class, true,
					"ID >0", null, null, "ID DESC", null);
			// 不显示当前的家庭
			Family current = CurrentFamilyCache.getCurrentFamily();
			rangeIds.clear();
			// A new list is assigned, but the adapter still sees it because it reads the outer
			// field.
			rangeIds = new ArrayList<Integer>();
			for (Family f : fList) {
				if (current != null) { // 当前无家庭时，该列表中要显示所有的生活圈
					if (f.getID() == current.getID()) {
						continue;
					}
				}
				rangeIds.add(Integer.valueOf(f.getID()));
			}
			// The add tile is always appended, so the list is never empty.
			rangeIds.add(-100);

			if (rangeIds.size() == 1
					&& rangeIds.get(0).intValue() == -100) {
				mPromptImg.setVisibility(View.VISIBLE);
			} else {
				mPromptImg.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void refresh() {
		reloadList();
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 1011:
			if (data != null) {
				if (data.getBooleanExtra("create_sucess", false)) {
					reloadList();
				}
			}
			break;
		case 1012:
			if (data != null) {
				int updateType = data// 更新类型
						.getIntExtra("data_update", 0);
				int rangeId = data // 指用户在哪个生活圈发生了更新
						.getIntExtra("range_id", 0);
				// Types 1 and 2 rebind just that tile; type 3 rebuilds the whole list.
				if (updateType == 1 || updateType == 2) {
					int pos = indexOfRange(rangeId);
					if (pos != -1) { // 改变此项的内容即可
						adapter.sendUpdate(pos, -1);
					}
				} else if (updateType == 3) { // 需要重新加载
					reloadList();
				}
				boolean clear = data.getBooleanExtra("clear", false);
				// Entries left as "-1" match no pending key. For circle 15 with clear set and a
				// saved reminder, the keys are "15,2086", "15,2085" and "15,202".
				String[] ids = { "-1", "-1", "-1" };

				ids[0] = rangeId + ",2086";
				ids[1] = rangeId + ",2085";
				// 在此判断是否要清除聊天提醒
				if (clear && redPointRangeIds.contains(String.valueOf(rangeId))) {
					ids[2] = toRedPointKey(rangeId);
				}
				// tryClearRedPoint reads the circle ID from ids[0], which here always starts with
				// rangeId.
				updateRangeState(rangeId, false, ids);
			}
			break;
		}
	}

	/**
	 * Converts each ID to its chat key, for example 7 becomes "7,202".
	 */
	public void updateRedPoints(ArrayList<Integer> rangeIds) {
		HashSet<String> set = new HashSet<String>();
		for (int id : rangeIds)
			set.add(toRedPointKey(id));
		handleRedPointUpdates(set);
	}

	/**
	 * 外部类通知此模块更新红点提醒时，调用此方法给更新此模块的相关项，如果需要重新加载列表时，在合适的时候会自动加载
	 * 
	 * @param updateIds 以生活圈ID为前缀、消息类型为后缀的关键字集合
	 */
	public void handleRedPointUpdates(HashSet<?> updateIds) {
		try {
			// More than four updates forces a reload; the OR keeps an earlier pending reload.
			needRefresh = needRefresh || updateIds.size() > 4; // 如果更新项超过4个，则需要重新加载列表
			boolean visibility = isShown(); // 如果此模块可显示，则显示各项的红点提醒
			for (Object orgId : updateIds) {
				// Each key must be "rangeId,type". A bad key throws into the outer catch, which
				// drops the remaining keys and skips the save.
				String[] origParams = ((String) orgId).split(",");
				int type = Integer.valueOf(origParams[1]); // 消息类型
				// Types 2080 to 2084 mean the list itself changed. The circle's reminders are
				// dropped and this key is not recorded.
				if (type >= 2080 && type <= 2084) { // 需要重新加载列表的消息
					needRefresh = true;
					removeRangeRedPoints(origParams[0]);
					continue;
				} else if (visibility) { // 无需重新加载列表，只改变对应项的状态
					if (!needRefresh) {
						if (type == 2086) {
							if (!isDynamicDisabled(origParams[0])) {
								continue;
							}
							updateRangeState(Integer.valueOf(origParams[0]),
									true, (String)orgId);
						} else if (type == 2085) {
							// 此处处理消息移除的提醒，如果无需刷新本界面，只需移除红点即可
							int pos = indexOfRange(Integer
									.valueOf(origParams[0]));
							if (pos != -1) {
								adapter.sendUpdate(pos, -1);
							}
							continue;
						} else {
							// 只处理聊天消息
							if (type != 202 || !isChatDisabled(origParams[0])) {
								continue;
							}
							updateRangeState(Integer.valueOf(origParams[0]),
									true, (String)orgId);
						}
					}
				}
				// Keys that were not skipped are recorded. While hidden, or with a reload pending,
				// every type outside 2080 to 2084 reaches this line.
				addRedPoint(origParams[0], (String)orgId);
			}
			// This only updates userConfig in memory; saveConfig writes it to the database.
			saveRedPointIds();
			// 如果可显示，接下来处理红点提醒，此时结束后，界面自动显示提醒项，否则，等界面显示后再处理
			if (visibility && needRefresh)
				reloadList();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * loadFamilies must run before notifyDataSetChanged so getCount sees the new list.
	 */
	private void reloadList() {
		loadFamilies();
		adapter.notifyDataSetChanged();
		needRefresh = false;
	}
	
	private void updateRangeState(int rangeId, boolean visible, String id) {
		updateRangeState(rangeId, visible, new String[]{id});
	}

	/*
	 * 更新单项的属性<br> rangeId：生活圈ID visible：true表示显示红点，否则尝试移除 ids： 针对visible为false时该生活圈对应的需要清除的红点提醒的键
	 */
	private void updateRangeState(int rangeId, boolean visible, String[] ids) {
		// A circle that is no longer in the grid loses all of its reminders.
		int pos = indexOfRange(rangeId);
		if (pos == -1) {
			removeRangeRedPoints(String.valueOf(rangeId));
		} else {
			if (visible)
				adapter.sendUpdate(pos, View.VISIBLE);
			else {
				// 需要判断所有相关的项是否都清除， 存在时为true，然后移除红点
				if (tryClearRedPoint(ids))
					adapter.sendUpdate(pos, View.INVISIBLE);
			}
		}
	}

	/**
	 * 查找指定的生活圈在adapter里的索引
	 * 
	 * @param rangeId 生活圈ID
	 * @return 索引，未找到时返回-1
	 */
	private int indexOfRange(int rangeId) {
		// Negative IDs, including the -100 sentinel, always give -1.
		int pos = 0;
		int ret = -1;
		if (rangeId >= 0) {
			for (Integer id : rangeIds) {
				if (rangeId == id) {
					ret = pos;
					break;
				} else
					pos++;
			}
		}
		return ret;
	}

	/*
	 * 添加一个红点提醒
	 * 
	 * @param rangeId 生活圈ID key 以生活圈ID为前缀的关键字
	 */
	private void addRedPoint(String rangeId, String key) {
		// An empty circle ID falls back to the prefix of the key.
		if (rangeId.length() < 1)
			rangeId = key.split(",")[0];
		redPointRangeIds.add(rangeId);
		pendingRedPoints.add(key);
	}

	/*
	 * 尝试移除有指定的项关联的红点提醒
	 * 
	 * @param ids 即将清除的待处理的关键字
	 * 
	 * @return 返回true表示全红点提醒项已经清除，否则返回false
	 */
	private boolean tryClearRedPoint(String[] ids) {
		// Example: with pending keys {"15,202", "15,2086"} and ids {"15,2086", "15,2085", "-1"},
		// the key "15,202" is left, so the result is false and the dot stays.
		boolean allClear = false;
		try {
			String rangeId = ids[0].split(",")[0];
			for (String key : ids)
				pendingRedPoints.remove(key);

			// 还有其它待处理项，姑需要等待
			if (getRedPointsOf(rangeId).size() < 1) {
				redPointRangeIds.remove(rangeId);
				saveRedPointIds();
				allClear = true;
			}
		} catch (Exception e) {
			allClear = false;
			e.printStackTrace();
		}
		return allClear;
	}

	/*
	 * 移除有关指定项关联的所有红点提醒
	 */
	private void removeRangeRedPoints(String rangeId) {
		redPointRangeIds.remove(rangeId);
		saveRedPointIds();
		List<String> remove = getRedPointsOf(rangeId);
		for (String s : remove)
			pendingRedPoints.remove(s);
	}

	/**
	 * 返回指定的生活圈里的待处理项的红点提醒
	 * 
	 * @param rangeId 生活圈ID
	 * @return 以该生活圈ID为前缀的待处理关键字
	 */
	private List<String> getRedPointsOf(String rangeId) {
		List<String> ret = new ArrayList<String>();
		for (String orig : pendingRedPoints) {
			String[] pair = orig.split(",");
			if (pair[0].equals(rangeId)) {
				ret.add(orig);
			}
		}
		return ret;
	}

	/*
	 * 保存红点列表中的生活圈ID到配置中，下次进入时，
	 * 知道哪些生活圈节点相关的提醒没有清除
	 */
	private void saveRedPointIds() {
		// Builds a comma-prefixed string, such as ",15,7" for {15, 7}, in HashSet order; setupGrid
		// parses this form.
		String orig = new String();

		for (String id : redPointRangeIds)
			orig += "," + id;
		userConfig.setRangeRedPointIds(orig);
	}

	/**
	 * 转换为相关的红点提醒的键
	 * 
	 * @param rangeId 生活圈ID
	 * @return 红点提醒的键
	 */
	private String toRedPointKey(int rangeId) {
		// 此处只分析聊天
		return rangeId + ",202";
	}

	private boolean isChatDisabled(String rangeId) {
		return isSettingDisabled(rangeId, R.string.appset_lf_chat);
	}

	private boolean isDynamicDisabled(String rangeId) {
		return isSettingDisabled(rangeId, R.string.appset_lf_dynamic);
	}

	/**
	 * 获取某个生活圈成员应用配置的其中一项，如果没有，则说明未被禁止
	 * 
	 * @param rangeId 生活圈ID
	 * @param strId 配置项名称的字符串资源ID
	 * @return true表示未被禁止
	 */
	public boolean isSettingDisabled(String rangeId, int strId) {
		// The setting key is built from the circle ID, the current user's ID and the setting's
		// name. The result is true when the setting is missing or its value is false.
		String uid = String.valueOf(CurrentFamilyCache.getCurrentUser().getID());
		String key = ToastUtil.getSettingKey(rangeId, uid,
				CHApplication.getInstance().getString(strId));
		AppSetting set = CurrentFamilyCache.getAppConfig().getAppSettings(key);
		return set == null || !set.getBooleanValue();
	}

	/*
	 * 保存配置项，以便于下次进入主界面时，知道哪些红点提醒还未清除
	 */
	public void saveConfig() {
		// A config with user ID 0 first takes the current user's ID. It is updated, and saved as a
		// new record when the update returns false.
		if (userConfig != null) {
			try {
				if (userConfig.getUserID() == 0) {
					User cn = CurrentFamilyCache.getCurrentUser();
					if (cn != null) {
						userConfig.setUserID(cn.getID());
					}
				}
				if (!activity.getDbManager().update(userConfig)) {
					activity.getDbManager().save(userConfig);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Lets the host run a reload that was put off while the view was hidden.
	 */
	public void refreshIfNeeded() {
		if (needRefresh)
			reloadList();
	}

	private class LifeRangeAdapter extends BaseAdapter {
		private Context context;
		/**
		 * The no-argument Handler uses the looper of the creating thread, so sendUpdate's work
		 * runs on that thread.
		 */
		@SuppressLint("HandlerLeak")
		private Handler handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				handleUpdate(msg.arg1, msg.arg2);
			}

		};
		/**
		 * This holder is shared: getView and handleUpdate set it just before bindFamily, which
		 * reads it.
		 */
		private ViewHolder holder;
		private DisplayImageOptions displayOptions;

		public LifeRangeAdapter(Context context) {
			this.context = context;
			// displayOptions is always null at this point, so this always builds the options.
			if (displayOptions == null)
				displayOptions = BitmapUtils.buildDisplayOptions(R.drawable.default_family_bg, false);
		}

		@Override
		public int getCount() {
			return rangeIds.size();
		}

		@Override
		public Object getItem(int pos) {
			return null;
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}

		@Override
		public View getView(int pos, View view, ViewGroup parent) {
			try {
				if (view == null) {
					view = LayoutInflater.from(context).inflate(
							R.layout.life_range_item_view, null);
					holder = new ViewHolder();
					holder.itemImage = (ImageView) view
							.findViewById(R.id.item_img);
					holder.descText = (TextView) view
							.findViewById(R.id.item_desc_txt);
					holder.itemLayout = (LinearLayout) view
							.findViewById(R.id.item_layout);
					holder.pointImage = (ImageView) view
							.findViewById(R.id.img_point);
					holder.descLayout = (FrameLayout) view
							.findViewById(R.id.desc_layout);
					view.setTag(holder);
				} else {
					holder = (ViewHolder) view.getTag();
				}

				// The add tile hides the image and description and shows the add-button
				// background.
				if (rangeIds.get(pos).intValue() == -100) {
					holder.itemImage.setVisibility(View.GONE);
					holder.descLayout.setVisibility(View.GONE);
					holder.itemLayout
							.setBackgroundResource(R.drawable.life_circle_add_btn);
				} else {
					Family f = CurrentFamilyCache
							.getFamilyById(rangeIds.get(pos).intValue());
					if (f != null)
						bindFamily(f);
				}
			} catch (Exception e) {
				e.printStackTrace();
				// On failure getView returns null instead of a view.
				view = null;
			}
			return view;
		}

		private class ViewHolder {
			private ImageView itemImage;
			private TextView descText;
			private LinearLayout itemLayout;
			private ImageView pointImage;
			private FrameLayout descLayout;
		}

		/*
		 * visible为-1时重新绑定该项的内容，否则设置红点的可见性
		 */
		public void sendUpdate(int pos, int visible) {
			Message msg = Message.obtain();
			msg.arg1 = pos;
			msg.arg2 = visible;
			handler.sendMessage(msg);
		}

		private void handleUpdate(int pos, int visible) {
			if (mGridView != null) {
				try {
					// 获取可视的节点
					int start = mGridView.getFirstVisiblePosition();
					// Maps an adapter position to a child index, for example first visible 4 and
					// pos 6 give child 2. Tiles that are off screen are skipped and refresh on
					// their next getView.
					int current = pos - start;
					if (current > -1) {
						View view = mGridView.getChildAt(current);
						if (view != null) {
							if (visible == -1) {
								Family f = CurrentFamilyCache.getFamilyById(rangeIds
										.get(pos));
								holder = (ViewHolder) view.getTag();
								if (f != null)
									bindFamily(f);
							} else {
								ImageView v = (ImageView) view
										.findViewById(R.id.img_point);
								v.setVisibility(visible);
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		private void bindFamily(Family f) {
			// The image's tag holds the last URL, so an image is loaded again only when the URL
			// changes.
			if (f.getPhotoUrl() != null
					&& !f.getPhotoUrl().equals(
							holder.itemImage.getTag())) {
				holder.itemImage.setTag(f.getPhotoUrl());
				imageLoader.displayImage(f.getPhotoUrl(),
						holder.itemImage, displayOptions);
			}
			holder.itemImage.setVisibility(View.VISIBLE);
			holder.descLayout.setVisibility(View.VISIBLE);
			// Clears the add-button background in case this view was recycled from the add tile.
			holder.itemLayout.setBackgroundDrawable(null);
			holder.descText.setText(f.getName());
			updatePointVisibility(f.getID());
		}

		private void updatePointVisibility(int rangeId) {
			// The dot follows redPointRangeIds, not the pending keys.
			if (redPointRangeIds.contains(String.valueOf(rangeId))) {
				holder.pointImage.setVisibility(View.VISIBLE);
			} else {
				holder.pointImage.setVisibility(View.GONE);
			}
		}
	}
}
