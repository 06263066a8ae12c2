// Stand-in for the Hyphenate SDK (com.hyphenate.util.EasyUtils).
package com.hyphenate.util;

import android.app.Activity;
import android.content.Context;

public class EasyUtils {
	/** True when the activity is the only one in its task (nothing below it to go back to). */
	public static boolean isSingleActivity(Context context) {
		return context instanceof Activity && ((Activity) context).isTaskRoot();
	}
}
