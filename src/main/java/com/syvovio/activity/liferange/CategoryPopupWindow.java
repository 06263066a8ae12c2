/*
 * Shows a grid of categories in a popup placed near the bottom of the activity's window, and dims
 * that window while the popup is open. The adapter binds each category's name and remote icon, and
 * marks the cell whose ID equals selectedCategoryId. Tapping a cell sends the cell's position to
 * the caller's handler and closes the popup. initView sizes the popup from the screen width in the
 * constructor, so showAtBottom can only be called after construction. dismiss puts the window back
 * to full opacity whether the popup closes from a tap or from the back key.
 */
package com.syvovio.activity.liferange;

import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.syvovio.chcare.core.webapi.bean.BBSCategoryView;

import com.syvovio.activity.DataLoadingActivity;
import com.syvovio.activity.util.BitmapUtils;
import com.syvovio.common.Logger;
import com.syvovio.mhome.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class CategoryPopupWindow extends PopupWindow implements
		View.OnKeyListener {
	private DataLoadingActivity activity;
	private Handler handler;

	/**
	 * Replaced in the constructor by the caller's list object itself, not a copy, so the adapter
	 * reads whatever that list holds when the grid binds.
	 */
	private List<BBSCategoryView> categories = new ArrayList<BBSCategoryView>();
	/**
	 * Compared against each category's getID() to choose which cell shows the select icon; a tap
	 * does not update it.
	 */
	private int selectedCategoryId;
	private GridView gridView;

	private ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions displayOptions;
	/**
	 * Vertical distance of the popup above the bottom edge, computed in initView and used by
	 * showAtBottom.
	 */
	private int bottomOffset;

	public CategoryPopupWindow(DataLoadingActivity activity, Handler handler,
			List<BBSCategoryView> categories, int categoryId) {

		this.activity = activity;
		this.handler = handler;
		this.categories = categories;
		this.selectedCategoryId = categoryId;

		// The shared loader is initialised before the display options are built and before the
		// adapter can request any icon.
		BitmapUtils.initImageLoader();
		loadPlaceholder();
		initView();
	}

	private void initView() {

		LayoutInflater inflater = LayoutInflater.from(activity);

		View contentView = inflater.inflate(R.layout.living_category_window,
				null);

		gridView = (GridView) contentView.findViewById(R.id.grid_view);
		gridView.setAdapter(new CategoryGridAdapter());

		DisplayMetrics display = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(display);

		// Both sizes scale with screen width, and the multiplication runs before the integer
		// division so no precision is lost. A 1080-pixel-wide screen gives 1080*680/720 = 1020 px
		// of width and 1080*56/720 = 84 px of bottom offset.
		int popupWidth = display.widthPixels * 680 / 720;
		bottomOffset = display.widthPixels * 56 / 720;

		setContentView(contentView);
		setWidth(popupWidth);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setAnimationStyle(R.style.popup_alt_anim);
		// The popup takes focus so that key events reach the content view, whose listener below
		// handles the back key.
		setFocusable(true);

		contentView.setFocusable(true);
		contentView.setFocusableInTouchMode(true);
		contentView.setOnKeyListener(this);
	}

	public void showAtBottom() {

		// Dropping the activity window's alpha to 0.35 dims everything behind the popup; the
		// dismiss override sets it back to 1.0.
		WindowManager.LayoutParams params = activity.getWindow().getAttributes();
		params.alpha = 0.35f;
		activity.getWindow().setAttributes(params);

		// With BOTTOM gravity the y value is measured up from the bottom edge, so the popup sits
		// bottomOffset pixels above it, horizontally centred.
		showAtLocation(activity.getWindow().getDecorView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, bottomOffset);
	}

	@Override
	public void dismiss() {
		super.dismiss();

		WindowManager.LayoutParams params = activity.getWindow().getAttributes();
		params.alpha = 1.0f;
		activity.getWindow().setAttributes(params);
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {

		boolean ret = false;
		// Only ACTION_DOWN is handled, so one back press closes the popup once and the matching up
		// event is not consumed.
		if (isShowing() && keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {

			dismiss();
			ret = true;
		}
		return ret;
	}

	private void loadPlaceholder() {
		// The options are built only on the first call and reused by every cell.
		if (displayOptions == null) {
			displayOptions = BitmapUtils.buildDisplayOptions(
					R.drawable.empty_photo, false);
		}
	}

	private class CategoryGridAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return categories.size();
		}

		@Override
		public Object getItem(int position) {
			return categories.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Item IDs are simply positions; the category's own ID is read from the item when
			// binding.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			try {

				BBSCategoryView category = categories.get(position);

				// Recycled views keep their ViewHolder in the tag, so the three child lookups
				// happen only when a view is first inflated.
				if (convertView == null) {
					convertView = LayoutInflater.from(activity).inflate(
							R.layout.lf_item, null);
					holder = new ViewHolder();

					holder.image = (ImageView) convertView
							.findViewById(R.id.category_img);

					holder.selectIcon = (ImageView) convertView
							.findViewById(R.id.select_icon);

					holder.name = (TextView) convertView
							.findViewById(R.id.category_txt);

					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}

				holder.name.setText(category.getName());

				// The icon URL comes from the category's pic value with a quality parameter
				// appended, and the loader fills the holder's ImageView asynchronously using the
				// empty_photo display options.
				String iconUrl = BitmapUtils.buildFileUrl(category.getPic(),
						false);
				iconUrl += "&quality=4";

				if (iconUrl != null && iconUrl.length() > 2) {

					imageLoader.displayImage(iconUrl, holder.image, displayOptions);
				}

				// A fresh listener is attached on every bind because a recycled view can now stand
				// for a different position and a different select icon.
				convertView.setOnClickListener(new CategoryItemClickListener(
						position, holder.selectIcon));

				if (selectedCategoryId == category.getID()) {
					holder.selectIcon.setVisibility(View.VISIBLE);
				} else {
					holder.selectIcon.setVisibility(View.INVISIBLE);
				}

			} catch (Exception e) {
				Logger.logError(this, e.getMessage());
			}

			return convertView;
		}

		public class ViewHolder {

			ImageView image;
			ImageView selectIcon;
			TextView name;

		}
	}

	/**
	 * Carries the position and the select icon of the cell that was bound, so a tap reports the
	 * right index.
	 */
	class CategoryItemClickListener implements View.OnClickListener {

		int position;
		ImageView imageView;

		public CategoryItemClickListener(int position, ImageView imageView) {
			this.position = position;
			this.imageView = imageView;
		}

		@Override
		public void onClick(View v) {

			// Only arg1 carries data; what stays 0, so the receiving handler tells the choice
			// apart by arg1 alone.
			Message msg = new Message();
			msg.arg1 = position;
			handler.sendMessage(msg);

			// The tapped cell's icon is shown just before the popup closes; icons on other cells
			// are left unchanged.
			imageView.setVisibility(View.VISIBLE);
			dismiss();
		}
	}
}
