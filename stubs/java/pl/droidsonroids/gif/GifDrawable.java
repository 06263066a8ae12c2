package pl.droidsonroids.gif;

import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

/**
 * Stand-in for android-gif-drawable's GifDrawable (the library is not served here): shows the
 * image's first frame, without animation.
 */
public class GifDrawable extends BitmapDrawable {

	public GifDrawable(Resources res, int id) {
		super(res, BitmapFactory.decodeResource(res, id));
	}
}
