/*
 * Collects image helpers: cropping a bitmap to a circle, decoding files, URIs and streams at
 * reduced sample sizes, building server image URLs, and configuring the shared Universal Image
 * Loader. Decoding first reads only the image bounds, derives an inSampleSize from the target
 * size, and then decodes. On OutOfMemoryError it raises the sample size, and on the last try it
 * switches to RGB_565. initImageLoader sets up the singleton loader once. The display-option
 * builders and getCachedFile rely on that loader being set up. Only decodeUri and decodeStream
 * need an instance, since they use the stored Context's content resolver.
 */
package com.syvovio.activity.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import cn.syvovio.chcare.core.webapi.bean.User;
import cn.syvovio.chcare.core.webapi.util.ApiConfig;

import com.syvovio.CHApplication;
import com.syvovio.common.config.AppConfig;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.utils.ImageSizeUtils;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Bitmap 工具类，处理和图片相关的方法.
 */
public class BitmapUtils {
    private Context context = null;

    public BitmapUtils(Context context) {
        this.context = context;
    }

    /**
     * 圆型图片处理
     * 
     * @param bitmap 原图，处理后会被回收
     * @return Bitmap 圆形图片，出错时返回 null
     */
    public static Bitmap toRoundBitmap(Bitmap bitmap) {
        // Crops the source to a centred square and draws it through a filled circle with SRC_IN,
        // so only pixels inside the circle remain. The source bitmap is recycled, and null is
        // returned if anything throws.
        Bitmap output = null;

        try {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            float roundPx;
            float left, top, right, bottom, dst_left, dst_top, dst_right, dst_bottom;
            // Portrait or square sources keep the top square. For example, 100x150 uses source
            // rows 0..100 and a radius of 50.
            if (width <= height) {
                roundPx = width / 2;// 正方形的圆角
                left = 0;
                top = 0;
                right = width;
                bottom = width;

                height = width;

                dst_left = 0;
                dst_top = 0;
                dst_right = width;
                dst_bottom = width;
            } else {
                roundPx = height / 2;// 圆角

                // Landscape sources are cut evenly on both sides. For example, 200x100 gives clip
                // 50, so source columns 50..150 go into a 100x100 output.
                float clip = (width - height) / 2;

                left = clip;
                right = width - clip;
                top = 0;
                bottom = height;
                width = height;

                dst_left = 0;
                dst_top = 0;
                dst_right = height;
                dst_bottom = height;
            }

            output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);
            final Paint paint = new Paint();
            final Rect src = new Rect((int) left, (int) top, (int) right, (int) bottom);
            final Rect dst = new Rect((int) dst_left, (int) dst_top, (int) dst_right, (int) dst_bottom);
            final RectF rectF = new RectF(dst);

            paint.setAntiAlias(true);

            // 画方形或者圆角
            canvas.drawARGB(0, 0, 0, 0);
            paint.setColor(0xff424242);
            canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
            // SRC_IN keeps the bitmap only where the round rectangle was painted, which makes the
            // corners transparent.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(bitmap, src, dst, paint);
            bitmap.recycle();

        } catch (Exception e) {
            e.printStackTrace();
            output = null;
        }
        return output;
    }

    /**
     * 文件按比例缩放
     * 
     * @param filePath 图片文件
     * @param width 宽度
     * @param height 高度
     * @return
     */
    public static Bitmap decodeFileScaled(String filePath, int width, int height) {
        // Get bitmap bounds
        BitmapFactory.Options o = new BitmapFactory.Options();
        // A bounds-only decode fills outWidth and outHeight without allocating pixels.
        o.inJustDecodeBounds = true;
        @SuppressWarnings("unused")
        Bitmap bm = BitmapFactory.decodeFile(filePath, o);
        o.inJustDecodeBounds = false;
        int actualWidth = o.outWidth;
        int actualHeight = o.outHeight;

        // Passing 0 for both sizes means the actual size is the target, which leads to a scale of
        // 1.
        if (width == 0 && height == 0) {
            width = actualWidth;
            height = actualHeight;
        }

        int scale = ImageSizeUtils.computeMinImageSampleSize(new ImageSize(width, height));
        // When the library's minimum sample size is below 2, the scale becomes the mean of the
        // integer width and height ratios. For example, 4000x3000 into 1000x1000 gives (4+3)/2 =
        // 3, and anything below 1 becomes 1.
        if (scale < 2) {
            int widthScale = actualWidth / width;
            int heightScale = actualHeight / height;
            scale = (widthScale + heightScale) / 2;
            scale = scale <= 0 ? 1 : scale;
        }
        o.inSampleSize = scale;

        o.inPreferredConfig = Bitmap.Config.ARGB_8888;
        o.inPurgeable = true;
        o.inInputShareable = true;

        // decoding with ARGB_8888 and then fall back to RGB_565
        for (int i = 1; i <= 3; i++) {
            try {
                if (i == 3) {
                    o.inPreferredConfig = Bitmap.Config.RGB_565;
                }
                bm = BitmapFactory.decodeFile(filePath, o);
                return bm;
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                o.inSampleSize += i;
            }
        }

        return null;
    }

    /**
     * 解析文件.<br>
     * 解析路径中的文件为{@link Bitmap}类。
     * 
     * @param uri 文件uri
     * @param width 目标宽度
     * @param height 目标高度
     * @return Bitmap
     * @throws FileNotFoundException
     */
    public Bitmap decodeUri(Uri uri, int width, int height) throws FileNotFoundException {
        int scale_w = 1;
        int scale_h = 1;
        InputStream stream = null;
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        try {
            // The first stream is used up by the bounds-only decode, so a second stream is opened
            // for the real decode.
            stream = context.getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(stream, null, o);
        } finally {
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (IOException e) {
            }
        }
        
        // Sampling is applied only when the image is larger than the target on both axes, using
        // the larger ratio. For example, 3000x2000 into 800x600 gives ceil(3.75) = 4 and
        // ceil(3.33) = 4, so 4. Otherwise inSampleSize stays 0, which BitmapFactory treats as 1.
        scale_w = (int) Math.ceil(o.outWidth / (float) width);
        scale_h = (int) Math.ceil(o.outHeight / (float) height);
        if (scale_w > 1 && scale_h > 1) {
            if (scale_w > scale_h) {
                o.inSampleSize = scale_w;
            } else {
                o.inSampleSize = scale_h;
            }
        }

        try {
            stream = context.getContentResolver().openInputStream(uri);
            return decodeStream(stream, o.inSampleSize);
        } finally {
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 解析输入流为 Bitmap，内存不足时增大采样率重试，结束后关闭输入流.
     * 
     * @param stream 输入流
     * @param sampleSize 初始采样率
     * @return Bitmap，失败时返回 null
     */
    public Bitmap decodeStream(InputStream stream, int sampleSize) {
        Bitmap bitmap = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // Only inSampleSize and the memory flags matter here; inJustDecodeBounds ends up false, so
        // pixels are decoded.
        options.inSampleSize = sampleSize;
        options.inJustDecodeBounds = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inPurgeable = true;
        options.inInputShareable = true;

        try {
            // Same retry pattern as decodeFileScaled: the sample size grows after each
            // OutOfMemoryError, and RGB_565 is used on the third try. The stream is always closed,
            // even on failure, and bitmap stays null if no decode succeeds.
            for (int i = 1; i <= 3; i++) {
                try {
                    if (i == 3) {
                        options.inPreferredConfig = Bitmap.Config.RGB_565;
                    }
                    bitmap = BitmapFactory.decodeStream(stream, null, options);
                    break;
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                    options.inSampleSize += i;
                }
            }
        } finally {
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return bitmap;
    }

    /**
     * 生成图片URL地址
     * 
     * @param path
     * @param argument
     * @param isCached
     * @return
     */
    public static String buildUrl(String path, Object argument, boolean isCached) {
        if (path.indexOf("http://") > -1) {
            return null;
        } else {
            StringBuffer urlStr = new StringBuffer();
            urlStr.append(AppConfig.getInstance().getServerUrl() + path);
            if (argument != null) {
                // The path is expected to end in "?". For example, buildFileUrl(12, true) yields
                // serverUrl + "File?pid=12&key=" + access token.
                urlStr.append("pid=");
                urlStr.append(argument);
            }

            if (isCached) {
                urlStr.append("&key=");
                urlStr.append(ApiConfig.getAccessToken());
            }
            return urlStr.toString();
        }
    }

    /**
     * 生成文件及图片的URL地址
     * 
     * @param id
     * @param isCached
     * @return
     */
    public static String buildFileUrl(Object id, boolean isCached) {
        return buildUrl("File?", id, isCached);
    }
    
    /**
     * 生产用户头像的url地址
     * @param person
     * @return
     */
	public static String buildAvatarUrl(User person) {
		if (!TextUtils.isEmpty(person.getPhotoUrl()))  {			
			// Only the part of the photo URL before its first dot is sent, joined to the user ID
			// as an extra photourl parameter.
			String imgType = person.getPhotoUrl().split("\\.")[0];
			return BitmapUtils.buildUrl("userAvatar?", person.getID() + "&photourl=" + imgType, true);
        } else {
            return null;
        }
	}
	
    /**
     * 创建空像素
     * 
     * @param width
     * @param height
     * @return
     */
    public static int[] createBlankPixels(int width, int height) {
        // Row-major pixel array filled with opaque white; pixel (x, y) sits at x + y*width.
        int[] ret = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                ret[x + y * width] = Color.WHITE;
            }
        }
        return ret;
    }
    
    /**
     * 初始化图片加载
     */
    public static void initImageLoader()
    {
        ImageLoader loader = ImageLoader.getInstance();
        // The loader is a process-wide singleton, so it is configured only on the first call.
        if ( !loader.isInited())
        {
            StorageUtils.getCacheDirectory(CHApplication.getInstance());
            ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(CHApplication.getInstance())
            .imageDownloader(new BaseImageDownloader(CHApplication.getInstance()))
            .memoryCacheExtraOptions(180, 135)
             .tasksProcessingOrder(QueueProcessingType.LIFO)
             .denyCacheImageMultipleSizesInMemory()
             .memoryCache(new LruMemoryCache(8 * 1024 * 1024))
             .diskCacheSize(100 * 1024 * 1024) // 100M
             .diskCacheFileCount(100)
             .diskCacheFileNameGenerator(new Md5FileNameGenerator())
             .defaultDisplayImageOptions(DisplayImageOptions.createSimple())
             .build() ;
            
            loader.init(config);
        }
    }
    
    /**
     * 创建图片显示参数（不缓存）
     * @param nRoundedPixels 大于0时设置到显示参数中
     * @param useInSampleSize 选择使用的显示处理类
     * @return
     */
    public static DisplayImageOptions buildDisplayOptions( int nRoundedPixels, boolean useInSampleSize )
    {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPurgeable = true;
        options.inInputShareable = true;
        
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        if ( nRoundedPixels > 0 )
        {
            // These int overloads take a drawable resource ID, so nRoundedPixels is used as the
            // placeholder image for loading, empty URI and failure.
            builder.showImageOnLoading(nRoundedPixels);
            builder.showImageForEmptyUri(nRoundedPixels);
            builder.showImageOnFail(nRoundedPixels);
        }
        builder.resetViewBeforeLoading(false);
        builder.cacheInMemory(false);
        builder.cacheOnDisk(true);
        builder.imageScaleType(ImageScaleType.NONE_SAFE);
        builder.bitmapConfig(Bitmap.Config.ARGB_8888);
        // true selects the circular displayer, and false shows the image unchanged.
        builder.displayer( useInSampleSize ? new CircleBitmapDisplayer() : new SimpleBitmapDisplayer() );
        builder.decodingOptions(options);
        return builder.build();
    }
    
    /**
     * 创建图片显示参数（缓存）
     * @param nRoundedPixels 大于0时设置到显示参数中
     * @param useInSampleSize 选择使用的显示处理类
     * @return
     */
    public static DisplayImageOptions buildCachedDisplayOptions( int nRoundedPixels, boolean useInSampleSize )
    {
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        if ( nRoundedPixels > 0 )
        {
            builder.showImageOnLoading(nRoundedPixels).showImageForEmptyUri(nRoundedPixels).showImageOnFail(nRoundedPixels);
        }
        // Unlike buildDisplayOptions, this version also caches in memory, clears the view before
        // loading, and applies EXIF orientation.
        builder.resetViewBeforeLoading(true).cacheInMemory(true).cacheOnDisk(true);
        
        builder.imageScaleType(ImageScaleType.NONE_SAFE);
        builder.bitmapConfig(Bitmap.Config.ARGB_8888);
        builder.displayer( useInSampleSize ? new CircleBitmapDisplayer() : new SimpleBitmapDisplayer() );
        builder.considerExifParams(true);
        
        return builder.build();
    }
    
    /**
     * 将图片保存到图库
     * 
     * @param context
     *            Context
     * @param file
     *            要保存的图片文件
     * @return 保存成功返回 true
     */
    public static boolean saveImageToGallery(Context context, File file )
    {
        FileInputStream inputStream = null;
        FileOutputStream outputStream = null;
        String folderPath = null;
        File f;
        int length;
        String bcolumEvent = Environment.getExternalStorageState();
        // The copy goes under the app's image directory on external storage when it is mounted,
        // and under the app's private files directory otherwise.
        if (bcolumEvent.equals(Environment.MEDIA_MOUNTED)) {
            folderPath = Environment.getExternalStorageDirectory().getPath() + AppConfig.getInstance().getImageDir();
        } else {
            folderPath = context.getFilesDir().getPath() + AppConfig.getInstance().getImageDir();
        }

        f = new File(folderPath);
        if (!f.exists()) {
            // Creates the missing parent folders too. A failure surfaces later as
            // FileNotFoundException, and the method returns false.
            f.mkdirs();
        }
        
        if ( file != null && file.exists() )
        {
            // The copy keeps the source file name with ".jpg" appended, and overwrites any file
            // already there with that name.
            File newFile = new File( folderPath + "/" + file.getName() + ".jpg" );
    
            try {
                inputStream = new FileInputStream(file);
                outputStream = new FileOutputStream(newFile);
    
                byte buffer[] = new byte[1024];
    
                while ((length = inputStream.read(buffer)) != -1) { // 循环从输入流读取 buffer字节
                    outputStream.write(buffer, 0, length); // 将读取的输入流写入到输出流
                }
                inputStream.close();
                outputStream.close();
                // The media scanner broadcast makes the new file show up in gallery apps. true is
                // returned only after the whole copy has completed.
                context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(newFile)));
                return true;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    if (outputStream != null) {
                        outputStream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached when the source is null or missing, or when opening, reading or writing fails.
        return false;
    }
    
	//Calculates inSampleSize from the ratio of the image width to the requested width.
    public static int calculateSampleSize(BitmapFactory.Options options, int reqWidth
    		) {
        // Raw width of image
        int width = options.outWidth;
        // For example, width 1000 with reqWidth 300 gives round(3.33) = 3. Images no wider than
        // reqWidth give 1, and height is ignored.
        int inSampleSize = 1;
        if (width > reqWidth) {
            final int widthRatio = Math.round((float) width / (float) reqWidth);
            inSampleSize = widthRatio;
        }

        return inSampleSize;
    }
    /**
     * Load an image specified by the path to fit the required width  
     * 
     * @param filename
     * @param reqWidth
     * 
     * @return Bitmap
     */
    public static Bitmap decodeFileByWidth(String filename, int reqWidth
    		) {

        Bitmap bm = null;

        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filename, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateSampleSize(options, reqWidth);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;

        // On OutOfMemoryError retry with a larger inSampleSize
        for (int i = 1; i <= 2; i++) {
            try {
                bm = BitmapFactory.decodeFile(filename, options);
                break;
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                options.inSampleSize += i;
            }
        }
        
        return bm;
    }
    
    public static File getCachedFile( String imgurl )
    {
    	// Looks up the disk-cache file stored for this URL key, and needs initImageLoader to have
    	// run first.
    	return ImageLoader.getInstance().getDiskCache().get(imgurl);
    }
}
