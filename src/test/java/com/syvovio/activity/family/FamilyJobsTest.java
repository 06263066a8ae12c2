/*
 * Exercises the family screens end to end against a local BackendServer that is started once for
 * the class and whose address is written into AppConfig before any request. Each test seeds
 * accounts in backend.store, logs in through the real AccountAsyncApi, opens activities with
 * Robolectric and drives taps, typed text, dialogs and activity results. It then checks three
 * things: the views, the store's maps (families, members, messages, files) and the
 * UserSession.CurrentFamilyCache. Helpers must run in order: account before family or logIn, and
 * family leaves the creator logged in. LoginJobsTest.freshProcess runs after every test.
 */
package com.syvovio.activity.family;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.syvovio.activity.login.LoginJobsTest.settle;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import cn.syvovio.chcare.core.webapi.async.AccountAsyncApi;
import cn.syvovio.chcare.core.webapi.async.ApiRequest;
import cn.syvovio.chcare.core.webapi.async.ApiServerProvider.ApiClientFactory;
import cn.syvovio.chcare.core.webapi.async.ApiServerProvider.ServerType;
import cn.syvovio.chcare.core.webapi.async.FamilyApi;
import cn.syvovio.chcare.core.webapi.bean.Family;
import cn.syvovio.chcare.core.webapi.bean.FamilyMemberInfo;
import cn.syvovio.chcare.core.webapi.bean.Location;
import cn.syvovio.chcare.core.webapi.bean.ResponseBean;
import cn.syvovio.chcare.core.webapi.family.UserDataSync;
import cn.syvovio.chcare.core.webapi.util.ApiConfig;

import com.syvovio.CHApplication;
import com.syvovio.activity.DataLoadingActivity;
import com.syvovio.activity.login.LoginJobsTest;
import com.syvovio.activity.widget.ActivityHeaderLayout;
import com.syvovio.activity.widget.other.pull2refresh.PullToRefreshListView;
import com.syvovio.backend.BackendServer;
import com.syvovio.backend.Store;
import com.syvovio.backend.area.FamilyArea;
import com.syvovio.backend.area.LocationArea;
import com.syvovio.common.config.AppConfig;
import com.syvovio.common.database.session.UserSession;
import com.syvovio.mhome.R;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

/**
 * The family jobs (F1-F11) against the backend stand-in: each screen opened as the program opens
 * it, by accounts logged in as the login screen logs them in.
 */
@RunWith(RobolectricTestRunner.class)
public class FamilyJobsTest {
    /**
     * Shared by every test in the class; assertions read and sometimes change its store maps
     * directly instead of going through the API.
     */
    private static BackendServer backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = BackendServer.start();
        // Must run before any client is asked for a server, so every request in the class reaches
        // this backend.
        AppConfig.getInstance().setServerUrl(backend.getBaseUrl());
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    @After
    public void loggedOut() throws Exception {
        // Clears the session after each test; the store is not reset here, which is why each test
        // uses its own phone numbers.
        LoginJobsTest.freshProcess();
    }

    /** A set-up account with the password "secret1". */
    private static int account(String phone, String nickName) {
        // addUser hands back the stored user map itself, so the puts below change the account the
        // backend serves: Status 1 and a nickname that screens and default remarks show.
        Map<String, Object> user = backend.store.addUser(phone, "secret1");
        user.put("Status", 1);
        user.put("NickName", nickName);
        // The generated user ID, read through Store.number so callers get an int whatever numeric
        // type the map holds.
        return Store.number(user, "ID");
    }

    /** Logs in as the login screen does: the answer goes through UserDataSync into the session. */
    public static void logIn(String phone) throws Exception {
        // Starting from a fresh process means a second logIn in the same test replaces the
        // previous account's session instead of mixing with it.
        LoginJobsTest.freshProcess();
        // A one-element array so the anonymous callback can flip a flag that the lambda passed to
        // settle then reads.
        final boolean[] done = {false};
        ((AccountAsyncApi) ApiClientFactory.getInstance().getServer(ServerType.CHCARE_ACCOUNT_SERVER))
                .newLoginAsync(phone, "secret1", new UserDataSync<String>() {
                    @Override
                    public String parseResponse(ResponseBean<?> response, ApiRequest request) {
                        // Only signals that the reply arrived; the parsed value is not needed
                        // because, per the doc comment above, UserDataSync carries the answer into
                        // the session.
                        done[0] = true;
                        return null;
                    }
                });
        // Blocks the test until the login callback has run, so later calls see a logged-in
        // session.
        settle(() -> done[0]);
    }

    /**
     * Each call asks the factory again, so the returned client is whatever the factory currently
     * holds for the family server after the latest logIn.
     */
    public static FamilyApi api() {
        return (FamilyApi) ApiClientFactory.getInstance().getServer(ServerType.CHCARE_FAMILY_SERVER);
    }

    /** The family the account creates (logged in as its creator, who has yet to log in again to see it). */
    public static int family(String phone, String name) throws Exception {
        // Logs in as the creator first, since saveFamily acts for the current session's user.
        logIn(phone);
        Family family = new Family();
        family.setName(name);
        family.setSign(name + "的介绍");
        // saveFamily is called synchronously here; the response's data is the saved Family, whose
        // ID callers use for joins, searches and store lookups.
        return ((Family) api().saveFamily(family).getData()).getID();
    }

    /** The account asks to join and the creator lets him in. */
    private static void join(int familyId, String phone, String creatorPhone) throws Exception {
        // Joining needs two sessions in turn: the applicant sends the request, then the creator,
        // logged in afterwards, approves it with true. The test ends logged in as the creator.
        logIn(phone);
        api().join(familyId, null, "");
        logIn(creatorPhone);
        api().joinFamily(familyId, id(phone), null, true, null);
    }

    private static int id(String phone) {
        // Accounts are stored under the phone as user name, so this maps a phone to the numeric
        // user ID used by members and messages.
        return Store.number(backend.store.userByName(phone), "ID");
    }

    private static Map<Integer, Map<String, Object>> members(int familyId) {
        // Keyed by user ID; the whole entry is gone (null) once a family is dismissed, as the
        // dismissal test asserts.
        return backend.store.members.get(familyId);
    }

    private static void toast(int resId) throws InterruptedException {
        // Toasts follow asynchronous replies, so this waits until the latest toast's text equals
        // the resolved string, not just until any toast shows.
        settle(() -> CHApplication.getInstance().getString(resId).equals(ShadowToast.getTextOfLatestToast()));
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static int rows(PullToRefreshListView list) {
        // The adapter is null before the first search, which counts as zero rows so settle
        // conditions can be checked from the start.
        return list.getRefreshableView().getAdapter() == null ? 0 : list.getRefreshableView().getAdapter().getCount();
    }

    private static Map<String, Object> val(Map<String, Object> message) {
        // Family messages carry their payload (UserID, FamilyID, Remark) as a nested map under
        // "Val".
        return (Map<String, Object>) message.get("Val");
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup() drives the activity through create, start and resume, so its views and first
        // loads are in place when it returns.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static <T extends Activity> T open(Class<T> type) {
        return open(type, new Intent(CHApplication.getInstance(), type));
    }

    private static Intent next(Activity from) {
        // Idles the main looper first so a startActivity posted by a click has run before the next
        // started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(from).getNextStartedActivity();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void tap(Activity activity, int id) {
        // Idles after the click so handlers posted by it run before the test checks the screen.
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void tapHeaderRight(Activity activity) {
        ((ActivityHeaderLayout) activity.findViewById(R.id.title_layt)).getmBtnRt().performClick();
    }

    private static void confirm() {
        // Clicks the positive button of the most recent dialog and idles so its handler's
        // follow-up work runs.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The list's rows (those the adapter holds). */
    private static View row(ListView list, int position) {
        // Asks the adapter for a fresh view with no convertView, so the row shows the adapter's
        // current data even when the list has not laid out its children.
        return list.getAdapter().getView(position, null, list);
    }

    /** Picks a photo in the gallery and crops it, as the photo popup's first line leads. */
    public static void pickPhoto(Activity activity) throws Exception {
        // The first line of the latest popup is the one that leads to the gallery; the gallery
        // intent it starts is read next.
        shadowOf(CHApplication.getInstance()).getLatestPopupWindow().getContentView().findViewById(R.id.txt_popup_alt_line1).performClick();
        Intent gallery = next(activity);
        File photo = new File(activity.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // Writes a real 600x600 PNG so the crop step has an image file to load.
            Bitmap.createBitmap(600, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Answers the gallery request with a one-path "select_pic_list", which makes the screen
        // start the crop activity.
        shadowOf(activity).receiveResult(gallery, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("select_pic_list", new ArrayList<String>(Arrays.asList(photo.getPath()))));
        Intent crop = next(activity);
        // Runs the cropper from the exact intent the screen sent; its header-right action sets a
        // result, which is handed back to the screen under the same request.
        Activity cropper = open(com.syvovio.activity.crop.CropImageActivity.class, crop);
        tapHeaderRight(cropper);
        shadowOf(activity).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
    }

    private static byte[] file(Object id) {
        // Photo IDs may sit in the store as numbers or strings; String.valueOf then
        // Integer.valueOf turns either into the Integer key the files map uses.
        return backend.store.files.get(Integer.valueOf(String.valueOf(id)));
    }

    @Test
    public void f1MemberListShowsTheHostFirstAndOpensCardsAndTheInviteHub() throws Exception {
        // Three accounts: the first creates the family and the other two are let in through join.
        // The list is then opened as the second one.
        account("13900000101", "赵爸");
        account("13900000102", "赵妈");
        account("13900000103", "赵宝");
        int familyId = family("13900000101", "赵家");
        join(familyId, "13900000102", "13900000101");
        join(familyId, "13900000103", "13900000101");
        logIn("13900000102");
        MyFamilyActivity screen = open(MyFamilyActivity.class);
        ListView list = screen.findViewById(R.id.list_my_family);

        // One row per member, with the creator first in row 0.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("赵爸", nickName(row(list, 0)));
        // The member_type view shows on the first two rows and is gone on the third.
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.member_type).getVisibility());
        assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.member_type).getVisibility());
        assertEquals(View.GONE, row(list, 2).findViewById(R.id.member_type).getVisibility());
        // The order of the two non-creator rows is not fixed, so the test finds its own row: self
        // is 1 or 2, and 3 - self is the other one (self 1 gives row 2, self 2 gives row 1).
        int self = "赵妈".equals(nickName(row(list, 1))) ? 1 : 2;
        list.performItemClick(null, 3 - self, 0);
        Intent card = next(screen);
        assertEquals(MemberDetailActivity.class.getName(), card.getComponent().getClassName());
        assertEquals("赵宝", ((FamilyMemberInfo) card.getSerializableExtra("memberInfo")).getMemberName());
        list.performItemClick(null, self, 0);
        // Tapping one's own row opens the user info settings instead of a member card.
        assertEquals("com.syvovio.activity.me.UserInfoSettingActivity", next(screen).getComponent().getClassName());

        tapHeaderRight(screen);
        assertEquals(InviteMemberActivity.class.getName(), next(screen).getComponent().getClassName());
    }

    @Test
    public void f1AMemberTappedAfterTheSessionEndedClosesTheScreen() throws Exception {
        account("13900000111", "周爸");
        family("13900000111", "周家");
        logIn("13900000111");
        // Both screens are built and paused before the session ends, then resumed, to test a tap
        // that arrives after updateSession(false).
        ActivityController<MyFamilyActivity> list = Robolectric.buildActivity(MyFamilyActivity.class).setup().pause();
        ActivityController<FamilyMsgActivity> info = Robolectric.buildActivity(FamilyMsgActivity.class).setup().pause();
        CHApplication.getInstance().updateSession(false);
        ((ListView) list.resume().get().findViewById(R.id.list_my_family)).performItemClick(null, 0, 0);
        assertTrue(list.get().isFinishing());
        // The horizontal member strip's first child is the container holding one view per member;
        // tapping the first must close the screen too.
        ViewGroup members = (ViewGroup) ((ViewGroup) info.resume().get().findViewById(R.id.family_msg_horizon_listview)).getChildAt(0);
        members.getChildAt(0).performClick();
        assertTrue(info.get().isFinishing());
    }

    @Test
    public void f2CreatesAFamilyWithNameDescriptionAndPhotoAfterRefusingATooLongName() throws Exception {
        int me = account("13900000201", "钱爸");
        logIn("13900000201");
        // The counter is reset so the final assertion sees only the value this creation flow
        // leaves there.
        DataLoadingActivity.counter = 0;
        CreateFamilyActivity screen = open(CreateFamilyActivity.class);
        ViewFlipper steps = screen.findViewById(R.id.vf_create_family);
        // Seventeen characters is over the name limit: the screen shows err_cf_name and the
        // flipper stays on step 0.
        type(screen, R.id.et_cf_name, "一二三四五六七八九十一二三四五六七");
        tap(screen, R.id.btn_cf);
        assertEquals(screen.getString(R.string.err_cf_name), ShadowToast.getTextOfLatestToast());
        assertEquals(0, steps.getDisplayedChild());

        // The name has surrounding spaces, and the store later holds it trimmed; step 1 asks for
        // the description and step 2 for the photo.
        type(screen, R.id.et_cf_name, " 钱家 ");
        tap(screen, R.id.btn_cf);
        assertEquals(1, steps.getDisplayedChild());
        type(screen, R.id.et_cf_describe, "一家四口");
        tap(screen, R.id.btn_cf_2);
        assertEquals(2, steps.getDisplayedChild());
        tap(screen, R.id.btn_cf_photo);
        pickPhoto(screen);
        tap(screen, R.id.btn_cf_3);
        settle(screen::isFinishing);

        // ownFamily resolves the new family from the creator's ID, since the test never sees the
        // ID the screen received.
        Map<String, Object> family = backend.store.families.get(backend.store.ownFamily(me));
        assertEquals("钱家", family.get("Name"));
        assertEquals("一家四口", family.get("Sign"));
        assertTrue(file(family.get("PhotoUrl")).length > 0);
        assertEquals("钱家", UserSession.CurrentFamilyCache.getCurrentFamily().getName());
        // After creation the cache holds the new family with its creator as the only member.
        assertEquals(1, UserSession.CurrentFamilyCache.getCurrentMembers().size());
        // The counter ends holding the resource ID of the family-info-and-photo-wall message.
        assertEquals(R.string.main_activity_update_family_info_and_photowall, DataLoadingActivity.counter);
    }

    @Test
    public void f3SearchesFamiliesByKeywordPageByPageAndByIdThenAsksToJoinAndTheCreatorLetsHimIn() throws Exception {
        int wanted = 0;
        // Twenty-one families make the keyword search overflow one page: the first page shows 20
        // rows and a pull-up loads the 21st. Phones run 13900000300 to 13900000320.
        for (int i = 0; i < 21; i++) {
            String phone = String.format("139000003%02d", i);
            account(phone, "孙" + i);
            int id = family(phone, "孙家" + i);
            // Keeps the ID of the family made at i == 5, whose creator is 13900000305.
            wanted = i == 5 ? id : wanted;
        }
        account("13900000399", "周叔");
        logIn("13900000399");
        JoinFamilyActivity screen = open(JoinFamilyActivity.class);
        PullToRefreshListView list = screen.findViewById(R.id.list_search_family);
        // Searching with an empty box shows toast_search_family and sends no query.
        tap(screen, R.id.btn_serch_family);
        toast(R.string.toast_search_family);

        type(screen, R.id.edit_search_family, "孙家");
        tap(screen, R.id.btn_serch_family);
        settle(() -> rows(list) == 20);
        screen.onPullUpToRefresh(list);
        settle(() -> rows(list) == 21);

        // A numeric search matches by family ID, narrowing the list to exactly one row.
        type(screen, R.id.edit_search_family, String.valueOf(wanted));
        tap(screen, R.id.btn_serch_family);
        settle(() -> rows(list) == 1);
        assertEquals("孙家5", text(row(list.getRefreshableView(), 0), R.id.txt_family_name));
        row(list.getRefreshableView(), 0).findViewById(R.id.btn_request_join).performClick();
        Intent request = next(screen);
        // A join request opens the reason screen with applyType 10.
        assertEquals(10, request.getIntExtra("applyType", 0));
        EditReasonActivity reason = open(EditReasonActivity.class, request);
        tapHeaderRight(reason);
        settle(reason::isFinishing);
        // The reason screen's result is handed back under the original request, and the row's
        // button then reads as already requested.
        shadowOf(screen).receiveResult(request, shadowOf(reason).getResultCode(), shadowOf(reason).getResultIntent());
        toast(R.string.toast_request_success);
        assertEquals(screen.getString(R.string.has_request), text(row(list.getRefreshableView(), 0), R.id.btn_request_join));

        int creator = id("13900000305"), asker = id("13900000399");
        // The first message for the creator is the join request: Type 100, the asker's UserID, and
        // the default remark of the form "我是" plus the asker's nickname.
        Map<String, Object> waiting = backend.area(FamilyArea.class).messagesFor(creator).get(0);
        assertEquals(100, Store.number(waiting, "Type"));
        assertEquals(asker, Store.number(val(waiting), "UserID"));
        assertEquals("我是周叔", val(waiting).get("Remark"));
        // Until approval the asker sits in the member map with MemberState 1.
        assertEquals(1, Store.number(members(wanted).get(asker), "MemberState"));
        logIn("13900000305");
        // Approving marks the waiting message with Op 1; after logging in again the asker's
        // current family is the one he asked to join.
        assertTrue(api().joinFamily(wanted, asker, null, true, null).getState() >= 0);
        assertEquals(1, Store.number(waiting, "Op"));
        logIn("13900000399");
        assertEquals(wanted, UserSession.CurrentFamilyCache.getCurrentFamily().getID());
    }

    @Test
    public void f2CreatingWhileInAFamilyLoadsThatFamilyInstead() throws Exception {
        int me = account("13900000211", "李爸");
        int familyId = family("13900000211", "李家");
        // The creator is still logged in from family(), so the screen opens inside a family and
        // the three steps are tapped with no description or photo.
        CreateFamilyActivity screen = open(CreateFamilyActivity.class);
        type(screen, R.id.et_cf_name, "又一家");
        tap(screen, R.id.btn_cf);
        tap(screen, R.id.btn_cf_2);
        tap(screen, R.id.btn_cf_3);
        settle(screen::isFinishing);
        // Finishing loads the existing family into the cache; the store still lists just that one
        // family for the user.
        assertEquals(familyId, UserSession.CurrentFamilyCache.getCurrentFamily().getID());
        assertEquals(Arrays.asList(familyId), backend.store.familiesOf(me));
    }

    @Test
    public void f3AskingToJoinWhileInAFamilyIsRefused() throws Exception {
        account("13900000381", "陈爸");
        account("13900000382", "林爸");
        int other = family("13900000381", "陈家");
        family("13900000382", "林家");
        // The session belongs to the second creator, whose own family already exists, when he asks
        // to join the first one.
        JoinFamilyActivity search = open(JoinFamilyActivity.class);
        PullToRefreshListView list = search.findViewById(R.id.list_search_family);
        type(search, R.id.edit_search_family, String.valueOf(other));
        tap(search, R.id.btn_serch_family);
        settle(() -> rows(list) == 1);
        row(list.getRefreshableView(), 0).findViewById(R.id.btn_request_join).performClick();
        Intent request = next(search);
        EditReasonActivity reason = open(EditReasonActivity.class, request);
        tapHeaderRight(reason);
        settle(reason::isFinishing);
        shadowOf(search).receiveResult(request, shadowOf(reason).getResultCode(), shadowOf(reason).getResultIntent());
        // The request is refused with toast_request_fail, and no message reaches the other
        // family's creator.
        toast(R.string.toast_request_fail);
        assertTrue(backend.area(FamilyArea.class).messagesFor(id("13900000381")).isEmpty());
    }

    @Test
    public void f4TheReasonScreenRefusesLongOrOddTextAndSendsAnInvitationOrSaysItFailed() throws Exception {
        account("13900000401", "吴爸");
        int invited = account("13900000402", "吴叔");
        int familyId = family("13900000401", "吴家");
        logIn("13900000401");
        Intent intent = new Intent(CHApplication.getInstance(), EditReasonActivity.class)
                .putExtra("userName", "13900000402").putExtra("applyType", 11);
        EditReasonActivity screen = open(EditReasonActivity.class, intent);
        // The box starts filled with "我是" followed by the logged-in user's nickname.
        assertEquals("我是吴爸", text(screen, R.id.edit_request_join));
        // 501 characters, built by replacing the NULs of a fresh 501-char array with 'x', is
        // refused with err_edit_reason.
        type(screen, R.id.edit_request_join, new String(new char[501]).replace('\0', 'x'));
        tapHeaderRight(screen);
        toast(R.string.err_edit_reason);
        // Text with an angle bracket is refused with there_is_special_char, and the screen stays
        // open.
        type(screen, R.id.edit_request_join, "<b>");
        tapHeaderRight(screen);
        toast(R.string.there_is_special_char);
        assertFalse(screen.isFinishing());

        type(screen, R.id.edit_request_join, "来吧");
        tapHeaderRight(screen);
        settle(screen::isFinishing);
        // A sent invitation finishes with result code 100 and echoes userName back; the invitee
        // gets a Type 102 message carrying the family ID and the typed remark.
        assertEquals(100, shadowOf(screen).getResultCode());
        assertEquals("13900000402", shadowOf(screen).getResultIntent().getStringExtra("userName"));
        Map<String, Object> invitation = backend.area(FamilyArea.class).messagesFor(invited).get(0);
        assertEquals(102, Store.number(invitation, "Type"));
        assertEquals(familyId, Store.number(val(invitation), "FamilyID"));
        assertEquals("来吧", val(invitation).get("Remark"));

        // A phone with no account makes the invitation fail, and the screen finishes with result
        // code 110.
        screen = open(EditReasonActivity.class, new Intent(intent).putExtra("userName", "13900000499"));
        tapHeaderRight(screen);
        settle(screen::isFinishing);
        assertEquals(110, shadowOf(screen).getResultCode());
    }

    @Test
    public void f5TheInvitationHubSharesTheFamilyToWeChatAndQqAndOpensSearchAndContacts() throws Exception {
        account("13900000501", "郑爸");
        int familyId = family("13900000501", "郑家");
        logIn("13900000501");
        InviteMemberActivity screen = open(InviteMemberActivity.class);

        // With the WX app reported as missing, the tap only toasts install_wx; the sent-request
        // count taken here is the baseline for the next tap.
        WXAPIFactory.setInstalled(false);
        int sent = WXAPIFactory.sentRequests.size();
        tap(screen, R.id.rela_invite_member_weixin);
        assertEquals(screen.getString(R.string.install_wx), ShadowToast.getTextOfLatestToast());
        WXAPIFactory.setInstalled(true);
        tap(screen, R.id.rela_invite_member_weixin);
        // Once installed, one tap adds exactly one request: a session-scene message whose
        // description is wx_invite_msg filled with the family ID.
        assertEquals(sent + 1, WXAPIFactory.sentRequests.size());
        SendMessageToWX.Req wx = (SendMessageToWX.Req) WXAPIFactory.sentRequests.get(sent);
        assertEquals(screen.getString(R.string.wx_invite_msg, String.valueOf(familyId)), wx.message.description);
        assertEquals(SendMessageToWX.Req.WXSceneSession, wx.scene);

        tap(screen, R.id.rela_invite_member_qq);
        // The last recorded Tencent bundle is a shareToQQ call with the same summary and a local
        // image file that is not empty.
        android.os.Bundle qq = Tencent.requests.get(Tencent.requests.size() - 1);
        assertEquals("shareToQQ", qq.getString("call"));
        assertEquals("YOUR_QQ_APP_ID", qq.getString("appId"));
        assertEquals(screen.getString(R.string.wx_invite_msg, String.valueOf(familyId)), qq.getString("summary"));
        assertTrue(new File(qq.getString("imageLocalUrl")).length() > 0);

        // Clears started intents left by the share taps, so next() returns only what the search
        // and contacts taps start.
        shadowOf(screen).clearNextStartedActivities();
        tap(screen, R.id.edit_invite_member);
        assertEquals(SearchUserActivity.class.getName(), next(screen).getComponent().getClassName());
        tap(screen, R.id.rela_invite_member_address_list);
        assertEquals(ContactActivity.class.getName(), next(screen).getComponent().getClassName());
    }

    @Test
    public void f6SearchesUsersLeavingOutSelfAndMembersAndInvitesOneWhoAccepts() throws Exception {
        account("13900000601", "冯小明");
        account("13900000602", "冯小红");
        // Three accounts share the keyword; the first creates the family, the second joins it and
        // the third stays outside.
        int outsider = account("13900000603", "冯小刚");
        int familyId = family("13900000601", "冯家");
        join(familyId, "13900000602", "13900000601");
        logIn("13900000601");
        SearchUserActivity screen = open(SearchUserActivity.class);
        PullToRefreshListView list = screen.findViewById(R.id.list_search_user);
        type(screen, R.id.edit_search_user, "13900000602");
        tap(screen, R.id.btn_seach_user);
        // Searching a current member's phone directly shows can_not_agree_request_2.
        toast(R.string.can_not_agree_request_2);

        type(screen, R.id.edit_search_user, "冯小");
        tap(screen, R.id.btn_seach_user);
        // The keyword finds two rows, without the searching user's own account.
        settle(() -> rows(list) == 2);
        View row = row(list.getRefreshableView(), 0);
        // Row order is not fixed, so the outsider's row is found by phone and 1 - outsiderRow is
        // the member's row.
        int outsiderRow = "13900000603".equals(text(row, R.id.txt_user_name)) ? 0 : 1;
        list.getRefreshableView().getAdapter().getView(1 - outsiderRow, null, list).findViewById(R.id.btn_invite_join).performClick();
        // Inviting the member is refused with the same toast; inviting the outsider opens the
        // reason screen.
        toast(R.string.can_not_agree_request_2);
        list.getRefreshableView().getAdapter().getView(outsiderRow, null, list).findViewById(R.id.btn_invite_join).performClick();
        Intent invite = next(screen);
        EditReasonActivity reason = open(EditReasonActivity.class, invite);
        tapHeaderRight(reason);
        settle(reason::isFinishing);
        // Feeding the reason screen's result back shows toast_invite_success and changes that
        // row's button text to has_invite.
        shadowOf(screen).receiveResult(invite, shadowOf(reason).getResultCode(), shadowOf(reason).getResultIntent());
        toast(R.string.toast_invite_success);
        assertEquals(screen.getString(R.string.has_invite), text(row(list.getRefreshableView(), outsiderRow), R.id.btn_invite_join));

        logIn("13900000603");
        Map<String, Object> invitation = backend.area(FamilyArea.class).messagesFor(outsider).get(0);
        // The outsider accepts by calling joinFamily himself, which marks the invitation with Op 1
        // and leaves him with MemberState 3.
        assertTrue(api().joinFamily(familyId, outsider, null, true, null).getState() >= 0);
        assertEquals(1, Store.number(invitation, "Op"));
        assertEquals(3, Store.number(members(familyId).get(outsider), "MemberState"));
    }

    /** The host's contacts: a name and a number a row, sorted by sort_key. */
    public static class Contacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Fills the caller's projection with three values per row (name, number, sort key);
            // MatrixCursor requires the projection to have exactly three columns.
            MatrixCursor cursor = new MatrixCursor(projection);
            // A number with a country prefix and spaces, which the screen shows as 13900000799;
            // the second row has an empty number and does not appear in the list.
            cursor.addRow(new Object[] {"卫阿姨", "+86 139 0000 0799", 1});
            cursor.addRow(new Object[] {"没号码", "", 2});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void f7InvitesAPhoneContactBySms() throws Exception {
        // Registers the provider under the contacts authority, so the screen's contact query
        // reaches it.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        account("13900000701", "卫爸");
        int familyId = family("13900000701", "卫家");
        logIn("13900000701");
        ContactActivity screen = open(ContactActivity.class);
        ListView list = screen.findViewById(R.id.list_contact);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("13900000799", text(row(list, 0), R.id.number));

        // Tapping the contact asks for confirmation; confirming sends the SMS to the stripped
        // number with sms_invite_text filled with the family ID.
        list.performItemClick(null, 0, 0);
        confirm();
        ShadowSmsManager.TextSmsParams sms = shadowOf(android.telephony.SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("13900000799", sms.getDestinationAddress());
        assertEquals(screen.getString(R.string.sms_invite_text, familyId, "http://dwz.cn/Arpea"), sms.getText());
        assertEquals(screen.getString(R.string.has_invite), text(row(list, 0), R.id.sms_invite));
        // Sending the sent PendingIntent with RESULT_OK fires the screen's receiver, which shows
        // sms_sent.
        sms.getSentIntent().send(screen, Activity.RESULT_OK, null);
        toast(R.string.sms_sent);
    }

    @Test
    public void f7TwoInvitesShareOneSentReceiverThatGoesWithTheScreen() throws Exception {
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        account("13900000711", "卫叔");
        family("13900000711", "卫府");
        logIn("13900000711");
        ActivityController<ContactActivity> screen = Robolectric.buildActivity(ContactActivity.class).setup();
        ListView list = screen.get().findViewById(R.id.list_contact);
        // Two confirmed invites before any delivery report; the single report must then give
        // exactly one toast, so the two sends share one receiver.
        list.performItemClick(null, 0, 0);
        confirm();
        list.performItemClick(null, 0, 0);
        confirm();
        int toasts = ShadowToast.shownToastCount();
        shadowOf(android.telephony.SmsManager.getDefault()).getLastSentTextMessageParams().getSentIntent().send(screen.get(), Activity.RESULT_OK, null);
        toast(R.string.sms_sent);
        assertEquals(toasts + 1, ShadowToast.shownToastCount());

        // Destroying the screen must leave no receiver registered for the send_sms_send action.
        screen.destroy();
        assertTrue(shadowOf(CHApplication.getInstance()).getRegisteredReceivers().stream()
                .noneMatch(wrapper -> wrapper.getIntentFilter().hasAction("cn.syvovio.mhome.send_sms_send")));
    }

    @Test
    public void f8TheCreatorChangesPhotoAndAddressThenDismissesTheFamily() throws Exception {
        account("13900000801", "蒋爸");
        account("13900000802", "蒋妈");
        int familyId = family("13900000801", "蒋家");
        join(familyId, "13900000802", "13900000801");
        logIn("13900000801");
        FamilyMsgActivity screen = open(FamilyMsgActivity.class);
        // The creator's view shows the ID, name, the first grade name, the member count "2" plus
        // the people unit, the name edit button and the dismiss label.
        assertEquals(String.valueOf(familyId), text(screen, R.id.txt_family_msg_id));
        assertEquals("蒋家", text(screen, R.id.txt_family_msg_name));
        assertEquals(screen.getResources().getStringArray(R.array.family_grade_name)[0], text(screen, R.id.txt_family_msg_grade));
        assertEquals("2" + screen.getString(R.string.people), text(screen, R.id.txt_family_msg_member_count));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btn_family_msg_name).getVisibility());
        assertEquals(screen.getString(R.string.dismiss_family), text(screen, R.id.btn_my_family_quit));
        Map<String, Object> family = backend.store.families.get(familyId);

        tap(screen, R.id.family_msg_photo);
        pickPhoto(screen);
        // The upload ends only when both the stored family and the cached family have a photo URL,
        // so the test waits for both.
        settle(() -> family.get("PhotoUrl") != null && UserSession.CurrentFamilyCache.getCurrentFamily().getPhotoUrl() != null);
        assertTrue(file(family.get("PhotoUrl")).length > 0);
        tap(screen, R.id.family_msg_photo);
        // The third popup line removes the photo; the key disappears from the store and the
        // cache's URL goes back to null.
        shadowOf(CHApplication.getInstance()).getLatestPopupWindow().getContentView().findViewById(R.id.txt_popup_alt_line3).performClick();
        settle(() -> !family.containsKey("PhotoUrl") && UserSession.CurrentFamilyCache.getCurrentFamily().getPhotoUrl() == null);

        tap(screen, R.id.family_msg_name);
        Intent name = next(screen);
        // Renaming goes through applyType 13; the answer uses result code 11 with "modifiedText",
        // which the screen shows at once.
        assertEquals(13, name.getIntExtra("applyType", 0));
        shadowOf(screen).receiveResult(name, 11, new Intent().putExtra("modifiedText", "蒋府"));
        assertEquals("蒋府", text(screen, R.id.txt_family_msg_name));

        tap(screen, R.id.family_msg_address);
        Intent picker = next(screen);
        assertEquals("com.syvovio.activity.where.route.FamilyPoiSearchActivity", picker.getComponent().getClassName());
        Location address = new Location();
        address.setAddr("北京市东城区王府井");
        address.setLat(39.91);
        address.setLng(116.41);
        // The picker answers with a Location; the screen saves it, so the store's HouseAddr map
        // gets the same Addr.
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("location", address));
        settle(() -> "北京市东城区王府井".equals(text(screen, R.id.txt_family_msg_address)));
        assertEquals("北京市东城区王府井", ((Map<String, Object>) family.get("HouseAddr")).get("Addr"));

        tap(screen, R.id.btn_my_family_quit);
        confirm();
        settle(screen::isFinishing);
        // Dismissing sets Status 1, drops the whole member map and clears the current family from
        // the cache.
        assertEquals(1, Store.number(family, "Status"));
        assertNull(members(familyId));
        assertNull(UserSession.CurrentFamilyCache.getCurrentFamily());
    }

    @Test
    public void f8AMemberSeesNoEditsAndQuits() throws Exception {
        account("13900000811", "沈爸");
        int member = account("13900000812", "沈叔");
        int familyId = family("13900000811", "沈家");
        join(familyId, "13900000812", "13900000811");
        logIn("13900000812");
        FamilyMsgActivity screen = open(FamilyMsgActivity.class);
        // A plain member sees no name edit button and a quit label, and tapping the name starts no
        // activity.
        assertEquals(View.GONE, screen.findViewById(R.id.btn_family_msg_name).getVisibility());
        assertEquals(screen.getString(R.string.quit_family), text(screen, R.id.btn_my_family_quit));
        tap(screen, R.id.family_msg_name);
        assertNull(next(screen));

        tap(screen, R.id.btn_my_family_quit);
        confirm();
        settle(screen::isFinishing);
        // Quitting removes only this member; the family keeps Status 0 and the member's cache no
        // longer holds it.
        assertFalse(members(familyId).containsKey(member));
        assertEquals(0, Store.number(backend.store.families.get(familyId), "Status"));
        assertNull(UserSession.CurrentFamilyCache.getCurrentFamily());
    }

    @Test
    public void f9EditsTheFamilyNameWithinItsLimitAndAMemberRemark() throws Exception {
        account("13900000901", "韩爸");
        int member = account("13900000902", "韩妈");
        int familyId = family("13900000901", "韩家");
        join(familyId, "13900000902", "13900000901");
        logIn("13900000901");
        // applyType 13 edits the family name; the box starts with the current name.
        Intent intent = new Intent(CHApplication.getInstance(), ModifyMsgActivity.class).putExtra("applyType", 13);
        ModifyMsgActivity screen = open(ModifyMsgActivity.class, intent);
        assertEquals("韩家", text(screen, R.id.edit_modify_msg));
        type(screen, R.id.edit_modify_msg, "");
        tap(screen, R.id.btn_modify_msg_finish);
        // An empty name gives err_cf_name_null, and a name with an ampersand gives
        // there_is_special_char.
        toast(R.string.err_cf_name_null);
        type(screen, R.id.edit_modify_msg, "韩&家");
        tap(screen, R.id.btn_modify_msg_finish);
        toast(R.string.there_is_special_char);
        type(screen, R.id.edit_modify_msg, "韩家大院子里的人");
        // The field keeps only the first six of the eight typed characters; the cut text is what
        // is returned with code 11, saved to the store and put into the cache.
        assertEquals("韩家大院子里", text(screen, R.id.edit_modify_msg));
        tap(screen, R.id.btn_modify_msg_finish);
        settle(screen::isFinishing);
        assertEquals(11, shadowOf(screen).getResultCode());
        assertEquals("韩家大院子里", shadowOf(screen).getResultIntent().getStringExtra("modifiedText"));
        assertEquals("韩家大院子里", backend.store.families.get(familyId).get("Name"));
        assertEquals("韩家大院子里", UserSession.CurrentFamilyCache.getCurrentFamily().getName());

        FamilyMemberInfo info = UserSession.CurrentFamilyCache.getMemberInfo(familyId, member);
        // applyType 14 with a memberInfo edits that member's remark, which the store keeps as
        // MemberName.
        screen = open(ModifyMsgActivity.class, new Intent(intent).putExtra("applyType", 14).putExtra("memberInfo", info));
        type(screen, R.id.edit_modify_msg, "老婆");
        tap(screen, R.id.btn_modify_msg_finish);
        settle(screen::isFinishing);
        assertEquals("老婆", members(familyId).get(member).get("MemberName"));
        // the new remark is also kept in the local table
        assertEquals("老婆", screen.getDbManager().query(FamilyMemberInfo.class, true, "UUID='" + info.getUUID() + "'",
                null, null, null, null).get(0).getMemberName());
    }

    @Test
    public void f10TheCreatorSeesAMemberCardWithLocationChangesTheRemarkAndRemovesHim() throws Exception {
        account("13900001001", "杨爸");
        int member = account("13900001002", "杨叔");
        int familyId = family("13900001001", "杨家");
        join(familyId, "13900001002", "13900001001");
        // Seeds the member's last known location, which the card loads on its own after it opens.
        backend.area(LocationArea.class).lastLocations.put(member, new java.util.HashMap<String, Object>(
                java.util.Collections.singletonMap("Addr", "上海市静安寺")));
        logIn("13900001001");
        FamilyMemberInfo info = UserSession.CurrentFamilyCache.getMemberInfo(familyId, member);
        Intent intent = new Intent(CHApplication.getInstance(), MemberDetailActivity.class).putExtra("memberInfo", info);
        MemberDetailActivity screen = open(MemberDetailActivity.class, intent);
        assertEquals("杨叔", text(screen, R.id.txt_user_name));
        assertEquals("13900001002", text(screen, R.id.txt_user_id));
        // The location arrives after the screen opens, so the test waits for it; the creator sees
        // the remove button.
        settle(() -> "上海市静安寺".equals(text(screen, R.id.txt_user_location)));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btn_remove_member).getVisibility());

        tap(screen, R.id.btn_modify_remark);
        Intent remark = next(screen);
        assertEquals(14, remark.getIntExtra("applyType", 0));
        ModifyMsgActivity modify = open(ModifyMsgActivity.class, remark);
        type(modify, R.id.edit_modify_msg, "二弟");
        tap(modify, R.id.btn_modify_msg_finish);
        settle(modify::isFinishing);
        shadowOf(screen).receiveResult(remark, shadowOf(modify).getResultCode(), shadowOf(modify).getResultIntent());
        // After a remark is set, the name line reads as the remark followed by the nickname in
        // parentheses, and the cache holds the remark.
        assertEquals("二弟(杨叔)", text(screen, R.id.txt_user_name));
        assertEquals("二弟", UserSession.CurrentFamilyCache.getMemberInfo(familyId, member).getMemberName());

        tap(screen, R.id.btn_remove_member);
        confirm();
        // Removing finishes the card, shows remove_member_success, and deletes the member from
        // both the store and the cache.
        settle(screen::isFinishing);
        toast(R.string.remove_member_success);
        assertFalse(members(familyId).containsKey(member));
        assertNull(UserSession.CurrentFamilyCache.getMemberInfo(familyId, member));
    }

    @Test
    public void f10AMemberMayChangeTheRemarkButNotRemove() throws Exception {
        int creator = account("13900001011", "严爸");
        account("13900001012", "严叔");
        int familyId = family("13900001011", "严家");
        join(familyId, "13900001012", "13900001011");
        logIn("13900001012");
        // Logged in as the member, the test opens the creator's card, where only the remark button
        // shows.
        Intent intent = new Intent(CHApplication.getInstance(), MemberDetailActivity.class)
                .putExtra("memberInfo", UserSession.CurrentFamilyCache.getMemberInfo(familyId, creator));
        MemberDetailActivity screen = open(MemberDetailActivity.class, intent);
        assertEquals(View.GONE, screen.findViewById(R.id.btn_remove_member).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btn_modify_remark).getVisibility());
    }

    @Test
    public void f11TheGradeTableListsTenGradesUnderAHeader() {
        FamilyGradeActivity screen = open(FamilyGradeActivity.class);
        ListView list = screen.findViewById(R.id.list_family_grade);
        // Eleven rows: a header row followed by ten grades.
        assertEquals(11, list.getAdapter().getCount());
        // Because of the header, row 3 holds grade 3, whose name is element 2 of
        // family_grade_name, and its standard range.
        View third = row(list, 3);
        assertEquals("3", text(third, R.id.txt_grade));
        assertEquals(screen.getResources().getStringArray(R.array.family_grade_name)[2], text(third, R.id.txt_name));
        assertEquals("1400-3200", text(third, R.id.txt_stadard));
    }

    /**
     * Reads the nickname view of a member row built by row(), for the member list test.
     */
    private static String nickName(View row) {
        return ((TextView) row.findViewById(R.id.txt_member_nickname)).getText().toString();
    }
}
