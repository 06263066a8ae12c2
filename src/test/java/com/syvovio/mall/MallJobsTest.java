/*
 * Drives the mall screens under Robolectric against a backend server that the class starts once
 * and points the app at. Each test logs in a fresh user and keeps the main screen open; afterwards
 * the main screen is destroyed and the process state is reset. Tests either tap the mall web
 * pages' JavaScript bridge or build the started activity from the captured intent. They then poll
 * with LoginJobsTest.settle until background requests land, and check both the views and the
 * backend's mall records for that user's id.
 */
package com.syvovio.mall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ViewFlipper;

import cn.syvovio.chcare.core.webapi.util.TaskExecutor;

import com.syvovio.CHApplication;
import com.syvovio.activity.MainActivity;
import com.syvovio.activity.liferange.LifeRangeJsBridge;
import com.syvovio.activity.login.LoginJobsTest;
import com.syvovio.backend.BackendServer;
import com.syvovio.backend.area.MallArea;
import com.syvovio.common.config.AppConfig;
import com.syvovio.common.database.session.UserSession;
import com.syvovio.mall.activity.MallCartActivity;
import com.syvovio.mall.activity.MallGoodsListActivity;
import com.syvovio.mall.activity.MallHomeActivity;
import com.syvovio.mall.activity.MallProductDetailActivity;
import com.syvovio.mall.bean.HomeHolder;
import com.syvovio.mall.bean.MallGoodSimple;
import com.syvovio.mall.common.MallGlobal;
import com.syvovio.mhome.R;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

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
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * The mall's jobs after logging in, against the backend stand-in's catalogue (1 保温杯: options 11
 * and 12 at 39.9, stock 20 and 5; 2 景区门票: option 21 at 80, limit 2; 3 按摩椅: group buy, option
 * 31, limit 1): the mall tab, a goods sub-list, the native mall home, goods detail, the cart.
 */
@RunWith(RobolectricTestRunner.class)
public class MallJobsTest {
    /**
     * Shared by every test in the class, so per-user data such as carts and favourites stays apart
     * only because each test gets a new user.
     */
    private static BackendServer backend;
    /**
     * Counts registered users across tests; the first test's phone is "13700000001", the second's
     * "13700000002".
     */
    private static int phones = 0;
    private ActivityController<MainActivity> mainScreen;
    private MainActivity main;
    private int userId;

    /**
     * Runs before any activity exists, so every screen built later sends its requests to this
     * server's base URL.
     */
    @BeforeClass
    public static void startBackend() throws Exception {
        backend = BackendServer.start();
        AppConfig.getInstance().setServerUrl(backend.getBaseUrl());
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    /**
     * Resets to a logged-out process, registers a new account, and opens the main screen with the
     * intent that the login flow produces. userId is read back from the session so the helpers can
     * find this user's cart and favourites on the backend.
     */
    @Before
    public void logIn() throws Exception {
        LoginJobsTest.loggedOutProcess();
        String phone = "1370000" + String.format("%04d", ++phones);
        // The returned user record gets Status 1 before login, as this flow expects.
        backend.store.addUser(phone, "secret1").put("Status", 1);
        mainScreen = Robolectric.buildActivity(MainActivity.class, LoginJobsTest.logIn(LoginJobsTest.launch(), phone)).setup();
        main = mainScreen.get();
        userId = UserSession.CurrentFamilyCache.getCurrentUser().getID();
    }

    /** The main screen goes (its chat listener and background work with it) before the session does. */
    @After
    public void closeMain() throws Exception {
        mainScreen.pause().stop().destroy();
        LoginJobsTest.freshProcess();
    }

    /**
     * The backend area that holds the goods catalogue and each user's cart and favourites, which
     * the tests read and edit directly.
     */
    private MallArea mall() {
        return backend.area(MallArea.class);
    }

    /** The mall tab's page bridge, after a tap on the tab button. */
    private LifeRangeJsBridge mallTab() {
        // The click switches the main screen to the mall view. The bridge is the object the page
        // registered under "BBSInterface", so calls on it act as the page would.
        main.findViewById(R.id.bm_btn_mall).performClick();
        WebView page = main.findViewById(R.id.mall_view).findViewById(R.id.wb);
        return (LifeRangeJsBridge) shadowOf(page).getJavascriptInterface("BBSInterface");
    }

    /**
     * Runs queued main-thread work first so that any startActivity posted by a click or bridge
     * call has happened. Returns the next started intent, or null if none was started yet, and
     * removes it from the queue.
     */
    private static Intent started(Activity from) {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(from).getNextStartedActivity();
    }

    /** The goods detail that the mall page opens for the goods. */
    private MallProductDetailActivity detail(int goodsId) throws Exception {
        // Opening a detail means asking the mall tab's bridge, then building the activity from the
        // intent it started. Its bottom bar becomes visible only once loading is done, and the
        // requests must also finish before buttons behave predictably.
        mallTab().MShowGoodsDetail(goodsId);
        MallProductDetailActivity detail = Robolectric.buildActivity(MallProductDetailActivity.class, started(main)).setup().get();
        LoginJobsTest.settle(() -> detail.findViewById(R.id.bottom_layout).getVisibility() == View.VISIBLE);
        quiet();
        return detail;
    }

    /** Waits until the app's request threads are idle (the detail asks twice as it opens), then takes their answers. */
    private static void quiet() throws Exception {
        // The pool is an instance field of the TaskExecutor singleton, read by reflection because
        // the test can only judge "idle" from its active count and queue.
        Field executor = TaskExecutor.class.getDeclaredField("executor");
        executor.setAccessible(true);
        ThreadPoolExecutor pool = (ThreadPoolExecutor) executor.get(TaskExecutor.InstanceHolder.getInstance());
        LoginJobsTest.settle(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
        // Request threads answer through the main looper, so idling it delivers their results to
        // the views.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The badge the screens add as the last child of their header. */
    private static String badge(View header) {
        // Returns "" when the badge is hidden, so an absent badge compares equal to an empty
        // string rather than to stale text.
        TextView badge = (TextView) ((ViewGroup) header).getChildAt(((ViewGroup) header).getChildCount() - 1);
        return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : "";
    }

    private static void settleToast(String text) throws Exception {
        // Polls, because the toast appears only after a background answer comes back.
        LoginJobsTest.settle(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** A line the user put into his cart earlier. */
    private void inCart(int goodsId, int purchaseId, int num) {
        // Builds a backend cart line for the current user; ShopID is always 1 here, and CartItemID
        // is a fresh backend id.
        Map<String, Object> line = new java.util.LinkedHashMap<String, Object>();
        line.put("CartItemID", backend.store.newId());
        line.put("ID", goodsId);
        line.put("ShopID", 1);
        line.put("PurchaseID", purchaseId);
        line.put("Num", num);
        mall().cartOf(userId).add(line);
    }

    /**
     * Returns the Num of the first line with that option id, or 0 when the option is not in the
     * cart. The int is boxed to Integer for equals, so it matches only lines that store the id as
     * an Integer.
     */
    private int numInCart(int purchaseId) {
        for (Map<String, Object> line : mall().cartOf(userId))
            if (line.get("PurchaseID").equals(purchaseId))
                return (Integer) line.get("Num");
        return 0;
    }

    /**
     * The tab shows the mall view in the top flipper and loads the local goods list page. Each
     * bridge call or header tap then starts exactly one activity, which is checked in turn.
     */
    @Test
    public void theMallTabShowsTheGoodsPageWhoseBridgeOpensDetailSubListAndCart() throws Exception {
        LifeRangeJsBridge bridge = mallTab();
        ViewFlipper flipper = main.findViewById(R.id.top_vf);
        assertEquals(main.findViewById(R.id.mall_view), flipper.getCurrentView());
        assertTrue(main.findViewById(R.id.bm_btn_mall).isSelected());
        WebView page = main.findViewById(R.id.mall_view).findViewById(R.id.wb);
        assertEquals("file:///android_asset/Mall/goodlist.html", shadowOf(page).getLastLoadedUrl());

        bridge.MShowGoodsDetail(2);
        Intent detail = started(main);
        assertEquals(MallProductDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(2, detail.getIntExtra("id", -1));

        // A sub-list request passes on the page path unchanged and asks for the note flag.
        bridge.GetSkipView(1, "/Mall/goodlist.html?label=门票", "门票");
        Intent list = started(main);
        assertEquals(MallGoodsListActivity.class.getName(), list.getComponent().getClassName());
        assertEquals("/Mall/goodlist.html?label=门票", list.getStringExtra("url"));
        assertTrue(list.getBooleanExtra("addNote", false));

        View header = main.findViewById(R.id.mall_view).findViewById(R.id.title_layt);
        header.findViewById(R.id.header_btnrt).performClick();
        assertEquals(MallCartActivity.class.getName(), started(main).getComponent().getClassName());
    }

    /**
     * The badge shows the session's cart count, which is set to 3 before the list opens.
     */
    @Test
    public void aSubListShowsItsPageWithTheCartButtonAndBadge() throws Exception {
        UserSession.CurrentFamilyCache.setCartCount(3);
        mallTab().GetSkipView(1, "/Mall/goodlist.html?label=门票", "门票");
        MallGoodsListActivity list = Robolectric.buildActivity(MallGoodsListActivity.class, started(main)).setup().get();
        WebView page = list.findViewById(R.id.wb);
        assertEquals("file:///android_asset/Mall/goodlist.html?label=门票", shadowOf(page).getLastLoadedUrl());
        View header = list.findViewById(R.id.title_layt);
        assertEquals("3", badge(header));

        // Tapping the title sends the page a scroll-to-top event as a javascript: URL load.
        header.findViewById(R.id.header_titletxt).performClick();
        assertEquals("javascript:app.eventHandler('scrollTop')", shadowOf(page).getLastLoadedUrl());
        header.findViewById(R.id.header_btnrt).performClick();
        assertEquals(MallCartActivity.class.getName(), started(list).getComponent().getClassName());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void theMallHomeListsTheGoodsOnSale() throws Exception {
        ((Map<String, Object>) ((List<?>) mall().goods.get(1).get("StockPriceConfig")).get(0)).put("Stock", 0);
        // An end time 150 minutes 30 seconds ahead, which the home shows in whole minutes as 0
        // days 2 hours 30 minutes.
        mall().goods.get(2).put("EndTime", new Date(System.currentTimeMillis() + (150 * 60 + 30) * 1000L));
        MallHomeActivity home = Robolectric.buildActivity(MallHomeActivity.class).setup().get();
        ListView list = home.findViewById(R.id.pull_list_view);
        // Three goods are loaded but only two rows are laid out, so only rows 0 and 1 are checked.
        LoginJobsTest.settle(() -> list.getAdapter().getCount() == 3 && list.getChildCount() == 2);
        assertEquals(View.GONE, home.findViewById(R.id.gif_view).getVisibility());
        assertEquals("保温杯 ￥ 39.90 ￥ 49.90", text(list.getChildAt(0), R.id.product_name) + " " + text(list.getChildAt(0), R.id.textPriceValue)
                + " " + text(list.getChildAt(0), R.id.textOriginalPriceValue));
        assertEquals("景区门票", text(list.getChildAt(1), R.id.product_name));
        LoginJobsTest.settle(() -> "已经抢光啦".equals(text(list.getChildAt(0), R.id.left_time))
                && "还剩0天2小时30分".equals(text(list.getChildAt(1), R.id.left_time)));
        // timeOffset is static, so it is reset right after use; a one-minute shift turns the same
        // row into 2 hours 29 minutes.
        MallGlobal.timeOffset = -60 * 1000;
        LoginJobsTest.settle(() -> "还剩0天2小时29分".equals(text(list.getChildAt(1), R.id.left_time)));
        MallGlobal.timeOffset = 0;

        // Reloading shows the loading animation until the answer arrives, then hides it again with
        // the same three goods.
        home.findViewById(R.id.load_again).performClick();
        assertEquals(View.VISIBLE, home.findViewById(R.id.gif_view).getVisibility());
        LoginJobsTest.settle(() -> home.findViewById(R.id.gif_view).getVisibility() == View.GONE);
        assertEquals(3, list.getAdapter().getCount());
        // Each laid-out row's holder is set to paused before the test ends.
        for (int row = 0; row < 2; row++) {
            ((HomeHolder) list.getChildAt(row).getTag()).setPause(true);
        }
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void theGoodsDetailKeepsTheFavouriteAndSharesTheGoodsLink() throws Exception {
        MallProductDetailActivity detail = detail(1);
        WebView page = detail.findViewById(R.id.wb);
        // The detail page gets the goods id in its URL fragment, and the favourite icon starts at
        // level 0 (not favoured).
        assertEquals("file:///android_asset/Mall/goodsdetail.html#ID=1", shadowOf(page).getLastLoadedUrl());
        ImageView favourite = detail.findViewById(R.id.collect_view);
        assertEquals(0, favourite.getDrawable().getLevel());

        // Each tap toggles the favourite on the backend, and the icon level follows only once the
        // answer arrives, which is why the test waits.
        favourite.performClick();
        LoginJobsTest.settle(() -> favourite.getDrawable().getLevel() == 1);
        assertTrue(mall().favoursOf(userId).contains(1));
        favourite.performClick();
        LoginJobsTest.settle(() -> favourite.getDrawable().getLevel() == 0);
        assertFalse(mall().favoursOf(userId).contains(1));

        detail.findViewById(R.id.share_view).performClick();
        // The share board is looked up as the application's latest popup window.
        PopupWindow board = shadowOf(CHApplication.getInstance()).getLatestPopupWindow();
        assertTrue(board.isShowing());
        board.getContentView().findViewById(R.id.wechat).performClick();
        // The last request recorded by the share SDK carries the goods title and a web link built
        // from the goods id.
        SendMessageToWX.Req sent = (SendMessageToWX.Req) WXAPIFactory.sentRequests.get(WXAPIFactory.sentRequests.size() - 1);
        assertEquals("保温杯", sent.message.title);
        assertEquals("http://mall.example/mall/goodsdetail.html?mhomechannel=0&id=1",
                ((WXWebpageObject) sent.message.mediaObject).webpageUrl);
    }

    @Test
    public void theGoodsDetailPutsTheChosenOptionIntoTheCartAndBuysNowOrInAGroup() throws Exception {
        MallProductDetailActivity detail = detail(1);
        // Adding to the cart before any option is chosen only shows a toast.
        detail.findViewById(R.id.textPutIntoShopcar).performClick();
        settleToast("请选择商品属性!");

        LifeRangeJsBridge bridge = (LifeRangeJsBridge) shadowOf((WebView) detail.findViewById(R.id.wb)).getJavascriptInterface("BBSInterface");
        // Choosing option 12 through the bridge, then adding, puts one piece of it into the cart:
        // the session count becomes 1 and the detail's header badge shows "1".
        bridge.MselectBuyOption(1, 1, 12);
        detail.findViewById(R.id.textPutIntoShopcar).performClick();
        LoginJobsTest.settle(() -> UserSession.CurrentFamilyCache.getCartCount() == 1);
        assertEquals(1, numInCart(12));
        assertEquals("1", badge(detail.findViewById(R.id.title_layt)));

        detail.findViewById(R.id.textProdToBuy).performClick();
        Intent buy = started(detail);
        // Buy-now passes the chosen option and shop 1 to the pay screen.
        assertEquals("com.syvovio.mall.activity.MallPayNowActivity", buy.getComponent().getClassName());
        assertEquals(12, ((MallGoodSimple) buy.getSerializableExtra("goods")).getPurchase().getPurchaseID());
        assertEquals(1, buy.getIntExtra("shopID", 0));

        // Goods 3 is a group buy, so the detail hides the normal buy and cart buttons. Its
        // group-buy button starts the pay screen only after a request, hence the polling for the
        // started intent.
        MallProductDetailActivity group = detail(3);
        assertEquals(View.GONE, group.findViewById(R.id.textProdToBuy).getVisibility());
        assertEquals(View.GONE, group.findViewById(R.id.textPutIntoShopcar).getVisibility());
        ((LifeRangeJsBridge) shadowOf((WebView) group.findViewById(R.id.wb)).getJavascriptInterface("BBSInterface")).MselectBuyOption(3, 1, 31);
        group.findViewById(R.id.textTuanToBuy).performClick();
        Intent[] groupBuy = new Intent[1];
        LoginJobsTest.settle(() -> (groupBuy[0] = started(group)) != null);
        assertEquals(31, ((MallGoodSimple) groupBuy[0].getSerializableExtra("goods")).getPurchase().getPurchaseID());
    }

    /** The cart's rows, as the list shows them. */
    private static View row(ListView list, int position) {
        // Idling first lets the list lay out rows again after the adapter changes, so the child
        // returned is current.
        shadowOf(Looper.getMainLooper()).idle();
        return list.getChildAt(position);
    }

    private static String quantity(ListView list, int position) {
        return ((TextView) row(list, position).findViewById(R.id.shopcar_item_prodCount_text)).getText().toString();
    }

    @Test
    public void theCartSelectsChangesQuantitiesDeletesAndSettles() throws Exception {
        // Two pieces of option 11 (39.90 each) and one of option 21 give a session cart count of
        // 3. Nothing is selected yet, so the total is 0.00.
        inCart(1, 11, 2);
        inCart(2, 21, 1);
        MallCartActivity cart = Robolectric.buildActivity(MallCartActivity.class, new Intent()).setup().get();
        ListView list = cart.findViewById(android.R.id.list);
        TextView total = cart.findViewById(R.id.txt_price);
        LoginJobsTest.settle(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        assertEquals(3, UserSession.CurrentFamilyCache.getCartCount());
        assertEquals("￥0.00", total.getText().toString());

        // Selecting row 0 gives 2 × 39.90 = 79.80. Adding to row 1 (unselected) raises option 21
        // to 2 on the backend and the count from 3 to 4.
        row(list, 0).findViewById(R.id.selected).performClick();
        assertEquals("￥79.80", total.getText().toString());
        row(list, 1).findViewById(R.id.pop_add).performClick();
        LoginJobsTest.settle(() -> "2".equals(quantity(list, 1)));
        assertEquals(2, numInCart(21));
        assertEquals(4, UserSession.CurrentFamilyCache.getCartCount());
        // Real time has to pass before the next quantity tap for the test to get its result.
        Thread.sleep(450);
        // Reducing row 0 from 2 to 1 leaves a selected total of 1 × 39.90.
        row(list, 0).findViewById(R.id.pop_reduce).performClick();
        LoginJobsTest.settle(() -> "1".equals(quantity(list, 0)));
        assertEquals("￥39.90", total.getText().toString());

        // Settling passes only the selected lines, which here is the one line of option 11.
        cart.findViewById(R.id.btn_settle).performClick();
        Intent settle = started(cart);
        assertEquals("com.syvovio.mall.activity.MallPayCartActivity", settle.getComponent().getClassName());
        List<?> goods = (List<?>) settle.getSerializableExtra("goods");
        assertEquals(1, goods.size());
        assertEquals(11, ((MallGoodSimple) goods.get(0)).getPurchase().getPurchaseID());

        // A long press and a confirm delete option 21's line (2 pieces), so the count drops from 3
        // to 1.
        row(list, 1).findViewById(R.id.main_content).performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
        LoginJobsTest.settle(() -> list.getAdapter().getCount() == 1);
        assertEquals(0, numInCart(21));
        assertEquals(1, UserSession.CurrentFamilyCache.getCartCount());

        // The second tap unselects row 0, so settling with nothing selected only shows a toast.
        row(list, 0).findViewById(R.id.selected).performClick();
        cart.findViewById(R.id.btn_settle).performClick();
        settleToast("请选择商品");
    }

    @Test
    public void quantitiesStopAtTheBuyLimitAndTheStock() throws Exception {
        // Option 21 is already at its limit of 2, and option 12 has 4 of its 5 in stock.
        inCart(2, 21, 2);
        inCart(1, 12, 4);
        MallCartActivity cart = Robolectric.buildActivity(MallCartActivity.class, new Intent()).setup().get();
        ListView list = cart.findViewById(android.R.id.list);
        LoginJobsTest.settle(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);

        // Adding past the per-account limit is refused with a toast.
        row(list, 0).findViewById(R.id.pop_add).performClick();
        settleToast("每个账户限购2件");
        ((Map<String, Object>) ((List<?>) mall().goods.get(1).get("StockPriceConfig")).get(1)).put("Stock", 4);
        // With stock lowered to 4, adding a fifth piece is refused, and both the row and the
        // backend stay at 4.
        row(list, 1).findViewById(R.id.pop_add).performClick();
        settleToast("该商品库存不足");
        assertEquals("4", quantity(list, 1));
        assertEquals(4, numInCart(12));
        Thread.sleep(450);
        // Two reduce taps in quick succession leave the quantity at 3, one step below 4. The later
        // pause lets the backend update land before it is read.
        row(list, 1).findViewById(R.id.pop_reduce).performClick();
        row(list, 1).findViewById(R.id.pop_reduce).performClick();
        LoginJobsTest.settle(() -> "3".equals(quantity(list, 1)));
        Thread.sleep(200);
        assertEquals(3, numInCart(12));

        // The detail screen keeps the same per-account limit: adding option 21 while 2 are already
        // in the cart is refused, and the cart stays at 2.
        MallProductDetailActivity detail = detail(2);
        ((LifeRangeJsBridge) shadowOf((WebView) detail.findViewById(R.id.wb)).getJavascriptInterface("BBSInterface")).MselectBuyOption(2, 1, 21);
        detail.findViewById(R.id.textPutIntoShopcar).performClick();
        settleToast("每个账户限购2件");
        assertEquals(2, numInCart(21));
    }

    @Test
    public void theFavouriteIconChangesOnlyWhenTheServerAgrees() throws Exception {
        // The goods starts out favoured on the backend, so the icon opens at level 1.
        mall().favoursOf(userId).add(2);
        MallProductDetailActivity detail = detail(2);
        ImageView favourite = detail.findViewById(R.id.collect_view);
        assertEquals(1, favourite.getDrawable().getLevel());
        // Clearing the backend list makes the removal request fail, so the icon keeps level 1 and
        // the server error text is shown.
        mall().favoursOf(userId).clear();
        favourite.performClick();
        settleToast(detail.getString(R.string.err_server_param));
        assertEquals(1, favourite.getDrawable().getLevel());
    }
}
