/*
 * Downloads an avatar into the image loader's disk cache only, skipping the memory cache. When
 * built with user ids, the task then renames the cached file to "<current id>.tmp" in the cache
 * directory and removes the previous user's "<previous id>.tmp". Loading is asynchronous: the
 * rename runs in the completion listener, while the deletion runs right after loadImage is issued.
 * doInBackground ignores its parameters.
 */
package com.syvovio.service.task;

import android.graphics.Bitmap;
import android.view.View;

import com.syvovio.activity.util.BitmapUtils;
import com.syvovio.task.BackgroundTask;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;

public class AvatarCacheTask extends BackgroundTask<Integer, Void, Void> {

	private String previousKey;
	private String currentKey;
	private String imageUrl;
	private ImageLoader imageLoader;

	public AvatarCacheTask(int currentUserId, int previousUserId) {
		this.previousKey = String.valueOf(previousUserId);
		this.currentKey = String.valueOf(currentUserId);
		this.imageUrl = BitmapUtils.buildFileUrl(currentUserId, false);
	}

	/**
	 * Leaves both keys null, so the image is only cached, with no rename and no deletion.
	 */
	public AvatarCacheTask(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	@Override
	protected Void doInBackground(Integer... params) {

		BitmapUtils.initImageLoader();
		imageLoader = ImageLoader.getInstance();

		// A null URL, or one shorter than five characters, is skipped, though the loader is still
		// initialized first.
		if (imageUrl == null || imageUrl.length() < 5)
			return null;

		// load image to cache
		DisplayImageOptions options = new DisplayImageOptions.Builder().
				cacheInMemory(false).
				cacheOnDisk(true).
				build();
		imageLoader.loadImage(imageUrl, options, new ImageLoadingListener() {

			@Override
			public void onLoadingStarted(String imageUri, View view) {
				
			}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				
			}

			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				// rename cache
				if (currentKey == null)
					return;
				
				try {
					File file = imageLoader.getDiskCache().get(imageUri);
					if (file != null && file.exists()) {
						File target = new File(imageLoader.getDiskCache().getDirectory(), currentKey + ".tmp");
						// An existing target file is replaced by the freshly cached file.
						if (target.exists())
							target.delete();
						// The rename result is not checked, and a failure leaves the file at its
						// original cache path.
						file.renameTo(target);
					}
				} catch (Exception e) { }
			}

			@Override
			public void onLoadingCancelled(String imageUri, View view) {
				
			}
		});
		
		// delete existed cache
		try {
			// Equal ids keep the file, e.g. previous 9 and current 9 skip deletion, whereas
			// previous 7 and current 9 delete "7.tmp".
			if (previousKey != null && previousKey.length() > 0 && !previousKey.equals(currentKey)) {
				File file = new File(imageLoader.getDiskCache().getDirectory(), previousKey + ".tmp");
				file.delete();
			}
		} catch (Exception e) { }

		return null;
	}
}
