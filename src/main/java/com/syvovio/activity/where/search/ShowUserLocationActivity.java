/*
 * Shows one family member's reported location on a Baidu map, as a marker with a bubble holding
 * the member's photo, name and address above it. The location and the member's user id arrive as
 * intent extras. The member is looked up in the current family cache, and the bubble and marker
 * are built from that entry. The activity is the click listener for both its own back button and
 * the bubble's navigation view. Tapping navigation starts route planning towards that member.
 */
package com.syvovio.activity.where.search;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.syvovio.chcare.core.webapi.bean.FamilyMemberInfo;
import cn.syvovio.chcare.core.webapi.bean.Location;
import cn.syvovio.chcare.core.webapi.bean.User;

import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapViewLayoutParams;
import com.baidu.mapapi.model.LatLng;
import com.syvovio.CHApplication;
import com.syvovio.inject.ViewInject;
import com.syvovio.activity.where.route.BaiduRoutePlanActivity;
import com.syvovio.activity.widget.MarqueeTextView;
import com.syvovio.activity.util.BitmapUtils;
import com.syvovio.activity.util.ToastUtil;
import com.syvovio.util.image.ImageLoader;
import com.syvovio.util.image.ImageOptions;
import com.syvovio.util.image.ImageSize;
import com.syvovio.common.database.session.UserSession;
import com.syvovio.map.baidu.BaseMapActivity;
import com.syvovio.mhome.R;

/**
 * getLayoutId and getMapViewId supply the base map activity with the layout and the map view id,
 * and mapController and mapView come from that base.
 */
public class ShowUserLocationActivity extends BaseMapActivity implements View.OnClickListener{
	@ViewInject(id=R.id.btn_detail_back)
	private Button backButton;
	@ViewInject(id=R.id.title_search_detail)
	private TextView titleView;
	/**
	 * Non-null only when both extras were present, so the bubble and its navigation view exist
	 * only in that case.
	 */
	private UserLocationView locationView;
	private Location location;
	private String userId;
	/**
	 * Set only with the bubble, so startRoutePlan can only be reached, through the bubble's
	 * navigation view, once this is filled.
	 */
	private FamilyMemberInfo memberInfo;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// backButton and titleView must already be injected when this runs, so initView has to
		// come after super.onCreate.
		initView();
	}
	private void initView(){
		backButton.setOnClickListener(this);
		titleView.setText("位置信息");
		Intent intent=this.getIntent();
		location =(Location) intent.getSerializableExtra("location");
		userId=intent.getStringExtra("userID");
		// If either extra is missing, the map shows no marker and no bubble, and nothing else is
		// done.
		if(userId!=null && location!=null){
			// userID is a string extra but the cache is keyed by int, so a non-numeric value makes
			// Integer.parseInt throw here.
			memberInfo=UserSession.CurrentFamilyCache.getMemberInfo(UserSession.CurrentFamilyCache.getCurrentFamily().getID(), Integer.parseInt(userId));
			locationView = new UserLocationView(this,getApp());
			locationView.setLocationText(location.getAddr());
			locationView.setUserPhoto(memberInfo.getUserInfo());
			locationView.setUserName(memberInfo.getMemberName());
			// The bubble is filled with photo, name and address before it is attached, so it is
			// first measured with its content.
			showLocation(locationView,location);
		}
	}
	/**
	 * 显示位置
	 * 
	 * @param view
	 *            以view为覆盖物，在位置处显示气泡
	 * @param location
	 *            位置
	 */
	private void showLocation(UserLocationView view, Location location) {
		try {
			LatLng boundLatLng = new LatLng(location.getLat(), location.getLng());
			// The marker goes at the exact point; the bubble is then offset from that same point.
			mapController.addMarker(boundLatLng,
					BitmapDescriptorFactory.fromResource(com.baidu.navisdk.R.drawable.nsdk_drawable_rg_ic_locate_loading));
			// Centres the map on the member at zoom level 15.
			mapController.centerOnPoint(boundLatLng,15);
			if (null != view) {
				// Gives the bubble wrap-content size when it has no layout params yet, so it is
				// only as large as its content.
				if (view.getLayoutParams() == null) {
					view.setLayoutParams(new android.view.ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT));
				}
				view.setDrawingCacheEnabled(true);
				// mapMode ties the bubble to the geographic point, so it moves with the map, and
				// yOffset -80 moves it up from the point so it does not cover the marker.
				MapViewLayoutParams.Builder  layoutParams = new MapViewLayoutParams.Builder().layoutMode(MapViewLayoutParams.ELayoutMode.mapMode)
						.position(boundLatLng).yOffset(-80);
				mapView.addView(view, layoutParams.build());
			}
		} catch (Exception e) {
			// Any failure while placing the marker or bubble is only shown as a toast with the
			// exception message.
			ToastUtil.show(e.getMessage());
		}
	}
	@Override
	public void onBackPressed() {
		this.finish();
	}
	@Override
	protected int getLayoutId() {
		return R.layout.baidu_route_navigation_activity;
	}
	@Override
	protected int getMapViewId() {
		return R.id.baidu_route_navigation_baidumapview;
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_detail_back:// 返回
			finish();
			break;
		// R.id.navi belongs to the bubble layout, whose view sends its clicks to this method.
		case R.id.navi:
			startRoutePlan();
			break;

		default:
			break;
		}
		
	}
	private void startRoutePlan() {
		Intent intent = new Intent(this, BaiduRoutePlanActivity.class);
		// The route target is the member's name and the same Location object that was shown on the
		// map.
		intent.putExtra("poiname", memberInfo.getMemberName());
		intent.putExtra("poiloc", location);
		// The start point is the current user's own stored address, not a live position.
		intent.putExtra("myloc",UserSession.CurrentFamilyCache.getCurrentUser().getMyLocationAddr());
		intent.putExtra("type", 2);
		startActivity(intent);
	}
	@Override
	protected void onDestroy() {
		try{
			if(locationView!=null){
				// Drops the activity's reference to the bubble; the view itself stays a child of
				// mapView.
				locationView=null;
			}
		}catch (Exception e){
			ToastUtil.show(e.getMessage());
		}
		super.onDestroy();
	}
	/**
	 * Bubble overlay: a LinearLayout that inflates user_location_view into itself and offers
	 * setters for photo, name and address.
	 */
	private class UserLocationView extends LinearLayout{
		private LayoutInflater inflater;
		private ImageView userImage;
		private TextView userName;
		private MarqueeTextView locationText;
		private TextView naviButton;
		private  ImageLoader imageLoader;
		public UserLocationView(final Context context,final CHApplication chApplication) {
			super(context);
			inflater=LayoutInflater.from(context);
			// attachToRoot is true, so the inflated views become children of this layout and the
			// findViewById calls below search them.
			inflater.inflate(R.layout.user_location_view, this, true);
			userImage=(ImageView) findViewById(R.id.user_image);
			userName=(TextView) findViewById(R.id.user_name);
			locationText = (MarqueeTextView) findViewById(R.id.use_location);
			naviButton=(TextView) findViewById(R.id.navi);

			setupHelpers(context,chApplication);
			// The outer activity handles the click, so a tap on navigation reaches
			// ShowUserLocationActivity.onClick under R.id.navi.
			naviButton.setOnClickListener(ShowUserLocationActivity.this);
			DisplayMetrics dm = new DisplayMetrics();
			WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			display.getMetrics(dm);
		}
		/**
		 * Builds the avatar loader: caching on, a default drawable, and the application-wide image
		 * cache.
		 */
		private void setupHelpers(final Context context, final CHApplication chApplication){
			imageLoader= new ImageLoader(context);
			ImageOptions options = new ImageOptions();
			options.setCacheEnabled(true);
			options.setDefaultImage(context, com.baidu.navisdk.R.drawable.nsdk_drawable_rg_assist_limitcamera);
			// The loader's target size is set only when the default image could be loaded, and it
			// takes that image's width and height.
			if (null != options.getDefaultImage()) {
				int width = options.getDefaultImage().getWidth();
				int height = options.getDefaultImage().getHeight();
				ImageSize config = new ImageSize(context, width, height);
				imageLoader.setImageSize(config);
			}
			imageLoader.setOptions(options);
			imageLoader.setImageCache(chApplication.getImageCache());
		}
		public void setUserPhoto(User user){
			// A null URL means no load is started, and the image view keeps whatever it already
			// shows.
			String photoUrl = BitmapUtils.buildAvatarUrl(user);
			if(photoUrl!=null){
				imageLoader.display(photoUrl, userImage);
			}
		}
		public void setUserName(String names){
			userName.setText( names);
		}
		public void setLocationText(String address){
			locationText.setText(address);
		}
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}

	}
}
