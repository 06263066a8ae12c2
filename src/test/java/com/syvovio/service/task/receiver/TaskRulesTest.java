/*
 * Calls the background tasks directly, without the polling service, to pin the rules they follow.
 * AnniversaryTask.buildBundle counts the anniversaries due now once per hour.
 * LocationUploader.buildBundle keeps failed points and later sends them in one batch.
 * MessageReceiver.execute splits offline messages among the registered handlers by router type and
 * counts some of them for the notification. All three are singletons, so each test resets the one
 * it uses, and after each test the session is dropped and the receiver's handler cleared.
 */
package com.syvovio.service.task.receiver;

import static com.syvovio.activity.login.LoginJobsTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cn.syvovio.chcare.core.webapi.bean.FamilyDateView;
import cn.syvovio.chcare.core.webapi.bean.OfflineMessageBean;
import cn.syvovio.chcare.core.webapi.bean.UserAppConfig;
import cn.syvovio.chcare.message.MessageType;

import com.amap.api.location.AMapLocationClient;
import com.amap.api.maps2d.model.LatLng;
import com.syvovio.CHApplication;
import com.syvovio.activity.family.FamilyJobsTest;
import com.syvovio.activity.login.LoginJobsTest;
import com.syvovio.backend.BackendServer;
import com.syvovio.backend.Store;
import com.syvovio.backend.area.OfflineMessageArea;
import com.syvovio.common.config.AppConfig;
import com.syvovio.common.database.session.UserSession;
import com.syvovio.database.DbManager;
import com.syvovio.mhome.R;
import com.syvovio.service.BackgroundJobsTest;
import com.syvovio.service.message.OfflineMessageHandler;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The rules the background tasks rest on: when an anniversary is due, how failed location uploads
 * are batched, and which handlers and counts the offline messages reach by their router type.
 */
@RunWith(RobolectricTestRunner.class)
public class TaskRulesTest {
    /**
     * One server for the class; each test adds its own users, routes or messages to it.
     */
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
        // Drops the login, and clears the handler so a Handler from one test does not receive
        // later tests' posts.
        LoginJobsTest.freshProcess();
        MessageReceiver.getInstance().setHandler(null);
    }

    /**
     * Gives every saved anniversary row its own ID across tests.
     */
    private static int dates = 0;

    /**
     * Builds a row dated daysAhead days from today, five years back, with its reminder hour in
     * Offset2. With daysAhead 3 it falls on the calendar day three days from now, in a year five
     * years earlier.
     */
    private static FamilyDateView anniversary(int familyId, int hour, String period, int daysAhead) {
        Calendar date = Calendar.getInstance();
        date.add(Calendar.DATE, daysAhead);
        date.add(Calendar.YEAR, -5);
        FamilyDateView view = new FamilyDateView();
        view.setID(++dates);
        view.setFID(familyId);
        view.setOffset2(hour);
        view.setPeriod(period);
        view.setDate(date.getTime());
        return view;
    }

    @Test
    public void anAnniversaryIsDueAtItsHourOnADayItsPeriodNamesInTheFamilyAndOncePerHour() throws Exception {
        String phone = BackgroundJobsTest.account(backend, "老李");
        int familyId = FamilyJobsTest.family(phone, "李家");
        FamilyJobsTest.logIn(phone);
        DbManager db = CHApplication.getInstance().getDatabase().openDbManager();
        Calendar now = Calendar.getInstance();
        int hour = now.get(Calendar.HOUR_OF_DAY);
        db.save(anniversary(familyId, hour, "2|3", 3));
        db.save(anniversary(familyId, hour, "0", 0));
        db.save(anniversary(familyId, hour, "1|7", 3));
        // The fourth row uses the next hour, wrapping 23 to 0, and the fifth belongs to familyId +
        // 1. Of the five rows the expected count is two.
        db.save(anniversary(familyId, (hour + 1) % 24, "3", 3));
        db.save(anniversary(familyId + 1, hour, "3", 3));
        // Clears the task's memory of earlier runs, so the first call below is not taken for a
        // repeat within the hour.
        AnniversaryTask.getInstance().reset();

        Bundle due = AnniversaryTask.getInstance().buildBundle(now.getTime());
        assertEquals(CHApplication.getInstance().getString(R.string.there_is_anni, 2), due.getString("text"));
        assertEquals(R.string.AlarmAnniServiceNotify, due.getInt("actionRes"));
        // A second call within the same hour returns null, so the reminder fires once per hour.
        assertNull(AnniversaryTask.getInstance().buildBundle(now.getTime()));
    }

    @Test
    public void failedUploadsAreKeptAndTheTenthFailureSendsTheLastNineAtOnce() throws Exception {
        List<Integer> sent = Collections.synchronizedList(new ArrayList<Integer>());
        // Records the size of the JSON list each upload carries. The first ten requests fail with
        // an API error, and the eleventh and later succeed.
        backend.route("POST", "Location", request -> {
            sent.add(request.json(List.class).size());
            if (sent.size() <= 10)
                throw new BackendServer.ApiError(-5, "not now");
            return null;
        });
        UserAppConfig config = new UserAppConfig();
        config.setIsvisible(true);
        config.setLocationUpdateTime(300000);
        // Sets the config straight into the session cache, visible with a five-minute interval, so
        // no login is needed.
        UserSession.CurrentFamilyCache.setAppConfig(config);
        AMapLocationClient.setCurrentPosition(new LatLng(39.905530, 116.397640));
        LocationUploader.getInstance().reset();
        LocationUploader uploader = LocationUploader.getInstance();
        try {
            for (int i = 1; i <= 11; i++) {
                int count = i;
                uploader.buildBundle(null);
                // Waits until the i-th request arrives. The sleep-and-idle rounds below then give
                // failure callbacks on the main looper time to run before the next call.
                settle(() -> sent.size() >= count);
                for (int j = 0; j < 10; j++) {
                    Thread.sleep(20);
                    shadowOf(Looper.getMainLooper()).idle();
                }
            }
            // Eleven calls give twelve requests: ten single points fail, then one request carries
            // nine kept points and succeeds, then the eleventh call's single point follows.
            assertEquals(Arrays.asList(1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 9, 1), sent);
        } finally {
            // Resets in finally so kept points and state do not leak into other tests.
            uploader.reset();
            AMapLocationClient.setCurrentPosition(null);
        }
    }

    /** A handler of the app's kind that accepts the router types given and keeps what it gets. */
    private static OfflineMessageHandler handler(List<Map<MessageType, List<OfflineMessageBean<?>>>> got, MessageType... types) {
        // Accepts only the router types passed in and records each map it receives, so the test
        // can see what reached which handler.
        return new OfflineMessageHandler() {
            public MessageType[] getMsgType() {
                return types;
            }

            public void handleMessages(Map<MessageType, List<OfflineMessageBean<?>>> messages) {
                got.add(messages);
            }
        };
    }

    /**
     * Sums the messages' types. With one message per router the sum is that message's type, e.g.
     * 2089, which shows which message arrived.
     */
    private static int types(List<OfflineMessageBean<?>> messages) {
        int sum = 0;
        for (OfflineMessageBean<?> message : messages)
            sum += message.getType();
        return sum;
    }

    @Test
    public void offlineMessagesReachTheHandlersOfTheirRouterAndOnlyThoseOfTheCentreCount() throws Exception {
        String phone = BackgroundJobsTest.account(backend, "老李");
        FamilyJobsTest.logIn(phone);
        int userId = Store.number(backend.store.userByName(phone), "ID");
        OfflineMessageArea area = backend.area(OfflineMessageArea.class);
        // Three offline messages for the user from sender 1, one each of types 603, 2089 and 101.
        for (int type : new int[] {603, 2089, 101})
            area.add(userId, type, 1, 0, new HashMap<String, Object>());
        List<Map<MessageType, List<OfflineMessageBean<?>>>> circle = new ArrayList<>(), family = new ArrayList<>();
        MessageReceiver receiver = MessageReceiver.getInstance();
        OfflineMessageHandler circleTab = handler(circle, MessageType.CIRCLE_SERVICE_ROUTER);
        OfflineMessageHandler familyTab = handler(family, MessageType.FAMILY_MEMBER_SERVICE_ROUTER, MessageType.FAMILY_PHOTOWALL_SERVICE_ROUTER);
        receiver.register(circleTab);
        receiver.register(familyTab);
        List<Message> posted = new ArrayList<Message>();
        receiver.setHandler(new Handler(Looper.getMainLooper()) {
            public void handleMessage(Message message) {
                // Copies the Message, because the Looper recycles the original once handleMessage
                // returns.
                posted.add(Message.obtain(message));
            }
        });
        // Resets the receiver after registration so execute reads the three messages as new.
        receiver.reset();
        receiver.setNotifyEnabled(true);

        Bundle bundle = receiver.execute(new Date());
        assertEquals(R.string.MessageServiceNotify, bundle.getInt("actionRes"));
        assertEquals(1, circle.size());
        // The circle handler gets a single call whose map has only its router, holding the 2089
        // message.
        assertEquals(Collections.singleton(MessageType.CIRCLE_SERVICE_ROUTER), circle.get(0).keySet());
        assertEquals(2089, types(circle.get(0).get(MessageType.CIRCLE_SERVICE_ROUTER)));
        // The family handler registered two routers and gets the 101 message under the member
        // router and the 603 message under the photo-wall router.
        assertEquals(101, types(family.get(0).get(MessageType.FAMILY_MEMBER_SERVICE_ROUTER)));
        assertEquals(603, types(family.get(0).get(MessageType.FAMILY_PHOTOWALL_SERVICE_ROUTER)));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.string.new_notify, posted.get(0).what);
        // After the main looper runs, the handler is posted new_notify with a count of 2 out of
        // the three messages, since only the centre's messages count.
        assertEquals(2, posted.get(0).obj);

        // nothing newer: no handler call, no count, no notification
        assertNull(receiver.execute(new Date()));
        assertEquals(1, circle.size());
        assertEquals(1, family.size());
        receiver.unregister(circleTab);
        receiver.unregister(familyTab);
    }
}
