package com.syvovio.activity.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ViewFlipper;

import com.syvovio.CHApplication;
import com.syvovio.backend.BackendServer;
import com.syvovio.backend.area.AppArea;
import com.syvovio.common.config.AppConfig;
import com.syvovio.mhome.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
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

    private static LoginActivity launch(int lastVersionCode) {
        CHApplication.getInstance().getStorage().put("ThAppCode", lastVersionCode);
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(LoginActivity.class.getName(), launcher.getComponent().getClassName());
        return Robolectric.buildActivity(LoginActivity.class, launcher).setup().get();
    }

    private static void wait(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void firstStartShowsSplashThenGuidePagesThenLoginForm() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof CHApplication);
        LoginActivity activity = launch(0);
        ViewFlipper flipper = activity.findViewById(R.id.login_vf);
        assertTrue(flipper.getCurrentView().findViewById(R.id.load_img).isShown());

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
        assertEquals(1, flipper.getChildCount());
        assertTrue(activity.findViewById(R.id.btn_login).isShown());
    }

    @Test
    public void newVersionOnServerIsAnnouncedAndItsSplashImageKept() throws Exception {
        CHApplication.getInstance().getStorage().put("lg_load_img_id", -1);
        Map<String, Object> version = new HashMap<String, Object>();
        version.put("DevVer", 2);
        version.put("Pics", Collections.singletonList(Collections.singletonMap("ID", 7)));
        backend.area(AppArea.class).publish(version);
        try {
            launch(1);
            for (int i = 0; i < 100 && CHApplication.getInstance().getStorage().get("lg_load_img_id", -1) != 7; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals(7, CHApplication.getInstance().getStorage().get("lg_load_img_id", -1));
            wait(3);
            assertEquals(RuntimeEnvironment.getApplication().getString(R.string.has_version_update), ShadowToast.getTextOfLatestToast());
        } finally {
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
