/*
 * Exercises the life-circle screens, where a circle is a family saved with type 1, against a
 * BackendServer shared by the whole class. Each test makes its own accounts through
 * BackgroundJobsTest.account and builds circles with circle(), which switches logins to send and
 * accept join requests. It then opens screens by Intent or by tapping through MainActivity. Checks
 * cover which activity started next and with what extras, what the views show, and what changed in
 * backend.store and in UserSession.CurrentFamilyCache. Before each test the process is reset to
 * logged out and all chat sessions are logged out, while backend data builds up across tests.
 * Web-based pages are checked through the last URL each WebView loaded.
 */
package com.syvovio.activity.liferange;

import static com.syvovio.activity.family.FamilyJobsTest.api;
import static com.syvovio.activity.family.FamilyJobsTest.logIn;
import static com.syvovio.activity.login.LoginJobsTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ViewFlipper;

import cn.syvovio.chcare.core.webapi.bean.AppSetting;
import cn.syvovio.chcare.core.webapi.bean.BBSCategoryView;
import cn.syvovio.chcare.core.webapi.bean.BBSView;
import cn.syvovio.chcare.core.webapi.bean.Family;
import cn.syvovio.chcare.core.webapi.bean.FamilyMemberInfo;
import cn.syvovio.chcare.core.webapi.bean.OfflineMessageBean;
import cn.syvovio.chcare.core.webapi.bean.OfflineMessageContent;
import cn.syvovio.chcare.message.MessageType;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.syvovio.CHApplication;
import com.syvovio.activity.MainActivity;
import com.syvovio.activity.MainActivityJobsTest;
import com.syvovio.activity.chat.ChatActivity;
import com.syvovio.activity.family.FamilyJobsTest;
import com.syvovio.activity.family.InviteMemberActivity;
import com.syvovio.activity.login.LoginJobsTest;
import com.syvovio.activity.widget.ActivityHeaderLayout;
import com.syvovio.activity.widget.activity.TextInputActivity;
import com.syvovio.activity.widget.other.pull2refresh.PullToRefreshListView;
import com.syvovio.backend.BackendServer;
import com.syvovio.backend.Store;
import com.syvovio.backend.area.FamilyArea;
import com.syvovio.backend.area.ThreadArea;
import com.syvovio.chat.ChatSessionManager;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The life-circle jobs against the backend stand-in: a circle's home and its four tabs, creating a
 * circle, a member's card (remove, relation, message, posts), relations, search, the info tab's
 * settings, my collection, publishing to a circle, a post's collect toggle, and the popups.
 */
@RunWith(RobolectricTestRunner.class)
public class CircleJobsTest {
    /**
     * Started once in startBackend and stopped in stopBackend; every test reads and changes the
     * same store.
     */
    private static BackendServer backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = BackendServer.start();
        // All requests from the screens and helpers go to this server's base URL.
        AppConfig.getInstance().setServerUrl(backend.getBaseUrl());
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    @Before
    public void loggedOut() throws Exception {
        // Runs before each test, so every test starts logged out no matter how the previous one
        // ended.
        LoginJobsTest.loggedOutProcess();
        // Chat sessions are logged out separately from the login reset.
        ChatSessionManager.logoutAll();
    }


    private static int id(String phone) {
        // Reads the "ID" field of the stored user record for this login name.
        return Store.number(backend.store.userByName(phone), "ID");
    }



    /** A circle (family of type 1) that the creator makes, with the others let in. */
    private static int circle(String creator, String name, String... others) throws Exception {
        logIn(creator);
        Family family = new Family();
        family.setName(name);
        family.setSign(name + "的介绍");
        // Type 1 is what marks this family as a circle, as c6 and the invite extras check.
        family.setType(1);
        int circle = ((Family) api().saveFamily(family).getData()).getID();
        for (String phone : others) {
            logIn(phone);
            // Each other member asks to join while logged in as themselves; the creator then logs
            // back in and accepts with joinFamily, passing true.
            api().join(circle, null, "");
            logIn(creator);
            api().joinFamily(circle, id(phone), null, true, null);
        }
        // The creator is logged in again at this point, whether or not anyone else joined.
        return circle;
    }

    private static Map<String, Object> member(int circle, String phone) {
        // The server keeps members per circle ID, then per user ID.
        Map<Integer, Map<String, Object>> members = backend.store.members.get(circle);
        // Returns null when the circle has no member table or the user is not in it; tests use
        // that null to assert a removal.
        return members == null ? null : members.get(id(phone));
    }

    private static FamilyMemberInfo cached(int circle, String phone) {
        // The client-side copy of a membership, which must match the server after adds and
        // removals.
        return UserSession.CurrentFamilyCache.getMemberInfo(circle, id(phone));
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup() runs the full lifecycle through resume before the screen is returned.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static Intent next(Activity from) {
        // Idling first records start requests that are posted to the main looper rather than made
        // directly.
        shadowOf(Looper.getMainLooper()).idle();
        // Returns null when nothing was started.
        return shadowOf(from).getNextStartedActivity();
    }

    private static void tap(View view) {
        view.performClick();
        // Unlike the diary tests, this does not advance the clock, so only runnables that are
        // already due will run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ActivityHeaderLayout header(View parent) {
        return parent.findViewById(R.id.title_layt);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static void confirm() {
        // Presses the positive button of the most recent dialog.
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive));
    }

    private static void toast(int resId) throws InterruptedException {
        // Waits until the latest toast's text equals the given string resource.
        settle(() -> CHApplication.getInstance().getString(resId).equals(ShadowToast.getTextOfLatestToast()));
    }

    private static String lastUrl(WebView webView) {
        // Pages load from app assets, so tests check the loaded URL instead of page content.
        return shadowOf(webView).getLastLoadedUrl();
    }

    /** The circle's home as the life grid opens it. */
    private static LifeRangeActivity home(int circle) {
        // Opens the circle's home with the same "range_id" extra that c1 sees the life grid send.
        return open(LifeRangeActivity.class, new Intent(CHApplication.getInstance(), LifeRangeActivity.class).putExtra("range_id", circle));
    }

    /** Answers a text input the screen asked for. */
    private static void answerText(Activity screen, String content) {
        Intent input = next(screen);
        // Fails unless the screen really asked for a text input.
        assertEquals(TextInputActivity.class.getName(), input.getComponent().getClassName());
        // Delivers the typed text under "content", as if the user confirmed the input screen.
        shadowOf(screen).receiveResult(input, Activity.RESULT_OK, new Intent().putExtra("content", content));
    }

    @Test
    public void c1HomeOpensFromTheLifeGridWithItsFourTabs() throws Exception {
        String host = BackgroundJobsTest.account(backend, "周圈主");
        String friend = BackgroundJobsTest.account(backend, "周朋友");
        int circle = circle(host, "跑步圈", friend);
        // Starts from a fresh process and logs in through the launcher, so MainActivity loads the
        // circles itself.
        LoginJobsTest.freshProcess();
        MainActivity main = MainActivityJobsTest.logIn(LoginJobsTest.launch(), host);
        // Reflection reaches the private view that holds the life grid; item 0 is the only circle
        // the host is in.
        Field field = MainActivity.class.getDeclaredField("mFamilyManager");
        field.setAccessible(true);
        GridView grid = ((View) field.get(main)).findViewById(R.id.life_circle_gridview);
        grid.performItemClick(null, 0, 0);
        // The circle home is started for a result; its result is checked at the end of the test.
        Intent opened = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(LifeRangeActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(circle, opened.getIntExtra("range_id", 0));

        LifeRangeActivity screen = open(LifeRangeActivity.class, opened);
        ViewFlipper flipper = screen.findViewById(R.id.view_flipper);
        View feed = screen.findViewById(R.id.cur_liferange_view);
        // The feed is the flipper's first view and is shown first.
        assertEquals(feed, flipper.getCurrentView());
        assertEquals("跑步圈", header(feed).getmTitleView().getText().toString());
        // The feed page is the asset thread.html with the circle's ID as FID.
        assertEquals("file:///android_asset/Community/html/thread.html?FID=" + circle, lastUrl(feed.findViewById(R.id.wb)));

        tap(screen.findViewById(R.id.bm_btn_chat));
        // Each bottom button flips to its own child: chat to 1, members to 2, info to 3.
        assertEquals(1, flipper.getDisplayedChild());
        assertTrue(screen.findViewById(R.id.bm_btn_chat).isSelected());
        View chat = screen.getSupportFragmentManager().findFragmentById(R.id.cur_range_chat).getView();
        assertTrue(chat.isShown());

        tap(screen.findViewById(R.id.bm_btn_member));
        assertEquals(2, flipper.getDisplayedChild());
        ListView members = screen.findViewById(R.id.member_list);
        // Two members: the host and the friend who joined.
        assertEquals(2, members.getAdapter().getCount());

        tap(screen.findViewById(R.id.bm_btn_range_info));
        assertEquals(3, flipper.getDisplayedChild());
        // The info tab shows the sign set by circle(), the name plus "的介绍".
        assertEquals("跑步圈的介绍", text(screen.findViewById(R.id.cur_range_info), R.id.range_desc_msg));

        screen.onBackPressed();
        Intent result = shadowOf(screen).getResultIntent();
        // Going back returns the circle's ID and "clear" set to true.
        assertEquals(circle, result.getIntExtra("range_id", 0));
        assertTrue(result.getBooleanExtra("clear", false));
    }

    @Test
    public void c2FeedPublishesToItsCircleAndHandsTheNewPostToThePage() throws Exception {
        String host = BackgroundJobsTest.account(backend, "吴圈主");
        int circle = circle(host, "书友圈");
        logIn(host);
        LifeRangeActivity screen = home(circle);
        View feed = screen.findViewById(R.id.cur_liferange_view);
        // The feed header's right button starts PublishNoteActivity for a result.
        tap(header(feed).getmBtnRt());
        Intent publish = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(PublishNoteActivity.class.getName(), publish.getComponent().getClassName());

        PublishNoteActivity note = open(PublishNoteActivity.class, publish);
        // The publish screen shows the circle's name as the chosen class; trim drops padding
        // around it.
        assertEquals("书友圈", text(note.getWindow().getDecorView(), R.id.class_btn).trim());
        tap(header(note.getWindow().getDecorView()).getmBtnRt());
        // Publishing an empty note shows only the add_note_content toast.
        toast(R.string.add_note_content);

        // Delivers a publish result whose "bbs" extra holds the new post as JSON.
        shadowOf(screen).receiveResult(publish, Activity.RESULT_OK, new Intent().putExtra("bbs", "{\"ID\":7}"));
        // The feed passes the JSON into the page's refreshAfterPut event, quoted with a space on
        // each side.
        assertEquals("javascript:app.eventHandler('refreshAfterPut', ' {\"ID\":7} ' )", lastUrl(feed.findViewById(R.id.wb)));
        // The feed stays the visible tab after the refresh.
        assertEquals(feed, ((ViewFlipper) screen.findViewById(R.id.view_flipper)).getCurrentView());
    }

    @Test
    public void c3MemberTabOpensCardsSearchAndTheCreatorsInvite() throws Exception {
        String host = BackgroundJobsTest.account(backend, "郑圈主");
        String friend = BackgroundJobsTest.account(backend, "郑朋友");
        int circle = circle(host, "钓鱼圈", friend);
        logIn(friend);
        LifeRangeActivity screen = home(circle);
        tap(screen.findViewById(R.id.bm_btn_member));
        View tab = screen.findViewById(R.id.cur_range_member);
        // A member who is not the creator gets no invite button.
        assertEquals(View.GONE, header(tab).getmBtnRt().getVisibility());
        // The member count is shown with the member_list string formatted with 2.
        assertEquals(screen.getString(R.string.member_list, 2), text(tab, R.id.desc_txt));
        ListView list = tab.findViewById(R.id.member_list);
        // Row order is not fixed, so the host's row is found by name; with two rows, the other one
        // is 1 - hostRow.
        int hostRow = "郑圈主".equals(text(list.getAdapter().getView(0, null, list), R.id.member_name)) ? 0 : 1;
        assertEquals(View.VISIBLE, list.getAdapter().getView(hostRow, null, list).findViewById(R.id.range_host_img).getVisibility());
        // Only the host's row shows the host badge.
        assertEquals(View.GONE, list.getAdapter().getView(1 - hostRow, null, list).findViewById(R.id.range_host_img).getVisibility());

        // A member row opens that member's card with their info as the "member_info" extra.
        list.performItemClick(null, hostRow, 0);
        Intent card = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(LifeRangeMemberDetailActivity.class.getName(), card.getComponent().getClassName());
        assertEquals(id(host), ((FamilyMemberInfo) card.getSerializableExtra("member_info")).getUserId());
        tap(tab.findViewById(R.id.search_layout));
        Intent search = next(screen);
        assertEquals(LifeSearchMemberActivity.class.getName(), search.getComponent().getClassName());
        // Search gets the circle's ID under "family_id".
        assertEquals(circle, search.getIntExtra("family_id", 0));

        logIn(host);
        screen = home(circle);
        tap(screen.findViewById(R.id.bm_btn_member));
        ActivityHeaderLayout hostHeader = header(screen.findViewById(R.id.cur_range_member));
        // For the creator the member tab's right button is shown.
        assertEquals(View.VISIBLE, hostHeader.getmBtnRt().getVisibility());
        tap(hostHeader.getmBtnRt());
        Intent invite = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(InviteMemberActivity.class.getName(), invite.getComponent().getClassName());
        // The invite screen is told it is inviting into a circle (type 1) and which one.
        assertEquals(1, invite.getIntExtra("family_type", 0));
        assertEquals(circle, invite.getIntExtra("family_id", 0));
    }

    @Test
    public void c4InfoTabRenamesSignsSetsCardNamePhotoAndSwitches() throws Exception {
        String host = BackgroundJobsTest.account(backend, "王圈主");
        int circle = circle(host, "摄影圈");
        logIn(host);
        LifeRangeActivity screen = home(circle);
        tap(screen.findViewById(R.id.bm_btn_range_info));
        View info = screen.findViewById(R.id.cur_range_info);

        tap(info.findViewById(R.id.range_name_txt));
        // Each info row opens a text input; answerText feeds the value, and the settles wait for
        // both the server field and the label to change.
        answerText(screen, "风光摄影圈");
        settle(() -> "风光摄影圈".equals(backend.store.families.get(circle).get("Name")));
        settle(() -> "风光摄影圈".equals(text(info, R.id.range_name_txt)));
        tap(info.findViewById(R.id.range_desc_layout));
        answerText(screen, "周末一起拍");
        settle(() -> "周末一起拍".equals(backend.store.families.get(circle).get("Sign")));
        tap(info.findViewById(R.id.my_range_cardname_layout));
        answerText(screen, "老王");
        // The card name is stored on the host's membership as MemberName, not on the circle.
        settle(() -> "老王".equals(member(circle, host).get("MemberName")));
        settle(() -> "老王".equals(text(info, R.id.my_range_name)));

        tap(info.findViewById(R.id.range_head_img));
        // Picking a photo uploads it; the cached circle's PhotoUrl must then match the server's.
        FamilyJobsTest.pickPhoto(screen);
        settle(() -> UserSession.CurrentFamilyCache.getFamilyById(circle).getPhotoUrl() != null);
        assertEquals(UserSession.CurrentFamilyCache.getFamilyById(circle).getPhotoUrl(), backend.store.families.get(circle).get("PhotoUrl"));

        tap(info.findViewById(R.id.chat_prompt_checkbox));
        // Setting keys join circle ID, user ID and the setting's name with '|'. For example,
        // circle 5 and user 12 give "5|12|" followed by the appset_lf_chat string.
        String key = circle + "|" + id(host) + "|" + screen.getString(R.string.appset_lf_chat);
        assertTrue(UserSession.CurrentFamilyCache.getAppConfig().getAppSettings(key).getBooleanValue());
        // The setting must be in the in-memory cache and also saved in the database under that
        // UUID.
        List<AppSetting> saved = screen.getDbManager().query(AppSetting.class, true, "UUID='" + key + "'", null, null, null, null);
        assertTrue(saved.get(0).getBooleanValue());
        // Only the tapped switch changes; the other one stays unchecked.
        assertFalse(((CheckBox) info.findViewById(R.id.checkbox_dynamic)).isChecked());

        screen.finish();
        // Finishing after these edits returns data_update 1.
        assertEquals(1, shadowOf(screen).getResultIntent().getIntExtra("data_update", 0));
    }

    @Test
    public void c5MemberQuitsAndTheCreatorsQuitDissolves() throws Exception {
        String host = BackgroundJobsTest.account(backend, "冯圈主");
        String friend = BackgroundJobsTest.account(backend, "冯朋友");
        int circle = circle(host, "登山圈", friend);
        logIn(friend);
        LifeRangeActivity screen = home(circle);
        tap(screen.findViewById(R.id.bm_btn_range_info));
        tap(screen.findViewById(R.id.quit_range_btn));
        // A member who is not the creator gets the plain quit prompt.
        assertEquals(screen.getString(R.string.quit_prompt_msg), text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.dialog_message));
        confirm();
        settle(screen::isFinishing);
        // After quitting, the membership is gone from the server and the circle from the client
        // cache.
        assertEquals(null, member(circle, friend));
        assertEquals(null, UserSession.CurrentFamilyCache.getFamilyById(circle));
        // A member's quit returns data_update 3.
        assertEquals(3, shadowOf(screen).getResultIntent().getIntExtra("data_update", 0));

        logIn(host);
        screen = home(circle);
        tap(screen.findViewById(R.id.bm_btn_range_info));
        tap(screen.findViewById(R.id.quit_range_btn));
        // The creator gets a different prompt.
        assertEquals(screen.getString(R.string.range_host_quit_prompt_msg), text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.dialog_message));
        confirm();
        settle(screen::isFinishing);
        // The creator's quit is recorded on the circle itself: its Status becomes 1 rather than a
        // membership being removed.
        assertEquals(1, Store.number(backend.store.families.get(circle), "Status"));
    }

    @Test
    public void c6CreateRefusesAMissingPhotoAndLimitsThenCreatesAndOffersInvite() throws Exception {
        String host = BackgroundJobsTest.account(backend, "陈圈主");
        logIn(host);
        LifeCreateRangeActivity screen = open(LifeCreateRangeActivity.class, new Intent(CHApplication.getInstance(), LifeCreateRangeActivity.class));
        EditText name = screen.findViewById(R.id.name_txt);
        // The field keeps only the first ten characters of this twelve-character input.
        name.setText("一二三四五六七八九十十一");
        assertEquals("一二三四五六七八九十", name.getText().toString());
        EditText desc = screen.findViewById(R.id.range_desc_edt);
        // 120 NUL characters replaced by 'a' make a 120-character string, which the field cuts to
        // 100.
        desc.setText(new String(new char[120]).replace('\0', 'a'));
        assertEquals(100, desc.getText().length());
        // The family count before saving shows that the refused attempt adds nothing.
        int families = backend.store.families.size();
        tap(header(screen.getWindow().getDecorView()).getmBtnRt());
        // Saving with a name but no photo is refused with a toast.
        toast(R.string.set_range_name_photo_prompt);
        assertEquals(families, backend.store.families.size());

        name.setText("羽毛球圈");
        tap(screen.findViewById(R.id.photo_layout));
        FamilyJobsTest.pickPhoto(screen);
        tap(header(screen.getWindow().getDecorView()).getmBtnRt());
        // The offer dialog appears once the circle is created, so this waits for it and its
        // positive button.
        settle(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive) != null);
        // The new circle is found by name among all families, since the test does not get its ID
        // back directly.
        Map<String, Object> created = null;
        for (Map<String, Object> family : backend.store.families.values())
            if ("羽毛球圈".equals(family.get("Name")))
                created = family;
        assertEquals(1, Store.number(created, "Type"));
        assertTrue(created.get("PhotoUrl") != null);
        int circle = Store.number(created, "ID");
        // The creator alone is cached as the new circle's only member.
        assertEquals(1, UserSession.CurrentFamilyCache.getFamilyMembers(String.valueOf(circle)).size());

        // Accepting the offer opens the invite screen for the new circle, with type 1 and its ID.
        confirm();
        Intent invite = next(screen);
        assertEquals(InviteMemberActivity.class.getName(), invite.getComponent().getClassName());
        assertEquals(1, invite.getIntExtra("family_type", 0));
        assertEquals(circle, invite.getIntExtra("family_id", 0));
        // The create screen's result reports success under "create_sucess".
        assertTrue(shadowOf(screen).getResultIntent().getBooleanExtra("create_sucess", false));
    }

    @Test
    public void c17DoneTappedTwiceCreatesOneCircle() throws Exception {
        String host = BackgroundJobsTest.account(backend, "韩圈主");
        logIn(host);
        LifeCreateRangeActivity screen = open(LifeCreateRangeActivity.class, new Intent(CHApplication.getInstance(), LifeCreateRangeActivity.class));
        ((EditText) screen.findViewById(R.id.name_txt)).setText("钓鱼圈");
        tap(screen.findViewById(R.id.photo_layout));
        FamilyJobsTest.pickPhoto(screen);
        View done = header(screen.getWindow().getDecorView()).getmBtnRt();
        // Two clicks with no looper idle in between, so the second arrives before the first
        // request has an answer.
        done.performClick();
        done.performClick();
        settle(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive) != null);
        int named = 0;
        for (Map<String, Object> family : backend.store.families.values())
            if ("钓鱼圈".equals(family.get("Name")))
                named++;
        // Exactly one circle with this name shows the second click did not create another.
        assertEquals(1, named);
    }

    @Test
    public void c7CreatorRemovesAMemberFromHisCard() throws Exception {
        String host = BackgroundJobsTest.account(backend, "孙圈主");
        String friend = BackgroundJobsTest.account(backend, "孙朋友");
        int circle = circle(host, "骑行圈", friend);
        logIn(host);
        LifeRangeMemberDetailActivity card = open(LifeRangeMemberDetailActivity.class, new Intent(CHApplication.getInstance(), LifeRangeMemberDetailActivity.class)
                .putExtra("member_info", cached(circle, friend)).putExtra("range_id", circle));
        // The card shows the member's card name, which here is the friend's nickname.
        assertEquals("孙朋友", text(card.getWindow().getDecorView(), R.id.txt_range_cardname));
        ActivityHeaderLayout header = header(card.getWindow().getDecorView());
        // On another member's card the creator's right button is labelled remove_group.
        assertEquals(card.getString(R.string.remove_group), header.getmBtnRt().getText().toString());
        tap(header.getmBtnRt());
        confirm();
        settle(card::isFinishing);
        assertEquals(null, member(circle, friend));
        // Removal clears both the server membership and the cached member.
        assertEquals(null, cached(circle, friend));
        // A removal returns change_flag 2.
        assertEquals(2, shadowOf(card).getResultIntent().getIntExtra("change_flag", 0));

        card = open(LifeRangeMemberDetailActivity.class, new Intent(CHApplication.getInstance(), LifeRangeMemberDetailActivity.class)
                .putExtra("member_info", cached(circle, host)).putExtra("range_id", circle));
        // On his own card the creator gets no remove button and no relation row.
        assertEquals(View.GONE, header(card.getWindow().getDecorView()).getmBtnRt().getVisibility());
        assertEquals(View.GONE, card.findViewById(R.id.relationship_layout).getVisibility());
    }

    @Test
    public void c8CardEditsTheRelationSendsAMessageAndShowsPosts() throws Exception {
        String host = BackgroundJobsTest.account(backend, "李圈主");
        String friend = BackgroundJobsTest.account(backend, "李朋友");
        int circle = circle(host, "茶友圈", friend);
        logIn(host);
        boolean[] chat = {false};
        // Logs the host into chat and waits for the callback, so the card's send-message step runs
        // with a chat session.
        ChatSessionManager.getInstance().login(UserSession.CurrentFamilyCache.getCurrentUser(), () -> chat[0] = true);
        settle(() -> chat[0]);
        Intent cardIntent = new Intent(CHApplication.getInstance(), LifeRangeMemberDetailActivity.class)
                .putExtra("member_info", cached(circle, friend)).putExtra("range_id", circle);
        LifeRangeMemberDetailActivity card = open(LifeRangeMemberDetailActivity.class, cardIntent);

        tap(card.findViewById(R.id.relationship_layout));
        Intent edit = shadowOf(card).getNextStartedActivityForResult().intent;
        // The relation screen is opened in edit mode via "mod_relation".
        assertTrue(edit.getBooleanExtra("mod_relation", false));
        MemberRelationActivity relation = open(MemberRelationActivity.class, edit);
        // Done stays disabled until a relation is chosen.
        assertFalse(header(relation.getWindow().getDecorView()).getmBtnRt().isEnabled());
        GridView grid = relation.findViewById(R.id.relation_gridview);
        ((CheckBox) grid.getAdapter().getView(0, null, grid).findViewById(R.id.relation_btn)).setChecked(true);
        tap(header(relation.getWindow().getDecorView()).getmBtnRt());
        settle(relation::isFinishing);
        // Relation 0 in the grid is stored on the server as "朋友".
        assertEquals("朋友", member(circle, friend).get("Relation"));
        // Hands the relation screen's own result back to the card, which then shows "圈主的朋友".
        shadowOf(card).receiveResult(edit, shadowOf(relation).getResultCode(), shadowOf(relation).getResultIntent());
        assertEquals("圈主的朋友", text(card.getWindow().getDecorView(), R.id.txt_relationship));

        tap(card.findViewById(R.id.btn_send_message));
        Intent message = next(card);
        assertEquals(ChatActivity.class.getName(), message.getComponent().getClassName());
        // The chat is opened with the member's ID prefixed by "u_".
        assertEquals("u_" + id(friend), message.getStringExtra("userId"));
        tap(card.findViewById(R.id.btn_post_history));
        Intent posts = next(card);
        assertEquals(LifeRangeListActivity.class.getName(), posts.getComponent().getClassName());
        // The post history URL carries the circle, the member's ID and PAGETYPE=1.
        assertEquals("/Community/html/userThread.html?FID=" + circle + "&UID=" + id(friend) + "&PAGETYPE=1", posts.getStringExtra("url"));
        card.onBackPressed();
        // Going back after the relation edit returns change_flag 1.
        assertEquals(1, shadowOf(card).getResultIntent().getIntExtra("change_flag", 0));
    }

    @Test
    public void c9RelationScreenInvitesIntoTheCircleAndTheInvitedAccepts() throws Exception {
        String host = BackgroundJobsTest.account(backend, "赵圈主");
        String guest = BackgroundJobsTest.account(backend, "赵客人");
        int circle = circle(host, "美食圈");
        logIn(host);
        // Opened for a user who is not yet in the circle, identified by "userName" rather than by
        // member info.
        MemberRelationActivity relation = open(MemberRelationActivity.class, new Intent(CHApplication.getInstance(), MemberRelationActivity.class)
                .putExtra("family_id", circle).putExtra("userName", guest));
        ((EditText) relation.findViewById(R.id.other_relationship_et)).setText("饭友");
        tap(header(relation.getWindow().getDecorView()).getmBtnRt());
        settle(relation::isFinishing);
        // Done returns result code 1201 with the invited user's name.
        assertEquals(1201, shadowOf(relation).getResultCode());
        assertEquals(guest, shadowOf(relation).getResultIntent().getStringExtra("userName"));
        // The invite creates a membership with MemberState 2 and the typed relation.
        assertEquals(2, Store.number(member(circle, guest), "MemberState"));
        assertEquals("饭友", member(circle, guest).get("Relation"));

        logIn(guest);
        // The guest's first message has Type 102.
        assertEquals(102, Store.number(backend.area(FamilyArea.class).messagesFor(id(guest)).get(0), "Type"));
        assertTrue(api().joinFamily(circle, id(guest), null, true, null).getState() >= 0);
        // Accepting through joinFamily moves the membership from state 2 to 3.
        assertEquals(3, Store.number(member(circle, guest), "MemberState"));
    }

    @Test
    public void c10SearchFindsMembersByNameAndOpensTheirCard() throws Exception {
        String host = BackgroundJobsTest.account(backend, "钱圈主");
        String friend = BackgroundJobsTest.account(backend, "钱多多");
        int circle = circle(host, "理财圈", friend);
        logIn(host);
        LifeSearchMemberActivity search = open(LifeSearchMemberActivity.class, new Intent(CHApplication.getInstance(), LifeSearchMemberActivity.class)
                .putExtra("family_id", circle));
        PullToRefreshListView list = search.findViewById(R.id.list_search_user);
        ((EditText) search.findViewById(R.id.edit_search_user)).setText("没有这人");
        tap(search.findViewById(R.id.btn_seach_user));
        // A search with no match shows the search_null text.
        assertEquals(search.getString(R.string.search_null), text(search.getWindow().getDecorView(), R.id.list_search_null));

        ((EditText) search.findViewById(R.id.edit_search_user)).setText(friend.substring(3));
        // Searching for friend with its first three characters dropped finds exactly one member.
        tap(search.findViewById(R.id.btn_seach_user));
        assertEquals(1, list.getRefreshableView().getAdapter().getCount());
        list.getRefreshableView().performItemClick(null, 0, 0);
        // Tapping the result opens that member's card with their info.
        Intent card = next(search);
        assertEquals(LifeRangeMemberDetailActivity.class.getName(), card.getComponent().getClassName());
        assertEquals(id(friend), ((FamilyMemberInfo) card.getSerializableExtra("member_info")).getUserId());
    }

    @Test
    public void c11CollectionOpensFromTheMeTabWithItsTwoPages() throws Exception {
        String phone = BackgroundJobsTest.account(backend, "何收藏");
        MainActivity main = MainActivityJobsTest.logIn(LoginJobsTest.launch(), phone);
        tap(main.findViewById(R.id.bm_btn_me));
        tap(main.findViewById(R.id.my_collect_linearlayout));
        Intent opened = next(main);
        assertEquals(LifeCollectionActivity.class.getName(), opened.getComponent().getClassName());

        LifeCollectionActivity collection = open(LifeCollectionActivity.class, opened);
        android.support.v4.view.ViewPager pager = collection.findViewById(R.id.tab_pager);
        shadowOf(Looper.getMainLooper()).idle();
        // Two pages, each with its own WebView.
        assertEquals(2, pager.getChildCount());
        assertEquals("文章", pager.getAdapter().getPageTitle(0));
        LifeCollectionActivity.WebPagerAdapter pages = (LifeCollectionActivity.WebPagerAdapter) pager.getAdapter();
        // Page 0 loads the asset recommendCollection.html.
        assertEquals("file:///android_asset/Circle/html/recommendCollection.html", lastUrl(pages.getWebView(0)));
        pager.setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        // Page 1's URL is checked after switching to it and idling the looper.
        assertEquals("file:///android_asset/Circle/html/collection.html", lastUrl(pages.getWebView(1)));
    }

    @Test
    public void c12ListPassesItsCircleToPublishAndPublishRefusesWithoutACircle() throws Exception {
        String host = BackgroundJobsTest.account(backend, "林圈主");
        int circle = circle(host, "园艺圈");
        logIn(host);
        LifeRangeListActivity list = open(LifeRangeListActivity.class, new Intent(CHApplication.getInstance(), LifeRangeListActivity.class)
                .putExtra("url", "/Community/html/thread.html?FID=" + circle).putExtra("title", "园艺圈").putExtra("addNote", true));
        tap(header(list.getWindow().getDecorView()).getmBtnRt());
        Intent publish = shadowOf(list).getNextStartedActivityForResult().intent;
        // The list passes its circle's ID and title on to the publish screen.
        assertEquals(circle, publish.getIntExtra("range_id", -1));
        assertEquals("园艺圈", publish.getStringExtra("range_name"));

        // Opened with no circle extras, the publish screen has text but no circle.
        PublishNoteActivity note = open(PublishNoteActivity.class, new Intent(CHApplication.getInstance(), PublishNoteActivity.class));
        ((EditText) note.findViewById(R.id.post_describe)).setText("今天种了花");
        tap(header(note.getWindow().getDecorView()).getmBtnRt());
        // Publishing without a circle is refused with the lf_add_type toast.
        toast(R.string.lf_add_type);
    }

    @Test
    public void c13DetailCollectsAndUncollectsThePost() throws Exception {
        String host = BackgroundJobsTest.account(backend, "马圈主");
        int circle = circle(host, "足球圈");
        logIn(host);
        // A post built from JSON stands for what the page would hand over; ID 41 and CID 3 match
        // the URL.
        BBSView post = new Gson().fromJson("{\"ID\":41,\"CID\":3,\"FID\":" + circle + ",\"Title\":\"约球\",\"Content\":\"周六踢球\"}", BBSView.class);
        LifeRangeDetailActivity detail = open(LifeRangeDetailActivity.class, new Intent(CHApplication.getInstance(), LifeRangeDetailActivity.class)
                .putExtra("url", "/Community/html/threadDetail.html?ID=41&CID=3").putExtra("BBSView", post));
        // The relative URL is loaded from app assets.
        assertEquals("file:///android_asset/Community/html/threadDetail.html?ID=41&CID=3", lastUrl(detail.findViewById(R.id.wb)));
        // With false the bar starts in the not-collected state, labelled collect.
        detail.showCollectBar(false);
        assertEquals(View.VISIBLE, detail.findViewById(R.id.layout).getVisibility());
        assertEquals(detail.getString(R.string.collect), text(detail.getWindow().getDecorView(), R.id.collect_txt));

        tap(detail.findViewById(R.id.collect_layout));
        settle(() -> detail.getString(R.string.has_collect).equals(text(detail.getWindow().getDecorView(), R.id.collect_txt)));
        // Favourites are stored as "CID|ID", so this post is "3|41".
        assertTrue(backend.area(ThreadArea.class).favoursOf(id(host)).contains("3|41"));
        tap(detail.findViewById(R.id.collect_layout));
        // A second tap uncollects, and the favourites list is empty again.
        settle(() -> detail.getString(R.string.collect).equals(text(detail.getWindow().getDecorView(), R.id.collect_txt)));
        assertTrue(backend.area(ThreadArea.class).favoursOf(id(host)).isEmpty());

        tap(detail.findViewById(R.id.share_layout));
        // Share opens a popup instead of starting an activity.
        assertTrue(shadowOf(CHApplication.getInstance()).getLatestPopupWindow().isShowing());
    }

    @Test
    public void c15KickedOrDissolvedMessageClosesTheHomeOnTheNextTap() throws Exception {
        String host = BackgroundJobsTest.account(backend, "邓圈主");
        int circle = circle(host, "象棋圈");
        logIn(host);
        LifeRangeActivity screen = home(circle);
        // A message of type 2082 is built for this circle and handed over under
        // CIRCLE_SERVICE_ROUTER.
        OfflineMessageBean<?> kicked = new Gson().fromJson("{\"Type\":2082,\"RID\":" + circle + ",\"Val\":{\"FamilyID\":" + circle + "}}",
                new TypeToken<OfflineMessageBean<OfflineMessageContent>>() {}.getType());
        Map<MessageType, List<OfflineMessageBean<?>>> messages = new HashMap<MessageType, List<OfflineMessageBean<?>>>();
        messages.put(MessageType.CIRCLE_SERVICE_ROUTER, new ArrayList<OfflineMessageBean<?>>(Arrays.asList(kicked)));
        screen.handleMessages(messages);
        // The screen drops its circle ID to -1 straight away but stays open.
        assertEquals(-1, screen.getRangeId());
        tap(screen.findViewById(R.id.bm_btn_member));
        // The next tab tap is what closes the screen.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void c16AnotherCirclesDissolvedMessageLeavesThisHomeOpen() throws Exception {
        String host = BackgroundJobsTest.account(backend, "邱圈主");
        int circle = circle(host, "围棋圈");
        int other = circle(host, "桥牌圈");
        logIn(host);
        LifeRangeActivity screen = home(circle);
        // A type 2084 message for a different circle.
        OfflineMessageBean<?> dissolved = new Gson().fromJson("{\"Type\":2084,\"RID\":" + other + ",\"Val\":{\"FamilyID\":" + other + "}}",
                new TypeToken<OfflineMessageBean<OfflineMessageContent>>() {}.getType());
        Map<MessageType, List<OfflineMessageBean<?>>> messages = new HashMap<MessageType, List<OfflineMessageBean<?>>>();
        messages.put(MessageType.CIRCLE_SERVICE_ROUTER, new ArrayList<OfflineMessageBean<?>>(Arrays.asList(dissolved)));
        screen.handleMessages(messages);
        // The open circle's ID is unchanged, and tapping a tab keeps the screen open.
        assertEquals(circle, screen.getRangeId());
        tap(screen.findViewById(R.id.bm_btn_member));
        assertFalse(screen.isFinishing());
    }

    @Test
    public void c14CopyDeletePopupAndCategoryPopup() throws Exception {
        String host = BackgroundJobsTest.account(backend, "高圈主");
        int circle = circle(host, "棋牌圈");
        logIn(host);
        LifeRangeDetailActivity detail = open(LifeRangeDetailActivity.class, new Intent(CHApplication.getInstance(), LifeRangeDetailActivity.class)
                .putExtra("url", "/Community/html/threadDetail.html?ID=5&CID=3"));
        // The bridge is built directly to call its long-press handler, just as the page would.
        LifeRangeJsBridge bridge = new LifeRangeJsBridge(detail, detail.findViewById(R.id.wb), null);
        bridge.OnLongClickCopyAndDel("一楼的话", circle, 5, 9, 0);
        shadowOf(Looper.getMainLooper()).idle();
        PopupWindow menu = shadowOf(CHApplication.getInstance()).getLatestPopupWindow();
        assertTrue(menu.isShowing());
        // The delete button is shown in the menu here.
        assertEquals(View.VISIBLE, menu.getContentView().findViewById(R.id.del_btn).getVisibility());
        tap(menu.getContentView().findViewById(R.id.copy_btn));
        ClipboardManager clipboard = (ClipboardManager) CHApplication.getInstance().getSystemService(Context.CLIPBOARD_SERVICE);
        // Copy puts the text on the clipboard and closes the menu.
        assertEquals("一楼的话", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertFalse(menu.isShowing());

        List<BBSCategoryView> categories = new Gson().fromJson("[{\"ID\":1,\"Name\":\"问答\"},{\"ID\":2,\"Name\":\"晒图\"}]",
                new TypeToken<List<BBSCategoryView>>() {}.getType());
        List<Integer> picked = new ArrayList<Integer>();
        // The handler records each message's arg1 to capture what the popup reports.
        CategoryPopupWindow popup = new CategoryPopupWindow(detail, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                picked.add(msg.arg1);
            }
        }, categories, 2);
        popup.showAtBottom();
        GridView grid = popup.getContentView().findViewById(R.id.grid_view);
        View second = grid.getAdapter().getView(1, null, grid);
        assertEquals("晒图", text(second, R.id.category_txt));
        // The second category, whose ID is 2, shows the selected icon.
        assertEquals(View.VISIBLE, second.findViewById(R.id.select_icon).getVisibility());
        tap(second);
        // arg1 is 1, the tapped row's position, not the category's ID 2.
        assertEquals(1, (int) picked.get(0));
        // Picking a category closes the popup.
        assertFalse(popup.isShowing());
    }
}
