package com.syvovio.activity.notify;

import static com.syvovio.activity.login.LoginJobsTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.syvovio.chcare.core.webapi.bean.Family;

import com.syvovio.CHApplication;
import com.syvovio.activity.DataLoadingActivity;
import com.syvovio.activity.MainActivity;
import com.syvovio.activity.MainActivityJobsTest;
import com.syvovio.activity.family.FamilyJobsTest;
import com.syvovio.backend.BackendServer;
import com.syvovio.backend.Store;
import com.syvovio.backend.area.OfflineMessageArea;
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
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/**
 * The notification centre's jobs (J37-J39), each from the Me tab's notification row after logging
 * in on the launcher, against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class NotifyJobsTest {
    private static final int[] TABS = {R.id.notify_tab_diary, R.id.notify_tab_community, R.id.notify_tab_family};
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

    @Before
    public void loggedOut() {
        new MainActivityJobsTest().loggedOut();
    }

    private static int id(String phone) {
        return Store.number(backend.store.userByName(phone), "ID");
    }

    /** The centre as the Me tab's row opens it, once the tab's list holds the rows; that tab is shown. */
    private static NotifyActivity centre(String phone, int tab, int rows) throws Exception {
        MainActivity main = BackgroundJobsTest.main(phone);
        main.findViewById(R.id.bm_btn_me).performClick();
        main.findViewById(R.id.notification_linearlayout).performClick();
        NotifyActivity centre = Robolectric.buildActivity(NotifyActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        settle(() -> list(centre, tab).getCount() == rows + 1 && centre.findViewById(TABS[tab]).isSelected());
        return centre;
    }

    private static ListView list(NotifyActivity centre, int tab) {
        return (ListView) centre.getSupportFragmentManager().findFragmentByTag("tab" + tab).getView();
    }

    /** The row (after the list's header) whose view of that id shows the text. */
    private static int rowOf(ListView list, int id, String text) {
        for (int position = 1; position < list.getCount(); position++)
            if (text.equals(text(list, position, id)))
                return position;
        throw new AssertionError("no row with " + text);
    }

    private static String text(ListView list, int position, int id) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    private static void tapRow(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers a join request or an invitation on the screen that its pending row opens. */
    private static HandleNotifyActivity answer(NotifyActivity centre, ListView list, int position, int button) throws Exception {
        tapRow(list, position);
        ShadowActivity.IntentForResult opened = shadowOf(centre).getNextStartedActivityForResult();
        HandleNotifyActivity screen = Robolectric.buildActivity(HandleNotifyActivity.class, opened.intent).setup().get();
        screen.findViewById(button).performClick();
        settle(screen::isFinishing);
        shadowOf(centre).receiveResult(opened.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        return screen;
    }

    @Test
    public void j39_requestsAreAgreedOnTheRowOrRefusedOnTheirScreenAndTheHomeTabIsToldToRefresh() throws Exception {
        String creator = BackgroundJobsTest.account(backend, "老李");
        String wang = BackgroundJobsTest.account(backend, "小王"), zhang = BackgroundJobsTest.account(backend, "小张");
        int familyId = FamilyJobsTest.family(creator, "李家");
        FamilyJobsTest.logIn(wang);
        FamilyJobsTest.api().join(familyId, null, "我是小王");
        FamilyJobsTest.logIn(zhang);
        FamilyJobsTest.api().join(familyId, null, "我是小张");
        NotifyActivity centre = centre(creator, 2, 2);
        ListView list = list(centre, 2);
        int wangRow = rowOf(list, R.id.name, "小王");
        assertEquals("申请加入李家", text(list, wangRow, R.id.msg_content));
        assertEquals("同意", text(list, wangRow, R.id.btn_notification_item));

        list.getAdapter().getView(wangRow, null, list).findViewById(R.id.btn_notification_item).performClick();
        settle(() -> "已同意".equals(text(list, wangRow, R.id.btn_notification_item)));
        assertEquals(3, Store.number(backend.store.members.get(familyId).get(id(wang)), "MemberState"));
        settle(() -> UserSession.CurrentFamilyCache.getFamilyMembers().containsKey(familyId + "|" + id(wang)));
        assertEquals(R.string.main_activity_update_family_info_and_photowall, DataLoadingActivity.counter);

        int zhangRow = rowOf(list, R.id.name, "小张");
        HandleNotifyActivity screen = answer(centre, list, zhangRow, R.id.btn_handle_notify_reject);
        assertEquals("我是小张", ((TextView) screen.findViewById(R.id.handle_notify_extra)).getText().toString());
        settle(() -> "已拒绝".equals(text(list, zhangRow, R.id.btn_notification_item)));
        assertNull(backend.store.members.get(familyId).get(id(zhang)));
    }

    @Test
    public void j39_anInvitationAcceptedOnItsScreenMakesTheFamilyTheUsersOwn() throws Exception {
        String creator = BackgroundJobsTest.account(backend, "老李"), sun = BackgroundJobsTest.account(backend, "小孙");
        int familyId = FamilyJobsTest.family(creator, "李家");
        FamilyJobsTest.api().invite(familyId, (byte) 0, sun, "来我们家吧", null);
        NotifyActivity centre = centre(sun, 2, 1);
        ListView list = list(centre, 2);
        assertEquals("老李", text(list, 1, R.id.name));
        assertEquals("邀请你加入李家", text(list, 1, R.id.msg_content));

        answer(centre, list, 1, R.id.btn_handle_notify_agree);
        settle(() -> "已同意".equals(text(list, 1, R.id.btn_notification_item)));
        Family family = UserSession.CurrentFamilyCache.getCurrentFamily();
        assertEquals(familyId, family.getID());
        assertEquals(3, Store.number(backend.store.members.get(familyId).get(id(sun)), "MemberState"));
    }

    @Test
    public void j38_forumRepliesLikesAndMemberChangesListOnTheCircleTabAndAReplyOpensItsCommentsOrIsAnswered() throws Exception {
        String me = BackgroundJobsTest.account(backend, "小李");
        OfflineMessageArea area = backend.area(OfflineMessageArea.class);
        Map<String, Object> reply = new HashMap<String, Object>();
        reply.put("TID", 5);
        reply.put("RID", 6);
        reply.put("CID", 2);
        reply.put("ReplyUID", id(me));
        reply.put("FromUName", "小王");
        reply.put("FromContent", "说得好");
        reply.put("ToContent", "我的回复");
        area.add(id(me), 2088, id(me) + 1, id(me), reply);
        Map<String, Object> like = new HashMap<String, Object>();
        like.put("UName", "小张");
        like.put("Content", "周末去爬山");
        area.add(id(me), 2089, id(me) + 2, id(me), like);
        Map<String, Object> left = new HashMap<String, Object>();
        left.put("NickName", "小赵");
        left.put("FamilyName", "登山圈");
        area.add(id(me), 2081, id(me) + 3, 9, left);
        NotifyActivity centre = centre(me, 1, 3);
        ListView list = list(centre, 1);

        int replyRow = rowOf(list, R.id.bbs_name, "小王");
        assertEquals("说得好", text(list, replyRow, R.id.bbs_fromtxt));
        assertEquals("我 : 我的回复", text(list, replyRow, R.id.bbs_toTxt));
        int likeRow = rowOf(list, R.id.bbs_name, "小张");
        assertEquals("赞了你的生活圈帖子", text(list, likeRow, R.id.bbs_fromtxt));
        assertEquals("原帖 : 周末去爬山", text(list, likeRow, R.id.bbs_toTxt));
        assertEquals("小赵被移出了登山圈", text(list, rowOf(list, R.id.bbs_name, "成员变动"), R.id.bbs_fromtxt));

        tapRow(list, replyRow);
        Intent comments = shadowOf(centre).getNextStartedActivity();
        assertEquals("com.syvovio.activity.liferange.open.LifeRangeOpenListActivity", comments.getComponent().getClassName());
        assertEquals("/Community/html/totalComments.html?TID=5&CID=2&RID=6&FID=0&TUID=" + id(me) + "&FromNotify=1",
                comments.getStringExtra("url"));

        list.getAdapter().getView(replyRow, null, list).findViewById(R.id.bbs_review).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        EditText input = shadowOf(CHApplication.getInstance()).getLatestPopupWindow().getContentView().findViewById(R.id.et_sendmessage);
        assertTrue(shadowOf(CHApplication.getInstance()).getLatestPopupWindow().isShowing());
        assertEquals("回复小王", input.getHint().toString());
    }
}
