/*
 * Drives the location screens end to end under Robolectric against an in-process backend server:
 * the family map with its member and phone panels, the footprint timeline, a phone's settings and
 * family numbers, place and bus-line search with route handoff, the family address picker and the
 * user's own upload settings. One server is started for the whole class and AppConfig is pointed
 * at it; before each test fresh accounts are made, joined into one family, the mother's last
 * location is recorded and the father is logged into MainActivity. Each test writes server state
 * directly (locations, phone reports, stored numbers), walks the screens by following the intent
 * each screen starts, and waits with settle for asynchronous loads. Screens are read through
 * marker content descriptions, adapter rows and the server's own records.
 */
package com.syvovio.activity.where;

import static com.syvovio.activity.login.LoginJobsTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.telephony.SmsManager;
import android.widget.TextView;
import android.support.v4.view.ViewPager;

import cn.syvovio.chcare.core.webapi.bean.Location;
import cn.syvovio.chcare.core.webapi.bean.UserAppConfig;

import com.amap.api.location.AMapLocationClient;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.services.core.StandInPlaces;
import com.syvovio.CHApplication;
import com.syvovio.activity.MainActivity;
import com.syvovio.activity.family.FamilyJobsTest;
import com.syvovio.activity.family.FamilyMsgActivity;
import com.syvovio.activity.login.LoginJobsTest;
import com.syvovio.activity.where.route.BusLineDetailActivity;
import com.syvovio.activity.where.route.FamilyPoiSearchActivity;
import com.syvovio.activity.where.route.GaodeBusRouteActivity;
import com.syvovio.activity.where.route.GaodePoiRouteActivity;
import com.syvovio.activity.where.route.PoiAdapter;
import com.syvovio.activity.where.route.WherePoiSearchActivity;
import com.syvovio.activity.widget.ActivityHeaderLayout;
import com.syvovio.activity.widget.other.datepicker.WheelView;
import com.syvovio.backend.BackendServer;
import com.syvovio.backend.Store;
import com.syvovio.backend.area.FPhoneArea;
import com.syvovio.backend.area.LocationArea;
import com.syvovio.common.config.AppConfig;
import com.syvovio.common.database.session.UserSession;
import com.syvovio.mhome.R;
import com.syvovio.service.PollingService;
import com.syvovio.service.task.receiver.LocationUploader;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The where screens for 爸爸, logged in on the launcher with his family (爸爸 and
 * 妈妈), from the home tab's where tile: his own position from the AMap location stand-in, places
 * and bus lines from the map stand-ins' list, 妈妈's locations and the feature phones from the
 * backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class WhereJobsTest {
    /** 爸爸's own position: 100 m from the 王府井 stop of bus line 1; its nearest place is 王府井百货大楼. */
    private static final LatLng HOME = new LatLng(39.9080, 116.4100);
    /**
     * The address the screens are expected to show for HOME; the share, panel and upload tests all
     * compare against it, including the panel of a phone reporting from 39.9143, 116.4108.
     */
    private static final String HOME_ADDRESS = "北京市东城区王府井大街255号";
    /**
     * Where the mother was last seen; setup records it with matching coordinates 39.8822,
     * 116.4066, and the navigation test expects it as the Baidu route's destination name.
     */
    private static final String TIANTAN = "北京市东城区天坛东里甲1号";
    /**
     * Shared by every test and started once in startBackend, so each test has to create its own
     * accounts instead of relying on a clean store.
     */
    private static BackendServer backend;
    /**
     * Counts accounts across all tests of the class so phone numbers never collide in the shared
     * backend: the first test gets father 13920001001 and mother 13920001002, the next 13920001003
     * and 13920001004.
     */
    private static int accounts;
    /**
     * Server user IDs; the map uses them as marker titles and the upload test uses the father's as
     * a database key.
     */
    private int father;
    private int mother;
    /**
     * The father's login number, needed again whenever a phone is bound or an SMS is fed back to
     * the server as his.
     */
    private String fatherPhone;
    /** The number of the feature phone that 爸爸 binds. */
    private String phoneNumber;
    /**
     * Kept so that loggedOut can destroy the main screen the test opened.
     */
    private ActivityController<MainActivity> mainScreen;
    private MainActivity main;

    /**
     * The server must be running and AppConfig must point at its URL before any setup logs in or
     * calls the API.
     */
    @BeforeClass
    public static void startBackend() throws Exception {
        // The server is started once for the whole class; AppConfig is then pointed at its base
        // URL so every API call the app makes lands on it.
        backend = BackendServer.start();
        AppConfig.getInstance().setServerUrl(backend.getBaseUrl());
    }

    @AfterClass
    public static void stopBackend() {
        // Runs after the last test of the class; tests share the server, so it cannot be stopped
        // earlier.
        backend.stop();
    }

    /** 爸爸 creates the family and lets 妈妈 in; she was last at 天坛 yesterday noon; then he logs in on the launcher. */
    @Before
    public void logInWithAFamily() throws Exception {
        // Set before the main screen starts, so the first location the app gets is HOME and the
        // father's window shows HOME_ADDRESS.
        AMapLocationClient.setCurrentPosition(HOME);
        // Pre-increment makes each number unique across tests, e.g. 1392000 + (1000 + 1) gives
        // 13920001001 for the first father.
        fatherPhone = "1392000" + (1000 + ++accounts);
        String motherPhone = "1392000" + (1000 + ++accounts);
        // Reuses the mother's counter value with a different prefix, so in the first test the
        // phone is 13930001002; it is unique because the counter only grows.
        phoneNumber = "1393000" + (1000 + accounts);
        // Both users are added straight to the server store as active, with their nicknames,
        // before any family exists.
        father = account(fatherPhone, "爸爸");
        mother = account(motherPhone, "妈妈");
        // The join needs both sides: the father creates the family, the mother logs in and asks to
        // join, then the father logs back in and approves her under the nickname 妈妈.
        int familyId = FamilyJobsTest.family(fatherPhone, "李家");
        FamilyJobsTest.logIn(motherPhone);
        FamilyJobsTest.api().join(familyId, null, "");
        FamilyJobsTest.logIn(fatherPhone);
        FamilyJobsTest.api().joinFamily(familyId, mother, "妈妈", true, null);
        // Stamped yesterday at noon, so it is her last location but falls outside today's
        // footprint.
        location(mother, TIANTAN, 39.8822, 116.4066, day(-1, 12, 0, 0));
        // Clears what the API calls above left in the process; the uploader is reset too, so
        // uploads from earlier tests do not carry over.
        LoginJobsTest.loggedOutProcess();
        LocationUploader.getInstance().reset();
        // The launcher is started, the father logs in, and the resulting intent builds
        // MainActivity through create, start and resume.
        mainScreen = Robolectric.buildActivity(MainActivity.class, LoginJobsTest.logIn(LoginJobsTest.launch(), fatherPhone)).setup();
        main = mainScreen.get();
    }

    /** The main screen goes, with its chat message listener, before the session does. */
    @After
    public void loggedOut() throws Exception {
        // The main screen is destroyed before freshProcess wipes the process state.
        mainScreen.destroy();
        LoginJobsTest.freshProcess();
        // Cleared so that later tests and other test classes do not inherit this position.
        AMapLocationClient.setCurrentPosition(null);
    }

    /**
     * Adds an active user (Status 1) with that nickname and a fixed password, and returns the
     * numeric ID the server assigned.
     */
    private static int account(String phone, String nickName) {
        Map<String, Object> user = backend.store.addUser(phone, "secret1");
        user.put("Status", 1);
        user.put("NickName", nickName);
        return Store.number(user, "ID");
    }

    /** The day offset from today at that time, as the server stamps it. */
    private static String day(int offset, int hour, int minute, int second) {
        // The offset is added first so month and year boundaries roll over correctly; then the
        // clock fields are overwritten while the date is kept.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, offset);
        c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), hour, minute, second);
        // The format has no zone or fraction, e.g. day(-1, 12, 0, 0) gives yesterday's date
        // followed by T12:00:00.
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(c.getTime());
    }

    /** A location the user's phone uploaded (at that time). */
    private static void location(int userId, String address, double lat, double lng, String time) {
        // A LinkedHashMap keeps the fields in insertion order; the record is stored on the server
        // as if the user's phone had uploaded it.
        Map<String, Object> location = new LinkedHashMap<String, Object>();
        location.put("Addr", address);
        location.put("Lat", lat);
        location.put("Lng", lng);
        // The refresh test passes null here, so this field is not always a formatted time.
        location.put("CurTime", time);
        backend.area(LocationArea.class).record(userId, location);
    }

    /** 爸爸's feature phone, bound by its SMS, reporting a position now with 80% battery and signal 5. */
    private long bindPhone(double lat, double lng) {
        // The bind SMS from the father's number creates the device and returns its ID; the report
        // then gives it a position stamped with the current time.
        FPhoneArea phones = backend.area(FPhoneArea.class);
        long id = phones.smsArrived(fatherPhone, phoneNumber, FPhoneArea.BIND_COMMAND);
        phones.report(id, lat, lng, new java.util.Date(), 80, 5);
        return id;
    }

    private static Intent next(Activity from) {
        // Idling first lets posted work such as a click handler start its activity before the next
        // started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(from).getNextStartedActivity();
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup takes the screen through create, start and resume; idling afterwards runs whatever
        // those steps posted.
        T screen = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    private static void tap(View view) {
        // Idling after the click runs the handlers the click posted, so assertions see their
        // effect.
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(View root, int id) {
        TextView view = root.findViewById(id);
        // Null when the view is absent, which lets settle predicates keep waiting until the screen
        // has built it.
        return view == null ? null : view.getText().toString();
    }

    private static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    /** The marker with that title on the map view, or null. */
    private static View marker(Activity screen, int mapId, Object title) {
        // Markers are found as direct children of the map view whose content description matches
        // the title; String.valueOf lets int user IDs and strings such as "F" plus a phone ID be
        // compared the same way.
        ViewGroup map = screen.findViewById(mapId);
        for (int i = 0; i < map.getChildCount(); i++)
            if (String.valueOf(title).equals(String.valueOf(map.getChildAt(i).getContentDescription())))
                return map.getChildAt(i);
        return null;
    }

    /**
     * Shorthand for markers on the family map.
     */
    private static View marker(GoWhereActivity map, Object title) {
        return marker(map, R.id.go_where_map_view, title);
    }

    /** The map from the home tab's tile, once 妈妈's marker and 爸爸's own window (after his first fix) are on it. */
    private GoWhereActivity openMap() throws Exception {
        // The home tab must be selected before its where tile can be clicked.
        main.findViewById(R.id.bm_btn_home).performClick();
        main.findViewById(R.id.go_where_layout).performClick();
        GoWhereActivity map = open(GoWhereActivity.class, next(main));
        // Waits until the mother's marker is drawn and the father's own window shows a nickname,
        // i.e. the first position has arrived.
        settle(() -> marker(map, mother) != null && text(map, R.id.nicknames) != null);
        return map;
    }

    /** Taps the member's avatar in the strip at the bottom of the map. */
    private static void pick(GoWhereActivity map, String nickName) {
        // A fresh view is built for each adapter position to read its nickname, and the click is
        // passed that view with the position as both position and ID.
        GridView strip = map.findViewById(R.id.list);
        for (int i = 0; i < strip.getAdapter().getCount(); i++) {
            View item = strip.getAdapter().getView(i, null, strip);
            if (nickName.equals(text(item, R.id.nickname))) {
                strip.performItemClick(item, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Thrown when no strip item carries the nickname; inside settle this makes the wait retry.
        throw new AssertionError("no " + nickName);
    }

    private static int stripCount(GoWhereActivity map) {
        // The strip holds one item per family member plus one per bound phone.
        return ((GridView) map.findViewById(R.id.list)).getAdapter().getCount();
    }

    private static void installApp(String packageName) {
        // Registering the package with the shadow package manager lets the app find the navigation
        // app as installed.
        PackageInfo app = new PackageInfo();
        app.packageName = packageName;
        shadowOf(CHApplication.getInstance().getPackageManager()).installPackage(app);
    }

    @Test
    public void j1TheMapShowsTheFamilyAndTheBoundPhonesAndTheStripSelectsAMember() throws Exception {
        // Bound before the map opens, so the map's first load already includes the phone.
        long phone = bindPhone(39.914300, 116.410800);
        GoWhereActivity map = openMap();
        // Phone markers are titled "F" followed by the device ID, unlike member markers, which use
        // the bare user ID.
        settle(() -> marker(map, "F" + phone) != null);
        assertNotNull(marker(map, father));
        assertEquals("爸爸" + map.getString(R.string.str_location), text(map, R.id.nicknames));
        assertEquals(HOME_ADDRESS, text(map, R.id.last_address));
        assertEquals(View.VISIBLE, map.findViewById(R.id.upper_menu).getVisibility());
        // Father, mother and the bound phone: 3.
        assertEquals(3, stripCount(map));

        pick(map, "妈妈");
        assertEquals("妈妈" + map.getString(R.string.str_location), text(map, R.id.nicknames));
        assertEquals(TIANTAN, text(map, R.id.last_address));
        // A member's window uses the upper_menuf panel, while the father's own window uses
        // upper_menu.
        assertEquals(View.VISIBLE, map.findViewById(R.id.upper_menuf).getVisibility());
    }

    @Test
    public void j1aRefreshingAMemberFetchesWhereSheIsNow() throws Exception {
        // The mother's window starts with the address recorded at setup.
        GoWhereActivity map = openMap();
        tap(marker(map, mother));
        assertEquals(TIANTAN, text(map, R.id.last_address));
        // A newer record with no time replaces her last location on the server.
        location(mother, "北京市东城区景山前街4号", 39.916345, 116.397155, null);
        tap(map.findViewById(R.id.linear_refreshf));
        // The shown address may still be the old one, so each retry picks the father and then the
        // mother again to redraw her window until the new address appears.
        settle(() -> {
            pick(map, "爸爸");
            pick(map, "妈妈");
            return "北京市东城区景山前街4号".equals(text(map, R.id.last_address));
        });
    }

    @Test
    public void j1bSharingMyAddressSendsItsMapLinkLongitudeFirst() throws Exception {
        // Marks WeChat as installed so sharing goes through its API; the size read next is the
        // index the new request will take.
        WXAPIFactory.setInstalled(true);
        GoWhereActivity map = openMap();
        int sent = WXAPIFactory.sentRequests.size();
        tap(map.findViewById(R.id.linear_share));
        // The share popup is the latest popup window; its moments button sends the request.
        shadowOf(CHApplication.getInstance()).getLatestPopupWindow().getContentView().findViewById(R.id.wechat_circle).performClick();
        SendMessageToWX.Req wx = (SendMessageToWX.Req) WXAPIFactory.sentRequests.get(sent);
        // The link holds HOME's coordinates in their shortest form, 39.9080 becoming 39.908 and
        // 116.4100 becoming 116.41, followed by the URI-encoded address.
        assertEquals("http://wb.amap.com/?q=39.908,116.41," + Uri.encode(HOME_ADDRESS), ((WXWebpageObject) wx.message.mediaObject).webpageUrl);
        assertTrue(wx.message.title.endsWith("-分享地址:" + HOME_ADDRESS));
        assertEquals(map.getString(R.string.little_life) + HOME_ADDRESS, wx.message.description);
    }

    /** The latlng:lat,lng of a Baidu route end point. */
    private static double[] point(Uri route, String end) {
        // A route end looks like latlng:lat,lng|name:...; the part before the first bar is taken
        // and its prefix dropped, e.g. latlng:39.89,116.41|name:X gives 39.89 and 116.41.
        String latLng = route.getQueryParameter(end).split("\\|")[0].substring("latlng:".length());
        return new double[] {Double.parseDouble(latLng.split(",")[0]), Double.parseDouble(latLng.split(",")[1])};
    }

    @Test
    public void j1cNavigatingToAMemberHandsBaiduMapTheRouteInItsOwnCoordinates() throws Exception {
        // With the Baidu Map package present, navigation hands the route to it.
        installApp("com.baidu.BaiduMap");
        GoWhereActivity map = openMap();
        tap(marker(map, mother));
        tap(map.findViewById(R.id.linear_navigation));
        // tap has already idled, so the started intent can be read directly.
        Intent route = shadowOf(map).getNextStartedActivity();
        assertEquals("com.baidu.BaiduMap", route.getPackage());
        Uri data = route.getData();
        assertEquals("bdapp", data.getScheme());
        // Converting both ends back from Baidu's coordinates and comparing within 1e-5 checks the
        // shift without depending on its exact values.
        double[] from = StandInPlaces.fromBd09(point(data, "origin")[0], point(data, "origin")[1]);
        double[] to = StandInPlaces.fromBd09(point(data, "destination")[0], point(data, "destination")[1]);
        assertEquals(HOME.latitude, from[0], 1e-5);
        assertEquals(HOME.longitude, from[1], 1e-5);
        assertEquals(39.8822, to[0], 1e-5);
        assertEquals(116.4066, to[1], 1e-5);
        // The destination is named after the mother's recorded address.
        assertTrue(data.getQueryParameter("destination").endsWith("|name:" + TIANTAN));
    }

    @Test
    public void j1dAPhonesPanelShowsItsAddressBatterySignalAndOnlineState() throws Exception {
        // The phone reports with 80% battery and signal 5 at the current time, which the panel is
        // expected to show as online.
        long phone = bindPhone(39.914300, 116.410800);
        GoWhereActivity map = openMap();
        settle(() -> marker(map, "F" + phone) != null);
        tap(marker(map, "F" + phone));
        // The address loads after the tap, so it is waited for; the power, signal and online
        // fields are then read.
        settle(() -> "北京市东城区王府井大街255号".equals(text(map, R.id.last_addressfunc)));
        assertEquals("80%", text(map, R.id.statu_power));
        assertEquals(map.getString(R.string.signal_5), text(map, R.id.statu_signal));
        assertEquals(map.getString(R.string.is_online), text(map, R.id.statu_online));
    }

    @Test
    public void j1eAddingAPhoneSendsTheBindingSmsAndThePhoneItBindsJoinsTheMap() throws Exception {
        GoWhereActivity map = openMap();
        // The add button opens a popup with a contacts button, a number field and a send button.
        tap(map.findViewById(R.id.btn_add_device));
        View dialog = shadowOf(CHApplication.getInstance()).getLatestPopupWindow().getContentView();
        tap(dialog.findViewById(R.id.btn_contacts));
        // The contact picker is started for a result; delivering a result carrying the number
        // extra should fill the field.
        ShadowActivity.IntentForResult contacts = shadowOf(map).getNextStartedActivityForResult();
        assertEquals(ContactPickActivity.class.getName(), contacts.intent.getComponent().getClassName());
        shadowOf(map).receiveResult(contacts.intent, Activity.RESULT_OK, new Intent().putExtra("number", phoneNumber));
        assertEquals(phoneNumber, ((EditText) dialog.findViewById(R.id.edit_device_telenumber)).getText().toString());
        tap(dialog.findViewById(R.id.btn_send_message));
        // The last text sent through the shadow SmsManager carries the number and the bind text.
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals(phoneNumber, sms.getDestinationAddress());
        // Sending does not bind yet, so the strip still holds only the father and the mother.
        assertEquals(2, stripCount(map));

        // Feeding the sent text back to the server as an SMS from the father's number binds the
        // device, as the phone would on receiving it.
        long phone = backend.area(FPhoneArea.class).smsArrived(fatherPhone, sms.getDestinationAddress(), sms.getText());
        GoWhereActivity again = openMap();
        // A reopened map loads the bound device into its strip; it is picked by its number, which
        // serves as its nickname.
        settle(() -> stripCount(again) == 3);
        pick(again, phoneNumber);
        // The new phone has not reported any position yet, so no marker is expected for it.
        assertNull(marker(again, "F" + phone));
    }

    /** The rows of the footprint timeline: address and time. */
    private static String rows(FootFindActivity foot) {
        // All adapter rows but the last are read, each as address@time; a row with an empty
        // address gives "@time".
        ListView list = foot.findViewById(R.id.footfind_listview);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount() - 1; i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.append(text(row, R.id.view_address)).append('@').append(text(row, R.id.view_time)).append(';');
        }
        return rows.toString();
    }

    /** 妈妈's footprint from her window on the map. */
    private FootFindActivity openFootprint() throws Exception {
        // The footprint is opened from the mother's window, after tapping her marker.
        GoWhereActivity map = openMap();
        tap(marker(map, mother));
        tap(map.findViewById(R.id.linear_footprintf));
        return open(FootFindActivity.class, next(map));
    }

    @Test
    public void j2AMembersFootprintOfTheDayListsHerStaysAndDrawsHerTrail() throws Exception {
        String jingshan = "北京市东城区景山前街4号";
        // The records straddle today: the ones one second before today's midnight and at the next
        // midnight fall outside; the three at 00:00, 09:30 and 12:00 fall inside.
        location(mother, jingshan, 39.916345, 116.397155, day(-1, 23, 59, 59));
        location(mother, TIANTAN, 39.8822, 116.4066, day(0, 0, 0, 0));
        location(mother, TIANTAN, 39.8823, 116.4067, day(0, 9, 30, 0));
        location(mother, jingshan, 39.916345, 116.397155, day(0, 12, 0, 0));
        location(mother, jingshan, 39.916345, 116.397155, day(1, 0, 0, 0));
        FootFindActivity foot = openFootprint();
        assertEquals("妈妈", text(foot, R.id.username));
        // A row whose place repeats the previous one shows no address, so the second 天坛 record at
        // 09:30 appears as "@09:30:00".
        String stays = TIANTAN + "@00:00:00;@09:30:00;" + jingshan + "@12:00:00;@12:00:00;";
        settle(() -> stays.equals(rows(foot)));

        // Switching to the map hides the list and draws a marker per stay, titled with its time.
        tap(foot.findViewById(R.id.titleSwitch));
        settle(() -> marker(foot, R.id.footfind_map_view, "12:00:00") != null);
        assertNotNull(marker(foot, R.id.footfind_map_view, "00:00:00"));
        assertNotNull(marker(foot, R.id.footfind_map_view, "09:30:00"));
        assertEquals(View.GONE, foot.findViewById(R.id.footfind_listview).getVisibility());
    }

    @Test
    public void j2APhonesFootprintOfTheDayIsDrawnOnTheMapOnly() throws Exception {
        long phone = bindPhone(39.914300, 116.410800);
        // A second report one second after midnight gives the phone two positions today.
        backend.area(FPhoneArea.class).report(phone, 39.9055, 116.3976,
                new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(day(0, 0, 0, 1)), 90, 6);
        GoWhereActivity map = openMap();
        phonePanel(map, phone, R.id.linear_footprintfunc);
        FootFindActivity foot = open(FootFindActivity.class, next(map));
        assertEquals(phoneNumber, text(foot, R.id.username));
        settle(() -> foot.findViewById(R.id.footfind_map_view).getVisibility() == View.VISIBLE);
        // A phone's footprint hides the list/map switch, so the map is all it shows.
        assertEquals(View.GONE, foot.findViewById(R.id.titleSwitch).getVisibility());
        // The marker title is the report's time of day.
        settle(() -> marker(foot, R.id.footfind_map_view, "00:00:01") != null);
    }

    @Test
    public void theFootprintOfAPickedDayRunsFromItsMidnightToTheNext() throws Exception {
        // The four records sit on both sides of the picked day's two midnights, so only the two B
        // records belong to it.
        location(mother, "A", 39.90, 116.40, "2020-03-14T23:59:59");
        location(mother, "B", 39.91, 116.41, "2020-03-15T00:00:00");
        location(mother, "B", 39.91, 116.41, "2020-03-15T23:59:59");
        location(mother, "A", 39.90, 116.40, "2020-03-16T00:00:00");
        FootFindActivity foot = openFootprint();
        tap(foot.findViewById(R.id.titleCalendar));
        View popup = shadowOf(CHApplication.getInstance()).getLatestPopupWindow().getContentView();
        View picker = popup.findViewById(R.id.popup_third_picker);
        ((WheelView) picker.findViewById(R.id.wheel_roll1)).setCurrentIndex(2020 - 1901);
        ((WheelView) picker.findViewById(R.id.wheel_roll2)).setCurrentIndex(2);
        ((WheelView) picker.findViewById(R.id.wheel_roll3)).setCurrentIndex(14);
        tap(popup.findViewById(R.id.btn_gender_comfirm));
        assertEquals("2020.03.15", text(foot, R.id.titleCalendar));
        // Both B records share one address, so the second row shows only its time.
        settle(() -> "B@00:00:00;@23:59:59;".equals(rows(foot)));
    }

    /** The phone's window on the map, then the panel's button. */
    private static void phonePanel(GoWhereActivity map, long phone, int button) throws Exception {
        // The panel's buttons are only reachable after the phone's marker is drawn and tapped.
        settle(() -> marker(map, "F" + phone) != null);
        tap(marker(map, "F" + phone));
        tap(map.findViewById(button));
    }

    private static void confirm() {
        // Clicks the positive button of the latest dialog, then idles so its handler runs.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void j4APhonesSettingsChangeItsReportIntervalAndName() throws Exception {
        long phone = bindPhone(39.914300, 116.410800);
        // The device's server record, read later to see what the settings screen wrote.
        Map<String, Object> device = backend.area(FPhoneArea.class).phones.get(phone);
        GoWhereActivity map = openMap();
        phonePanel(map, phone, R.id.linear_settingfunc);
        ShadowActivity.IntentForResult opened = shadowOf(map).getNextStartedActivityForResult();
        FucmemberSettingActivity settings = open(FucmemberSettingActivity.class, opened.intent);
        RadioGroup modes = settings.findViewById(R.id.radio_group);
        // The fast mode is expected to be checked once the device's settings load.
        settle(() -> modes.getCheckedRadioButtonId() == R.id.mode_fast_func);
        assertEquals(phoneNumber, text(settings, R.id.edt_nick_name));

        tap(settings.findViewById(R.id.mode_long_func));
        // Choosing the long mode should save an interval of 3600 on the server record.
        settle(() -> Store.number(device, "Mode") == 3600);
        tap(settings.findViewById(R.id.edt_nick_name));
        Intent input = next(settings);
        // The nickname is edited in another screen whose result carries the text in the content
        // extra.
        shadowOf(settings).receiveResult(input, Activity.RESULT_OK, new Intent().putExtra("content", "奶奶的手机"));
        settle(() -> "奶奶的手机".equals(text(settings, R.id.edt_nick_name)));
        assertEquals("奶奶的手机", device.get("NickName"));

        tap(settings.findViewById(R.id.back_setting));
        // Passing the settings screen's result back to the map lets the strip show the new name,
        // which pick then finds.
        shadowOf(map).receiveResult(opened.intent, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        pick(map, "奶奶的手机");
    }

    @Test
    public void j4APhonesModeIsSavedWhenItsIntervalIsUnderFiveMinutes() throws Exception {
        long phone = bindPhone(39.914300, 116.410800);
        Map<String, Object> device = backend.area(FPhoneArea.class).phones.get(phone);
        // An interval of 60 is under five minutes; the test checks that switching to the long mode
        // still saves 3600.
        device.put("Mode", 60);
        GoWhereActivity map = openMap();
        phonePanel(map, phone, R.id.linear_settingfunc);
        FucmemberSettingActivity settings = open(FucmemberSettingActivity.class, shadowOf(map).getNextStartedActivityForResult().intent);
        // Waiting for the nickname makes sure the settings have loaded before the mode is tapped.
        settle(() -> phoneNumber.equals(text(settings, R.id.edt_nick_name)));
        tap(settings.findViewById(R.id.mode_long_func));
        settle(() -> Store.number(device, "Mode") == 3600);
    }

    @Test
    public void j4UnbindingAPhoneTakesItOffTheMap() throws Exception {
        long phone = bindPhone(39.914300, 116.410800);
        GoWhereActivity map = openMap();
        phonePanel(map, phone, R.id.linear_settingfunc);
        ShadowActivity.IntentForResult opened = shadowOf(map).getNextStartedActivityForResult();
        FucmemberSettingActivity settings = open(FucmemberSettingActivity.class, opened.intent);
        // Deleting asks for confirmation; the settings screen finishes once the server has removed
        // the device.
        tap(settings.findViewById(R.id.btn_dele_func));
        confirm();
        settle(settings::isFinishing);
        assertNull(backend.area(FPhoneArea.class).phones.get(phone));
        // The map still counts three until the settings result is delivered, and two afterwards.
        assertEquals(3, stripCount(map));
        shadowOf(map).receiveResult(opened.intent, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        assertEquals(2, stripCount(map));
    }

    /** The phone's family numbers, from its panel. */
    private FucmemberPhoneActivity openNumbers(long phone) throws Exception {
        // The family numbers screen is opened from the phone's panel.
        GoWhereActivity map = openMap();
        phonePanel(map, phone, R.id.linear_family_numberfunc);
        return open(FucmemberPhoneActivity.class, next(map));
    }

    @SuppressWarnings("unchecked")
    private static Map<Integer, Map<String, Object>> numbers(long phone) {
        // The device's Numbers field maps slot numbers to number records; the cast matches how the
        // server stores them.
        return (Map<Integer, Map<String, Object>>) backend.area(FPhoneArea.class).phones.get(phone).get("Numbers");
    }

    @Test
    public void j5APhonesFamilyNumbersFillTheirSlotsAndOneIsDeleted() throws Exception {
        long phone = bindPhone(39.914300, 116.410800);
        // Stored in slot 1 on the server before the screen opens, so the screen has to load it.
        Map<String, Object> son = new LinkedHashMap<String, Object>();
        son.put("Seq", 1);
        son.put("Phone", "13800001111");
        son.put("Name", "儿子");
        son.put("DevId", phone);
        numbers(phone).put(1, son);
        FucmemberPhoneActivity numbers = openNumbers(phone);
        View slot = numbers.findViewById(R.id.func_number_one);
        settle(() -> slot.getVisibility() == View.VISIBLE);
        assertEquals("儿子", text(slot, R.id.member_name));
        assertEquals("13800001111", text(slot, R.id.member_phone));
        // A filled slot hides its add button while the empty slot 2 keeps its own.
        assertEquals(View.GONE, numbers.findViewById(R.id.touch_one_number).getVisibility());
        assertEquals(View.VISIBLE, numbers.findViewById(R.id.touch_two_number).getVisibility());

        tap(slot.findViewById(R.id.btn_delPhone));
        confirm();
        // After deletion slot 1's add button comes back and the server's numbers are empty.
        settle(() -> numbers.findViewById(R.id.touch_one_number).getVisibility() == View.VISIBLE);
        assertTrue(numbers(phone).isEmpty());
    }

    @Test
    public void j6ANumberIsAddedOnlyWithElevenDigitsAndAName() throws Exception {
        long phone = bindPhone(39.914300, 116.410800);
        FucmemberPhoneActivity numbers = openNumbers(phone);
        tap(numbers.findViewById(R.id.touch_two_number));
        ShadowActivity.IntentForResult opened = shadowOf(numbers).getNextStartedActivityForResult();
        FucmemberEditActivity edit = open(FucmemberEditActivity.class, opened.intent);
        assertEquals(edit.getString(R.string.qinqing_num_add), text(edit, R.id.txt_edit_title));
        // Ten digits are rejected with a toast; the next save, with eleven digits and the same
        // name, goes through.
        LoginJobsTest.type(edit, R.id.txt_edit_phone, "1380000222");
        LoginJobsTest.type(edit, R.id.txt_edit_name, "女儿");
        tap(edit.findViewById(R.id.btn_edit_save));
        assertEquals(edit.getString(R.string.err_no_phone), ShadowToast.getTextOfLatestToast());
        LoginJobsTest.type(edit, R.id.txt_edit_phone, "13800002222");
        tap(edit.findViewById(R.id.btn_edit_save));
        settle(edit::isFinishing);
        // The new number is stored in slot 2, the slot whose add button opened the editor.
        assertEquals("13800002222", numbers(phone).get(2).get("Phone"));
        assertEquals("女儿", numbers(phone).get(2).get("Name"));

        // Delivering the editor's result makes the numbers screen fill slot 2.
        shadowOf(numbers).receiveResult(opened.intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        View slot = numbers.findViewById(R.id.func_number_two);
        assertEquals(View.VISIBLE, slot.getVisibility());
        assertEquals("女儿", text(slot, R.id.member_name));
    }

    private static ListView list(Activity screen) {
        // Used by both search screens and the family address picker.
        return screen.findViewById(R.id.baidu_search_activity_list_poilist);
    }

    /** The names in a search screen's list, each followed by ";". */
    private static String names(Activity screen) {
        ListAdapter rows = list(screen).getAdapter();
        StringBuilder names = new StringBuilder();
        // The adapter is null until the first results arrive, which gives an empty string; the
        // last row is left out.
        for (int i = 0; rows != null && i < rows.getCount() - 1; i++)
            names.append(text(rows.getView(i, null, list(screen)), R.id.adapter_poisearch_input_poiname)).append(';');
        return names.toString();
    }

    private static void tapRow(ListView list, int position) {
        // Clicks a row through a freshly built view for that position, using the position as the
        // ID.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Search near me, from the map's header button. */
    private WherePoiSearchActivity openSearch() throws Exception {
        GoWhereActivity map = openMap();
        // The map's header right button opens search near me.
        tap(((ActivityHeaderLayout) map.findViewById(R.id.title_layt)).getmBtnRt());
        return open(WherePoiSearchActivity.class, next(map));
    }

    /** Types the text, then taps its first tip: the places of that name. */
    private static void searchPlaces(WherePoiSearchActivity search, String text, String tip) throws Exception {
        ((EditText) search.findViewById(R.id.baidu_search_activity_input_search)).setText(text);
        // Typing shows tips; waiting until the first tip is the expected one, then tapping it,
        // loads the places of that name into a PoiAdapter.
        settle(() -> names(search).startsWith(tip + ";"));
        tapRow(list(search), 0);
        settle(() -> ((HeaderViewListAdapter) list(search).getAdapter()).getWrappedAdapter() instanceof PoiAdapter);
    }

    /** Types the text and taps the search button: bus lines of that name, then places. */
    private static void searchAll(WherePoiSearchActivity search, String text, int rows) throws Exception {
        ((EditText) search.findViewById(R.id.baidu_search_activity_input_search)).setText(text);
        tap(search.findViewById(R.id.baidu_search_activity_action_search));
        // split drops the trailing empty piece, so seven names joined by ";" give a length of
        // seven.
        settle(() -> ((HeaderViewListAdapter) list(search).getAdapter()).getWrappedAdapter() instanceof PoiAdapter
                && names(search).split(";").length == rows);
    }

    @Test
    public void j7SearchNearMeGivesTipsThenPlacesAndTheButtonBusLinesWithPlaces() throws Exception {
        WherePoiSearchActivity search = openSearch();
        searchPlaces(search, "天安", "天安门广场");
        // Picking the tip leaves one place in the list.
        assertEquals("天安门广场;", names(search));
        searchAll(search, "北京", 7);
        // Bus lines whose name matches come first, then places.
        assertEquals("1路(公主坟-北京站口东);103路(北京站-动物园);特2路(天坛-北京南站);北京站;北京西站;北京南站;北京动物园;", names(search));
    }

    @Test
    public void j8APlaceFoundIsShownOnTheMapWithItsDistanceAndNavigatedTo() throws Exception {
        // With the AMap app installed, navigation goes to it.
        installApp("com.autonavi.minimap");
        WherePoiSearchActivity search = openSearch();
        searchPlaces(search, "天安", "天安门广场");
        tapRow(list(search), 0);
        GaodePoiRouteActivity route = open(GaodePoiRouteActivity.class, next(search));
        // The place's marker is titled with its place ID and the father's with his user ID.
        assertNotNull(marker(route, R.id.gaode_route_map_view, "B000A60DA1"));
        assertNotNull(marker(route, R.id.gaode_route_map_view, father));
        assertEquals("天安门广场", text(route, R.id.adapter_baidumap_routeview_lable_title));
        // The row shows the place's address and its distance from HOME.
        assertEquals("东城区东长安街 | 1.1公里", text(route, R.id.adapter_baidumap_routeview_lable_routedetail));
        tap(route.findViewById(R.id.adapter_baidumap_routeview_action_detail));
        String navigation = shadowOf(route).getNextStartedActivity().getDataString();
        // Start is HOME in its shortest form and destination is the place's coordinates.
        assertTrue(navigation, navigation.startsWith("androidamap://route?") && navigation.contains("slat=39.908&slon=116.41&")
                && navigation.contains("dlat=39.90553&dlon=116.39764&"));
    }

    @Test
    public void aPlaceOpensOnTheMapBeforeMyPositionIsKnown() throws Exception {
        WherePoiSearchActivity search = openSearch();
        searchPlaces(search, "天安", "天安门广场");
        tapRow(list(search), 0);
        Intent intent = next(search);
        // Removing the start extra opens the route screen as if no position were known yet.
        intent.removeExtra("start_location");
        GaodePoiRouteActivity route = open(GaodePoiRouteActivity.class, intent);
        assertNotNull(marker(route, R.id.gaode_route_map_view, "B000A60DA1"));
        assertEquals("天安门广场", text(route, R.id.adapter_baidumap_routeview_lable_title));
    }

    /** Bus line 1's detail, from the search's list. */
    private BusLineDetailActivity openBusLine() throws Exception {
        WherePoiSearchActivity search = openSearch();
        // Searching 1路 should give a single row, the line itself.
        searchAll(search, "1路", 1);
        tapRow(list(search), 0);
        return open(BusLineDetailActivity.class, next(search));
    }

    private static String stations(BusLineDetailActivity detail) {
        // Every adapter row is a station here; nothing is skipped.
        ListView list = detail.findViewById(R.id.activity_baidumap_busroutedetail_list_stations);
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            names.append(text(list.getAdapter().getView(i, null, list), R.id.poibus_station_name)).append(';');
        return names.toString();
    }

    @Test
    public void j9ABusLinesDetailMarksTheStationNearestToMe() throws Exception {
        BusLineDetailActivity detail = openBusLine();
        assertEquals("1路(公主坟-北京站口东)", text(detail, R.id.activity_baidumap_busroutedetail_label_vihical));
        assertEquals("首班车：05:00末班车：23:00", text(detail, R.id.activity_baidumap_busroutedetail_label_detail));
        // 王府井 is 100 m from HOME and is the one marked nearest.
        assertEquals("公主坟;木樨地;复兴门;西单路口东;天安门西;天安门东;王府井(离我最近);东单路口西;北京站口东;", stations(detail));
    }

    @Test
    public void noStationIsNearestWhenNoneIsWithinAKilometre() throws Exception {
        // The station list is the same, but no station is marked when the position is far from the
        // line.
        AMapLocationClient.setCurrentPosition(new LatLng(39.9999, 116.2755));
        BusLineDetailActivity detail = openBusLine();
        assertEquals("公主坟;木樨地;复兴门;西单路口东;天安门西;天安门东;王府井;东单路口西;北京站口东;", stations(detail));
    }

    @Test
    public void j10ABusLineIsDrawnOnTheMapFromAStationAndNavigatedTo() throws Exception {
        installApp("com.autonavi.minimap");
        BusLineDetailActivity detail = openBusLine();
        ListView list = detail.findViewById(R.id.activity_baidumap_busroutedetail_list_stations);
        // Row 6 is 王府井, the seventh of the nine stations; the route screen opens its pager on that
        // page.
        tapRow(list, 6);
        GaodeBusRouteActivity route = open(GaodeBusRouteActivity.class, next(detail));
        ViewPager pager = route.findViewById(R.id.baidu_search_detail_viewpager);
        assertEquals(9, pager.getAdapter().getCount());
        assertEquals(6, pager.getCurrentItem());
        // The line's first and last stations carry markers titled with their names.
        assertNotNull(marker(route, R.id.gaode_route_map_view, "公主坟"));
        assertNotNull(marker(route, R.id.gaode_route_map_view, "北京站口东"));
        View page = null;
        // Only the pages the pager has built are its children, so the page is found by its title
        // rather than by index.
        for (int i = 0; i < pager.getChildCount(); i++)
            if ("王府井".equals(text(pager.getChildAt(i), R.id.adapter_baidumap_routeview_lable_title)))
                page = pager.getChildAt(i);
        tap(page.findViewById(R.id.adapter_baidumap_routeview_action_detail));
        String navigation = shadowOf(route).getNextStartedActivity().getDataString();
        // The destination is the station's coordinates.
        assertTrue(navigation, navigation.contains("dlat=39.9085&dlon=116.411&"));
    }

    @Test
    public void j11TheFamilyAddressIsPickedFromThePlacesOfACity() throws Exception {
        // The family info screen is opened directly, without the main screen.
        FamilyMsgActivity family = open(FamilyMsgActivity.class, new Intent(CHApplication.getInstance(), FamilyMsgActivity.class));
        tap(family.findViewById(R.id.family_msg_address));
        ShadowActivity.IntentForResult opened = shadowOf(family).getNextStartedActivityForResult();
        FamilyPoiSearchActivity picker = open(FamilyPoiSearchActivity.class, opened.intent);
        ((EditText) picker.findViewById(R.id.baidu_search_activity_input_search)).setText("天坛");
        // The picker's first row is "不显示"; the found place follows it, so row 1 is the place.
        settle(() -> "不显示;天坛公园;".equals(names(picker)));
        tapRow(list(picker), 1);
        assertTrue(picker.isFinishing());
        shadowOf(family).receiveResult(opened.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // The shown address joins the place's address and name.
        settle(() -> "东城区天坛东里甲1号天坛公园".equals(text(family, R.id.txt_family_msg_address)));
    }

    @Test
    public void j11ThePickerWithoutACityListsThePlacesAroundMe() throws Exception {
        // Without a city the picker lists places around HOME instead of searching by name.
        Intent intent = new Intent(CHApplication.getInstance(), FamilyPoiSearchActivity.class).putExtra("isCity", false);
        FamilyPoiSearchActivity picker = open(FamilyPoiSearchActivity.class, intent);
        settle(() -> "不显示;王府井百货大楼;".equals(names(picker)));
        tapRow(list(picker), 1);
        // The result carries the picked place as a serialized Location with its name as address
        // and its latitude.
        Location place = (Location) shadowOf(picker).getResultIntent().getSerializableExtra("location");
        assertEquals("王府井百货大楼", place.getAddr());
        assertEquals(39.9143, place.getLat(), 1e-6);
    }

    @Test
    public void j3MyUploadFrequencyAndHidingAreSavedAndAddOrRemoveTheUpload() throws Exception {
        GoWhereActivity map = openMap();
        // Binding to PollingService is routed to this instance, so the settings screen can talk to
        // it.
        PollingService polling = Robolectric.setupService(PollingService.class);
        shadowOf(CHApplication.getInstance()).setComponentNameAndServiceForBindService(
                new ComponentName(CHApplication.getInstance(), PollingService.class), polling.onBind(null));
        tap(map.findViewById(R.id.linear_setting));
        SetUploadFrequencyActivity settings = open(SetUploadFrequencyActivity.class, next(map));
        CheckBox hidden = settings.findViewById(R.id.witch_btn_yinsheng);
        RadioGroup modes = settings.findViewById(R.id.my_radio_group);
        // The box starts checked with no mode chosen; checked means hidden, as the saved values
        // below show.
        assertTrue(hidden.isChecked());
        assertEquals(-1, modes.getCheckedRadioButtonId());

        tap(hidden);
        // Unhiding picks the fast mode.
        assertEquals(R.id.mode_fast, modes.getCheckedRadioButtonId());
        tap(settings.findViewById(R.id.mode_long));
        // The setting is read from the app's database row for the father.
        UserAppConfig saved = (UserAppConfig) settings.getDbManager()
                .query(UserAppConfig.class, true, "userID=" + father, null, null, null, null).get(0);
        assertTrue(saved.getIsvisible());
        // The long mode stores its interval in milliseconds: 3600000.
        assertEquals(3600000, saved.getLocationUpdateTime());
        // Starting the service makes it upload the current position; the server then holds the
        // father's last location with HOME_ADDRESS.
        polling.onStartCommand(null, 0, 1);
        settle(() -> backend.area(LocationArea.class).lastLocations.containsKey(father));
        assertEquals(HOME_ADDRESS, backend.area(LocationArea.class).lastLocations.get(father).get("Addr"));

        tap(hidden);
        // Hiding again clears the mode, disables the mode buttons and marks the cached config
        // invisible.
        assertEquals(-1, modes.getCheckedRadioButtonId());
        assertFalse(modes.getChildAt(0).isEnabled());
        assertFalse(UserSession.CurrentFamilyCache.getAppConfig().getIsvisible());
    }
}
