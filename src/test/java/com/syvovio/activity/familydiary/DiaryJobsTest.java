/*
 * Runs the family diary screens under Robolectric against a BackendServer started once for the
 * class, with two accounts, MUM and DAD, who share one family. The family is built the first time
 * family() runs and reused after that. Each test logs in through FamilyJobsTest.logIn and seeds
 * diaries with write, which calls the diary async API directly. It then opens screens either by
 * the app's own navigation (openFeed from MainActivity's home tab, openDetail from a feed row) or
 * by building an activity from an Intent. Assertions check both the views and the backend's
 * DiaryArea maps. The diary map is cleared before each test and LoginJobsTest.freshProcess runs
 * after each, while the looper-pumping helpers (shown, tap) let clicks, animations and request
 * callbacks finish before anything is asserted.
 */
package com.syvovio.activity.familydiary;

import static com.syvovio.activity.family.FamilyJobsTest.api;
import static com.syvovio.activity.family.FamilyJobsTest.logIn;
import static com.syvovio.activity.login.LoginJobsTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.support.v4.view.ViewPager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.syvovio.chcare.core.webapi.async.ApiRequest;
import cn.syvovio.chcare.core.webapi.async.ApiServerProvider.ApiClientFactory;
import cn.syvovio.chcare.core.webapi.async.ApiServerProvider.ServerType;
import cn.syvovio.chcare.core.webapi.async.FamilyDiaryAsyncApi;
import cn.syvovio.chcare.core.webapi.bean.DiaryInfo;
import cn.syvovio.chcare.core.webapi.bean.Family;
import cn.syvovio.chcare.core.webapi.bean.ResponseBean;
import cn.syvovio.chcare.core.webapi.util.ApiConfig;

import com.syvovio.CHApplication;
import com.syvovio.activity.MainActivity;
import com.syvovio.activity.login.LoginJobsTest;
import com.syvovio.activity.photo.PhotoScrollView;
import com.syvovio.activity.widget.ActivityHeaderLayout;
import com.syvovio.activity.widget.input.KeyBoardEmoBar;
import com.syvovio.activity.widget.input.utils.EmoticonLoader;
import com.syvovio.activity.widget.other.datepicker.SinglePickerPopup;
import com.syvovio.activity.widget.other.pull2refresh.PullToRefreshListView;
import com.syvovio.backend.BackendServer;
import com.syvovio.backend.Store;
import com.syvovio.backend.area.DiaryArea;
import com.syvovio.common.config.AppConfig;
import com.syvovio.common.database.session.UserSession;
import com.syvovio.mhome.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The family diary jobs (D1-D7) against the backend stand-in: two accounts of one family, logged
 * in as the login screen logs them in, each screen opened as the program opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class DiaryJobsTest {
    /**
     * Phone numbers used as login names; id() turns either one into the backend's numeric user ID.
     */
    private static final String MUM = "13700000801", DAD = "13700000802";
    /**
     * Shared by every test in the class, so what backend.store holds carries over from one test to
     * the next.
     */
    private static BackendServer backend;
    /**
     * Zero means the family has not been made yet. It is static because JUnit builds a new
     * instance for each test, and family() uses it as a once-per-class guard.
     */
    private static int familyId;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = BackendServer.start();
        // Points the app's configuration at this server's base URL, so requests made by the
        // screens and by the helpers below all reach it.
        AppConfig.getInstance().setServerUrl(backend.getBaseUrl());
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    /** Mum's family, which Dad joined (once for the class: the stand-in keeps it). */
    @Before
    public void family() throws Exception {
        // Only the first test to run creates the users and the family; later tests reuse familyId
        // and the store's contents.
        if (familyId == 0) {
            for (String phone : new String[] { MUM, DAD }) {
                // Both users get the same password and a nickname. The nicknames show up later in
                // screen text, as in the title "妈妈的时光" and the reply prefix "爸爸：".
                backend.store.addUser(phone, "secret1").put("NickName", phone.equals(MUM) ? "妈妈" : "爸爸");
            }
            logIn(MUM);
            Family family = new Family();
            family.setName("王家");
            // The saved family comes back as the response data; its ID is what later diaries are
            // filed under through setFID.
            familyId = ((Family) api().saveFamily(family).getData()).getID();
            // Dad sends a join request while logged in as himself, then Mum logs back in and
            // accepts it with joinFamily, passing Dad's ID and true.
            logIn(DAD);
            api().join(familyId, null, "");
            logIn(MUM);
            api().joinFamily(familyId, id(DAD), null, true, null);
        }
        // Diaries are cleared before every test so row counts such as rows(feed) == 2 only see
        // diaries that the current test wrote.
        backend.area(DiaryArea.class).diaries.clear();
    }

    @After
    public void loggedOut() throws Exception {
        // Runs after every test, so the next test starts with no user logged in.
        LoginJobsTest.freshProcess();
    }



    private static FamilyDiaryAsyncApi diaryApi() {
        // The factory hands back a general client for the given server type; the cast gives access
        // to the diary calls.
        return (FamilyDiaryAsyncApi) ApiClientFactory.getInstance().getServer(ServerType.CHCARE_FAMILYDIARY_SERVER);
    }

    private static int id(String phone) {
        // Reads the "ID" field of the stored user record for this login name.
        return Store.number(backend.store.userByName(phone), "ID");
    }

    /** The logged-in user writes a diary for the family (priv 1) or for himself (0). */
    private static int write(String text, int priv, File... photos) throws Exception {
        DiaryInfo diary = new DiaryInfo();
        diary.setFID(familyId);
        diary.setText(text);
        diary.setPriv(priv);
        // Weather 2 and mood 3 are fixed for every diary written here; the detail test checks them
        // by the colour of their icons.
        diary.setWeather(2);
        diary.setMood(3);
        // The varargs array is copied into the ArrayList the API takes; with no photos passed, the
        // list is empty and the diary has no pictures.
        ArrayList<File> files = new ArrayList<File>(java.util.Arrays.asList(photos));
        // Returns the new diary's ID taken from the response, which tests then use with diary(id)
        // to read the server's copy.
        return ((DiaryInfo) diaryApi().addPersonalDiary(diary, files).getData()).getID();
    }

    /** Opens the diary from the home tab's diary tile. */
    private static FamilyDiaryActivity openFeed() throws Exception {
        // setup() runs the full create-to-resume lifecycle, so the bottom bar and the home tab
        // exist before they are clicked.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.bm_btn_home).performClick();
        main.findViewById(R.id.diary_layout).performClick();
        // Idling the main looper lets the tile's click handler record its start request before it
        // is read on the next line.
        shadowOf(Looper.getMainLooper()).idle();
        // The feed is built from the Intent MainActivity actually started, so it gets the same
        // extras as in the app.
        return Robolectric.buildActivity(FamilyDiaryActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    private static ListView list(Activity screen) {
        // The pull-to-refresh widget wraps the real ListView; getRefreshableView returns that
        // inner list.
        return ((PullToRefreshListView) screen.findViewById(R.id.family_diary_list)).getRefreshableView();
    }

    private static int rows(Activity screen) {
        // A list with no adapter yet counts as zero rows, so settle can poll this before the first
        // answer arrives without a NullPointerException.
        return list(screen).getAdapter() == null ? 0 : list(screen).getAdapter().getCount();
    }

    private static View row(Activity screen, int position) {
        ListView list = list(screen);
        // Passing a null convertView makes the adapter build a new row view that is not on screen;
        // it is only used to read texts. Clicks go through shown() instead.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View view, int id) {
        // The cast fails if the id belongs to a view that is not a TextView.
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void d1FeedListsTheFamilysDiariesNewestFirstForEachMember() throws Exception {
        // Mum writes one family diary (priv 1) and one private diary (priv 0); Dad then writes one
        // family diary.
        logIn(MUM);
        write("妈妈的第一篇", 1);
        write("妈妈自己看的", 0);
        logIn(DAD);
        write("爸爸的日记", 1);

        FamilyDiaryActivity feed = openFeed();
        // Dad sees 2 rows, not 3, because Mum's private diary is left out of his feed.
        settle(() -> rows(feed) == 2);
        // Dad's diary was written last, so it comes first, ahead of Mum's first diary.
        assertEquals("爸爸的日记", text(row(feed, 0), R.id.diary_content_tv));
        assertEquals("妈妈的第一篇", text(row(feed, 1), R.id.diary_content_tv));

        logIn(MUM);
        FamilyDiaryActivity mumsFeed = openFeed();
        // Mum sees all 3, including her own private diary.
        settle(() -> rows(mumsFeed) == 3);
        // Her private diary sits in position 1 because it is newer than her first diary and older
        // than Dad's.
        assertEquals("妈妈自己看的", text(row(mumsFeed, 1), R.id.diary_content_tv));
    }

    /** The list's row on screen (laid out, so its animations run). */
    private static View shown(Activity screen, int position) {
        ListView list = list(screen);
        // Idling lets the list lay out its children before they are read by index.
        shadowOf(Looper.getMainLooper()).idle();
        // Maps an adapter position to a child index. For example, position 0 with one header view
        // and first visible position 0 gives child 1. If that index is outside the laid-out
        // children, getChildAt returns null.
        return list.getChildAt(position + list.getHeaderViewsCount() - list.getFirstVisiblePosition());
    }

    /** Taps a view and lets its animation and the request it sends finish. */
    private static void tap(View view) {
        view.performClick();
        // Advancing the looper clock by one second also runs runnables posted with a delay up to
        // that long, not only the ones that are already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static Map<String, Object> diary(int id) {
        // The server's stored copy of a diary, keyed by its ID; it is null once the diary has been
        // deleted.
        return backend.area(DiaryArea.class).diaries.get(id);
    }

    @Test
    public void d3LikeAndUnlikeFromTheListAndOpenTheAuthorsDiary() throws Exception {
        logIn(MUM);
        // Mum writes, then Dad opens the feed, so the like below comes from a member who is not
        // the author.
        int id = write("周末去爬山", 1);
        logIn(DAD);
        FamilyDiaryActivity feed = openFeed();
        settle(() -> rows(feed) == 1);

        tap(shown(feed, 0).findViewById(R.id.diary_like_btn));
        // The first tap adds Dad's ID to the server's SupportUsers list, and the row's count label
        // then reads "1".
        settle(() -> ((java.util.List<?>) diary(id).get("SupportUsers")).contains(id(DAD)));
        settle(() -> "1".equals(text(shown(feed, 0), R.id.diary_like_tv)));
        // A second tap on the same button takes the like back, which leaves SupportUsers empty.
        tap(shown(feed, 0).findViewById(R.id.diary_like_btn));
        settle(() -> ((java.util.List<?>) diary(id).get("SupportUsers")).isEmpty());

        // Tapping the author's avatar starts PersonalDiaryActivity with the author's ID in the
        // "UID" extra, as the next lines check.
        shown(feed, 0).findViewById(R.id.diary_user_head).performClick();
        Intent author = shadowOf(feed).getNextStartedActivity();
        assertEquals(PersonalDiaryActivity.class.getName(), author.getComponent().getClassName());
        assertEquals(id(MUM), author.getIntExtra("UID", -1));
    }

    private static String title(Activity screen) {
        // Reads the text of the header's title view.
        return ((ActivityHeaderLayout) screen.findViewById(R.id.title_layt)).getmTitleView().getText().toString();
    }

    /** A small picture file, as the gallery gives it. */
    private static File photo(String name, int color) throws Exception {
        // Files go into the app cache directory under the given name; calling again with the same
        // name overwrites the earlier file.
        File photo = new File(CHApplication.getInstance().getCacheDir(), name);
        // A 40 by 30 bitmap filled with one colour is enough to make each test picture's bytes
        // differ from the others.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // PNG is lossless, so quality 100 has no effect here; the file holds exactly the
            // filled bitmap.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return photo;
    }

    @Test
    public void d2OnePersonsDiaryShowsWhatTheViewerMaySee() throws Exception {
        logIn(MUM);
        write("妈妈的公开日记", 1);
        write("妈妈的私密日记", 0);
        logIn(DAD);
        write("爸爸的日记", 1);
        // Both screens below are opened for Mum's UID; only the viewer who is logged in changes.
        Intent mums = new Intent(CHApplication.getInstance(), PersonalDiaryActivity.class).putExtra("UID", id(MUM));

        PersonalDiaryActivity seenByDad = Robolectric.buildActivity(PersonalDiaryActivity.class, mums).setup().get();
        // Dad, viewing Mum's diaries, sees only her family diary: her private one is hidden, and
        // his own diary is not listed under her UID.
        settle(() -> rows(seenByDad) == 1);
        // Another viewer gets a title built from the owner's nickname.
        assertEquals("妈妈的时光", title(seenByDad));
        assertEquals("妈妈的公开日记", text(row(seenByDad, 0), R.id.diary_content_tv));

        logIn(MUM);
        PersonalDiaryActivity own = Robolectric.buildActivity(PersonalDiaryActivity.class, mums).setup().get();
        // The owner sees both of her diaries, and the header shows the fixed personal_diary string
        // instead of her nickname.
        settle(() -> rows(own) == 2);
        assertEquals(own.getString(R.string.personal_diary), title(own));
        // The private diary was written second, so it comes first in the list.
        assertEquals("妈妈的私密日记", text(row(own, 0), R.id.diary_content_tv));
    }

    @Test
    public void d2OnePersonsDiaryStillListsAfterTheScreenIsRecreated() throws Exception {
        logIn(MUM);
        write("妈妈的公开日记", 1);
        Intent mums = new Intent(CHApplication.getInstance(), PersonalDiaryActivity.class).putExtra("UID", id(MUM));
        // The controller is kept so the same screen can be recreated, which destroys the activity
        // and builds a new one from the same Intent.
        ActivityController<PersonalDiaryActivity> screen = Robolectric.buildActivity(PersonalDiaryActivity.class, mums).setup();
        settle(() -> rows(screen.get()) == 1);
        PersonalDiaryActivity own = screen.recreate().get();
        // The new instance must load its rows again by itself.
        settle(() -> rows(own) == 1);
        shown(own, 0).findViewById(R.id.diary_text_layout).performClick();
        // Tapping a row's text opens the diary with the owner's ID in the "personal_id" extra.
        assertEquals(id(MUM), shadowOf(own).getNextStartedActivity().getIntExtra("personal_id", 0));
    }

    @Test
    public void d4PictureTabShowsTheDiariesPhotosAndOpensThem() throws Exception {
        logIn(MUM);
        // Two photos are uploaded with the diary, and the server stores their IDs joined by '|'.
        int id = write("海边的照片", 1, photo("sea.png", Color.BLUE), photo("sand.png", Color.YELLOW));
        // The '|' is escaped because split takes a regular expression.
        String[] pics = ((String) diary(id).get("Pics")).split("\\|");
        logIn(DAD);
        FamilyDiaryActivity feed = openFeed();
        PhotoScrollView wall = feed.findViewById(R.id.my_scroll_view);
        settle(() -> wall.getAllPicsCount() == 2);
        // The wall's picture URLs have the form base URL + "File?pid=" + picture ID + "&diaryId="
        // + diary ID.
        assertTrue(wall.getAllPics().contains(backend.getBaseUrl() + "File?pid=" + pics[0] + "&diaryId=" + id));

        ViewGroup column = wall.findViewById(R.id.first_column);
        // The first column fills in asynchronously, so this waits for at least one picture view
        // before tapping it.
        settle(() -> column.getChildCount() > 0);
        column.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent viewer = shadowOf(feed).getNextStartedActivity();
        assertEquals("com.syvovio.activity.photo.PhotoDetailsActivity", viewer.getComponent().getClassName());
        // The viewer gets the wall's whole URL list, not just the picture that was tapped.
        assertEquals(wall.getAllPics(), viewer.getStringArrayListExtra("image_urls"));
    }

    /** The colour in the middle of an icon (the placeholders are one colour each: weather 2 grey, mood 3 teal). */
    private static int pixel(Activity screen, int id) {
        // Throws ClassCastException if the icon has not been set to a BitmapDrawable yet. Pixel
        // (8, 8) is read because each icon is filled with a single colour.
        return ((BitmapDrawable) ((ImageView) screen.findViewById(id)).getDrawable()).getBitmap().getPixel(8, 8);
    }

    /** Opens a diary of the feed as its row does. */
    private static FamilyDiaryDetailActivity openDetail(FamilyDiaryActivity feed, int position) throws Exception {
        // Waits until the row is laid out, since shown returns null before that.
        settle(() -> shown(feed, position) != null);
        // Clicking the row's text area is what opens the detail; the Intent it records is read on
        // the next line.
        shown(feed, position).findViewById(R.id.diary_text_layout).performClick();
        Intent detail = shadowOf(feed).getNextStartedActivity();
        return Robolectric.buildActivity(FamilyDiaryDetailActivity.class, detail).setup().get();
    }

    /** The first view under root that is a button with this text. */
    private static View button(View root, String label) {
        // Depth-first search in child order, so the first match in layout order wins. It returns
        // null if nothing matches, and tap(null) would then throw.
        if (root instanceof Button && label.equals(((Button) root).getText().toString())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                // Recursing into each child also reaches buttons nested in inner layouts.
                View found = button(((ViewGroup) root).getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Writes a comment in the detail's emoticon bar and sends it. */
    private static void comment(FamilyDiaryDetailActivity detail, String text) {
        KeyBoardEmoBar bar = detail.findViewById(R.id.diary_detail_keyboard);
        // The text is put straight into the bar's EditText, and the send button is found by its
        // label because it has no id used here.
        bar.getEt_chat().setText(text);
        // tap advances the clock one second, so the send request has time to finish.
        tap(button(bar, detail.getString(R.string.send)));
    }

    private static List<Map<String, Object>> comments() {
        // Copies the server's comments into a list; the order follows the map's iteration order.
        return new ArrayList<Map<String, Object>>(backend.area(DiaryArea.class).comments.values());
    }

    @Test
    public void d8LikeTappedWhileANotifiedDiaryIsStillLoadingIsIgnored() throws Exception {
        logIn(MUM);
        int id = write("晚饭吃面条", 1);
        logIn(DAD);
        // This is the Intent a comment notification opens the detail with: the notify fragment's
        // class name under "activity" and the diary ID under "ID", with no feed involved.
        Intent notified = new Intent(CHApplication.getInstance(), FamilyDiaryDetailActivity.class)
                .putExtra("activity", com.syvovio.activity.notify.DiaryCommentNotifyFragment.class.getName())
                .putExtra("ID", id);
        FamilyDiaryDetailActivity detail;
        // While this block holds the store's monitor, the server's answer for the diary cannot be
        // produced, so the like is tapped before the diary has loaded.
        synchronized (backend.store) { // the stand-in holds the diary's answer back meanwhile
            detail = Robolectric.buildActivity(FamilyDiaryDetailActivity.class, notified).setup().get();
            detail.findViewById(R.id.diary_detail_like_btn).performClick();
        }
        TextView content = detail.findViewById(R.id.diary_detail_content_tv);
        // Waits until the diary's text appears, which means its data has arrived.
        settle(() -> "晚饭吃面条".equals(content.getText().toString()));
        tap(detail.findViewById(R.id.diary_detail_like_btn));
        // Only the like after loading may count. If the early tap had liked the diary, this second
        // tap would unlike it and Dad's ID would not be in SupportUsers.
        settle(() -> ((List<?>) diary(id).get("SupportUsers")).contains(id(DAD)));
    }

    @Test
    public void d5DetailLikesCommentsAndRepliesSeenByTheOtherMember() throws Exception {
        logIn(MUM);
        int id = write("今天包了饺子", 1);
        logIn(DAD);
        // Dad opens Mum's only diary through the real feed row.
        FamilyDiaryDetailActivity dads = openDetail(openFeed(), 0);
        assertEquals("今天包了饺子", ((TextView) dads.findViewById(R.id.diary_detail_content_tv)).getText().toString());
        // The weather 2 and mood 3 that write stored show up as these two placeholder colours.
        assertEquals(0xFF9B9B9B, pixel(dads, R.id.diary_detail_weather));
        assertEquals(0xFF00897B, pixel(dads, R.id.diary_detail_mood));
        // The delete button is hidden for a reader who is not the author.
        assertEquals(View.GONE, dads.findViewById(R.id.diary_detail_delete_btn).getVisibility());
        tap(dads.findViewById(R.id.diary_detail_like_btn));
        settle(() -> ((List<?>) diary(id).get("SupportUsers")).contains(id(DAD)));
        comment(dads, "好吃吗");
        // Exactly one comment on the server means the send went through once.
        settle(() -> comments().size() == 1);

        logIn(MUM);
        FamilyDiaryDetailActivity mums = openDetail(openFeed(), 0);
        ListView replies = mums.findViewById(R.id.diary_detail_reply_list);
        settle(() -> replies.getAdapter().getCount() == 1);
        // A plain comment shows as the author's nickname, a full-width colon, and the text.
        assertEquals("爸爸：好吃吗", ((TextView) replies.getAdapter().getView(0, null, replies)).getText().toString());
        ViewGroup likers = mums.findViewById(R.id.diary_detail_like);
        // One liker view, for Dad's like from earlier in this test.
        assertEquals(1, likers.getChildCount());
        // Liking and unliking twice in a row checks that the toggle still works after a full
        // cycle, not only the first time.
        for (int round = 0; round < 2; round++) {
            tap(mums.findViewById(R.id.diary_detail_like_btn));
            settle(() -> likers.getChildCount() == 2);
            tap(mums.findViewById(R.id.diary_detail_like_btn));
            // After each unlike, both the liker views and the server must drop Mum.
            settle(() -> likers.getChildCount() == 1 && !((List<?>) diary(id).get("SupportUsers")).contains(id(MUM)));
        }
        // Clicking Dad's comment makes the next comment a reply to him.
        replies.performItemClick(null, 0, 0);
        comment(mums, "好吃");
        settle(() -> comments().size() == 2 && replies.getAdapter().getCount() == 2);
        // A reply shows as "<replier> 回复 <replied-to>：<text>"; it is row 1 because it came after
        // Dad's comment.
        assertEquals("妈妈 回复 爸爸：好吃", ((TextView) replies.getAdapter().getView(1, null, replies)).getText().toString());
        // The diary's comment counter counts replies too: 1 comment plus 1 reply gives 2.
        assertEquals(2, Store.number(diary(id), "CommentCnt"));
    }

    @Test
    public void d5DetailGoesToPreviousAndNextAndDeletesOwnDiary() throws Exception {
        logIn(MUM);
        // older is written first, so in the newest-first feed position 0 is newer, "第二天".
        int older = write("第一天", 1);
        int newer = write("第二天", 1);
        FamilyDiaryActivity feed = openFeed();
        settle(() -> rows(feed) == 2);
        FamilyDiaryDetailActivity detail = openDetail(feed, 0);
        TextView content = detail.findViewById(R.id.diary_detail_content_tv);
        // The next button only shows once the screen knows there is a following diary, so tapping
        // before then would do nothing.
        settle(() -> detail.findViewById(R.id.diary_detail_next_btn).getVisibility() == View.VISIBLE);
        // Next moves to the older diary and prev moves back; each tap's one-second idle lets the
        // content be replaced.
        tap(detail.findViewById(R.id.diary_detail_next_btn));
        assertEquals("第一天", content.getText().toString());
        tap(detail.findViewById(R.id.diary_detail_prev_btn));
        assertEquals("第二天", content.getText().toString());

        tap(detail.findViewById(R.id.diary_detail_delete_btn));
        // Deleting asks for confirmation in a dialog; pressing the positive button sends the
        // request.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
        // After deletion the server no longer has the newer diary, and the detail shows the
        // remaining older one.
        settle(() -> !backend.area(DiaryArea.class).diaries.containsKey(newer) && "第一天".equals(content.getText().toString()));
        detail.findViewById(R.id.header_btnback).performClick();
        // Going back returns the IDs of every diary deleted in this detail under "del_diary_id";
        // here that is [newer].
        assertEquals(java.util.Arrays.asList(newer), shadowOf(detail).getResultIntent().getIntegerArrayListExtra("del_diary_id"));
        assertTrue(backend.area(DiaryArea.class).diaries.containsKey(older));
        // The feed receives that result; the row count is checked right away, with no settle, so
        // the row is dropped from the result alone.
        shadowOf(feed).receiveResult(detail.getIntent(), Activity.RESULT_OK, shadowOf(detail).getResultIntent());
        assertEquals(1, rows(feed));
        assertEquals("第一天", text(row(feed, 0), R.id.diary_content_tv));
        // A feed opened anew from the server also has only one row.
        FamilyDiaryActivity again = openFeed();
        settle(() -> rows(again) == 1);
    }

    @Test
    public void d6PhotoViewerSavesThePhotoToTheGallery() throws Exception {
        // Marks external storage as mounted so the viewer's save has somewhere to write.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        logIn(MUM);
        int id = write("花开了", 1, photo("flower.png", Color.RED));
        FamilyDiaryDetailActivity detail = openDetail(openFeed(), 0);
        ((ViewGroup) detail.findViewById(R.id.dairy_detail_photo_gv)).getChildAt(0).performClick();
        // Tapping the first cell of the detail's photo grid (above) opens DiaryPhotoDetail.
        Intent opened = shadowOf(detail).getNextStartedActivity();
        assertEquals(DiaryPhotoDetail.class.getName(), opened.getComponent().getClassName());

        DiaryPhotoDetail viewer = Robolectric.buildActivity(DiaryPhotoDetail.class, opened).setup().get();
        // With a single photo, Pics holds one ID with no '|', so it can be added to the URL
        // directly.
        String url = backend.getBaseUrl() + "File?pid=" + diary(id).get("Pics");
        // Waits until ImageLoader has the picture as a file in its disk cache; the save step
        // checked below copies those bytes.
        settle(() -> ImageLoader.getInstance().getDiskCache().get(url) != null && ImageLoader.getInstance().getDiskCache().get(url).exists());
        tap(viewer.findViewById(R.id.diary_photo_save));
        assertEquals(viewer.getString(R.string.save_photo_success_to_photowalldir), ShadowToast.getTextOfLatestToast());
        // Saved photos go into the configured image directory under external storage.
        File[] saved = new File(Environment.getExternalStorageDirectory(), AppConfig.getInstance().getImageDir()).listFiles();
        // The saved file must match the bytes the server stored for that picture ID, byte for
        // byte.
        assertTrue(java.util.Arrays.equals(java.nio.file.Files.readAllBytes(saved[0].toPath()), backend.store.files.get(Integer.valueOf((String) diary(id).get("Pics")))));
    }

    @Test
    public void d9PhotoGridGivenNoPhotosKeepsNoCellOfThePreviousOnes() throws Exception {
        logIn(MUM);
        write("花开了", 1, photo("bud.png", Color.RED));
        FamilyDiaryDetailActivity detail = openDetail(openFeed(), 0);
        NineGridlayout grid = detail.findViewById(R.id.dairy_detail_photo_gv);
        // The detail built one cell for the diary's one photo.
        assertEquals(1, grid.getChildCount());
        // A null array must remove the earlier cells, not leave them in place.
        grid.setImagesData((String[]) null);
        assertEquals(0, grid.getChildCount());
        grid.setImagesData(new String[] { "1", "2" });
        // New data after that builds exactly one cell per entry.
        assertEquals(2, grid.getChildCount());
    }

    @Test
    public void d7PublishWithEmoticonWeatherMoodPrivacyAndPhotos() throws Exception {
        logIn(MUM);
        FamilyDiaryActivity feed = openFeed();
        // The empty view being set shows the feed has finished its first load, with no diaries.
        settle(() -> list(feed).getEmptyView() != null);
        // The default emoticons are imported before the publish screen opens, and the settle below
        // waits for the first set to hold at least one emoticon.
        EmoticonLoader.importDefaultEmoticons(feed);
        ((ActivityHeaderLayout) feed.findViewById(R.id.title_layt)).getmBtnRt().performClick();
        // The header's right button (clicked above) starts the publish screen; its Intent is read
        // here.
        Intent publishing = shadowOf(feed).getNextStartedActivity();
        settle(() -> !EmoticonLoader.loadEmoticonSets(feed).config.getEmoticonSets().isEmpty()
                && !EmoticonLoader.loadEmoticonSets(feed).config.getEmoticonSets().get(0).getEmoticonList().isEmpty());
        PublishDiaryActivity publish = Robolectric.buildActivity(PublishDiaryActivity.class, publishing).setup().get();
        ActivityHeaderLayout header = publish.findViewById(R.id.title_layt);

        tap(header.getmBtnRt());
        // Publishing with no text only shows a toast; nothing is stored on the server.
        assertEquals(publish.getString(R.string.add_diary_content), ShadowToast.getTextOfLatestToast());
        assertTrue(backend.area(DiaryArea.class).diaries.isEmpty());

        EditText describe = publish.findViewById(R.id.diary_publish_describe_tv);
        // The text field has focus when the screen opens.
        assertEquals(describe, publish.getWindow().getDecorView().findFocus());
        // Also sets the field as the activity's current focus in the shadow, as shadowOf(publish)
        // reports it.
        shadowOf(publish).setCurrentFocus(describe);
        describe.setText("看电影");
        // The caret goes after the three characters, so the emoticon lands at the end and the text
        // becomes "看电影[ee_2]".
        describe.setSelection(3);
        KeyBoardEmoBar bar = publish.findViewById(R.id.diary_publish_keyboard);
        TextView face = (TextView) bar.getFunctionBar().getChildAt(0);
        assertEquals("表情", face.getText().toString());
        // Function bar child 0, labelled "表情", opens the foot panel that holds the emoticon pages.
        tap(face);
        assertEquals(View.VISIBLE, bar.getFootFuncLayout().getVisibility());
        GridView emoticons = (GridView) ((ViewPager) bar.getFootFuncLayout()).getChildAt(0);
        // Picking grid item 1 on the first page inserts "[ee_2]", as checked when the diary is
        // sent.
        emoticons.performItemClick(null, 1, 1);
        // Each icon dialog maps the picked position p to the value p + 1: weather item 2 gives
        // Weather 3, and mood item 4 (below) gives Mood 5.
        tap(publish.findViewById(R.id.diary_publish_weather_tv));
        ((GridView) ShadowDialog.getLatestDialog().findViewById(R.id.grid_icons)).performItemClick(null, 2, 2);
        tap(publish.findViewById(R.id.diary_publish_mood_iv));
        ((GridView) ShadowDialog.getLatestDialog().findViewById(R.id.grid_icons)).performItemClick(null, 4, 4);
        tap(publish.findViewById(R.id.diary_publish_permission_layout));
        SinglePickerPopup privacy = (SinglePickerPopup) shadowOf(CHApplication.getInstance()).getLatestPopupWindow();
        // Choosing "仅自己可见" and confirming sends the diary with Priv 0.
        privacy.onValueChanged("仅自己可见");
        privacy.getContentView().findViewById(R.id.btn_gender_comfirm).performClick();

        ArrayList<String> picked = new ArrayList<String>();
        for (int i = 0; i < 4; i++) {
            // Colours Color.GREEN + i make each of the four files differ, so the byte check at the
            // end can tell them apart.
            picked.add(photo("p" + i + ".png", Color.GREEN + i).getPath());
        }
        TextView addPhoto = (TextView) bar.getFunctionBar().getChildAt(1);
        assertEquals("图片", addPhoto.getText().toString());
        tap(addPhoto);
        // The first line of the popup starts the gallery pick; its Intent is then answered with
        // the four paths under "select_pic_list".
        shadowOf(CHApplication.getInstance()).getLatestPopupWindow().getContentView().findViewById(R.id.txt_popup_alt_line1).performClick();
        Intent gallery = shadowOf(publish).getNextStartedActivity();
        shadowOf(publish).receiveResult(gallery, Activity.RESULT_OK, new Intent().putStringArrayListExtra("select_pic_list", picked));
        // One thumbnail view per picked photo.
        assertEquals(4, ((ViewGroup) publish.findViewById(R.id.diary_publish_image_layout)).getChildCount());
        tap(addPhoto);
        // With four photos already picked, another tap only shows the add_photo_over_msg toast
        // formatted with 4.
        assertEquals(publish.getString(R.string.add_photo_over_msg, 4), ShadowToast.getTextOfLatestToast());

        tap(header.getmBtnRt());
        // The screen finishing shows the upload and save are done.
        settle(publish::isFinishing);
        // It is the only diary because diaries were cleared before the test and the empty attempt
        // stored nothing.
        Map<String, Object> sent = backend.area(DiaryArea.class).diaries.values().iterator().next();
        assertEquals("看电影[ee_2]", sent.get("Text"));
        assertEquals(3, Store.number(sent, "Weather"));
        assertEquals(5, Store.number(sent, "Mood"));
        assertEquals(0, Store.number(sent, "Priv"));
        String[] pics = ((String) sent.get("Pics")).split("\\|");
        assertEquals(4, pics.length);
        // The fourth stored picture matches the fourth picked file, so the upload kept the order
        // of the picks.
        assertTrue(java.util.Arrays.equals(java.nio.file.Files.readAllBytes(new File(picked.get(3)).toPath()),
                backend.store.files.get(Integer.valueOf(pics[3]))));
        // The publish screen returns RESULT_OK to whoever opened it.
        assertEquals(Activity.RESULT_OK, shadowOf(publish).getResultCode());
    }

    @Test
    public void withoutTheServerTheFeedShowsWhatItStored() throws Exception {
        logIn(MUM);
        write("第一篇", 1);
        write("第二篇", 1);
        FamilyDiaryActivity online = openFeed();
        // The first, online open fills whatever the app keeps locally.
        settle(() -> rows(online) == 2);
        // A server that is started and stopped at once leaves a base URL where nothing is
        // listening, so requests fail.
        BackendServer gone = BackendServer.start();
        gone.stop();
        // Only ApiConfig's base URL is redirected here.
        ApiConfig.setBaseUrl(gone.getBaseUrl());
        try {
            FamilyDiaryActivity offline = openFeed();
            // With the server unreachable, the feed still lists both stored diaries, newest first.
            settle(() -> rows(offline) == 2);
            assertEquals("第二篇", text(row(offline, 0), R.id.diary_content_tv));

            ResponseBean<?>[] answer = new ResponseBean<?>[1];
            // Calls the API directly with a callback that just captures the response, to look at
            // where the data came from.
            diaryApi().getFamilyDiaryAsync(familyId, -1, -1, 15, -1, false, new cn.syvovio.chcare.core.webapi.family.DiaryApi<String>(true) {
                @Override
                public String parseResponse(ResponseBean<?> response, ApiRequest request) {
                    answer[0] = response;
                    return null;
                }
            });
            settle(() -> answer[0] != null);
            // isLocData marks an answer built from stored data rather than from the server.
            assertTrue(answer[0].isLocData());
            assertEquals(2, ((List<?>) answer[0].getData()).size());
        } finally {
            // Restores the live server's URL even if an assertion fails, so later tests are not
            // left pointing at the dead address.
            ApiConfig.setBaseUrl(backend.getBaseUrl());
        }
    }
}
