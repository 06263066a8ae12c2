/*
 * Turns emoticon tokens, a "[ee_" then digits then "]", into image spans inside text. Each image
 * is loaded from assets by the name inside the brackets.
 */
package com.syvovio.activity.widget.input;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 表情文字：表情图 ee_N 在文字中写作 "[ee_N]"，图在 assets 的 img/ee_N.png。
 */
public class SmileUtils {
	private static final Pattern EMOTICON = Pattern.compile("\\[(ee_\\d+)\\]");

	public static String fromEE(String imageName) {
		// For example, "ee_5" becomes "[ee_5]".
		return "[" + imageName + "]";
	}

	/**
	 * key 是否整个是一个表情文字，如 "[ee_5]"。
	 */
	public static boolean containsKey(String key) {
		// matches needs the whole string to be one token, so "[ee_5]x" gives false.
		return EMOTICON.matcher(key).matches();
	}

	/**
	 * assets 中的 img/name.png，没有这张图时为 null。
	 */
	public static Drawable getSmiledDrawable(Context context, String name) {
		try (InputStream in = context.getAssets().open("img/" + name + ".png")) {
			// A missing asset throws IOException and yields null; try-with-resources closes the
			// stream either way.
			return new BitmapDrawable(context.getResources(), BitmapFactory.decodeStream(in));
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * 把文字中的表情文字换成表情图；fitText 时图与 textView 的行同高，否则用图的原大小。
	 */
	public static Spannable getSmiledText(Context context, CharSequence text, boolean fitText, TextView textView) {
		Spannable spannable = Spannable.Factory.getInstance().newSpannable(text);
		Matcher matcher = EMOTICON.matcher(text);
		while (matcher.find()) {
			// group(1) is the name without brackets, so "[ee_12]" looks up img/ee_12.png. Tokens
			// with no image stay as plain text.
			Drawable drawable = getSmiledDrawable(context, matcher.group(1));
			if (drawable != null) {
				// The image is drawn square, either at the text line height or at its own width.
				int size = fitText && textView != null ? textView.getLineHeight() : drawable.getIntrinsicWidth();
				drawable.setBounds(0, 0, size, size);
				spannable.setSpan(new ImageSpan(drawable), matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		return spannable;
	}
}
