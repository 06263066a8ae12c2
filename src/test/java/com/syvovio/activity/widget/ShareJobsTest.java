/*
 * Robolectric tests that drive ShareHelper from a bare DataLoadingActivity subclass against a
 * local BackendServer, which starts once for the class and whose URL goes into AppConfig. Each
 * share test configures a ShareHelper, opens its popup board through pick, taps one target and
 * checks the request recorded by the WeChat, QQ or Weibo SDK. The request lists on WXAPIFactory,
 * Tencent and WeiboShareSDK are static and keep growing across tests, so a test reads only their
 * last entry or waits for growth past a size taken before the tap. Thumbnails are checked as files
 * in the cache's cuttmp folder. The last test follows a WeChat invite intent through
 * WXEntryActivity and LoginActivity to JoinFamilyActivity.
 */
package com.syvovio.activity.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;
import android.widget.PopupWindow;

import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.syvovio.CHApplication;
import com.syvovio.activity.DataLoadingActivity;
import com.syvovio.activity.MainActivity;
import com.syvovio.activity.MainActivityJobsTest;
import com.syvovio.activity.family.JoinFamilyActivity;
import com.syvovio.activity.login.LoginActivity;
import com.syvovio.activity.login.LoginJobsTest;
import com.syvovio.backend.BackendServer;
import com.syvovio.common.config.AppConfig;
import com.syvovio.common.database.session.UserSession;
import com.syvovio.common.file.CacheDirUtil;
import com.syvovio.mhome.R;
import com.syvovio.mhome.wxapi.WXEntryActivity;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

/**
 * The share board as its callers (photo viewer, family map, forum and goods details, all
 * DataLoadingActivity screens) use it, to each target; and a WeChat invite through the entry
 * activity to the join screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareJobsTest {
    /** A screen of the type that the share callers are. */
    public static class SharingScreen extends DataLoadingActivity {
    }

    /**
     * Static so one server serves every test, with its store used to add uploaded files and users.
     */
    private static BackendServer backend;
    private SharingScreen screen;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = BackendServer.start();
        // Runs before any screen is built, so the requests made by ShareHelper and by login reach
        // the local server.
        AppConfig.getInstance().setServerUrl(backend.getBaseUrl());
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    @Before
    public void openScreenWithQqInstalled() {
        PackageInfo qq = new PackageInfo();
        qq.packageName = "com.tencent.mobileqq";
        // Registers a package with QQ's package name in Robolectric's package manager before the
        // screen exists, so the QQ and Qzone targets run as if QQ were installed.
        shadowOf(CHApplication.getInstance().getPackageManager()).installPackage(qq);
        // setup() takes the activity through create, start and resume, so it can host the popup
        // board.
        screen = Robolectric.buildActivity(SharingScreen.class).setup().get();
    }

    private static byte[] jpeg() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank 200x150 bitmap compressed at quality 90 gives real JPEG bytes, used both as a
        // local photo and as a file stored on the server.
        Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    private File thumbFile(String name) {
        // ShareHelper is expected to write thumbnails into the cuttmp folder returned by
        // CacheDirUtil for this screen.
        return new File(CacheDirUtil.getDir(screen, "cuttmp"), name);
    }

    /** Opens the board and taps a target; the board closes. */
    private static void pick(ShareHelper share, int target) {
        share.showPopup();
        // The board is found as the latest popup window shown anywhere in the application, not
        // through ShareHelper.
        PopupWindow board = shadowOf(CHApplication.getInstance()).getLatestPopupWindow();
        assertTrue(board.isShowing());
        board.getContentView().findViewById(target).performClick();
        assertFalse(board.isShowing());
        // Runs work posted to the main looper by the tap, so the SDK request is recorded before
        // the caller reads it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static <T> T last(java.util.List<T> sent) {
        // Throws if nothing was sent, because the index becomes -1 on an empty list.
        return sent.get(sent.size() - 1);
    }

    private static SendMultiMessageToWeiboRequest weiboSent(int before) throws Exception {
        // The Weibo request arrives later than the tap, so this waits until the list grows past
        // the size taken before the tap, and a stale entry from an earlier test is never returned.
        LoginJobsTest.settle(() -> WeiboShareSDK.sentRequests.size() > before);
        return last(WeiboShareSDK.sentRequests);
    }

    @Test
    public void thePhotoViewerSharesTheLocalPhotoToWeChatQqAndWeibo() throws Exception {
        File photo = new File(screen.getCacheDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(jpeg());
        }
        ShareHelper share = new ShareHelper(screen);
        share.setImagePaths(new ArrayList<>(Collections.singletonList(photo.getPath())));
        // Checked right away with no waiting, so for a local path the thumbnail is already written
        // when setImagePaths returns.
        assertTrue(thumbFile("thumb.jpg").length() > 0);

        pick(share, R.id.wechat);
        SendMessageToWX.Req wx = (SendMessageToWX.Req) last(WXAPIFactory.sentRequests);
        // The wechat target sends to a chat session, while wechat_circle in the next test sends to
        // the timeline.
        assertEquals(SendMessageToWX.Req.WXSceneSession, wx.scene);
        assertEquals(photo.getPath(), ((WXImageObject) wx.message.mediaObject).imagePath);
        assertNotNull(wx.message.thumbData);
        // The activity this screen started next is fed to WXEntryActivity as the WeChat reply, and
        // that reply produces the success toast.
        Robolectric.buildActivity(WXEntryActivity.class, shadowOf(screen).getNextStartedActivity()).setup();
        assertEquals("发送成功", ShadowToast.getTextOfLatestToast());

        pick(share, R.id.qq);
        Bundle qq = last(Tencent.requests);
        assertEquals("shareToQQ", qq.getString("call"));
        // Here req_type is 5, and in the forum test it is 1 for a link share, so the value tells
        // the two request kinds apart.
        assertEquals(5, qq.getInt("req_type"));
        assertEquals(photo.getPath(), qq.getString("imageLocalUrl"));

        int before = WeiboShareSDK.sentRequests.size();
        pick(share, R.id.sina_weibo);
        assertEquals(photo.getPath(), weiboSent(before).multiMessage.imageObject.imagePath);
        // Passes the Weibo reply intent that the screen started back to ShareHelper, which shows
        // the same success toast.
        share.handleWeiboResponse(LoginJobsTest.nextStarted(screen));
        assertEquals("发送成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theFamilyMapSharesAnAddressLinkToTheTimelineAndQzone() throws Exception {
        ShareHelper share = new ShareHelper(screen);
        share.setShareText("我在人民路1号");
        share.setLocation(104.06, 30.67, "人民路1号");
        share.setHasAddress(true);
        share.setUseWebpage(true);
        // The query carries latitude 30.67 first, then longitude 104.06, although setLocation
        // takes longitude first, followed by the address name in percent-encoded form.
        String link = "http://wb.amap.com/?q=30.67,104.06,%E4%BA%BA%E6%B0%91%E8%B7%AF1%E5%8F%B7";

        pick(share, R.id.wechat_circle);
        SendMessageToWX.Req wx = (SendMessageToWX.Req) last(WXAPIFactory.sentRequests);
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, wx.scene);
        assertEquals(screen.getString(R.string.app_name) + "-分享地址:人民路1号", wx.message.title);
        assertEquals(link, ((WXWebpageObject) wx.message.mediaObject).webpageUrl);
        // No image path was set, so a logo thumbnail is written to logo.jpg and later sent as the
        // Qzone image.
        assertTrue(thumbFile("logo.jpg").length() > 0);

        pick(share, R.id.qzone);
        Bundle qzone = last(Tencent.requests);
        assertEquals("shareToQzone", qzone.getString("call"));
        assertEquals(link, qzone.getString("targetUrl"));
        assertEquals(thumbFile("logo.jpg").getPath(), qzone.getStringArrayList("imageUrl").get(0));
    }

    @Test
    public void forumAndGoodsDetailsShareTheirLinkWithTheServersPhotoToQqWeiboAndWeChat() throws Exception {
        ShareHelper share = new ShareHelper(screen);
        share.setTitle("周末爬山");
        share.setShareText("山顶风景很好");
        // putFile returns the stored file's id, and toShareUrl turns it into a URL on the backend.
        String photoUrl = share.toShareUrl(String.valueOf(backend.store.putFile(jpeg())));
        share.setImagePaths(new ArrayList<>(Collections.singletonList(photoUrl)));
        // Loading a remote image shows a dialog, so this waits for it to close before checking the
        // thumbnail.
        LoginJobsTest.settle(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertTrue(thumbFile("thumb.jpg").length() > 0);
        String link = backend.getBaseUrl() + "Bbs/Share?id=42";
        share.setAppUrl(link);
        share.setUseWebpage(true);

        pick(share, R.id.qq);
        Bundle qq = last(Tencent.requests);
        assertEquals(1, qq.getInt("req_type"));
        assertEquals("周末爬山", qq.getString("title"));
        assertEquals(link, qq.getString("targetUrl"));
        assertEquals(photoUrl, qq.getString("imageUrl"));

        int before = WeiboShareSDK.sentRequests.size();
        pick(share, R.id.sina_weibo);
        SendMultiMessageToWeiboRequest weibo = weiboSent(before);
        assertEquals("山顶风景很好", weibo.multiMessage.textObject.text);
        assertEquals(link, weibo.multiMessage.mediaObject.actionUrl);

        pick(share, R.id.wechat);
        SendMessageToWX.Req wx = (SendMessageToWX.Req) last(WXAPIFactory.sentRequests);
        assertEquals("山顶风景很好", wx.message.description);
        assertEquals(link, ((WXWebpageObject) wx.message.mediaObject).webpageUrl);
    }

    @Test
    public void aWeChatInviteOpensLoginWithTheInviteThenTheJoinScreenAfterLogin() throws Exception {
        // Puts these values in storage before LoginJobsTest.freshProcess runs on the next line.
        CHApplication.getInstance().getStorage().put("ThAppCode", 1);
        CHApplication.getInstance().getStorage().put("lg_user_state", false);
        CHApplication.getInstance().getStorage().put("first_enter", false);
        LoginJobsTest.freshProcess();
        Map<String, Object> user = backend.store.addUser("13911110011", "secret1");
        // A Status of 1 and a nickname are set on the backend's user record before login uses it.
        user.put("Status", 1);
        user.put("NickName", "小红");

        // The message intent carries "42" as the invite payload, and that value later comes back
        // as the familyId extra.
        Intent fromWeChat = WXAPIFactory.showMessageIntent(CHApplication.getInstance(), "42");
        // WeChat launches the entry activity from outside the app, so its manifest entry must be
        // exported.
        assertTrue(CHApplication.getInstance().getPackageManager().getActivityInfo(fromWeChat.getComponent(), 0).exported);
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, fromWeChat).setup().get();
        // The entry activity only forwards the invite and finishes as soon as it is set up.
        assertTrue(entry.isFinishing());
        Intent toLogin = shadowOf(entry).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());
        // The action marks the login as started by a WeChat invite, and login uses that mark to
        // open the join screen afterwards.
        assertEquals("WXEntryActivity_invite_by_wx", toLogin.getAction());

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, toLogin).setup().get();
        // Advances the main looper by three seconds so delayed work on the login screen has run
        // before logging in.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        MainActivity main = MainActivityJobsTest.logIn(login, "13911110011");
        Intent join = shadowOf(main).getNextStartedActivity();
        assertEquals(JoinFamilyActivity.class.getName(), join.getComponent().getClassName());
        // The family id from the WeChat message reaches the join screen after login.
        assertEquals("42", join.getStringExtra("familyId"));
    }
}
