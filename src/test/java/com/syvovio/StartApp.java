/*
 * Boots the app's launcher activity under Robolectric against a local BackendServer, lets the
 * splash run out, then replays the steps from the system property. After each step it prints every
 * visible window's texts, hints and image resource names. Three parallel structures track the back
 * stack: screens and intents hold each opened activity and the intent that started it, top last,
 * and controllers maps each activity to its Robolectric controller so lifecycle calls can be
 * driven by hand. act() performs one step and lets the looper run about 1.5 seconds. It then
 * either pops a finishing top screen back onto the one below and delivers its result, or builds
 * the activity the top started and pushes it. lastPhone and lastToast carry state between steps.
 */
package com.syvovio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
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
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * The start command (README): runs the app with Robolectric as its host against the backend
 * stand-in and prints what the screen shows. Not part of the test run; start it with
 * {@code mvn -q test -Dtest=StartApp}. With {@code -Dsteps="..."} it then acts as a person would,
 * step by step (separated by ";"): "tap <view id>", "type <view id> <text>", "back",
 * "wait <seconds>", "row <list id> <row>" (taps a list row). A tap or type names a view by id or
 * else by its shown text, in the topmost dialog or popup over the screen first. In a typed text "{code}" stands for the newest verification code that the
 * stand-in printed for the phone number typed last. After each step it prints the screen, a new
 * toast and the screen the app opened; a screen not yet in the build is only named.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    private static BackendServer backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        // Shared by the whole class; both app URLs point at it, the web one being the same address
        // without its api/ part.
        backend = BackendServer.start();
        AppConfig.getInstance().setServerUrl(backend.getBaseUrl());
        AppConfig.getInstance().setWebServerUrl(backend.getBaseUrl().replace("api/", ""));
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    /**
     * Must stay the same length as intents: an activity and its starting intent share an index and
     * are pushed and popped together.
     */
    private final List<Activity> screens = new ArrayList<>();
    private final List<Intent> intents = new ArrayList<>();
    /**
     * The controller is needed to pause, stop, restart and destroy a screen by hand, since nothing
     * else drives these lifecycles here.
     */
    private final Map<Activity, ActivityController<? extends Activity>> controllers = new HashMap<>();
    /**
     * The last 11-digit text typed, used to look up the code that {code} stands for.
     */
    private String lastPhone;
    /**
     * Compared by identity, so only a toast newer than the last one printed is shown.
     */
    private Toast lastToast;

    @Test
    public void run() throws Exception {
        System.out.println("backend stand-in: " + backend.getBaseUrl());
        System.out.println("application: " + RuntimeEnvironment.getApplication().getClass().getName());
        // The manifest's launcher intent, so the run starts where tapping the app icon would.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        ActivityController<? extends Activity> launcher = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup();
        Activity activity = launcher.get();
        controllers.put(activity, launcher);
        print("launcher " + activity.getClass().getSimpleName() + ", splash", activity);
        // Advances the main looper's clock four seconds in one-second steps, letting the splash's
        // delayed tasks fire.
        for (int second = 1; second <= 4; second++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        print("after the splash", activity);
        // If the splash left this button visible, one tap and 20 ms of looper time move past it.
        View skip = activity.findViewById(com.syvovio.mhome.R.id.button);
        if (skip.getVisibility() == View.VISIBLE) {
            skip.performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            print("after tapping " + ((TextView) skip).getText(), activity);
        }
        // The launcher joins the stack only after the splash handling, with its launch intent at
        // the same index.
        screens.add(activity);
        intents.add(launch);
        // Each step is split into at most three parts, so "type note hello there" keeps "hello
        // there" as one text; blank steps are skipped.
        for (String step : System.getProperty("steps", "").split(";")) {
            if (!step.trim().isEmpty()) {
                act(step.trim().split(" ", 3));
            }
        }
    }

    private void act(String[] step) throws Exception {
        Activity top = screens.get(screens.size() - 1);
        // Robolectric's getCurrentFocus() reports only what a shadow was told: tell it the window's focus.
        shadowOf(top).setCurrentFocus(top.getWindow().getDecorView().findFocus());
        if (step[0].equals("tap")) {
            find(top, step[1]).performClick();
        } else if (step[0].equals("row")) {
            AdapterView<?> list = (AdapterView<?>) find(top, step[1]);
            int row = Integer.parseInt(step[2]);
            // Builds the row's view from the adapter and reports a click at that position, as if
            // the list had laid it out.
            list.performItemClick(list.getAdapter().getView(row, null, list), row, list.getAdapter().getItemId(row));
        } else if (step[0].equals("type")) {
            // A type step without text sets an empty text, clearing the field.
            String text = step.length > 2 ? step[2] : "";
            // Eleven digits count as a phone number and are remembered for later {code} lookups.
            if (text.matches("\\d{11}")) {
                lastPhone = text;
            }
            if (text.contains("{code}")) {
                // The code is read when the step runs, so the step that asks for a code must come
                // earlier.
                text = text.replace("{code}", String.valueOf(backend.area(AccountArea.class).lastCode(lastPhone)));
            }
            // A named container resolves to the first EditText inside it, depth first. print()
            // labels an et_input by its parent's id, so typing into that printed name reaches the
            // input here.
            EditText input = (EditText) first(find(top, step[1]), view -> view instanceof EditText);
            // Focus first, so focus listeners and the next step's focus sync see this field as the
            // target.
            input.requestFocus();
            input.setText(text);
        } else if (step[0].equals("back")) {
            // The topmost window gets the key, so an open dialog or popup takes back before the
            // activity; down then up makes one press.
            View window = windows(top).get(0);
            window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        } else if (step[0].equals("wait")) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Long.parseLong(step[1])));
        }
        // 75 rounds of 20 ms, about 1.5 s. Real sleeps let background threads such as HTTP calls
        // finish, and the looper steps deliver what they post.
        for (int i = 0; i < 75; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        // Read before any pop, so a start made by the leaving screen is still seen.
        Intent started = shadowOf(top).getNextStartedActivity();
        // A finishing top is popped only when something lies below it; the launcher alone stays
        // even while finishing.
        if (top.isFinishing() && screens.size() > 1) {
            screens.remove(top);
            Activity back = screens.get(screens.size() - 1);
            // Platform order: the leaving screen pauses, the one below receives its result with
            // the leaving screen's own intent, restarts and resumes, and only then is the leaving
            // one stopped and destroyed.
            controllers.get(top).pause();
            shadowOf(back).receiveResult(intents.remove(intents.size() - 1), shadowOf(top).getResultCode(), shadowOf(top).getResultIntent());
            controllers.get(back).restart().resume();
            controllers.remove(top).stop().destroy();
            // The revealed screen may start another from its result handling; it gets up to
            // another 1.5 s, stopping early once it does.
            for (int i = 0; i < 75 && started == null; i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                started = shadowOf(back).getNextStartedActivity();
            }
            top = back;
        }
        Class<?> type = null;
        try {
            // A null component means an intent outside the app, and an unknown class a screen not
            // in the build; both leave type null and are only reported below.
            type = started == null || started.getComponent() == null ? null : Class.forName(started.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
        }
        if (type != null) {
            // The covered screen pauses before the new one is created and stops after it is set
            // up.
            ActivityController<? extends Activity> under = controllers.get(top).pause();
            ActivityController<? extends Activity> opened = Robolectric.buildActivity(type.asSubclass(Activity.class), started);
            // Marks the new screen as not the task root, as it is when opened over another.
            shadowOf(opened.get()).setIsTaskRoot(false);
            opened.setup();
            under.stop();
            top = opened.get();
            controllers.put(top, opened);
            screens.add(top);
            intents.add(started);
        }
        // The title names the top screen's class except when it is the launcher.
        print(String.join(" ", step) + (top == screens.get(0) ? "" : ": " + top.getClass().getSimpleName()), top);
        if (ShadowToast.getLatestToast() != lastToast) {
            lastToast = ShadowToast.getLatestToast();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        // A start that produced no activity is still reported, by class name or as outside the
        // app.
        if (started != null && type == null) {
            System.out.println("---- opened " + (started.getComponent() == null ? started + " (outside the app)" : started.getComponent().getClassName() + " (not in the build yet)") + " ----");
        }
    }

    private static void print(String title, Activity activity) {
        System.out.println("---- " + title + " ----");
        List<View> windows = windows(activity);
        // windows() lists the topmost first, so counting down prints the screen first and then
        // each dialog or popup under a separator.
        for (int i = windows.size() - 1; i >= 0; i--) {
            System.out.print(i < windows.size() - 1 ? "-- over it: dialog or popup --\n" : "");
            print(windows.get(i));
        }
    }

    /** The screen's window and the dialogs and popups opened over it, the topmost first. */
    private static List<View> windows(Activity top) {
        // The window manager's private list of root views, read by reflection and kept in the
        // order they were added. Walking from the end to the activity's decor view gathers what
        // was added over it, newest first; if the decor view is absent, every root is gathered.
        List<View> all = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
        List<View> windows = new ArrayList<>();
        for (int i = all.size() - 1; i >= 0 && all.get(i) != top.getWindow().getDecorView(); i--) {
            windows.add(all.get(i));
        }
        windows.add(top.getWindow().getDecorView());
        return windows;
    }

    /** The view with the given id name, or else the shown text, in the topmost window that has it. */
    private static View find(Activity top, String name) {
        // getIdentifier returns 0 when no id has that name, and the name is then matched against
        // visible TextView texts instead.
        int id = top.getResources().getIdentifier(name, "id", top.getPackageName());
        for (View root : windows(top)) {
            // Windows are tried topmost first, so a dialog's view wins over one of the same name
            // behind it.
            View found = id != 0 ? root.findViewById(id)
                    : first(root, view -> view.isShown() && view instanceof TextView && name.equals(((TextView) view).getText().toString()));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Pre-order depth-first search: the view itself, then each child's subtree in child order; the
     * first match wins, and null if none does.
     */
    private static View first(View view, Predicate<View> wanted) {
        if (wanted.test(view)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = first(((ViewGroup) view).getChildAt(i), wanted);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static String imageName(Drawable drawable) {
        // Robolectric remembers the resource a drawable was loaded from; an id of 0 or below gives
        // an empty name.
        int resId = shadowOf(drawable).getCreatedFromResId();
        return resId > 0 ? RuntimeEnvironment.getApplication().getResources().getResourceEntryName(resId) : "";
    }

    private static void print(View view) {
        // isShown also checks ancestors, so a hidden view's whole subtree is skipped.
        if (!view.isShown()) {
            return;
        }
        // An et_input is printed under its parent's id, the name a type step can use for the whole
        // field.
        View named = view.getId() == com.syvovio.mhome.R.id.et_input ? (View) view.getParent() : view;
        String id = named.getId() > 0 ? view.getResources().getResourceEntryName(named.getId()) : "";
        // EditText is tested before TextView because it is one.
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
