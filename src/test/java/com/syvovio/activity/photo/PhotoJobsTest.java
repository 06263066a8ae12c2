package com.syvovio.activity.photo;

import static com.syvovio.activity.familydiary.DiaryJobsTest.logIn;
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
import cn.syvovio.chcare.core.webapi.async.FamilyApi;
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
    private static final String MUM = "13700001401", DAD = "13700001402";
    private static BackendServer backend;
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
        if (familyId == 0) {
            for (String phone : new String[] { MUM, DAD }) {
                backend.store.addUser(phone, "secret1").put("NickName", phone.equals(MUM) ? "妈妈" : "爸爸");
            }
            logIn(MUM);
            Family family = new Family();
            family.setName("张家");
            familyId = ((Family) familyApi().saveFamily(family).getData()).getID();
            logIn(DAD);
            familyApi().join(familyId, null, "");
            logIn(MUM);
            familyApi().joinFamily(familyId, id(DAD), null, true, null);
        }
        backend.area(PhotoWallArea.class).photos.clear();
        backend.area(DiaryArea.class).diaries.clear();
        backend.store.families.get(familyId).remove("SelectedPics");
    }

    @After
    public void loggedOut() {
        UserSession.CurrentFamilyCache.clear();
        ApiConfig.setAccessToken(null);
    }

    private static FamilyApi familyApi() {
        return (FamilyApi) ApiClientFactory.getInstance().getServer(ServerType.CHCARE_FAMILY_SERVER);
    }

    private static TaskRunner photoWall() {
        return (TaskRunner) ApiClientFactory.getInstance().getServer(ServerType.CHCARE_PHOTOWALL_SERVER);
    }

    private static int id(String phone) {
        return Store.number(backend.store.userByName(phone), "ID");
    }

    /** A small picture file, as the gallery or the camera gives it. */
    private static File photo(String name, int color) throws Exception {
        File photo = new File(CHApplication.getInstance().getCacheDir(), name);
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return photo;
    }

    /** The logged-in user puts a photo on the family album; its ID. */
    private static int upload(String desc, int color) throws Exception {
        return ((PhotoView) photoWall().postPhoto(familyId, desc, photo("wall" + color + ".png", color)).getData()).getID();
    }

    /** The logged-in user writes a family diary with photos; the diary. */
    private static DiaryInfo diary(String text, File... photos) throws Exception {
        DiaryInfo diary = new DiaryInfo();
        diary.setFID(familyId);
        diary.setText(text);
        diary.setPriv(1);
        return (DiaryInfo) ((FamilyDiaryAsyncApi) ApiClientFactory.getInstance().getServer(ServerType.CHCARE_FAMILYDIARY_SERVER))
                .addPersonalDiary(diary, new ArrayList<File>(Arrays.asList(photos))).getData();
    }

    private static SelectedPicsView pick(String pics, Integer diaryId) {
        SelectedPicsView pick = new SelectedPicsView();
        pick.setPics(pics);
        pick.setDiaryID(diaryId);
        return pick;
    }

    private static String wallUrl(int photoId) {
        return backend.getBaseUrl() + "photo?pid=" + photoId;
    }

    private static String diaryUrl(DiaryInfo diary, int index) {
        return backend.getBaseUrl() + "File?pid=" + diary.getPics().split("\\|")[index] + "&diaryId=" + diary.getID();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The home tab of the main screen, after login. */
    private static MainActivity home() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.bm_btn_home).performClick();
        return main;
    }

    /** Taps a view the way a finger does (down, up, then the double-tap wait). */
    private static void touchTap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    /** The photo wall item showing this picture. */
    private static View item(PhotoScrollView wall, String url) {
        for (int id : new int[] { R.id.first_column, R.id.second_column, R.id.third_column }) {
            ViewGroup column = wall.findViewById(id);
            for (int i = 0; i < column.getChildCount(); i++) {
                View item = column.getChildAt(i);
                if (url.equals(((PhotoScrollView.PhotoViewHolder) item.getTag()).imageView.getTag(R.string.image_url))) {
                    return item;
                }
            }
        }
        return null;
    }

    private static Map<MessageType, List<OfflineMessageBean<?>>> photoWallMessage(int type) {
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
        photoWall().setSelectedPics(familyId, Arrays.asList(pick(String.valueOf(wallPhoto), null), pick(diary.getPics(), diary.getID())));

        MainActivity main = home();
        settle(() -> "1/2".equals(text(main, R.id.curr_page)));
        ViewPager pager = main.findViewById(R.id.Photo_wall_view_pager);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, pager.getAdapter().getCount());
        touchTap(pager.getChildAt(0).findViewById(R.id.zoom_image_view));
        Intent viewer = shadowOf(main).getNextStartedActivity();
        assertEquals(PhotoDetailsActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(Arrays.asList(wallUrl(wallPhoto), diaryUrl(diary, 0)), viewer.getStringArrayListExtra("image_urls"));
        assertFalse(viewer.getBooleanExtra("has_support_comment", true));

        main.findViewById(R.id.photo_wall_list_btn).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult select = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(PhotoSelectActivity.class.getName(), select.intent.getComponent().getClassName());
        assertEquals(10719, select.requestCode);
        assertEquals(Arrays.asList(wallUrl(wallPhoto), diaryUrl(diary, 0)), select.intent.getStringArrayListExtra("selected_list"));

        // 另一位家人改了精选照片：服务器发来 603，照片墙重新加载
        backend.store.families.get(familyId).put("SelectedPics", new ArrayList<Object>(
                ((List<?>) backend.store.families.get(familyId).get("SelectedPics")).subList(0, 1)));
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
        settle(() -> "1/1".equals(text(online, R.id.curr_page)));

        ApiConfig.setBaseUrl("http://127.0.0.1:1/api/");
        try {
            MainActivity offline = home();
            settle(() -> "1/1".equals(text(offline, R.id.curr_page)));
            assertEquals(View.VISIBLE, offline.findViewById(R.id.Photo_wall_view_pager).getVisibility());
        } finally {
            ApiConfig.setBaseUrl(backend.getBaseUrl());
        }
    }
}
