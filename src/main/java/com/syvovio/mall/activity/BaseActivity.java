/*
 * Shared base for mall screens that run on a host activity, either standalone or in plugin mode;
 * the members hostActivity, pluginMode, pluginExtras and launchActivity are inherited. onCreate
 * registers the host on ActivityStack, points inflater, context and image loader at the host,
 * records the screen size in PageConfig, and builds a loading dialog that is dismissed whenever a
 * request on the shared Volley queue finishes. back() undoes the stack registration and then picks
 * an exit transition or clears the image memory cache. When pluginMode is set, resources are found
 * by name through getResourceId; otherwise compiled ids are used.
 */
package com.syvovio.mall.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.syvovio.mall.base.ActivityStack;
import com.syvovio.mall.base.MallImageCache;
import com.syvovio.mall.base.NetworkHelper;
import com.syvovio.activity.util.ToastUtil;
import com.syvovio.mall.prefs.PageConfig;
import com.syvovio.mall.view.GifView;
import com.syvovio.mall.view.LoadingDialog;
import com.syvovio.mhome.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.text.DecimalFormat;
import java.util.Enumeration;

public abstract class BaseActivity extends
		com.syvovio.mall.base.BaseActivity implements View.OnClickListener {

	private static final ColorDrawable TRANSPARENT_DRAWABLE = new ColorDrawable(android.R.color.transparent);

	/**
	 * Created once in onCreate and set to null in onDestroy, so that the request-finished listener
	 * stops touching it.
	 */
	protected LoadingDialog progressDialog;
	private GifView progressGif;

	protected Activity activity;
	protected Context context;
	protected ImageLoader imageLoader;
	protected LayoutInflater inflater;
	/**
	 * Always two decimals, e.g. 12.5 formats as "12.50".
	 */
	protected DecimalFormat decimalFormat = new DecimalFormat("0.00");

	/**
	 * Called from onCreate while the loading dialog is built, so it must work before any subclass
	 * setup runs.
	 */
	protected abstract PageConfig getPageConfig();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// back() removes this entry again and uses the stack size to choose between a transition
		// and MallImageCache.clearMemoryCache().
		ActivityStack.getInstance().pushActivity(this.hostActivity);

		// Every context-dependent field uses hostActivity instead of this, so inflation, resources
		// and image loading all go through the host.
		inflater = LayoutInflater.from(hostActivity);
		context = hostActivity;
		activity = hostActivity;
		imageLoader = NetworkHelper.getImageLoader(hostActivity);
		
		initScreenSize();
		
		// The dialog, its gif and the queue listener are created only while progressDialog is
		// still null.
		if (progressDialog == null) {
			progressDialog = new LoadingDialog(activity,
					getPageConfig().getDialogStyle(), createLoadingView());

			progressGif = (GifView) progressDialog.getContentView().findViewById(
					R.id.img_progress);
			
			// The listener is registered on the shared queue, so it fires for any finished
			// request, not only this screen's; once onDestroy has nulled progressDialog the null
			// check turns it into a no-op.
			NetworkHelper.getRequestQueue(hostActivity).addRequestFinishedListener(new RequestQueue.RequestFinishedListener<Object>() {
				
				@Override
				public void onRequestFinished(Request<Object> request) {
					if(progressDialog != null) {
						progressGif.stop();
						progressDialog.dismiss();
					}
				}
			});
		}
	}


	private View createLoadingView() {
		// In plugin mode the layout is found by name; otherwise the id comes from PageConfig. Both
		// are inflated without a parent.
		return pluginMode ? LayoutInflater.from(context).inflate(
				getResourceId("layout", "loadingprogress_dialog"), null) : LayoutInflater.from(context)
				.inflate(getPageConfig().getLoadingLayout(), null);
	}
	
	/**
	 * Writes static PageConfig fields in pixels, so the values from the most recently created
	 * screen apply everywhere.
	 */
	private void initScreenSize(){
		DisplayMetrics dm = new DisplayMetrics();
		hostActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		PageConfig.screenWidth = dm.widthPixels;
		PageConfig.screenHeight = dm.heightPixels;
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		// An exception thrown by the superclass onPause is printed and swallowed.
		try {
			super.onPause();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		progressDialog = null;
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {

	}
	
	@Override
	public void onBackPressed() {
		// back() finishes the host and updates the stack before the default back handling runs.
		back();
		super.onBackPressed();
	}
	
	/**
	 * The exit animation is set only while other activities remain on the stack; when this was the
	 * last one, the image memory cache is cleared instead.
	 */
	protected void back() {
		hostActivity.finish();
		ActivityStack.getInstance().removeActivity(this.hostActivity);
		if (ActivityStack.getInstance().getActivities().size() != 0) {
			if (!pluginMode) {
				hostActivity.overridePendingTransition(getResourceId("anim",
						"mall_push_not_move"),
						getResourceId("anim", "mall_push_left_out"));
			} else {
				hostActivity.overridePendingTransition(getResourceId("anim",
						"mall_push_not_move"), getResourceId("anim",
						"mall_push_left_out"));
			}
		} else {
			MallImageCache.clearMemoryCache();
		}
	}
	
	protected void showToast(String content) {
		// Shown as the app's short toast (ToastUtil), whatever the duration asked.
		showToastWithDuration(content, 1000);
	}

	private void showToastWithDuration(String content, int durationMillis) {
		ToastUtil.show(content);
	}

	protected boolean isLargeScreen() {
		// Masks the size bits of screenLayout; the >= comparison also counts XLARGE screens as
		// large.
		return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/**
	 * Standalone uses the given id with getDimensionPixelSize, which rounds; plugin mode looks up
	 * the named dimen and truncates with an int cast, e.g. 10.7 gives 11 and 10 respectively.
	 */
	protected int getDimensionSize(int actionbarSize, String dimens_resource) {
		return !pluginMode ? context.getResources().getDimensionPixelSize(
				actionbarSize) : (int) context.getResources().getDimension(getResourceId("dimen", dimens_resource));
	}

	protected int getColorValue(int color_resource, String colorname) {
		return !pluginMode ? context.getResources().getColor(
				color_resource) : context.getResources().getColor(getResourceId("color", colorname));
	}

	/**
	 * Does nothing if either argument is null; in plugin mode the activity argument is ignored and
	 * the host launches and animates.
	 */
	public void startActivityWithAnim(Activity activity, Intent intent) {
		if (activity != null && intent != null) {
			if (!pluginMode) {
				activity.startActivity(intent);
				activity.overridePendingTransition(getResourceId("anim",
						"mall_push_left_in"),
						getResourceId("anim", "mall_push_not_move"));
			} else {
				launchActivity(intent);
				hostActivity.overridePendingTransition(getResourceId("anim",
						"mall_push_left_in"),
						getResourceId("anim", "mall_push_not_move"));
			}
		}
	}

	// Looks up a resource id by reflection on the nested classes of the app's R class
	public int getResourceId(String key, String value) {
		final String pkgname = getPackageName();
		int id = 0;
		try {
			// Walks the nested classes of R, such as "pkg.R$anim", and compares the part after "$"
			// with key.
			for (Class cls : Class.forName(pkgname + ".R").getClasses()) {
				if (cls.getName().split("\\$")[1].equals(key)) {
					// Reads the static int field named by value; a missing class or field leaves
					// id at 0 and only prints the exception.
					id = cls.getField(value).getInt(cls);
					break;
				}
			}
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		}
		return id;
	}

	 /**
	  * Returns the first non-loopback IPv4 address, in interface enumeration order, as a dotted
	  * string; returns null when there is none or when anything throws.
	  */
	 public String getLocalIpAddress() {
	  try {
	   for (Enumeration en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
	    NetworkInterface intf = (NetworkInterface) en.nextElement();
	    for (Enumeration enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
	     InetAddress inetAddress = (InetAddress) enumIpAddr.nextElement();
	     if (!inetAddress.isLoopbackAddress() && (inetAddress instanceof Inet4Address)) {
	      return inetAddress.getHostAddress().toString();
	     }
	    }
	   }
	  } catch (Exception ex) {}
	  return null;
	 }
}
