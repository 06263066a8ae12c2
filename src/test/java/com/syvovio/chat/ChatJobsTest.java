/*
 * Drives the chat screens end to end for a family of three. Before each test, the creator logs in
 * to save the family, the other two are written straight into the backend store as members, and
 * the app is logged out again. Each member's own chat client is an EMClient of its own, logged in
 * separately, and these send the messages that the app receives. Screens are opened from the
 * intents the app starts. The tests check what the screens show and also what the chat clients and
 * the settings database hold.
 */
package com.syvovio.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.syvovio.chcare.core.webapi.async.ApiServerProvider;
import cn.syvovio.chcare.core.webapi.async.FamilyApi;
import cn.syvovio.chcare.core.webapi.bean.AppSetting;
import cn.syvovio.chcare.core.webapi.bean.Family;
import cn.syvovio.chcare.core.webapi.bean.FamilyMemberInfo;

import com.hyphenate.EMCallBack;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.easeui.widget.EaseConversationList;
import com.hyphenate.easeui.widget.EaseSwitchButton;
import com.hyphenate.easeui.widget.EaseTitleBar;
import com.syvovio.activity.MainActivity;
import com.syvovio.activity.MainActivityJobsTest;
import com.syvovio.activity.chat.ChatActivity;
import com.syvovio.activity.chat.SingleDetailActivity;
import com.syvovio.activity.family.MemberDetailActivity;
import com.syvovio.activity.login.LoginJobsTest;
import com.syvovio.activity.widget.ActivityHeaderLayout;
import com.syvovio.backend.BackendServer;
import com.syvovio.backend.Store;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The chat jobs after logging in with a family of three (小明 its creator, 小红, 小刚) against the
 * backend stand-in; the other members chat from their own chat clients (other devices).
 */
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest {
    /**
     * One server serves the whole class: it starts before the first test and stops after the last.
     */
    private static BackendServer backend;
    /**
     * Account names returned by BackgroundJobsTest.account; they are the keys for userByName in
     * the backend store.
     */
    private String ming, hong, gang;
    /**
     * ID of the family that familyOfThree saves; it goes with every message as attr_inFamilyID and
     * makes the group chat name "family_" + familyId.
     */
    private int familyId;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = BackendServer.start();
        // Must run before any app code calls the server, so every request goes to this backend.
        AppConfig.getInstance().setServerUrl(backend.getBaseUrl());
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    @org.junit.After
    public void closeScreens() {
        MainActivityJobsTest.closeAll();
    }

    @Before
    public void familyOfThree() throws Exception {
        // Starts from a logged-out process so nothing from the previous test is left before the
        // accounts are made.
        loggedOut();
        ming = BackgroundJobsTest.account(backend, "小明");
        hong = BackgroundJobsTest.account(backend, "小红");
        gang = BackgroundJobsTest.account(backend, "小刚");
        // The family is saved as 小明, which makes him its creator.
        logIn(ming);
        Family family = new Family();
        family.setName("李家");
        // Saves the family through the app's own family API client and reads its ID from the
        // Family that getData returns.
        familyId = ((Family) ((FamilyApi) ApiServerProvider.ApiClientFactory.getInstance()
                .getServer(ApiServerProvider.ServerType.CHCARE_FAMILY_SERVER)).saveFamily(family).getData()).getID();
        // The members are written straight into the store, skipping any invitation flow; both get
        // the same MemberState and use their store nickname as MemberName.
        for (String phone : new String[] {hong, gang}) {
            Map<String, Object> member = new HashMap<String, Object>();
            member.put("FamilyID", familyId);
            member.put("UserId", id(phone));
            member.put("MemberName", backend.store.userByName(phone).get("NickName"));
            member.put("MemberState", 3);
            backend.store.putMember(member);
        }
        // Logs out again so each test picks who logs in first.
        loggedOut();
    }

    private static void loggedOut() throws Exception {
        LoginJobsTest.loggedOutProcess();
    }


    private static MainActivity logIn(String phone) throws Exception {
        return MainActivityJobsTest.logIn(LoginJobsTest.launch(), phone);
    }

    /**
     * Reads the numeric "ID" field of the user's store row; chat user names are built as "u_"
     * followed by this number.
     */
    private static int id(String phone) {
        return Store.number(backend.store.userByName(phone), "ID");
    }

    /** The member's chat client on another device, logged in with the user's chat name and password. */
    private static EMClient device(String phone) {
        // A new EMClient rather than EMClient.getInstance(), so it runs beside the app's own
        // client. Its password is the ChatID from the user's store row.
        EMClient client = new EMClient();
        client.login("u_" + id(phone), (String) backend.store.userByName(phone).get("ChatID"), new EMCallBack() {
            public void onSuccess() {
            }

            public void onError(int code, String error) {
                // Throwing here makes a failed device login fail the test at once and not later on
                // a missing message.
                throw new AssertionError(error);
            }

            public void onProgress(int progress, String status) {
            }
        });
        return client;
    }

    private void send(EMClient from, String to, boolean toGroup, String text) {
        EMMessage message = EMMessage.createTxtSendMessage(text, to);
        // Without GroupChat the message would be sent as a one-to-one chat to a user named
        // "family_<id>".
        if (toGroup)
            message.setChatType(EMMessage.ChatType.GroupChat);
        message.setAttribute("attr_inFamilyID", familyId);
        from.chatManager().sendMessage(message);
        // Idling delivers the message to the receiving clients before the caller checks anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static View row(ListView list, int position) {
        // Builds the row straight from the adapter with no convert view, so the list needs no
        // layout pass.
        return list.getAdapter().getView(position, null, list);
    }

    private static Intent tap(Activity from, ListView list, int position) {
        // Clicks the freshly built row at the given position and returns the intent the click
        // started, or null if it started none.
        list.performItemClick(row(list, position), position, 0);
        return shadowOf(from).getNextStartedActivity();
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The chat with the member, opened as the app opens it. */
    private ActivityController<ChatActivity> chatWith(MainActivity main, String phone) {
        // openChatInFamily must report success and start an intent; that same intent then builds
        // the ChatActivity, as a tap in the app would.
        assertTrue(ChatSessionManager.getInstance().openChatInFamily(main, id(phone), familyId));
        return Robolectric.buildActivity(ChatActivity.class, shadowOf(main).getNextStartedActivity()).setup();
    }

    @Test
    public void chatLogsInAfterTheAppLoginAndOutOnLogoutSoAnotherUserCanLogIn() throws Exception {
        logIn(ming);
        assertEquals("u_" + id(ming), EMClient.getInstance().getCurrentUser());
        // The app login also logs the chat client in as "u_<id>".
        assertTrue(ChatSessionManager.getInstance().isLoggedIn(null));

        // logoutAll clears the chat user, so 小红 can log in afterward in the same process.
        ChatSessionManager.logoutAll();
        assertNull(EMClient.getInstance().getCurrentUser());
        assertFalse(ChatSessionManager.getInstance().isLoggedIn(null));

        loggedOut();
        logIn(hong);
        assertEquals("u_" + id(hong), EMClient.getInstance().getCurrentUser());
    }

    @Test
    public void familyCircleListsTheGroupThenMembersWithLastMessageAndUnreadAndOpensTheirChats() throws Exception {
        EMClient hongPhone = device(hong);
        // Both messages are sent before 小明 logs in: a direct one from 小红 and a group one from 小刚.
        send(hongPhone, "u_" + id(ming), false, "吃饭了吗");
        send(device(gang), "family_" + familyId, true, "大家好");
        MainActivity main = logIn(ming);
        // The family circle is reached through the home tab, and its intent is then opened by
        // hand.
        main.findViewById(R.id.bm_btn_home).performClick();
        main.findViewById(R.id.family_circle_layout).performClick();
        ChatFamilyCircleActivity circle = open(ChatFamilyCircleActivity.class, shadowOf(main).getNextStartedActivity());

        ListView list = circle.findViewById(R.id.list_main_msg);
        // Three rows are expected: the family group first, then 小红 and 小刚.
        assertEquals(3, list.getAdapter().getCount());
        View family = row(list, 0), first = row(list, 1);
        assertEquals("李家(2人)", text(family, R.id.name));
        assertEquals("大家好", text(family, R.id.message));
        assertEquals("1", text(family, R.id.unread_msg_number));
        assertEquals("小红", text(first, R.id.name));
        assertEquals("吃饭了吗", text(first, R.id.message));
        assertEquals("1", text(first, R.id.unread_msg_number));
        assertEquals("小刚", text(row(list, 2), R.id.name));
        // 小刚 sent only to the group, so his row's badge is INVISIBLE, not GONE, and keeps its
        // space.
        assertEquals(View.INVISIBLE, row(list, 2).findViewById(R.id.unread_msg_number).getVisibility());

        send(hongPhone, "u_" + id(ming), false, "回个话");
        // The list updates on its own after the new message, so the test polls until 小红's badge
        // reads 2 and only then checks her last message.
        LoginJobsTest.settle(() -> text(row(list, 1), R.id.unread_msg_number).equals("2"));
        assertEquals("回个话", text(row(list, 1), R.id.message));

        Intent chat = tap(circle, list, 1);
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("u_" + id(hong), chat.getStringExtra("userId"));
        // chatType 1 opens a one-to-one chat with the member's nickname and the family ID; tapping
        // the group row below gives chatType 2 with "family_<id>".
        assertEquals(1, chat.getIntExtra("chatType", 0));
        assertEquals("小红", chat.getStringExtra("userNick"));
        assertEquals(familyId, chat.getIntExtra("attr_inFamilyID", 0));
        chat = tap(circle, list, 0);
        assertEquals("family_" + familyId, chat.getStringExtra("userId"));
        assertEquals(2, chat.getIntExtra("chatType", 0));
    }

    /** The first view of the type under the root (views that the chat kit makes in code have no ids). */
    private static <T extends View> T find(View root, Class<T> type) {
        // Walks depth first and checks the root itself before its children, so the outermost match
        // wins; returns null when nothing matches.
        if (type.isInstance(root))
            return type.cast(root);
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type);
            if (found != null)
                return found;
        }
        return null;
    }

    @Test
    public void conversationsListTheFamilyRowAndTheChatsAndOpenThem() throws Exception {
        send(device(hong), "u_" + id(ming), false, "在吗");
        MainActivity main = logIn(ming);
        ConversationsActivity conversations = open(ConversationsActivity.class,
                new Intent(main, ConversationsActivity.class).putExtra("attr_inFamilyID", familyId));
        View root = conversations.getWindow().getDecorView();
        // Child 1 of the chat kit's title bar holds the title, which is the family name.
        assertEquals("李家", ((TextView) find(root, EaseTitleBar.class).getChildAt(1)).getText().toString());
        assertEquals("李家", text(root, R.id.name));

        ListView list = find(root, EaseConversationList.class);
        // Only 小红's conversation is listed; its row is a single TextView whose text must include
        // the last message followed by the unread count, "(1)".
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(((TextView) row(list, 0)).getText().toString().contains("在吗  (1)"));
        // Tapping the conversation opens a chat with 小红 that keeps the family ID.
        Intent chat = tap(conversations, list, 0);
        assertEquals("u_" + id(hong), chat.getStringExtra("userId"));
        assertEquals(familyId, chat.getIntExtra("attr_inFamilyID", 0));

        ((View) root.findViewById(R.id.avatar).getParent().getParent().getParent()).performClick();
        // The click above goes to the view three levels above the avatar, which is the family row;
        // it must open the group chat, chatType 2.
        chat = shadowOf(conversations).getNextStartedActivity();
        assertEquals("family_" + familyId, chat.getStringExtra("userId"));
        assertEquals(2, chat.getIntExtra("chatType", 0));
    }

    @Test
    public void twoMembersExchangeMessagesInTheChatWhichMarksThemRead() throws Exception {
        // 小红's client is logged in before 小明 sends, so the message reaches her at once.
        EMClient hongPhone = device(hong);
        MainActivity main = logIn(ming);
        ActivityController<ChatActivity> controller = chatWith(main, hong);
        ChatActivity chat = controller.get();
        // The chat title is the other member's nickname.
        assertEquals("小红", ((ActivityHeaderLayout) chat.findViewById(R.id.title_layt)).getmTitleView().getText().toString());
        ((EditText) chat.findViewById(R.id.et_sendmessage)).setText("今晚回家吃饭");
        chat.findViewById(R.id.btn_send).performClick();
        ListView list = chat.findViewById(R.id.list);
        // The sent message shows as one row, with the sender's nickname in text1 and the body in
        // text2, and arrives unread on 小红's side.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("小明", text(row(list, 0), android.R.id.text1));
        assertEquals("今晚回家吃饭", text(row(list, 0), android.R.id.text2));
        EMConversation atHong = hongPhone.chatManager().getConversation("u_" + id(ming));
        assertEquals("今晚回家吃饭", atHong.getLastMessage().getBody().getMessage());
        assertEquals(1, atHong.getUnreadMsgCount());

        send(hongPhone, "u_" + id(ming), false, "好的");
        // 小红's reply shows at once with no polling, and the open chat leaves 小明's conversation
        // with her at 0 unread.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("小红", text(row(list, 1), android.R.id.text1));
        assertEquals(0, EMClient.getInstance().chatManager().getConversation("u_" + id(hong)).getUnreadMsgCount());

        // A new intent for another user makes the screen finish and start a new chat with that
        // user, not reuse itself.
        controller.newIntent(new Intent(chat.getIntent()).putExtra("userId", "u_" + id(gang)));
        assertTrue(chat.isFinishing());
        assertEquals("u_" + id(gang), shadowOf(chat).getNextStartedActivity().getStringExtra("userId"));
    }

    @Test
    public void chatDetailsPinAndBlockAsSettingRowsClearTheHistoryAndOpenTheMemberCard() throws Exception {
        send(device(hong), "u_" + id(ming), false, "早");
        // Moving the clock one second makes 小刚's message newer than 小红's.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        send(device(gang), "u_" + id(ming), false, "早上好");
        MainActivity main = logIn(ming);
        ChatActivity chat = chatWith(main, hong).get();
        // The header's right button opens the details of this chat.
        chat.findViewById(R.id.header_btnrt).performClick();
        SingleDetailActivity detail = open(SingleDetailActivity.class, shadowOf(chat).getNextStartedActivity());
        assertEquals("小红", ((TextView) detail.findViewById(R.id.nick)).getText().toString());

        detail.findViewById(R.id.rl_switch_top_msg).performClick();
        detail.findViewById(R.id.rl_switch_block_msg).performClick();
        assertTrue(((EaseSwitchButton) detail.findViewById(R.id.top_msg)).isSwitchOpen());
        // Each switch is saved as an AppSetting row whose UUID is
        // "<familyId>|u_<userId>|<setting>"; the query sorts by UUID, so the block row comes
        // first.
        List<AppSetting> rows = detail.getDbManager().query(AppSetting.class, true,
                "UUID LIKE '" + familyId + "|u_" + id(hong) + "|%'", null, null, "UUID", null);
        assertEquals(2, rows.size());
        assertEquals(familyId + "|u_" + id(hong) + "|singlechat_block", rows.get(0).getUUID());
        assertTrue(rows.get(0).getBooleanValue() && rows.get(1).getBooleanValue());
        // Pinned, 小红 must stay at row 1, ahead of 小刚, even though his message is a second newer.
        ListView circle = open(ChatFamilyCircleActivity.class, new Intent(main, ChatFamilyCircleActivity.class))
                .findViewById(R.id.list_main_msg);
        assertEquals("小红", text(row(circle, 1), R.id.name));
        assertEquals("小刚", text(row(circle, 2), R.id.name));

        detail.findViewById(R.id.clear_all_history).performClick();
        // Clearing history needs a yes in the confirm dialog; it must then show the empty-messages
        // toast and remove the conversation itself, so the client returns null for it.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(detail.getString(R.string.messages_are_empty), ShadowToast.getTextOfLatestToast());
        assertNull(EMClient.getInstance().chatManager().getConversation("u_" + id(hong)));

        detail.findViewById(R.id.userinfo).performClick();
        Intent card = shadowOf(detail).getNextStartedActivity();
        assertEquals(MemberDetailActivity.class.getName(), card.getComponent().getClassName());
        // The member card gets 小红's FamilyMemberInfo as the "memberInfo" extra.
        assertEquals(id(hong), ((FamilyMemberInfo) card.getSerializableExtra("memberInfo")).getUserId());
    }

    @Test
    public void incomingMessagesOfABlockedMemberAreDroppedOthersNotifyAndSetTheRedDot() throws Exception {
        MainActivity main = logIn(ming);
        // The details screen is opened straight with 小刚's cached member info, and only blocking is
        // switched on.
        open(SingleDetailActivity.class, new Intent(main, SingleDetailActivity.class).putExtra("attr_inFamilyID", familyId)
                .putExtra("member", UserSession.CurrentFamilyCache.getMemberInfo(familyId, id(gang))))
                .findViewById(R.id.rl_switch_block_msg).performClick();
        NotificationManager notifications = main.getSystemService(NotificationManager.class);
        View redDot = main.findViewById(R.id.red_point_img);

        send(device(gang), "u_" + id(ming), false, "买保健品吗");
        EMConversation fromGang = EMClient.getInstance().chatManager().getConversation("u_" + id(gang));
        // Polls until the blocked message has been dropped from the conversation; at that point it
        // must not have raised a notification or the red dot.
        LoginJobsTest.settle(() -> fromGang.getAllMsgCount() == 0);
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
        assertEquals(View.GONE, redDot.getVisibility());

        send(device(hong), "u_" + id(ming), false, "到家了");
        // A member who is not blocked sets the red dot and posts a notification whose text is the
        // message body.
        LoginJobsTest.settle(() -> redDot.getVisibility() == View.VISIBLE);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("到家了", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }
}
