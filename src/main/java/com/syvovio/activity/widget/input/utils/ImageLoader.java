/*
 * Shows an image from a URI in an ImageView, choosing the loader by URI scheme. loadImage reads
 * the scheme through Universal Image Loader's Scheme.ofUri and hands off to one protected
 * per-scheme method. The file and asset loaders decode a Bitmap on the calling thread; if decoding
 * fails, the view is set to a null bitmap. The drawable loader looks up a resource id by name. One
 * shared instance holds the application context that all loaders read resources from.
 */
package com.syvovio.activity.widget.input.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.download.ImageDownloader.Scheme;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class ImageLoader {
    /**
     * Volatile so the double-checked creation in getInstance publishes a fully built object to
     * other threads.
     */
    private static volatile ImageLoader instance = null;

    protected final Context context;

    /**
     * Only the first call's context is used; later calls get the same instance whatever context
     * they pass.
     */
    public static ImageLoader getInstance(Context context) {
        if (instance == null) {
            synchronized (ImageLoader.class) {
                if (instance == null) {
                    instance = new ImageLoader(context);
                }
            }
        }
        return instance;
    }

    public ImageLoader(Context context) {
        // Keeps the application context, so the instance does not hold on to the activity or view
        // that created it.
        this.context = context.getApplicationContext();
    }

    public void loadImage(String imageUri, ImageView imageView) throws IOException {
        // URIs with no recognised prefix fall through to the default branch.
        Scheme scheme = Scheme.ofUri(imageUri);

        switch (scheme) {
            case HTTP:
            case HTTPS:
                this.loadHttp(imageUri, imageView);
                break;
            case FILE:
                this.loadFile(imageUri, imageView);
                break;
            case CONTENT:
                this.loadContent(imageUri, imageView);
                break;
            case ASSETS:
                this.loadAssets(imageUri, imageView);
                break;
            case DRAWABLE:
                this.loadDrawable(imageUri, imageView);
                break;
            default:
                this.loadOther(imageUri, imageView);
                break;
        }
    }

    protected void loadHttp(String url, Object caller) throws IOException {
    }

    protected void loadFile(String imageUri, ImageView imageView) throws IOException {
        String filePath = Scheme.FILE.crop(imageUri);
        Bitmap bm = null;
        try {
            bm = BitmapFactory.decodeFile(filePath);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        imageView.setImageBitmap(bm);
    }

    protected void loadContent(String imageUri, ImageView imageView) throws FileNotFoundException {
        InputStream in = this.context.getContentResolver().openInputStream(Uri.parse(imageUri));
        if (in != null) {
            try {
                in.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    protected void loadAssets(String imageUri, ImageView imageView) throws IOException {
        String filePath = Scheme.ASSETS.crop(imageUri);
        Bitmap bm = null;
        // try-with-resources closes the asset stream even when decoding fails. A missing asset
        // leaves bm null, and the view is cleared.
        try (InputStream in = this.context.getAssets().open(filePath)) {
            bm = BitmapFactory.decodeStream(in);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        imageView.setImageBitmap(bm);
    }

    protected void loadDrawable(String imageUri, ImageView imageView) {
        String drawableName = Scheme.DRAWABLE.crop(imageUri);
        int imageRes = this.context.getResources().getIdentifier(drawableName, "drawable", this.context
                .getPackageName());
        if (imageView != null) {
            imageView.setImageResource(imageRes);
        }
    }

    protected void loadOther(String imageUri, ImageView imageView) throws IOException {
    }
}
