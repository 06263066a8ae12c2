/*
 * Shows a scrolling strip of photo thumbnails built from drawable resource ids, laid out in a
 * one-row GridView inside the container and scroll view inherited from ScrollArrowLayout.
 * setPhotoContent sizes the container, grid and scroll view, then installs a PhotoSlideAdapter
 * that adds one extra cell after the photos. A tap on a cell moves a highlight background to that
 * cell and passes its position to the inherited itemClickListener.
 */
package com.syvovio.activity.photo.pictab;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.syvovio.activity.widget.ScrollArrowLayout;
import com.syvovio.mhome.R;

import java.util.ArrayList;
import java.util.List;

public class PhotoSlideView extends ScrollArrowLayout {
    /**
     * Cell that currently carries the highlight background; null until the first tap, and its
     * background is cleared on the next tap before the new cell is marked.
     */
    private View selectedView;
    private List<String> photoIdList = new ArrayList<String>();

    public PhotoSlideView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void initAttributes(AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlideView);
        // A transparent selector replaces the grid's default press highlight, so the background
        // set in onItemClick is the only selection mark.
        gridView.setSelector(new ColorDrawable(0));
        gridView.setOnItemClickListener(this);
        a.recycle();
    }

    /**
     * 设置图集内容
     *
     * @param resIds 资源id数组
     */
    public void setPhotoContent(int[] resIds) {
        // Null or empty input returns before any size or adapter change, so whatever was shown
        // before stays.
        if (resIds == null || resIds.length == 0) {
            return;
        }
        container.getLayoutParams().height = (int) (80 * metrics.density);
        int count = resIds.length;
        PhotoSlideAdapter adapter = new PhotoSlideAdapter(getContext(), resIds);

        gridView.setAdapter(adapter);

        // One column per cell, photos plus the extra cell, keeps every cell on a single row.
        gridView.setNumColumns(count + 1);
        // For example, 4 images at density 2.0 give 5 * 2.0 * 65.5 = 655 px.
        gridView.getLayoutParams().width = (int) ((count + 1) * metrics.density * 65.5f);
        gridView.getLayoutParams().height = (int) (80 * metrics.density);
        int columnWidth = (int) (1 * metrics.density);
        gridView.setColumnWidth(columnWidth);

        // The scroll view is as wide as the screen while the grid gets the width computed above,
        // so a grid wider than the screen extends past the visible width.
        scrollView.getLayoutParams().width = metrics.widthPixels;
        scrollView.getLayoutParams().height = (int) (80 * metrics.density);


        adapter.notifyDataSetChanged();
    }

    /**
     * Supplies resIds.length + 1 cells, one per photo resource and then a final extra cell;
     * getItem and getItemId both return the position itself.
     */
    class PhotoSlideAdapter extends BaseAdapter {
        LayoutInflater inflater;
        int[] resIds;
        public int selectedPosition = 0;

        public PhotoSlideAdapter(Context context, int[] resIds) {
            this.inflater = LayoutInflater.from(context);
            this.resIds = resIds;
        }

        @Override
        public int getCount() {
            return resIds.length + 1;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = inflater.inflate(R.layout.photoslide_item, null);
            }
            ImageView contentImage = (ImageView) view.findViewById(R.id.content_image);
            // Each thumbnail is fixed at 61.5 x 76 dp, for example 123 x 152 px at density 2.0.
            contentImage.getLayoutParams().height = (int) (76 * metrics.density);
            contentImage.getLayoutParams().width = (int) (61.5 * metrics.density);
            Bitmap bitmap = null;
            BitmapFactory.Options opt = new BitmapFactory.Options();
            // A sample size of 4 decodes at a quarter of the width and height, which is a
            // sixteenth of the pixels.
            opt.inSampleSize = 4;
            opt.inJustDecodeBounds = false;

            if (position < resIds.length) {
                int resId = resIds[position];
                bitmap = BitmapFactory.decodeResource(getResources(), resId, opt);
            }

            // Position resIds.length is the extra cell: it decodes share_icon but hides the image
            // view.
            if (position == resIds.length) {
                bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.share_icon, opt);
                contentImage.setVisibility(View.GONE);
            }
            contentImage.setImageBitmap(bitmap);

            return view;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (selectedView != null) {//表示上次选中的位置
            selectedView.findViewById(R.id.content_image).setBackgroundResource(0);
        }
        // The tapped cell becomes the new highlight holder; the extra last cell can be tapped too,
        // and its position equals the number of photos.
        selectedView = view;
        view.findViewById(R.id.content_image).setBackgroundResource(R.drawable.photowall_selector);

        System.out.println("parent height = " + parent.getHeight() / metrics.density);
        System.out.println("view height = " + view.getHeight() / metrics.density);
        System.out.println("pic height = " + view.findViewById(R.id.content_image).getHeight() / metrics.density);
        // The position reaches the listener only when one is set; the highlight changes either
        // way.
        if (itemClickListener != null) {
            itemClickListener.onSelected(position);
        }
    }

    public List<String> getPhotoIDList() {
        return photoIdList;
    }
}
