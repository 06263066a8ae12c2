/*
 * Keeps the soft keyboard height in a static cache backed by default shared preferences, and shows
 * or hides the soft keyboard through InputMethodManager. Reads go through getKeyboardHeight, which
 * pulls in a stored height once one is saved; setKeyboardHeight writes to both the cache and the
 * preferences.
 */
package com.syvovio.activity.widget.input.utils;

import android.app.Activity;
import android.content.Context;
import android.preference.PreferenceManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class KeyboardUtils {
    /**
     * Cached height in pixels-agnostic units as stored. It is 300 until a positive height has been
     * read or set.
     */
    private static int keyboardHeight = 300;

    public static int emoticonColumns = 7;
    public static int emoticonRows = 3;

    public static int getKeyboardHeight(Context ctx) {
        // A stored 0, or no stored value, leaves the cache as it is. With nothing saved, the
        // result is the default 300.
        int height = PreferenceManager.getDefaultSharedPreferences(ctx).getInt("DEF_KEYBOARDHEIGHT", 0);
        if (height > 0 && keyboardHeight != height) {
            setKeyboardHeight(ctx, height);
        }

        return keyboardHeight;
    }

    public static void setKeyboardHeight(Context ctx, int newHeight) {
        if (keyboardHeight != newHeight) {
            // Writes only on change. commit() saves synchronously before returning.
            PreferenceManager.getDefaultSharedPreferences(ctx).edit().putInt("DEF_KEYBOARDHEIGHT", newHeight).commit();
        }
        keyboardHeight = newHeight;
    }

    public static void showKeyboard(EditText editText) {
        Context ctx = editText.getContext();
        InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Flag 0 asks for the keyboard without forcing it; the input method may decline.
        imm.showSoftInput(editText, 0);
    }

    public static void showKeyboardForced(EditText editText) {
        Context ctx = editText.getContext();
        InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_FORCED keeps the keyboard open until it is hidden explicitly.
        imm.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
    }

    public static void hideKeyboard(Context ctx) {
        InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Activity.INPUT_METHOD_SERVICE);
        // ctx must be an Activity, or the cast throws. Nothing happens when no view has focus,
        // because the window token comes from the focused view.
        if (imm != null && ((Activity) ctx).getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(((Activity) ctx).getCurrentFocus().getWindowToken(), 0);
        }
    }
}
