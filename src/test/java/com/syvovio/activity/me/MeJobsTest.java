/*
 * Drives the logged-in "Me" screens under Robolectric against one backend, started once for the
 * class and shared by every test. Each test resets the process and creates a fresh account in
 * `backend.store`, then logs in through the login-screen helpers. It then taps views, turns each
 * intent the screen starts into a running activity with `start`, and returns child results with
 * `close`. Assertions read both the backend's stored maps and the app's `UserSession` cache. The
 * backend must be started before any test runs, and the storage must be reset before each one.
 */
package com.syvovio.activity.me;

import static com.syvovio.activity.login.LoginJobsTest.nextStarted;
import static com.syvovio.activity.login.LoginJobsTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;


import com.hyphenate.chat.EMClient;
import com.syvovio.BaseActivity;
import com.syvovio.CHApplication;
import com.syvovio.activity.MainActivity;
import com.syvovio.activity.crop.CropImageActivity;
import com.syvovio.activity.login.LoginActivity;
import com.syvovio.activity.login.LoginJobsTest;
import com.syvovio.activity.widget.ActivityHeaderLayout;
import com.syvovio.activity.widget.ConfirmDialog;
import com.syvovio.activity.widget.activity.TextInputActivity;
import com.syvovio.activity.widget.other.datepicker.WheelView;
import com.syvovio.backend.BackendServer;
import com.syvovio.backend.Store;
import com.syvovio.backend.area.AppArea;
import com.syvovio.backend.area.MeArea;
import com.syvovio.common.config.AppConfig;
import com.syvovio.common.database.session.UserSession;
import com.syvovio.mhome.R;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The "Me" screens after logging in, against the backend stand-in, each opened as the main screen's
 * Me tab and the settings screen open it (a row's navigation key, or an intent to its class).
 */
@RunWith(RobolectricTestRunner.class)
public class MeJobsTest {
    /**
     * Shared by every test in the class, so data left by one test stays in the store for the next.
     */
    private static BackendServer backend;
    /**
     * Counter behind the account names; it is never reset, so names stay distinct across tests
     * that share the backend.
     */
    private static int accounts;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = BackendServer.start();
        // Points the app at this backend before any test builds an activity.
        AppConfig.getInstance().setServerUrl(backend.getBaseUrl());
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    @Before
    public void freshStart() throws Exception {
        // These flags are written before `freshProcess` runs. `lg_user_state` is cleared so that a
        // login saved by an earlier test is not carried over; the logout test asserts on it.
        CHApplication.getInstance().getStorage().put("ThAppCode", 1);
        CHApplication.getInstance().getStorage().put("first_enter", false);
        CHApplication.getInstance().getStorage().put("lg_user_state", false);
        LoginJobsTest.freshProcess();
    }

    /** A new account (profile set up unless Status 0 is given) with the password "secret1". */
    private static Map<String, Object> account(int status) {
        // The counter is incremented before formatting: the first call names the account
        // "13700000001", the second "13700000002".
        Map<String, Object> user = backend.store.addUser(String.format("137%08d", ++accounts), "secret1");
        // Writes into the map the store returned. The first test later reads `NickName` back from
        // this same map, so changes made by the backend show up here.
        user.put("Status", status);
        return user;
    }

    /** Logs the account in through the login screen: the screen it goes on to. */
    private static Intent logIn(Map<String, Object> user) throws Exception {
        // `Name` is the login name set by `addUser`.
        return LoginJobsTest.logIn(LoginJobsTest.launch(), (String) user.get("Name"));
    }

    /**
     * A profile-complete account (Status 1), so `start` also asserts that login went straight to
     * the main screen.
     */
    private static MainActivity logIn() throws Exception {
        return start(logIn(account(1)), MainActivity.class).get();
    }

    /** A member of a family of their own with 120 coins, logged in. */
    private static MainActivity logInWithFamily() throws Exception {
        Map<String, Object> user = account(1);
        // `Exp` is the coin balance the coin screen shows as 120.
        user.put("Exp", 120);
        int familyId = backend.store.newId();
        Map<String, Object> family = new HashMap<String, Object>();
        family.put("ID", familyId);
        family.put("ChatID", "family-chat-" + familyId);
        // The family and its member are stored before logging in, so the app sees them from the
        // first screen on. The coin test depends on this to get three pages.
        backend.store.families.put(familyId, family);
        Map<String, Object> member = new HashMap<String, Object>();
        member.put("FamilyID", familyId);
        member.put("UserId", user.get("ID"));
        member.put("MemberState", 3);
        backend.store.putMember(member);
        return start(logIn(user), MainActivity.class).get();
    }

    private static <T extends Activity> ActivityController<T> start(Intent intent, Class<T> type) {
        // Checks the target class first, so a wrong navigation fails here with both class names
        // rather than later with a cast error.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // `setup()` takes the activity through create, start and resume, making it visible.
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** Taps the row of the main screen's Me tab: the screen it opens. */
    private static <T extends Activity> T fromMeTab(MainActivity main, int row, Class<T> type) throws Exception {
        // Selects the Me tab before tapping its row, as a user would.
        main.findViewById(R.id.bm_btn_me).performClick();
        main.findViewById(row).performClick();
        // The row's intent is built into a real activity of the expected type.
        return start(nextStarted(main), type).get();
    }

    /** Opens a screen by its navigation key, as the settings screen's rows do. */
    private static <T extends Activity> T open(BaseActivity from, int key, Class<T> type) throws Exception {
        // `key` is a string resource id, the same kind the settings rows pass to `openActivity`.
        from.openActivity(key);
        return start(nextStarted(from), type).get();
    }

    /** The screen has finished: it is destroyed and its result goes back, as Android does. */
    private static void close(Activity from, Intent started, ActivityController<?> screen) {
        // The child is torn down before the parent receives its result, matching Android's order.
        // The parent's handler then sees whatever the child passed to `setResult`.
        screen.pause().stop().destroy();
        shadowOf(from).receiveResult(started, shadowOf(screen.get()).getResultCode(), shadowOf(screen.get()).getResultIntent());
    }

    private static View popup(int id) {
        // Always the most recently shown popup, so each lookup must follow the tap that opened it.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return popup.getContentView().findViewById(id);
    }

    /** Turns a wheel of the open picker to an item, as a finger would. */
    private static void turn(int picker, int wheel, String item) {
        ((WheelView) popup(picker).findViewById(wheel)).setCurrentStringValue(item);
        // Runs the work the wheel posted to the main thread, so the picked value is in place
        // before `confirm`.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void confirm() {
        // The pickers used here share this confirm button id, spelled as in the layout.
        popup(R.id.btn_gender_comfirm).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void tapPositive() {
        // Looks only in the latest dialog; if no dialog has been shown, this fails.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
    }

    private static void toastSays(int text) throws Exception {
        String expected = RuntimeEnvironment.getApplication().getString(text);
        // The string is resolved before the check, and the check is handed to `settle` as a
        // condition rather than asserted at once.
        settle(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static Map<String, Object> stored() {
        // Looks the server's copy up by the session user's ID, so assertions see what the backend
        // saved rather than the app's local cache.
        return backend.store.users.get(UserSession.CurrentFamilyCache.getCurrentUser().getID());
    }

    @Test
    public void firstProfileAfterRegisteringSavesTheNicknameAndGoesOnToMain() throws Exception {
        // Status 0 means the profile is not yet set up, so login leads to the profile screen
        // instead of the main screen.
        Map<String, Object> user = account(0);
        Intent opened = logIn(user);
        UserInfoSettingActivity profile = start(opened, UserInfoSettingActivity.class).get();
        // The profile screen is opened in its registration mode.
        assertTrue(opened.getBooleanExtra("isRegister", false));

        profile.findViewById(R.id.nickBtn).performClick();
        Intent nick = nextStarted(profile);
        ActivityController<TextInputActivity> input = start(nick, TextInputActivity.class);
        ((EditText) input.get().findViewById(R.id.text_input_edit)).setText("小明");
        ((ActivityHeaderLayout) input.get().findViewById(R.id.title_layt)).getmBtnRt().performClick();
        // Returns the typed nickname to the profile screen before saving; without this step the
        // save would not include it.
        close(profile, nick, input);
        profile.findViewById(R.id.btn_init_save).performClick();

        // In registration mode, saving goes on to the main screen.
        assertEquals(MainActivity.class.getName(), nextStarted(profile).getComponent().getClassName());
        assertEquals("小明", user.get("NickName"));
        // Saving the first profile moves the account from Status 0 to 1.
        assertEquals(1, Store.number(user, "Status"));
        assertEquals("小明", UserSession.CurrentFamilyCache.getCurrentUser().getNickName());
    }

    @Test
    public void avatarPickedFromTheGalleryIsCroppedAndUploaded() throws Exception {
        MainActivity main = logIn();
        UserInfoSettingActivity profile = fromMeTab(main, R.id.face_nick_linearlayout, UserInfoSettingActivity.class);
        profile.findViewById(R.id.face).performClick();
        // Tapping the popup's first line starts the picker whose result is faked below.
        popup(R.id.txt_popup_alt_line1).performClick();
        Intent gallery = nextStarted(profile);
        // A real 400×300 PNG in the cache directory, so the crop screen has an image it can
        // decode.
        File picked = new File(profile.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            android.graphics.Bitmap.createBitmap(400, 300, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        // The result carries the file path in the `select_pic_list` extra, as a one-element list.
        shadowOf(profile).receiveResult(gallery, Activity.RESULT_OK, new Intent()
                .putStringArrayListExtra("select_pic_list", new ArrayList<String>(Collections.singletonList(picked.getPath()))));
        // Accepting the picked file makes the profile screen start the cropper.
        Intent crop = nextStarted(profile);
        ActivityController<CropImageActivity> cropper = start(crop, CropImageActivity.class);
        ((ActivityHeaderLayout) cropper.get().findViewById(R.id.title_layt)).getmBtnRt().performClick();
        // Returning the crop result is what sets off the upload.
        close(profile, crop, cropper);

        settle(() -> UserSession.CurrentFamilyCache.getCurrentUser().getPhotoUrl() != null);
        String photo = UserSession.CurrentFamilyCache.getCurrentUser().getPhotoUrl();
        // The photo URL is a file id in the backend's `files` map; a non-numeric value fails in
        // `Integer.valueOf`.
        byte[] uploaded = backend.store.files.get(Integer.valueOf(photo));
        // The source was 400 wide, so a width of 180 shows that the cropped output was uploaded,
        // not the original file.
        assertEquals(180, BitmapFactory.decodeByteArray(uploaded, 0, uploaded.length).getWidth());
        assertEquals(photo, stored().get("PhotoUrl"));
    }

    @Test
    public void profileFieldsPickedInTheirPickersAreSaved() throws Exception {
        MainActivity main = logIn();
        UserInfoSettingActivity profile = fromMeTab(main, R.id.face_nick_linearlayout, UserInfoSettingActivity.class);
        profile.findViewById(R.id.img_check_boy).performClick();
        profile.findViewById(R.id.birthdayBtn).performClick();
        ((WheelView) popup(R.id.popup_third_picker).findViewById(R.id.wheel_roll1)).setCurrentIndex(1980 - 1901);
        // `setCurrentIndex` is called directly rather than through `turn`, so the looper is idled
        // here. Index 1980 - 1901 = 79 must land on 1980 for the year assertion below to pass.
        shadowOf(Looper.getMainLooper()).idle();
        confirm();
        profile.findViewById(R.id.tallBtn).performClick();
        // The item string must match the wheel's text exactly, unit included.
        turn(R.id.popup_gender_picker, R.id.wheel_roll, "170.0 cm");
        confirm();
        profile.findViewById(R.id.weightBtn).performClick();
        // Weight is split across two wheels: "55" and ".5 kg" are saved together as 55.5.
        turn(R.id.popup_double_picker, R.id.wheel_roll1, "55");
        turn(R.id.popup_double_picker, R.id.wheel_roll2, ".5 kg");
        confirm();
        profile.findViewById(R.id.addressBtn).performClick();
        // Province and city are joined with "-" and stored as "广东-深圳".
        turn(R.id.popup_double_picker, R.id.wheel_roll1, "广东");
        turn(R.id.popup_double_picker, R.id.wheel_roll2, "深圳");
        confirm();
        profile.findViewById(R.id.btn_init_save).performClick();

        // Opened from the Me tab, saving finishes the screen rather than starting the main screen.
        settle(profile::isFinishing);
        Map<String, Object> user = stored();
        // Tapping the boy check stores Gender as true.
        assertEquals(Boolean.TRUE, user.get("Gender"));
        assertEquals(170.0, user.get("Height"));
        assertEquals(55.5, user.get("Weight"));
        assertEquals("广东-深圳", user.get("Area"));
        Calendar birthday = Calendar.getInstance();
        birthday.setTime(UserSession.CurrentFamilyCache.getCurrentUser().getBirthDay());
        assertEquals(1980, birthday.get(Calendar.YEAR));
        // The backend keeps the birthday as a string beginning with the year.
        assertTrue(((String) user.get("BirthDay")).startsWith("1980-"));
    }

    @Test
    public void settingsRowsOpenTheirScreens() throws Exception {
        MySettingActivity settings = fromMeTab(logIn(), R.id.my_setting_linearlayout, MySettingActivity.class);
        int[] rows = {R.id.change_passw_linearlayout, R.id.help_center_linearlayout, R.id.feedback_linearlayout, R.id.about_us_linearlayout};
        Class<?>[] screens = {ChangePasswordActivity.class, HelpCenterActivity.class, FeedBackActivity.class, AboutUsActivity.class};
        // `rows` and `screens` are paired by index. Only the started intent's class is checked, so
        // the settings screen stays in front for the next row.
        for (int i = 0; i < rows.length; i++) {
            settings.findViewById(rows[i]).performClick();
            assertEquals(screens[i].getName(), nextStarted(settings).getComponent().getClassName());
        }
    }

    @Test
    public void notificationAndSoundSwitchesAreKept() throws Exception {
        // Both switches begin on, so each tap below turns one off.
        CHApplication.getInstance().getStorage().put(AppConfig.getInstance().getReceiveNotifyKey(), true);
        CHApplication.getInstance().getStorage().put(AppConfig.getInstance().getSoundRemindKey(), true);
        MainActivity main = logIn();
        MySettingActivity settings = fromMeTab(main, R.id.my_setting_linearlayout, MySettingActivity.class);
        CheckBox notify = settings.findViewById(R.id.receive_notify_switchBtn);
        assertTrue(notify.isChecked());
        notify.performClick();
        // Each toast confirms that its switch's change was applied before the next tap.
        toastSays(R.string.close_apply_sound);
        ((CheckBox) settings.findViewById(R.id.sound_remind_switchBtn)).performClick();
        toastSays(R.string.close_notify_sound);

        // A second settings screen opened from the same main screen reads both switches as off, so
        // the state outlived the first screen.
        MySettingActivity again = fromMeTab(main, R.id.my_setting_linearlayout, MySettingActivity.class);
        assertFalse(((CheckBox) again.findViewById(R.id.receive_notify_switchBtn)).isChecked());
        assertFalse(((CheckBox) again.findViewById(R.id.sound_remind_switchBtn)).isChecked());
    }

    @Test
    public void unbindingQqKeepsWeChatBound() throws Exception {
        Map<String, Object> user = account(1);
        // Two third-party bindings for the same user, keyed by type number and id.
        backend.store.thirdLogins.put("1:qq-me", (Integer) user.get("ID"));
        backend.store.thirdLogins.put("2:wx-me", (Integer) user.get("ID"));
        MainActivity main = start(logIn(user), MainActivity.class).get();
        MySettingActivity settings = fromMeTab(main, R.id.my_setting_linearlayout, MySettingActivity.class);
        View qq = settings.findViewById(R.id.remove_layout_qq), wx = settings.findViewById(R.id.remove_layout_wx);
        // The binding rows appear only after the screen has loaded them, hence waiting for both.
        settle(() -> qq.getVisibility() == View.VISIBLE && wx.getVisibility() == View.VISIBLE);

        settings.findViewById(R.id.qq_remove_relation).performClick();
        tapPositive();
        settle(() -> qq.getVisibility() == View.GONE);
        // Only the confirmed binding is removed; the other still maps to the user and its row
        // stays visible.
        assertNull(backend.store.thirdLogins.get("1:qq-me"));
        assertEquals(user.get("ID"), backend.store.thirdLogins.get("2:wx-me"));
        assertEquals(View.VISIBLE, wx.getVisibility());
    }

    @Test
    public void loggingOutGoesBackToTheLoginScreenWithoutTheSavedLogin() throws Exception {
        MainActivity main = logIn();
        // A login sets the saved-login flag that logging out must clear.
        assertTrue(CHApplication.getInstance().getStorage().get("lg_user_state", false));
        MySettingActivity settings = fromMeTab(main, R.id.my_setting_linearlayout, MySettingActivity.class);
        settings.findViewById(R.id.quit).performClick();
        tapPositive();
        // The dialog shown after confirming cannot be dismissed by the user.
        assertFalse(shadowOf(ShadowDialog.getLatestDialog()).isCancelable());

        // A one-element array lets the lambda hand out the intent it finds.
        Intent[] started = new Intent[1];
        // Read from the application's shadow, not from either activity's.
        settle(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertTrue(started[0].getBooleanExtra("AppExit", false));
        assertTrue(settings.isFinishing() && main.isFinishing());
        assertNull(UserSession.CurrentFamilyCache.getCurrentUser());
        assertNull(EMClient.getInstance().getCurrentUser());
        // `start` also asserts that this intent targets the login screen.
        start(started[0], LoginActivity.class);
        // The default here is `true`, so the check passes only if an explicit false was stored,
        // not if the key is simply missing.
        assertFalse(CHApplication.getInstance().getStorage().get("lg_user_state", true));
    }

    /**
     * Logs in a fresh account on each call, so every case starts from the password "secret1".
     */
    private static ChangePasswordActivity changePassword(String old, String password, String again) throws Exception {
        MySettingActivity settings = fromMeTab(logIn(), R.id.my_setting_linearlayout, MySettingActivity.class);
        settings.findViewById(R.id.change_passw_linearlayout).performClick();
        ChangePasswordActivity screen = start(nextStarted(settings), ChangePasswordActivity.class).get();
        type(screen, old, password, again);
        return screen;
    }

    private static void type(ChangePasswordActivity screen, String old, String password, String again) {
        ((EditText) screen.findViewById(R.id.old_passw_input)).setText(old);
        ((EditText) screen.findViewById(R.id.new_passw_input)).setText(password);
        ((EditText) screen.findViewById(R.id.new_passw_input_again)).setText(again);
        screen.findViewById(R.id.confirm_btn).performClick();
        // Runs the work posted after the tap, so the toast is in place when callers check it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void changingThePasswordNeedsTheOldOne() throws Exception {
        changePassword("secret1", "newpass2", "newpass2");
        toastSays(R.string.change_passw_succcess);
        // The backend now holds the new password for this user.
        assertEquals("newpass2", backend.store.passwords.get(UserSession.CurrentFamilyCache.getCurrentUser().getID()));
        // With a default of "x", this passes only if an empty value was actually stored under the
        // password key.
        assertEquals("", CHApplication.getInstance().getStorage().get(AppConfig.getInstance().passwordKey(), "x"));
    }

    @Test
    public void passwordChecksRefuseBeforeSendingAndTheServerRefusesAWrongOldOne() throws Exception {
        // The old password is left empty, which is refused with the empty-input toast checked
        // below.
        ChangePasswordActivity screen = changePassword("", "newpass2", "newpass2");
        // In order: a new password that is too short, one equal to the old, a confirmation that
        // does not match, and one the screen rejects as invalid.
        String[][] cases = {{"secret1", "short", "short"}, {"secret1", "secret1", "secret1"},
                {"secret1", "newpass2", "newpass3"}, {"secret1", "new_pass", "new_pass"}};
        int[] toasts = {R.string.input_password_len_error, R.string.input_password_same,
                R.string.input_new_password_different, R.string.input_password_error};
        assertEquals(screen.getString(R.string.input_password_empty), ShadowToast.getTextOfLatestToast());
        for (int i = 0; i < cases.length; i++) {
            type(screen, cases[i][0], cases[i][1], cases[i][2]);
            // Checked at once, without `settle`, so each refusal is made on the screen before any
            // request.
            assertEquals(screen.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
        }
        // Passes every local check; the refusal comes from the backend, so the toast is awaited.
        type(screen, "wrong99", "newpass2", "newpass2");
        toastSays(R.string.input_passw_error);
        // After the refusal the stored password is unchanged.
        assertEquals("secret1", backend.store.passwords.get(UserSession.CurrentFamilyCache.getCurrentUser().getID()));
    }

    private static MySettingActivity checkForUpdate(int devVer) throws Exception {
        Map<String, Object> version = new HashMap<String, Object>();
        // In these tests DevVer 2 counts as newer than the installed app, and 1 as the same.
        version.put("DevVer", devVer);
        version.put("UserVer", "2.0");
        // The download URL points back at this backend, where `publishApk` puts the package.
        version.put("DownLoadURL", backend.getBaseUrl() + "Apk");
        backend.area(AppArea.class).publish(version);
        MySettingActivity settings = fromMeTab(logIn(), R.id.my_setting_linearlayout, MySettingActivity.class);
        settings.findViewById(R.id.update_check_linearlayout).performClick();
        return settings;
    }

    @Test
    public void newerVersionIsDownloadedAndCheckedBeforeInstalling() throws Exception {
        byte[] apk = new byte[5000];
        backend.area(MeArea.class).publishApk(apk);
        MySettingActivity settings = checkForUpdate(2);
        settle(() -> ShadowDialog.getLatestDialog() instanceof ConfirmDialog);
        // The message shows the published `UserVer`.
        assertEquals("检测到最新版本(2.0)，请及时更新！",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_message)).getText().toString());
        tapPositive();

        // Accepting the update replaces the confirm dialog with a progress dialog.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        // The progress maximum becomes the package size, 5000 bytes, once the download has
        // started.
        settle(() -> progress.getMax() == apk.length);
        // 这个包不是本应用签名的：删掉，不安装
        toastSays(R.string.download_apk_failed);
        // No install screen was started after the failure.
        assertNull(shadowOf(settings).getNextStartedActivity());
    }

    @Test
    public void sameVersionIsNoUpdate() throws Exception {
        checkForUpdate(1);
        toastSays(R.string.no_version_update);
        // With the same version, no confirm dialog is shown.
        assertFalse(ShadowDialog.getLatestDialog() instanceof ConfirmDialog);
    }

    @Test
    public void emptyFeedbackIsRefusedAndTextIsSent() throws Exception {
        MySettingActivity settings = fromMeTab(logIn(), R.id.my_setting_linearlayout, MySettingActivity.class);
        FeedBackActivity feedback = open(settings, R.string.feed_back_activity, FeedBackActivity.class);
        // Earlier tests may have left feedback in the shared backend, so the new entry is found by
        // this index.
        int before = backend.area(MeArea.class).feedback.size();
        feedback.findViewById(R.id.send).performClick();
        // An empty text is refused on the screen, with no request sent.
        assertEquals(feedback.getString(R.string.feed_back_is_null), ShadowToast.getTextOfLatestToast());

        ((EditText) feedback.findViewById(R.id.feedback_edt)).setText("希望加个夜间模式");
        // The counter updates as soon as the text is set, with no tap needed.
        assertEquals("292", ((TextView) feedback.findViewById(R.id.word_count)).getText().toString());
        feedback.findViewById(R.id.send).performClick();
        toastSays(R.string.feed_back_success);
        Map<String, Object> sent = backend.area(MeArea.class).feedback.get(before);
        assertEquals("希望加个夜间模式", sent.get("UserSug"));
        // The feedback is sent under the logged-in user's ID.
        assertEquals(UserSession.CurrentFamilyCache.getCurrentUser().getID(), Store.number(sent, "UserID"));
    }

    @Test
    public void helpAnswersOpenAndCloseOnTheirQuestion() throws Exception {
        MySettingActivity settings = fromMeTab(logIn(), R.id.my_setting_linearlayout, MySettingActivity.class);
        HelpCenterActivity help = open(settings, R.string.help_center_activity, HelpCenterActivity.class);
        help.findViewById(R.id.problem_1_3).performClick();
        assertEquals(View.VISIBLE, help.findViewById(R.id.answer_1_3).getVisibility());
        // Opening one question leaves the others' answers hidden.
        assertEquals(View.GONE, help.findViewById(R.id.answer_1_4).getVisibility());
        // A second tap on the same question closes its answer.
        help.findViewById(R.id.problem_1_3).performClick();
        assertEquals(View.GONE, help.findViewById(R.id.answer_1_3).getVisibility());
    }

    @Test
    public void aboutShowsTheVersion() throws Exception {
        MySettingActivity settings = fromMeTab(logIn(), R.id.my_setting_linearlayout, MySettingActivity.class);
        AboutUsActivity about = open(settings, R.string.about_us_activity, AboutUsActivity.class);
        assertEquals("2.2.18.8422", ((TextView) about.findViewById(R.id.version_code)).getText().toString());
    }

    @Test
    public void coinCentreShowsCoinsAndDonatesToTheFamily() throws Exception {
        CoinActivity coins = fromMeTab(logInWithFamily(), R.id.get_coin_linearlayout, CoinActivity.class);
        ViewPager pager = coins.findViewById(R.id.tab_pager);
        // With a family the pager has three pages; the daily-coin test shows one without a family.
        assertEquals(3, pager.getAdapter().getCount());
        settle(() -> "我的金币：120".equals(((TextView) coins.findViewById(R.id.my_coin)).getText().toString()));

        // Page index 2 holds the donation form; idling lets the page finish switching.
        pager.setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) coins.findViewById(R.id.contribute_coin_edt)).setText("20");
        coins.findViewById(R.id.confirm_btn).performClick();
        toastSays(R.string.donate_coin_success);
        // 120 − 20 = 100 remains on the user.
        assertEquals(100, Store.number(stored(), "Exp"));
        // The family had no Balance before, so it now holds exactly the 20 donated.
        assertEquals(20, Store.number(backend.store.families.get(UserSession.CurrentFamilyCache.getCurrentFamily().getID()), "Balance"));
        settle(() -> "我的金币：100".equals(((TextView) coins.findViewById(R.id.my_coin)).getText().toString()));
        assertEquals("家庭金币：20", ((TextView) coins.findViewById(R.id.family_coin_count)).getText().toString());
    }

    @Test
    public void dailyCoinsAreClaimedOnceADay() throws Exception {
        MainActivity main = logIn();
        CoinActivity coins = fromMeTab(main, R.id.get_coin_linearlayout, CoinActivity.class);
        assertEquals(1, ((ViewPager) coins.findViewById(R.id.tab_pager)).getAdapter().getCount());
        coins.findViewById(R.id.layout_sign).performClick();
        Intent sign = nextStarted(coins);
        // `sign_state` 0 is passed when nothing has been claimed today.
        assertEquals(0, sign.getIntExtra("sign_state", -1));
        ActivityController<GetMyCoinActivity> claim = start(sign, GetMyCoinActivity.class);
        claim.get().findViewById(R.id.getCoinBtn).performClick();

        settle(() -> ShadowDialog.getLatestDialog() instanceof CoinDialog);
        // The account started without Exp, so one claim leaves 50.
        assertEquals(50, Store.number(stored(), "Exp"));
        assertEquals(50.0, UserSession.CurrentFamilyCache.getCurrentUser().getExp(), 0);
        claim.get().findViewById(R.id.btn_back).performClick();
        // Returning the claim screen's result refreshes the label straight away, so no waiting is
        // needed.
        close(coins, sign, claim);
        assertEquals("我的金币：50", ((TextView) coins.findViewById(R.id.my_coin)).getText().toString());

        coins.findViewById(R.id.layout_sign).performClick();
        GetMyCoinActivity again = start(nextStarted(coins), GetMyCoinActivity.class).get();
        // On the second visit the claim button is disabled.
        assertFalse(again.findViewById(R.id.getCoinBtn).isEnabled());
    }
}
