/*
 * Runs the app's background work end to end under Robolectric against an in-process BackendServer.
 * A test makes accounts with account, logs in with main, which also resets the singleton tasks,
 * and then drives the work. The work comes either from the PollingService that MainActivity's
 * alarm targets (poll) or from a JPush broadcast (pushed). tapIntent waits for the notification
 * and returns the intent its tap would send. Rebuilding MainActivity from that intent shows where
 * it routes. The server and the phone counter are static, so all tests share one server and one
 * sequence of phone numbers.
 */
package com.syvovio.service;

import static com.syvovio.activity.login.LoginJobsTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewFlipper;

import cn.jpush.android.api.JPushInterface;
import cn.syvovio.chcare.core.webapi.bean.FamilyDateView;
import cn.syvovio.chcare.core.webapi.bean.UserAppConfig;

import com.amap.api.location.AMapLocationClient;
import com.amap.api.maps2d.model.LatLng;
import com.syvovio.CHApplication;
import com.syvovio.activity.MainActivity;
import com.syvovio.activity.MainActivityJobsTest;
import com.syvovio.activity.anniversary.AnniversaryActivity;
import com.syvovio.activity.family.FamilyJobsTest;
import com.syvovio.activity.login.LoginJobsTest;
import com.syvovio.activity.notify.NotifyActivity;
import com.syvovio.backend.BackendServer;
import com.syvovio.backend.Store;
import com.syvovio.backend.area.LocationArea;
import com.syvovio.backend.area.OfflineMessageArea;
import com.syvovio.common.config.AppConfig;
import com.syvovio.mhome.R;
import com.syvovio.service.task.receiver.AnniversaryTask;
import com.syvovio.service.task.receiver.LocationUploader;
import com.syvovio.service.task.receiver.MessageReceiver;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * The background jobs from the main screen after login, against the backend stand-in: the polling
 * service that MainActivity's alarm starts runs the offline-message receiver, the anniversary
 * reminder and the location upload; the JPush receiver shows each pushed type. Each notification's
 * intent starts MainActivity, which routes it.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {
    /**
     * Started once for the class and shared by every test; AppConfig points the app at it before
     * any test runs.
     */
    private static BackendServer backend;
    /**
     * Suffix counter for account phones, kept across tests so no two accounts share a number on
     * the shared server.
     */
    private static int phones = 0;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = BackendServer.start();
        // The app reads its server address from AppConfig, so this must be set before any login or
        // API call, or requests go elsewhere.
        AppConfig.getInstance().setServerUrl(backend.getBaseUrl());
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    @Before
    public void loggedOut() throws Exception {
        // Reuses MainActivityJobsTest's reset so each test starts with no logged-in session.
        new MainActivityJobsTest().loggedOut();
    }

    /** A set-up account (password secret1); its phone. */
    public static String account(BackendServer backend, String nickName) {
        // With the counter at 0 the first phone is "13650000001"; %04d pads to four digits, and
        // past 9999 the suffix grows a digit.
        String phone = "1365000" + String.format("%04d", ++phones);
        Map<String, Object> user = backend.store.addUser(phone, "secret1");
        // Status 1 plus a nickname is what makes the account the set-up kind the doc comment
        // names.
        user.put("Status", 1);
        user.put("NickName", nickName);
        return phone;
    }

    /** Logs in on the launcher, as a new process (the tasks start afresh), and opens the main screen. */
    public static MainActivity main(String phone) throws Exception {
        new MainActivityJobsTest().loggedOut();
        // MessageReceiver, AnniversaryTask and LocationUploader are singletons that outlive a test
        // in the same JVM, so clearing the handler and resetting each one imitates a fresh
        // process. Notifications are switched on here, and a test that wants them off changes it
        // after main returns.
        MessageReceiver.getInstance().setHandler(null);
        MessageReceiver.getInstance().setNotifyEnabled(true);
        MessageReceiver.getInstance().reset();
        AnniversaryTask.getInstance().reset();
        LocationUploader.getInstance().reset();
        return MainActivityJobsTest.logIn(LoginJobsTest.launch(), phone);
    }

    /** The polling service as MainActivity's alarm starts it; runs its tasks once. */
    private static void poll() {
        AlarmManager alarms = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        // Takes the next alarm the app scheduled and reads the intent saved in its PendingIntent,
        // so the service is started exactly as the alarm would start it.
        Intent polling = shadowOf(shadowOf(alarms).peekNextScheduledAlarm().operation).getSavedIntent();
        // Checking the component and action makes the test fail if MainActivity's alarm stops
        // targeting PollingService with this action.
        assertEquals(PollingService.class.getName(), polling.getComponent().getClassName());
        assertEquals(app().getString(R.string.AlarmAnniServiceNotify), polling.getAction());
        // Runs onStartCommand once on the test thread with start id 1. Work the tasks hand to the
        // network can finish after this returns, which is why callers wait with settle.
        Robolectric.buildService(PollingService.class, polling).create().startCommand(0, 1);
    }

    private static CHApplication app() {
        return CHApplication.getInstance();
    }

    private static NotificationManager notifications() {
        return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The shown notification's intent, once the notification is there. */
    private static Intent tapIntent(int id) throws InterruptedException {
        // The notification may be posted after poll or the broadcast returns, so this waits for it
        // before reading the content intent a tap would fire.
        settle(() -> shadowOf(notifications()).getNotification(id) != null);
        return shadowOf(shadowOf(notifications()).getNotification(id).contentIntent).getSavedIntent();
    }

    private static String badge(MainActivity main) {
        return ((TextView) main.findViewById(R.id.notify_num)).getText().toString();
    }

    @Test
    public void offlineMessagesShowAsABadgeAndWithTheSwitchOnAsANotificationThatOpensTheCentre() throws Exception {
        String creator = account(backend, "老李"), asker = account(backend, "小王");
        // The creator makes a family, and the asker logs in through the API and files a join
        // request. That request is the first offline message the creator's poll finds.
        int familyId = FamilyJobsTest.family(creator, "李家");
        FamilyJobsTest.logIn(asker);
        FamilyJobsTest.api().join(familyId, null, "我是小王");
        MainActivity main = main(creator);

        // the settings switch is off: the join request only counts on the Me tab
        MessageReceiver.getInstance().setNotifyEnabled(false);
        // With notifications off, the poll must still count the message on the Me tab badge ("1")
        // while posting nothing under the MessageServiceNotify id.
        poll();
        settle(() -> "1".equals(badge(main)));
        assertNull(shadowOf(notifications()).getNotification(R.string.MessageServiceNotify));

        MessageReceiver.getInstance().setNotifyEnabled(true);
        Map<String, Object> like = new HashMap<String, Object>();
        like.put("UName", "小王");
        // A second offline message from the asker to the creator. The badge climbs from 1 to 2, so
        // counts add up across polls rather than restarting.
        backend.area(OfflineMessageArea.class).add(Store.number(backend.store.userByName(creator), "ID"), 2089,
                Store.number(backend.store.userByName(asker), "ID"), 0, like);
        poll();
        Intent tapped = tapIntent(R.string.MessageServiceNotify);
        settle(() -> "2".equals(badge(main)));
        Notification shown = shadowOf(notifications()).getNotification(R.string.MessageServiceNotify);
        assertEquals(app().getString(R.string.new_notify), shadowOf(shown).getContentText());
        assertEquals(MainActivity.class.getName(), tapped.getComponent().getClassName());

        // Opening MainActivity from the tapped intent must switch the top flipper to the Me view
        // and also start NotifyActivity.
        MainActivity opened = Robolectric.buildActivity(MainActivity.class, tapped).setup().get();
        assertEquals(opened.findViewById(R.id.meview), ((ViewFlipper) opened.findViewById(R.id.top_vf)).getCurrentView());
        assertEquals(NotifyActivity.class.getName(), shadowOf(opened).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void beingLetIntoAFamilyShowsItOnTheHomeTabAfterThePoll() throws Exception {
        String creator = account(backend, "老李"), wang = account(backend, "小王");
        int familyId = FamilyJobsTest.family(creator, "李家");
        int wangId = Store.number(backend.store.userByName(wang), "ID");
        MainActivity main = main(wang);
        main.findViewById(R.id.bm_btn_home).performClick();
        // Before the poll the user has no family, so the home tab shows its no-family layout.
        assertEquals(View.VISIBLE, main.findViewById(R.id.no_family_layout).getVisibility());
        // the creator lets him in; the server tells him with a message of type 101
        Map<String, Object> member = new HashMap<String, Object>();
        member.put("FamilyID", familyId);
        member.put("UserId", wangId);
        member.put("MemberState", 3);
        // The membership goes into the store and the offline message into its area, and the poll
        // then reads that message.
        backend.store.putMember(member);
        Map<String, Object> joined = new HashMap<String, Object>();
        joined.put("FamilyID", familyId);
        joined.put("FamilyName", "李家");
        joined.put("UserID", wangId);
        joined.put("NickName", "小王");
        backend.area(OfflineMessageArea.class).add(wangId, 101, Store.number(backend.store.userByName(creator), "ID"), familyId, joined);
        // Clears earlier toasts so the count below sees only the one the poll raises.
        ShadowToast.reset();

        poll();
        // Waiting for the family name proves the home tab reloaded after the poll. The no-family
        // layout then hides and exactly one join_family toast appears.
        settle(() -> "李家".equals(((TextView) main.findViewById(R.id.family_name)).getText().toString()));
        assertEquals(View.GONE, main.findViewById(R.id.no_family_layout).getVisibility());
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(app().getString(R.string.join_family), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anAnniversaryDueThisHourRaisesTheReminderThatOpensTheAnniversaryList() throws Exception {
        String creator = account(backend, "老李");
        int familyId = FamilyJobsTest.family(creator, "李家");
        Calendar now = Calendar.getInstance();
        FamilyDateView wedding = new FamilyDateView();
        wedding.setFID(familyId);
        wedding.setName("结婚纪念日");
        wedding.setPeriod("0|1");
        // The reminder hour is the current hour, read before the date is moved, so the anniversary
        // is due at the moment of the poll.
        wedding.setOffset2(now.get(Calendar.HOUR_OF_DAY));
        now.add(Calendar.YEAR, -10);
        // The date is moved ten years back, so it falls on today's calendar day in an earlier
        // year.
        wedding.setDate(now.getTime());
        FamilyJobsTest.api().addFamilyDate(wedding);
        MainActivity main = main(creator);
        // the home tab's anniversary list keeps the rows that the reminder reads
        main.findViewById(R.id.bm_btn_home).performClick();
        main.findViewById(R.id.anniversary_layout).performClick();
        // Follows the started intent into a real AnniversaryActivity, because that screen fills
        // the local table the reminder reads.
        AnniversaryActivity list = Robolectric.buildActivity(AnniversaryActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // Polling before a row is in the local database would find nothing to remind about, so the
        // test waits until the query is non-empty.
        settle(() -> !list.getDbManager().query(FamilyDateView.class, false, null, null, null, null, null).isEmpty());

        poll();
        Intent tapped = tapIntent(R.string.AlarmAnniServiceNotify);
        // The reminder text is the there_is_anni string formatted with a count of 1, for the
        // single due anniversary.
        assertEquals(app().getString(R.string.there_is_anni, 1),
                shadowOf(shadowOf(notifications()).getNotification(R.string.AlarmAnniServiceNotify)).getContentText());
        MainActivity opened = Robolectric.buildActivity(MainActivity.class, tapped).setup().get();
        assertEquals(AnniversaryActivity.class.getName(), shadowOf(opened).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aVisibleUsersLocationIsUploadedOnThePoll() throws Exception {
        String phone = account(backend, "老李");
        int userId = Store.number(backend.store.userByName(phone), "ID");
        // the location settings saved on this phone: visible, every 5 minutes
        main(phone);
        UserAppConfig config = new UserAppConfig();
        config.setUserID(userId);
        config.setIsvisible(true);
        // Visible, with a 300000 ms (five-minute) update interval.
        config.setLocationUpdateTime(300000);
        app().getDatabase().openDbManager().save(config);
        // Fixes the position the location client reports. It is static, so the finally block
        // clears it for later tests.
        AMapLocationClient.setCurrentPosition(new LatLng(39.905530, 116.397640));
        try {
            // Logging in again resets LocationUploader, so it starts afresh with the saved config
            // before the poll runs.
            main(phone);
            poll();
            settle(() -> backend.area(LocationArea.class).lastLocations.containsKey(userId));
            Map<String, Object> location = backend.area(LocationArea.class).lastLocations.get(userId);
            assertEquals(39.905530, (Double) location.get("Lat"), 1e-6);
            // Besides the latitude, the uploaded record carries an address containing the street
            // near the fixed point.
            assertTrue(((String) location.get("Addr")).contains("东长安街"));
        } finally {
            AMapLocationClient.setCurrentPosition(null);
        }
    }

    /** A custom JPush message with the extra JSON, as the push service hands it to the app. */
    private static Intent pushed(int id, String json) throws InterruptedException {
        // Sends the broadcast the push service would send, limited to the app's package, with the
        // custom message's JSON as the extra.
        app().sendBroadcast(new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED).setPackage(app().getPackageName())
                .putExtra(JPushInterface.EXTRA_EXTRA, json));
        // Runs the queued broadcast so the receiver handles it before the notification is looked
        // for.
        shadowOf(Looper.getMainLooper()).idle();
        Intent tapped = tapIntent(id);
        // Each pushed type is posted under the id of a string resource, and its tap intent's
        // action is that same string.
        assertEquals(app().getString(id), tapped.getAction());
        assertEquals(MainActivity.class.getName(), tapped.getComponent().getClassName());
        return tapped;
    }

    @Test
    public void eachPushedTypeShowsANotificationThatMainActivityRoutes() throws Exception {
        main(account(backend, "老李"));
        // Shared TITLE and CONTENT fields. Each message adds only a TYPE and that type's own
        // fields.
        String head = "{\"TITLE\":\"小生活\",\"CONTENT\":\"看看\",";
        Intent web = pushed(R.string.jpush_open_web, head + "\"TYPE\":\"200\",\"URL\":\"http://life.example/a\"}");
        assertEquals("http://life.example/a", web.getStringExtra("URL"));
        // For type 201 the cid and tid query values of the URL become int extras CID 3 and TID 9.
        Intent recommend = pushed(R.string.jpush_open_lc_recommend, head + "\"TYPE\":\"201\",\"URL\":\"http://life.example/t?cid=3&tid=9\"}");
        assertEquals(3, recommend.getIntExtra("CID", 0));
        assertEquals(9, recommend.getIntExtra("TID", 0));
        Intent circle = pushed(R.string.jpush_open_lc_circle, head + "\"TYPE\":\"202\",\"URL\":\"http://life.example/t?cid=4&tid=8\"}");
        Intent place = pushed(R.string.jpush_open_location, head + "\"TYPE\":\"300\",\"LONGITUDE\":\"116.4\",\"LATITUDE\":\"39.9\",\"POI_NAME\":\"天安门\"}");
        assertEquals(39.9, place.getDoubleExtra("LATITUDE", 0), 1e-9);
        // The THIRD_APP value " a | |b" becomes the list [a, b]: it is split on '|', each part is
        // trimmed and the empty part is dropped.
        Intent third = pushed(R.string.jpush_open_third_app, head + "\"TYPE\":\"301\",\"THIRD_APP\":\" a | |b\"}");
        assertEquals(java.util.Arrays.asList("a", "b"), third.getStringArrayListExtra("THIRD_APP"));

        // A type 200 tap makes MainActivity start an activity with the pushed URL in its "url"
        // extra.
        assertEquals("http://life.example/a", shadowOf(Robolectric.buildActivity(MainActivity.class, web).setup().get()).getNextStartedActivity().getStringExtra("url"));
        MainActivity opened = Robolectric.buildActivity(MainActivity.class, circle).setup().get();
        Intent detail = shadowOf(opened).getNextStartedActivity();
        // A type 202 tap goes to the life-range detail screen with the whole URL, query included.
        assertEquals("com.syvovio.activity.liferange.LifeRangeDetailActivity", detail.getComponent().getClassName());
        assertEquals("http://life.example/t?cid=4&tid=8", detail.getStringExtra("url"));
        opened = Robolectric.buildActivity(MainActivity.class, place).setup().get();
        // A type 300 tap starts a geo: URI with latitude first, then longitude and the POI name,
        // although the JSON lists longitude first.
        assertEquals("geo:39.9,116.4,天安门", shadowOf(opened).getNextStartedActivity().getDataString());
    }
}
