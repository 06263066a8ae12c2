package com.syvovio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.syvovio.backend.BackendServer;
import com.syvovio.backend.area.AccountArea;
import com.syvovio.common.config.AppConfig;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The start command (README): runs the app with Robolectric as its host against the backend
 * stand-in and prints what the screen shows. Not part of the test run; start it with
 * {@code mvn -q test -Dtest=StartApp}. With {@code -Dsteps="..."} it then acts as a person would,
 * step by step (separated by ";"): "tap <view id>", "type <view id> <text>", "back",
 * "wait <seconds>". In a typed text "{code}" stands for the newest verification code that the
 * stand-in printed for the phone number typed last. After each step it prints the screen, a new
 * toast and the screen the app opened; a screen not yet in the build is only named.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    private static BackendServer backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = BackendServer.start();
        AppConfig.getInstance().setServerUrl(backend.getBaseUrl());
        AppConfig.getInstance().setWebServerUrl(backend.getBaseUrl().replace("api/", ""));
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    private final List<Activity> screens = new ArrayList<>();
    private final List<Intent> intents = new ArrayList<>();
    private final Map<Activity, ActivityController<? extends Activity>> controllers = new HashMap<>();
    private String lastPhone;
    private Toast lastToast;

    @Test
    public void run() throws Exception {
        System.out.println("backend stand-in: " + backend.getBaseUrl());
        System.out.println("application: " + RuntimeEnvironment.getApplication().getClass().getName());
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        ActivityController<? extends Activity> launcher = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup();
        Activity activity = launcher.get();
        controllers.put(activity, launcher);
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
        screens.add(activity);
        intents.add(launch);
        for (String step : System.getProperty("steps", "").split(";")) {
            if (!step.trim().isEmpty()) {
                act(step.trim().split(" ", 3));
            }
        }
    }

    private void act(String[] step) throws Exception {
        Activity top = screens.get(screens.size() - 1);
        Resources res = top.getResources();
        if (step[0].equals("tap")) {
            top.findViewById(res.getIdentifier(step[1], "id", top.getPackageName())).performClick();
        } else if (step[0].equals("type")) {
            String text = step.length > 2 ? step[2] : "";
            if (text.matches("\\d{11}")) {
                lastPhone = text;
            }
            text = text.replace("{code}", String.valueOf(backend.area(AccountArea.class).lastCode(lastPhone)));
            View field = top.findViewById(res.getIdentifier(step[1], "id", top.getPackageName()));
            EditText input = field instanceof EditText ? (EditText) field : (EditText) field.findViewById(com.syvovio.mhome.R.id.et_input);
            input.requestFocus();
            input.setText(text);
        } else if (step[0].equals("back")) {
            top.onBackPressed();
        } else if (step[0].equals("wait")) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Long.parseLong(step[1])));
        }
        for (int i = 0; i < 75; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Intent started = shadowOf(top).getNextStartedActivity();
        if (top.isFinishing() && screens.size() > 1) {
            screens.remove(top);
            Activity back = screens.get(screens.size() - 1);
            controllers.get(top).pause();
            shadowOf(back).receiveResult(intents.remove(intents.size() - 1), shadowOf(top).getResultCode(), shadowOf(top).getResultIntent());
            controllers.get(back).restart().resume();
            controllers.remove(top).stop().destroy();
            for (int i = 0; i < 75 && started == null; i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
                started = shadowOf(back).getNextStartedActivity();
            }
            top = back;
        }
        Class<?> type = null;
        try {
            type = started == null ? null : Class.forName(started.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
        }
        if (type != null) {
            ActivityController<? extends Activity> under = controllers.get(top).pause();
            ActivityController<? extends Activity> opened = Robolectric.buildActivity(type.asSubclass(Activity.class), started).setup();
            under.stop();
            top = opened.get();
            controllers.put(top, opened);
            screens.add(top);
            intents.add(started);
        }
        print(String.join(" ", step) + (top == screens.get(0) ? "" : ": " + top.getClass().getSimpleName()), top);
        if (ShadowToast.getLatestToast() != lastToast) {
            lastToast = ShadowToast.getLatestToast();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        if (started != null && type == null) {
            System.out.println("---- opened " + started.getComponent().getClassName() + " (not in the build yet) ----");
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
        View named = view.getId() == com.syvovio.mhome.R.id.et_input ? (View) view.getParent() : view;
        String id = named.getId() > 0 ? view.getResources().getResourceEntryName(named.getId()) : "";
        if (view instanceof EditText) {
            System.out.println("[" + ((EditText) view).getHint() + ": " + ((EditText) view).getText() + "]  " + id);
        } else if (view instanceof TextView) {
            System.out.println(((TextView) view).getText() + "  " + id);
        } else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            System.out.println("(image " + imageName(((ImageView) view).getDrawable()) + ")  " + id);
        } else if (!id.isEmpty() && view.getBackground() != null && !imageName(view.getBackground()).isEmpty()) {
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
