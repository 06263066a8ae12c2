/*
 * Exercises the photo screens under Robolectric against an in-process BackendServer: the home
 * tab's featured photos, the featured-photo picker, the viewer, the collage editor and the older
 * photo-wall screens. A shared family of two accounts is created on the first run of the @Before
 * hook and kept for the whole class. The same hook then empties the photo wall, the diaries and
 * the family's SelectedPics, so each test starts with no photos. Tests seed data through the app's
 * API clients as the logged-in user. Each next screen is built from the intent the previous screen
 * started, waiting with settle or by idling the main looper. After each test the process is reset
 * fresh.
 */
package com.syvovio.activity.photo;

import static com.syvovio.activity.family.FamilyJobsTest.api;
import static com.syvovio.activity.family.FamilyJobsTest.logIn;
import static com.syvovio.activity.login.LoginJobsTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.syvovio.chcare.core.webapi.async.ApiServerProvider.ApiClientFactory;
import cn.syvovio.chcare.core.webapi.async.ApiServerProvider.ServerType;
import cn.syvovio.chcare.core.webapi.async.FamilyDiaryAsyncApi;
import cn.syvovio.chcare.core.webapi.async.TaskRunner;
import cn.syvovio.chcare.core.webapi.bean.DiaryInfo;
import cn.syvovio.chcare.core.webapi.bean.Family;
import cn.syvovio.chcare.core.webapi.bean.OfflineMessageBean;
import cn.syvovio.chcare.core.webapi.bean.SelectedPicsView;
import cn.syvovio.chcare.core.webapi.family.FamilyPhotoHandler;
import cn.syvovio.chcare.core.webapi.photowalll.bean.PhotoView;
import cn.syvovio.chcare.core.webapi.util.ApiConfig;
import cn.syvovio.chcare.message.MessageType;

import com.google.gson.Gson;
import com.syvovio.CHApplication;
import com.syvovio.activity.MainActivity;
import com.syvovio.activity.MainFamilyView;
import com.syvovio.activity.login.LoginJobsTest;
import com.syvovio.activity.familydiary.FamilyDiaryActivity;
import com.syvovio.activity.familydiary.FamilyDiaryDetailActivity;
import com.syvovio.activity.photo.pictab.StickerItem;
import com.syvovio.activity.photo.pictab.StickerView;
import com.syvovio.activity.widget.ActivityHeaderLayout;
import com.syvovio.backend.BackendServer;
import com.syvovio.backend.Store;
import com.syvovio.backend.area.DiaryArea;
import com.syvovio.backend.area.PhotoWallArea;
import com.syvovio.common.config.AppConfig;
import com.syvovio.common.database.session.UserSession;
import com.syvovio.mhome.R;
import com.syvovio.mvc.event.CommandRequest;
import com.syvovio.service.task.receiver.MessageReceiver;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The photo jobs against the backend stand-in: the home tab's photo wall (J19), the featured-photo
 * picker, the photo viewer, the collage editor and the older photo-wall screens; two accounts of
 * one family, each screen opened as the program opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoJobsTest {
    /**
     * Login strings for the two accounts; family() stores their nicknames.
     */
    private static final String MUM = "13700001401", DAD = "13700001402";
    private static BackendServer backend;
    /**
     * Zero means the family is not yet created. Being static, the value survives across test
     * instances, so creation happens only once.
     */
    private static int familyId;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = BackendServer.start();
        AppConfig.getInstance().setServerUrl(backend.getBaseUrl());
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    /** Mum's family, which Dad joined (once for the class: the stand-in keeps it). */
    @Before
    public void family() throws Exception {
        // The backend keeps users and families between tests, so they are created only on the
        // first run.
        if (familyId == 0) {
            for (String phone : new String[] { MUM, DAD }) {
                // Adds each account to the backend store and sets its NickName, which the
                // information screen later shows as the sharer.
                backend.store.addUser(phone, "secret1").put("NickName", phone.equals(MUM) ? "妈妈" : "爸爸");
            }
            logIn(MUM);
            Family family = new Family();
            family.setName("张家");
            familyId = ((Family) api().saveFamily(family).getData()).getID();
            logIn(DAD);
            api().join(familyId, null, "");
            logIn(MUM);
            // Mum approves Dad's join request by his server id, making both of them members.
            api().joinFamily(familyId, id(DAD), null, true, null);
        }
        // Clearing these three keeps photos, diaries and featured picks from earlier tests out of
        // every count and page indicator asserted below.
        backend.area(PhotoWallArea.class).photos.clear();
        backend.area(DiaryArea.class).diaries.clear();
        backend.store.families.get(familyId).remove("SelectedPics");
    }

    @After
    public void loggedOut() throws Exception {
        LoginJobsTest.freshProcess();
    }


    private static TaskRunner photoWall() {
        // The photo-wall API client, as registered under its server type.
        return (TaskRunner) ApiClientFactory.getInstance().getServer(ServerType.CHCARE_PHOTOWALL_SERVER);
    }

    private static int id(String phone) {
        return Store.number(backend.store.userByName(phone), "ID");
    }

    /** A small picture file, as the gallery or the camera gives it. */
    private static File photo(String name, int color) throws Exception {
        File photo = new File(CHApplication.getInstance().getCacheDir(), name);
        // A 40×30 bitmap filled with one colour; the PNG quality argument is ignored for this
        // lossless format.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return photo;
    }

    /** The logged-in user puts a photo on the family album; its ID. */
    private static int upload(String desc, int color) throws Exception {
        // The file name includes the colour value, so differently coloured uploads do not
        // overwrite one another's file.
        return ((PhotoView) photoWall().postPhoto(familyId, desc, photo("wall" + color + ".png", color)).getData()).getID();
    }

    /** The logged-in user writes a family diary with photos; the diary. */
    private static DiaryInfo diary(String text, File... photos) throws Exception {
        DiaryInfo diary = new DiaryInfo();
        diary.setFID(familyId);
        diary.setText(text);
        diary.setPriv(1);
        // The photos are copied into a new ArrayList for the diary API, which takes a list of
        // files.
        return (DiaryInfo) ((FamilyDiaryAsyncApi) ApiClientFactory.getInstance().getServer(ServerType.CHCARE_FAMILYDIARY_SERVER))
                .addPersonalDiary(diary, new ArrayList<File>(Arrays.asList(photos))).getData();
    }

    /**
     * A wall pick carries the photo id as its pics string and a null diary id. A diary pick
     * carries the diary's own pics string and its id.
     */
    private static SelectedPicsView pick(String pics, Integer diaryId) {
        SelectedPicsView pick = new SelectedPicsView();
        pick.setPics(pics);
        pick.setDiaryID(diaryId);
        return pick;
    }

    private static String wallUrl(int photoId) {
        // The URL form under which the screens show a wall photo; the tests compare image URLs in
        // this form.
        return backend.getBaseUrl() + "photo?pid=" + photoId;
    }

    private static String diaryUrl(DiaryInfo diary, int index) {
        // A diary's pics string is '|'-separated. With pics "12|13", index 1 gives
        // "File?pid=13&diaryId=" followed by the diary id.
        return backend.getBaseUrl() + "File?pid=" + diary.getPics().split("\\|")[index] + "&diaryId=" + diary.getID();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The home tab of the main screen, after login. */
    private static MainActivity home() {
        // A fresh main screen on each call, switched to the home tab.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.bm_btn_home).performClick();
        return main;
    }

    /** Taps a view the way a finger does (down, up, then the double-tap wait). */
    private static void touchTap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        // The 400 ms idle lets a pending double-tap timeout expire, so the gesture is handled as a
        // single tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    /** The photo wall item showing this picture. */
    private static View item(PhotoScrollView wall, String url) {
        // The wall lays its items out in three columns, so each column is searched.
        for (int id : new int[] { R.id.first_column, R.id.second_column, R.id.third_column }) {
            ViewGroup column = wall.findViewById(id);
            for (int i = 0; i < column.getChildCount(); i++) {
                View item = column.getChildAt(i);
                // Each item's tag is a PhotoViewHolder whose image view carries its URL under the
                // R.string.image_url key. The method returns null until the item is laid out,
                // which the settle checks poll for.
                if (url.equals(((PhotoScrollView.PhotoViewHolder) item.getTag()).imageView.getTag(R.string.image_url))) {
                    return item;
                }
            }
        }
        return null;
    }

    private static Map<MessageType, List<OfflineMessageBean<?>>> photoWallMessage(int type) {
        // Builds the offline message map the screens handle, holding one photo-wall message whose
        // Type is given. The message is parsed from JSON with Gson.
        Map<MessageType, List<OfflineMessageBean<?>>> messages = new HashMap<MessageType, List<OfflineMessageBean<?>>>();
        messages.put(MessageType.FAMILY_PHOTOWALL_SERVICE_ROUTER, Collections.<OfflineMessageBean<?>>singletonList(
                new Gson().fromJson("{\"Type\":" + type + "}", OfflineMessageBean.class)));
        return messages;
    }

    @Test
    public void homeTabShowsTheFeaturedPhotosOpensThemAndReloadsOnAChange() throws Exception {
        logIn(MUM);
        int wallPhoto = upload("院子里", Color.GREEN);
        DiaryInfo diary = diary("春游", photo("spring.png", Color.YELLOW));
        // Featured order is the wall photo first, then the diary's photo; the viewer and picker
        // intents below keep that order.
        photoWall().setSelectedPics(familyId, Arrays.asList(pick(String.valueOf(wallPhoto), null), pick(diary.getPics(), diary.getID())));

        MainActivity main = home();
        // The page indicator reads "1/2" once both featured photos are loaded.
        settle(() -> "1/2".equals(text(main, R.id.curr_page)));
        ViewPager pager = main.findViewById(R.id.Photo_wall_view_pager);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, pager.getAdapter().getCount());
        touchTap(pager.getChildAt(0).findViewById(R.id.zoom_image_view));
        Intent viewer = shadowOf(main).getNextStartedActivity();
        assertEquals(PhotoDetailsActivity.class.getName(), viewer.getComponent().getClassName());
        // The viewer receives every featured URL in order, not just the tapped one.
        assertEquals(Arrays.asList(wallUrl(wallPhoto), diaryUrl(diary, 0)), viewer.getStringArrayListExtra("image_urls"));
        // The default here is true, so a false result shows the extra was set to false.
        assertFalse(viewer.getBooleanExtra("has_support_comment", true));

        main.findViewById(R.id.photo_wall_list_btn).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult select = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(PhotoSelectActivity.class.getName(), select.intent.getComponent().getClassName());
        // The picker is started for a result with request code 10719.
        assertEquals(10719, select.requestCode);
        assertEquals(Arrays.asList(wallUrl(wallPhoto), diaryUrl(diary, 0)), select.intent.getStringArrayListExtra("selected_list"));

        // 另一位家人改了精选照片：服务器发来 603，照片墙重新加载
        backend.store.families.get(familyId).put("SelectedPics", new ArrayList<Object>(
                ((List<?>) backend.store.families.get(familyId).get("SelectedPics")).subList(0, 1)));
        // The featured list was cut to its first entry on the server just above, so this message
        // should reload the wall to "1/1".
        MainFamilyView home = main.findViewById(R.id.family_view_new);
        home.handleMessages(photoWallMessage(603));
        settle(() -> "1/1".equals(text(main, R.id.curr_page)));

        // 选择页保存后返回 has_change，照片墙重新加载
        photoWall().setSelectedPics(familyId, Arrays.asList(pick(String.valueOf(wallPhoto), null), pick(diary.getPics(), diary.getID())));
        shadowOf(main).receiveResult(select.intent, Activity.RESULT_OK, new Intent().putExtra("has_change", true));
        settle(() -> "1/2".equals(text(main, R.id.curr_page)));
    }

    @Test
    public void homeTabShowsTheStoredFeaturedPhotosWhenTheServerCannotBeReached() throws Exception {
        logIn(MUM);
        int wallPhoto = upload("阳台", Color.BLUE);
        photoWall().setSelectedPics(familyId, Collections.singletonList(pick(String.valueOf(wallPhoto), null)));
        MainActivity online = home();
        // A first online load. The offline home tab below then expects the same "1/1" without
        // reaching the server.
        settle(() -> "1/1".equals(text(online, R.id.curr_page)));

        // Port 1 on the loopback address refuses connections, so every API call fails. The finally
        // block restores the real URL for later tests.
        ApiConfig.setBaseUrl("http://127.0.0.1:1/api/");
        try {
            MainActivity offline = home();
            settle(() -> "1/1".equals(text(offline, R.id.curr_page)));
            assertEquals(View.VISIBLE, offline.findViewById(R.id.Photo_wall_view_pager).getVisibility());
        } finally {
            ApiConfig.setBaseUrl(backend.getBaseUrl());
        }
    }
    /** The featured-photo picker, opened from the home tab's "select" button. */
    private static PhotoSelectActivity openPicker() throws Exception {
        MainActivity main = home();
        // 两者起初都可见：照片墙加载后只有其一可见
        settle(() -> main.findViewById(R.id.Photo_wall_view_pager).getVisibility()
                != main.findViewById(R.id.no_photo_img).getVisibility());
        main.findViewById(R.id.photo_wall_list_btn).performClick();
        // Android hands the picker a copy of the intent (parcelled), not the home tab's own list
        android.os.Parcel parcel = android.os.Parcel.obtain();
        // The parcel round trip gives the picker its own copy of the intent's lists.
        shadowOf(main).getNextStartedActivity().writeToParcel(parcel, 0);
        // Rewinds the parcel so that reading starts at the data just written.
        parcel.setDataPosition(0);
        return Robolectric.buildActivity(PhotoSelectActivity.class, Intent.CREATOR.createFromParcel(parcel)).setup().get();
    }

    @Test
    public void pickerPicksUpToTenFromTheWallAndTheDiariesRemovesAndSaves() throws Exception {
        logIn(MUM);
        int yard = upload("院子", Color.GREEN), balcony = upload("阳台", Color.BLUE);
        DiaryInfo diary = diary("春游", photo("spring.png", Color.YELLOW));
        // The yard photo starts out featured, so the picker opens at 1 of 10.
        photoWall().setSelectedPics(familyId, Collections.singletonList(pick(String.valueOf(yard), null)));

        PhotoSelectActivity picker = openPicker();
        PhotoScrollView wall = picker.findViewById(R.id.my_scroll_view);
        // Three pictures in all: two wall photos and the diary's photo. The description must show
        // one of ten picked before clicking starts.
        settle(() -> wall.getAllPicsCount() == 3 && item(wall, diaryUrl(diary, 0)) != null
                && picker.getString(R.string.has_select_photo_desc, 1, 10).equals(text(picker, R.id.desc_txt)));
        item(wall, wallUrl(balcony)).performClick();
        // Picking the balcony and the diary photo takes the count from 1 to 3.
        item(wall, diaryUrl(diary, 0)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(picker.getString(R.string.has_select_photo_desc, 3, 10), text(picker, R.id.desc_txt));
        // Picking an already-picked photo again only raises a toast and leaves the count
        // unchanged.
        item(wall, wallUrl(balcony)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("已经选择了这张照片了！", ShadowToast.getTextOfLatestToast());

        ViewGroup picks = picker.findViewById(R.id.selected_image_layout);
        assertEquals(3, picks.getChildCount());
        // Removes the first pick, the preselected yard photo. The saved order is then the balcony
        // followed by the diary photo.
        picks.getChildAt(0).findViewById(R.id.del_btn).performClick();
        assertEquals(picker.getString(R.string.has_select_photo_desc, 2, 10), text(picker, R.id.desc_txt));

        ((ActivityHeaderLayout) picker.findViewById(R.id.title_layout)).getmBtnRt().performClick();
        // Saving goes to the server in the background, and the picker finishes afterwards.
        settle(picker::isFinishing);
        assertTrue(shadowOf(picker).getResultIntent().getBooleanExtra("has_change", false));
        List<?> saved = (List<?>) backend.store.families.get(familyId).get("SelectedPics");
        assertEquals(String.valueOf(balcony), ((Map<?, ?>) saved.get(0)).get("Pics"));
        assertEquals(diary.getPics(), ((Map<?, ?>) saved.get(1)).get("Pics"));
        // A diary pick is saved with the diary's pics string and its numeric DiaryID.
        assertEquals((int) diary.getID(), Store.number((Map<String, Object>) saved.get(1), "DiaryID"));
        // 本机的精选照片随之更新（首页连不上服务器时显示它们）
        settle(() -> new FamilyPhotoHandler<Object>().getFamilySelectPhotos(familyId, true).getData() != null
                && ((List<?>) new FamilyPhotoHandler<Object>().getFamilySelectPhotos(familyId, true).getData()).size() == 2);

        // 已选满十张时不能再选
        ArrayList<String> ten = new ArrayList<String>();
        // Ten URLs for ids 1000 to 1009, which were never uploaded; they only fill the picked list
        // up to the limit.
        for (int i = 0; i < 10; i++) {
            ten.add(wallUrl(1000 + i));
        }
        // Opened directly with the full list, so any further pick must be refused.
        PhotoSelectActivity full = Robolectric.buildActivity(PhotoSelectActivity.class,
                new Intent(picker, PhotoSelectActivity.class).putStringArrayListExtra("selected_list", ten)).setup().get();
        PhotoScrollView fullWall = full.findViewById(R.id.my_scroll_view);
        settle(() -> item(fullWall, wallUrl(yard)) != null);
        item(fullWall, wallUrl(yard)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(full.getString(R.string.add_photo_over_msg, 10), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pickerReopenedWithNoFamilyInMemoryClosesItsDialogOnDone() throws Exception {
        logIn(MUM);
        // 进程重启后 Android 重建选图页：内存里已没有当前家庭
        UserSession.CurrentFamilyCache.setCurrentFamily(null);
        // Built straight from an intent with an empty selected list, as Android would rebuild it,
        // while no current family is held in memory.
        PhotoSelectActivity picker = Robolectric.buildActivity(PhotoSelectActivity.class,
                new Intent(CHApplication.getInstance(), PhotoSelectActivity.class).putStringArrayListExtra("selected_list", new ArrayList<String>())).setup().get();
        ((ActivityHeaderLayout) picker.findViewById(R.id.title_layout)).getmBtnRt().performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Pressing done in that state leaves no dialog showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void pickerDeletesAWallPhotoButNotADiaryPhoto() throws Exception {
        logIn(MUM);
        int yard = upload("院子", Color.GREEN);
        DiaryInfo diary = diary("春游", photo("spring.png", Color.YELLOW));
        PhotoSelectActivity picker = openPicker();
        PhotoScrollView wall = picker.findViewById(R.id.my_scroll_view);
        settle(() -> item(wall, wallUrl(yard)) != null && item(wall, diaryUrl(diary, 0)) != null);

        // A long click on a diary photo only raises a toast and deletes nothing.
        item(wall, diaryUrl(diary, 0)).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("这张照片是来自日记的照片，此处无法删除！！", ShadowToast.getTextOfLatestToast());

        item(wall, wallUrl(yard)).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The long click on a wall photo asks for confirmation; the positive button deletes it.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
        // Only the diary's photo remains after the deletion.
        settle(() -> wall.getAllPicsCount() == 1);
        assertFalse(backend.area(PhotoWallArea.class).photos.containsKey(yard));
        assertEquals(picker.getString(R.string.delete_success), ShadowToast.getTextOfLatestToast());
    }
    /** The photo viewer, opened from the diary's picture wall at its first photo. */
    private static PhotoDetailsActivity openViewerFromTheDiary() throws Exception {
        MainActivity main = home();
        main.findViewById(R.id.diary_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        FamilyDiaryActivity feed = Robolectric.buildActivity(FamilyDiaryActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        PhotoScrollView wall = feed.findViewById(R.id.my_scroll_view);
        // The two-photo diaries that the viewer tests post give exactly two pictures on the feed's
        // wall.
        settle(() -> wall.getAllPicsCount() == 2 && item(wall, wall.getPicUrl(0)) != null);
        item(wall, wall.getPicUrl(0)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The viewer is built from the intent started by the tapped feed item, so it opens at that
        // item's photo.
        return Robolectric.buildActivity(PhotoDetailsActivity.class, shadowOf(feed).getNextStartedActivity()).setup().get();
    }

    /** Opens the viewer's menu (its "more" button) and taps an entry. */
    private static void menu(PhotoDetailsActivity viewer, int entry) {
        viewer.findViewById(R.id.setting_photo).performClick();
        android.widget.PopupWindow menu = shadowOf(CHApplication.getInstance()).getLatestPopupWindow();
        assertTrue(menu.isShowing());
        menu.getContentView().findViewById(entry).performClick();
        // Choosing an entry also dismisses the menu.
        assertFalse(menu.isShowing());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void viewerSwipesLikesAndCommentsADiaryPhoto() throws Exception {
        logIn(MUM);
        DiaryInfo diary = diary("海边", photo("sea.png", Color.BLUE), photo("sand.png", Color.YELLOW));
        // Mum posts the diary and Dad views it, so the like recorded below is Dad's.
        logIn(DAD);
        PhotoDetailsActivity viewer = openViewerFromTheDiary();
        assertEquals("1/2", text(viewer, R.id.page_text));
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.bottom_layout).getVisibility());
        // The like count starts at "0" once the diary's data has loaded.
        settle(() -> "0".equals(text(viewer, R.id.btn_support)));

        viewer.findViewById(R.id.btn_support).performClick();
        settle(() -> "1".equals(text(viewer, R.id.btn_support)));
        // The server records Dad's id in the diary's SupportUsers list.
        assertEquals(Collections.singletonList(id(DAD)), backend.area(DiaryArea.class).diaries.get(diary.getID()).get("SupportUsers"));

        ((ViewPager) viewer.findViewById(R.id.view_pager)).setCurrentItem(1);
        // Turning the pager updates the page indicator to the second of two photos.
        assertEquals("2/2", text(viewer, R.id.page_text));

        viewer.findViewById(R.id.btn_comment).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult comment = shadowOf(viewer).getNextStartedActivityForResult();
        assertEquals(FamilyDiaryDetailActivity.class.getName(), comment.intent.getComponent().getClassName());
        // The comment screen is started for a result with request code 221 and carries the whole
        // diary.
        assertEquals(221, comment.requestCode);
        assertEquals(diary.getID(), ((DiaryInfo) comment.intent.getSerializableExtra("select_diary")).getID());

        viewer.findViewById(R.id.btn_back).performClick();
        // On back, the result maps the diary's id to the liker's id as a string.
        assertEquals(String.valueOf(id(DAD)), ((Map<?, ?>) shadowOf(viewer).getResultIntent().getSerializableExtra("support_diary_id")).get(diary.getID()));
    }

    @Test
    public void viewerSavesThePhotoToTheGalleryAndSharesIt() throws Exception {
        // Saving to the gallery needs mounted external storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        logIn(MUM);
        DiaryInfo diary = diary("海边", photo("sea.png", Color.BLUE), photo("sand.png", Color.YELLOW));
        PhotoDetailsActivity viewer = openViewerFromTheDiary();
        String url = viewer.getIntent().getStringArrayListExtra("image_urls").get(0);
        // Both saving and sharing read the image loader's disk-cached file, so the test waits
        // until that file exists.
        settle(() -> ImageLoader.getInstance().getDiskCache().get(url) != null && ImageLoader.getInstance().getDiskCache().get(url).exists());

        menu(viewer, R.id.layout_view_save);
        assertEquals(viewer.getString(R.string.save_photo_success_to_photowalldir), ShadowToast.getTextOfLatestToast());
        File[] saved = new File(Environment.getExternalStorageDirectory(), AppConfig.getInstance().getImageDir()).listFiles();
        // The gallery copy is byte-for-byte the cached file.
        assertTrue(Arrays.equals(java.nio.file.Files.readAllBytes(saved[0].toPath()),
                java.nio.file.Files.readAllBytes(ImageLoader.getInstance().getDiskCache().get(url).toPath())));

        menu(viewer, R.id.layout_share);
        android.widget.PopupWindow board = shadowOf(CHApplication.getInstance()).getLatestPopupWindow();
        board.getContentView().findViewById(R.id.wechat).performClick();
        // The last request recorded by WXAPIFactory is the share; it must point at the cached
        // image path.
        SendMessageToWX.Req sent = (SendMessageToWX.Req) WXAPIFactory.sentRequests.get(WXAPIFactory.sentRequests.size() - 1);
        assertEquals(ImageLoader.getInstance().getDiskCache().get(url).getPath(), ((WXImageObject) sent.message.mediaObject).imagePath);
    }
    private static void touch(View view, int action, float x, float y) {
        // A single event at the current time, with no history, is enough for the view's drag
        // handling.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** The background the collage is drawn on (the view draws it under the photos). */
    private static Bitmap background(StickerView stickers) throws Exception {
        // Reads the private backgroundBitmap field by reflection, since the view exposes no getter
        // for it.
        java.lang.reflect.Field field = StickerView.class.getDeclaredField("backgroundBitmap");
        field.setAccessible(true);
        return (Bitmap) field.get(stickers);
    }

    /** The sticker's mapped points as last drawn (corners A, B, C, D, then the centre). */
    private static float[] drawn(StickerView stickers, int index) {
        // Drawing the view refreshes the stickers' mapped points. The array is cloned so that
        // later gestures do not change it.
        stickers.convertViewToBitmap(stickers);
        return stickers.getStickerList().get(index).getMappedPoints().clone();
    }

    @Test
    public void collageTakesABackgroundDragsRotatesScalesDeletesAndSaves() throws Exception {
        ArrayList<String> picked = new ArrayList<String>();
        for (int color : new int[] { Color.RED, Color.GREEN, Color.BLUE }) {
            picked.add(photo("collage" + color + ".png", color).getPath());
        }
        // need_result makes the editor return the saved file's path rather than going on
        // elsewhere.
        PhotoEditActivity editor = Robolectric.buildActivity(PhotoEditActivity.class, new Intent(CHApplication.getInstance(), PhotoEditActivity.class)
                .putStringArrayListExtra("select_pic_list", picked).putExtra("need_result", true)).setup().get();
        // One second of idling lets the three picked files load as stickers.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        StickerView stickers = editor.findViewById(R.id.sticker_view);
        assertEquals(3, stickers.getStickerList().size());

        assertEquals(0xFFFFE0B2, background(stickers).getPixel(2, 2));
        GridView strip = editor.findViewById(R.id.list);
        // Clicking the second background in the strip replaces the default background colour.
        strip.performItemClick(strip.getAdapter().getView(1, null, strip), 1, 1);
        assertEquals(0xFFBBDEFB, background(stickers).getPixel(2, 2));

        // 拖动最上面的照片
        float[] before = drawn(stickers, 2);
        // Indices 8 and 9 are the centre. Pressing there and moving by (20, 10) should shift the
        // centre by the same amount, within half a pixel.
        touch(stickers, MotionEvent.ACTION_DOWN, before[8], before[9]);
        touch(stickers, MotionEvent.ACTION_MOVE, before[8] + 20, before[9] + 10);
        touch(stickers, MotionEvent.ACTION_UP, before[8] + 20, before[9] + 10);
        float[] moved = drawn(stickers, 2);
        assertEquals(before[8] + 20, moved[8], 0.5f);
        assertEquals(before[9] + 10, moved[9], 0.5f);

        // 拖动右下角的按钮：转 30 度并放大 1.5 倍
        double radius = Math.hypot(moved[4] - moved[8], moved[5] - moved[9]);
        // The target lies 30° further round from the centre than corner C, at 1.5 times its
        // distance. A radius of 60 becomes 90.
        double angle = Math.atan2(moved[5] - moved[9], moved[4] - moved[8]) + Math.toRadians(30);
        // Corner C, at indices 4 and 5, holds the rotate-and-scale handle.
        touch(stickers, MotionEvent.ACTION_DOWN, moved[4], moved[5]);
        touch(stickers, MotionEvent.ACTION_MOVE, (float) (moved[8] + 1.5 * radius * Math.cos(angle)), (float) (moved[9] + 1.5 * radius * Math.sin(angle)));
        touch(stickers, MotionEvent.ACTION_UP, (float) (moved[8] + 1.5 * radius * Math.cos(angle)), (float) (moved[9] + 1.5 * radius * Math.sin(angle)));
        float[] turned = drawn(stickers, 2);
        // Allows one pixel of error in the new radius and 0.02 rad in the new angle.
        assertEquals(1.5 * radius, Math.hypot(turned[4] - turned[8], turned[5] - turned[9]), 1);
        assertEquals(angle, Math.atan2(turned[5] - turned[9], turned[4] - turned[8]), 0.02);

        // 左上角的按钮删除照片，最少留两张
        touch(stickers, MotionEvent.ACTION_DOWN, turned[0], turned[1]);
        // Tapping corner A, at indices 0 and 1, deletes the topmost sticker, leaving 2 of 3.
        touch(stickers, MotionEvent.ACTION_UP, turned[0], turned[1]);
        assertEquals(2, stickers.getStickerList().size());
        // After the deletion, index 1 is the topmost sticker; deleting it must fail because at
        // least two must remain.
        float[] next = drawn(stickers, 1);
        touch(stickers, MotionEvent.ACTION_DOWN, next[0], next[1]);
        touch(stickers, MotionEvent.ACTION_UP, next[0], next[1]);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, stickers.getStickerList().size());
        assertEquals("拼图照片不能低于两张哦", ShadowToast.getTextOfLatestToast());

        ((ActivityHeaderLayout) editor.findViewById(R.id.title_layt)).getmBtnRt().performClick();
        // Saving writes the collage in the background before finishing.
        settle(editor::isFinishing);
        File saved = new File(shadowOf(editor).getResultIntent().getStringExtra("select_pic"));
        // The saved image is as wide as the sticker view.
        assertEquals(stickers.getWidth(), android.graphics.BitmapFactory.decodeFile(saved.getPath()).getWidth());
    }
    @Test
    public void olderWallLoadsUploadsSelectsSavesDeletesAndRefreshesOnAMessage() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        logIn(MUM);
        int yard = upload("院子", Color.GREEN);
        PhotoWallActivity wall = Robolectric.buildActivity(PhotoWallActivity.class).setup().get();
        PhotoScrollView photos = wall.findViewById(R.id.my_scroll_view);
        // Waits for the one uploaded yard photo.
        settle(() -> photos.getAllPicsCount() == 1);

        // 从相册选一张照片，写上描述后上传
        wall.findViewById(R.id.add_photo).performClick();
        // The popup's first line picks from the gallery. Returning select_pic_list makes the wall
        // start the upload screen for that file.
        shadowOf(CHApplication.getInstance()).getLatestPopupWindow().getContentView().findViewById(R.id.txt_popup_alt_line1).performClick();
        Intent gallery = shadowOf(wall).getNextStartedActivity();
        shadowOf(wall).receiveResult(gallery, Activity.RESULT_OK, new Intent().putStringArrayListExtra("select_pic_list",
                new ArrayList<String>(Collections.singletonList(photo("new.png", Color.RED).getPath()))));
        Intent toUpload = shadowOf(wall).getNextStartedActivity();
        UploadPhotoActivity upload = Robolectric.buildActivity(UploadPhotoActivity.class, toUpload).setup().get();
        ((EditText) upload.findViewById(R.id.describe)).setText("新照片");
        upload.findViewById(R.id.ok).performClick();
        settle(upload::isFinishing);
        // The upload screen's result is fed back to the wall, which then shows two photos.
        shadowOf(wall).receiveResult(toUpload, Activity.RESULT_OK, shadowOf(upload).getResultIntent());
        assertEquals(2, photos.getAllPicsCount());
        int added = shadowOf(upload).getResultIntent().getIntExtra("photo_id", 0);
        assertEquals("新照片", backend.area(PhotoWallArea.class).photos.get(added).get("Desc"));

        // 拍照：相机把照片写到交给它的文件，再上传
        wall.findViewById(R.id.add_photo).performClick();
        // The second line opens the camera with an EXTRA_OUTPUT file. A picture is copied there,
        // and a null result intent is enough for the wall to start the upload for that path.
        shadowOf(CHApplication.getInstance()).getLatestPopupWindow().getContentView().findViewById(R.id.txt_popup_alt_line2).performClick();
        Intent camera = shadowOf(wall).getNextStartedActivity();
        File shot = new File(((android.net.Uri) camera.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT)).getPath());
        java.nio.file.Files.copy(photo("shot.png", Color.CYAN).toPath(), shot.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        shadowOf(wall).receiveResult(camera, Activity.RESULT_OK, null);
        assertEquals(shot.getPath(), shadowOf(wall).getNextStartedActivity().getStringExtra("photo_file"));

        // 长按进入选择模式：全选、存到手机
        settle(() -> photos.getAllPics().stream().allMatch(url -> ImageLoader.getInstance().getDiskCache().get(url) != null));
        // A long click enters select mode and shows the delete bar.
        item(photos, wallUrl(yard)).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, wall.findViewById(R.id.linearlayout_delete).getVisibility());
        wall.findViewById(R.id.select_all).performClick();
        wall.findViewById(R.id.save_to_phone).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(wall.getString(R.string.save_photo_success_to_photowalldir), ShadowToast.getTextOfLatestToast());
        // Both photos, all selected, are written to the image directory on external storage.
        assertEquals(2, new File(Environment.getExternalStorageDirectory(), AppConfig.getInstance().getImageDir()).listFiles().length);
        // Saving also leaves select mode.
        assertEquals(View.GONE, wall.findViewById(R.id.linearlayout_delete).getVisibility());

        // 选中一张删除；返回键先退出选择模式
        item(photos, wallUrl(yard)).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Only the long-clicked yard photo is selected, so only it is deleted on the server.
        wall.findViewById(R.id.delete_all_photo).performClick();
        settle(() -> photos.getAllPicsCount() == 1);
        assertFalse(backend.area(PhotoWallArea.class).photos.containsKey(yard));
        item(photos, wallUrl(added)).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Back first leaves select mode without finishing the screen.
        wall.onBackPressed();
        assertEquals(View.GONE, wall.findViewById(R.id.linearlayout_delete).getVisibility());
        assertFalse(wall.isFinishing());

        // 服务器发来照片墙有新照片的消息（201）
        int porch = upload("门廊", Color.MAGENTA);
        // After Porch is uploaded, type 201 makes the wall reload, taking it from one photo to
        // two.
        wall.handleMessages(photoWallMessage(201));
        settle(() -> photos.getAllPicsCount() == 2);

        // 一张照片的信息：描述、日期、上传的人
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("photo_id", porch);
        // The photo-information screen is opened through the app's command dispatcher with a
        // photo_id; nextStarted yields the intent it started.
        CHApplication.getInstance().go("chidentitycommand", new CommandRequest(0, "PhotoInformationActivity", data), null, true, false);
        PhotoInformationActivity info = Robolectric.buildActivity(PhotoInformationActivity.class,
                com.syvovio.activity.login.LoginJobsTest.nextStarted(wall)).setup().get();
        assertEquals("门廊", text(info, R.id.describe));
        assertEquals("妈妈", text(info, R.id.share_people));
        // The share date is expected to be today's date in yyyy-MM-dd form.
        assertEquals(new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date()), text(info, R.id.share_time));

        // 连不上服务器时显示本机保存的照片
        ApiConfig.setBaseUrl("http://127.0.0.1:1/api/");
        try {
            // With the server unreachable, a new wall shows the two photos stored earlier.
            PhotoScrollView offline = Robolectric.buildActivity(PhotoWallActivity.class).setup().get().findViewById(R.id.my_scroll_view);
            settle(() -> offline.getAllPicsCount() == 2);
        } finally {
            ApiConfig.setBaseUrl(backend.getBaseUrl());
        }
    }

    @Test
    public void olderWallClosedNoLongerTakesOfflineMessages() throws Exception {
        logIn(MUM);
        // The activity is created, set up and then destroyed before the check.
        PhotoWallActivity wall = Robolectric.buildActivity(PhotoWallActivity.class).setup().destroy().get();
        // Reads MessageReceiver's private messageHandlers list by reflection. The destroyed wall
        // must no longer be in it.
        java.lang.reflect.Field handlers = MessageReceiver.class.getDeclaredField("messageHandlers");
        handlers.setAccessible(true);
        assertFalse(((List<?>) handlers.get(MessageReceiver.getInstance())).contains(wall));
    }

    @Test
    public void photoInformationOpensBeforeThePhotoArrivesThenShowsIt() throws Exception {
        logIn(MUM);
        PhotoWallActivity wall = Robolectric.buildActivity(PhotoWallActivity.class).setup().get();
        settle(() -> true);
        int porch = upload("门廊", Color.MAGENTA);
        java.util.concurrent.CountDownLatch sent = new java.util.concurrent.CountDownLatch(1);
        // Replaces the photo route with one that waits on the latch before returning the stored
        // file. The information screen therefore opens before its picture arrives.
        backend.route("GET", "photo", request -> {
            sent.await();
            return backend.store.files.get(Integer.valueOf(request.query.get("pid")));
        });
        try {
            CHApplication.getInstance().go("chidentitycommand", new CommandRequest(0, "PhotoInformationActivity",
                    new HashMap<String, Object>(Collections.singletonMap("photo_id", porch))), null, true, false);
            ImageView photo = Robolectric.buildActivity(PhotoInformationActivity.class, LoginJobsTest.nextStarted(wall)).setup().get()
                    .findViewById(R.id.photo);
            java.util.function.BooleanSupplier shown = () -> photo.getDrawable() instanceof android.graphics.drawable.BitmapDrawable
                    && ((android.graphics.drawable.BitmapDrawable) photo.getDrawable()).getBitmap().getPixel(0, 0) == Color.MAGENTA;
            // The picture must not be shown yet, since the route is still waiting on the latch.
            assertFalse(shown.getAsBoolean());
            sent.countDown();
            settle(shown);
        } finally {
            // The latch is released again even when an assertion fails, so the waiting route
            // returns. The photo-wall area is then registered on the backend once more.
            sent.countDown();
            backend.area(PhotoWallArea.class).register(backend);
        }
    }
}
