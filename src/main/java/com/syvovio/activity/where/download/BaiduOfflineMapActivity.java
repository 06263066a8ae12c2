/*
 * Screen for browsing, searching and downloading offline map packages by city. onCreate binds the
 * views, then creates one OfflineDownloadListener manager that is handed to the downloading,
 * hot-city, national-city and search adapters, and fills their lists from it. A location callback
 * turns the current city into a record whose status the top row shows; its download button starts,
 * pauses or re-fetches that package. downloadElements holds every package the manager reports and
 * updateElementMap holds the unfinished ones by city ID; together they drive start-all, stop-all
 * and the bottom bar, while progress callbacks post a row index and ratio to uiHandler. When a
 * package must be re-fetched, the manager is swapped for a new instance and the old one is kept
 * until onDestroy destroys it.
 */
package com.syvovio.activity.where.download;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.SparseArrayCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.baidu.mapapi.map.offline.MKOLSearchRecord;
import com.baidu.mapapi.map.offline.MKOLUpdateElement;
import com.syvovio.activity.BaseActivity;
import com.syvovio.activity.widget.ConfirmDialog;
import com.syvovio.map.baidu.CityLocationCallback;
import com.syvovio.map.baidu.OfflineMapManager;
import com.syvovio.mhome.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The activity is its own listener for search text changes, clicks, list scrolling and taps on
 * downloading rows, so each callback below checks view IDs or flags to tell its sources apart.
 */
public class BaiduOfflineMapActivity extends BaseActivity implements
		TextWatcher, View.OnClickListener, AbsListView.OnScrollListener,
		AdapterView.OnItemClickListener {

	/**
	 * True only while the downloaded-cities tab is shown; onItemClick ignores taps on downloading
	 * rows unless it is set.
	 */
	boolean selectionMode = false;
	boolean searching = false;
	/**
	 * Last scroll position reported by whichever of the three scroll-listened lists moved most
	 * recently.
	 */
	int visibleItemCount = 0;
	int firstVisibleItem = 0;

	/**
	 * Backs the downloading list, so onDownloadUpdate's message index refers to a position in this
	 * list.
	 */
	ArrayList<MKOLUpdateElement> downloadElements = new ArrayList<MKOLUpdateElement>();

	ListView downloadingListView;

	NationalCitiesListView nationalCitiesListView;
	private HotCitiesListView hotCitiesListView;
	private ListView searchListView;

	DownloadingAdapter downloadingAdapter;
	CityRecordAdapter hotCitiesAdapter;
	CityListAdapter cityListAdapter;
	CityRecordAdapter searchAdapter;

	/**
	 * Group headers for the national list; cityCategories maps each group key to its child cities,
	 * and both are rebuilt by loadCityList.
	 */
	private ArrayList<MKOLSearchRecord> cityList = new ArrayList<MKOLSearchRecord>();
	private Map<Object, ArrayList<MKOLSearchRecord>> cityCategories = new HashMap<Object, ArrayList<MKOLSearchRecord>>();
	private ArrayList<MKOLSearchRecord> searchResults;

	ImageView clearButton;
	/**
	 * Hot-city records shown by hotCitiesAdapter, refilled by refreshSearchList when the search
	 * text is cleared.
	 */
	private ArrayList<MKOLSearchRecord> allRecords = new ArrayList<MKOLSearchRecord>();
	private MKOLSearchRecord selectedCity;
	/**
	 * Assigned in initAdapters; onPause and onDestroy dereference it, so they rely on onCreate
	 * having completed.
	 */
	private LocationCallback locationCallback;

	private ImageView backButton;
	private Button allCityButton;
	private Button downCityButton;
	private Button stopAllButton;
	private Button startAllButton;
	OfflineMapManager offlineMapManager;
	/**
	 * Managers replaced by recreate(); they are held here so onDestroy can destroy each one, not
	 * just the current manager.
	 */
	private ArrayList<OfflineMapManager> replacedManagers = new ArrayList<OfflineMapManager>();
	private EditText searchInput;

	private RelativeLayout cancelAllLayout;
	private LinearLayout downloadLayout;
	private LinearLayout searchLayout;
	private ScrollView scrollCity;

	private TextView stateText;

	private ImageView downButton;
	private TextView cityNameText;
	private TextView citySizeText;
	private TextView downOkText;
	private TextView statusText;
	private View selectedView;
	/**
	 * Resolves the device location to an offline-map city and fills the current-city row.
	 */
	private class LocationCallback extends CityLocationCallback {
		public LocationCallback(Context c) {
			super(c);
		}

		@Override
		protected void onLocationResult(AMapLocation location) {
			// A null location leaves locating running; any non-null result stops it, whether or
			// not a city matched.
			if (location != null) {
				String city = location.getCity();
				if (city != null && !city.equals("")) {
					ArrayList<MKOLSearchRecord> records = null;
					// initAdapters starts locating before it assigns the manager, so an early
					// result finds it null, gets no records and stops locating.
					if (offlineMapManager != null)
						records = offlineMapManager.searchCity(city);
					// The first search hit is taken as the current city; for example, searching
					// one city name that returns three records uses records.get(0).
					if (records != null && records.size() >= 1) {
						selectedCity = records.get(0);
						downButton.setVisibility(View.VISIBLE);
						cityNameText.setText(selectedCity.cityName);
						citySizeText
								.setText(offlineMapManager.formatDataSize(selectedCity.size));
						updateCityStatus();
						stopLocation();
					} else {
						stopLocation();
					}
				} else {
					stopLocation();
				}
			}
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.baidu_offline_map_activity);
		initViews();
		initAdapters();
	}

	@Override
	protected void onPause() {
		// Only packages that are actively downloading are paused; waiting or suspended ones are
		// left as they are.
		for (MKOLUpdateElement e : downloadElements) {
			if (e != null && e.status == MKOLUpdateElement.DOWNLOADING) {
				offlineMapManager.pause(e.cityID);
			}
		}
		// updateCityStatus and the adapter refresh run after the pauses so that the paused state
		// is what is shown.
		locationCallback.stopLocation();
		updateCityStatus();
		downloadingAdapter.notifyDataSetChanged();
		super.onPause();
	}
	
	/**
	 * Only the first flag is stored, and it controls whether row taps in the downloading list open
	 * details.
	 */
	private void setSelectionMode(boolean selectionMode, boolean isDownloadMode) {
		this.selectionMode = selectionMode;
	}

	private void initViews() {
		searchInput = (EditText) this
				.findViewById(R.id.activity_baidu_offlinemap_input_search);
		searchInput.addTextChangedListener(this);
		searchInput.setOnFocusChangeListener(new SearchFocusListener(this));

		clearButton = (ImageView) findViewById(R.id.clear);
		clearButton.setOnClickListener(this);

		allCityButton = (Button) findViewById(R.id.btn_all_city);
		allCityButton.setOnClickListener(this);

		downCityButton = (Button) findViewById(R.id.btn_down_city);
		downCityButton.setOnClickListener(this);

		backButton = (ImageView) findViewById(R.id.activity_baidu_offlinemap_back);
		backButton.setOnClickListener(this);

		nationalCitiesListView = (NationalCitiesListView) findViewById(R.id.activity_baidu_offlinemap_citylist);
		nationalCitiesListView.setGroupIndicator(null);
		nationalCitiesListView.setOnScrollListener(this);

		hotCitiesListView = (HotCitiesListView) findViewById(R.id.id_hotcities_lv);
		hotCitiesListView.setOnScrollListener(this);

		downloadingListView = (ListView) findViewById(R.id.downloading_city);
		downloadingListView.setOnScrollListener(this);
		downloadingListView.setOnItemClickListener(this);

		stopAllButton = (Button) findViewById(R.id.stop_all);
		stopAllButton.setOnClickListener(this);

		startAllButton = (Button) findViewById(R.id.start_all);
		startAllButton.setOnClickListener(this);

		stateText = (TextView) findViewById(R.id.baidu_offline_map_activity_state);

		downButton = (ImageView) findViewById(R.id.btn_down);
		downButton.setOnClickListener(this);
		cityNameText = (TextView) findViewById(R.id.city_name);
		citySizeText = (TextView) findViewById(R.id.city_size);

		downOkText = (TextView) findViewById(R.id.city_down_ok);
		statusText = (TextView) findViewById(R.id.current_city_status);

		downloadLayout = (LinearLayout) findViewById(R.id.layout_doanload);
		searchLayout = (LinearLayout) findViewById(R.id.layout_search);
		searchLayout.setOnClickListener(this);
		scrollCity = (ScrollView) findViewById(R.id.scroll_city);

		searchListView = (ListView) findViewById(R.id.list_search);

		cancelAllLayout = (RelativeLayout) findViewById(R.id.layout_all_cancel);
	}

	/**
	 * The order matters: the manager must exist before the adapters that take it, and the adapters
	 * must exist before the refresh calls that notify them.
	 */
	private void initAdapters() {
		locationCallback = new LocationCallback(this);
		locationCallback.startLocation();

		offlineMapManager = new OfflineDownloadListener();

		downloadingAdapter = new DownloadingAdapter(this, downloadElements,
				offlineMapManager, this);
		downloadingListView.setAdapter(downloadingAdapter);

		hotCitiesAdapter = new CityRecordAdapter(allRecords, this,
				offlineMapManager);

		hotCitiesListView.setAdapter(hotCitiesAdapter);

		cityListAdapter = new CityListAdapter(cityList, this, cityCategories,
				offlineMapManager);

		// The hot-city and national adapters are linked to each other so that each can refresh the
		// other's rows.
		hotCitiesAdapter.setCityListAdapter(cityListAdapter);
		cityListAdapter.setCityRecordAdapter(hotCitiesAdapter);

		nationalCitiesListView.setAdapter(cityListAdapter);
		nationalCitiesListView.setOnGroupExpandListener(new GroupExpandListener(
				this));

		// Fills downloadElements and updateElementMap, then the national groups, then the hot
		// cities, in that order.
		refreshDownloadList();
		loadCityList();
		refreshSearchList();
	}


	@Override
	protected void onDestroy() {
		locationCallback.stopLocation();
		// The managers are destroyed after location stops; super.onDestroy runs last.
		for (OfflineMapManager m : replacedManagers) {
			m.destroy();
		}
		offlineMapManager.destroy();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {		
		case KeyEvent.KEYCODE_BACK:
			// While a search is shown, Back clears the text instead of leaving; onTextChanged then
			// restores the city lists.
			if (searching) {
				searchInput.setText("");
				searching = false;
			} else
				finish();
			return true;
		}
		// Only the back key is consumed; other keys reach the default handling.
		return super.onKeyDown(keyCode, event);
	}

	// 加载城市列表
	private void loadCityList() {
		// Records that have childCities become groups; records without them are gathered in
		// provinces and sorted further below.
		ArrayList<MKOLSearchRecord> records = this.offlineMapManager
				.getOfflineCityList();
		ArrayList<MKOLSearchRecord> ports = new ArrayList<MKOLSearchRecord>();
		ArrayList<MKOLSearchRecord> outline = new ArrayList<MKOLSearchRecord>();
		ArrayList<MKOLSearchRecord> provinces = new ArrayList<MKOLSearchRecord>();
		// A null list from the manager leaves the previous groups untouched instead of clearing
		// them.
		if (records != null) {
			cityList.clear();
			cityCategories.clear();

			for (MKOLSearchRecord r : records) {
				ArrayList<MKOLSearchRecord> cities = new ArrayList<MKOLSearchRecord>();
				if (r.childCities != null) {
					for (MKOLSearchRecord c : r.childCities)
						cities.add(c);
					cityList.add(r);
					// Real groups are keyed by cityID minus 2, while the three header records
					// inserted at positions 0 to 2 use keys 0, 1 and 2.
					cityCategories.put(r.cityID - 2, cities);
				} else {
					provinces.add(r);
				}
			}
			// 全国概略、直辖市、特别行政区
			MKOLSearchRecord record = new MKOLSearchRecord();
			record.cityName = new String("全国概略地图");
			cityList.add(0, record);
			record = new MKOLSearchRecord();
			record.cityName = new String("直辖市");
			cityList.add(1, record);
			record = new MKOLSearchRecord();
			record.cityName = new String("特别行政区");
			cityList.add(2, record);

			// Childless records go to the ports group when the name contains either of the two
			// matched city names, or to the outline group when it contains the outline marker;
			// provinces itself keeps every record.
			for (MKOLSearchRecord r : provinces) {
				if (r.cityName.contains("香港") || r.cityName.contains("澳门")) {
					ports.add(r);
				} else if (r.cityName.contains("概略")) {
					outline.add(r);
				}
			}
			// Indices are removed from highest to lowest so that each removal does not shift the
			// ones still to come; a shorter list throws, and the catch leaves whatever was removed
			// so far.
			try {
				provinces.remove(6);
				provinces.remove(5);
				provinces.remove(0);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// These keys match the positions of the three inserted headers, so group 0 shows
			// outline, 1 shows provinces and 2 shows ports.
			cityCategories.put(0, outline);
			cityCategories.put(1, provinces);
			cityCategories.put(2, ports);
			cityListAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Rebuilds both download collections from the manager; any package below 100 percent also goes
	 * into updateElementMap keyed by city ID.
	 */
	public void refreshDownloadList() {
		this.downloadElements.clear();
		// updateElementMap is a field declared further down, but field initializers run before
		// onCreate, so it is never null here.
		this.updateElementMap.clear();
		ArrayList<MKOLUpdateElement> elements = this.offlineMapManager.getAllUpdateInfo();
		if (elements != null) {
			for (MKOLUpdateElement e : elements) {
				this.downloadElements.add(e);
				// A ratio of exactly 100 counts as finished and stays out of the start-all and
				// stop-all set.
				if (e.ratio < 100) {
					this.updateElementMap.put(e.cityID, e);
				}
			}
			this.downloadingAdapter.notifyDataSetChanged();
		}
	}

	private void refreshSearchList() {
		this.allRecords.clear();
		ArrayList<MKOLSearchRecord> hotCities = this.offlineMapManager
				.getHotCityList();
		for (MKOLSearchRecord r : hotCities) {
			this.allRecords.add(r);
		}
		this.hotCitiesAdapter.notifyDataSetChanged();
	}

	/**
	 * Chooses an action from the selected city's package state: no package starts one; an outdated
	 * one is removed and restarted on a fresh manager; downloading pauses; suspended or waiting
	 * resumes.
	 */
	private void onDownloadButtonClick() {
		if (selectedCity != null) {
			MKOLUpdateElement element = this.offlineMapManager
					.getUpdateInfo(this.selectedCity.cityID);
			if (element == null) {
				if (this.offlineMapManager.start(this.selectedCity.cityID)) {
					this.statusText.setVisibility(View.VISIBLE);
					this.statusText.setText("正在下载");
					element = this.offlineMapManager
							.getUpdateInfo(this.selectedCity.cityID);
					// If start reported success but no package info appears, the city is removed
					// so no half-registered entry is left.
					if (element == null) {
						this.offlineMapManager.remove(this.selectedCity.cityID);
					} else {
						this.downloadElements.add(element);
					}
				} else {
					this.statusText.setVisibility(View.VISIBLE);
					this.statusText.setText("更新失败，请重试");
				}
			} else {
				// An update requires the old package to be removed first; the manager is then
				// replaced before the new download starts.
				if (element.update) {
					this.offlineMapManager.remove(this.selectedCity.cityID);
					this.offlineMapManager = ((OfflineDownloadListener) this.offlineMapManager)
							.recreate();
					if (this.offlineMapManager
							.start(this.selectedCity.cityID)) {
						this.statusText.setVisibility(View.VISIBLE);
						this.statusText.setText("正在下载");
					} else {
						this.statusText.setVisibility(View.VISIBLE);
						this.statusText.setText("更新失败，请重试");
					}
				} else {
					// Any status other than downloading, suspended or waiting changes nothing
					// here, but the status row is still refreshed below.
					if (element.status == MKOLUpdateElement.DOWNLOADING) {
						if (this.offlineMapManager
								.pause(this.selectedCity.cityID)) {
							this.statusText.setVisibility(View.VISIBLE);
							this.statusText.setText("已暂停");
						}
					} else if (element.status == MKOLUpdateElement.SUSPENDED) {
						if (this.offlineMapManager
								.start(this.selectedCity.cityID)) {
							this.statusText.setVisibility(View.VISIBLE);
							this.statusText.setText("正在下载");
						} else {
							// A resume that fails falls back to remove, recreate and start, the
							// same sequence used for updates.
							this.offlineMapManager
									.remove(this.selectedCity.cityID);
							this.offlineMapManager = ((OfflineDownloadListener) this.offlineMapManager)
									.recreate();
							if (this.offlineMapManager
									.start(this.selectedCity.cityID)) {
								this.statusText.setVisibility(View.VISIBLE);
								this.statusText.setText("正在下载");
							} else {
								this.statusText.setVisibility(View.VISIBLE);
								this.statusText.setText("下载失败，请重试");
							}
						}
					} else if (element.status == MKOLUpdateElement.WAITING) {
						// If a waiting package cannot be started, the label keeps showing that it
						// is waiting rather than showing failure.
						if (this.offlineMapManager
								.start(this.selectedCity.cityID)) {
							this.statusText.setVisibility(View.VISIBLE);
							this.statusText.setText("正在下载");
						} else {
							this.statusText.setVisibility(View.VISIBLE);
							this.statusText.setText("等待中");
						}

					}
				}
			}
			// Runs after every branch so that the button image and labels reflect whatever state
			// the manager now reports.
			updateCityStatus();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_down:
			onDownloadButtonClick();
			break;
		case R.id.activity_baidu_offlinemap_back:
			finish();
			break;
		case R.id.btn_all_city:
			setSelectionMode(false, true);
			switchTab(false);
			break;
		case R.id.btn_down_city:
			setSelectionMode(true, false);
			switchTab(true);
			break;
		// The bar is set to downloading right away whatever startAllDownloads returns;
		// updateBottomBar later derives the state from the real statuses.
		case R.id.start_all:
			startAllDownloads();
			stateText.setText("正在下载...");
			setStopStartEnabled(true, false);
			downloadingAdapter.notifyDataSetChanged();
			break;
		case R.id.stop_all:
			pauseAllDownloads();
			stateText.setText("下载暂停...");
			setStopStartEnabled(false, true);
			downloadingAdapter.notifyDataSetChanged();
			break;
		// Clearing the text also fires onTextChanged, which reloads the hot and national lists
		// before these views are toggled.
		case R.id.clear:
			searchInput.setText("");
			searchListView.setVisibility(View.GONE);
			scrollCity.setVisibility(View.VISIBLE);
			break;
		}
	}

	/**
	 * A disabled button is only made unclickable and greyed; its click listener stays attached.
	 */
	private void setStopStartEnabled(boolean stopEnabled, boolean startEnabled) {
		if (stopEnabled) {
			this.stopAllButton.setClickable(true);
			this.stopAllButton.setTextColor(getResources().getColor(
					R.color.dimgray));
		} else {
			this.stopAllButton.setClickable(false);
			this.stopAllButton.setTextColor(getResources().getColor(
					R.color.txt_gray));
		}
		if (startEnabled) {
			this.startAllButton.setClickable(true);
			this.startAllButton.setTextColor(getResources().getColor(
					R.color.dimgray));
		} else {
			this.startAllButton.setClickable(false);
			this.startAllButton.setTextColor(getResources().getColor(
					R.color.txt_gray));
		}
	}

	/**
	 * The download tab hides the city browser and search bar; the all-cities tab shows the search
	 * results or the city browser depending on searching.
	 */
	private void switchTab(boolean isDownloadTab) {
		if (isDownloadTab) {
			this.scrollCity.setVisibility(View.GONE);
			this.downloadLayout.setVisibility(View.VISIBLE);
			searchLayout.setVisibility(View.GONE);

			this.downCityButton
					.setBackgroundResource(com.baidu.navisdk.R.drawable.nsdk_drawable_rg_bg_space_search_catalog_prj_night);
			this.downCityButton.setTextColor(getResources().getColor(
					R.color.create_red));
			this.allCityButton
					.setBackgroundResource(com.baidu.navisdk.R.drawable.nsdk_drawable_rg_bg_zoomin_prj_left_normal_night);
			this.allCityButton.setTextColor(getResources().getColor(
					R.color.white));

			// The download list must be refreshed before updateBottomBar, which counts the entries
			// of updateElementMap that this refill rebuilds.
			this.refreshDownloadList();
			this.updateBottomBar();
		} else {
			this.downloadLayout.setVisibility(View.GONE);
			this.allCityButton
					.setBackgroundResource(com.baidu.navisdk.R.drawable.nsdk_drawable_rg_bg_space_search_catalog_prj);
			this.allCityButton.setTextColor(getResources().getColor(
					R.color.create_red));
			this.downCityButton
					.setBackgroundResource(com.baidu.navisdk.R.drawable.nsdk_drawable_rg_bg_zoomin_prj_left_normal_night);
			this.downCityButton.setTextColor(getResources().getColor(
					R.color.white));

			// Keeps an active search visible when returning to the all-cities tab instead of
			// resetting it.
			if (searching) {
				searchListView.setVisibility(View.VISIBLE);
				searchLayout.setVisibility(View.VISIBLE);
				scrollCity.setVisibility(View.GONE);
			} else {
				scrollCity.setVisibility(View.VISIBLE);
				searchListView.setVisibility(View.GONE);
				searchLayout.setVisibility(View.VISIBLE);
				updateCityStatus();
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		// arg1 is the tapped row and arg2 its position in downloadElements.
		if (selectionMode)
			onDownloadItemClick(arg1, arg2);
	}

	/**
	 * The row tapped last in the downloading list; its element and index are kept for the delete
	 * dialog's listener.
	 */
	MKOLUpdateElement selectedElement = new MKOLUpdateElement();
	int selectedIndex;
	ConfirmDialog confirmDialog = null;

	/**
	 * Created once per activity and passed to every delete dialog.
	 */
	private ConfirmDialog.DeleteListener deleteListener = new DeleteConfirmListener(
			this);

	// Receives download progress messages posted by OfflineDownloadListener
	private Handler uiHandler = new DownloadProgressHandler(this);

	/**
	 * Unfinished packages that do not need an update are paused and a delete confirmation is
	 * shown; finished or outdated ones only toggle their detail panel.
	 */
	private void onDownloadItemClick(View v, int index) {
		// Collapses the previously expanded row when a different row is tapped, so at most one
		// detail panel stays open.
		if (selectedView != null && !selectedView.equals(v)) {
			selectedView.findViewById(R.id.map_detail_layout).setVisibility(
					View.GONE);
			((ImageView) selectedView.findViewById(R.id.expandable))
					.setImageDrawable(getResources().getDrawable(
							R.drawable.menu_arrow_bottom));
		}
		selectedView = v;
		selectedElement = this.downloadElements.get(index);
		selectedIndex = index;
		LinearLayout mapLocation = (LinearLayout) v
				.findViewById(R.id.map_detail_layout);
		ImageView expandIcon = (ImageView) v.findViewById(R.id.expandable);
		// Example: a ratio of 60 without an update pauses the download and asks to delete, while a
		// ratio of 100 just expands or collapses the row.
		if (selectedElement.ratio != 100) {
			if (selectedElement.update) {
				if (mapLocation.getVisibility() == View.GONE) {
					mapLocation.setVisibility(View.VISIBLE);
					expandIcon.setImageDrawable(getResources().getDrawable(
							R.drawable.menu_arrow_top));

				} else {
					mapLocation.setVisibility(View.GONE);
					expandIcon.setImageDrawable(getResources().getDrawable(
							R.drawable.menu_arrow_bottom));
				}
			} else {
				this.offlineMapManager.pause(selectedElement.cityID);
				this.downloadingAdapter.notifyDataSetChanged();
				String message = this.getResources().getString(
						R.string.delete_map);
				this.confirmDialog = new ConfirmDialog(this, message,
						Color.RED, this.deleteListener);
				this.confirmDialog.show();
			}
		} else {
			if (mapLocation.getVisibility() == View.GONE) {
				mapLocation.setVisibility(View.VISIBLE);
				expandIcon.setImageDrawable(getResources().getDrawable(
						R.drawable.menu_arrow_top));
			} else {
				mapLocation.setVisibility(View.GONE);
				expandIcon.setImageDrawable(getResources().getDrawable(
						R.drawable.menu_arrow_bottom));
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Stored for each scroll event; the same fields are shared by the national, hot-city and
		// downloading lists.
		this.firstVisibleItem = firstVisibleItem;
		this.visibleItemCount = visibleItemCount;
		Log.e("ListView Scroller", String.valueOf(this.firstVisibleItem));
	}

	/**
	 * Replaces the search adapter with a new one built from the manager's search results for the
	 * current text.
	 */
	private void performSearch() {
		if (searchInput.getText() != null) {
			this.setSelectionMode(false, false);
			this.searchListView.setVisibility(View.VISIBLE);
			this.scrollCity.setVisibility(View.GONE);
			this.downloadLayout.setVisibility(View.GONE);
			this.searchResults = this.offlineMapManager
					.searchCity(searchInput.getText().toString());
			// The new adapter is linked to the national adapter so that changes made from results
			// can refresh the city groups.
			searchAdapter = new CityRecordAdapter(searchResults, this,
					offlineMapManager);
			searchAdapter.setCityListAdapter(cityListAdapter);
			this.searchListView.setAdapter(searchAdapter);
		}
	}

	@Override
	public void afterTextChanged(Editable arg0) {
		// The searching flag follows whether the text is non-empty; onTextChanged sets it the same
		// way before this runs.
		if (searchInput.getText() != null
				&& !searchInput.getText().toString().equals("")) {
			this.searching = true;
		} else
			this.searching = false;
	}

	@Override
	public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
			int arg3) {
	}

	@Override
	public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
		// Every keystroke with non-empty text runs a fresh search; empty text reloads the lists
		// and shows the browser again.
		if (searchInput.getText() != null
				&& !searchInput.getText().toString().equals("")) {
			this.searchListView.setVisibility(View.VISIBLE);
			this.scrollCity.setVisibility(View.GONE);
			this.downloadLayout.setVisibility(View.GONE);
			this.searching = true;
			performSearch();
		} else {
			refreshSearchList();
			loadCityList();
			this.searchListView.setVisibility(View.GONE);
			this.scrollCity.setVisibility(View.VISIBLE);
			this.downloadLayout.setVisibility(View.GONE);
			this.searching = false;
		}
	}

	/**
	 * Sets the current-city row from the manager's record for the selected city; it does nothing
	 * until location has picked a city.
	 */
	public void updateCityStatus() {
		if (selectedCity != null) {
			MKOLUpdateElement element = offlineMapManager
					.getUpdateInfo(this.selectedCity.cityID);
			if (element != null) {
				// Checks run in order: an available update wins, then finished (ratio 100 or
				// status 4), downloading, suspended or any status above 4, then waiting.
				if (element.update) {
					this.statusText.setVisibility(View.VISIBLE);
					this.statusText.setText("可更新");
					this.downButton.setVisibility(View.VISIBLE);
					this.downButton
							.setBackgroundResource(R.drawable.more_download);
				} else if (element.ratio == 100 || element.status == 4) {
					this.statusText.setVisibility(View.GONE);
					this.downOkText.setVisibility(View.VISIBLE);
					this.downButton.setVisibility(View.GONE);
					this.downOkText.setText(this.getApplicationContext().getResources().getString(R.string.btn_down_city));
				} else if (element.status == MKOLUpdateElement.DOWNLOADING) {
					this.statusText.setVisibility(View.VISIBLE);
					this.statusText.setText("正在下载");
					this.downButton.setVisibility(View.VISIBLE);
					this.downButton.setBackgroundResource(R.drawable.start);
				} else if (element.status == MKOLUpdateElement.SUSPENDED
						|| element.status > 4) {
					this.statusText.setVisibility(View.VISIBLE);
					this.statusText.setText("已暂停");
					this.downButton.setVisibility(View.VISIBLE);
					this.downButton.setBackgroundResource(R.drawable.stop);
				} else if (element.status == MKOLUpdateElement.WAITING) {
					this.statusText.setVisibility(View.VISIBLE);
					this.statusText.setText("等待中");
					this.downButton.setVisibility(View.VISIBLE);
					this.downButton.setBackgroundResource(R.drawable.start);
				}
			} else {
				// With no package for the city, only the download button shows, offering a first
				// download.
				this.statusText.setVisibility(View.GONE);
				this.downOkText.setVisibility(View.GONE);
				this.downButton.setVisibility(View.VISIBLE);
				this.downButton
						.setBackgroundResource(R.drawable.more_download);
			}
			// City lists are refreshed too, since their rows show the same per-city download
			// state.
			cityListAdapter.notifyDataSetChanged();
			hotCitiesAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Manager subclass that relays download progress to the activity; the new-offline and version
	 * callbacks only log.
	 */
	public class OfflineDownloadListener extends OfflineMapManager {
		@Override
		protected void onNewOffline(MKOLUpdateElement e, int state) {
			Log.d("Offline", String.format("add offlinemap num:%d", state));
		}

		@Override
		protected void onVersionUpdate(MKOLUpdateElement e, int state) {
			Log.d("Offline", String.format("add offlinemap num:%d", state));
		}

		/**
		 * Finds the row whose cityID matches, then posts its index as what and the ratio as arg1
		 * to uiHandler.
		 */
		@Override
		protected void onDownloadUpdate(MKOLUpdateElement e, int state) {
			Log.i("Downloading", String.valueOf(e.ratio));
			int index = -1;
			for (int i = 0; i < BaiduOfflineMapActivity.this.downloadElements
					.size(); i++) {
				if (BaiduOfflineMapActivity.this.downloadElements.get(i).cityID == e.cityID) {
					index = i;
					break;
				}
			}
			// Progress for a city not in downloadElements is dropped, for example one started
			// before refreshDownloadList last ran.
			if (index != -1) {
				Message msg = Message.obtain();
				msg.what = index;
				msg.arg1 = e.ratio;
				BaiduOfflineMapActivity.this.uiHandler.sendMessage(msg);
			}
		}

		/**
		 * Registers this manager for destruction in onDestroy and returns a new one; callers must
		 * store the result as offlineMapManager.
		 */
		public OfflineDownloadListener recreate() {
			replacedManagers.add(this);
			return new OfflineDownloadListener();
		}
	}

	public ArrayList<MKOLUpdateElement> getDownloadElements() {
		return this.downloadElements;
	}

	public boolean isSearching() {
		return this.searching;
	}

	public ArrayList<MKOLSearchRecord> getSearchResults() {
		return this.searchResults;
	}

	/**
	 * Unfinished packages keyed by city ID; SparseArrayCompat keeps one entry per key, so a
	 * repeated ID replaces the earlier one.
	 */
	SparseArrayCompat<MKOLUpdateElement> updateElementMap = new SparseArrayCompat<MKOLUpdateElement>();

	/**
	 * Returns true when the city was already present and false when it was just added; a null
	 * element adds nothing and returns false.
	 */
	public boolean addUpdateElement(MKOLUpdateElement e) {
		boolean found = false;
		if (e != null) {
			found = (this.updateElementMap.indexOfKey(e.cityID) >= 0);
			if (!found) {
				this.updateElementMap.put(e.cityID, e);
			}
		}
		return found;
	}

	/**
	 * Returns how many starts succeeded; outdated packages are removed first and, only when the
	 * removal succeeds, the manager is replaced before the restart.
	 */
	private int startAllDownloads() {
		int n = 0;
		int count = this.updateElementMap.size();
		for (int i = 0; i < count; i++) {
			MKOLUpdateElement element = this.updateElementMap.valueAt(i);
			if (element.update) {
				if (offlineMapManager
						.remove(element.cityID)) {
					offlineMapManager = ((OfflineDownloadListener) offlineMapManager)
							.recreate();
				}
				if (offlineMapManager.start(element.cityID)) {
					n++;
				}
			} else {
				if (offlineMapManager.start(element.cityID)) {
					n++;
				}
			}
		}
		return n;
	}

	/**
	 * Pauses every unfinished package and counts the pauses that succeeded.
	 */
	private int pauseAllDownloads() {
		int n = 0;
		int count = this.updateElementMap.size();
		for (int i = 0; i < count; i++) {
			MKOLUpdateElement element = this.updateElementMap.valueAt(i);
			if (offlineMapManager.pause(element.cityID)) {
				n++;
			}
		}
		return n;
	}

	/**
	 * Shows the bar only while unfinished packages exist; buttons follow how many are waiting or
	 * downloading.
	 */
	public void updateBottomBar() {
		if (this.updateElementMap.size() > 0) {
			this.cancelAllLayout.setVisibility(View.VISIBLE);
			int downloadingCount = 0;
			int count = this.updateElementMap.size();
			for (int i = 0; i < count; i++) {
				MKOLUpdateElement element = this.updateElementMap.valueAt(i);
				if (element.status == MKOLUpdateElement.WAITING
						|| element.status == MKOLUpdateElement.DOWNLOADING) {
					downloadingCount++;
				}
			}
			// Example with 3 entries: 0 active enables only start-all, 1 or 2 active enable both
			// buttons, and 3 active enable only stop-all.
			if (downloadingCount == 0) {
				setStopStartEnabled(false, true);
				this.stateText.setText("下载暂停...");
			} else if (downloadingCount > 0 && downloadingCount < count) {
				setStopStartEnabled(true, true);
				this.stateText.setText("正在下载...");
			} else if (downloadingCount == count) {
				setStopStartEnabled(true, false);
				this.stateText.setText("正在下载...");
			}
		} else
			this.cancelAllLayout.setVisibility(View.GONE);
	}
}
