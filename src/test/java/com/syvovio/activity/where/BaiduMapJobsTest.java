/*
 * Runs the Baidu map screens under Robolectric. Each test builds an activity from an intent with
 * the extras it reads, lets the paused main looper run for simulated seconds, then checks views,
 * adapter rows, dialogs, result intents and the map centre. One BackendServer per class answers
 * the account API. Before and after each test, LoginJobsTest's hooks reset the session and the
 * AMap client's position is cleared; a test sets that position to place the device. Screens that
 * start others are chained by building the next activity from the intent the shadow recorded, and
 * results are handed back with receiveResult.
 */
package com.syvovio.activity.where;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import cn.syvovio.chcare.core.webapi.async.AccountAsyncApi;
import cn.syvovio.chcare.core.webapi.async.ApiRequest;
import cn.syvovio.chcare.core.webapi.async.ApiServerProvider;
import cn.syvovio.chcare.core.webapi.bean.Location;
import cn.syvovio.chcare.core.webapi.bean.ResponseBean;
import cn.syvovio.chcare.core.webapi.bean.User;
import cn.syvovio.chcare.core.webapi.family.UserDataSync;

import com.amap.api.location.AMapLocationClient;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.services.core.StandInPlaces;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.offline.MKOLSearchRecord;
import com.baidu.mapapi.map.offline.MKOLUpdateElement;
import com.baidu.mapapi.map.offline.MKOfflineMap;
import com.syvovio.activity.login.LoginActivity;
import com.syvovio.activity.login.LoginJobsTest;
import com.syvovio.activity.where.download.BaiduOfflineMapActivity;
import com.syvovio.activity.where.route.BaiduRouteNavigationActivity;
import com.syvovio.activity.where.route.BaiduRoutePlanActivity;
import com.syvovio.activity.where.route.BaiduRouteWalkDetailActivity;
import com.syvovio.activity.where.route.BaiduSearchActivity;
import com.syvovio.activity.where.search.BusLineDetailActivity;
import com.syvovio.activity.where.search.ShowBusRouteActivity;
import com.syvovio.activity.where.search.ShowLocationActivity;
import com.syvovio.activity.where.search.ShowUserLocationActivity;
import com.syvovio.activity.widget.other.pull2refresh.PullToRefreshListView;
import com.syvovio.backend.BackendServer;
import com.syvovio.backend.Store;
import com.syvovio.common.config.AppConfig;
import com.syvovio.common.database.session.UserSession;
import com.syvovio.map.baidu.LocationButton;
import com.syvovio.mhome.R;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/**
 * The Baidu map screens, each started as Android would with the extras its
 * code reads; positions come from the AMap location stand-in, places from the map stand-ins' list.
 */
@RunWith(RobolectricTestRunner.class)
public class BaiduMapJobsTest {
    /**
     * Pairs are latitude then longitude, the order place() and assertCentredOn read them in.
     */
    private static final double[] TIANANMEN = { 39.905530, 116.397640 };
    private static final double[] WANGFUJING = { 39.914300, 116.410800 };
    /**
     * Shared by every test in the class. Each test that logs in uses a different phone number,
     * which keeps its users apart in this one store.
     */
    private static BackendServer backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        // Started once for the class, before any activity exists, so every screen built later
        // finds it running.
        backend = BackendServer.start();
        // The config must hold the backend's URL before the first API client is asked for a
        // server, or login would go elsewhere.
        AppConfig.getInstance().setServerUrl(backend.getBaseUrl());
    }

    @AfterClass
    public static void stopBackend() {
        // Runs after the last test, so the server stays up across all tests.
        backend.stop();
    }

    @Before
    public void freshStart() throws Exception {
        // Reuses the login tests' reset so no session from an earlier test is left. The null
        // position means screens start with no fix until a test sets one.
        new LoginJobsTest().freshStart();
        AMapLocationClient.setCurrentPosition(null);
    }

    @After
    public void loggedOut() throws Exception {
        // Mirrors freshStart, so a position or login from this test does not reach the next one.
        new LoginJobsTest().loggedOut();
        AMapLocationClient.setCurrentPosition(null);
    }

    /**
     * idleFor moves the main looper's clock forward and runs every task due in that span. With
     * zero it runs only what is already due, such as work posted by a click.
     */
    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * The array is read as [lat, lng]. Callers pass raw pairs or pairs already run through
     * StandInPlaces.toBd09, and the Location keeps whichever it is given.
     */
    private static Location place(String addr, double[] gcj) {
        Location location = new Location();
        location.setAddr(addr);
        location.setLat(gcj[0]);
        location.setLng(gcj[1]);
        return location;
    }

    private static Intent intent(Class<? extends Activity> screen) {
        // An explicit intent on the application context, so tests can add extras before building
        // the screen.
        return new Intent(RuntimeEnvironment.getApplication(), screen);
    }

    private static String text(Activity activity, int id) {
        // Fails with a ClassCastException if the id is not a TextView, and with a
        // NullPointerException if the activity has no such view.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String rowText(ListView list, int position, int id) {
        // Passing null as convertView makes the adapter inflate a fresh row. The text comes from
        // the adapter's data for that position, even if the row is not laid out on screen.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    private static void tapRow(ListView list, int position) {
        // The freshly built row view is handed to performItemClick, and the position is passed as
        // the id too, so the click listener sees id equal to position rather than getItemId. The
        // idle(0) that follows runs whatever the click posted.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle(0);
    }

    /**
     * The expected point goes through toBd09 before comparison, so a screen passes only if it
     * shows the converted point. The 1e-6 degree tolerance is about 0.1 m of latitude.
     */
    private static void assertCentredOn(MapView map, double[] gcj) {
        MapStatus status = map.getMap().getMapStatus();
        double[] bd = StandInPlaces.toBd09(gcj[0], gcj[1]);
        assertEquals(bd[0], status.target.latitude, 1e-6);
        assertEquals(bd[1], status.target.longitude, 1e-6);
    }

    /**
     * Logs in (the account API's login, saved by the app's UserDataSync as the login screen does); the
     * user's own family (Type 0) holds the given other members. The login form's next step loads the
     * family through FamilyApi, which is not in the build yet.
     */
    private static User logIn(String phone, Map<Integer, String> memberNames) throws Exception {
        // Store.number reads the new user's "ID" field, and that id keys the users map on the next
        // line.
        int id = Store.number(backend.store.addUser(phone, "secret1"), "ID");
        backend.store.users.get(id).put("Status", 1);
        // With an empty map no family is created and the user logs in with none.
        if (!memberNames.isEmpty()) {
            int familyId = backend.store.newId();
            Map<String, Object> family = new HashMap<String, Object>();
            family.put("ID", familyId);
            family.put("Type", 0);
            family.put("ChatID", "family-" + familyId);
            backend.store.families.put(familyId, family);
            // Writes into the caller's map, so callers must pass a mutable map. An immutable one
            // from Map.of would throw UnsupportedOperationException here. The logged-in user
            // becomes a member under the name "我".
            memberNames.put(id, "我");
            for (Map.Entry<Integer, String> member : memberNames.entrySet()) {
                Map<String, Object> info = new HashMap<String, Object>();
                info.put("FamilyID", familyId);
                info.put("UserId", member.getKey());
                info.put("MemberName", member.getValue());
                info.put("MemberState", 3);
                backend.store.putMember(info);
            }
        }
        // The login screen is created and set up before the API call is made.
        Robolectric.buildActivity(LoginActivity.class).setup();
        // A one-element array lets the anonymous class set a flag that the waiting code reads,
        // since captured locals must be effectively final.
        boolean[] answered = new boolean[1];
        ((AccountAsyncApi) ApiServerProvider.ApiClientFactory.getInstance().getServer(ApiServerProvider.ServerType.CHCARE_ACCOUNT_SERVER))
                .newLoginAsync(phone, "secret1", new UserDataSync<String>() {
                    @Override
                    public String parseResponse(ResponseBean<?> response, ApiRequest request) {
                        // Only records that the response arrived. The null return is not used by
                        // this method.
                        answered[0] = true;
                        return null;
                    }
                });
        // LoginJobsTest.settle is given the flag as its condition, so the method goes on only
        // after the login answer has been handled.
        LoginJobsTest.settle(() -> answered[0]);
        // Tests call setMyLocationAddr on this user to give the screens a position for the
        // account.
        return UserSession.CurrentFamilyCache.getCurrentUser();
    }

    @Test
    public void offlineMapsListSearchAndDownloadTheCurrentCity() {
        // Removes record 101 first so the download below starts from nothing rather than from a
        // state left behind by another test.
        new MKOfflineMap().remove(101);
        // A fix at Tiananmen lets the screen name the current city, checked as 北京市 after the
        // looper runs.
        AMapLocationClient.setCurrentPosition(new LatLng(TIANANMEN[0], TIANANMEN[1]));
        BaiduOfflineMapActivity offline = Robolectric.buildActivity(BaiduOfflineMapActivity.class).setup().get();
        idle(0);
        assertEquals("北京市", text(offline, R.id.city_name));
        assertEquals(4, ((ListView) offline.findViewById(R.id.id_hotcities_lv)).getCount());
        ExpandableListView national = offline.findViewById(R.id.activity_baidu_offlinemap_citylist);
        assertEquals(6, national.getExpandableListAdapter().getGroupCount());
        assertEquals(4, national.getExpandableListAdapter().getChildrenCount(1));

        ((EditText) offline.findViewById(R.id.activity_baidu_offlinemap_input_search)).setText("广州");
        ListView found = offline.findViewById(R.id.list_search);
        assertEquals(View.VISIBLE, found.getVisibility());
        assertEquals("广州市", rowText(found, 0, R.id.offline_city_name));
        ((EditText) offline.findViewById(R.id.activity_baidu_offlinemap_input_search)).setText("");

        // The same button starts, pauses and resumes. After three simulated seconds the first
        // element's ratio is 30; the second click pauses it and the third resumes it.
        offline.findViewById(R.id.btn_down).performClick();
        idle(3);
        assertEquals("正在下载", text(offline, R.id.current_city_status));
        assertEquals(30, offline.getDownloadElements().get(0).ratio);
        offline.findViewById(R.id.btn_down).performClick();
        assertEquals("已暂停", text(offline, R.id.current_city_status));
        offline.findViewById(R.id.btn_down).performClick();
        assertEquals("正在下载", text(offline, R.id.current_city_status));

        // Opens the downloads view, whose first row is the city started above.
        offline.findViewById(R.id.btn_down_city).performClick();
        ListView downloads = offline.findViewById(R.id.downloading_city);
        assertEquals("北京市", rowText(downloads, 0, R.id.offline_city_name));
        offline.findViewById(R.id.stop_all).performClick();
        // stop_all and start_all are checked on the offline map record itself, not only on the
        // screen's labels.
        assertEquals(MKOLUpdateElement.SUSPENDED, new MKOfflineMap().getUpdateInfo(101).status);
        offline.findViewById(R.id.start_all).performClick();
        assertEquals(MKOLUpdateElement.DOWNLOADING, new MKOfflineMap().getUpdateInfo(101).status);
        // Tapping the row opens a dialog. Its positive button deletes record 101, and the list
        // then has no rows.
        tapRow(downloads, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
        assertNull(new MKOfflineMap().getUpdateInfo(101));
        assertEquals(0, downloads.getCount());
    }

    /** Keyword search in the city, a second page, the picked place goes back. */
    @Test
    public void placePickerPagesThroughACitySearchAndReturnsThePlace() {
        // isCity true with a location sets up a keyword search; the test then types and presses
        // search itself.
        BaiduSearchActivity picker = Robolectric.buildActivity(BaiduSearchActivity.class, intent(BaiduSearchActivity.class)
                .putExtra("isCity", true).putExtra("location", place("北京市东城区东长安街", TIANANMEN))).setup().get();
        ((EditText) picker.findViewById(R.id.baidu_search_activity_input_search)).setText("号");
        picker.findViewById(R.id.baidu_search_activity_action_search).performClick();
        idle(0);
        ListView list = picker.findViewById(R.id.baidu_search_activity_list_poilist);
        // The list holds one row more than the ten results of the first page.
        assertEquals(10 + 1, list.getCount());

        // onScroll reports that rows 0 to the end are all visible, that is, the last row is
        // showing. The change to the idle state that follows is what the test sends to ask for the
        // next page.
        picker.onScroll(list, 0, list.getCount(), list.getCount());
        picker.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        idle(0);
        // The second page adds two results to the first ten, and row 11 below is the last of them.
        assertEquals(12 + 1, list.getCount());
        tapRow(list, 11);
        Location picked = (Location) shadowOf(picker).getResultIntent().getSerializableExtra("location");
        // The tap both sets RESULT_OK and puts the place into the result intent under "location".
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals("朝阳区三里屯路19号三里屯太古里", picked.getAddr());
    }

    /** Near me: the fix is shifted to Baidu coordinates, every nearby place is listed after "不显示". */
    @Test
    public void placePickerNearMeListsTheAreaAndEveryNearbyPlace() throws Exception {
        // Logs in with no family; the near-me list below comes from the current position.
        logIn("13900000013", new HashMap<Integer, String>());
        AMapLocationClient.setCurrentPosition(new LatLng(TIANANMEN[0], TIANANMEN[1]));
        BaiduSearchActivity picker = Robolectric.buildActivity(BaiduSearchActivity.class,
                intent(BaiduSearchActivity.class).putExtra("isCity", false)).setup().get();
        // One simulated second lets the fix and the nearby search arrive before the rows are read.
        idle(1);
        ListView list = picker.findViewById(R.id.baidu_search_activity_list_poilist);
        assertEquals("不显示", rowText(list, 0, R.id.adapter_poisearch_input_poiname));
        assertEquals("北京市东城区", rowText(list, 1, R.id.adapter_poisearch_input_poiname));
        assertEquals("天安门广场", rowText(list, 2, R.id.adapter_poisearch_input_poiname));
        // Row 1 is the area entry. Its coordinates equal the fix after toBd09, so the picker
        // returns Baidu-converted coordinates.
        tapRow(list, 1);
        Location area = (Location) shadowOf(picker).getResultIntent().getSerializableExtra("location");
        double[] bd = StandInPlaces.toBd09(TIANANMEN[0], TIANANMEN[1]);
        assertEquals(bd[0], area.getLat(), 1e-6);
        assertEquals(bd[1], area.getLng(), 1e-6);
    }

    /** A planned walk's steps, length, time and taxi fare; navigate shows it on the map. */
    @Test
    public void walkingRouteStepsOfAPlannedRoute() {
        // The destination and my location are both given as unconverted pairs. With type 2 the
        // test expects a walking route list.
        BaiduRoutePlanActivity plan = Robolectric.buildActivity(BaiduRoutePlanActivity.class, intent(BaiduRoutePlanActivity.class)
                .putExtra("poiname", "王府井百货大楼").putExtra("poiloc", place("王府井大街255号", WANGFUJING))
                .putExtra("myloc", place("东长安街", TIANANMEN)).putExtra("type", 2)).setup().get();
        idle(0);
        // Tapping the first route records the detail screen's intent, which the test builds
        // itself.
        tapRow((ListView) plan.findViewById(R.id.baidu_route_plan_list_routes), 0);
        BaiduRouteWalkDetailActivity detail = Robolectric.buildActivity(BaiduRouteWalkDetailActivity.class,
                shadowOf(plan).getNextStartedActivity()).setup().get();
        ListView steps = detail.findViewById(R.id.activity_baidumap_routedetail_list_stations);
        // Rows 0 and 3 are the two ends, my position and the named destination; the rows between
        // are walking steps.
        assertEquals(4, steps.getCount());
        assertEquals("我的位置", rowText(steps, 0, R.id.poibus_station_name));
        assertTrue(rowText(steps, 1, R.id.poibus_station_name).startsWith("向东步行"));
        assertEquals("王府井百货大楼", rowText(steps, 3, R.id.poibus_station_name));
        assertEquals("2.1公里 30分钟", text(detail, R.id.activity_baidumap_routedetail_label_vihical));
        assertEquals("打车约10元", text(detail, R.id.activity_baidumap_routedetail_label_detail));

        // The navigation screen is built from the intent the detail screen recorded on click.
        detail.findViewById(R.id.activity_baidumap_routedetail_img_navigation).performClick();
        BaiduRouteNavigationActivity map = Robolectric.buildActivity(BaiduRouteNavigationActivity.class,
                shadowOf(detail).getNextStartedActivity()).setup().get();
        MapView mapView = map.findViewById(R.id.baidu_route_navigation_baidumapview);
        assertEquals(3, mapView.getChildCount());
        // The map is centred on the starting point, the "myloc" given to the plan.
        assertCentredOn(mapView, TIANANMEN);
    }

    /** Suggestions while typing, a place search, the next and previous page, a place on the map. */
    @Test
    public void placeSearchWithSuggestionsAndPages() {
        HashMap<String, User> members = new HashMap<String, User>();
        members.put("1", new User());
        ShowBusRouteActivity search = Robolectric.buildActivity(ShowBusRouteActivity.class, intent(ShowBusRouteActivity.class)
                .putExtra("location", place("北京市东城区东长安街", TIANANMEN)).putExtra("membersInfo", members)).setup().get();
        EditText input = search.findViewById(R.id.baidu_search_activity_input_search);
        // A single typed character brings up suggestions once the looper has run.
        input.setText("天");
        idle(0);
        ListView suggestions = search.findViewById(R.id.baidu_search_activity_list_poilist);
        assertEquals(3, suggestions.getCount());
        // Picking a suggestion hides the suggestion list and fills the result list, whose rows are
        // numbered from "1. ".
        tapRow(suggestions, 0);
        PullToRefreshListView results = search.findViewById(R.id.baidu_search_activity_result_list);
        assertEquals(View.GONE, suggestions.getVisibility());
        assertEquals("1. 天安门广场", rowText(results.getRefreshableView(), 0, R.id.adapter_poisearch_input_poiname));

        input.setText("号");
        search.findViewById(R.id.baidu_search_activity_img_search).performClick();
        idle(0);
        // Ten results make a full page. Selecting row 9 puts the list at its end before the pull.
        assertEquals(10, results.getRefreshableView().getCount());
        results.getRefreshableView().setSelection(9);
        idle(0);
        // A pull up, with the finger ending 400 px higher, shows the next page. That page replaces
        // the list with its two results rather than appending them.
        pull(results, -400);
        assertEquals(2, results.getRefreshableView().getCount());
        // A pull down goes back, and the first page's ten rows return.
        pull(results, 400);
        assertEquals(10, results.getRefreshableView().getCount());

        tapRow(results.getRefreshableView(), 1);
        Intent shown = shadowOf(search).getNextStartedActivity();
        // The intent carries code 3, read here with a default of 0, to the map screen built next.
        assertEquals(3, shown.getIntExtra("code", 0));
        BaiduRouteNavigationActivity map = Robolectric.buildActivity(BaiduRouteNavigationActivity.class, shown).setup().get();
        assertEquals("王府井百货大楼", text(map, R.id.title_search_detail));
        assertCentredOn((MapView) map.findViewById(R.id.baidu_route_navigation_baidumapview), WANGFUJING);
    }

    /**
     * Sends only DOWN at y 500 and UP at 500 + dy, 10 ms apart, with no MOVE events between. A
     * negative dy is a finger moving up.
     */
    private static void pull(PullToRefreshListView list, float dy) {
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 500, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 10, 500 + dy, 0));
        idle(0);
    }

    /** A bus line found by search marks the station nearest to me; a station opens on the map. */
    @Test
    public void busLineMarksTheStationNearestToMe() throws Exception {
        // A point near the 美术馆 station, set as my location so the line can mark the nearest stop.
        double[] nearArtGallery = { 39.9241, 116.4101 };
        logIn("13900000016", new HashMap<Integer, String>()).setMyLocationAddr(place("美术馆附近", nearArtGallery));
        ShowBusRouteActivity search = Robolectric.buildActivity(ShowBusRouteActivity.class, intent(ShowBusRouteActivity.class)
                .putExtra("membersInfo", new HashMap<String, User>())).setup().get();
        ((EditText) search.findViewById(R.id.baidu_search_activity_input_search)).setText("103");
        search.findViewById(R.id.baidu_search_activity_img_search).performClick();
        idle(0);
        tapRow(((PullToRefreshListView) search.findViewById(R.id.baidu_search_activity_result_list)).getRefreshableView(), 0);

        BusLineDetailActivity line = Robolectric.buildActivity(BusLineDetailActivity.class,
                shadowOf(search).getNextStartedActivity()).setup().get();
        // The detail label joins the first and last bus times with three spaces.
        assertEquals("首班车：05:30   末班车：22:30", text(line, R.id.activity_baidumap_busroutedetail_label_detail));
        ListView stations = line.findViewById(R.id.activity_baidumap_busroutedetail_list_stations);
        assertEquals(9, stations.getCount());
        // Only the nearest station gets the "(离我最近)" suffix; its neighbour in row 2 shows its
        // plain name.
        assertEquals("美术馆(离我最近)", rowText(stations, 3, R.id.poibus_station_name));
        assertEquals("灯市西口", rowText(stations, 2, R.id.poibus_station_name));

        tapRow(stations, 3);
        BaiduRouteNavigationActivity map = Robolectric.buildActivity(BaiduRouteNavigationActivity.class,
                shadowOf(line).getNextStartedActivity()).setup().get();
        idle(0);
        assertEquals("103路(北京站-动物园)", text(map, R.id.title_search_detail));
        // The station point is compared after toBd09 like the other points.
        assertCentredOn((MapView) map.findViewById(R.id.baidu_route_navigation_baidumapview), new double[] { 39.924000, 116.410000 });
    }

    /** The given place is shown as home; another is picked by search and returned on OK. */
    @Test
    public void showAndChooseALocation() {
        // Home is given already converted by toBd09. The screen is then expected to centre on
        // TIANANMEN converted once, so it shows this location without converting again.
        Location home = place("北京市东城区东长安街", StandInPlaces.toBd09(TIANANMEN[0], TIANANMEN[1]));
        ShowLocationActivity show = Robolectric.buildActivity(ShowLocationActivity.class,
                intent(ShowLocationActivity.class).putExtra("location", home)).setup().get();
        assertEquals("我的家", text(show, R.id.family_location_activity_label_address));
        MapView map = show.findViewById(R.id.family_location_activity_baidumapview);
        // Only one child is on the map, the marker for the given place.
        assertEquals(1, map.getChildCount());
        assertCentredOn(map, TIANANMEN);

        show.findViewById(R.id.family_location_activity_img_search).performClick();
        // The recorded request intent is reused as the key in receiveResult, so the result matches
        // the request the screen made.
        Intent searchIntent = shadowOf(show).getNextStartedActivityForResult().intent;
        BaiduSearchActivity picker = Robolectric.buildActivity(BaiduSearchActivity.class, searchIntent).setup().get();
        ((EditText) picker.findViewById(R.id.baidu_search_activity_input_search)).setText("天坛");
        idle(0);
        tapRow((ListView) picker.findViewById(R.id.baidu_search_activity_list_poilist), 0);
        // Robolectric does not pass results between activities, so the picker's result intent is
        // handed to the location screen by hand.
        shadowOf(show).receiveResult(searchIntent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        assertEquals("东城区天坛东里甲1号天坛公园", text(show, R.id.family_location_activity_label_detailaddress));

        // OK returns the place picked by search, not the home it opened with.
        show.findViewById(R.id.family_location_activity_action_ok).performClick();
        Location chosen = (Location) shadowOf(show).getResultIntent().getSerializableExtra("location");
        assertEquals("东城区天坛东里甲1号天坛公园", chosen.getAddr());
    }

    /** A family member's place with the bubble; its navi plans a walk there from me. */
    @Test
    public void memberOnTheMapWithBubbleAndRoutePlanning() throws Exception {
        // The mother is created as her own user first, so her id can be put into the member map
        // before logIn builds the family.
        int mother = Store.number(backend.store.addUser("13900000181", "secret1"), "ID");
        Map<Integer, String> members = new HashMap<Integer, String>();
        members.put(mother, "妈妈");
        // A mutable HashMap is needed because logIn adds the logged-in user to it.
        logIn("13900000018", members).setMyLocationAddr(place("东长安街", TIANANMEN));
        ShowUserLocationActivity show = Robolectric.buildActivity(ShowUserLocationActivity.class, intent(ShowUserLocationActivity.class)
                .putExtra("location", place("王府井大街255号", WANGFUJING)).putExtra("userID", String.valueOf(mother))).setup().get();
        MapView map = show.findViewById(R.id.baidu_route_navigation_baidumapview);
        // The bubble's views are found inside the MapView, showing the member name given to logIn
        // and the address from the extra.
        assertEquals("妈妈", ((TextView) map.findViewById(R.id.user_name)).getText().toString());
        assertEquals("王府井大街255号", ((TextView) map.findViewById(R.id.use_location)).getText().toString());
        assertEquals(2, map.getChildCount());

        // The navi button in the bubble starts route planning with the member's name as "poiname".
        map.findViewById(R.id.navi).performClick();
        Intent planIntent = shadowOf(show).getNextStartedActivity();
        assertEquals("妈妈", planIntent.getStringExtra("poiname"));
        BaiduRoutePlanActivity plan = Robolectric.buildActivity(BaiduRoutePlanActivity.class, planIntent).setup().get();
        idle(0);
        assertEquals("我的位置 → 妈妈", text(plan, R.id.baidu_route_plan_label_title));
        // The route row joins length and time, then the taxi fare after a full-width space.
        assertEquals("2.1公里 30分钟　打车约10元", rowText((ListView) plan.findViewById(R.id.baidu_route_plan_list_routes), 0, android.R.id.text1));
    }

    /** The button shows my position on its map once clicked, and follows it. */
    @Test
    public void locationButtonShowsAndFollowsMyPosition() {
        // A bare Activity hosts a MapView built in code, so the button is tested without any
        // screen layout.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        MapView map = new MapView(host);
        AMapLocationClient.setCurrentPosition(new LatLng(TIANANMEN[0], TIANANMEN[1]));
        LocationButton button = new LocationButton(host);
        button.setMapView(map);
        // After a second with a fix, the map still has no child: nothing is drawn before the
        // click.
        idle(1);
        assertEquals(0, map.getChildCount());
        button.performClick();
        // Two seconds after the click, one child marks the position and the map is centred on it.
        idle(2);
        assertEquals(1, map.getChildCount());
        assertCentredOn(map, TIANANMEN);

        // A new position moves the centre but keeps a single child, so the marker is moved rather
        // than added again.
        AMapLocationClient.setCurrentPosition(new LatLng(WANGFUJING[0], WANGFUJING[1]));
        idle(2);
        assertEquals(1, map.getChildCount());
        assertCentredOn(map, WANGFUJING);
        // Stops the button's locating before the test ends; the @After hook then clears the
        // position.
        button.stopLocating();
    }
}
