/*
 * Logs a newly made user in through LoginActivity against BackendServer, builds the MainActivity
 * that login starts, and checks the main screen's jobs. These cover tab switching, the first-enter
 * guide, notification intents, a WeChat invite, the add popup, the home tab with and without a
 * family, both web tabs and their bridge, the scanner and the me rows. Before each test,
 * loggedOutProcess resets login state. logIn records every MainActivity it builds in a static list
 * so closeAll can remove their chat message listeners. Most checks click a view, idle the main
 * looper and read the next started intent from Robolectric.
 */
package com.syvovio.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.WebView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ViewFlipper;

import cn.syvovio.chcare.core.webapi.async.ApiServerProvider;
import cn.syvovio.chcare.core.webapi.async.FamilyApi;
import cn.syvovio.chcare.core.webapi.bean.Family;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.hyphenate.chat.EMClient;
import com.syvovio.CHApplication;
import com.syvovio.activity.intelligenthome.zxing.activity.CaptureActivity;
import com.syvovio.activity.liferange.open.BbsWebInterface;
import com.syvovio.activity.login.LoginActivity;
import com.syvovio.activity.login.LoginJobsTest;
import com.syvovio.backend.BackendServer;
import com.syvovio.backend.Store;
import com.syvovio.common.config.AppConfig;
import com.syvovio.common.database.session.UserSession;
import com.syvovio.mhome.R;
import com.syvovio.service.BackgroundJobsTest;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/**
 * The main screen's jobs, each from MainActivity as the launcher reaches it after logging in
 * against the backend stand-in (a user without a family).
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityJobsTest {
    /**
     * One server for the whole class; users and families created by earlier tests stay in its
     * store.
     */
    private static BackendServer backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = BackendServer.start();
        // Only the API address is set here; the web tabs load their pages from assets.
        AppConfig.getInstance().setServerUrl(backend.getBaseUrl());
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    @Before
    public void loggedOut() throws Exception {
        // Runs before every test, so each starts logged out and a previous test's session does not
        // carry over.
        LoginJobsTest.loggedOutProcess();
    }


    /** Logs in from the launcher screen given and opens the screen that login starts. */
    public static MainActivity logIn(LoginActivity login, String phone) throws Exception {
        // Returns the intent that login started; building MainActivity from it gives the screen
        // the extras the app passed.
        Intent main = LoginJobsTest.logIn(login, phone);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        MainActivity screen = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        // Recorded so closeAll can later take this screen's chat listener away.
        opened.add(screen);
        return screen;
    }

    /**
     * Static, so it spans tests and other classes that call logIn; only closeAll empties it.
     */
    private static final java.util.List<MainActivity> opened = new java.util.ArrayList<>();

    /** Takes the chat listeners of the main screens that logIn opened away, as their onDestroy does on logout. */
    public static void closeAll() {
        for (MainActivity screen : opened) {
            // Otherwise the listeners of earlier screens stay registered on the EMClient chat
            // manager.
            com.hyphenate.chat.EMClient.getInstance().chatManager().removeMessageListener(screen.mMessageListener);
        }
        opened.clear();
    }

    private static MainActivity toMain() throws Exception {
        // account yields the phone of a user on the backend, which is then logged in from a fresh
        // launcher.
        return logIn(LoginJobsTest.launch(), BackgroundJobsTest.account(backend, "小明"));
    }

    @Test
    public void tabButtonsShowTheirViewsAndBackSendsTheTaskBack() throws Exception {
        MainActivity main = toMain();
        ViewFlipper flipper = main.findViewById(R.id.top_vf);
        // After login the flipper shows the life view with its button selected.
        assertEquals(main.findViewById(R.id.life_view), flipper.getCurrentView());
        assertTrue(main.findViewById(R.id.bm_btn_life).isSelected());
        // Each pair is a bottom button and the view the flipper must show after tapping it. The
        // list ends on life, so the last step also checks that selection left the me button.
        int[][] tabs = {{R.id.bm_btn_home, R.id.family_view_new}, {R.id.bm_btn_hot_circle, R.id.hot_circle_view},
                {R.id.bm_btn_me, R.id.meview}, {R.id.bm_btn_intelligentHome, R.id.intelligent_home_view},
                {R.id.bm_btn_life, R.id.life_view}};
        for (int[] tab : tabs) {
            main.findViewById(tab[0]).performClick();
            assertEquals(main.findViewById(tab[1]), flipper.getCurrentView());
            assertTrue(main.findViewById(tab[0]).isSelected());
        }
        assertFalse(main.findViewById(R.id.bm_btn_me).isSelected());

        // Back on the main screen moves the task behind instead of finishing the activity.
        main.onBackPressed();
        assertTrue(shadowOf(main).isTaskMovedToBack());
        assertFalse(main.isFinishing());
    }

    private static String nextScreen(Activity from) {
        // Navigation is posted to the main looper, so it is idled before reading the started
        // intent.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(from).getNextStartedActivity();
        // null when nothing was started, which the no-family tile checks rely on.
        return started == null ? null : started.getComponent().getClassName();
    }

    /** The screen opened through the navigator under the key (the manifest's screen of that name). */
    private static void assertOpensKey(Activity from, int viewId, String key) {
        from.findViewById(viewId).performClick();
        // Matched by suffix because the key is a simple class name and the started component is
        // fully qualified.
        assertTrue(nextScreen(from).endsWith("." + key));
    }

    /** A finger pulls the layout down from its top. */
    private static void pullDown(View layout) {
        // Down at y=10, a move to y=300 50 ms later and an up 50 ms after that: a 290-pixel drag
        // fed straight to the layout.
        long t = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 10, 300, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10, 300, 0));
    }

    @Test
    public void theGuideShowsOnTheFirstEnterOnlyAndATapClosesIt() throws Exception {
        // Storing true makes login show the guide. Reading false back with a default of true
        // proves the tap wrote the flag.
        CHApplication.getInstance().getStorage().put("first_enter", true);
        toMain();
        Dialog guide = ShadowDialog.getLatestDialog();
        assertTrue(guide.isShowing());
        guide.findViewById(R.id.dialog_guide).performClick();
        assertFalse(guide.isShowing());
        assertFalse(CHApplication.getInstance().getStorage().get("first_enter", true));
    }

    @Test
    public void notificationActionsOpenTheScreensTheyName() throws Exception {
        toMain();
        // Each notification is a new MainActivity built with that intent, after toMain has logged
        // in.
        MainActivity main = fromNotification(new Intent(app().getString(R.string.MessageServiceNotify)));
        assertEquals(main.findViewById(R.id.meview), ((ViewFlipper) main.findViewById(R.id.top_vf)).getCurrentView());
        assertEquals("com.syvovio.activity.notify.NotifyActivity", nextScreen(main));
        // The handled action is cleared from the activity's intent.
        assertEquals(null, main.getIntent().getAction());

        main = fromNotification(new Intent(app().getString(R.string.jpush_open_web)).putExtra("URL", "http://example.org/news1"));
        Intent web = shadowOf(main).getNextStartedActivity();
        assertEquals("com.syvovio.activity.web.WebViewUrlActivity", web.getComponent().getClassName());
        assertEquals("http://example.org/news1", web.getStringExtra("url"));

        main = fromNotification(new Intent(app().getString(R.string.jpush_open_lc_recommend))
                .putExtra("URL", "file:///android_asset/Circle/html/threadDetail.html").putExtra("TID", 5).putExtra("CID", 2));
        // The recommend notification also moves the life tab's pager to page 1 before opening the
        // detail.
        assertEquals(1, ((ViewPager) main.findViewById(R.id.tab_pager)).getCurrentItem());
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals("com.syvovio.activity.liferange.LifeRangeDetailActivity", detail.getComponent().getClassName());
        assertEquals("file:///android_asset/Circle/html/threadDetail.html", detail.getStringExtra("url"));
        // Only the presence of the BBSView extra is checked.
        assertTrue(detail.getSerializableExtra("BBSView") != null);

        main = fromNotification(new Intent(app().getString(R.string.jpush_open_lc_circle)).putExtra("URL", "u").putExtra("TID", 5).putExtra("CID", 2));
        assertEquals("com.syvovio.activity.liferange.LifeRangeDetailActivity", nextScreen(main));

        main = fromNotification(new Intent(app().getString(R.string.jpush_open_location))
                .putExtra("POI_NAME", "home").putExtra("LATITUDE", 30.5).putExtra("LONGITUDE", 104.0));
        Intent map = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        // Built from the extras as latitude, longitude, name: 30.5, 104.0 and home give
        // geo:30.5,104.0,home.
        assertEquals("geo:30.5,104.0,home", map.getDataString());

        main = fromNotification(new Intent(app().getString(R.string.AlarmAnniServiceNotify)));
        assertEquals("com.syvovio.activity.anniversary.AnniversaryActivity", nextScreen(main));

        // This one is chosen by an "action" extra rather than the intent action, and carries the
        // family id on to ConversationsActivity.
        main = fromNotification(new Intent().putExtra("action", "from_chat_notification").putExtra("attr_inFamilyID", 7));
        Intent chat = shadowOf(main).getNextStartedActivity();
        assertEquals("com.syvovio.chat.ConversationsActivity", chat.getComponent().getClassName());
        assertEquals(7, chat.getIntExtra("attr_inFamilyID", 0));
    }

    private static CHApplication app() {
        return CHApplication.getInstance();
    }

    /** A tapped notification starts MainActivity with its intent. */
    private static MainActivity fromNotification(Intent intent) {
        // setClass keeps the action and extras and only sets the target.
        intent.setClass(app(), MainActivity.class);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    @Test
    public void aWeChatInviteOpensJoinFamilyForAUserWithoutOne() throws Exception {
        // The invite reaches LoginActivity with a family id. Three seconds of looper time run what
        // it posted before login, and the id must come through to JoinFamilyActivity.
        Intent invite = new Intent(app(), LoginActivity.class).setAction("WXEntryActivity_invite_by_wx").putExtra("familyId", "42");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, invite).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        MainActivity main = logIn(login, BackgroundJobsTest.account(backend, "小明"));
        Intent join = shadowOf(main).getNextStartedActivity();
        assertEquals("com.syvovio.activity.family.JoinFamilyActivity", join.getComponent().getClassName());
        assertEquals("42", join.getStringExtra("familyId"));
    }

    @Test
    public void thePlusButtonPopsUpTheAddWindowWhichOpensTheDiaryEditor() throws Exception {
        MainActivity main = toMain();
        main.findViewById(R.id.bm_btn_add).performClick();
        // The add window is the newest popup Robolectric saw.
        PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(window.isShowing());
        // Back closes the popup first and must not move the task behind.
        main.onBackPressed();
        assertFalse(window.isShowing());
        assertFalse(shadowOf(main).isTaskMovedToBack());

        main.findViewById(R.id.bm_btn_add).performClick();
        window.getContentView().findViewById(R.id.add_diary).performClick();
        assertFalse(window.isShowing());
        Intent publish = shadowOf(main).getNextStartedActivity();
        assertEquals("com.syvovio.activity.familydiary.PublishDiaryActivity", publish.getComponent().getClassName());
        // The editor is told which screen opened it.
        assertEquals("MainAddWindow", publish.getStringExtra("LASTCLASS"));
    }

    @Test
    public void homeTabWithoutAFamilyOffersToCreateOrJoinOne() throws Exception {
        MainActivity main = toMain();
        main.findViewById(R.id.bm_btn_home).performClick();
        // Without a family, only the create-or-join layout shows.
        assertEquals(View.VISIBLE, main.findViewById(R.id.no_family_layout).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.layout_1).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.layout_photo_wall).getVisibility());
        main.findViewById(R.id.create_family_btn).performClick();
        assertEquals("com.syvovio.activity.family.CreateFamilyActivity", nextScreen(main));
        main.findViewById(R.id.join_family_btn).performClick();
        assertEquals("com.syvovio.activity.family.JoinFamilyActivity", nextScreen(main));
    }

    @Test
    public void homeTabShowsTheFamilyAndItsTilesOpenTheirScreens() throws Exception {
        String phone = BackgroundJobsTest.account(backend, "小明");
        logIn(LoginJobsTest.launch(), phone);
        // Creates the family through the app's own FamilyApi as the logged-in user. A second user
        // is then written into the Store as a member with state 3, and the family's Level is set
        // to 3.
        Family created = new Family();
        created.setName("李家");
        int familyId = ((Family) ((FamilyApi) ApiServerProvider.ApiClientFactory.getInstance()
                .getServer(ApiServerProvider.ServerType.CHCARE_FAMILY_SERVER)).saveFamily(created).getData()).getID();
        Map<String, Object> member = new HashMap<String, Object>();
        member.put("FamilyID", familyId);
        member.put("UserId", Store.number(backend.store.userByName(BackgroundJobsTest.account(backend, "小红")), "ID"));
        member.put("MemberState", 3);
        backend.store.putMember(member);
        backend.store.families.get(familyId).put("Level", 3);
        // Logging out and in again makes the home tab load the new family.
        loggedOut();

        MainActivity main = logIn(LoginJobsTest.launch(), phone);
        main.findViewById(R.id.bm_btn_home).performClick();
        assertEquals(View.GONE, main.findViewById(R.id.no_family_layout).getVisibility());
        assertEquals("李家", ((TextView) main.findViewById(R.id.family_name)).getText().toString());
        assertEquals(main.getString(R.string.set_family_describe), ((TextView) main.findViewById(R.id.family_sign)).getText().toString());
        // The grade text is the family_grade string formatted with Level 3.
        assertEquals(main.getString(R.string.family_grade, 3), ((TextView) main.findViewById(R.id.txt_family_msg_grade)).getText().toString());
        main.findViewById(R.id.layout_1).performClick();
        assertEquals("com.syvovio.activity.family.FamilyMsgActivity", nextScreen(main));
        main.findViewById(R.id.invite_member).performClick();
        assertEquals("com.syvovio.activity.family.InviteMemberActivity", nextScreen(main));
        main.findViewById(R.id.family_circle_layout).performClick();
        assertEquals("com.syvovio.chat.ChatFamilyCircleActivity", nextScreen(main));
        main.findViewById(R.id.anniversary_layout).performClick();
        assertEquals("com.syvovio.activity.anniversary.AnniversaryActivity", nextScreen(main));
        assertOpensKey(main, R.id.diary_layout, "FamilyDiaryActivity");
    }

    @Test
    public void homeTilesWithoutAFamilyOpenGoWhereAndAskForAFamilyElsewhere() throws Exception {
        MainActivity main = toMain();
        main.findViewById(R.id.bm_btn_home).performClick();
        assertOpensKey(main, R.id.go_where_layout, "GoWhereActivity");
        // Each family-only tile shows the create-family toast and starts nothing. Toasts are reset
        // first so each check sees only its own tile's toast.
        for (int tile : new int[] {R.id.family_circle_layout, R.id.anniversary_layout, R.id.diary_layout}) {
            ShadowToast.reset();
            main.findViewById(tile).performClick();
            assertEquals(main.getString(R.string.msg_after_create_family), ShadowToast.getTextOfLatestToast());
            assertEquals(null, nextScreen(main));
        }
    }

    @Test
    public void headlineTabShowsItsPageWithTheBridgeAndPullingRefreshesIt() throws Exception {
        MainActivity main = toMain();
        main.findViewById(R.id.bm_btn_hot_circle).performClick();
        // Lets the tab's posted page load run before the WebView is read.
        shadowOf(Looper.getMainLooper()).idle();
        WebView page = main.findViewById(R.id.wv_hotCircle);
        assertEquals("file:///android_asset/Circle/html/hot.html", shadowOf(page).getLastLoadedUrl());
        assertTrue(shadowOf(page).getJavascriptInterface("BBSInterface") instanceof BbsWebInterface);

        // Robolectric's WebView doesn't load pages, so the finished callback is called by hand
        // before the pull.
        shadowOf(page).getWebViewClient().onPageFinished(page, "file:///android_asset/Circle/html/hot.html");
        pullDown(main.findViewById(R.id.refresh_view_hotCircle));
        assertEquals("javascript:app.eventHandler('refreshAfterRefresh')", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void lifeTabShowsItsTwoPagesWithTheBridge() throws Exception {
        // This account's login shows a tips dialog whose confirm button opens the user info
        // settings.
        MainActivity main = logIn(LoginJobsTest.launch(), BackgroundJobsTest.account(backend, null));
        Dialog tips = ShadowDialog.getLatestDialog();
        tips.findViewById(R.id.btn_confirm).performClick();
        assertEquals("com.syvovio.activity.me.UserInfoSettingActivity", nextScreen(main));

        ViewPager pager = main.findViewById(R.id.tab_pager);
        MainLifeViewOpen.WebPagerAdapter pages = (MainLifeViewOpen.WebPagerAdapter) pager.getAdapter();
        // Page 0 is loaded at once; page 1 is checked only after the recommend button is tapped.
        assertEquals("file:///android_asset/Recommend/html/science.html", shadowOf(pages.getWebView(0)).getLastLoadedUrl());
        main.findViewById(R.id.btn_recommend).performClick();
        WebView recommend = pages.getWebView(1);
        assertEquals("file:///android_asset/Recommend/html/index.html", shadowOf(recommend).getLastLoadedUrl());
        assertTrue(shadowOf(recommend).getJavascriptInterface("BBSInterface") instanceof BbsWebInterface);

        shadowOf(recommend).getWebViewClient().onPageFinished(recommend, "file:///android_asset/Recommend/html/index.html");
        pullDown(pages.getRefreshLayout(1));
        assertEquals("javascript:app.eventHandler('refreshAfterRefresh')", shadowOf(recommend).getLastLoadedUrl());
        ((BbsWebInterface) shadowOf(recommend).getJavascriptInterface("BBSInterface"))
                .GetSkipDetailByUrlMore("file:///android_asset/Circle/html/threadDetail.html", 9, 2, "t", "", "c");
        shadowOf(Looper.getMainLooper()).idle();
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals("com.syvovio.activity.liferange.open.LifeRangeOpenDetailActivity", detail.getComponent().getClassName());
        // RESULT_CANCELED with Tid 9 makes the page run refreshAfterDelete with '9'.
        shadowOf(main).receiveResult(detail, Activity.RESULT_CANCELED, new Intent().putExtra("Tid", 9));
        assertEquals("javascript:app.eventHandler('refreshAfterDelete', '9' )", shadowOf(recommend).getLastLoadedUrl());
    }

    @Test
    public void smartHomeButtonOpensTheScannerWhichWaitsForAQrCode() throws Exception {
        MainActivity main = toMain();
        main.findViewById(R.id.bm_btn_intelligentHome).performClick();
        main.findViewById(R.id.btn_intelligentHome).performClick();
        Intent scan = shadowOf(main).getNextStartedActivity();
        assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());

        // Granted before the scanner is built, so it starts without a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, scan).setup().get();
        SurfaceView preview = capture.findViewById(R.id.capture_preview);
        // The fake holder doesn't report a surface by itself, so its callbacks are told one was
        // created.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(preview.getHolder());
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(capture.isFinishing());

        // Robolectric's camera; its preview size sets the frame's size so the decoder reads it as
        // a full preview.
        Camera camera = Camera.open();
        Camera.Size size = camera.getParameters().getPreviewSize();
        capture.onPreviewFrame(qrFrame("socket-0001", size.width, size.height), camera);
        assertTrue(capture.isFinishing());
        // A decoded frame finishes the scanner with the text as its "result" extra.
        assertEquals("socket-0001", shadowOf(capture).getResultIntent().getStringExtra("result"));
    }

    /** A camera preview frame (luminance first) that shows the text as a QR code. */
    private static byte[] qrFrame(String text, int width, int height) throws Exception {
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, height);
        // width*height luminance bytes followed by half as many more left at zero; for example,
        // 640x480 gives 307200 + 153600 = 460800 bytes.
        byte[] frame = new byte[width * height * 3 / 2];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Dark modules become 0 and light ones 255, in the luminance plane only.
                frame[y * width + x] = (byte) (code.get(x, y) ? 0 : 255);
            }
        }
        return frame;
    }

    @Test
    public void meTabRowsOpenTheirScreens() throws Exception {
        MainActivity main = toMain();
        main.findViewById(R.id.bm_btn_me).performClick();
        // The logged-in user's id, which the diary and posts rows must pass on.
        int id = UserSession.CurrentFamilyCache.getCurrentUser().getID();
        String[][] rows = {{"notification_linearlayout", "com.syvovio.activity.notify.NotifyActivity"},
                {"my_order_linearlayout", "com.syvovio.mall.activity.MallOrderActivity"},
                {"my_collect_linearlayout", "com.syvovio.activity.liferange.LifeCollectionActivity"}};
        for (String[] row : rows) {
            // Rows are found by id name, so the table holds names rather than R constants.
            main.findViewById(main.getResources().getIdentifier(row[0], "id", main.getPackageName())).performClick();
            assertEquals(row[1], nextScreen(main));
        }
        main.findViewById(R.id.my_diary_linearlayout).performClick();
        Intent diary = shadowOf(main).getNextStartedActivity();
        assertEquals("com.syvovio.activity.familydiary.PersonalDiaryActivity", diary.getComponent().getClassName());
        assertEquals(id, diary.getIntExtra("UID", 0));
        main.findViewById(R.id.my_post_linearlayout).performClick();
        Intent posts = shadowOf(main).getNextStartedActivity();
        assertEquals("com.syvovio.activity.liferange.open.LifeRangeOpenListActivity", posts.getComponent().getClassName());
        // The posts list opens the same userThread page the forum pages use, for this user with
        // PAGETYPE=1.
        assertEquals("/Circle/html/userThread.html?UID=" + id + "&PAGETYPE=1", posts.getStringExtra("url"));
        main.findViewById(R.id.my_app_linearlayout).performClick();
        assertEquals("com.syvovio.activity.liferange.LifeRangeListActivity", nextScreen(main));
        main.findViewById(R.id.face_nick_linearlayout).performClick();
        // The face and nickname row starts its screen for a result with request code 110.
        assertEquals(110, shadowOf(main).getNextStartedActivityForResult().requestCode);
        assertOpensKey(main, R.id.get_coin_linearlayout, "CoinActivity");
        assertOpensKey(main, R.id.my_setting_linearlayout, "MySettingActivity");
    }
}
