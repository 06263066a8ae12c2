/*
 * Loads the image at the intent's data URI and shows it. When the header's right button is
 * pressed, it crops the largest centred region with the aspect ratio width:height, scales that
 * region to exactly width × height, and writes it to the file path in save_uri. onInit decodes the
 * image once into source, which saveCrop later reads. If decoding fails, the activity finishes
 * before any button is wired.
 */
package com.syvovio.activity.crop;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.syvovio.activity.DataLoadingActivity;
import com.syvovio.activity.util.ToastUtil;
import com.syvovio.activity.widget.ActivityHeaderLayout;
import com.syvovio.mhome.R;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 裁剪图片：显示 Intent 数据所指的图，按“完成”时从中间截取 width:height 的一块，缩放到
 * width × height，写到附加数据 save_uri 给的路径（is_alpha 时为 PNG，否则 JPEG），返回 RESULT_OK。
 */
public class CropImageActivity extends DataLoadingActivity {
	private Bitmap source;

	@Override
	protected void onInit(Bundle savedInstanceState) {
		super.onInit(savedInstanceState);
		try (InputStream in = getContentResolver().openInputStream(getIntent().getData())) {
			source = BitmapFactory.decodeStream(in);
		} catch (Exception e) {
			source = null;
		}
		if (source == null) {
			ToastUtil.show(R.string.crop_failed);
			finish();
			return;
		}
		((ImageView) findViewById(R.id.crop_image)).setImageBitmap(source);
		ActivityHeaderLayout header = (ActivityHeaderLayout) findViewById(R.id.title_layt);
		header.getmBtnBack().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		header.getmBtnRt().setText(R.string.done);
		header.getmBtnRt().setVisibility(View.VISIBLE);
		header.getmBtnRt().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveCrop();
			}
		});
	}

	private void saveCrop() {
		Bundle extras = getIntent().getExtras();
		int width = extras.getInt("width");
		int height = extras.getInt("height");
		// 取源图中最大的 width:height 区域，居中
		int cropWidth = Math.min(source.getWidth(), source.getHeight() * width / height);
		int cropHeight = Math.min(source.getHeight(), source.getWidth() * height / width);
		Bitmap cropped = Bitmap.createBitmap(source, (source.getWidth() - cropWidth) / 2,
				(source.getHeight() - cropHeight) / 2, cropWidth, cropHeight);
		Bitmap scaled = Bitmap.createScaledBitmap(cropped, width, height, true);
		boolean alpha = extras.getBoolean("is_alpha");
		try (OutputStream out = new FileOutputStream(extras.getString("save_uri"))) {
			// Quality 90 affects only JPEG; PNG is lossless and ignores it.
			scaled.compress(alpha ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
			// RESULT_OK is set only when compress ran without an exception. On failure the
			// activity still finishes, with the default result.
			setResult(RESULT_OK);
		} catch (Exception e) {
			ToastUtil.show(R.string.crop_failed);
		}
		finish();
	}
}
