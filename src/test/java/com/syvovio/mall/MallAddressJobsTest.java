/*
 * Drives the mall's address and ticket-owner pickers and forms, and the product-location image
 * screen, against an in-process backend. Each test logs in a newly added user with a phone of its
 * own and seeds that user's entries straight into the backend's MallAddressArea maps. Screens open
 * through Robolectric controllers that are recorded so @After can tear them down, and intents the
 * screens start are followed by hand. Dialogs, popup wheels and toasts are reached through
 * Robolectric shadows, and settle polls until background loads reach the views.
 */
package com.syvovio.mall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.syvovio.CHApplication;
import com.syvovio.activity.login.LoginJobsTest;
import com.syvovio.activity.widget.other.datepicker.WheelView;
import com.syvovio.backend.BackendServer;
import com.syvovio.backend.area.MallAddressArea;
import com.syvovio.common.config.AppConfig;
import com.syvovio.common.database.session.UserSession;
import com.syvovio.mall.activity.EditTicketOwnerActivity;
import com.syvovio.mall.activity.MallCreateAddrActivity;
import com.syvovio.mall.activity.MallSelectReceiveAddrActivity;
import com.syvovio.mall.activity.ManageTicketOwnerActivity;
import com.syvovio.mall.activity.ProductAdrActivity;
import com.syvovio.mall.activity.SelectTicketOwnerActivity;
import com.syvovio.mall.base.ActivityStack;
import com.syvovio.mall.bean.MallTicketOwner;
import com.syvovio.mhome.R;

import org.common.cache.MemoryCache;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * The mall's delivery-address and ticket-owner screens after logging in, against the backend stand-in,
 * each started as checkout's pickers start them (MallPayNow/MallPayCart: requestCode 100, extras
 * selected_addr_id or select_owner/add/fromOrder), and the product location image.
 */
@RunWith(RobolectricTestRunner.class)
public class MallAddressJobsTest {
    /**
     * One server serves the whole class, started before the first test and stopped after the last.
     */
    private static BackendServer backend;
    /**
     * Counts logins across the class so each test gets a new user.
     */
    private static int phones = 0;
    private final List<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();
    /**
     * The logged-in user's ID, the key under which that user's addresses and owners sit in the
     * area maps.
     */
    private int userId;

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
        LoginJobsTest.loggedOutProcess();
        // Pre-increment makes the first phone 13900000001; %04d pads to four digits and would only
        // grow past 9999 logins.
        String phone = "1390000" + String.format("%04d", ++phones);
        backend.store.addUser(phone, "secret1").put("Status", 1);
        LoginJobsTest.logIn(LoginJobsTest.launch(), phone);
        // The ID comes from the app's session after login, so it matches the user that the screens
        // ask about.
        userId = UserSession.CurrentFamilyCache.getCurrentUser().getID();
    }

    /** The screens go (their receivers with them), and the session, the owners cache and the mall's page stack. */
    @After
    public void closeScreens() throws Exception {
        // Goes through the lifecycle in order for each screen, then clears the state that would
        // otherwise carry into the next test.
        for (ActivityController<?> screen : screens)
            screen.pause().stop().destroy();
        MemoryCache.put("ticketOwners", null);
        ActivityStack.getInstance().getActivities().clear();
        LoginJobsTest.freshProcess();
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        screens.add(screen);
        return screen.get();
    }

    /** The screen that the given one started, opened. */
    private <T extends Activity> T next(Activity from, Class<T> type) throws Exception {
        // Checks the started class before building it, so an intent for the wrong screen fails
        // here and not inside the screen.
        Intent intent = LoginJobsTest.nextStarted(from);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return open(type, intent);
    }

    private MallAddressArea area() {
        return backend.area(MallAddressArea.class);
    }

    /** An entry the user saved earlier (an address or a ticket owner). */
    private Map<String, Object> saved(Map<Integer, List<Map<String, Object>>> book, Object... pairs) {
        // A LinkedHashMap keeps ID first and then the pairs in the order given, e.g. ("Name",
        // "张三") gives {ID, Name}. Pairs alternate key then value, so an odd count fails with an
        // index error.
        Map<String, Object> entry = new LinkedHashMap<String, Object>();
        entry.put("ID", backend.store.newId());
        for (int i = 0; i < pairs.length; i += 2)
            entry.put((String) pairs[i], pairs[i + 1]);
        // The user's list is made on first use. The entry goes in by reference, so the test can
        // later read changes the backend makes to it.
        book.computeIfAbsent(userId, id -> new ArrayList<Map<String, Object>>()).add(entry);
        return entry;
    }

    private List<Map<String, Object>> book(Map<Integer, List<Map<String, Object>>> book) {
        // Null while the user has no list yet; some tests poll for it to become non-null.
        return book.get(userId);
    }

    private static void toastSays(String text) throws Exception {
        // Toasts come after background requests, so this polls until the latest toast equals the
        // text.
        LoginJobsTest.settle(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** Taps a view of the newest dialog (OwnerManageDialog: edit/delete; HintDialog: left_view/right_view). */
    private static void inDialog(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Asserting the dialog is showing first keeps a dismissed dialog from being tapped again
        // by mistake.
        assertTrue(dialog.isShowing());
        dialog.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ListView addressList(Activity screen) throws Exception {
        ListView list = screen.findViewById(R.id.receive_addr_list);
        // Idling and then populateItems makes the list create its child views, so getChildAt
        // works.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(list).populateItems();
        return list;
    }

    private static void longPress(ListView list, int position) {
        // Calls the long-click listener directly with the child at the position, using the
        // position as the item id too.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position), position, position);
    }

    private static Intent result(Activity screen) {
        // The screen must be finishing and have set RESULT_OK before its result intent is
        // returned.
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        return shadowOf(screen).getResultIntent();
    }

    private static WheelView wheel(int id) {
        // The wheels live in the latest popup window, under popup_third_picker.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return popup.getContentView().findViewById(R.id.popup_third_picker).findViewById(id);
    }

    private static void turn(int id, String item) {
        // Selects by item text; idling lets any work posted by the change run before the next
        // wheel is set.
        wheel(id).setCurrentStringValue(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void confirmPicker() {
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.btn_gender_comfirm).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private MallSelectReceiveAddrActivity addressPicker(Object selected) {
        Intent intent = new Intent(CHApplication.getInstance(), MallSelectReceiveAddrActivity.class);
        // The selected ID goes as a String, or as a null extra when nothing is selected.
        intent.putExtra("selected_addr_id", selected == null ? null : String.valueOf(selected));
        return open(MallSelectReceiveAddrActivity.class, intent);
    }

    @Test
    public void theAddressPickerDeletesAfterAskingOpensTheEditorAndHandsBackTheTappedAddress() throws Exception {
        Map<String, Object> home = saved(area().addresses, "ContactName", "王芳", "ContactPhone", "13800000001", "ProvinceName", "广东",
                "CityName", "深圳", "AreaName", "南山区", "Address", "科技园路1号", "IsDefault", true);
        Map<String, Object> office = saved(area().addresses, "ContactName", "王芳", "ContactPhone", "13800000001", "Address", "公司");
        Map<String, Object> old = saved(area().addresses, "ContactName", "李强", "ContactPhone", "13800000002", "Address", "旧居");
        // 公司 is passed as the selected address, so its row and no other should carry the check
        // mark.
        MallSelectReceiveAddrActivity picker = addressPicker(office.get("ID"));
        LoginJobsTest.settle(() -> picker.<ListView>findViewById(R.id.receive_addr_list).getCount() == 3);
        ListView list = addressList(picker);
        // The row text joins province, city, district and street with nothing between them; only
        // home has all four.
        assertEquals("广东深圳南山区科技园路1号", ((TextView) list.getChildAt(0).findViewById(R.id.receive_addr)).getText().toString());
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.default_icon).getVisibility());
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.imgBtn_choiced).getVisibility());
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.imgBtn_choiced).getVisibility());

        // The first delete is cancelled with left_view and leaves all three; the second is
        // confirmed with right_view and removes 旧居 from the backend and the list.
        longPress(list, 2);
        inDialog(R.id.delete);
        inDialog(R.id.left_view);
        assertEquals(3, book(area().addresses).size());
        longPress(list, 2);
        inDialog(R.id.delete);
        inDialog(R.id.right_view);
        toastSays("删除成功");
        assertFalse(book(area().addresses).contains(old));
        assertEquals(2, list.getCount());

        longPress(list, 0);
        inDialog(R.id.edit);
        Intent edit = LoginJobsTest.nextStarted(picker);
        assertEquals(MallCreateAddrActivity.class.getName(), edit.getComponent().getClassName());
        // Editing opens the form with type 2, the address ID as a String and that address's
        // default flag.
        assertEquals(2, edit.getIntExtra("type", 0));
        assertEquals(String.valueOf(home.get("ID")), edit.getStringExtra("mod_receive_addr_id"));
        assertTrue(edit.getBooleanExtra("is_default", false));

        shadowOf(addressList(picker)).performItemClick(0);
        // A plain tap returns the tapped address's ID as selected_addr_id.
        assertEquals(String.valueOf(home.get("ID")), result(picker).getStringExtra("selected_addr_id"));
    }

    @Test
    public void theAddressFormRefusesBadEntriesTakesTheAreaFromThePickerAndSavesOrEdits() throws Exception {
        MallSelectReceiveAddrActivity picker = addressPicker(null);
        // Waits until the user's list exists in the backend, so the picker has loaded before the
        // form is opened.
        LoginJobsTest.settle(() -> book(area().addresses) != null);
        picker.findViewById(R.id.header_btnrt).performClick();
        Intent create = LoginJobsTest.nextStarted(picker);
        MallCreateAddrActivity form = open(MallCreateAddrActivity.class, create);
        // Default is already ticked on the new-address form for this user, who has no addresses
        // yet.
        assertTrue(((android.widget.CheckBox) form.findViewById(R.id.default_box)).isChecked());
        View save = form.findViewById(R.id.header_btnrt);
        type(form, R.id.addr_name, "王芳");
        // A 7-digit phone is refused with check_tel_phone before any other field is checked.
        type(form, R.id.addr_telphone, "1380000");
        save.performClick();
        toastSays(form.getString(R.string.check_tel_phone));
        type(form, R.id.addr_telphone, "13800000001");
        form.findViewById(R.id.layout_area).performClick();
        // Wheels are set province first, then city, then district, each after the previous change
        // has run; confirming writes "province-city-district" into the area field.
        turn(R.id.wheel_roll1, "广东");
        turn(R.id.wheel_roll2, "深圳");
        turn(R.id.wheel_roll3, "福田区");
        confirmPicker();
        assertEquals("广东-深圳-福田区", ((TextView) form.findViewById(R.id.addr_area)).getText().toString());
        // Latin-only detail text is refused, a 5-digit postcode is refused, and "518000" with six
        // digits is accepted.
        type(form, R.id.addr_detail, "Road 1");
        save.performClick();
        toastSays("详细地址输入格式不对，请重新输入");
        type(form, R.id.addr_detail, "深南大道1号");
        type(form, R.id.addr_mailcode, "51800");
        save.performClick();
        toastSays("请检查邮编是否为空或输入是否正确！");
        type(form, R.id.addr_mailcode, "518000");
        save.performClick();
        toastSays("添加地址成功");
        Map<String, Object> added = book(area().addresses).get(0);
        assertEquals("福田区", added.get("AreaName"));
        // The district chosen on the wheel is saved with its area ID as a String.
        assertEquals("8", added.get("AreaID"));
        assertEquals("深南大道1号", added.get("Address"));
        assertEquals(true, added.get("IsDefault"));
        Intent created = result(form);
        // Type 1 marks a created address, as against 2 for an edit.
        assertEquals(1, created.getIntExtra("type", 0));

        // Hands the form's result back to the picker, which must reload and show the one new
        // address.
        shadowOf(picker).receiveResult(create, Activity.RESULT_OK, created);
        LoginJobsTest.settle(() -> picker.<ListView>findViewById(R.id.receive_addr_list).getCount() == 1);
        ListView list = addressList(picker);
        longPress(list, 0);
        inDialog(R.id.edit);
        MallCreateAddrActivity editor = next(picker, MallCreateAddrActivity.class);
        // The editor loads the address in the background, so this waits for its detail text to
        // arrive.
        LoginJobsTest.settle(() -> "深南大道1号".equals(((TextView) editor.findViewById(R.id.addr_detail)).getText().toString()));
        assertEquals("广东-深圳-福田区", ((TextView) editor.findViewById(R.id.addr_area)).getText().toString());
        editor.findViewById(R.id.layout_area).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Opening the area picker in the editor puts the wheels at the saved district.
        assertEquals("福田区", wheel(R.id.wheel_roll3).getCurrentItemString());
        confirmPicker();
        assertEquals("广东-深圳-福田区", ((TextView) editor.findViewById(R.id.addr_area)).getText().toString());
        type(editor, R.id.addr_name, "王小芳");
        editor.findViewById(R.id.header_btnrt).performClick();
        toastSays("修改地址成功");
        // The backend changed the entry in place: the new contact name is on the same map, and the
        // address is kept.
        assertEquals("王小芳", added.get("ContactName"));
        assertEquals("深南大道1号", added.get("Address"));
        assertEquals(2, result(editor).getIntExtra("type", 0));
    }

    private SelectTicketOwnerActivity ownerPicker(MallTicketOwner selected) {
        Intent intent = new Intent(CHApplication.getInstance(), SelectTicketOwnerActivity.class);
        // These extras are the ones checkout sends: no owner selected, add false, fromOrder true.
        intent.putExtra("select_owner", selected);
        intent.putExtra("add", false);
        intent.putExtra("fromOrder", true);
        return open(SelectTicketOwnerActivity.class, intent);
    }

    private static LinearLayout rows(Activity screen) {
        // Owners are rows inside a LinearLayout, not a ListView, so getChildAt reads them without
        // any population step.
        return screen.findViewById(R.id.container);
    }

    private static String name(Activity screen, int row) {
        return ((TextView) rows(screen).getChildAt(row).findViewById(R.id.name)).getText().toString();
    }

    @Test
    public void theOwnerPickerPutsTheDefaultFirstDeletesAfterAskingAndHandsBackTheTappedOwner() throws Exception {
        // 李四 is saved second but is the default, so she must be listed first and checked when
        // nothing is selected; rows then read 李四, 张三, 王五.
        saved(area().ticketOwners, "Name", "张三", "Phone", "13800000001");
        Map<String, Object> wife = saved(area().ticketOwners, "Name", "李四", "Phone", "13800000002", "IsDefault", true);
        Map<String, Object> old = saved(area().ticketOwners, "Name", "王五", "Phone", "13800000003");
        SelectTicketOwnerActivity picker = ownerPicker(null);
        LoginJobsTest.settle(() -> rows(picker).getChildCount() == 3);
        assertEquals("李四", name(picker, 0));
        assertEquals(View.VISIBLE, rows(picker).getChildAt(0).findViewById(R.id.check_flag).getVisibility());
        assertEquals(View.INVISIBLE, rows(picker).getChildAt(1).findViewById(R.id.check_flag).getVisibility());

        // Row 2 is 王五; deleting needs a confirm with right_view, after which the picker reloads to
        // two rows.
        rows(picker).getChildAt(2).findViewById(R.id.layout).performLongClick();
        inDialog(R.id.delete);
        inDialog(R.id.right_view);
        toastSays("删除成功");
        LoginJobsTest.settle(() -> rows(picker).getChildCount() == 2);
        assertFalse(book(area().ticketOwners).contains(old));

        rows(picker).getChildAt(0).findViewById(R.id.layout).performLongClick();
        inDialog(R.id.edit);
        Intent edit = LoginJobsTest.nextStarted(picker);
        assertEquals(EditTicketOwnerActivity.class.getName(), edit.getComponent().getClassName());
        // The editor gets the owner as a MallTicketOwner whose ID is the entry's ID as a String.
        assertEquals(String.valueOf(wife.get("ID")), ((MallTicketOwner) edit.getSerializableExtra("owner")).getId());

        rows(picker).getChildAt(1).findViewById(R.id.layout).performClick();
        Intent picked = result(picker);
        assertEquals("张三", ((MallTicketOwner) picked.getSerializableExtra("check_owner")).getName());
        // Tapping 张三, now row 1, returns him as check_owner with number 2.
        assertEquals(2, picked.getIntExtra("number", -1));
    }

    @Test
    public void theOwnerFormChecksPhoneAndIdCardThenAddsOrEditsAndThePickerReloads() throws Exception {
        SelectTicketOwnerActivity picker = ownerPicker(null);
        LoginJobsTest.settle(() -> book(area().ticketOwners) != null);
        picker.findViewById(R.id.right_layout).performClick();
        Intent add = LoginJobsTest.nextStarted(picker);
        assertTrue(add.getBooleanExtra("add", false));
        // EditTicketOwnerActivity asks for an ID card when "needcard" is given (no caller gives it yet).
        add.putExtra("needcard", true);
        EditTicketOwnerActivity form = open(EditTicketOwnerActivity.class, add);
        View save = form.findViewById(R.id.right_layout);
        type(form, R.id.booking_user_name, "张三");
        // A phone starting with 12 is refused before the ID card is checked.
        type(form, R.id.booking_tele_number, "12345678901");
        save.performClick();
        toastSays("电话号码格式不对!");
        type(form, R.id.booking_tele_number, "13800000001");
        // The first ID card is refused; the one that differs only in its last character, X, is
        // accepted.
        type(form, R.id.idcard_number, "110105194912310021");
        save.performClick();
        toastSays("身份证号码格式不对!");
        type(form, R.id.idcard_number, "11010519491231002X");
        // Ticking set-default makes the new owner saved with IsDefault true.
        form.findViewById(R.id.set_default_layout).performClick();
        save.performClick();
        toastSays("新增成功");
        Map<String, Object> added = book(area().ticketOwners).get(0);
        assertEquals("13800000001", added.get("Phone"));
        assertEquals("11010519491231002X", added.get("IDCard"));
        assertEquals(true, added.get("IsDefault"));
        assertTrue(form.isFinishing());
        // The picker reloads by itself after the add, with no result handed back, and shows the
        // new owner.
        LoginJobsTest.settle(() -> rows(picker).getChildCount() == 1);

        rows(picker).getChildAt(0).findViewById(R.id.layout).performLongClick();
        inDialog(R.id.edit);
        EditTicketOwnerActivity editor = next(picker, EditTicketOwnerActivity.class);
        assertEquals("张三", ((TextView) editor.findViewById(R.id.booking_user_name)).getText().toString());
        type(editor, R.id.booking_tele_number, "13800000009");
        editor.findViewById(R.id.right_layout).performClick();
        toastSays("修改成功");
        assertEquals("13800000009", added.get("Phone"));
        // Editing changes the same backend entry in place and adds none, and the picker row shows
        // the new phone.
        assertEquals(1, book(area().ticketOwners).size());
        LoginJobsTest.settle(() -> ((TextView) rows(picker).getChildAt(0).findViewById(R.id.phone)).getText().toString().equals("13800000009"));
    }

    @Test
    public void theOwnerManagerShowsTheOwnersThePickerLoadedAndReloadsOnAChange() throws Exception {
        saved(area().ticketOwners, "Name", "张三", "Phone", "13800000001", "IsDefault", true);
        SelectTicketOwnerActivity picker = ownerPicker(null);
        // Waits for the picker to load the owners before the manager opens; the manager must then
        // show them.
        LoginJobsTest.settle(() -> rows(picker).getChildCount() == 1);
        ManageTicketOwnerActivity manager = open(ManageTicketOwnerActivity.class, new Intent(CHApplication.getInstance(), ManageTicketOwnerActivity.class));
        assertEquals("张三", name(manager, 0));
        // The manager shows no check mark, even for the default owner.
        assertEquals(View.INVISIBLE, rows(manager).getChildAt(0).findViewById(R.id.check_flag).getVisibility());

        // Tapping a row in the manager opens the editor for that owner; the right button opens an
        // add form.
        rows(manager).getChildAt(0).findViewById(R.id.layout).performClick();
        assertEquals("张三", ((MallTicketOwner) LoginJobsTest.nextStarted(manager).getSerializableExtra("owner")).getName());
        manager.findViewById(R.id.right_layout).performClick();
        Intent add = LoginJobsTest.nextStarted(manager);
        assertEquals(EditTicketOwnerActivity.class.getName(), add.getComponent().getClassName());
        assertTrue(add.getBooleanExtra("add", false));

        // An owner added straight to the backend appears only after the "edit_ticket_owner"
        // broadcast makes the manager reload.
        saved(area().ticketOwners, "Name", "李四", "Phone", "13800000002");
        manager.sendBroadcast(new Intent("edit_ticket_owner"));
        LoginJobsTest.settle(() -> rows(manager).getChildCount() == 2);
        assertEquals("李四", name(manager, 1));
    }

    @Test
    public void theProductAddressShowsTheImageOfTheGivenFile() throws Exception {
        // A solid 32x32 image of colour 0x3366CC, written as PNG with ImageIO so its pixels are
        // known exactly.
        BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 32; x++)
            for (int y = 0; y < 32; y++)
                image.setRGB(x, y, 0x3366CC);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        // The backend stores the bytes and returns an ID; the screen gets that ID as the adr_icon
        // extra.
        int pid = backend.store.putFile(png.toByteArray());
        Intent intent = new Intent(CHApplication.getInstance(), ProductAdrActivity.class);
        intent.putExtra("adr_icon", String.valueOf(pid));
        ProductAdrActivity screen = open(ProductAdrActivity.class, intent);
        assertEquals(screen.getString(R.string.product_address),
                ((TextView) screen.findViewById(R.id.head_top_bar_title)).getText().toString());
        ImageView map = screen.findViewById(R.id.adr_icon);
        // The image loads in the background, so this polls until the view holds a bitmap whose
        // pixel at (4, 4) is the opaque colour that was drawn.
        LoginJobsTest.settle(() -> map.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) map.getDrawable()).getBitmap().getPixel(4, 4) == Color.rgb(0x33, 0x66, 0xCC));
    }
}
