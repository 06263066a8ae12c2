/*
 * Each test starts from LoginJobsTest.freshProcess with a LoginActivity on screen. A fresh account
 * is logged in through the async account API against an in-process backend that the whole class
 * shares. Answers are caught by a UserDataSync subclass and waited for by settle, which lets the
 * main looper run the callbacks. Assertions then check the answer bean, the dialog or toast, the
 * session and the database.
 */
package cn.syvovio.chcare.core.webapi.family;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import cn.syvovio.chcare.core.webapi.async.AccountAsyncApi;
import cn.syvovio.chcare.core.webapi.async.ApiRequest;
import cn.syvovio.chcare.core.webapi.async.ApiServerProvider;
import cn.syvovio.chcare.core.webapi.bean.Family;
import cn.syvovio.chcare.core.webapi.bean.FamilyMemberInfo;
import cn.syvovio.chcare.core.webapi.bean.ResponseBean;
import cn.syvovio.chcare.core.webapi.bean.User;
import cn.syvovio.chcare.core.webapi.util.ApiConfig;

import com.syvovio.activity.login.LoginActivity;
import com.syvovio.activity.login.LoginJobsTest;
import com.syvovio.backend.BackendServer;
import com.syvovio.backend.Store;
import com.syvovio.common.config.AppConfig;
import com.syvovio.common.database.session.UserSession;
import com.syvovio.mhome.R;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

/**
 * The answer rules the login jobs rest on: a session replaced by a login elsewhere (State -15)
 * brings up the logged-in-elsewhere dialog; with the server out of reach, a local-data handler
 * answers from what the last login cached; the login answer's families and members go into the
 * session and the local database.
 */
@RunWith(RobolectricTestRunner.class)
public class ResponseHandlerTest {
    private static BackendServer backend;
    /**
     * Incremented before each new account, so every user in a run gets a different phone-style
     * name.
     */
    private static int accounts;
    private LoginActivity current;
    private AccountAsyncApi api;
    private int userId;

    /** Keeps the last answer it was handed. */
    static class Answer extends UserDataSync<String> {
        ResponseBean<?> bean;

        Answer(boolean fromLocalData) {
            // Sets the inherited locationOnly flag from the argument; only the offline test passes
            // true.
            locationOnly = fromLocalData;
        }

        @Override
        public String parseResponse(ResponseBean<?> respBean, ApiRequest service) {
            bean = respBean;
            // Returns null because the tests read the raw bean rather than a parsed value.
            return null;
        }
    }

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = BackendServer.start();
        AppConfig.getInstance().setServerUrl(backend.getBaseUrl());
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    @Before
    public void logIn() throws Exception {
        LoginJobsTest.freshProcess();
        current = Robolectric.buildActivity(LoginActivity.class).setup().get();
        userId = Store.number(backend.store.addUser("1390000000" + ++accounts, "secret"), "ID");
        api = (AccountAsyncApi) ApiServerProvider.ApiClientFactory.getInstance().getServer(ApiServerProvider.ServerType.CHCARE_ACCOUNT_SERVER);
        Answer login = new Answer(false);
        api.newLoginAsync((String) backend.store.users.get(userId).get("Name"), "secret", login);
        // Waits for the login answer so that every test begins with the current user in the
        // session.
        settle(login);
    }

    @After
    public void logOut() throws Exception {
        LoginJobsTest.freshProcess();
    }

    private static void settle(Answer answer) throws InterruptedException {
        // Polls up to 250 times at 20 ms, about five seconds, and idles the main looper each time
        // so callbacks posted from the network thread run. It stops early once the answer holds a
        // bean.
        for (int i = 0; i < 250 && answer.bean == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // One more idle runs work posted after the answer was stored, such as the dialog or toast
        // the assertions check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void sessionReplacedByALoginElsewhereShowsTheDialog() throws Exception {
        // Logging the user in again on the backend makes the test's session the replaced one, so
        // the next call is answered with state -15.
        backend.store.login(userId);
        Answer update = new Answer(false);
        api.updateUserInfoAsync(UserSession.CurrentFamilyCache.getCurrentUser(), update);
        settle(update);

        assertEquals(-15, update.bean.getState());
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_message);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(current.getString(R.string.login_other_alertinfo), message.getText().toString());
    }

    @Test
    public void serverOutOfReachIsAnsweredFromTheLastLogin() throws Exception {
        User cached = UserSession.CurrentFamilyCache.getCurrentUser();
        String baseUrl = ApiConfig.getBaseUrl();
        // Points the API at a base URL where no backend answers. The server lookup below runs
        // after this change, so the client it returns uses the new URL.
        ApiConfig.setBaseUrl("http://127.0.0.1:1/api/");
        try {
            AccountAsyncApi offline = (AccountAsyncApi) ApiServerProvider.ApiClientFactory.getInstance()
                    .getServer(ApiServerProvider.ServerType.CHCARE_ACCOUNT_SERVER);
            // true marks this answer as a local-data handler, which is answered from the last
            // login's cache.
            Answer local = new Answer(true);
            offline.newLoginAsync(cached.getName(), "secret", local);
            settle(local);

            assertTrue(local.bean.isLocData());
            // Checked as the same instance, not just an equal one, so the answer must come from
            // the session's cached user object.
            assertSame(cached, ((Map<?, ?>) local.bean.getData()).get("UserInfo"));
            assertEquals(current.getString(R.string.unable_get_data), ShadowToast.getTextOfLatestToast());
        } finally {
            // Restored in finally so that a failing assertion does not leave later tests pointing
            // at the unreachable URL.
            ApiConfig.setBaseUrl(baseUrl);
        }
    }

    @Test
    public void loginAnswerSavesTheFamiliesAndTheirMembers() throws Exception {
        // The family is written straight into the backend store before a second login, so that
        // login's answer carries it.
        int familyId = backend.store.newId();
        Map<String, Object> family = new HashMap<String, Object>();
        family.put("ID", familyId);
        family.put("Name", "home");
        family.put("ChatID", "family-chat-" + familyId);
        family.put("Type", 0);
        backend.store.families.put(familyId, family);
        int other = Store.number(backend.store.addUser("1390000000" + ++accounts, "secret"), "ID");
        for (int member : new int[] {userId, other}) {
            Map<String, Object> info = new HashMap<String, Object>();
            info.put("FamilyID", familyId);
            info.put("UserId", member);
            info.put("MemberState", 3);
            backend.store.putMember(info);
        }
        Answer login = new Answer(false);
        api.newLoginAsync((String) backend.store.users.get(userId).get("Name"), "secret", login);
        settle(login);

        assertEquals(familyId, UserSession.CurrentFamilyCache.getCurrentFamily().getID());
        assertEquals(other, UserSession.CurrentFamilyCache.getMemberInfo(familyId, other).getUserInfo().getID());
        // Exactly one family row and two member rows, the logged-in user and the other account,
        // show that the answer was stored without duplicates.
        assertEquals(1, current.getDbManager().query(Family.class, true, "ID=" + familyId, null, null, null, null).size());
        assertEquals(2, current.getDbManager().query(FamilyMemberInfo.class, true, "FamilyID=" + familyId, null, null, null, null).size());
    }
}
