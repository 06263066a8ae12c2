/*
 * Drives the notification centre end to end under Robolectric. Each test first seeds an in-process
 * BackendServer with accounts, family joins, diary comments, likes or queued offline messages,
 * using the app's own API clients or the server's store. It then logs in, opens NotifyActivity
 * from the Me tab's notification row and checks the rows of the diary, community or family tab,
 * along with what tapping them starts or sends. The backend is started once per class and its URL
 * is written into AppConfig. Each test begins from a logged-out process. Row views are rebuilt
 * from the adapter on every read, and the main looper is idled after clicks so that posted work
 * runs before assertions.
 */
package com.syvovio.activity.notify;

import static com.syvovio.activity.login.LoginJobsTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.syvovio.chcare.core.webapi.async.ApiServerProvider.ApiClientFactory;
import cn.syvovio.chcare.core.webapi.async.ApiServerProvider.ServerType;
import cn.syvovio.chcare.core.webapi.async.AppManagerApi;
import cn.syvovio.chcare.core.webapi.async.FamilyDiaryAsyncApi;
import cn.syvovio.chcare.core.webapi.bean.AppSupportView;
import cn.syvovio.chcare.core.webapi.bean.DiaryComment;
import cn.syvovio.chcare.core.webapi.bean.DiaryInfo;
import cn.syvovio.chcare.core.webapi.bean.Family;

import com.syvovio.CHApplication;
import com.syvovio.activity.DataLoadingActivity;
import com.syvovio.activity.MainActivity;
import com.syvovio.activity.family.FamilyJobsTest;
import com.syvovio.activity.login.LoginJobsTest;
import com.syvovio.activity.familydiary.FamilyDiaryDetailActivity;
import com.syvovio.backend.BackendServer;
import com.syvovio.backend.Store;
import com.syvovio.backend.area.DiaryArea;
import com.syvovio.backend.area.FamilyArea;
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
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The notification centre's jobs (J37-J39), each from the Me tab's notification row after logging
 * in on the launcher, against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class NotifyJobsTest {
    /**
     * Indexed by tab number 0, 1, 2, which also names the fragments "tab0" to "tab2" that list()
     * looks up.
     */
    private static final int[] TABS = {R.id.notify_tab_diary, R.id.notify_tab_community, R.id.notify_tab_family};
    /**
     * Shared by every test in the class, started in startBackend and stopped in stopBackend.
     */
    private static BackendServer backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = BackendServer.start();
        // The app's API clients read the server URL from AppConfig, so every call in these tests
        // reaches the in-process backend.
        AppConfig.getInstance().setServerUrl(backend.getBaseUrl());
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    @Before
    public void loggedOut() throws Exception {
        // Each test then logs in on its own through the helpers below.
        LoginJobsTest.loggedOutProcess();
    }

    private static int id(String phone) {
        // Looks up the stored user record by its login string and reads its numeric "ID", the
        // server-side id that the assertions compare against.
        return Store.number(backend.store.userByName(phone), "ID");
    }

    /** The centre as the Me tab's row opens it, once the tab's list holds the rows; then that tab is tapped. */
    private static NotifyActivity centre(String phone, int tab, int rows) throws Exception {
        MainActivity main = BackgroundJobsTest.main(phone);
        main.findViewById(R.id.bm_btn_me).performClick();
        main.findViewById(R.id.notification_linearlayout).performClick();
        // Robolectric only records the started intent, so the intent fired by the Me row is
        // replayed here to build and set up the real centre.
        NotifyActivity centre = Robolectric.buildActivity(NotifyActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // The count includes the list's header, so asking for rows=2 waits until the adapter holds
        // 3 items.
        settle(() -> list(centre, tab).getCount() == rows + 1);
        centre.findViewById(TABS[tab]).performClick();
        // Lets the tab switch posted by the click run before isShown is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(list(centre, tab).isShown());
        return centre;
    }

    private static ListView list(NotifyActivity centre, int tab) {
        // Each tab's fragment is found by its tag, and its root view is the ListView itself.
        return (ListView) centre.getSupportFragmentManager().findFragmentByTag("tab" + tab).getView();
    }

    /** The row (after the list's header) whose view of that id shows the text. */
    private static int rowOf(ListView list, int id, String text) {
        // Starts at 1 to skip the header. With duplicate texts, the earliest row wins.
        for (int position = 1; position < list.getCount(); position++)
            if (text.equals(text(list, position, id)))
                return position;
        // Fails the test outright instead of returning a position that later lookups would misuse.
        throw new AssertionError("no row with " + text);
    }

    private static String text(ListView list, int position, int id) {
        // Builds a fresh row view with no convertView, so the text always reflects the adapter's
        // current data; settle relies on this when it polls a row after an asynchronous answer.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    private static void tapRow(ListView list, int position) {
        // Passes a freshly built row view with id 0 to the list's item-click listener, then idles
        // so any started activity or posted change is recorded.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers a join request or an invitation on the screen that its pending row opens. */
    private static HandleNotifyActivity answer(NotifyActivity centre, ListView list, int position, int button) throws Exception {
        tapRow(list, position);
        // Pending rows open the handling screen for a result, so the IntentForResult is kept to
        // route the answer back.
        ShadowActivity.IntentForResult opened = shadowOf(centre).getNextStartedActivityForResult();
        HandleNotifyActivity screen = Robolectric.buildActivity(HandleNotifyActivity.class, opened.intent).setup().get();
        screen.findViewById(button).performClick();
        // The button sends the answer in the background, and the screen finishes once that is
        // done.
        settle(screen::isFinishing);
        // Delivers the screen's result code and intent to the centre's onActivityResult, matched
        // by the original intent. Without this, the centre never learns of the answer and the row
        // label stays unchanged.
        shadowOf(centre).receiveResult(opened.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        return screen;
    }

    @Test
    public void j37_diaryCommentsAndLikesListOnTheDiaryTabOpenTheDiaryAndAreRepliedTo() throws Exception {
        String mum = BackgroundJobsTest.account(backend, "妈妈"), dad = BackgroundJobsTest.account(backend, "爸爸");
        int familyId = FamilyJobsTest.family(mum, "王家");
        FamilyJobsTest.logIn(dad);
        // Dad requests to join, and Mum then approves him by id, so Dad is a member of the family
        // whose diary he comments on and likes.
        FamilyJobsTest.api().join(familyId, null, "");
        FamilyJobsTest.logIn(mum);
        FamilyJobsTest.api().joinFamily(familyId, id(dad), null, true, null);
        DiaryInfo diary = new DiaryInfo();
        diary.setFID(familyId);
        diary.setPriv(1);
        diary.setText("今天包了饺子");
        // The diary is posted as Mum, the last account logged in, with no photos. Its server id is
        // the target of both the comment and the like.
        int diaryId = ((DiaryInfo) diaries().addPersonalDiary(diary, new ArrayList<File>()).getData()).getID();
        FamilyJobsTest.logIn(dad);
        DiaryComment comment = new DiaryComment();
        comment.setDiaryID(diaryId);
        comment.setText("好香");
        diaries().addDiaryComment(comment);
        AppSupportView like = new AppSupportView();
        like.setType(1);
        like.setFid(familyId);
        like.setTid(diaryId);
        // The like is sent with type 1, the family id, the diary id as tid and op 1, through the
        // app-manager API client.
        like.setOp((byte) 1);
        ((AppManagerApi) ApiClientFactory.getInstance().getServer(ServerType.CHCARE_CHCAREAPPMANAGERAPI_SERVER)).doSupport(like);
        // Mum's diary tab should hold exactly two rows: Dad's comment and Dad's like.
        NotifyActivity centre = centre(mum, 0, 2);
        ListView list = list(centre, 0);

        int commentRow = rowOf(list, R.id.user_info, "好香");
        assertEquals("爸爸", text(list, commentRow, R.id.user_name));
        assertEquals("今天包了饺子", text(list, commentRow, R.id.image_txt));
        // Only the comment row shows a reply button. The like row keeps it INVISIBLE, not GONE, as
        // the next assertion checks.
        assertEquals(View.VISIBLE, list.getAdapter().getView(commentRow, null, list).findViewById(R.id.review).getVisibility());
        int likeRow = rowOf(list, R.id.user_info, "赞了你的时光");
        assertEquals(View.INVISIBLE, list.getAdapter().getView(likeRow, null, list).findViewById(R.id.review).getVisibility());

        tapRow(list, commentRow);
        Intent detail = shadowOf(centre).getNextStartedActivity();
        assertEquals(FamilyDiaryDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(diaryId, detail.getIntExtra("ID", 0));

        // The reply button of a fresh row view is clicked. The 100 ms idle lets the reply bar's
        // popup be posted and shown.
        list.getAdapter().getView(commentRow, null, list).findViewById(R.id.review).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        View bar = shadowOf(CHApplication.getInstance()).getLatestPopupWindow().getContentView();
        assertEquals("回复", ((EditText) bar.findViewById(R.id.et_sendmessage)).getHint().toString());
        ViewGroup emoticonSwitch = bar.findViewById(R.id.ly_biaoqing);
        assertEquals("表情", ((TextView) emoticonSwitch.getChildAt(2)).getText().toString());
        // The child tagged "biaoqing" toggles the face panel, which the next line expects to be
        // visible.
        emoticonSwitch.findViewWithTag("biaoqing").performClick();
        assertEquals(View.VISIBLE, bar.findViewById(R.id.ll_face_container).getVisibility());
        ((EditText) bar.findViewById(R.id.et_sendmessage)).setText("谢谢");
        bar.findViewById(R.id.btn_send).performClick();
        // Passes only once the backend stores a comment with that text whose UID is Mum and whose
        // ReplyID is Dad, meaning Mum's reply is addressed to the commenter.
        settle(() -> backend.area(DiaryArea.class).comments.values().stream().anyMatch(c -> "谢谢".equals(c.get("Text"))
                && Store.number(c, "UID") == id(mum) && Store.number(c, "ReplyID") == id(dad)));
    }

    private static FamilyDiaryAsyncApi diaries() {
        // The diary API client, as the app registers it under the family-diary server type.
        return (FamilyDiaryAsyncApi) ApiClientFactory.getInstance().getServer(ServerType.CHCARE_FAMILYDIARY_SERVER);
    }

    @Test
    public void j39_requestsAreAgreedOnTheRowOrRefusedOnTheirScreenAndTheHomeTabIsToldToRefresh() throws Exception {
        String creator = BackgroundJobsTest.account(backend, "老李");
        // Two separate accounts each send a request to join the same family, each with its own
        // message.
        String wang = BackgroundJobsTest.account(backend, "小王"), zhang = BackgroundJobsTest.account(backend, "小张");
        int familyId = FamilyJobsTest.family(creator, "李家");
        FamilyJobsTest.logIn(wang);
        FamilyJobsTest.api().join(familyId, null, "我是小王");
        FamilyJobsTest.logIn(zhang);
        FamilyJobsTest.api().join(familyId, null, "我是小张");
        // The creator's family tab should list both requests.
        NotifyActivity centre = centre(creator, 2, 2);
        ListView list = list(centre, 2);
        int wangRow = rowOf(list, R.id.name, "小王");
        assertEquals("申请加入李家", text(list, wangRow, R.id.msg_content));
        assertEquals("同意", text(list, wangRow, R.id.btn_notification_item));

        // Agreeing happens directly on the row's button, without opening the handling screen.
        list.getAdapter().getView(wangRow, null, list).findViewById(R.id.btn_notification_item).performClick();
        // Polls the rebuilt row until its button label changes to the agreed state.
        settle(() -> "已同意".equals(text(list, wangRow, R.id.btn_notification_item)));
        // After agreeing, the backend's member entry for Wang carries MemberState 3.
        assertEquals(3, Store.number(backend.store.members.get(familyId).get(id(wang)), "MemberState"));
        // The local family-member cache is keyed as "familyId|userId".
        settle(() -> UserSession.CurrentFamilyCache.getFamilyMembers().containsKey(familyId + "|" + id(wang)));
        // The last refresh the home tab was asked for, as recorded in DataLoadingActivity.counter,
        // is the family-info-and-photo-wall one.
        assertEquals(R.string.main_activity_update_family_info_and_photowall, DataLoadingActivity.counter);

        int zhangRow = rowOf(list, R.id.name, "小张");
        // Refusing goes through the handling screen. The screen is returned so its request-message
        // text can be checked.
        HandleNotifyActivity screen = answer(centre, list, zhangRow, R.id.btn_handle_notify_reject);
        assertEquals("我是小张", ((TextView) screen.findViewById(R.id.handle_notify_extra)).getText().toString());
        settle(() -> "已拒绝".equals(text(list, zhangRow, R.id.btn_notification_item)));
        // A refused requester gets no member entry at all.
        assertNull(backend.store.members.get(familyId).get(id(zhang)));
    }

    @Test
    public void j39_aRequestFromSomeoneAlreadyInTheFamilyCannotBeAgreed() throws Exception {
        String creator = BackgroundJobsTest.account(backend, "老李"), wang = BackgroundJobsTest.account(backend, "小王");
        int familyId = FamilyJobsTest.family(creator, "李家");
        FamilyJobsTest.logIn(wang);
        FamilyJobsTest.api().join(familyId, null, "我是小王");
        FamilyJobsTest.logIn(creator);
        // Wang is already approved here, before the copied request below is added.
        FamilyJobsTest.api().joinFamily(familyId, id(wang), "小王", true, null);
        List<Map<String, Object>> requests = backend.area(FamilyArea.class).messages;
        // Copies Wang's original request message, gives it a fresh id and sets Op to 0, and
        // appends it. The centre then lists a second, still-pending request from someone who is
        // already a member.
        Map<String, Object> again = new HashMap<String, Object>(requests.stream().filter(m -> Store.number(m, "SUID") == id(wang)).findFirst().get());
        again.put("ID", backend.store.newId());
        again.put("Op", 0);
        requests.add(again);
        // Two rows: the already-handled original and the pending copy.
        NotifyActivity centre = centre(creator, 2, 2);
        ListView list = list(centre, 2);
        // The first row still labelled with the agree text is the pending copy.
        int row = rowOf(list, R.id.btn_notification_item, "同意");
        list.getAdapter().getView(row, null, list).findViewById(R.id.btn_notification_item).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(centre.getString(R.string.can_not_agree_request_2), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void j39_anInvitationAcceptedOnItsScreenMakesTheFamilyTheUsersOwn() throws Exception {
        String creator = BackgroundJobsTest.account(backend, "老李"), sun = BackgroundJobsTest.account(backend, "小孙");
        int familyId = FamilyJobsTest.family(creator, "李家");
        // The invitation addresses Sun by login string and carries an invitation message.
        FamilyJobsTest.api().invite(familyId, (byte) 0, sun, "来我们家吧", null);
        NotifyActivity centre = centre(sun, 2, 1);
        ListView list = list(centre, 2);
        assertEquals("老李", text(list, 1, R.id.name));
        assertEquals("邀请你加入李家", text(list, 1, R.id.msg_content));

        // Accepting an invitation goes through the handling screen, unlike the on-row agree for
        // join requests.
        answer(centre, list, 1, R.id.btn_handle_notify_agree);
        settle(() -> "已同意".equals(text(list, 1, R.id.btn_notification_item)));
        // Accepting switches the session's current family to the inviting family.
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
        // Queues an offline message of type 2088 for this user, carrying the reply fields. TID 5,
        // RID 6 and CID 2 reappear later in the comments page URL.
        area.add(id(me), 2088, id(me) + 1, id(me), reply);
        Map<String, Object> like = new HashMap<String, Object>();
        like.put("UName", "小张");
        like.put("Content", "周末去爬山");
        area.add(id(me), 2089, id(me) + 2, id(me), like);
        Map<String, Object> left = new HashMap<String, Object>();
        left.put("NickName", "小赵");
        left.put("FamilyName", "登山圈");
        // The member-change message is queued with 9 in the fourth argument rather than this
        // user's id.
        area.add(id(me), 2081, id(me) + 3, 9, left);
        MainActivity main = BackgroundJobsTest.main(me);
        main.findViewById(R.id.bm_btn_me).performClick();
        main.findViewById(R.id.notification_linearlayout).performClick();
        // Built by hand rather than through centre(), because here the centre must pick the
        // community tab itself instead of being tapped to it.
        NotifyActivity centre = Robolectric.buildActivity(NotifyActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // the page with new messages is shown
        settle(() -> centre.findViewById(R.id.notify_tab_community).isSelected() && list(centre, 1).isShown());
        ListView list = list(centre, 1);
        // The header plus the three queued messages.
        assertEquals(4, list.getCount());

        int replyRow = rowOf(list, R.id.bbs_name, "小王");
        assertEquals("说得好", text(list, replyRow, R.id.bbs_fromtxt));
        // The reply row shows the user's own replied-to text after a fixed prefix.
        assertEquals("我 : 我的回复", text(list, replyRow, R.id.bbs_toTxt));
        int likeRow = rowOf(list, R.id.bbs_name, "小张");
        assertEquals("赞了你的生活圈帖子", text(list, likeRow, R.id.bbs_fromtxt));
        assertEquals("原帖 : 周末去爬山", text(list, likeRow, R.id.bbs_toTxt));
        assertEquals("小赵被移出了登山圈", text(list, rowOf(list, R.id.bbs_name, "成员变动"), R.id.bbs_fromtxt));

        tapRow(list, replyRow);
        Intent comments = shadowOf(centre).getNextStartedActivity();
        // The comments page is opened by class name. Its URL carries TID 5, CID 2, RID 6, FID 0,
        // this user's id as TUID, and FromNotify=1.
        assertEquals("com.syvovio.activity.liferange.open.LifeRangeOpenListActivity", comments.getComponent().getClassName());
        assertEquals("/Community/html/totalComments.html?TID=5&CID=2&RID=6&FID=0&TUID=" + id(me) + "&FromNotify=1",
                comments.getStringExtra("url"));

        // Replying from the community row opens a popup whose hint names the original sender.
        list.getAdapter().getView(replyRow, null, list).findViewById(R.id.bbs_review).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        EditText input = shadowOf(CHApplication.getInstance()).getLatestPopupWindow().getContentView().findViewById(R.id.et_sendmessage);
        assertTrue(shadowOf(CHApplication.getInstance()).getLatestPopupWindow().isShowing());
        assertEquals("回复小王", input.getHint().toString());
    }
}
