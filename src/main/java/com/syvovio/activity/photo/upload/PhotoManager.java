/*
 * Lists the device's images from the media store, groups their paths by the name of the folder
 * that holds them, and decodes thumbnails off the UI thread. groupByFolder builds on
 * queryPhotoPaths and folderNameOf. loadThumbnail starts one ThumbnailLoadTask per call; the task
 * decodes in the background and hands any non-null result to an ImageLoadCallback on the UI
 * thread.
 */
package com.syvovio.activity.photo.upload;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.syvovio.activity.util.BitmapUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class PhotoManager {
    
    Context context;
    
    public PhotoManager(Context context) {
        this.context = context;
    }
    
    public ArrayList<String> queryPhotoPaths() {
        // The pick intent only carries the external images content URI, which getData returns for
        // the query below.
        Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        Uri uri = intent.getData();
        
        ArrayList<String> imgsPaths = new ArrayList<String>();
        
        String[] proj = { MediaStore.Images.Media.DATA };
        
        try {
            // Only the file path column is requested. Rows with a null path are skipped, and any
            // exception leaves the list holding the paths read so far.
            Cursor cursor = this.context.getContentResolver().query(uri, proj, null, null, null);
            
            if (cursor != null) {
                while (cursor.moveToNext()) {

                    // 获取图片的路径
                    String path = cursor.getString(0);
                    if (path == null) {
                        continue;
                    }
                    File file = new File(path);
                    path = file.getAbsolutePath();
                    imgsPaths.add(path);
                }
                
                cursor.close();
            }
        } catch (Exception e) { 
            e.printStackTrace();
        }
        
        
        return imgsPaths;
    }
    
    public List<PhotoFolder> groupByFolder() {
        List<String> allPhotoPaths = this.queryPhotoPaths();
        List<PhotoFolder> photoFolders;
        if (allPhotoPaths == null || allPhotoPaths.isEmpty()) {
            photoFolders = Collections.emptyList();
        } else {
            Map<String, PhotoFolder> tmp = new TreeMap<String, PhotoFolder>();  
            // Walking the list backwards puts each folder's paths in reverse query order, and the
            // TreeMap orders folders by name. Paths whose folder names match share one PhotoFolder
            // even when their parents differ.
            for (int i = allPhotoPaths.size() - 1; i >= 0; i--) {
                String path = allPhotoPaths.get(i);
                String folderName = this.folderNameOf(path);
                PhotoFolder folder = tmp.get(folderName);
                if (folder == null) {
                    folder = new PhotoFolder();
                    folder.name = folderName;
                    tmp.put(folderName, folder);
                }
                
                folder.paths.add(path);
            }
            
            photoFolders = new ArrayList<PhotoFolder>(tmp.values());
        }
        
        return photoFolders;
    }
    
    /**
     * Returns the segment between the last two slashes; for example, a path ending in
     * /DCIM/Camera/a.jpg gives Camera. With a single slash it returns what precedes that slash, so
     * /a.jpg gives an empty name, and a null path or one with no slash also gives an empty name.
     */
    public String folderNameOf(String photoPath) {
        String folderName = "";
        if (photoPath != null) {
            int end = photoPath.lastIndexOf('/');
            if (end != -1) {
                int start = photoPath.lastIndexOf('/', end - 1);
                folderName = photoPath.substring(start + 1, end);
            }
        }
        
        return folderName;
    }
    
    public void loadThumbnail(ImageView imageView, ImageLoadCallback loadedCallback, String ...params) {
        ThumbnailLoadTask task = new ThumbnailLoadTask(imageView, loadedCallback);
        task.execute(params);
    }
    
    public class ThumbnailLoadTask extends AsyncTask<String, Object, Bitmap> {
        
        ImageView image;
        ImageLoadCallback callback;

        ThumbnailLoadTask(ImageView image, ImageLoadCallback callback) {
            this.image = image;
            this.callback = callback;
        }
        
        @Override
        protected Bitmap doInBackground(String... params) {
            return this.decodeBitmap(params);
        }
        
        /**
         * Decodes each given path, passing 200 for both sizes, and returns only the last result. A
         * missing file or an OutOfMemoryError leaves the loop and returns whatever was decoded
         * before it, possibly null.
         */
        protected Bitmap decodeBitmap(String ...params) {
        	
            Bitmap bitmap = null;
            if (params != null) {
                try {
                	BitmapUtils butil = new BitmapUtils(PhotoManager.this.context);
                    for (int i = 0; i<params.length; i++) {
                        bitmap = butil.decodeUri(Uri.fromFile(new File(params[i])), 200, 200);
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (OutOfMemoryError e) { // out of memory.
                	e.printStackTrace();
                }
            }
            return bitmap;
        }
        
        @Override
        protected void onPostExecute(Bitmap result) {
            deliverResult(result);
        }

        /**
         * Null results are dropped, so the callback runs only for a decoded bitmap and the
         * adapter's image stays cleared after a failed load.
         */
        protected void deliverResult(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            if (bitmap != null) {
                callback.onBitmapLoaded(image, bitmap);
            }
        }
    }

}
