/*
 * Drives the launcher screen under Robolectric against a backend started once per class, whose URL
 * goes into the app config before any screen runs. Before each test the process is made fresh and
 * logged out, and each test stores the last seen version code. It then launches through the
 * package's launcher intent and advances the main looper's clock past the splash delay. With code
 * 0 the splash leads to guide pages and then the login form, and with code 1 it goes straight to
 * the form. A version published on the backend is announced by toast, and its picture is cached
 * and shown as the next splash.
 */
package com.syvovio.activity.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import com.syvovio.CHApplication;
import com.syvovio.backend.BackendServer;
import com.syvovio.backend.area.AppArea;
import com.syvovio.common.config.AppConfig;
import com.syvovio.common.database.session.UserSession;
import com.syvovio.mhome.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private static BackendServer backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = BackendServer.start();
        // Set before any activity exists, so every request the app makes goes to the local
        // backend.
        AppConfig.getInstance().setServerUrl(backend.getBaseUrl());
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    @Before
    public void loggedOut() throws Exception {
        // Waits for leftover background work and drops in-memory login state, so one test's
        // session cannot carry into the next.
        LoginJobsTest.freshProcess();
        CHApplication.getInstance().getStorage().put("lg_user_state", false);
    }

    private static LoginActivity launch(int lastVersionCode) {
        // The stored last version code decides the start path: the tests use 0 for a first start
        // with guide pages and 1 for a later start.
        CHApplication.getInstance().getStorage().put("ThAppCode", lastVersionCode);
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Asserts that the manifest's launcher entry resolves to LoginActivity, so the tests use
        // the real entry point.
        assertEquals(LoginActivity.class.getName(), launcher.getComponent().getClassName());
        return Robolectric.buildActivity(LoginActivity.class, launcher).setup().get();
    }

    private static void wait(int seconds) {
        // Moves the main looper's clock forward and runs every delayed message due within that
        // time, without waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void firstStartShowsSplashThenGuidePagesThenLoginForm() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof CHApplication);
        LoginActivity activity = launch(0);
        ViewFlipper flipper = activity.findViewById(R.id.login_vf);
        assertTrue(flipper.getCurrentView().findViewById(R.id.load_img).isShown());

        // After 3 seconds the flipper shows child 2 and the skip button is visible; clicking it
        // returns to child 0, the login form, and hides it.
        wait(3);
        assertEquals(2, flipper.getDisplayedChild());
        View skip = activity.findViewById(R.id.button);
        assertEquals(View.VISIBLE, skip.getVisibility());

        skip.performClick();
        assertEquals(0, flipper.getDisplayedChild());
        assertTrue(activity.findViewById(R.id.btn_login).isShown());
        assertEquals(View.GONE, skip.getVisibility());
    }

    @Test
    public void laterStartGoesFromSplashToLoginForm() {
        LoginActivity activity = launch(1);
        wait(3);
        ViewFlipper flipper = activity.findViewById(R.id.login_vf);
        // On a later start no guide pages are added, so the flipper holds one child only.
        assertEquals(1, flipper.getChildCount());
        assertTrue(activity.findViewById(R.id.btn_login).isShown());
    }

    @Test
    public void newVersionOnServerIsAnnouncedAndItsSplashImageShownOnTheNextStart() throws Exception {
        // -1 makes any published picture id differ from the stored one, so the picture counts as
        // new.
        CHApplication.getInstance().getStorage().put("lg_load_img_id", -1);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(32, 48, BufferedImage.TYPE_INT_RGB), "png", png);
        // A real PNG is stored because the image loader must decode the file it downloads.
        int picId = backend.store.putFile(png.toByteArray());
        Map<String, Object> version = new HashMap<String, Object>();
        version.put("DevVer", 2);
        version.put("Pics", Collections.singletonList(Collections.singletonMap("ID", picId)));
        backend.area(AppArea.class).publish(version);
        try {
            launch(1);
            File cached = null;
            // The download runs on a background thread, so this polls in real time: up to 200
            // rounds of 20 ms, about 4 seconds. Each round idles the main looper so posted
            // callbacks run, and it ends once the cache file exists. Before the loader is
            // initialised, cached stays null.
            for (int i = 0; i < 200 && (cached == null || !cached.exists()); i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
                if (ImageLoader.getInstance().isInited()) {
                    cached = new File(ImageLoader.getInstance().getDiskCache().getDirectory(), picId + ".tmp");
                }
            }
            // If the loader never initialised, cached is still null here and the test fails with
            // an exception.
            assertTrue(cached.exists());
            assertEquals(picId, CHApplication.getInstance().getStorage().get("lg_load_img_id", -1));
            wait(3);
            assertEquals(RuntimeEnvironment.getApplication().getString(R.string.has_version_update), ShadowToast.getTextOfLatestToast());

            ImageView splash = launch(1).findViewById(R.id.load_img);
            // The splash must no longer come from the bundled drawable, so the cached picture was
            // used.
            assertNotEquals(R.drawable.welcom, shadowOf(splash.getDrawable()).getCreatedFromResId());
        } finally {
            // Clears the published version even on failure, so the other tests see no update.
            backend.area(AppArea.class).publish(null);
        }
    }

    @Test
    public void backOnLoginFormLeavesTheApp() {
        LoginActivity activity = launch(1);
        wait(3);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
