/*
 * Backs a three-column photo grid in which each cell shows a thumbnail that PhotoManager decodes
 * in the background, plus a select icon when the cell is marked. Decoded thumbnails are cached in
 * bitmaps by position and dropped when a recycled cell moves to another position, so the cache
 * roughly follows the cells on screen. A click hands the cell's icon to the caller's
 * ItemClickCallback, which sets the icon's visibility. The adapter then stores that visibility in
 * marked, so the mark survives recycling. Pressing a cell darkens its image until the touch ends.
 */
package com.syvovio.activity.photo.upload;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.syvovio.mhome.R;

import java.util.List;

public class PhotoGridAdapter extends BaseAdapter {
    
    private Context context;
    private List<String> photoPaths;
    private PhotoManager photoLoader;

    /**
     * Cached thumbnails indexed like photoPaths; a null slot means the thumbnail is loaded again
     * when its cell is next bound.
     */
    public Bitmap[] bitmaps;
    
    private ItemClickCallback clickListener;
    private int selectedPosition = -1;
    /**
     * Selection state per position, copied from the icon's visibility after each click and used to
     * restore the icon when a cell is rebound.
     */
    boolean[] marked;

    public PhotoGridAdapter(Context context, List<String> photoPaths, ItemClickCallback clickListener) {
        this.context = context;
        this.photoPaths = photoPaths;
        this.clickListener = clickListener;

        // Both arrays are sized once from the list, so every position getCount reports must stay
        // within them.
        this.bitmaps = new Bitmap[photoPaths.size()];
        this.photoLoader = new PhotoManager(context);
        marked = new boolean[photoPaths.size()];
    }
    
    @Override
    public int getCount() {
        return photoPaths.size();
    }

    @Override
    public Object getItem(int position) {
        return photoPaths.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
    	
    	DisplayMetrics localDisplayMetrics = new DisplayMetrics();
	    ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(localDisplayMetrics);
	    // Three cells per row with 4 pixels set aside for spacing; for example, a 1080-pixel-wide
	    // screen gives (1080 - 4) / 3 = 358 pixels per side.
	    int itemWH = (localDisplayMetrics.widthPixels - 4) / 3;
    	
        View view; 
        ViewHolder holder;
        
        if(convertView != null){
        	holder = (ViewHolder)convertView.getTag();
        	view = convertView;
        	// The item now shows another photo, so the thumbnail of the one it showed is let go.
        	if((Integer)holder.image.getTag() != position){
        		bitmaps[(Integer)holder.image.getTag()] = null;
        	}
        } else {
        	this.selectedPosition = position;
        	view = LayoutInflater.from(context).inflate(R.layout.imgsitem, null);
        	view.setLayoutParams(new AbsListView.LayoutParams(itemWH, itemWH));
        	holder = new ViewHolder();
        	holder.image = (ImageView)view.findViewById(R.id.imageView1);
        	holder.selectIcon = (ImageView)view.findViewById(R.id.select_icon);
        	view.setTag(holder);
        	
        	addOnTouchListener(view);
        }
        // The image's tag records the position it now shows; the recycling check above and
        // ItemImageCallback both compare against it.
        holder.image.setTag(position);
        holder.selectIcon.setVisibility(marked[position] ? View.VISIBLE : View.GONE);
        
        // The image is cleared before loading so a recycled cell does not keep showing the
        // previous photo while the new thumbnail decodes.
        if(bitmaps[position]==null){
            holder.image.setImageBitmap(null);
            photoLoader.loadThumbnail(holder.image, new ItemImageCallback(position), photoPaths.get(position));
        }else{
        	holder.image.setImageBitmap(bitmaps[position]);
        }
        
        // A new listener is set on every bind because the position it carries changes when the
        // cell is reused.
        view.setOnClickListener(new ItemClickListener(position, holder.selectIcon));

        return view;
    }
    
    class ViewHolder {
        ImageView image;
        ImageView selectIcon;
    }
    
    /**
     * Receives a finished thumbnail for one position from PhotoManager's onPostExecute, so it runs
     * on the UI thread.
     */
    public class ItemImageCallback implements ImageLoadCallback {

    	int position;
    	
        public ItemImageCallback(int p) {
        	this.position = p;
        }
        
		@Override
        public void onBitmapLoaded(ImageView target, Bitmap loadedBitmap) {
        	// A thumbnail that arrives after its item went on to another photo is not kept.
        	if(Integer.valueOf(position).equals(target.getTag())){
        		bitmaps[position] = loadedBitmap;
        		target.setImageBitmap(loadedBitmap);
        	}
        }
    }
    
    class ItemClickListener implements View.OnClickListener {
        int position;
        ImageView icon;

        public ItemClickListener(int position, ImageView iamgeView) {
            this.position = position;
            this.icon     = iamgeView;
        }
        
        @Override
        public void onClick(View view) {
            if (photoPaths == null) return;
            if (clickListener != null) {
                clickListener.onItemClick(view, this.position, icon);
                // Runs after the callback, so the icon visibility the caller just set is the value
                // that gets stored.
                marked[this.position] = icon.getVisibility() == View.VISIBLE;
            }   
        }
    }
    

    public interface ItemClickCallback {
        /**
         * @param viewGroup : click of the item view
         * @param position  : position of the item view
         * @param imageView : you can change the photo select state by the UI you defined
         */
        void onItemClick(View viewGroup, int position, ImageView imageView);
    }
    
    /**
     * Darkens the image while a finger is down and restores it on release or cancel. Returning
     * false leaves the event to normal click handling, so onClick still fires.
     */
    private void addOnTouchListener(final View itemView){
    	
    	itemView.setOnTouchListener(new android.view.View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				ViewHolder holder = (ViewHolder)itemView.getTag();
				switch (event.getAction()) {
				
					case MotionEvent.ACTION_DOWN:
						adjustBrightness(holder.image, -80);
						break;
					
					case MotionEvent.ACTION_CANCEL:
					case MotionEvent.ACTION_UP:
						adjustBrightness(holder.image, 0);
						break;
					default:
						break;
				}
				return false;
			}
		});
    }
    
    /**
     * Adds the brightness value to the red, green and blue channels and leaves alpha alone. For
     * example, -80 lowers each channel by 80 out of 255, and 0 gives the identity matrix, which
     * removes the effect.
     */
    private void adjustBrightness(ImageView iv, int brightness){
    	
    	ColorMatrix cMatrix = new ColorMatrix();   
        cMatrix.set(new float[] { 1, 0, 0, 0, brightness,   
                                  0, 1, 0, 0, brightness,
                                  0, 0, 1, 0, brightness,
                                  0, 0, 0, 1, 0 });
          
        // Apply the effect to the ImageView   
        iv.setColorFilter(new ColorMatrixColorFilter(cMatrix));
    }
}
