// Stand-in for the EaseUI kit (com.hyphenate.easeui.utils.EaseUserUtils), as the app's fork has it:
// shows a family's name and photo (from the app's session) in a conversation row.
package com.hyphenate.easeui.utils;

import android.widget.ImageView;
import android.widget.TextView;

import cn.syvovio.chcare.core.webapi.bean.Family;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.syvovio.activity.util.BitmapUtils;
import com.syvovio.common.database.session.UserSession;
import com.syvovio.mhome.R;

public class EaseUserUtils {
	public static void setFamilyNick(int familyId, TextView textView) {
		Family family = UserSession.CurrentFamilyCache.getFamilyById(familyId);
		textView.setText(family != null ? family.getName() : String.valueOf(familyId));
	}

	public static void setFamilyAvatar(int familyId, ImageView imageView) {
		Family family = UserSession.CurrentFamilyCache.getFamilyById(familyId);
		if (family != null && family.getPhotoUrl() != null)
			ImageLoader.getInstance().displayImage(family.getPhotoUrl(), imageView,
					BitmapUtils.buildCachedDisplayOptions(R.drawable.default_family_bg, true));
		else
			imageView.setImageResource(R.drawable.default_family_bg);
	}
}
