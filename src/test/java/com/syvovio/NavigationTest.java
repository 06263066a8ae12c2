/*
 * Registers two test activities under navigation keys on the CHApplication singleton, drives
 * navigation from a set-up LoginActivity, and checks which activity was started and what data it
 * was given. First keeps whatever data onDataChanged hands it, so key() can read the bundle each
 * screen received. arrive() drains the main looper before reading the started intent and building
 * that activity from it. Each test opens the main key first; two tests then go on to Second with
 * go()'s fourth argument true or false, and recreate First to see that it still gets its own
 * bundle.
 */
package com.syvovio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.syvovio.activity.login.LoginActivity;
import com.syvovio.mhome.R;
import com.syvovio.mvc.event.CommandRequest;
import com.syvovio.mvc.event.EventArgs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * CHApplication.go() starts the activity registered under a key and hands it the request's data;
 * back() drops the record of the activity that leaves; an unrecorded record is dropped on arrival.
 */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    /**
     * Second extends this only to be a distinct class under another key; both record their
     * delivered data the same way.
     */
    public static class First extends BaseActivity {
        Object data;

        @Override
        public void onDataChanged(EventArgs e) {
            data = e.getData();
        }
    }

    public static class Second extends First {
    }

    private CHApplication app;
    private LoginActivity launcher;

    @Before
    public void setUp() {
        app = CHApplication.getInstance();
        // openActivity(R.string.activity_id_main) is expected to land here, so that id must
        // resolve to this "MainActivity" key.
        app.registerActivity("MainActivity", First.class);
        app.registerActivity("Second", Second.class);
        // Only the Activity to navigate from; the registrations above live on the application
        // singleton and outlast it.
        launcher = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private static Bundle bundle(String value) {
        Bundle bundle = new Bundle();
        bundle.putString("key", value);
        return bundle;
    }

    /** Runs the navigation message and creates the activity that the current one started. */
    private static <T extends Activity> ActivityController<T> arrive(Activity from, Class<T> type) {
        // Until the looper is idled, getNextStartedActivity still returns null.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), started.getComponent().getClassName());
        // Building from the started intent is what hands the new activity the request's extras and
        // state.
        return Robolectric.buildActivity(type, started).setup();
    }

    private static String key(First activity) {
        // data is the Bundle given to openActivity or go(); the "key" entry identifies which
        // request a screen received.
        return ((Bundle) activity.data).getString("key");
    }

    @Test
    public void goStartsTheRegisteredActivityWithItsState() {
        launcher.openActivity(R.string.activity_id_main, bundle("family 7"));
        First first = arrive(launcher, First.class).get();
        assertEquals("family 7", key(first));
        // The application must also track the arrived screen as its current activity.
        assertEquals(first, app.getCurrentActivity());
    }

    @Test
    public void backDropsTheRecordOfTheLeavingActivity() {
        launcher.openActivity(R.string.activity_id_main, bundle("first"));
        ActivityController<First> first = arrive(launcher, First.class);
        // Navigates to Second from the current activity with the fourth argument true, so back()
        // is to drop the record once Second leaves.
        app.go("chidentitycommand", new CommandRequest(0, "Second", bundle("second")), null, true, false);
        Second second = arrive(first.get(), Second.class).get();
        assertEquals("second", key(second));

        second.finish();
        // recreate() rebuilds First, which must again receive "first", showing Second's record was
        // dropped and First's kept.
        assertEquals("first", key(first.recreate().get()));
    }

    @Test
    public void unrecordedRecordIsDropped() {
        launcher.openActivity(R.string.activity_id_main, bundle("first"));
        ActivityController<First> first = arrive(launcher, First.class);
        // The same step with the fourth argument false; First recreated must still get "first"
        // even though Second was never recorded.
        app.go("chidentitycommand", new CommandRequest(0, "Second", bundle("second")), null, false, false);
        Second second = arrive(first.get(), Second.class).get();
        assertEquals("second", key(second));
        assertEquals("first", key(first.recreate().get()));
    }
}
