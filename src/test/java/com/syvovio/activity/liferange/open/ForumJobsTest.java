/*
 * Drives the forum screens under Robolectric against one BackendServer that the whole class
 * shares, and writes that server's base URL into AppConfig so the app's API calls reach it. Each
 * test starts logged out and creates its accounts, threads and replies on the backend through the
 * app's own API client. It then opens a screen, either directly or through MainActivity, and plays
 * the page's part by calling the object registered under the name BBSInterface. Results are
 * checked in two places: the URL the screen loaded back into its WebView, and the records in the
 * backend's ThreadArea or file store. Taps idle the main looper, and settle is handed conditions
 * that only hold once the asynchronous answer has reached the screen.
 */
package com.syvovio.activity.liferange.open;

import static com.syvovio.activity.login.LoginJobsTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.syvovio.chcare.core.webapi.async.ApiServerProvider.ApiClientFactory;
import cn.syvovio.chcare.core.webapi.async.ApiServerProvider.ServerType;
import cn.syvovio.chcare.core.webapi.async.LifeRangeApiClient;
import cn.syvovio.chcare.core.webapi.bean.BBSReplyView;
import cn.syvovio.chcare.core.webapi.bean.BBSView;
import cn.syvovio.chcare.core.webapi.bean.Location;
import cn.syvovio.chcare.core.webapi.util.ApiConfig;

import com.google.gson.Gson;
import com.syvovio.CHApplication;
import com.syvovio.activity.MainActivity;
import com.syvovio.activity.MainActivityJobsTest;
import com.syvovio.activity.family.FamilyJobsTest;
import com.syvovio.activity.familydiary.DiaryPhotoDetail;
import com.syvovio.activity.liferange.LifeCollectionActivity;
import com.syvovio.activity.liferange.LifeRangeDetailActivity;
import com.syvovio.activity.liferange.LifeRangeJsBridge;
import com.syvovio.activity.liferange.LifeRangeListActivity;
import com.syvovio.activity.login.LoginJobsTest;
import com.syvovio.activity.web.WebViewUrlActivity;
import com.syvovio.activity.where.route.FamilyPoiSearchActivity;
import com.syvovio.activity.widget.ActivityHeaderLayout;
import com.syvovio.activity.widget.input.KeyBoardEmoBar;
import com.syvovio.backend.BackendServer;
import com.syvovio.backend.Store;
import com.syvovio.backend.area.ThreadArea;
import com.syvovio.common.config.AppConfig;
import com.syvovio.mhome.R;
import com.syvovio.service.BackgroundJobsTest;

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

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

/**
 * The forum's jobs against the backend stand-in: the headline and life-circle tabs' pages, a
 * thread's detail (reply with pictures, reply to a reply, favour, delete, copy, picture), publishing
 * to the open forum, my posts and all comments, the in-app browser and the "apps" row. Robolectric's
 * WebView runs no script, so each test calls the bridge as the page does (ForumPagesInChromium
 * checks the pages' script).
 */
@RunWith(RobolectricTestRunner.class)
public class ForumJobsTest {
    /**
     * Shared by every test, so its store keeps records from earlier tests; tests find their own
     * records by thread or reply ID rather than by count.
     */
    private static BackendServer backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = BackendServer.start();
        // Must run before any screen or API client is used, so that every request in the class
        // goes to this server.
        AppConfig.getInstance().setServerUrl(backend.getBaseUrl());
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    @Before
    public void loggedOut() throws Exception {
        // Each test begins logged out, so a token from an earlier test cannot leak in; the test
        // logs in as the account it needs.
        LoginJobsTest.loggedOutProcess();
    }

    @After
    public void closeMainScreens() {
        MainActivityJobsTest.closeAll();
    }


    /**
     * Turns an account's login name into the numeric user ID the backend assigned, as used in
     * favour keys, a sub-reply's UID and the my-posts page URL.
     */
    private static int id(String phone) {
        return Store.number(backend.store.userByName(phone), "ID");
    }

    private static ThreadArea forum() {
        return backend.area(ThreadArea.class);
    }

    /**
     * The cast relies on the factory handing out the life-range client for this server type; its
     * requests carry the token of whoever logged in last.
     */
    private static LifeRangeApiClient api() {
        return (LifeRangeApiClient) ApiClientFactory.getInstance().getServer(ServerType.CHCARE_LIFERANGE_SERVER);
    }

    /** A thread in category 1 that the account publishes, as the publish screen sends it. */
    private static int thread(String phone, String title) throws Exception {
        // Logging in first makes the backend record the thread under this account.
        FamilyJobsTest.logIn(phone);
        // The request body is built by concatenation, so title must not contain a double quote;
        // the new thread's ID is read from the response data.
        return ((BBSView) api().createThread(new Gson().fromJson("{\"CID\":1,\"Title\":\"" + title + "\",\"Content\":\"正文\"}", BBSView.class)).getData()).getID();
    }

    /** A reply to the thread by the account (logged in last). */
    private static int reply(String phone, int tid, String text) throws Exception {
        FamilyJobsTest.logIn(phone);
        // The reply is logged in as phone, so the backend records it as that account's.
        BBSReplyView reply = new Gson().fromJson("{\"TID\":" + tid + ",\"CID\":1,\"Content\":\"" + text + "\"}", BBSReplyView.class);
        // The response data has no typed shape here, so it is written back to JSON and reread as a
        // Map; Gson reads numbers in an untyped Map as Double, hence the Number cast and
        // intValue().
        return ((Number) ((Map<?, ?>) new Gson().fromJson(new Gson().toJson(api().addReply(reply, ApiConfig.getBaseUrl() + "Thread/Reply").getData()), Map.class)).get("ID")).intValue();
    }

    private static Map<String, Object> replyOf(int tid) {
        // Returns the first stored reply with this TID, or null if there is none; equals against
        // the boxed int only matches when the store keeps TID as an Integer.
        for (Map<String, Object> reply : forum().replies.values())
            if (reply.get("TID").equals(tid))
                return reply;
        return null;
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup() takes the screen through create, start and resume and makes it visible, so views
        // and WebView loads exist when it returns.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void tap(View view) {
        view.performClick();
        // Clicks often post work such as showing popups or starting activities; idling runs that
        // work before the test looks for it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String lastUrl(WebView webView) {
        // The last URL given to the WebView, which includes the javascript: calls a screen makes
        // to tell the page about a result.
        return shadowOf(webView).getLastLoadedUrl();
    }

    private static BbsWebInterface bridge(WebView webView) {
        // A bridge is only reachable with JavaScript on, so that is asserted first; the lookup
        // returns null when the screen registered no interface, which one test checks.
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        return (BbsWebInterface) shadowOf(webView).getJavascriptInterface("BBSInterface");
    }

    /** The bridge drops a message that comes within a second of the one before. */
    private static void nextCall() throws InterruptedException {
        // 1001 ms rather than 1000, so the gap is strictly beyond the one-second window.
        Thread.sleep(1001);
    }

    private static Intent started(Activity from) {
        shadowOf(Looper.getMainLooper()).idle();
        // Consumes the oldest intent not yet read, and returns null if nothing was started.
        return shadowOf(from).getNextStartedActivity();
    }

    /** The screen of the type that the activity started for a result last. */
    private static Intent startedForResult(Activity from, Class<?> type) {
        shadowOf(Looper.getMainLooper()).idle();
        Intent last = null;
        // Drains every queued intent and keeps the last one, because a screen may already have
        // started others before this step.
        for (Intent next; (next = shadowOf(from).getNextStartedActivity()) != null; )
            last = next;
        assertEquals(type.getName(), last.getComponent().getClassName());
        return last;
    }

    private static String text(Activity screen, int id) {
        // Trimmed so that padding in a label's text does not affect the comparison.
        return ((TextView) screen.findViewById(id)).getText().toString().trim();
    }

    private static PopupWindow popup() {
        // The latest popup shown anywhere in the app, so it must be read right after the step that
        // shows the wanted popup.
        return shadowOf(CHApplication.getInstance()).getLatestPopupWindow();
    }

    private static void confirm() {
        // Taps the positive button of the newest dialog, which here confirms a delete.
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive));
    }

    /** A thread's detail as the page opens it (BbsWebInterface: url, ID, CID, Title, Pics, Content). */
    private static LifeRangeOpenDetailActivity detail(int tid, int contentType) {
        // Extras match what the page's bridge call puts in: a relative url, the BBSView and LTYPE;
        // the tests pass 1 or 2.
        BBSView bbs = new Gson().fromJson("{\"ID\":" + tid + ",\"CID\":1,\"Title\":\"早睡\",\"Content\":\"正文\"}", BBSView.class);
        return open(LifeRangeOpenDetailActivity.class, new Intent(CHApplication.getInstance(), LifeRangeOpenDetailActivity.class)
                .putExtra("url", "/Circle/html/threadDetail.html?ID=" + tid + "&CID=1").putExtra("BBSView", bbs).putExtra("LTYPE", contentType));
    }

    /** Picks pictures in the gallery through the picker popup that the screen showed. */
    private static void pickPictures(Activity screen, int count) throws Exception {
        // The first line of the picker popup starts the gallery for a result, and that request is
        // captured so the answer can be sent back to it.
        tap(popup().getContentView().findViewById(R.id.txt_popup_alt_line1));
        Intent gallery = shadowOf(screen).getNextStartedActivityForResult().intent;
        ArrayList<String> paths = new ArrayList<String>();
        for (int i = 0; i < count; i++) {
            // Real PNG files are written because the screen uploads them; for count 2 the paths
            // end in forum0.png and forum1.png.
            File photo = new File(screen.getCacheDir(), "forum" + i + ".png");
            try (FileOutputStream out = new FileOutputStream(photo)) {
                Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            paths.add(photo.getPath());
        }
        // Delivers the paths under select_pic_list to onActivityResult, as the gallery would.
        shadowOf(screen).receiveResult(gallery, Activity.RESULT_OK, new Intent().putStringArrayListExtra("select_pic_list", paths));
    }

    /** Types into the reply bar and sends. */
    private static void send(PopupWindow popup, String text) {
        View bar = popup.getContentView();
        ((EditText) bar.findViewById(R.id.et_sendmessage)).setText(text);
        // The send button reads the EditText, so the text has to be set before the tap.
        tap(bar.findViewById(R.id.btn_send));
    }

    @Test
    public void hotListOfTheHeadlineTabOpensAThread() throws Exception {
        // Logs in through the launch screen with a new account before the headline tab is shown.
        MainActivity main = MainActivityJobsTest.logIn(LoginJobsTest.launch(), BackgroundJobsTest.account(backend, "小李"));
        tap(main.findViewById(R.id.bm_btn_hot_circle));
        WebView hot = main.findViewById(R.id.wv_hotCircle);
        assertEquals("file:///android_asset/Circle/html/hot.html", lastUrl(hot));
        BbsWebInterface bridge = bridge(hot);
        assertEquals(ApiConfig.getAccessToken(), bridge.GetToken());
        // GetHost returns the base URL without its trailing slash, so one is added before
        // comparing.
        assertEquals(backend.getBaseUrl(), bridge.GetHost() + "/");

        // Arguments follow the page's call: url, ID, CID, title, picture IDs joined by '|', and
        // content; the screen builds a BBSView from them.
        bridge.GetSkipDetailByUrlMore("/Circle/html/threadDetail.html?ID=5&CID=1", 5, 1, "早睡", "7|8", "十点睡");
        Intent detail = startedForResult(main, LifeRangeOpenDetailActivity.class);
        // A detail opened from the headline list gets LTYPE 2.
        assertEquals(2, detail.getIntExtra("LTYPE", -1));
        assertEquals("十点睡", ((BBSView) detail.getSerializableExtra("BBSView")).getContent());
    }

    @Test
    public void lifeTabPagesOpenACategoryWherePublishingIsLockedToIt() throws Exception {
        MainActivity main = MainActivityJobsTest.logIn(LoginJobsTest.launch(), BackgroundJobsTest.account(backend, "小周"));
        tap(main.findViewById(R.id.bm_btn_life));
        ViewPager pager = main.findViewById(R.id.tab_pager);
        WebView science = pager.getChildAt(0).findViewById(R.id.wb);
        assertEquals("file:///android_asset/Recommend/html/science.html", lastUrl(science));
        // The second tab is tapped before its WebView, at pager child 1, is read.
        tap(main.findViewById(R.id.btn_recommend));
        WebView index = pager.getChildAt(1).findViewById(R.id.wb);
        assertEquals("file:///android_asset/Recommend/html/index.html", lastUrl(index));

        // The category ID, list URL and category name, as the recommend page passes them.
        bridge(index).GetSkipView(1, "/Circle/html/thread.html?CID=1", "健康");
        Intent opened = startedForResult(main, LifeRangeOpenListActivity.class);
        // A category list opened this way gets LTYPE 1.
        assertEquals(1, opened.getIntExtra("LTYPE", -1));
        LifeRangeOpenListActivity list = open(LifeRangeOpenListActivity.class, opened);
        assertEquals("file:///android_asset/Circle/html/thread.html?CID=1", lastUrl(list.findViewById(R.id.wb)));
        // The list's right header button starts publishing with the category ID as a string and
        // its name; class_btn_clickable false keeps the category from being changed.
        tap(((ActivityHeaderLayout) list.findViewById(R.id.title_layt)).getmBtnRt());
        Intent publish = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals(PublishOpenNoteActivity.class.getName(), publish.getComponent().getClassName());
        assertEquals("1", publish.getStringExtra("CID"));
        assertEquals("健康", publish.getStringExtra("CName"));
        assertFalse(publish.getBooleanExtra("class_btn_clickable", true));
    }

    @Test
    public void detailFavoursAndUnfavoursAndTheCollectionDropsAFavour() throws Exception {
        String phone = BackgroundJobsTest.account(backend, "小吴");
        int tid = thread(phone, "早睡");
        LifeRangeOpenDetailActivity detail = detail(tid, 2);
        assertEquals("file:///android_asset/Circle/html/threadDetail.html?ID=" + tid + "&CID=1", lastUrl(detail.findViewById(R.id.wb)));
        // Tells the screen the thread is not yet favoured; the handler runs on the main looper and
        // shows the bottom bar.
        bridge(detail.findViewById(R.id.wb)).SetIsFavor(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, detail.findViewById(R.id.layout).getVisibility());
        tap(detail.findViewById(R.id.collect_layout));
        settle(() -> "已收藏".equals(text(detail, R.id.collect_txt)));
        // Favours are stored per user as 'CID|TID', so thread 5 in category 1 gives '1|5'.
        assertTrue(forum().favoursOf(id(phone)).contains("1|" + tid));
        tap(detail.findViewById(R.id.collect_layout));
        settle(() -> "收藏".equals(text(detail, R.id.collect_txt)));
        assertTrue(forum().favoursOf(id(phone)).isEmpty());

        // Favoured once more so the collection has an entry to drop.
        tap(detail.findViewById(R.id.collect_layout));
        settle(() -> !forum().favoursOf(id(phone)).isEmpty());
        LifeCollectionActivity collection = open(LifeCollectionActivity.class, new Intent(CHApplication.getInstance(), LifeCollectionActivity.class));
        ViewPager pager = collection.findViewById(R.id.tab_pager);
        // The pager's child order need not follow its page order, so the WebView that loaded the
        // collection page is picked after the switch.
        pager.setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        WebView threads = pager.getChildAt(0).findViewById(R.id.wb);
        if (!"file:///android_asset/Circle/html/collection.html".equals(lastUrl(threads)))
            threads = pager.getChildAt(1).findViewById(R.id.wb);
        // DeleteFavor asks for confirmation first; once the backend removes the favour, the screen
        // calls the page's refreshAfterDelete handler with the thread ID.
        bridge(threads).DeleteFavor(tid, 1);
        shadowOf(Looper.getMainLooper()).idle();
        confirm();
        // Copied into an effectively final variable so that the lambda can use it.
        WebView page = threads;
        settle(() -> ("javascript:app.eventHandler('refreshAfterDelete', '" + tid + "')").equals(lastUrl(page)));
        assertTrue(forum().favoursOf(id(phone)).isEmpty());
    }

    @Test
    public void aPostWithPicturesOnlyOpensTheShareBoard() throws Exception {
        // The thread has only picture IDs, with no title or content, yet the share board still
        // opens.
        BBSView bbs = new Gson().fromJson("{\"ID\":5,\"CID\":1,\"Pics\":\"7|8\"}", BBSView.class);
        LifeRangeOpenDetailActivity detail = open(LifeRangeOpenDetailActivity.class, new Intent(CHApplication.getInstance(), LifeRangeOpenDetailActivity.class)
                .putExtra("url", "/Circle/html/threadDetail.html?ID=5&CID=1").putExtra("BBSView", bbs).putExtra("LTYPE", 2));
        tap(detail.findViewById(R.id.share_layout));
        assertTrue(popup() != null && popup().isShowing());
    }

    @Test
    public void replyWithTextAndPicturesFromMyPostsGoesToTheThread() throws Exception {
        String phone = BackgroundJobsTest.account(backend, "小郑");
        int tid = thread(phone, "早睡");
        // LTYPE 1 here, unlike the headline case.
        LifeRangeOpenDetailActivity detail = detail(tid, 1);
        tap(detail.findViewById(R.id.addreply));
        PopupWindow bar = popup();
        // The expand-tagged view in the reply bar opens the picture picker popup.
        tap(bar.getContentView().findViewById(R.id.ly_expend).findViewWithTag("expand"));
        pickPictures(detail, 2);
        send(bar, "说得对");
        // The page is told addreply only after the text and both pictures have been sent.
        settle(() -> "javascript:app.eventHandler('addreply')".equals(lastUrl(detail.findViewById(R.id.wb))));
        Map<String, Object> reply = replyOf(tid);
        assertEquals("说得对", reply.get("Content"));
        // Pics holds the uploaded file IDs joined by '|', so two pictures give two IDs; the second
        // one must name a stored file.
        String[] pics = ((String) reply.get("Pics")).split("\\|");
        assertEquals(2, pics.length);
        assertTrue(backend.store.files.containsKey(Integer.valueOf(pics[1])));
    }

    @Test
    public void replyToAReplyGoesUnderItsFloor() throws Exception {
        String author = BackgroundJobsTest.account(backend, "老王");
        String me = BackgroundJobsTest.account(backend, "小孙");
        int tid = thread(author, "早睡");
        int rid = reply(author, tid, "同意");
        // The replier logs in after the author, so the detail acts as that account.
        FamilyJobsTest.logIn(me);
        LifeRangeOpenDetailActivity detail = detail(tid, 2);
        // Passes the thread ID, the reply ID as the floor being answered and that floor's author
        // name; the other values are passed as the page passes them.
        bridge(detail.findViewById(R.id.wb)).AddSubReplyViewToReply(tid, rid, -1, -1, "老王", 1, 0);
        // Runs main-looper work due within 200 ms, which includes showing the reply bar.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // Waits past the one-second window before sending.
        nextCall();
        send(popup(), "我也是");
        settle(() -> lastUrl(detail.findViewById(R.id.wb)).startsWith("javascript:app.eventHandler('addsubreply'"));
        Map<String, Object> sub = forum().subs.values().stream().filter(s -> s.get("RID").equals(rid)).findFirst().get();
        assertEquals("我也是", sub.get("Content"));
        // The sub-reply carries the logged-in account's ID, not the floor author's.
        assertEquals(id(me), sub.get("UID"));
    }

    @Test
    public void onlyOnesOwnReplyIsDeleted() throws Exception {
        String other = BackgroundJobsTest.account(backend, "老赵");
        String me = BackgroundJobsTest.account(backend, "小钱");
        int tid = thread(other, "早睡");
        int theirs = reply(other, tid, "他的");
        // The second reply's account logs in last, so the detail screen acts as that account.
        int mine = reply(me, tid, "我的");
        LifeRangeOpenDetailActivity detail = detail(tid, 2);
        WebView page = detail.findViewById(R.id.wb);
        BbsWebInterface bridge = bridge(page);
        // The second argument 1 makes the menu show delete; the copy test passes 0, which hides
        // it.
        bridge.OnLongClickCopyAndDel("我的", 1, tid, mine, 0);
        shadowOf(Looper.getMainLooper()).idle();
        tap(popup().getContentView().findViewById(R.id.del_btn));
        // After deleting a reply, the screen calls afterDeleteContent with type 1 and the reply
        // ID.
        settle(() -> ("javascript:app.eventHandler('afterDeleteContent',1 ," + mine + ")").equals(lastUrl(page)));
        assertFalse(forum().replies.containsKey(mine));

        // Without this wait, the bridge would drop the second long click.
        nextCall();
        bridge.OnLongClickCopyAndDel("他的", 1, tid, theirs, 0);
        shadowOf(Looper.getMainLooper()).idle();
        tap(popup().getContentView().findViewById(R.id.del_btn));
        // The menu offers delete, but the backend refuses another account's reply, so the screen
        // shows the delete-failed toast and the reply stays.
        settle(() -> detail.getString(R.string.delete_failed).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(forum().replies.containsKey(theirs));
    }

    @Test
    public void someoneElsesReplyIsCopied() throws Exception {
        LifeRangeOpenDetailActivity detail = detail(5, 2);
        bridge(detail.findViewById(R.id.wb)).OnLongClickCopyAndDel("好文", 0, 5, 9, 0);
        shadowOf(Looper.getMainLooper()).idle();
        PopupWindow menu = popup();
        assertEquals(View.GONE, menu.getContentView().findViewById(R.id.del_btn).getVisibility());
        // Copy puts the text on the clipboard and then dismisses the menu.
        tap(menu.getContentView().findViewById(R.id.copy_btn));
        ClipboardManager clipboard = (ClipboardManager) CHApplication.getInstance().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("好文", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertFalse(menu.isShowing());
    }

    @Test
    public void aPictureShowsFullScreen() throws Exception {
        LifeRangeOpenDetailActivity detail = detail(5, 2);
        // Index 1 with picture IDs '5|6' opens the viewer with both IDs and the pager on the
        // second picture.
        bridge(detail.findViewById(R.id.wb)).ShowImage(1, "5|6");
        Intent shown = started(detail);
        assertEquals(Arrays.asList("5", "6"), shown.getStringArrayListExtra("PicList"));
        DiaryPhotoDetail photos = open(DiaryPhotoDetail.class, shown);
        assertEquals(1, ((ViewPager) photos.findViewById(R.id.diary_photo_pager)).getCurrentItem());
    }

    @Test
    public void publishToTheOpenForumWithCategoryAnonymityPlaceAndPicture() throws Exception {
        FamilyJobsTest.logIn(BackgroundJobsTest.account(backend, "小冯"));
        PublishOpenNoteActivity publish = open(PublishOpenNoteActivity.class, new Intent(CHApplication.getInstance(), PublishOpenNoteActivity.class));
        // Opened with no extras, the screen loads the categories and shows the first one by
        // default.
        settle(() -> "健康".equals(text(publish, R.id.class_btn)));
        View send = ((ActivityHeaderLayout) publish.findViewById(R.id.title_layt)).getmBtnRt();
        tap(send);
        // Sending with no content is refused with a toast asking for content.
        settle(() -> publish.getString(R.string.add_note_content).equals(ShadowToast.getTextOfLatestToast()));

        tap(publish.findViewById(R.id.class_layout));
        GridView grid = popup().getContentView().findViewById(R.id.grid_view);
        // Grid position 1 is the second category, which the backend stores with CID 2.
        tap(grid.getAdapter().getView(1, null, grid));
        assertEquals("美食", text(publish, R.id.class_btn));
        // Tapping the row toggles the anonymity checkbox, which is stored as IsAnonymous.
        tap(publish.findViewById(R.id.authority_lay));
        assertTrue(((CheckBox) publish.findViewById(R.id.authority)).isChecked());
        tap(publish.findViewById(R.id.location_layout));
        Intent poi = shadowOf(publish).getNextStartedActivityForResult().intent;
        assertEquals(FamilyPoiSearchActivity.class.getName(), poi.getComponent().getClassName());
        Location place = new Location();
        place.setAddr("人民公园");
        place.setLat(31.2);
        place.setLng(121.4);
        // The place comes back under location, and its addr becomes the post's Address.
        shadowOf(publish).receiveResult(poi, Activity.RESULT_OK, new Intent().putExtra("location", place));
        KeyBoardEmoBar keys = publish.findViewById(R.id.living_circle_publish_keyboard);
        EditText title = publish.findViewById(R.id.post_title);
        title.requestFocus();
        // The title is focused both in its view and as the activity's current focus before the
        // keyboard bar's last function button, which opens the picture picker here, is tapped.
        shadowOf(publish).setCurrentFocus(title);
        title.setText("周末去哪");
        tap(keys.getFunctionBar().getChildAt(keys.getFunctionBar().getChildCount() - 1));
        pickPictures(publish, 1);
        tap(send);
        settle(publish::isFinishing);
        // The screen finishes with the created post as JSON under bbs, which gives the post ID to
        // look up.
        BBSView sent = new Gson().fromJson(shadowOf(publish).getResultIntent().getStringExtra("bbs"), BBSView.class);
        Map<String, Object> post = forum().posts.get(sent.getID());
        assertEquals(2, post.get("CID"));
        assertEquals(true, post.get("IsAnonymous"));
        assertEquals("人民公园", post.get("Address"));
        // With one picture, Pics is a single file ID without a separator.
        assertTrue(backend.store.files.containsKey(Integer.valueOf((String) post.get("Pics"))));
    }

    @Test
    public void myPostsDeleteOneAndAllCommentsLeadToTheThread() throws Exception {
        String phone = BackgroundJobsTest.account(backend, "小陈");
        int tid = thread(phone, "我的帖");
        // A fresh process means MainActivity below starts from the login screen.
        LoginJobsTest.freshProcess();
        MainActivity main = MainActivityJobsTest.logIn(LoginJobsTest.launch(), phone);
        tap(main.findViewById(R.id.bm_btn_me));
        tap(main.findViewById(R.id.my_post_linearlayout));
        LifeRangeOpenListActivity posts = open(LifeRangeOpenListActivity.class, started(main));
        WebView page = posts.findViewById(R.id.wb);
        // My posts is the user-thread page for this account's ID with PAGETYPE 1.
        assertEquals("file:///android_asset/Circle/html/userThread.html?UID=" + id(phone) + "&PAGETYPE=1", lastUrl(page));
        bridge(page).DeleteNote(tid, 1);
        shadowOf(Looper.getMainLooper()).idle();
        confirm();
        // For a deleted post, afterDeleteContent gets 0 where a deleted reply would pass its ID.
        settle(() -> "javascript:app.eventHandler('afterDeleteContent',1 ,0)".equals(lastUrl(page)));
        assertFalse(forum().posts.containsKey(tid));

        // Opened as from a notification, with Tid and Cid naming the thread whose comments are
        // shown.
        LifeRangeOpenListActivity comments = open(LifeRangeOpenListActivity.class, new Intent(CHApplication.getInstance(), LifeRangeOpenListActivity.class)
                .putExtra("url", "/Community/html/totalComments.html?TID=7&CID=1&FromNotify=1").putExtra("Tid", 7).putExtra("Cid", 1).putExtra("title", "评论"));
        assertEquals("file:///android_asset/Community/html/totalComments.html?TID=7&CID=1&FromNotify=1", lastUrl(comments.findViewById(R.id.wb)));
        bridge(comments.findViewById(R.id.wb));
        // The right header button opens that thread's detail in LifeRangeDetailActivity, built
        // from Tid and Cid.
        tap(((ActivityHeaderLayout) comments.findViewById(R.id.title_layt)).getmBtnRt());
        LifeRangeDetailActivity original = open(LifeRangeDetailActivity.class, started(comments));
        WebView thread = original.findViewById(R.id.wb);
        assertTrue(thread.getSettings().getJavaScriptEnabled());
        assertEquals("file:///android_asset/Circle/html/threadDetail.html?ID=7&CID=1", lastUrl(thread));
        LifeRangeJsBridge circleBridge = (LifeRangeJsBridge) shadowOf(thread).getJavascriptInterface("BBSInterface");
        assertEquals(ApiConfig.getAccessToken(), circleBridge.GetToken());
        // In this bridge the third argument ends up as the BBSView's FID, 12 here.
        circleBridge.GetSkipDetailByUrlMore("/Community/html/threadDetail.html?ID=8&CID=3", 8, 12, "", "圈里的帖", "");
        BBSView circlePost = (BBSView) startedForResult(original, LifeRangeDetailActivity.class).getSerializableExtra("BBSView");
        assertEquals(12, circlePost.getFID());
    }

    @Test
    public void aLinkInAPageOpensTheInAppBrowser() throws Exception {
        LifeRangeOpenDetailActivity detail = detail(5, 2);
        WebView page = detail.findViewById(R.id.wb);
        // A page on the backend's host, made by replacing api/ in the base URL.
        String link = backend.getBaseUrl().replace("api/", "help.html");
        // Returning true means the screen handles the link itself by starting the in-app browser.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, link));
        WebViewUrlActivity browser = open(WebViewUrlActivity.class, started(detail));
        assertEquals(link, lastUrl(browser.findViewById(R.id.wb)));
        bridge(browser.findViewById(R.id.wb));
        // The header's back button finishes the browser.
        tap(((ActivityHeaderLayout) browser.findViewById(R.id.title_layt)).getmBtnBack());
        assertTrue(browser.isFinishing());
    }

    @Test
    public void onlyTheAppsPagesGetTheBridgeAndALinkOutOpensAnotherBrowser() throws Exception {
        WebViewUrlActivity news = open(WebViewUrlActivity.class, new Intent(CHApplication.getInstance(), WebViewUrlActivity.class).putExtra("url", "http://example.org/news1"));
        // A page on another host loads with JavaScript on but without the bridge.
        assertEquals(null, bridge(news.findViewById(R.id.wb)));
        WebViewUrlActivity help = open(WebViewUrlActivity.class, new Intent(CHApplication.getInstance(), WebViewUrlActivity.class)
                .putExtra("url", backend.getBaseUrl().replace("api/", "help.html")));
        WebView page = help.findViewById(R.id.wb);
        assertTrue(bridge(page) != null);
        // A link out of a bridge page is handed to a newly started browser screen instead of
        // loading in place.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://example.org/news1"));
        assertEquals("http://example.org/news1", started(help).getStringExtra("url"));
    }

    @Test
    public void appsRowOfTheMeTabOpensThePageOfTheWebServerSetting() throws Exception {
        // The web server root is the base URL without api/, and the apps page is loaded relative
        // to it.
        String web = backend.getBaseUrl().replace("api/", "");
        AppConfig.getInstance().setWebServerUrl(web);
        MainActivity main = MainActivityJobsTest.logIn(LoginJobsTest.launch(), BackgroundJobsTest.account(backend, "小黄"));
        tap(main.findViewById(R.id.bm_btn_me));
        tap(main.findViewById(R.id.my_app_linearlayout));
        LifeRangeListActivity apps = open(LifeRangeListActivity.class, started(main));
        assertEquals(web + "h5/appwall/recommand.html", lastUrl(apps.findViewById(R.id.wb)));
        // The apps list's layout has no refresh view.
        assertEquals(null, apps.findViewById(R.id.refresh_view));
    }
}
