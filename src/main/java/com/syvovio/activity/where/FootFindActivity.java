/*
 * Shows one day of a user's location history, either as a timeline list or as a polyline with
 * markers on an AMap 2D map, under a one-week calendar strip for picking the day. The date text in
 * the title bar holds the chosen day: the calendar, the date dialog and the swipe handler write
 * it, and requestTrail parses it into a one-day window. Users whose chat ID starts with 'F' are
 * served by the function-phone API and everyone else by the location API. Both async callbacks
 * post message codes to a single Handler, which refills the shared trailItems list and then
 * refreshes the list adapter or redraws the map, depending on viewMode. The calendar state (year,
 * month, weekIndex, maxWeek, selectedDay) is shared by applyDate, normalizeWeek, addPage and
 * onFling, and each of them updates it in place.
 */
package com.syvovio.activity.where;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import cn.syvovio.chcare.core.webapi.async.ApiRequest;
import cn.syvovio.chcare.core.webapi.async.ApiServerProvider;
import cn.syvovio.chcare.core.webapi.async.FPhoneApi;
import cn.syvovio.chcare.core.webapi.async.LocationApi;
import cn.syvovio.chcare.core.webapi.bean.Location;
import cn.syvovio.chcare.core.webapi.bean.ResponseBean;
import cn.syvovio.chcare.core.webapi.bean.User;
import cn.syvovio.chcare.core.webapi.family.ResponseHandler;
import cn.syvovio.chcare.core.webapi.fphone.bean.FuncHistPosView;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.BitmapDescriptor;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.maps2d.model.PolylineOptions;
import com.syvovio.activity.DataLoadingActivity;
import com.syvovio.activity.adapter.CalendarAdapter;
import com.syvovio.activity.adapter.TimelineAdapter;
import com.syvovio.activity.util.BitmapUtils;
import com.syvovio.activity.util.CalendarHelper;
import com.syvovio.activity.util.DateUtils2;
import com.syvovio.activity.util.ToastUtil;
import com.syvovio.activity.widget.other.datepicker.DatePickerDialog2;
import com.syvovio.common.Logger;
import com.syvovio.inject.ViewInject;
import com.syvovio.mhome.R;
import com.syvovio.mvc.event.EventArgs;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves as the gesture listener for week swipes, the click listener for the title buttons, and
 * the info-window adapter and click listener for map markers.
 */
public class FootFindActivity extends DataLoadingActivity implements GestureDetector.OnGestureListener, View.OnClickListener, AMap.InfoWindowAdapter, AMap.OnInfoWindowClickListener {
	
	/**
	 * Used only by requestFuncHistory, which runs for chat IDs starting with 'F'; locationService
	 * below serves all other users.
	 */
	private FPhoneApi 		funcPhoneService = (FPhoneApi)ApiServerProvider.ApiClientFactory.
				getInstance().getServer(ApiServerProvider.ServerType.CHCARE_FUNCPHONE_SERVER);
	private LocationApi 	locationService = (LocationApi) ApiServerProvider.ApiClientFactory.getInstance()
				.getServer(ApiServerProvider.ServerType.CHCARE_LOCATION_SERVER);
	
	@ViewInject(id = R.id.top)
	private View      mDatePickerView;
	/**
	 * Text in the form "yyyy.MM.dd"; requestTrail and the calendar dialog parse it back, so
	 * changing this format also changes what they read.
	 */
	@ViewInject(id = R.id.titleCalendar)
	private TextView  mTitleCalendar;
	@ViewInject(id=R.id.titleName)
	private TextView  viewTitle;
	@ViewInject(id=R.id.titleReturn)
	private ImageView mTitleReturn;
	@ViewInject(id = R.id.titleSwitch)
	private ImageButton mTitleSwitch;


	@ViewInject(id = R.id.userimage)
	private ImageView mheadimage;
	@ViewInject(id = R.id.username)
	private TextView mTextUser;
	@ViewInject(id = R.id.userlocation)
	private TextView mTextLocation;

	/**
	 * int viewMode: 0 for map, 1 for list
	 */
	private int viewMode = 1;
	/**
	 * Set by onDataChanged and then read without a null check by onDataUpdate, loadHeadImage and
	 * requestTrail.
	 */
	private User user;
	
	
	/**
	 * Today's date, with a 1-based month, captured by the constructor's applyDate(..., true);
	 * onFling, updateRightArrow and setHistoryDate treat it as the latest day that may be shown.
	 */
	private int minYear = 0;
	private int minMonth = 0;
	private int minDay = 0;
	/**
	 * The same list instance is handed to TimelineAdapter, so the handler's clear/addAll is what
	 * the list shows; drawTrail reads each item's "point" and "time" entries.
	 */
	private List<Map<String, Object>> trailItems = new ArrayList<Map<String, Object>>();
	
	/**
	 * Window of the last trail request, start inclusive and end one day later; reloadDate rebuilds
	 * the calendar from startDate.
	 */
	private Date startDate;
	private Date endDate;
	
	private String dateText = "";
	private int monthWeeks = 0;
	
	@Override
	protected void onInit(Bundle savedInstanceState) {
		super.onInit(savedInstanceState);
		
		// 获得设备中的屏幕分辨率
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		display.getMetrics(displayMetrics);
		
		mapView = (MapView) findViewById(R.id.footfind_map_view);
		// The AMap MapView needs the activity lifecycle forwarded to it; onPause, onResume and
		// onDestroy below forward the rest.
		mapView.onCreate(savedInstanceState);
		
		timeLine = (MyTrailTimeLine)findViewById(R.id.footfind_listview);
		
		// This must precede requestTrail: setTitleToToday supplies the day that requestTrail
		// parses, and the handler needs trailAdapter. user must already be set by onDataChanged.
		initTimeLine();
		
		requestTrail(10800);
		
		initMap();
		// viewMode starts at 1 (list), so the map stays hidden until toggleMode or a location
		// click shows it.
		mapView.setVisibility(View.GONE);
		
		mTitleSwitch.setOnClickListener(this);
		mTitleReturn.setOnClickListener(this);
		mTitleCalendar.setOnClickListener(this);
		
		// imageLoader and displayOptions must be set before loadHeadImage, which uses both.
		imageLoader = ImageLoader.getInstance();
		displayOptions = BitmapUtils.buildDisplayOptions(-1, true);
		loadHeadImage();
	}
	
	@Override
	public void onDataChanged(EventArgs args) {
		super.onDataChanged(args);
		// The event payload is cast directly to User; this is the only place user is assigned.
		user = (User) args.getData();
	}
	
	@Override
	public void onDataUpdate(EventArgs args) {
		super.onDataUpdate(args);
		String nickName = user.getNickName();
		Location myUserLocation = user.getMyLocationAddr();
		String address = myUserLocation==null? "":myUserLocation.getAddr();
		
		//功能手机ID不发起位置请求
		if(isFuncPhoneId(user.getChatID())){
			mTextUser.setText(nickName);
			mTextLocation.setText("");
			return;
		}
		
		// For other users, empty or null values leave the current header text untouched instead of
		// blanking it.
		if(nickName!=null && !nickName.equals(""))
			mTextUser.setText(nickName);
		if(address!=null && !address.equals(""))
			mTextLocation.setText(address);
		viewTitle.setText("足迹");
		
	}
	
	DisplayMetrics displayMetrics = new DisplayMetrics();
	
    /**
     * Created in setupCalendarView; each week grid's touch listener feeds it, so a horizontal
     * fling reaches onFling.
     */
    private GestureDetector gestureDetector;
	
	/**
	 * Holds the week grids. During a page change it briefly has two children: the new grid is
	 * added at index 1, then the old one at index 0 is removed.
	 */
	@ViewInject(id = R.id.flipper1)
	private ViewFlipper flipper1;
	private GridView dayGrid;
	private TimelineAdapter trailAdapter;
	private MyTrailTimeLine timeLine;
	
	private MapView mapView;
	private AMap aMap;
	/**
	 * Column 0-6 of the selected day in the week grid, also used as an index into weekdayIds;
	 * prevSelectedDay is the column whose header is currently highlighted.
	 */
	private int selectedDay;
	private int prevSelectedDay;
	private CalendarAdapter calendarAdapter;
	
	// 当前选中的点坐标
	private LatLng selectedPoint;
	
    /**
     * weekIndex is the 1-based week row within the month, maxWeek is the month's row count, and
     * month is 1-based.
     */
    private int weekIndex;
    private int maxWeek;
    private int year;
    private int month;
    
    /**
     * Filled by computeMonthInfo and consumed by computeWeekCount and applyDate; yearBase is the
     * leap-year flag of the last computed year.
     */
    private int firstDayOffset = 0;
    private int daysInMonth = 0;
    private int weekCount = 0;
    private boolean yearBase = false;
    private CalendarHelper calendarHelper;
    /**
     * Header TextView ids indexed by grid column, Sunday at 0 through Saturday at 6; filled in
     * initTimeLine before any header is recoloured.
     */
    private Integer[] weekdayIds = new Integer[7];
    
	@ViewInject(id = R.id.left)
	private ImageView leftArrow;
	
	@ViewInject(id = R.id.right)
	private ImageView rightArrow;
	
	/**
	 * Runs before onInit, so today's week position and the min date exist before the first grid is
	 * built; normalizeWeek may move straight into next month's week 1.
	 */
	public FootFindActivity() {
		applyDate(new Date(), true);

		// 星期的下标
		normalizeWeek();
	}

	

	
	private DatePickerDialog2 datePicker;
	
	private DisplayImageOptions displayOptions;
	private ImageLoader imageLoader;
	
	private void setTitleToToday() {
		// Calendar.MONTH is 0-based, which is what formatDate expects.
		Calendar today = Calendar.getInstance();
		int y = today.get(Calendar.YEAR);
		int m = today.get(Calendar.MONTH);
		int d = today.get(Calendar.DAY_OF_MONTH);
		this.mTitleCalendar.setText(formatDate(y, m, d));
	}
	
	
	/**
	 * The adapter's last argument is true only for the first week of the month. getTodayPosition
	 * becomes the selected column, and if it differs from the highlighted one (0 at start), the
	 * old header turns grey and the new one gets the accent colour.
	 */
	private void setupCalendarView() {
		gestureDetector = new GestureDetector(this, this);
		calendarAdapter = new CalendarAdapter(this, getResources(), null, year, month, weekIndex, maxWeek, selectedDay, weekIndex == 1);
		createGrid();
		dayGrid.setAdapter(calendarAdapter);
		selectedDay = calendarAdapter.getTodayPosition();
		if (selectedDay != prevSelectedDay) {
			TextView prevWeekday = (TextView) findViewById(weekdayIds[prevSelectedDay]);
			TextView currWeekday = (TextView) findViewById(weekdayIds[selectedDay]);
			prevWeekday.setTextColor(Color.parseColor("#3c3c3c"));
			currWeekday.setTextColor(Color.parseColor("#4FD5D3"));
			prevSelectedDay = selectedDay;
		}
		dayGrid.setSelection(selectedDay);
		// The first grid goes in at index 0; later pages are added at index 1 by addPage.
		flipper1.addView(dayGrid, 0);
	}

	/**
	 * Each call builds a fresh, empty 7-column GridView and stores it in dayGrid; callers must
	 * attach an adapter and add it to flipper1 themselves.
	 */
	@SuppressWarnings("deprecation")
	private void createGrid() {
		// 设置网格的位置
		LinearLayout.LayoutParams gvLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		dayGrid = new GridView(this);
		dayGrid.setNumColumns(7);
		dayGrid.setGravity(Gravity.CENTER_VERTICAL);
		// A transparent selector hides the default press highlight, leaving the selected-day look
		// to the adapter.
		dayGrid.setSelector(new ColorDrawable(0));
		dayGrid.setVerticalSpacing(1);
		dayGrid.setHorizontalSpacing(1);
		
		dayGrid.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning the detector's result lets a fling consume the touch, so a swipe does
				// not also count as a day click.
				return gestureDetector.onTouchEvent(event);
			}
		});

		dayGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// 当前选中的天的下标
				selectedDay = position;
				
				// 通知适配器当前选中的天
				calendarAdapter.setSelectedPosition(selectedDay);
				
				// 重新设置星期标题的颜色
				if (selectedDay != prevSelectedDay) {
					TextView prevWeekday = (TextView) findViewById(weekdayIds[prevSelectedDay]);
					TextView currWeekday = (TextView) findViewById(weekdayIds[selectedDay]);
					prevWeekday.setTextColor(Color.parseColor("#3c3c3c"));
					currWeekday.setTextColor(Color.parseColor("#4FD5D3"));
					prevSelectedDay = selectedDay;
				}
				
				calendarAdapter.notifyDataSetChanged();
				// 设置天
				int setMonth = calendarAdapter.getMonthAt(selectedDay) - 1;
				int setDay = Integer.parseInt(calendarAdapter.getDayAt(position));
				mTitleCalendar.setText(formatDate(calendarAdapter.getYearAt(selectedDay), setMonth, setDay));
				
				// The title is written first because requestTrail reads the date from it.
				requestTrail(10800);
			}
		});
		dayGrid.setLayoutParams(gvLp);
	}

	/**
	 * 处理日期选择及足迹请求结果的消息
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Sent by DatePickerDialog2, which received this handler in onClick, with the picked
			// Date in obj.
			case 101:
				if (msg.obj != null) {
					try {
						Date hisDate = (Date) msg.obj;
						setHistoryDate(hisDate);
					} catch (Exception e) {
						Logger.logError(this, e.getMessage());
					}
				}
				break;
			// Rows from requestLocations. In list mode only the adapter is refreshed; in map mode
			// the same rows are drawn as markers.
			case 10800:
				timeLine.stopLoading();
				@SuppressWarnings("unchecked")
				List<HashMap<String, Object>> result = (ArrayList<HashMap<String, Object>>) msg.obj;

				// add data
				trailItems.clear();
				trailItems.addAll(result);
				Log.i("FootFind", "devuser----result.size() =" + result.size());
				timeLine.setResultSize(result.size());
				
				//添加了这个判断，就可以防止重复切到现实地图。
				if(viewMode==1)
					trailAdapter.notifyDataSetChanged();
				else if (viewMode == 0)
					drawTrail();
				break;
			// Empty result: drawTrail is called in both modes and clears the map, because
			// trailItems is now empty.
			case 10802:
				timeLine.stopLoading();
				timeLine.setResultSize(0);
				trailItems.clear();
				drawTrail();
				trailAdapter.notifyDataSetChanged();
				//无记录则提示
				ToastUtil.show(R.string.get_data_return_null);
				break;
			// Like the other cases, this one calls timeLine.stopLoading.
			case -10801:
				timeLine.stopLoading();
				trailItems.clear();
				timeLine.setResultSize(0);
				trailAdapter.notifyDataSetChanged();
				if(viewMode == 0){
					drawTrail();
				}
				ToastUtil.show(R.string.unable_get_data);
				break;
			// Function-phone positions are always shown on the map: toMapPoints converts them, the
			// switch button is hidden so list mode cannot be chosen, and viewMode is forced to 0
			// before drawing.
			case 108001:
				timeLine.stopLoading();
				@SuppressWarnings("unchecked")
				List<FuncHistPosView> results = (List<FuncHistPosView>)msg.obj;
				List<HashMap<String,Object>> hisLocations = toMapPoints(results);
				trailItems.clear();
				trailItems.addAll(hisLocations);
				timeLine.setResultSize(hisLocations.size());
				trailAdapter.notifyDataSetChanged();
				
				mTitleSwitch.setVisibility(View.GONE);
				timeLine.setVisibility(View.GONE);
				mapView.setVisibility(View.VISIBLE);
				
				viewMode = 0;
				drawTrail();
				break;
			default:break;
			}
		}
	};

	/*
	 * 初始化TrailAdapter设置时间线的内容
	 */
	private void initTimeLine() {
		// The title is set first because requestTrail in onInit reads it, and weekdayIds must be
		// filled before setupCalendarView indexes it.
		setTitleToToday();
		weekdayIds[0] = R.id.sunday;
		weekdayIds[1] = R.id.monday;
		weekdayIds[2] = R.id.tuesday;
		weekdayIds[3] = R.id.wednesday;
		weekdayIds[4] = R.id.thursday;
		weekdayIds[5] = R.id.friday;
		weekdayIds[6] = R.id.saturday;
		setupCalendarView();
		timeLine.setDividerHeight(0);
		trailAdapter = new TimelineAdapter(this, trailItems);
		trailAdapter.setLocationClickListener(new TimelineAdapter.OnLocationClickListener() {
			@Override  
			public void onLocationClick(LatLng location){
				// The tapped point becomes the map centre in drawTrail. viewMode is switched
				// before requestTrail so the server is asked for map points (type "0") and the
				// handler draws them.
				selectedPoint = location;	
				viewMode = 0;
				requestTrail(10800);
				timeLine.setVisibility(View.GONE);
				mapView.setVisibility(View.VISIBLE);
				mTitleSwitch.setBackgroundResource(R.drawable.line_model);
			}
		
		});
		timeLine.setAdapter(trailAdapter);
	}

	/**
	 * 初始化地图：比例尺、缩放控件、InfoWindow及Marker点击监听
	 */
	private void initMap(){
		aMap = mapView.getMap();
		//控制地图比例尺控件是否显示
		aMap.getUiSettings().setScaleControlsEnabled(true);
		//控制地图放大缩小控件是否显示
		aMap.getUiSettings().setZoomControlsEnabled(false);
		//设置InfoWindow适配器
		aMap.setInfoWindowAdapter(this);
		//设置InfoWindow点击监听器
		aMap.setOnInfoWindowClickListener(this);
		//设置Marker点击监听器
		aMap.setOnMarkerClickListener(new AMap.OnMarkerClickListener() {
			@Override
			public boolean onMarkerClick(Marker marker) {
				// drawTrail gives every marker a zIndex equal to its index (0 or more), so trail
				// markers always pass this check; returning false leaves the tap to the map's
				// default handling.
				if(-1.0f != marker.getZIndex())
					marker.showInfoWindow();
				return false;
			}
		});
	}

	
	/*
	 * 加载设置头像
	 */
	private void loadHeadImage() {
		if(isFuncPhoneId(user.getChatID())){
			mTitleSwitch.setVisibility(View.GONE);
			mheadimage.setImageResource(R.drawable.face_bg_fun);
		}
		else{
			// The gender-based default image is set first, so a picture shows while the avatar
			// loads or when no URL is built.
			int headDefault =  (user.isGender() == false) ? R.drawable.girl_rect: R.drawable.boy_rect;
			mheadimage.setImageResource(headDefault);
			String headPicURL = BitmapUtils.buildAvatarUrl(user);
			if (headPicURL != null ) {
				imageLoader.displayImage(headPicURL, mheadimage, displayOptions);
			} 
		}
	}

	private void setDate(Date date) {
		applyDate(date, false);
	}
	
	/**
	 * Parses the formatted date text rather than using Calendar, which gives a 1-based month
	 * directly. initMin is true only from the constructor, so the min date stays fixed at the
	 * activity's creation day.
	 */
	private void applyDate(Date date, boolean initMin) {
		dateText = DateUtils2.formatDate(date, "yyyy-MM-dd");
		year = Integer.parseInt(dateText.split("-")[0]);
		month = Integer.parseInt(dateText.split("-")[1]);
		int d = Integer.parseInt(dateText.split("-")[2]);
		if (initMin) {
			minYear = year;
			minMonth = month;
			minDay = d;
		}
		calendarHelper = new CalendarHelper();
		computeMonthInfo(year, month);
		// maxWeek is reset to the month's row count, so a later normalizeWeek compares weekIndex
		// with the new month.
		monthWeeks = computeWeekCount();
		maxWeek = monthWeeks;
		// daysInMonth holds getFirstWeekday's result and firstDayOffset holds getDaysInMonth's.
		// With daysInMonth = 3, days 1-4 fall in week 1. Day 11 gives (11 - 4) % 7 == 0, so week 7
		// / 7 + 1 = 2. Day 12 gives week 8 / 7 + 2 = 3.
		if (daysInMonth == 7) {
			weekIndex = (d / 7) + 1;
		} else if (d <= (7 - daysInMonth)) {
			weekIndex = 1;
		} else if ((d - (7 - daysInMonth)) % 7 == 0) {
			weekIndex = (d - (7 - daysInMonth)) / 7 + 1;
		} else {
			weekIndex = (d - (7 - daysInMonth)) / 7 + 2;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.titleReturn:
			finish();
			break;
		case R.id.titleCalendar:
			Date dTemp = null;
			if(mTitleCalendar.getText()!=null)
				dTemp = DateUtils2.parseDate(mTitleCalendar.getText().toString().replace(".", "-"),"yyyy-MM-dd");
			if (dTemp == null) {
				dTemp = new Date();
			}
			if(datePicker == null) {
				datePicker = new DatePickerDialog2(this,handler, null, null, dTemp, 1);
			} else {
				datePicker.setDate(dTemp);
			}
			// Over the map the dialog uses showOnMap and the method returns early; either way the
			// pick comes back as handler message 101.
			if(mapView.getVisibility() == View.VISIBLE) {
				datePicker.showOnMap();
				return;
			} 
			datePicker.show();
			break;
		case R.id.titleSwitch:
			toggleMode();
			break;
		}
	}
    
    
	// for OnGestureListener
	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
		
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		boolean result = true;
		try {
			// 左
			if (e1.getX() - e2.getX() > 80) {
				// 判断本周最后一天是否早于最新日期，否则不能滑动
				int lYear = calendarAdapter.getYearAt(6);
				int lMonth = calendarAdapter.getMonthAt(6);
				int lDay = Integer.parseInt(calendarAdapter.getDayAt(6));
				if (minYear >= lYear
					&& (minYear != lYear || minMonth >= lMonth)
					&& (minYear != lYear || minMonth != lMonth || minDay > lDay)) {
					// The new grid is created before addPage, which attaches the adapter to it and
					// adds it at index 1; showNext then animates to it and removeViewAt(0) drops
					// the old grid.
					createGrid();
					weekIndex += 1;
					// 检查天的范围
					normalizeWeek();
					addPage();
					
					flipper1.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_in));
					flipper1.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_out));
					flipper1.showNext();
					flipper1.removeViewAt(0);
					return result;
				}
				ToastUtil.show(R.string.only_history_data);
				return false;
			}
			// 右
			if (e1.getX() - e2.getX() < -80) {
				createGrid();
				weekIndex -= 1;
				// 检查天的范围
				normalizeWeek();
				addPage();
				
				flipper1.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.push_right_in));
				flipper1.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_right_out));
				flipper1.showPrevious();
				flipper1.removeViewAt(0);
				return result;
			}
		} catch (Exception e) {
			Logger.logError(this, e.getMessage());
		}
		return false;
	}

	/*
	 * 处理flipper左移，右移后的重新显示
	 */
	private void addPage() {
		// selectedDay is kept, so the same weekday column stays selected in the new week, and the
		// title and trail follow that day.
		calendarAdapter = new CalendarAdapter(this, getResources(), null, year, month, weekIndex, maxWeek, selectedDay, weekIndex == 1);
		dayGrid.setAdapter(calendarAdapter);
		int setMonth = calendarAdapter.getMonthAt(selectedDay) - 1;
		int setDay = Integer.parseInt(calendarAdapter.getDayAt(selectedDay));
		mTitleCalendar.setText(formatDate(calendarAdapter.getYearAt(selectedDay), setMonth, setDay));
		
		requestTrail(10800);
		
		flipper1.addView(dayGrid, 1);
		calendarAdapter.setSelectedPosition(selectedDay);
		
		updateRightArrow();
	}

	/**
	 * Uses the same strictly-later comparison as onFling, so the arrow shows exactly when a left
	 * swipe would be accepted.
	 */
	private void updateRightArrow() {
		int lYear = calendarAdapter.getYearAt(6);
		int lMonth = calendarAdapter.getMonthAt(6);
		int lDay = Integer.parseInt(calendarAdapter.getDayAt(6));
		if (minYear >= lYear 
		    && (minYear != lYear || minMonth >= lMonth)
		    && (minYear != lYear || minMonth != lMonth || minDay > lDay)) {
			rightArrow.setVisibility(View.VISIBLE);
		} else {
			rightArrow.setVisibility(View.GONE);
		}
		
	}
	
	// 判断年月跨度影响
	public void normalizeWeek() {
		// Past the last row, the calendar moves to week 1 of the next month; month 12 wraps to 1
		// and the year increases.
		if (weekIndex > maxWeek) {
			if ((month + 1) <= 12) {
				month += 1;
			} else {
				month = 1;
				year += 1;
			}
			weekIndex = 1;
			maxWeek = calendarHelper.getWeekCount(year, month);
		} else if (weekIndex == maxWeek) {
			// 本月最后一天为周六则不跨月
			if (getLastWeekday(year, month) != 6) {
				if ((month + 1) <= 12) {
					month += 1;
				} else {
					month = 1;
					year += 1;
				}
				weekIndex = 1;
				// 更新当前最大的周值下标
				maxWeek = calendarHelper.getWeekCount(year, month);
			}
		// 左
		} else if (weekIndex < 1) {
			if ((month - 1) >= 1) {
				month -= 1;
			} else {
				month = 12;
				year -= 1;
			}
			// 更新当前最大的周值下标
			maxWeek = calendarHelper.getWeekCount(year, month);
			// 当前页第一格为1号则取上月最后一周，否则取倒数第二周
			weekIndex = ((Integer.parseInt(calendarAdapter.getDayAt(0)) == 1 ? maxWeek : maxWeek - 1));
		}
	}
	
	public int getLastWeekday(int cYear, int cMonth) {
		// The leap flag is derived from cYear. normalizeWeek compares the result against 6.
		int firstDay = calendarHelper.getDaysInMonth(calendarHelper.isLeapYear(cYear), cMonth);
		// Passes getDaysInMonth's value as the day to getWeekday.
		int days = calendarHelper.getWeekday(cYear, cMonth, firstDay);
		return days;
	}
	
	public void computeMonthInfo(int y, int m) {
		yearBase = calendarHelper.isLeapYear(y);
		firstDayOffset = calendarHelper.getDaysInMonth(yearBase, m);
		daysInMonth = calendarHelper.getFirstWeekday(y, m);
	}
	
	/**
	 * Rows = ceil((leading cells + firstDayOffset) / 7), with a getFirstWeekday value of 7 counted
	 * as no leading cells. For example, 3 and 31 give 34, which is 4 rows plus a remainder, so 5;
	 * 0 and 28 give exactly 4.
	 */
	public int computeWeekCount() {
		int count = daysInMonth == 7 ? 0 : daysInMonth;
		if ((firstDayOffset + count) % 7 == 0) {
			weekCount = (count + firstDayOffset) / 7;
		} else {
			weekCount = (count + firstDayOffset) / 7 + 1;
		}
		return weekCount;
	}
	
	/**
	 * 绘制地图上线路
	 */
	private void drawTrail(){
		try {
			// Clearing first removes earlier lines and markers; with no items the map is left
			// blank.
			aMap.clear();
			//如果没有足迹记录，则仅显示空地图
			if(null == trailItems || 0 == trailItems.size())
				return;
			
			//标出起点、途经点、终点的Marker图标
			BitmapDescriptor startIcon = BitmapDescriptorFactory.fromResource(R.drawable.footfind_start);
			BitmapDescriptor endIcon = BitmapDescriptorFactory.fromResource(R.drawable.footfind_end);
			BitmapDescriptor pointIcon = BitmapDescriptorFactory.fromResource(R.drawable.timeline_circle);

			//地图上点击某一条时，以当前点为中心；若未确定当前点，则以第一个点为中心
			LatLng currLatLng = (LatLng)trailItems.get(0).get("point");
			// A point tapped in the list takes priority as the centre; toggleMode clears it, so a
			// plain switch centres on the first point.
			if(null != selectedPoint)
				currLatLng = selectedPoint;
			
			//设置地图的中心点，并缩放到既定级数
			aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(currLatLng, 18));
			
			LatLng[] points = new LatLng[trailItems.size()];
			for (int i = 0 ; i <trailItems.size(); i++){
				points[i] = (LatLng) trailItems.get(i).get("point");				
			}
			
			int footPrintSize = points.length;
			// A polyline needs at least two points; a single point gets only a start marker below,
			// because i == 0 is checked first.
			if(null != points && footPrintSize != 0 && 1 != footPrintSize)
				aMap.addPolyline(new PolylineOptions()
						.add(points)
						.width(4)
						.color(0xAAFF0000));
			
			for(int i=0;i<footPrintSize;i++){
				String title = trailItems.get(i).get("time").toString();
				// The first point gets the start icon, the last the end icon and the rest the
				// plain icon. Each title is the item's "HH:mm:ss" time, which getInfoWindow shows,
				// and anchor (0.5, 1) puts the icon's bottom centre on the coordinate.
				if(i==0){
				    //起点显示起点图标
					aMap.addMarker(new MarkerOptions()
						.position(points[i])
						.icon(startIcon)
						.zIndex(i)
						.draggable(false)
						.anchor(0.5f, 1)
						.title( title ));
				}else if(i+1 == footPrintSize){
				    //终点显示终点图标
					aMap.addMarker(new MarkerOptions()
					.position(points[i])
					.icon(endIcon)
					.zIndex(i)
					.draggable(false)
					.anchor(0.5f, 1)
					.title( title ));
				}else{
				    //不是起点和终点，只显示经过的点
					aMap.addMarker(new MarkerOptions()
						.position(points[i])
						.icon(pointIcon)
						.zIndex(i)
						.draggable(false)
						.anchor(0.5f, 1)
						.title( title ));
				}
				Log.i("FootFind",points[i].toString());				
			}
		} catch (Exception e) {
			Logger.logError(this, e.getMessage());
		}
		
	}
	
	@Override
	public View getInfoContents(Marker marker) {
		return null;
	}

	/**
	 * 标注信息框显示内容
	 */
	@Override
	public View getInfoWindow(Marker marker){
		View view = getLayoutInflater().inflate(R.layout.popup_foot, null);
		TextView textView = (TextView) view.findViewById(R.id.text_history);
		textView.setText(marker.getTitle());
		return view;
	}

	@Override
	public void onInfoWindowClick(Marker marker) {
		// Tapping an open info window closes it.
		if(marker.isInfoWindowShown())
			marker.hideInfoWindow();
	}	
	
	public void toggleMode(){
		//清空当前点
		if(null != selectedPoint)
			selectedPoint = null;
		
		// Map to list: the list is emptied and refreshed before the new request, so the old map
		// points are not shown as timeline rows while it loads.
		if(viewMode == 0){
			viewMode = 1;
			timeLine.stopLoading();
			timeLine.setResultSize(0);				
			trailItems.clear();
			trailAdapter.notifyDataSetChanged();
			//地图->时间线，应把空足迹列表刷上，否则会展示上次地图点线。
			timeLine.setVisibility(View.VISIBLE);
			aMap.clear();
			mapView.setVisibility(View.GONE);
			requestTrail(10800);
			mTitleSwitch.setBackgroundResource(R.drawable.map_model);
		} else if (viewMode == 1) {
			//时间线->地图
			viewMode = 0;
			requestTrail(10800);
			timeLine.setVisibility(View.GONE);
			mapView.setVisibility(View.VISIBLE);
			mTitleSwitch.setBackgroundResource(R.drawable.line_model);
		}
	}
	
	/*
	 * 根据选中的历史日期重建日历
	 */
	private void reloadDate() {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(startDate);
		// DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so subtracting 1 gives the grid column
		// 0-6 that matches weekdayIds.
		selectedDay = calendar.get(Calendar.DAY_OF_WEEK) - 1;
		if (selectedDay < 0) {
			selectedDay = 0;
		}
		// setDate recomputes year, month and weekIndex for the picked day. normalizeWeek adjusts
		// them, addPage adds the new grid at index 1, and removeViewAt(0) drops the old one
		// without animation.
		setDate(startDate);
		createGrid();
		normalizeWeek();
		addPage();
		flipper1.removeViewAt(0);
	}
	
	private void setHistoryDate(Date hisDate) {
		try {
			Calendar his = Calendar.getInstance();
			his.setTime(hisDate);
			int hYear = his.get(Calendar.YEAR);
			int hMonth = his.get(Calendar.MONTH);
			int hDay = his.get(Calendar.DAY_OF_MONTH);
			// Calendar.MONTH is 0-based and minMonth is 1-based, hence hMonth + 1. Any day after
			// the min date is refused with a toast.
			if (minYear < hYear || (minYear == hYear && minMonth < hMonth+1) || (minYear == hYear && minMonth==hMonth+1 && minDay < hDay)) {
				ToastUtil.show(R.string.only_history_data);
				return;
			}
			// Builds the same "yyyy.MM.dd" text as formatDate, so it can be compared with the
			// title and later parsed by requestTrail.
			String now = new StringBuffer().append(hYear).append(".").append(hMonth+1 < 10 ? "0" : "")
					.append(hMonth+1).append(".").append(hDay < 10 ? "0" : "").append(hDay).toString();
			if (!now.equals(mTitleCalendar.getText())) {
				mTitleCalendar.setText(now);
				// requestTrail runs after the title is updated because it reads the day from it.
				requestTrail(10800);
				reloadDate();
			}
		} catch (Exception e) {
			Logger.logError(this, e.getMessage());
		}
	}
	
	private void requestTrail(int token){
		Calendar today = Calendar.getInstance();
		// A title such as "yyyy.03.07" becomes yyyy-03-07, giving a window from that midnight to
		// the next.
		String now = mTitleCalendar.getText().toString().replace(".", "-");
		if(now.equals("")) {
			// With an empty title, the window starts one month after now and lasts one day.
			today.add(Calendar.MONTH, 1);
			startDate = today.getTime();
			today.add(Calendar.DAY_OF_MONTH, 1);
			endDate = today.getTime();
		} else {
			startDate = DateUtils2.parseDate(now, "yyyy-MM-dd");
			today.setTime(startDate);
			today.add(Calendar.DAY_OF_MONTH, 1);
			endDate = today.getTime();
		}
		
		//如果是功能手机ID，发起功能手机足迹请求
		if(this.isFuncPhoneId(user.getChatID())){
			requestFuncHistory(startDate,endDate);
		}
		else{
			requestLocations(user.getID(),startDate,endDate);
		}
		
	}
	
	/*
	 * 转化获取的位置
	 */
	private List<HashMap<String, Object>> toMapPoints(List<FuncHistPosView> funcLocations){
		// Each item gets only "point" and a "HH:mm:ss" time, which is all drawTrail reads; this
		// local list shadows the field of the same name.
		List<HashMap<String, Object>> trailItems = new ArrayList<HashMap<String, Object>>();
		for (int i = 0; i < funcLocations.size(); i++) {
			HashMap<String, Object> item = new HashMap<String, Object>();
			FuncHistPosView locations = funcLocations.get(i);
			double lat = locations.getLat();
			double lng = locations.getLng();
			LatLng point = new LatLng(lat, lng);
			Date gpsTime = locations.getGpsTime();
			item.put("point", point);
			item.put("time", DateUtils2.formatDate(gpsTime, "HH:mm:ss"));
			trailItems.add(item);
		}
		return trailItems;
	}
	
	/*
	 * 发起请求：请求某段时间内的位置信息
	 * 	type 0-足迹描点列表
	 *   	 1-时间线     默认请求时间线
	 */
	private void requestLocations(int username, Date begin_date, Date end_date) {
		try {
			// An id of 0 returns before the loading dialog is shown, so nothing is requested.
			if(0 == username)
				return;
			
			Log.i("FootFind","username: " + username);
			// "0" asks for map points and "1" for timeline rows, chosen from viewMode at the time
			// of the call.
			String type = "1";
			if (viewMode == 0) {
				type = "0";
			} else if (viewMode == 1) {
				type = "1";
			}
			// The dialog opens here and is dismissed in the callback after the handler message is
			// sent.
			showLoadingDialog();
			locationService.getHistoryLocationsAsync(username, begin_date, end_date, type,
					new ResponseHandler() {

						@Override
						public Object parseResponse(ResponseBean result,
								ApiRequest request) {
							return saveResult(result, request);
						}

						public Void saveResult(ResponseBean<?> result, ApiRequest request) {
							boolean size = false;
							Message msg = handler.obtainMessage();
							if (result.getState() >= 0) {
								Location location = null;
								List<Map<String, Object>> resultFoot = new ArrayList<Map<String, Object>>();
								List<Location> locations = (List<Location>) result
										.getData();
								if (locations != null) {
									for (int j = 0; j < locations.size(); j++) {
										location = (Location) locations.get(j);
										Logger.logInfo("FootFind", "type为: " + viewMode + " addre为："
												+ location.getAddr() + " id为:"
												+ location.getID() + " 经纬度："
												+ location.getLat() + " "
												+ location.getLng() + " userID为："
												+ location.getUserID()
												+ " CurTime为："
												+ location.getCurTime()
												+ " GPSTime:"
												+ location.getGPSTime()
												+ " 是否可见为："
												+ location.isIsVisible());
									}

									if (viewMode == 1) {
										// List mode reads the locations in pairs (j, j + 1) and
										// needs an even count. A pair gives two rows only when the
										// two addresses match, ignoring case; the first row
										// carries address and point, the second has a blank
										// address. For A, A, B, C the first pair gives two rows
										// and the B, C pair is dropped, so that second row keeps
										// end "0", since "1" is set only for the pair at size - 2.
										if (locations.size() % 2 == 0) {
											for (int j = 0; j < locations
													.size(); j = j + 2) {
												location = (Location) locations
														.get(j);
												String address1 = location
														.getAddr();
												Date curtime1 = location
														.getCurTime();
												double lat = location.getLat();
												double lng = location.getLng();
												LatLng point = new LatLng(lat,
														lng);
												String address2 = ((Location) locations
														.get(j + 1)).getAddr();
												Date curtime2 = ((Location) locations
														.get(j + 1))
														.getCurTime();
												if (address1 != null && address1
														.equalsIgnoreCase(address2)) {
													Map<String, Object> point1 = new HashMap<String, Object>();
													point1.put("address",
															address1);
													point1.put(
															"time",
															DateUtils2
																	.formatDate(
																			curtime1,
																			"HH:mm:ss"));
													point1.put("point", point);
													point1.put("end", "0");
													resultFoot.add(point1);
													Map<String, Object> point2 = new HashMap<String, Object>();
													point2.put("address", "");
													point2.put(
															"time",
															DateUtils2
																	.formatDate(
																			curtime2,
																			"HH:mm:ss"));
													if (j == locations.size() - 2)
														point2.put("end", "1");
													else
														point2.put("end", "0");
													resultFoot.add(point2);
												}
											}
										} else {
											// 服务器返回的数据不为偶数
											size = true;
										}
									} else if (viewMode == 0) {
										// Map mode keeps every location as one row with a point,
										// in server order, which becomes the order of the
										// polyline.
										for (int j = 0; j < locations.size(); j++) {
											location = (Location) locations
													.get(j);
											String address1 = location
													.getAddr();
											Date curtime1 = location
													.getCurTime();
											double lat = location.getLat();
											double lng = location.getLng();
											LatLng point = new LatLng(lat, lng);
											Map<String, Object> point1 = new HashMap<String, Object>();
											point1.put("address", address1);
											point1.put(
													"time",
													DateUtils2.formatDate(
															curtime1,
															"HH:mm:ss"));
											point1.put("point", point);
											resultFoot.add(point1);
											Logger.logInfo("FootFind",
													"addre为："
															+ location
																	.getAddr()
															+ " id为:"
															+ location.getID()
															+ " 经纬度："
															+ location.getLat()
															+ " "
															+ location.getLng()
															+ " userID为："
															+ location.getUserID()
															+ " CurTime为："
															+ location.getCurTime()
															+ " GPSTime:"
															+ location.getGPSTime());
										}
									}
								}

								// The message codes map to handler cases: 10800 carries the rows,
								// 10802 means an empty result, and -10801 means an odd timeline
								// count. A negative state also sends -10801.
								if (size == false) {
									if (resultFoot.size() != 0) {
										msg.what = 10800;
										msg.obj = resultFoot;
									} else {
										msg.what = 10802;
									}
								} else {
									msg.what = -10801;
								}

								handler.sendMessage(msg);
							} else {
								msg.what = -10801;
								handler.sendMessage(msg);
							}
							dismissLoadingDialog();
							return null;
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}
	
	public void requestFuncHistory(Date fromTime,Date toTime){
		// getSign must hold a decimal number; Long.valueOf throws before the dialog opens if it
		// does not.
		long funcPhId = Long.valueOf(user.getSign());
		showLoadingDialog();
		funcPhoneService.getBindFPhoneFenceAsync(funcPhId, 
				fromTime, toTime, 0, 1,
				new ResponseHandler() {

					@SuppressWarnings({ "unchecked", "rawtypes" })
					@Override
					public Object parseResponse(ResponseBean result, ApiRequest request) {
						 return saveResult(result, request);
					}

					@SuppressWarnings({ "unchecked", "rawtypes" })
					public Void saveResult(ResponseBean<?> arg, ApiRequest request) {
						Message msg = handler.obtainMessage();
						// As in requestLocations, a negative state here reaches the handler
						// as -10801.
						if (arg.getState() >=  0) {
							List<FuncHistPosView> result = (List<FuncHistPosView>)arg.getData();
							// Both a null and an empty list count as no data and lead to the 10802
							// toast.
							if(null != result && result.size()!=0){
								msg.what = 108001;
								msg.obj = result;
							}else{
								//数据为空
								msg.what = 10802;
							}
							
							handler.sendMessage(msg);
						} else {
							//获取数据失败
							msg.what = -10801;
							handler.sendMessage(msg);
						}
						dismissLoadingDialog();
						return null;
					}
				});
	}
	

	
	//手机ID的首字符包含有F，代表为功能手机ID
	private boolean isFuncPhoneId(String phoneId){
		// Only the first character is checked, as a case-sensitive 'F'; phoneId must be non-null
		// and non-empty.
		if(phoneId.charAt(0) == 'F')
			return true;
		return false;
	}
	

	
	@Override
	protected void onPause() {
		super.onPause();
		mapView.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		mapView.onResume();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// aMap is set in initMap, so the map is cleared and destroyed only if onInit got that far.
		if(aMap != null){
			aMap.clear();
			mapView.onDestroy();
		}
	}
	
	/**
	 * m is 0-based and d is 1-based, with both padded to two digits; (y, 2, 7) gives y followed by
	 * ".03.07".
	 */
	private String formatDate(int y, int m, int d) {
		return new StringBuffer().append(y).append(".").append((m + 1) < 10 ? "0" : "").append(m+1)
				.append(".").append(d < 10 ? "0" : "").append(d).toString();
	}
	
}
