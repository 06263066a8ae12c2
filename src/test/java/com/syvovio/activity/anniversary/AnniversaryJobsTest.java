/*
 * Exercises the anniversary list and its add/edit form under Robolectric against an in-process
 * BackendServer that is started once for the whole class, so the store, including the static
 * account counter, carries over from test to test. Each test first builds a family through the API
 * as 爸爸 and 妈妈, wipes the family's dates, and then logs 爸爸 in through the launcher to get a
 * MainActivity. The tests drive the screens by hand: a click makes an activity start a screen,
 * next() collects the Intent it sent, and Robolectric builds that screen from it. Form results
 * come back to the list through receiveResult. Assertions then check the visible rows, the
 * backend's FamilyArea dates and the list's local table.
 */
package com.syvovio.activity.anniversary;

import static com.syvovio.activity.family.FamilyJobsTest.api;
import static com.syvovio.activity.login.LoginJobsTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.syvovio.chcare.core.webapi.bean.Family;
import cn.syvovio.chcare.core.webapi.bean.FamilyDateView;
import cn.syvovio.chcare.core.webapi.family.UserDataSync;

import com.syvovio.activity.family.FamilyJobsTest;
import com.syvovio.CHApplication;
import com.syvovio.activity.MainActivity;
import com.syvovio.activity.login.LoginJobsTest;
import com.syvovio.activity.widget.ActivityHeaderLayout;
import com.syvovio.activity.widget.other.datepicker.LunarCalendar;
import com.syvovio.activity.widget.other.datepicker.WheelView;
import com.syvovio.backend.BackendServer;
import com.syvovio.backend.Store;
import com.syvovio.backend.area.FamilyArea;
import com.syvovio.common.config.AppConfig;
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

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * The anniversary jobs (A1-A3) against the backend stand-in, for 爸爸 logged in with his family
 * (爸爸 and 妈妈): the list opened from the home tab's tile, the add/edit form, the remind-day
 * popup.
 */
@RunWith(RobolectricTestRunner.class)
public class AnniversaryJobsTest {
    /**
     * Shared by every test and stopped only in stopBackend, so users added in one test are still
     * there in the next.
     */
    private static BackendServer backend;
    /**
     * Counts accounts made in this class; because the store outlives each test, the counter keeps
     * each new phone number unique.
     */
    private static int accounts;
    private int father;
    private int mother;
    private int familyId;
    /**
     * The home screen reached through the real login flow; openList starts from its bottom tab.
     */
    private MainActivity main;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = BackendServer.start();
        // Must run before any API call so that every request, including those in logInWithAFamily,
        // reaches this server.
        AppConfig.getInstance().setServerUrl(backend.getBaseUrl());
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    /** 爸爸 creates the family, 妈妈 (born 1980-03-08) asks to join and he lets her in; then he logs in on the launcher. */
    @Before
    public void logInWithAFamily() throws Exception {
        father = account("爸爸");
        mother = account("妈妈");
        // Stored on 妈妈's user record so that her undated birthday form can show 1980-03-08 (see
        // the last test).
        backend.store.users.get(mother).put("BirthDay", "1980-03-08T00:00:00");
        // The order matters: 爸爸 owns the family, 妈妈 must be the session user when she asks to
        // join, and 爸爸 must be logged in again to approve her.
        logIn(father);
        Family family = new Family();
        family.setName("王家");
        familyId = ((Family) api().saveFamily(family).getData()).getID();
        logIn(mother);
        api().join(familyId, null, "");
        logIn(father);
        api().joinFamily(familyId, mother, "妈妈", true, null);
        // Clears the family's dates so that each test starts with only the undated rows;
        // openList(4) relies on this.
        backend.area(FamilyArea.class).dates.clear();
        CHApplication.getInstance().getStorage().put("ThAppCode", 1);
        CHApplication.getInstance().getStorage().put("first_enter", false);
        CHApplication.getInstance().getStorage().put("lg_user_state", false);
        LoginJobsTest.freshProcess();
        // The launcher is logged in with 爸爸's stored Name, and the Intent this returns is used to
        // build the real MainActivity.
        main = Robolectric.buildActivity(MainActivity.class, LoginJobsTest.logIn(LoginJobsTest.launch(), (String) backend.store.users.get(father).get("Name"))).setup().get();
    }

    @After
    public void loggedOut() throws Exception {
        // Resets the app after each test so that the next login starts from a fresh process.
        LoginJobsTest.freshProcess();
    }

    private static int account(String nickName) {
        // With accounts at 0 the first number is "1391000" + 1001 = "13910001001"; each later call
        // adds one.
        Map<String, Object> user = backend.store.addUser("1391000" + (1000 + ++accounts), "secret1");
        user.put("Status", 1);
        user.put("NickName", nickName);
        return Store.number(user, "ID");
    }

    /** Logs in as the login screen does: the answer goes through UserDataSync into the session. */
    private static void logIn(int userId) throws Exception {
        FamilyJobsTest.logIn((String) backend.store.users.get(userId).get("Name"));
    }


    /**
     * clear() zeroes the time fields, so the Date falls at local midnight and can equal dates the
     * form returns; month is 1-based here, so date(2020, 5, 23) sets Calendar month 4 and gives 23
     * May 2020 00:00.
     */
    private static Date date(int year, int month, int day) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, day);
        return c.getTime();
    }

    /** The list that the home tab's anniversary tile opens, once its rows are in. */
    private AnniversaryActivity openList(int rows) throws InterruptedException {
        // The home tab is tapped first so that the anniversary tile's click is handled; the
        // started Intent is then built into the list activity by hand.
        main.findViewById(R.id.bm_btn_home).performClick();
        main.findViewById(R.id.anniversary_layout).performClick();
        AnniversaryActivity list = Robolectric.buildActivity(AnniversaryActivity.class, next(main)).setup().get();
        settle(() -> list(list).getCount() == rows);
        return list;
    }

    private static ListView list(Activity activity) {
        return activity.findViewById(R.id.list_anni);
    }

    /**
     * Asks the adapter for a fresh row each time, so the text reflects the current data, not the
     * child views on screen; a hidden view gives "".
     */
    private static String text(ListView list, int position, int id) {
        View row = list.getAdapter().getView(position, null, list);
        TextView view = row.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    private static Intent next(Activity from) {
        // Idles the main looper so that pending posted work runs before the next started Intent is
        // taken; each Intent is taken only once.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(from).getNextStartedActivity();
    }

    private static void confirmDelete() {
        // Presses the positive button of the newest dialog, so it must follow the action that
        // opened the confirmation.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
    }

    private static void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The form's header right button; no looper idle follows, and the tests read the result Intent
     * directly afterwards.
     */
    private static void tapDone(Activity form) {
        ((ActivityHeaderLayout) form.findViewById(R.id.title_layt)).getmBtnRt().performClick();
    }

    private static View popup() {
        // Returns the newest popup window's content, so callers fetch it again after each new
        // popup.
        return shadowOf(CHApplication.getInstance()).getLatestPopupWindow().getContentView();
    }

    private static void tapRow(ListView list, int position) {
        // The row view passed in is freshly built by the adapter, as in text(); the click listener
        // gets the real position.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void scrollTo(View picker, int wheelId, int index) {
        ((WheelView) picker.findViewById(wheelId)).setCurrentIndex(index);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The local table that AnniversaryTask reads. */
    private static List<FamilyDateView> localDates(AnniversaryActivity screen) {
        // Lets the tests check that the list keeps in its local table the same dates the backend
        // holds.
        return screen.getDbManager().query(FamilyDateView.class, true, null, null, null, null, null);
    }

    @Test
    public void listSortsByDaysLeftWithPlaceholdersOpensTheFormAndDeletes() throws Exception {
        // a custom solar date 10 days ahead; 妈妈's birthday on the lunar calendar a few days
        // ahead (its solar date a year earlier is 11 or so days off)
        Calendar c = Calendar.getInstance();
        // The trip falls three years back on the day 10 days ahead; the list is expected to show
        // 10 days left for it, not a date in the past.
        c.add(Calendar.DATE, 10);
        FamilyDateView trip = new FamilyDateView();
        trip.setFID(familyId);
        trip.setName("旅行");
        trip.setType((byte) 2);
        trip.setIcon((byte) 5);
        trip.setPeriod("0");
        trip.setDate(date(c.get(Calendar.YEAR) - 3, c.get(Calendar.MONTH) + 1, c.get(Calendar.DATE)));
        trip.setID((Integer) api().addFamilyDate(trip).getData());
        int[] lunar;
        // The search begins 3 days ahead and skips days where lunar[2] is 30 or lunar[3] is 1;
        // daysLeft ends as the distance to the first day kept.
        int daysLeft = 2;
        do {
            c = Calendar.getInstance();
            c.add(Calendar.DATE, ++daysLeft);
            lunar = LunarCalendar.toLunar(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DATE));
        } while (lunar[2] == 30 || lunar[3] == 1);
        // The lunar month and day of the chosen day, one lunar year earlier, turned back into a
        // solar birth date, so the list should count exactly daysLeft to her next birthday.
        int[] born = LunarCalendar.toSolar(lunar[0] - 1, lunar[1], lunar[2], false);
        FamilyDateView birthday = new FamilyDateView();
        birthday.setFID(familyId);
        birthday.setUID(mother);
        birthday.setPeriod("1|3");
        birthday.setIsLunar(true);
        birthday.setDate(date(born[0], born[1], born[2]));
        api().addFamilyDate(birthday);

        // Five rows: the two dated entries sorted by days left, then a row headed with the undated
        // count, then the marriage anniversary and 爸爸's birthday without dates.
        AnniversaryActivity screen = openList(5);
        ListView list = list(screen);
        String[] titles = new String[5];
        for (int i = 0; i < 5; i++) {
            titles[i] = text(list, i, R.id.txt_anni_name);
        }
        assertEquals("妈妈的生日", titles[0]);
        assertEquals(String.valueOf(daysLeft), text(list, 0, R.id.txt_day_still));
        assertEquals("旅行", titles[1]);
        assertEquals("10", text(list, 1, R.id.txt_day_still));
        assertEquals("未设日期的纪念日（2）", text(list, 2, R.id.txt_anni_subtitle));
        assertEquals("结婚纪念日", titles[3]);
        assertEquals("爸爸的生日", titles[4]);
        // Both dated entries are also in the local table after loading.
        assertEquals(2, localDates(screen).size());

        // "+" adds a custom entry; an undated row adds that date; a dated row edits it
        ((ActivityHeaderLayout) screen.findViewById(R.id.title_layt)).getmBtnRt().performClick();
        Intent add = next(screen);
        assertEquals(AddAnniversaryActivity.class.getName(), add.getComponent().getClassName());
        // The "+" button opens the form for a custom entry (anniType 2).
        assertEquals(2, add.getIntExtra("anniType", -1));
        tapRow(list, 4);
        Intent addBirthday = next(screen);
        // An undated birthday row opens the add form with type 11 and the id of the person it
        // belongs to.
        assertEquals(11, addBirthday.getIntExtra("type", -1));
        assertEquals(father, addBirthday.getIntExtra("userID", -1));
        tapRow(list, 1);
        Intent edit = next(screen);
        // A dated row opens the form with type 10 and the existing entry as the Serializable
        // "dateView".
        assertEquals(10, edit.getIntExtra("type", -1));
        assertEquals("旅行", ((FamilyDateView) edit.getSerializableExtra("dateView")).getName());
        AddAnniversaryActivity form = Robolectric.buildActivity(AddAnniversaryActivity.class, edit).setup().get();
        ((EditText) form.findViewById(R.id.edit_name)).setText("出游");
        tapDone(form);
        // The form's result is returned to the list under the same request Intent; the list then
        // saves the rename, and the backend record must show it.
        shadowOf(screen).receiveResult(edit, Activity.RESULT_OK, shadowOf(form).getResultIntent());
        settle(() -> "出游".equals(text(list, 1, R.id.txt_anni_name)));
        assertEquals("出游", backend.area(FamilyArea.class).dates.get(trip.getID()).get("Name"));

        // swipe the first row left and tap its delete area: 妈妈's birthday goes back undated
        View row = list.getChildAt(0);
        // The touches run at mid-height of the first child row, from near the right edge to x =
        // 10, 150 ms in all, so the list treats them as a left swipe; a positive scrollX shows the
        // delete area is open.
        float y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, list.getWidth() - 10, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, list.getWidth() / 2f, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 10, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 10, y, 0));
        assertTrue(row.getScrollX() > 0);
        row.findViewById(R.id.layout_right).performClick();
        confirmDelete();
        // Her birthday becomes undated, so row 1 now heads three undated entries, and the backend
        // keeps only the trip.
        settle(() -> "未设日期的纪念日（3）".equals(text(list, 1, R.id.txt_anni_subtitle)));
        assertEquals(1, backend.area(FamilyArea.class).dates.size());

        // a long press on a dated row asks too
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        confirmDelete();
        // With no dates left the list falls back to its four rows, and the local table is emptied
        // as well.
        settle(() -> backend.area(FamilyArea.class).dates.isEmpty() && list.getCount() == 4);
        assertTrue(localDates(screen).isEmpty());
    }

    @Test
    public void editingKeepsAStoredPeriodWhereOneDayIsNotFirst() throws Exception {
        FamilyDateView trip = new FamilyDateView();
        trip.setFID(familyId);
        trip.setName("旅行");
        trip.setType((byte) 2);
        // A period whose first item is not the "on the day" value must come back unchanged when
        // only the name is edited.
        trip.setPeriod("0|1");
        trip.setDate(date(2020, 5, 1));
        Intent edit = new Intent(CHApplication.getInstance(), AddAnniversaryActivity.class)
                .putExtra("type", 10).putExtra("dateView", trip);
        AddAnniversaryActivity form = Robolectric.buildActivity(AddAnniversaryActivity.class, edit).setup().get();
        ((EditText) form.findViewById(R.id.edit_name)).setText("出游");
        tapDone(form);
        FamilyDateView view = (FamilyDateView) shadowOf(form).getResultIntent().getSerializableExtra("dateView");
        assertEquals("0|1", view.getPeriod());
    }

    @Test
    public void formRefusesAnEmptyNameThenReturnsTheDateTheListSaves() throws Exception {
        // "+" on the list opens the form for a custom entry
        AnniversaryActivity screen = openList(4);
        ((ActivityHeaderLayout) screen.findViewById(R.id.title_layt)).getmBtnRt().performClick();
        Intent add = next(screen);
        AddAnniversaryActivity form = Robolectric.buildActivity(AddAnniversaryActivity.class, add).setup().get();
        // With no name the form shows a toast and stays open.
        tapDone(form);
        assertEquals(form.getString(R.string.toast_add_anni_1), ShadowToast.getTextOfLatestToast());
        assertFalse(form.isFinishing());

        ((EditText) form.findViewById(R.id.edit_name)).setText("搬家");
        // 2020-05-23 in the date picker, then the lunar switch: the 1st of the leap 4th month
        tap(form, R.id.btn_time);
        View picker = popup().findViewById(R.id.popup_third_picker);
        // Index 2020 − 1901 = 119 selects 2020 on the year wheel, index 4 selects May and index 22
        // the 23rd; the lunar switch only changes how the date is shown.
        scrollTo(picker, R.id.wheel_roll1, 2020 - 1901);
        scrollTo(picker, R.id.wheel_roll2, 4);
        scrollTo(picker, R.id.wheel_roll3, 22);
        popup().findViewById(R.id.cb_lunar).performClick();
        popup().findViewById(R.id.btn_gender_comfirm).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2020年润四月初一", ((TextView) form.findViewById(R.id.btn_time)).getText().toString());

        // remind 1 (already chosen), 7 days before and on the day, at 8:00, with the dinner icon
        tap(form, R.id.btn_remind_day);
        ListView days = popup().findViewById(R.id.list);
        // Positions 2 and 4 are added to the day already chosen; the button lists 1 and 7 days
        // before and on the day, stored as "1|7|0".
        days.performItemClick(null, 2, 0);
        days.performItemClick(null, 4, 0);
        popup().findViewById(R.id.done).performClick();
        assertEquals("提前1天,提前7天,当天", ((TextView) form.findViewById(R.id.btn_remind_day)).getText().toString());
        tap(form, R.id.btn_remind_time);
        // Index 8 on the time wheel is returned as offset2 8, shown as 8:00.
        scrollTo(popup(), R.id.wheel_roll, 8);
        popup().findViewById(R.id.btn_gender_comfirm).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        tap(form, R.id.ll_icon);
        ((GridView) ShadowDialog.getLatestDialog().findViewById(R.id.grid_icons)).performItemClick(null, 3, 0);
        shadowOf(Looper.getMainLooper()).idle();
        tapDone(form);

        assertTrue(form.isFinishing());
        Intent result = shadowOf(form).getResultIntent();
        FamilyDateView view = (FamilyDateView) result.getSerializableExtra("dateView");
        assertEquals("搬家", view.getName());
        // Even with the lunar switch on, the stored date is the solar 2020-05-23 and isLunar is
        // set.
        assertEquals(date(2020, 5, 23), view.getDate());
        assertTrue(view.isIsLunar());
        assertEquals("1|7|0", view.getPeriod());
        assertEquals(Integer.valueOf(8), view.getOffset2());
        assertEquals(3, view.getIcon());
        // The form fills in the family id itself; the test never passes it.
        assertEquals(familyId, view.getFID());

        // the list sends what the form returns; the stand-in and the local table keep it
        shadowOf(screen).receiveResult(add, Activity.RESULT_OK, result);
        // The new entry is sent and reloaded, so it shows as the first of five rows, with its
        // lunar label.
        settle(() -> list(screen).getCount() == 5);
        assertEquals("搬家", text(list(screen), 0, R.id.txt_anni_name));
        assertEquals("2020年润四月初一", text(list(screen), 0, R.id.txt_anni_day));
        assertEquals("搬家", backend.area(FamilyArea.class).dates.values().iterator().next().get("Name"));
        assertEquals("1|7|0", localDates(screen).get(0).getPeriod());
    }

    @Test
    public void remindDayPopupKeepsThreeAtMostAndNeverAloneIsExclusive() throws Exception {
        // 妈妈's undated birthday: the form comes with her name and birthday
        AddAnniversaryActivity form = Robolectric.buildActivity(AddAnniversaryActivity.class,
                new Intent(CHApplication.getInstance(), AddAnniversaryActivity.class).putExtra("type", 11)
                        .putExtra("anniType", 0).putExtra("userID", mother).putExtra("name", "妈妈的生日")).setup().get();
        // For a person's birthday the name is given and cannot be edited, and the date comes from
        // that user's stored birthday.
        assertFalse(form.findViewById(R.id.edit_name).isEnabled());
        assertEquals("1980-03-08", ((TextView) form.findViewById(R.id.btn_time)).getText().toString());

        tap(form, R.id.btn_remind_day);
        ListView days = popup().findViewById(R.id.list);
        days.performItemClick(null, 1, 0);
        days.performItemClick(null, 3, 0);
        days.performItemClick(null, 4, 0);
        popup().findViewById(R.id.done).performClick();
        // After positions 1, 3 and 4 the button reads three choices: 1, 3 and 15 days before.
        assertEquals("提前1天,提前3天,提前15天", ((TextView) form.findViewById(R.id.btn_remind_day)).getText().toString());
        tap(form, R.id.btn_remind_day);
        days = popup().findViewById(R.id.list);
        days.performItemClick(null, 5, 0);
        // Position 5 is clicked twice; the button then reads 不提醒, and the returned period and
        // offset2 are both null.
        days.performItemClick(null, 5, 0);
        popup().findViewById(R.id.done).performClick();
        assertEquals("不提醒", ((TextView) form.findViewById(R.id.btn_remind_day)).getText().toString());
        tapDone(form);
        FamilyDateView view = (FamilyDateView) shadowOf(form).getResultIntent().getSerializableExtra("dateView");
        assertNull(view.getPeriod());
        assertNull(view.getOffset2());
        // The returned entry belongs to the user passed as "userID".
        assertEquals(mother, view.getUID());

        // single choice without a done button (the mall's refund reasons) answers at once
        List<Integer> chosen = new ArrayList<Integer>();
        RemindDayPopup single = new RemindDayPopup(form);
        single.setData(new String[] {"a", "b", "c"}, new int[] {0}, -1);
        // Single choice without a done button: the listener gets the picked index as soon as a row
        // is tapped.
        single.setChoiceMode(true, false);
        single.setListener(chosen::addAll);
        single.show();
        PopupWindow window = shadowOf(CHApplication.getInstance()).getLatestPopupWindow();
        ((ListView) window.getContentView().findViewById(R.id.list)).performItemClick(null, 2, 0);
        assertEquals(2, (int) chosen.get(0));
        // After 300 ms of looper time the window must have closed by itself.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        assertFalse(window.isShowing());
    }
}
