/*
 * Runs the login flows end to end under Robolectric against a local backend started once per
 * class. Tests type into form fields, click, and then call settle, which keeps running the main
 * looper until a condition holds and the app's executors and looper are idle. They then check the
 * next started screen, the session cache and the backend store. Before each test the stored login
 * is cleared and the version code set so launch lands on the login form. After each test
 * freshProcess ends the session. Its static helpers are shared with other tests, which call
 * freshProcess between launches to mimic a restart.
 */
package com.syvovio.activity.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.EditText;

import cn.syvovio.chcare.core.webapi.async.ApiServerProvider;
import cn.syvovio.chcare.core.webapi.async.FamilyApi;
import cn.syvovio.chcare.core.webapi.bean.Family;
import cn.syvovio.chcare.core.webapi.util.ApiConfig;
import cn.syvovio.chcare.core.webapi.util.TaskExecutor;

import com.hyphenate.chat.EMClient;
import com.syvovio.CHApplication;
import com.syvovio.activity.MainActivity;
import com.syvovio.backend.BackendServer;
import com.syvovio.backend.Store;
import com.syvovio.backend.area.AccountArea;
import com.syvovio.common.config.AppConfig;
import com.syvovio.common.config.PrefStore;
import com.syvovio.common.database.session.UserSession;
import com.syvovio.mhome.R;
import com.syvovio.task.BackgroundTask;
import com.tencent.tauth.Tencent;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

/**
 * The login jobs from the launcher against the backend stand-in: password login, auto-login on
 * the next start, QQ login, binding a phone to a QQ login, registering, resetting a password.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {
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

    @After
    public void loggedOut() throws Exception {
        // Waits for any answer still on its way before dropping memory state, so it cannot land in
        // the next test.
        freshProcess();
        CHApplication.getInstance().getStorage().put("lg_user_state", false);
    }

    @Before
    public void freshStart() throws Exception {
        PrefStore storage = CHApplication.getInstance().getStorage();
        // Version code 1 skips the guide pages. The empty phone and password and the null open id
        // leave nothing to auto-login with, so launch stops at the form.
        storage.put("ThAppCode", 1);
        storage.put("lg_user_state", false);
        storage.put(AppConfig.getInstance().phoneKey(), "");
        storage.put(AppConfig.getInstance().passwordKey(), "");
        // The cast selects the String overload of put.
        storage.put(AppConfig.getInstance().thirdOpenIdKey(), (String) null);
        freshProcess();
    }

    /** Nobody logged in, as after a logout (no saved or third-party login, the guide seen), in a fresh process. */
    public static void loggedOutProcess() throws InterruptedException {
        PrefStore storage = CHApplication.getInstance().getStorage();
        storage.put("ThAppCode", 1);
        storage.put("lg_user_state", false);
        storage.put(AppConfig.getInstance().phoneKey(), "");
        storage.put(AppConfig.getInstance().thirdOpenIdKey(), (String) null);
        storage.put("first_enter", false);
        freshProcess();
    }

    /** Logs the phone in (password "secret1") on the login screen given: the screen that login starts. */
    public static Intent logIn(LoginActivity login, String phone) throws Exception {
        // The password is fixed, so the account must have been added with "secret1".
        type(login, R.id.login_username, phone);
        type(login, R.id.login_passwd, "secret1");
        login.findViewById(R.id.btn_login).performClick();
        return nextStarted(login);
    }

    public static LoginActivity launch() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class,
                CHApplication.getInstance().getPackageManager().getLaunchIntentForPackage(CHApplication.getInstance().getPackageName()))
                .setup().get();
        // Advances past the 3-second splash so the returned activity already shows the login form.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return activity;
    }

    /** A crash in a background thread (the app's own handler would open the login screen and end the test run). */
    private static volatile Throwable crash;
    /**
     * Records the crash instead of letting it reach the app's handler. The field is volatile
     * because background threads write it and the test thread reads it.
     */
    private static final Thread.UncaughtExceptionHandler RECORD_CRASH = (thread, e) -> {
        e.printStackTrace();
        crash = e;
    };

    /**
     * Runs the main looper while background requests finish, until done and the app's background
     * work is over (an answer still on its way would change the screen after the test looked).
     * A background thread's crash fails it with the crash's stack trace.
     */
    public static void settle(BooleanSupplier done) throws InterruptedException {
        // Replaces the default handler for every thread in the JVM, not only for the app's
        // threads.
        Thread.setDefaultUncaughtExceptionHandler(RECORD_CRASH);
        boolean finished = false;
        // Runs at most 1000 rounds of 20 ms, about 20 seconds. It stops early on a crash, or once
        // done has held and idle() is true. finished latches, so done is not called again after it
        // first returns true, which matters when done consumes something, as in nextStarted. For
        // example, if done is true in round 3 but a request is still active, the loop goes on
        // until the pools drain.
        for (int i = 0; i < 1000 && crash == null && !((finished = finished || done.getAsBoolean()) && idle()); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Read and cleared together so the next settle starts without a stale crash.
        Throwable crashed = crash;
        crash = null;
        if (crashed != null) {
            throw new AssertionError("a background thread crashed", crashed);
        }
        // Fails if the rounds ran out before done ever held.
        assertTrue(finished);
    }

    /** No request, AsyncTask or background task of the app runs or waits, and no message is due. */
    private static boolean idle() {
        try {
            // TaskExecutor keeps its pool in a private field, read here by reflection.
            Field api = TaskExecutor.class.getDeclaredField("executor");
            api.setAccessible(true);
            // Checks three pools: AsyncTask's shared pool, BackgroundTask's executor and the API
            // client's executor. A null pool counts as idle.
            for (Object executor : new Object[] {AsyncTask.THREAD_POOL_EXECUTOR, BackgroundTask.executor, api.get(TaskExecutor.InstanceHolder.getInstance())}) {
                ThreadPoolExecutor pool = (ThreadPoolExecutor) executor;
                // A running task or a queued one means work is still pending.
                if (pool != null && (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty())) {
                    return false;
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // Once the pools are empty, only a main-looper message due now can still change the
        // screen.
        return shadowOf(Looper.getMainLooper()).isIdle();
    }

    /** The next screen the activity started, once it has started one. */
    public static Intent nextStarted(Activity from) throws InterruptedException {
        // A one-element array lets the lambda hand back the intent it consumed.
        Intent[] started = new Intent[1];
        // Because finished latches, the first non-null intent is kept and is not replaced by null
        // on a later round.
        settle(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        return started[0];
    }

    public static void type(Activity activity, int id, String text) {
        // Each form id names a container; the text goes into its child et_input.
        EditText input = activity.findViewById(id).findViewById(R.id.et_input);
        // Taking focus moves it away from the previous field. submitRegisterForm relies on this to
        // leave the phone field.
        input.requestFocus();
        input.setText(text);
    }

    static int addAccount(String phone, String password) {
        // addUser returns the user record, and its "ID" entry is the account number.
        return Store.number(backend.store.addUser(phone, password), "ID");
    }

    @Test
    public void phoneAndPasswordLoginLandsOnMain() throws Exception {
        // setUp marks the profile as done, so login leads to MainActivity rather than the profile
        // screen.
        int id = setUp(addAccount("13800000001", "secret1"));
        LoginActivity login = launch();
        type(login, R.id.login_username, "13800000001");
        type(login, R.id.login_passwd, "secret1");
        login.findViewById(R.id.btn_login).performClick();

        assertEquals(MainActivity.class.getName(), nextStarted(login).getComponent().getClassName());
        assertEquals(id, UserSession.CurrentFamilyCache.getCurrentUser().getID());
        // The chat login uses "u_" followed by the account id, e.g. "u_5" for id 5.
        assertEquals("u_" + id, EMClient.getInstance().getCurrentUser());
        assertTrue(CHApplication.getInstance().getStorage().get("lg_user_state", false));
    }

    @Test
    public void loginFormShowsEmptyPhoneAndWrongPassword() throws Exception {
        addAccount("13800000009", "secret9");
        LoginActivity login = launch();
        // With empty fields the error toast comes without a request, so one idle of the main
        // looper is enough.
        login.findViewById(R.id.btn_login).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(login.getString(R.string.err_no_phone), ShadowToast.getTextOfLatestToast());

        type(login, R.id.login_username, "13800000009");
        type(login, R.id.login_passwd, "wrong99");
        login.findViewById(R.id.btn_login).performClick();
        // The wrong password needs a server round trip, so it waits for the error toast.
        settle(() -> login.getString(R.string.err_login).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(UserSession.CurrentFamilyCache.getCurrentUser());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void nextStartLogsInWithTheSavedLogin() throws Exception {
        setUp(addAccount("13800000002", "secret2"));
        LoginActivity first = launch();
        type(first, R.id.login_username, "13800000002");
        type(first, R.id.login_passwd, "secret2");
        first.findViewById(R.id.btn_login).performClick();
        nextStarted(first);

        // Memory is cleared but storage kept, so the next launch logs in with the saved phone and
        // password.
        freshProcess();
        LoginActivity next = launch();
        assertEquals(MainActivity.class.getName(), nextStarted(next).getComponent().getClassName());
        assertEquals("13800000002", UserSession.CurrentFamilyCache.getCurrentUser().getName());
    }

    @Test
    public void aUserWithAFamilyFinishesLoggingIn() throws Exception {
        setUp(addAccount("13800000011", "secret11"));
        LoginActivity first = launch();
        type(first, R.id.login_username, "13800000011");
        type(first, R.id.login_passwd, "secret11");
        first.findViewById(R.id.btn_login).performClick();
        nextStarted(first);
        Family family = new Family();
        family.setName("李家");
        ((FamilyApi) ApiServerProvider.ApiClientFactory.getInstance().getServer(ApiServerProvider.ServerType.CHCARE_FAMILY_SERVER)).saveFamily(family);

        freshProcess();
        LoginActivity next = launch();
        assertEquals(MainActivity.class.getName(), nextStarted(next).getComponent().getClassName());
        assertEquals("李家", UserSession.CurrentFamilyCache.getCurrentFamily().getName());
    }

    @Test
    public void qqLoginOfABoundAccountLandsOnMain() throws Exception {
        int id = setUp(addAccount("13800000003", "secret3"));
        // Binds the open id to the account under the key format the store uses; the later test
        // checks the same format.
        backend.store.thirdLogins.put("1:qq-open-id-3", id);
        // Sets the open id that the QQ login returns in this run.
        Tencent.setAccountOpenId("qq-open-id-3");
        LoginActivity login = launch();
        login.findViewById(R.id.btn_qq).performClick();

        assertEquals(MainActivity.class.getName(), nextStarted(login).getComponent().getClassName());
        assertEquals(id, UserSession.CurrentFamilyCache.getCurrentUser().getID());
        assertEquals("qq-open-id-3", CHApplication.getInstance().getStorage().get(AppConfig.getInstance().thirdOpenIdKey(), (String) null));
    }

    @Test
    public void newQqLoginBindsAPhoneThenSetsUpTheProfile() throws Exception {
        Tencent.setAccountOpenId("qq-open-id-6");
        LoginActivity login = launch();
        login.findViewById(R.id.btn_qq).performClick();
        Intent bind = nextStarted(login);
        assertEquals(BindThirdAccountActivity.class.getName(), bind.getComponent().getClassName());

        BindThirdAccountActivity screen = Robolectric.buildActivity(BindThirdAccountActivity.class, bind).setup().get();
        // Lets requests the screen sent when it started come back before typing.
        pause();
        type(screen, R.id.signup_phone, "13800000006");
        screen.findViewById(R.id.btn_signup_reget).performClick();
        // Waits until the backend has issued a code for this phone; it is read back and typed in.
        settle(() -> backend.area(AccountArea.class).lastCode("13800000006") != null);
        type(screen, R.id.signup_verfiycode, backend.area(AccountArea.class).lastCode("13800000006"));
        screen.findViewById(R.id.done).performClick();
        settle(screen::isFinishing);

        // Hands the bind screen's result to the login screen, because the two activities were
        // built separately and no result passes between them on its own.
        shadowOf(login).receiveResult(bind, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        // The newly made account has not set up its profile, so login opens the profile screen
        // instead of MainActivity.
        assertEquals("com.syvovio.activity.me.UserInfoSettingActivity", nextStarted(login).getComponent().getClassName());
        int id = Store.number(backend.store.userByName("13800000006"), "ID");
        assertEquals(Integer.valueOf(id), backend.store.thirdLogins.get("1:qq-open-id-6"));
        // The bound account's "Status" is 1, the value setUp writes.
        assertEquals(1, Store.number(backend.store.users.get(id), "Status"));
    }

    @Test
    public void registeringLogsInAndOpensTheProfile() throws Exception {
        LoginActivity login = launch();
        login.findViewById(R.id.btn_register).performClick();
        Intent register = nextStarted(login);
        // A null code means the code the backend issued is used.
        RegisterActivity screen = submitRegisterForm(register, "13800000007", null, "secret7");
        settle(screen::isFinishing);

        shadowOf(login).receiveResult(register, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        assertEquals("com.syvovio.activity.me.UserInfoSettingActivity", nextStarted(login).getComponent().getClassName());
        // passwords is keyed by user id, so the new account's saved password can be checked
        // directly.
        assertEquals("secret7", backend.store.passwords.get(UserSession.CurrentFamilyCache.getCurrentUser().getID()));
    }

    @Test
    public void resettingAForgottenPasswordLogsInWithTheNewOne() throws Exception {
        int id = setUp(addAccount("13800000008", "oldpass8"));
        LoginActivity login = launch();
        login.findViewById(R.id.btn_forget_passwd).performClick();
        Intent reset = nextStarted(login);
        // The reset flow reuses RegisterActivity, told apart by "ActType" 1 in the intent.
        assertEquals(1, reset.getIntExtra("ActType", -1));
        RegisterActivity screen = submitRegisterForm(reset, "13800000008", null, "newpass8");
        settle(screen::isFinishing);

        shadowOf(login).receiveResult(reset, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        assertEquals(MainActivity.class.getName(), nextStarted(login).getComponent().getClassName());
        assertEquals("newpass8", backend.store.passwords.get(id));
    }

    @Test
    public void registerFormRefusesAWrongCode() throws Exception {
        LoginActivity login = launch();
        login.findViewById(R.id.btn_register).performClick();
        // "000000" is passed as the code instead of the issued one.
        RegisterActivity screen = submitRegisterForm(nextStarted(login), "13800000010", "000000", "secret10");
        settle(() -> login.getString(R.string.err_verfiycode).equals(ShadowToast.getTextOfLatestToast()));
        // After a refused code the screen stays open and no account is created.
        assertTrue(!screen.isFinishing() && backend.store.userByName("13800000010") == null);
    }

    @Test
    public void registeringGoesOnAfterTheScreenIsRecreated() throws Exception {
        LoginActivity login = launch();
        login.findViewById(R.id.btn_register).performClick();
        // The controller is kept so the screen can be recreated later.
        ActivityController<RegisterActivity> controller = Robolectric.buildActivity(RegisterActivity.class, nextStarted(login)).setup();
        pause();
        type(controller.get(), R.id.signup_phone, "13800000012");
        type(controller.get(), R.id.signup_verfiycode, "");
        // Sending a code waits until the resend button is enabled.
        settle(() -> controller.get().findViewById(R.id.btn_signup_reget).isEnabled());
        controller.get().findViewById(R.id.btn_signup_reget).performClick();
        settle(() -> backend.area(AccountArea.class).lastCode("13800000012") != null);

        // Recreating the screen mimics a configuration change after the code was sent.
        RegisterActivity screen = controller.recreate().get();
        pause();
        // The code issued before recreation must still be accepted by the new screen instance.
        type(screen, R.id.signup_verfiycode, backend.area(AccountArea.class).lastCode("13800000012"));
        type(screen, R.id.signup_passwd, "secret12");
        screen.findViewById(R.id.btn_signup).performClick();
        settle(screen::isFinishing);
        assertEquals("secret12", backend.store.passwords.get(Store.number(backend.store.userByName("13800000012"), "ID")));
    }

    /** Phone, then (leaving the phone field) the code, by default the one the stand-in printed, then the password. */
    private static RegisterActivity submitRegisterForm(Intent intent, String phone, String code, String password) throws Exception {
        RegisterActivity screen = Robolectric.buildActivity(RegisterActivity.class, intent).setup().get();
        pause();
        type(screen, R.id.signup_phone, phone);
        // Typing into the code field takes focus off the phone field first.
        type(screen, R.id.signup_verfiycode, "");
        settle(() -> screen.findViewById(R.id.btn_signup_reget).isEnabled());
        screen.findViewById(R.id.btn_signup_reget).performClick();
        settle(() -> backend.area(AccountArea.class).lastCode(phone) != null);
        type(screen, R.id.signup_verfiycode, code != null ? code : backend.area(AccountArea.class).lastCode(phone));
        type(screen, R.id.signup_passwd, password);
        screen.findViewById(R.id.btn_signup).performClick();
        return screen;
    }

    /** An account whose profile is set up. */
    private static int setUp(int id) {
        // Status 1 on the backend record marks the profile as set up.
        backend.store.users.get(id).put("Status", 1);
        return id;
    }

    /** The app's process ends: its background work is over, what it kept in memory goes, what it stored stays. */
    public static void freshProcess() throws InterruptedException {
        // A condition that is true at once makes settle wait only until everything is idle.
        settle(() -> true);
        UserSession.CurrentFamilyCache.clear();
        ApiConfig.setAccessToken(null);
        EMClient.getInstance().logout(true);
    }

    /** Lets requests already sent come back. */
    private static void pause() throws InterruptedException {
        // 25 rounds of 20 ms, about half a second, without checking the pools, so requests already
        // sent have time to return.
        for (int i = 0; i < 25; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
