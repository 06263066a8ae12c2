/*
 * Lets the user pick local photos in a grid and returns the chosen paths. onInit reads the limit
 * and earlier picks from the intent, fills the grid with PhotoManager's paths and wires the
 * header. onItemClick toggles a path in the selected list within the limit, and the done button
 * returns that list.
 */
package com.syvovio.activity.photo.upload;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.syvovio.activity.DataLoadingActivity;
import com.syvovio.activity.util.ToastUtil;
import com.syvovio.activity.widget.ActivityHeaderLayout;
import com.syvovio.mhome.R;

import java.util.ArrayList;

/**
 * 从相册选图：点图选中或取消，按“完成”以附加数据 select_pic_list 返回选中的路径。
 * 已选的图（has_add_list）在 checkbox 为 false 时算在结果里（调用者以结果替换原表），
 * 为 true 时不算（调用者把结果加到原表后）；总数不超过 max_num。
 */
public class ImgFileListActivity extends DataLoadingActivity implements PhotoGridAdapter.ItemClickCallback {
	private final ArrayList<String> selected = new ArrayList<String>();
	private ArrayList<String> photoPaths;
	private int maxCount;

	@Override
	protected void onInit(Bundle savedInstanceState) {
		super.onInit(savedInstanceState);
		Intent intent = getIntent();
		ArrayList<String> hasAdded = intent.getStringArrayListExtra("has_add_list");
		// Default cap is 4. With checkbox true, earlier picks shrink the cap: max 4 with one
		// earlier pick leaves room for 3 new ones. With checkbox false they are preloaded as
		// selected, so the same case also allows 3 more. If earlier picks reach or pass the cap,
		// nothing more can be added.
		maxCount = intent.getIntExtra("max_num", 4);
		if (hasAdded != null) {
			if (intent.getBooleanExtra("checkbox", false)) {
				maxCount -= hasAdded.size();
			} else {
				selected.addAll(hasAdded);
			}
		}
		photoPaths = new PhotoManager(this).queryPhotoPaths();
		((GridView) findViewById(R.id.img_grid)).setAdapter(new PhotoGridAdapter(this, photoPaths, this));
		ActivityHeaderLayout header = (ActivityHeaderLayout) findViewById(R.id.title_layt);
		header.setTitle(R.string.photo_select_local);
		header.getmBtnBack().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Back finishes without setting a result, so the caller gets RESULT_CANCELED.
				finish();
			}
		});
		header.getmBtnRt().setText(R.string.done);
		header.getmBtnRt().setVisibility(View.VISIBLE);
		header.getmBtnRt().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_OK, new Intent().putStringArrayListExtra("select_pic_list", selected));
				finish();
			}
		});
	}

	@Override
	public void onItemClick(View viewGroup, int position, ImageView selectIcon) {
		String path = photoPaths.get(position);
		// remove returns true only for a path already selected, which deselects it; otherwise the
		// path is added while the count is under the cap.
		if (selected.remove(path)) {
			selectIcon.setVisibility(View.GONE);
		} else if (selected.size() < maxCount) {
			selected.add(path);
			selectIcon.setVisibility(View.VISIBLE);
		} else {
			ToastUtil.show(getString(R.string.add_photo_over_msg, maxCount));
		}
	}
}
