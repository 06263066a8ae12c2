/*
 * Shows the current family's anniversaries in a swipe list. Date records are loaded from the
 * family server and each becomes a row item. Wedding and birthday placeholder rows are added where
 * no record exists, then the rows are sorted and rendered. The shared `items` list is changed by
 * the load, add, update and delete callbacks, and each change ends in `sortItems`, which reassigns
 * `rowType` and inserts one subtitle row ahead of the undated rows. Adding and editing go through
 * `AddAnniversaryActivity` with request codes 11 and 10, and its results come back in
 * `onActivityResult` before being sent to the server.
 */
package com.syvovio.activity.anniversary;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.syvovio.chcare.core.webapi.async.ApiRequest;
import cn.syvovio.chcare.core.webapi.async.ApiServerProvider;
import cn.syvovio.chcare.core.webapi.async.FamilyApi;
import cn.syvovio.chcare.core.webapi.family.FamilySaveHandler;
import cn.syvovio.chcare.core.webapi.bean.FamilyDateView;
import cn.syvovio.chcare.core.webapi.bean.FamilyMemberInfo;
import cn.syvovio.chcare.core.webapi.bean.ResponseBean;
import cn.syvovio.chcare.core.webapi.util.HttpRequestException;

import com.syvovio.activity.DataLoadingActivity;
import com.syvovio.activity.util.DateUtils2;
import com.syvovio.activity.util.ToastUtil;
import com.syvovio.activity.widget.ActivityHeaderLayout;
import com.syvovio.activity.widget.ConfirmDialog;
import com.syvovio.common.Logger;
import com.syvovio.common.database.session.UserSession;
import com.syvovio.inject.ViewInject;
import com.syvovio.mhome.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Handles only the header back and add buttons itself; row clicks and long clicks go through the
 * separate listener fields below.
 */
public class AnniversaryActivity extends DataLoadingActivity implements
		OnClickListener {

	@ViewInject(id = R.id.title_layt)
	private ActivityHeaderLayout titleLayout;

	@ViewInject(id = R.id.list_anni)
    private AnniSwipeListView mListAnni;

	/**
	 * Resolved once when the activity object is built; every load, add, update and delete request
	 * goes through this client.
	 */
	private FamilyApi familyApi = (FamilyApi) ApiServerProvider.ApiClientFactory.getInstance()
			.getServer(ApiServerProvider.ServerType.CHCARE_FAMILY_SERVER);
	/**
	 * Raw server records, kept beside `items` so edits can pass the original record on and
	 * birthday placeholders can be suppressed for members that already have one.
	 */
	private List<FamilyDateView> dateViews;
	private AnniversaryAdapter adapter;
	/**
	 * Display rows, including placeholders and the subtitle row; the adapter reads this list
	 * directly by position.
	 */
	private ArrayList<AnniversaryItem> items;

	@Override
	protected void onInit(Bundle savedInstanceState) {
		super.onInit(savedInstanceState);
		// Must exist before any `fromDateView` call, which formats solar dates with it.
		dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		items = new ArrayList<AnniversaryItem>();
		dateViews = new ArrayList<FamilyDateView>();

		// `setupViews` creates the adapter first, because the load callbacks call
		// `adapter.refreshData` and `refreshList`.
		setupViews();
		loadAnniversaries();
	}

	private void loadAnniversaries() {
		// Without a current family no request is sent, so the loading dialog is never shown and
		// the list stays empty.
		if (UserSession.CurrentFamilyCache.getCurrentFamily() != null) {
			int familyID = UserSession.CurrentFamilyCache.getCurrentFamily().getID();
			showLoadingDialog();
			familyApi.getFamilyDates(familyID, new FamilySaveHandler(true) {

				@Override
				public Object parseResponse(ResponseBean response,
						ApiRequest request) {
					return saveResult(response, request);
				}

				public String saveResult(ResponseBean<?> response,
						ApiRequest request) {
					if (response != null && response.getState() >= 0) {
						try {
							// If the payload is null, `size()` below throws; the catch then
							// replaces `dateViews` with an empty list so later loops over it still
							// work.
							dateViews = (List<FamilyDateView>) response
									.getData();
                            int size = dateViews.size();
                            Logger.logInfo(this,"download size " + size);

							// Records that `fromDateView` rejects return null and are left out of
							// the rows but stay in `dateViews`.
							for (FamilyDateView view : dateViews) {
								AnniversaryItem item = new AnniversaryItem()
										.fromDateView(view);
								if (item != null) {
									items.add(item);
								}
							}
							// `refreshList` below sorts again, so this early refresh only matters
							// for hiding the list's right view.
							if (size > 0) {
								adapter.refreshData();
							}
						} catch (Exception e) {
							e.printStackTrace();
							if (dateViews == null) {
								dateViews = new ArrayList<FamilyDateView>();
							}
						}
					}
					// Runs for a negative state too, so the placeholder rows appear and the
					// loading dialog closes even when the server refuses.
					refreshList();
					return null;
				}

				@Override
				public void onError(HttpRequestException exception,
									 ApiRequest request) {
					super.onError(exception, request);
					// A transport error takes the same path, leaving only placeholder rows.
					refreshList();
				}
			});
		}
	}

	/**
	 * Order matters: placeholders are added before `sortItems`, so they receive `rowType` 12 and
	 * fall under the subtitle row.
	 */
	private void refreshList() {
		// remove the loading dialog
		dismissLoadingDialog();
		addWeddingIfMissing();
		removeBirthdaysWithDates();
		sortItems();
		adapter.notifyDataSetChanged();
	}

	private void removeBirthdaysWithDates() {

		// Adds a birthday placeholder for every member, then removes it again if any loaded record
		// carries that member's user id, whatever the record's type. Example: members with ids 5
		// and 8 and one record with uid 5 leave only member 8's placeholder.
		for (FamilyMemberInfo info : UserSession.CurrentFamilyCache.getFamilyMembers()
				.values()) {
			AnniversaryItem tmpItem = createBirthdayItem(info);
			for (FamilyDateView view : dateViews) {
				if (info.getUserInfo().getID() == view.getUID()) {
					// Removes the item just added; `AnniversaryItem` keeps `Object` equality, so
					// only this exact instance matches.
					items.remove(tmpItem);
					break;
				}
			}
		}
	}

	private AnniversaryItem createBirthdayItem(FamilyMemberInfo info) {

		if (info == null) {
			return null;
		}
		AnniversaryItem item = new AnniversaryItem();
		item.title = getResources().getString(R.string.whos_birthday,
				info.getMemberName());
		item.userId = info.getUserInfo().getID();
		item.type = 0;

		// Adds to `items` itself; `removeFromSource` relies on this and ignores the return value.
		items.add(item);
		return item;
	}

	private void addWeddingIfMissing() {
		boolean hasWedding = false;
		// Any type-1 row counts, whether it came from a server record or an earlier placeholder,
		// so at most one wedding placeholder is added per call.
		for (AnniversaryItem item : items) {
			if (item.type == 1) {
				hasWedding = true;
				break;
			}
		}
		if (!hasWedding) {
			addWeddingItem();
		}
	}

	private void addWeddingItem() {
		AnniversaryItem item = new AnniversaryItem();
		item.title = getResources().getString(R.string.anni_wedding_day);
		// 1000000 marks the row as undated while still sorting ahead of birthday placeholders,
		// which keep the default 1000001.
		item.daysLeft = 1000000;
		item.type = 1;

		items.add(item);
	}

	/**
	 * Raw `Comparator`, so `compare` casts; only `AnniversaryItem` objects may be in `items` when
	 * it is sorted.
	 */
	private class AnniversaryComparator implements Comparator {

		@Override
		public int compare(Object a, Object b) {
			return compareItems((AnniversaryItem) a, (AnniversaryItem) b);
		}

		/**
		 * Items whose period is null sort after those with a period. Within each group, fewer
		 * daysLeft comes first. Equal daysLeft within a group yields 0.
		 */
		public int compareItems(AnniversaryItem objA, AnniversaryItem objB) {
			// Example: A(period "y", 5 days), B(null, 30), wedding placeholder(null, 1000000),
			// birthday placeholder(null, 1000001) sort as A, B, wedding, birthday.
			int result = 1;
			boolean isNegativeA = objA.period == null;
			boolean isNegativeB = objB.period == null;
			if (isNegativeA && !isNegativeB) {
				result = 1;
			} else if (!isNegativeA && isNegativeB) {
				result = -1;
			} else {
				if (objA.daysLeft > objB.daysLeft) {
					result = 1;
				} else if (objA.daysLeft < objB.daysLeft) {
					result = -1;
				} else {
					result = 0;
				}
			}
			return result;
		}

	}

	/**
	 * Per-row view cache stored as the row's tag, so recycled rows skip `findViewById`.
	 */
	private class ViewHolder {
		public TextView nameText;
		public TextView dayText;
		public ImageView typeIcon;

		public TextView dayStill;
		public TextView nameSuffix;

		public LinearLayout mainLayout;
		public RelativeLayout rightLayout;
		public RelativeLayout leftLayout;
		public TextView subtitle;
		public TextView dayStillRight;
		public ImageView lunarIcon;
		public LinearLayout topBound;
		public TextView namePrefix;
	}

	class AnniversaryItem {
		public String title;
		/**
		 * Type 0 is a birthday, type 1 a wedding, and type 2 uses `iconRes`; `getView` and
		 * `removeItem` branch on these values.
		 */
		public int type;
		/**
		 * Stays -1 for placeholder rows; loaded rows take the server record id, which edits and
		 * deletes match on.
		 */
		public int id = -1;
		public String dateText;

		// a value of 1000000 or more means the item has no date set
		public int daysLeft = 1000001;
		// 10: dated row, 12: row without a date, 13: subtitle above the undated rows
		public int rowType = -1;
		public boolean highlighted = false;
		public int userId = -1;
		public String period;
		public int iconRes;
		public boolean isLunar = false;

		@Override
		public Object clone() throws CloneNotSupportedException {
			// Returns `copy()` instead of calling `super.clone`, so `Cloneable` is not required.
			return this.copy();
		}

		public AnniversaryItem fromDateView(FamilyDateView view) {
			AnniversaryItem item = this;
			// Rejects records with no date, a negative type, or no name when the type is neither 0
			// nor 1, because such rows could not be titled.
			if (view.getDate() == null || view.getType() < 0
					|| (view.getName() == null && view.getType() != 0 && view.getType() != 1)) {
				item = null;
			} else {
				if (view.getName() == null) {
					if (view.getType() == 0) {
						FamilyMemberInfo info = UserSession.CurrentFamilyCache
								.getMemberInfo(view.getFID(), view.getUID());
						// A birthday record for a member missing from the cache yields no row at
						// all.
						if (info == null) {
							return null;
						}
						item.title = getResources().getString(
								R.string.whos_birthday, info.getMemberName());
					} else if (view.getType() == 1) {
						item.title = getResources().getString(
								R.string.anni_wedding_day);
					}
				} else {
					item.title = view.getName();
				}
				item.id = view.getID();
				item.type = view.getType();
				item.userId = view.getUID();
				item.period = view.getPeriod();
				item.isLunar = view.isIsLunar();
				// `daysLeft` comes from the record's date, period and lunar flag, which also
				// chooses lunar or solar `dateText` below.
				item.daysLeft = DateUtils2.daysBetween(view.getDate(),
						item.period, item.isLunar);
				if (item.isLunar) {
					item.dateText = DateUtils2.toLunarString(view.getDate());
				} else {
					item.dateText = dateFormat.format(view.getDate());
				}
				if (view.getType() == 2) {
					// Type-2 icons outside the table fall back to its last entry, e.g. icon -1 or
					// an icon equal to the table length.
					if ((view.getIcon() < 0)
							|| (view.getIcon() >= AddAnniversaryActivity.ICON_RES_IDS.length)) {
						item.iconRes = AddAnniversaryActivity.ICON_RES_IDS[AddAnniversaryActivity.ICON_RES_IDS.length - 1];
					} else {
						item.iconRes = AddAnniversaryActivity.ICON_RES_IDS[view
								.getIcon()];
					}
				}

			}

			return item;
		}

		/**
		 * Copies every field; `sortItems` uses it to build the subtitle row so the original row
		 * stays in the list.
		 */
		public AnniversaryItem copy() {
			AnniversaryItem item = new AnniversaryItem();
			item.id = this.id;
			item.dateText = this.dateText;
			item.title = this.title;
			item.type = this.type;
			item.daysLeft = this.daysLeft;
			item.rowType = this.rowType;
			item.highlighted = this.highlighted;
			item.userId = this.userId;
			item.period = this.period;
			item.iconRes = this.iconRes;
			item.isLunar = this.isLunar;

			return item;
		}

	}

	private class AnniversaryAdapter extends BaseAdapter {
		private int leftWidth = 720;
		private int rightWidth = 150;
		private int rowHeight = 130;

		@Override
		public Object getItem(int index) {
			return getAnniversary(index);
		}

		/**
		 * Sizes are given for a 720x1280 screen and scaled; on a 1080x1920 screen `leftWidth` is
		 * 1080, `rightWidth` 225 and `rowHeight` 195.
		 */
		public AnniversaryAdapter() {
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			leftWidth = (int) (leftWidth * (metrics.widthPixels / 720f));
			rightWidth = (int) (rightWidth * (metrics.widthPixels / 720f));
			rowHeight = (int) (rowHeight * (metrics.heightPixels / 1280f));
		}

		public int getRightViewWidth() {
			return rightWidth;
		}

		@Override
		public int getCount() {
			// A null or empty list gives zero rows.
			return (items == null || items.size() <= 0) ? 0 : items.size();
		}

		public AnniversaryItem getAnniversary(int index) {
			return items != null ? items.get(index) : null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		public void refreshData() {
			sortItems();
			notifyDataSetChanged();
			// Called after every data change so an open right view does not stay on a row that may
			// have moved.
			mListAnni.hideRightView();
		}

		@Override
		public View getView(final int index, View convertView, ViewGroup parent) {
			final AnniversaryItem item = items.get(index);

			ViewHolder viewHolder = null;
			if (convertView == null) {
				viewHolder = new ViewHolder();

				convertView = LayoutInflater.from(AnniversaryActivity.this)
						.inflate(R.layout.item_anniversary, null);

				viewHolder.subtitle = ((TextView) convertView
						.findViewById(R.id.txt_anni_subtitle));

				viewHolder.dayStill = ((TextView) convertView
						.findViewById(R.id.txt_day_still));

				viewHolder.nameText = ((TextView) convertView
						.findViewById(R.id.txt_anni_name));

				viewHolder.dayText = ((TextView) convertView
						.findViewById(R.id.txt_anni_day));

				viewHolder.nameSuffix = ((TextView) convertView
						.findViewById(R.id.anni_name_suffix));

				viewHolder.dayStillRight = ((TextView) convertView
						.findViewById(R.id.txt_day_still_right));

				viewHolder.typeIcon = ((ImageView) convertView
						.findViewById(R.id.img_anni_type));

				viewHolder.leftLayout = (RelativeLayout) convertView
						.findViewById(R.id.layout_left);

				viewHolder.rightLayout = (RelativeLayout) convertView
						.findViewById(R.id.layout_right);

				viewHolder.mainLayout = (LinearLayout) convertView
						.findViewById(R.id.layout_main);

				viewHolder.lunarIcon = (ImageView) convertView
						.findViewById(R.id.img_lunar);

				viewHolder.topBound = (LinearLayout) convertView
						.findViewById(R.id.top_bound);

				viewHolder.namePrefix = (TextView) convertView
						.findViewById(R.id.anni_name_pre);

				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			// Dated row: every part is set visible first because a recycled view may have been an
			// undated or subtitle row.
			if (item.rowType == 10) {

				viewHolder.subtitle.setVisibility(View.GONE);
				viewHolder.mainLayout.setVisibility(View.VISIBLE);
				viewHolder.rightLayout.setVisibility(View.VISIBLE);
				// The first row has no top separator.
				viewHolder.topBound.setVisibility(index == 0 ? View.GONE
						: View.VISIBLE);
				viewHolder.dayText.setVisibility(View.VISIBLE);
				viewHolder.dayStill.setVisibility(View.VISIBLE);
				viewHolder.nameSuffix.setVisibility(View.VISIBLE);
				viewHolder.dayStillRight.setVisibility(View.VISIBLE);
				viewHolder.lunarIcon.setVisibility(View.VISIBLE);
				viewHolder.namePrefix.setVisibility(View.VISIBLE);

				viewHolder.lunarIcon
						.setImageResource(item.isLunar ? R.drawable.lunar_icon
								: R.drawable.solar_icon);
				viewHolder.dayText.setText(item.dateText);

				// On the day itself the count is replaced by the "today" text and the prefix and
				// suffix are hidden.
				if (item.daysLeft == 0) {
					viewHolder.dayStill.setVisibility(View.VISIBLE);
					viewHolder.nameSuffix.setVisibility(View.INVISIBLE);
					viewHolder.dayStillRight.setVisibility(View.INVISIBLE);
					viewHolder.namePrefix.setVisibility(View.GONE);
					viewHolder.dayStill.setText(R.string.today);
				} else {
					viewHolder.dayStill.setVisibility(View.VISIBLE);
					viewHolder.nameSuffix.setVisibility(View.VISIBLE);
					viewHolder.dayStillRight.setVisibility(View.VISIBLE);
					viewHolder.dayStill
							.setText(String.valueOf(item.daysLeft));
					// A null period is treated as a past date, so the suffix reads as elapsed
					// days; otherwise it reads as days remaining.
					if (item.period == null) {
						viewHolder.nameSuffix.setText(R.string.anni_past);
					} else {
						viewHolder.nameSuffix.setText(R.string.anni_still);
					}

				}

				switch (item.type) {
				case 0:
					viewHolder.nameText.setText(item.title);
					viewHolder.typeIcon.setImageResource(R.drawable.anni_birthday);
					break;
				case 1:
					// Wedding rows always show the fixed wedding string instead of `title`.
					viewHolder.nameText.setText(R.string.anni_wedding_day);
					viewHolder.typeIcon.setImageResource(R.drawable.anni_wedding);
					break;
				case 2:
					viewHolder.nameText.setText(item.title);
					viewHolder.typeIcon.setImageResource(item.iconRes);
					break;
				default:
					break;
				}

				// The main layout is `rightWidth` wider than the left part; the same width was
				// passed to the list through `setRightViewWidth`.
				LinearLayout.LayoutParams mainParams = new LinearLayout.LayoutParams(
						leftWidth + rightWidth, rowHeight);
				viewHolder.mainLayout.setLayoutParams(mainParams);

				LinearLayout.LayoutParams leftParams = new LinearLayout.LayoutParams(
						leftWidth, rowHeight);
				viewHolder.leftLayout.setLayoutParams(leftParams);

				// The right part of a dated row opens the delete confirmation for that row's item.
				viewHolder.rightLayout.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						showDeleteDialog(item);
					}

				});

			} else if (item.rowType == 12) {
				viewHolder.subtitle.setVisibility(View.GONE);
				viewHolder.mainLayout.setVisibility(View.VISIBLE);
				// `index - 1` is always valid here: `sortItems` puts the subtitle ahead of the
				// first undated row, so no undated row is at index 0.
				viewHolder.topBound
						.setVisibility(getAnniversary(index - 1).rowType == 13 ? View.GONE : View.VISIBLE);

				viewHolder.dayText.setVisibility(View.GONE);
				// Undated rows have no date, count or delete button.
				viewHolder.rightLayout.setVisibility(View.GONE);
				viewHolder.dayStill.setVisibility(View.GONE);
				viewHolder.nameSuffix.setVisibility(View.GONE);
				viewHolder.dayStillRight.setVisibility(View.GONE);
				viewHolder.namePrefix.setVisibility(View.GONE);
				viewHolder.lunarIcon.setVisibility(View.GONE);

				viewHolder.nameText.setText(item.title);
				viewHolder.typeIcon
						.setImageResource(item.type == 1 ? R.drawable.anni_wedding
								: R.drawable.anni_birthday);

			} else if (item.rowType == 13) {
				// Subtitle row: only the heading is shown, with the count of undated rows.
				viewHolder.subtitle.setVisibility(View.VISIBLE);
				viewHolder.mainLayout.setVisibility(View.GONE);
				viewHolder.topBound.setVisibility(View.GONE);
				int count = 0;
				for (AnniversaryItem tmpItem : items) {
					if (tmpItem.rowType == 12) {
						count++;
					}
				}
				viewHolder.subtitle.setText(getResources().getString(
						R.string.anni_undefined, count));
			}

			return convertView;
		}

		private void showDeleteDialog(final AnniversaryItem item) {
			final ConfirmDialog dialog = new ConfirmDialog(
					AnniversaryActivity.this, R.style.appdialog);
			dialog.setTitleRes(R.string.delete_anni_title)
					.setMessage(R.string.delete_anni_msg)
					.setPositiveButton(R.string.delete, new OnClickListener() {

						@Override
						public void onClick(View v) {
							// The dialog is dismissed right after the request is sent, not after
							// the server replies.
							deleteAnniversary(item);
							dialog.dismiss();
						}

					}).setNegativeButton(R.string.cancel_quxiao).show();

		}

		private void deleteAnniversary(final AnniversaryItem item) {
			// The list changes only in the response callback; a failed request leaves the rows as
			// they were.
			familyApi.deleteFamilyDate(item.id, new FamilySaveHandler(
					item.id) {

				@Override
				public Object parseResponse(ResponseBean response,
						ApiRequest request) {
					return onDeleteResult(response, request);
				}

				public String onDeleteResult(ResponseBean<?> response,
						ApiRequest request) {
					if (response != null) {
						// Only state 0 counts as deleted, while load, add and update accept any
						// state of 0 or more.
						if (response.getState() == 0) {

							// The placeholder is re-added before the row is removed, so a deleted
							// birthday or wedding shows again as undated after `refreshData`
							// sorts.
							removeFromSource(item);
							items.remove(item);
							mListAnni.onItemDeleted();
							adapter.refreshData();
						} else {
							ToastUtil.show(R.string.delete_failed);
							mListAnni.hideRightView();
						}
					}
					return null;
				}
			});
		}

		private void removeFromSource(final AnniversaryItem item) {
			switch (item.type) {
			case 0:
				// Uses the current family's id; unlike `loadAnniversaries`, this path does not
				// check that a current family exists.
				createBirthdayItem(UserSession.CurrentFamilyCache
						.getMemberInfo(UserSession.CurrentFamilyCache.getCurrentFamily().getID(), item.userId));
				break;
			case 1:
				addWeddingItem();
				break;
			default:
				break;
			}
		}
	}

	private void setupViews() {
		titleLayout.getmTitleView().setText(R.string.anniversary);

		titleLayout.getmBtnRt().setOnClickListener(this);
		titleLayout.getmBtnRt().setBackgroundResource(R.drawable.btn_add_selector);
		titleLayout.getmBtnRt().setVisibility(View.VISIBLE);

		titleLayout.getmBtnBack().setOnClickListener(this);

		// Created here rather than at field setup because the constructor reads display metrics
		// from the window.
		adapter = new AnniversaryAdapter();

		// The list needs this width before rows are drawn.
		mListAnni.setRightViewWidth(adapter.getRightViewWidth());
		mListAnni.setAdapter(adapter);
		mListAnni.setOnItemClickListener(itemClickListener);
        mListAnni.setOnItemLongClickListener(itemLongClickListener);
	}

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position,
				long id) {

			AnniversaryItem item = items.get(position);

			// Undated rows open the add screen prefilled with the row's type, title and member,
			// using request code 11.
			if (item.rowType == 12) {

				Intent intent = new Intent(AnniversaryActivity.this,
						AddAnniversaryActivity.class);
				Bundle bundle = new Bundle();
				bundle.putInt("type", 11);
				bundle.putInt("anniType", item.type);
				bundle.putString("name", item.title);

				bundle.putInt("userID", item.userId);
				intent.putExtras(bundle);
				startActivityForResult(intent, 11);

			} else if (item.rowType == 10) {
				// Dated rows open the edit screen with the original server record; if none has the
				// row's id, the click does nothing.
				FamilyDateView view = null;
				for (FamilyDateView tmpView : dateViews) {
					if (tmpView.getID() == item.id) {
						view = tmpView;
						break;
					}
				}
				if (view == null) {
					return;
				}
				Intent intent = new Intent(AnniversaryActivity.this,
						AddAnniversaryActivity.class);
				Bundle bundle = new Bundle();
				bundle.putInt("type", 10);
				bundle.putString("name", item.title);
				bundle.putSerializable("dateView", view);
				intent.putExtras(bundle);
				startActivityForResult(intent, 10);

			}
		}

	};

    private AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position,long id) {
            boolean result = false;

            // Returns true, consuming the long press, for any row that exists, but only dated rows
            // open the delete dialog; a failed lookup returns false.
            try {
                AnniversaryItem item = items.get(position);
                if (item.rowType == 10) {
                    adapter.showDeleteDialog(item);
                }
                result = true;
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return result;
        }

    };

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		// 系统返回按钮
		case R.id.header_btnback:
			finish();
			break;
		case R.id.header_btnrt:
			// The header add button always creates a type-2 entry, with no name or member.
			Intent intent = new Intent(AnniversaryActivity.this,
					AddAnniversaryActivity.class);
			Bundle bundle = new Bundle();
			bundle.putInt("type", 11);
			bundle.putInt("anniType", 2);
			intent.putExtras(bundle);
			startActivityForResult(intent, 11);

			break;
		default:
			break;
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Both request codes expect the result to carry a serialized `FamilyDateView` under
		// "dateView".
		if (resultCode == RESULT_OK) {
			Bundle bundle = data.getExtras();
			FamilyDateView view = (FamilyDateView) bundle
					.getSerializable("dateView");
			if (requestCode == 11) {
				addAnniversary(view);
			} else if (requestCode == 10) {
				updateAnniversary(view);
			}
		}
	}

	private void addAnniversary(final FamilyDateView view) {
		familyApi.addFamilyDate(view, new FamilySaveHandler(
				view) {

			@Override
			public Object parseResponse(ResponseBean response,
					ApiRequest request) {
				return onAddResult(response, request);
			}

			public String onAddResult(ResponseBean<?> response,
					ApiRequest request) {
				if (response != null && response.getState() >= 0) {
					// The server's data holds the new record id, which later edits and deletes
					// match on.
					view.setID((Integer) response.getData());
					dateViews.add(view);
					AnniversaryItem item = new AnniversaryItem()
							.fromDateView(view);
					if (item != null) {
						// Drops the placeholder (or first matching row) of the same wedding or
						// member birthday so the new dated row does not appear twice.
						removeItem(item);
						items.add(item);
						adapter.refreshData();
					}
				}
				return null;
			}
		});
	}

	private void updateAnniversary(final FamilyDateView view) {
		familyApi.updateFamilyDate(view, new FamilySaveHandler(
				view) {

			@Override
			public Object parseResponse(ResponseBean response,
					ApiRequest request) {
				return saveResult(response, request);
			}

			public String saveResult(ResponseBean<?> response,
					ApiRequest request) {
				if (response != null && response.getState() >= 0) {
					AnniversaryItem item = new AnniversaryItem()
							.fromDateView(view);
					if (item != null) {
						// The break right after changing the list ends the for-each before its
						// iterator runs again, which on an `ArrayList` would throw
						// `ConcurrentModificationException`.
						for (AnniversaryItem tmpItem : items) {
							if (tmpItem.id == item.id) {
								items.remove(tmpItem);
								items.add(item);
								break;
							}
						}
						// Keeps `dateViews` in step so a later edit passes the updated record.
						for (FamilyDateView tmpDateView : dateViews) {
							if (tmpDateView.getID() == view.getID()) {
								dateViews.remove(tmpDateView);
								dateViews.add(view);
								break;
							}
						}

						adapter.refreshData();
					}
				} else {
					ToastUtil.show(R.string.modify_failed);
				}
				return null;
			}
		});
	}

	private SimpleDateFormat dateFormat;

	private void removeItem(AnniversaryItem item) {
		AnniversaryItem seekedItem = null;
		for (AnniversaryItem tmpItem : items) {
			// Matches any wedding row, or a birthday row for the same user id; the subtitle copy
			// is skipped because it duplicates the first undated row's fields.
			if ((item.type == 1 && item.type == tmpItem.type)
					|| (item.type == 0
							&& tmpItem.type == 0 && item.userId == tmpItem.userId)) {
				if (tmpItem.rowType != 13) {
					seekedItem = tmpItem;
					break;
				}
			}
		}
		// Removing null when nothing matched leaves the list unchanged.
		items.remove(seekedItem);

	}

	private final int listMode = 1;
	private AnniversaryComparator comparator = new AnniversaryComparator();

	private void sortItems() {

		// Sorting happens before the old subtitle row is removed; since that copy shares its
		// source's `daysLeft`, it lands next to that row.
		Collections.sort(items, comparator);

		for (int i = 0; i < items.size(); i++) {
			AnniversaryItem tmpItem = items.get(i);
			if (tmpItem.rowType == 13) {
				// Steps back after removing so the element that moved into slot `i` is still
				// checked.
				items.remove(i);
				i--;
			} else if (tmpItem.daysLeft >= 1000000) {
				// Rows at the 1000000 marker or above are treated as undated.
				tmpItem.rowType = 12;
			} else {
				tmpItem.rowType = 10;
			}
		}

		// insert the subtitle row before the first item without a date
		for (int i = 0; i < items.size(); i++) {
			AnniversaryItem item = items.get(i);
			if (item.daysLeft >= 1000000) {
				// The subtitle is a copy of the first undated row, so `daysLeft` sorts it beside
				// that row on the next call before it is removed again.
				item = item.copy();
				item.rowType = 13;
				items.add(i, item);
				i++;
				break;
			}
		}

		// Only dated rows are highlighted; undated and subtitle rows are cleared each time.
		for (AnniversaryItem tmpItem : items) {
			if (tmpItem.rowType == 10) {
				tmpItem.highlighted = true;
			} else {
				tmpItem.highlighted = false;
			}
		}
	}
}
