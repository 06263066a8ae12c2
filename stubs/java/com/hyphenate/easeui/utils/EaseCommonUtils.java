// Stand-in for the EaseUI kit (com.hyphenate.easeui.utils.EaseCommonUtils).
package com.hyphenate.easeui.utils;

import android.content.Context;

import com.hyphenate.chat.EMMessage;

public class EaseCommonUtils {
	/** The text shown for a message in lists and notifications. */
	public static String getMessageDigest(EMMessage message, Context context) {
		return message.getBody().getMessage();
	}
}
