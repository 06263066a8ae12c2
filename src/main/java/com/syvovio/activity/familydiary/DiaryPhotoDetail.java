/*
 * Shows the photos passed in the starting Intent as a swipeable full-screen pager, opening at a
 * given index and tracking the current page in an "n/total" label. The same path conversion feeds
 * both image loading and saving, so the save button can take the downloaded file from
 * ImageLoader's disk cache by that key and copy it to the gallery. Tapping a photo closes the
 * activity.
 */
package com.syvovio.activity.familydiary;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.syvovio.activity.DataLoadingActivity;
import com.syvovio.activity.photo.ViewPagerFixed;
import com.syvovio.activity.util.BitmapUtils;
import com.syvovio.activity.util.ToastUtil;
import com.syvovio.activity.widget.other.photoview.PhotoViewHelper;
import com.syvovio.activity.widget.other.photoview.PhotoViewImpl;
import com.syvovio.common.EmptyUtils;
import com.syvovio.common.Logger;
import com.syvovio.mhome.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.List;

public class DiaryPhotoDetail extends DataLoadingActivity implements ViewPager.OnPageChangeListener, View.OnClickListener {

    private ViewPagerFixed viewPager;

    private TextView pageIndicator;

    private Button saveButton;

    private int currentPosition;

    private List<String> photoPaths;

    private PhotoPagerAdapter pagerAdapter;

    private ImageLoader imageLoader = ImageLoader.getInstance();

    private DisplayImageOptions placeholderOptions;

    private com.nostra13.universalimageloader.cache.disc.DiskCache diskCache;

    @Override
    protected void onInit(Bundle savedInstanceState) {
        super.onInit(savedInstanceState);
        setContentView(R.layout.diary_photo_detail);
        viewPager = (ViewPagerFixed) findViewById(R.id.diary_photo_pager);
        pageIndicator = (TextView) findViewById(R.id.diary_photo_text);
        saveButton = (Button) findViewById(R.id.diary_photo_save);
        saveButton.setOnClickListener(this);
        BitmapUtils.initImageLoader();
        initPlaceholderOptions();
        // Runs after the placeholder options exist, because the adapter created here loads its
        // pages with them.
        loadIntentData();
    }

    /**
     * Reads "CurrentPos" (default 0) and "PicList". With no photos nothing is set up, which leaves
     * diskCache and the adapter null.
     */
    private void loadIntentData() {
        Intent intent = getIntent();
        currentPosition = intent.getIntExtra("CurrentPos", 0);
        photoPaths = intent.getStringArrayListExtra("PicList");
        if (!EmptyUtils.isEmptyCollection(photoPaths)) {
            diskCache = imageLoader.getDiskCache();
            try {
                pagerAdapter = new PhotoPagerAdapter();
                viewPager.setAdapter(pagerAdapter);
                // The first page is set before the listener is registered, so onPageSelected does
                // not run for it and the label is written by hand below. A single photo hides the
                // label.
                viewPager.setCurrentItem(currentPosition);
                viewPager.setEnabled(false);
                viewPager.setOnPageChangeListener(this);
                if (photoPaths.size() == 1) {
                    pageIndicator.setVisibility(View.GONE);
                } else {
                    pageIndicator.setText((currentPosition + 1) + "/" + photoPaths.size());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.diary_photo_save) {
            savePhoto();
        }
    }

    /**
     * Saves the photo on the current page. Its path goes through resolveImagePath, so the
     * disk-cache key matches the URL the pager loaded, and a toast reports the result.
     */
    private void savePhoto() {
        String imageUrl = photoPaths.get(currentPosition);

        imageUrl = resolveImagePath(imageUrl);
        File source = diskCache.get(imageUrl);
        if (BitmapUtils.saveImageToGallery(getApplicationContext(), source)) {
            ToastUtil.show(R.string.save_photo_success_to_photowalldir);
        } else {
            ToastUtil.show(R.string.save_photo_failed);
        }

    }

    @Override
    public void onPageScrollStateChanged(int arg0) {

    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {

    }

    @Override
    public void onPageSelected(int truePosition) {
        this.currentPosition = truePosition;
        pageIndicator.setText((currentPosition + 1) + "/" + photoPaths.size());
    }

    class PhotoPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return photoPaths.size();
        }

        /**
         * Each page inflates its own zoom layout without a parent, adds it to the container and
         * returns the view itself as the page key. isViewFromObject compares that key by identity,
         * and destroyItem removes it. A load failure is only logged.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View zoomLayout = LayoutInflater.from(DiaryPhotoDetail.this).inflate(
                    R.layout.image_zoom_layout, null);

            PhotoViewImpl imageView = (PhotoViewImpl) zoomLayout
                    .findViewById(R.id.zoom_image_view);
            // A tap anywhere on the image closes the viewer.
            imageView.setOnViewTapListener(new PhotoViewHelper.OnViewTapListener() {

                @Override
                public void onViewTap(View view, float x, float y) {
                    DiaryPhotoDetail.this.finish();
                }
            });

            try {
                String imageUrl = photoPaths.get(position);
                imageUrl = resolveImagePath(imageUrl);
                imageLoader.displayImage(imageUrl, imageView, placeholderOptions);
            } catch (Exception e) {
                Logger.logError(this, e);
            }

            container.addView(zoomLayout);
            return zoomLayout;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup view, int position, Object object) {
            view.removeView((View) object);
        }
    }

    /**
     * If conversion throws, the unconverted path is returned, so loading and saving still try the
     * original string.
     */
    private String resolveImagePath(String imageUrl) {
        try {
            Logger.logDebug(this, "    " + imageUrl);
            imageUrl = BitmapUtils.buildFileUrl(imageUrl, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return imageUrl;
    }

    /**
     * Built once; repeated calls keep the first options.
     */
    private void initPlaceholderOptions() {
        if (placeholderOptions == null) {
            placeholderOptions = BitmapUtils.buildDisplayOptions(R.drawable.empty_photo, false);
        }
    }

}
