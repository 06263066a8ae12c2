/*
 * Lays out diary thumbnails as 77 dp cells separated by 8 dp, all in row 0 with the column equal
 * to the child index, and loads each URL through Universal Image Loader. setImagesData adds or
 * removes image views to match the URL count, stores the list, and places the children at once,
 * because onLayout does nothing. Each cell's tag holds its index, and a click opens
 * DiaryPhotoDetail with that index and the whole URL list.
 */
package com.syvovio.activity.familydiary;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.syvovio.activity.util.BitmapUtils;
import com.syvovio.activity.util.DisplayUtil;
import com.syvovio.common.EmptyUtils;
import com.syvovio.common.Logger;
import com.syvovio.mhome.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.List;

/**
 * 家庭日志主页九宫格布局
 * 
 */
public class NineGridlayout extends ViewGroup {
    /**
     * 单个Item 的宽度 77 DP
     */
    private final int cellWidth = DisplayUtil.dpToPx(getContext(), 77f);
    /**
     * 单个Item 的高度 77 DP
     */
    private final int cellHeight = DisplayUtil.dpToPx(getContext(), 77f);
    /**
     * 间隔 8 DP
     */
    private int gap = DisplayUtil.dpToPx(getContext(), 8f);
    /**
     * 列数,多少个
     */
    private int columns;
    /**
     * 行数,第几排
     */
    private int rows;
    private List<String> imageUrls;
    private DisplayImageOptions imageOptions;
    private int num = 2;

    private ImageLoader imageLoader = ImageLoader.getInstance();
    private String logTag = "NineGridlayout";

    public NineGridlayout(Context context) {
        this(context, null);
    }

    public NineGridlayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Runs BitmapUtils.initImageLoader on every construction, before any displayImage call.
        BitmapUtils.initImageLoader();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {}

    /**
     * 布局子控件
     */
    private void layoutChildren() {
        // imageUrls must be set, which setImagesData does just before calling this.
        final int count = imageUrls.size();
        final LayoutParams params = getLayoutParams();
        for (int i = 0; i < count; i++) {
           int[] pos = computePosition(i);
            int left = (cellWidth+gap) * pos[1];
            int top = (cellHeight+gap) * pos[0];
            int right = left + cellWidth;
            int bottom = top + cellHeight;
            // The layout's own height is set to one cell on every pass; for example, index 2 spans
            // 170 dp to 247 dp horizontally and 0 to 77 dp vertically.
            params.height = cellHeight;
            setLayoutParams(params);
            Logger.logInfo(logTag, "left=" + left + "top=" + top + "right=" + right + "bottom=" + bottom);
            layoutChild(left, top, right, bottom, i);
        }
    }

    private void layoutChild(int left, int top, int right, int bottom, int i) {
        NineGridImageView childView = (NineGridImageView) getChildAt(i);
        // The click listener reads this tag when clicked, so the index follows the latest layout.
        childView.setTag(i);
        imageLoader.displayImage(formatImageUrl(imageUrls.get(i)), childView, imageOptions);
        childView.layout(left, top, right, bottom);
    }

    /**
     * 或者每个信息项所在的位置（行和列）
     * 
     * @return m[0]：行，m[1]：列
     */
    private int[] computePosition(int childIndex) {
        int[] m = new int[2];
        // The row is rows, which setColumns sets to 0; the column equals childIndex when it is
        // below columns and stays 0 otherwise, so index 3 of 5 gives {0, 3}.
        m[0] = rows;
        for (int x = 0; x < columns; x++) {
            if (x == childIndex) {
                m[1] = x;
                break;
            }
        }
        return m;
    }

    /**
     * 传入图片data 在线链接
     */
    public void setImagesData(String[] dataList) {
        // Null and empty arrays both become an empty list, which removes the images. The list
        // built here is always an ArrayList.
        if (dataList == null || dataList.length == 0) {
            setImagesData(new ArrayList<String>());
        } else {
            List<String> list = new ArrayList<String>(dataList.length);
            for (String item : dataList) {
                list.add(item);
            }
            setImagesData(list);
        }
    }

    public void setImagesData(List<String> dataList) {
        try {
            if (EmptyUtils.isEmptyCollection(dataList)) {
                // The drawables are cleared and the cells removed, so no empty cell stays to open
                // the previous photos; the next call adds its views afresh.
                clearImages();
                removeAllViews();
                imageUrls = null;
            } else {
                int size = dataList.size();
                // Uses the URL count as the column count and resets rows to 0.
                setColumns(size);
                // 处理显示逻辑
                // 1、先判断之前有没有数据 若没有为初始化 直接添加即可
                if (imageUrls == null) {
                    for (int i = 0; i < size; i++) {
                        addView(createImageView(), generateDefaultLayoutParams());
                    }
                } else {
                    // 之前有数据
                    int currentCount = imageUrls.size();
                    if (currentCount > size) {
                        removeViews(size - 1, currentCount - size);
                    } else if (currentCount < size) {
                        // Adds only the missing views; existing views are reused and get new URLs
                        // in layoutChild.
                        for (int i = 0; i < size - currentCount; i++) {
                            addView(createImageView(), generateDefaultLayoutParams());
                        }
                    }
                }
                // The list is stored by reference and later handed to DiaryPhotoDetail on each
                // click.
                this.imageUrls = dataList;
                // The options are built once, on the first non-empty call.
                initImageOptions();
                layoutChildren();
            }
        } catch (Exception e) {
            Logger.logError(this, e);
        }
    }

    /**
     * 清空图片
     */
    private void clearImages() {
        for (int i = getChildCount() - 1; i >= 0; i--) {
            NineGridImageView child = (NineGridImageView) getChildAt(i);
            child.setImageDrawable(null);
        }
    }

    private void initImageOptions() {
        if (imageOptions == null) {
            try {
                // The same placeholder covers loading, empty URIs and failures; memory caching is
                // off, disk caching on, and RGB_565 uses 2 bytes per pixel against 4 for
                // ARGB_8888.
                imageOptions = new DisplayImageOptions.Builder()
                        .showImageOnLoading(R.drawable.empty_photo)
                        .showImageForEmptyUri(R.drawable.empty_photo)
                        .showImageOnFail(R.drawable.empty_photo)
                        .resetViewBeforeLoading(false)
                        .cacheInMemory(false)
                        .cacheOnDisk(true)
                        .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                        .bitmapConfig(Bitmap.Config.RGB_565)
                        .displayer(new com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer())
                        .handler(new Handler()).build();
            } catch (Exception e) {
                Logger.logError(this, e);
            }
        }
    }

    /**
     * Always resets rows to 0, so every cell lands in the first row.
     */
    private void setColumns(int childCount) {
        rows = 0;
        columns = childCount;
        Logger.logInfo(logTag, "mColumns=" + columns + "mRows=" + rows);
    }

    /**
     * 创建imageViews
     */
    private NineGridImageView createImageView() {
        final NineGridImageView imageView = new NineGridImageView(getContext());
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The position comes from the tag set in layoutChild at click time.
                    int position = (Integer) imageView.getTag();
                    Intent intent = new Intent(getContext(), DiaryPhotoDetail.class);
                    intent.putExtra("CurrentPos", position);
                    intent.putStringArrayListExtra("PicList", (ArrayList<String>) imageUrls);
                    getContext().startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        imageView.setBackgroundColor(Color.parseColor("#f5f5f5"));
        return imageView;
    }

    private String formatImageUrl(String imagePath) {
        try {
            // On failure the path is returned unchanged.
            imagePath = BitmapUtils.buildFileUrl(imagePath, false);
        } catch (Exception e) {
            Logger.logError(this, e);
        }
        return imagePath;
    }

    public int getmNum() {
        return num;
    }

    public void setmNum(int num) {
        this.num = num;
    }

    public int getGap() {
        return gap;
    }

    /**
     * Only affects positions computed by later setImagesData calls, since the layout is not redone
     * here.
     */
    public void setGap(int gap) {
        this.gap = gap;
    }
}
