package com.syvovio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvovio.backend.BackendServer;
import com.syvovio.common.config.AppConfig;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * The start command (README): runs the app with Robolectric as its host against the backend
 * stand-in and prints what the screen shows. Not part of the test run; start it with
 * {@code mvn -q test -Dtest=StartApp}.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    private static BackendServer backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = BackendServer.start();
        AppConfig.getInstance().setServerUrl(backend.getBaseUrl());
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    @Test
    public void run() throws Exception {
        System.out.println("backend stand-in: " + backend.getBaseUrl());
        System.out.println("application: " + RuntimeEnvironment.getApplication().getClass().getName());
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        print("launcher " + activity.getClass().getSimpleName() + ", splash", activity);
        for (int second = 1; second <= 4; second++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        print("after the splash", activity);
        View skip = activity.findViewById(com.syvovio.mhome.R.id.button);
        if (skip.getVisibility() == View.VISIBLE) {
            skip.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            print("after tapping " + ((TextView) skip).getText(), activity);
        }
    }

    private static void print(String title, Activity activity) {
        System.out.println("---- " + title + " ----");
        print(activity.getWindow().getDecorView());
    }

    private static String imageName(Drawable drawable) {
        int resId = shadowOf(drawable).getCreatedFromResId();
        return resId > 0 ? RuntimeEnvironment.getApplication().getResources().getResourceEntryName(resId) : "";
    }

    private static void print(View view) {
        if (!view.isShown()) {
            return;
        }
        String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
        if (view instanceof EditText) {
            System.out.println("[" + ((EditText) view).getHint() + ": " + ((EditText) view).getText() + "]  " + id);
        } else if (view instanceof TextView) {
            System.out.println(((TextView) view).getText() + "  " + id);
        } else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            System.out.println("(image " + imageName(((ImageView) view).getDrawable()) + ")  " + id);
        } else if (!id.isEmpty() && view.getBackground() != null) {
            System.out.println("(image " + imageName(view.getBackground()) + ")  " + id);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
