/*
 * Runs the mall's order screens end to end under Robolectric against an in-process BackendServer,
 * which is started once for the class. Each test logs in as a new user, then either places and
 * pays orders through the app's own API client (order, pay, applyRefund, call) or drives the
 * screens. It checks both what the screens show and what MallArea stored. Screens built with open
 * are recorded so closeScreens can destroy them. forResult drains Robolectric's started-activity
 * queues, so each test reads only the intents it caused. Results between screens are handed over
 * by hand with receiveResult, because Robolectric starts no activity by itself.
 */
package com.syvovio.mall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.syvovio.chcare.core.webapi.async.ApiServerProvider;
import cn.syvovio.chcare.core.webapi.async.AppManagerApi;
import cn.syvovio.chcare.core.webapi.bean.ResponseBean;
import cn.syvovio.chcare.core.webapi.util.ApiEndpoints.ApiEndpoint;

import com.google.gson.Gson;
import com.pingplusplus.android.Pingpp;
import com.syvovio.CHApplication;
import com.syvovio.activity.MainActivity;
import com.syvovio.activity.login.LoginJobsTest;
import com.syvovio.activity.widget.ActivityHeaderLayout;
import com.syvovio.activity.widget.other.pull2refresh.PullToRefreshListView;
import com.syvovio.backend.BackendServer;
import com.syvovio.backend.area.MallArea;
import com.syvovio.common.config.AppConfig;
import com.syvovio.common.database.session.UserSession;
import com.syvovio.mall.activity.MallCartActivity;
import com.syvovio.mall.activity.MallExpressDetailActivity;
import com.syvovio.mall.activity.MallOrderActivity;
import com.syvovio.mall.activity.MallPayCartActivity;
import com.syvovio.mall.activity.MallPayNowActivity;
import com.syvovio.mall.activity.MallRefundActivity;
import com.syvovio.mall.activity.OrderInfoActivity;
import com.syvovio.mall.activity.OrderListFragment;
import com.syvovio.mall.activity.PayActivity;
import com.syvovio.mall.activity.PayResultActivity;
import com.syvovio.mall.bean.MallApplyRefund;
import com.syvovio.mall.bean.MallGoodSimple;
import com.syvovio.mall.bean.MallOp;
import com.syvovio.mall.bean.MallOpContent;
import com.syvovio.mall.bean.MallOrder;
import com.syvovio.mall.bean.MallOrderSimple;
import com.syvovio.mall.bean.MallPayInfo;
import com.syvovio.mall.bean.MallPayTime;
import com.syvovio.mhome.R;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The mall's order jobs after logging in, against the backend stand-in's orders (catalogue as in
 * MallJobsTest: 保温杯 options 11 and 12 at 39.9; 景区门票 option 21 at 80, limit 2): checkout of
 * cart goods, buy now, paying an unpaid order, my orders in five tabs, the order detail, the refund
 * form, logistics and receipt, the payment result page. Ping++ answers unpaid unless a test sets it.
 * Until the address and ticket-owner areas are in, this class answers their list reads
 * itself (ADDRESS, OWNER).
 */
@RunWith(RobolectricTestRunner.class)
public class MallOrderJobsTest {
    /**
     * The only shipping address the class's routes return. Tests compare the screens' joined
     * province, city, area and street text, and the contact line, against these values.
     */
    private static final Map<String, Object> ADDRESS = map("ID", "1", "ProvinceName", "北京市", "CityName", "北京市", "AreaName", "朝阳区",
            "Address", "幸福路8号", "ContactName", "王芳", "ContactPhone", "13700000000", "IsDefault", true);
    /**
     * The only ticket owner the contact route returns; the ticket buy-now test expects its name
     * and phone on the pay screen and in the stored order line.
     */
    private static final Map<String, Object> OWNER = map("ID", "5", "Name", "李雷", "Phone", "13700000001");
    /**
     * Text of the toast the pay screens show when the charge comes back unpaid. Most tests wait
     * for it to know the whole order-and-charge round has ended.
     */
    private static final String UNPAID = "没有可用的支付渠道, 未支付";
    /**
     * Shared by all tests of the class, so the store keeps earlier tests' users and orders. Each
     * test still sees only its own orders because it logs in as a new user.
     */
    private static BackendServer backend;
    /**
     * Incremented before formatting, so the first test's phone ends in 0001, the second's in 0002,
     * and no two tests of a run share a user.
     */
    private static int phones = 0;
    /**
     * Per test instance, in opening order; it holds only screens built through open, not the main
     * screen.
     */
    private final List<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();
    private ActivityController<MainActivity> mainScreen;
    private MainActivity main;
    /**
     * Read from the session after login; MallArea keys carts and orders by it.
     */
    private int userId;

    @BeforeClass
    public static void startBackend() throws Exception {
        // The server URL must be set before any API client or screen builds a request, so it is
        // set here, ahead of every test's login.
        backend = BackendServer.start();
        AppConfig.getInstance().setServerUrl(backend.getBaseUrl());
        // A read with an id query, such as the order detail's address lookup, gets the single map;
        // any other read gets a one-element list.
        backend.route("GET", "Mall2/ShippingAddr", request -> request.query.containsKey("id") ? ADDRESS : Arrays.asList(ADDRESS));
        // The owner list always has exactly one entry, whatever the query.
        backend.route("GET", "Mall2/Ticket/Contact", request -> Arrays.asList(OWNER));
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    @Before
    public void logIn() throws Exception {
        // Brings the process back to logged out so the login below starts from the launcher.
        LoginJobsTest.loggedOutProcess();
        // Padded to four digits, e.g. the third test logs in as 13710000003.
        String phone = "1371000" + String.format("%04d", ++phones);
        // The new user's stored record is given Status 1 before the app logs in with the same
        // password.
        backend.store.addUser(phone, "secret1").put("Status", 1);
        // The login helper's resulting intent starts MainActivity; setup drives it through create,
        // start and resume.
        mainScreen = Robolectric.buildActivity(MainActivity.class, LoginJobsTest.logIn(LoginJobsTest.launch(), phone)).setup();
        main = mainScreen.get();
        // Read only after setup, because the session is filled by the login.
        userId = UserSession.CurrentFamilyCache.getCurrentUser().getID();
        // Clears charges left by earlier tests, so charge counts and lastCharge see only this
        // test's charges.
        Pingpp.charges.clear();
        // Drains every start made during login and main setup, so later forResult calls on main
        // return only what this test starts. The loop ends at the first null.
        while (forResult(main) != null) {
            // screens started so far (each start is kept in both of Robolectric's lists)
        }
    }

    /** The screens go (newest first, with their receivers and the mall's activity stack), then the main screen and the session. */
    @After
    public void closeScreens() throws Exception {
        // Set back to "fail" so the next test starts with unpaid charges even when this one
        // switched to success.
        Pingpp.setResultForTest("fail");
        // Reversing in place is harmless because JUnit builds a new instance, and so a new list,
        // for each test.
        Collections.reverse(screens);
        for (ActivityController<?> screen : screens) {
            // A screen may already be finishing or destroyed, and driving it again can throw. The
            // exception is swallowed so the remaining screens still close.
            try {
                screen.pause().stop().destroy();
            } catch (RuntimeException e) {
                // already gone
            }
        }
        // Destroyed last, after every screen it started.
        mainScreen.pause().stop().destroy();
        // Process-wide state is reset only once every screen is gone.
        LoginJobsTest.freshProcess();
    }

    /**
     * Takes alternating keys and values, e.g. map("id", 5) gives {id=5}. An odd count throws
     * ArrayIndexOutOfBoundsException, and a non-String key throws ClassCastException.
     * LinkedHashMap keeps insertion order, so the serialised JSON keeps the keys in the order
     * written.
     */
    private static Map<String, Object> map(Object... pairs) {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        for (int i = 0; i < pairs.length; i += 2)
            map.put((String) pairs[i], pairs[i + 1]);
        return map;
    }

    /**
     * The backend's mall data: goods, carts, orders and shipping traces, all read and changed
     * directly by the tests.
     */
    private MallArea mall() {
        return backend.area(MallArea.class);
    }

    /**
     * setup runs create through resume. Recording the controller lets closeScreens tear the screen
     * down and lets a test recreate it.
     */
    private <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        screens.add(screen);
        return screen.get();
    }

    /**
     * Idling the main looper runs whatever the click posted. Answers from the network may still be
     * pending afterwards, which is why the tests wait with settle.
     */
    private static void tap(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Only the latest toast is compared. A test that expects the same text twice resets
     * ShadowToast first, or the old toast would match at once.
     */
    private static void settleToast(String text) throws Exception {
        LoginJobsTest.settle(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Throws ClassCastException if the view is not a TextView, and NullPointerException if the
     * screen has no such view.
     */
    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * The app's own mall API client, so the tests' calls go through the same request building and
     * session as the screens.
     */
    private static AppManagerApi api() {
        return (AppManagerApi) ApiServerProvider.ApiClientFactory.getInstance().getServer(ApiServerProvider.ServerType.CHCARE_CHCAREAPPMANAGERAPI_SERVER);
    }

    /** Calls the mall API as the app does, and expects it to be done. */
    private static Object call(ApiEndpoint endpoint, Object body, Map<String, Object> params) throws Exception {
        // The answer is used straight away, so the call returns only when the request has been
        // answered.
        ResponseBean<?> answer = api().doMallHttpRequest(endpoint, body, params);
        // A negative state counts as failure, and the answer's description becomes the assertion
        // message.
        assertTrue(answer.getDesc(), answer.getState() >= 0);
        return answer.getData();
    }

    /** An order the user placed through the app's call, buying now (goods, option, number)... to the address. */
    @SuppressWarnings("unchecked")
    private int order(int... lines) throws Exception {
        // lines holds flat triples of goods ID, option ID and number. For example, order(1, 11, 2,
        // 1, 12, 1) builds two contents: two of option 11 and one of option 12, both of goods 1. A
        // length that is not a multiple of three throws.
        List<MallOpContent> contents = new ArrayList<MallOpContent>();
        for (int i = 0; i < lines.length; i += 3) {
            MallOpContent content = new MallOpContent();
            content.setContentId(lines[i]);
            content.setPurchaseID(lines[i + 1]);
            content.setGoodsNum(lines[i + 2]);
            // Every line is bought from shop 1.
            content.setShopId(1);
            contents.add(content);
        }
        MallOp op = new MallOp(5, (byte) 1);
        // Address ID 1 is the ID of ADDRESS.
        op.setShippingAddrID("1");
        op.setOpContents(contents);
        // ADD_ORDER answers a list of created orders, and only the first one's ID is returned.
        // Tests ordering two lines read both back from that one order.
        return ((List<MallOrderSimple>) call(ApiEndpoint.ADD_ORDER, op, null)).get(0).getOrderId();
    }

    /** Applies for a refund of the 保温杯 (option 12, 39.9) in the order, as the refund form sends it. */
    private static void applyRefund(int orderId) throws Exception {
        // The purchase ID is fixed at 12, and 39.9 is the price of one unit of that option.
        // Callers must pass an order that holds option 12.
        MallApplyRefund refund = new MallApplyRefund();
        refund.setOrderId(orderId);
        refund.setPurchaseID(12);
        refund.setRefundMoney(39.9f);
        refund.setReason("不想要了");
        call(ApiEndpoint.ORDER_REFUND, refund, null);
    }

    /** Pays it as the pay screens do once the SDK says paid: a charge for its cents, then the paid notice. */
    private static void pay(int orderId, int cents) throws Exception {
        // cents is the order total times 100, e.g. 3990 for one cup and 11970 for two of option 11
        // plus one of option 12.
        MallPayInfo info = new MallPayInfo(orderId, "alipay", "192.0.2.2");
        info.setAmount(cents);
        // The charge endpoint takes a list of pay infos, so the single one is wrapped.
        call(ApiEndpoint.QUERY_PING_CHARGE, Arrays.asList(info), null);
        MallPayTime time = new MallPayTime("2024-05-01 10:00");
        time.setOrderId(orderId);
        // The paid notice is what moves the order out of the unpaid status in the store.
        call(ApiEndpoint.POST_PAY_SUCCESS, time, null);
    }

    /**
     * Linear search over the user's orders. It returns null once an order is deleted, which the
     * delete tests assert. The equals check matches only when the stored ID is an Integer, like
     * the boxed orderId.
     */
    private Map<String, Object> stored(int orderId) {
        for (Map<String, Object> order : mall().ordersOf(userId))
            if (order.get("ID").equals(orderId))
                return order;
        return null;
    }

    /**
     * Throws NullPointerException for a deleted order. Statuses the tests expect: 1 after
     * ordering, 2 after the paid notice, 4 after receipt and 5 after cancel or close.
     */
    private int status(int orderId) {
        return (Integer) stored(orderId).get("OrderStatus");
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> line(int orderId, int index) {
        // Vendors is read as a single map whose Goods list follows the order of the lines given to
        // order, so index 1 is the second triple.
        return ((List<Map<String, Object>>) ((Map<String, Object>) stored(orderId).get("Vendors")).get("Goods")).get(index);
    }

    /** The charge the app last handed to Ping++. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> lastCharge() {
        // Pingpp.charges holds charge JSON, and Gson parses untyped numbers as Double, which is
        // why amounts are compared as 7980.0. Throws if no charge was made.
        return new Gson().fromJson(Pingpp.charges.get(Pingpp.charges.size() - 1), Map.class);
    }

    /** My orders, as the Me tab's row opens them. */
    private MallOrderActivity myOrders() {
        // The Me tab must be shown before its my-order row is tapped.
        tap(main.findViewById(R.id.bm_btn_me));
        tap(main.findViewById(R.id.my_order_linearlayout));
        // main only records the start, so the screen is built here from the intent it started.
        Intent opened = forResult(main).intent;
        assertEquals(MallOrderActivity.class.getName(), opened.getComponent().getClassName());
        return open(MallOrderActivity.class, opened);
    }

    private static OrderListFragment tab(MallOrderActivity orders, int index) {
        // The pager's tabs, as the tests use them: 0 unpaid, 1 awaiting shipping, 2 shipped, 3
        // done and closed, 4 refunds.
        ViewPager pager = orders.findViewById(R.id.tab_pager);
        return (OrderListFragment) ((FragmentPagerAdapter) pager.getAdapter()).getItem(index);
    }

    private static ListView list(MallOrderActivity orders, int tab) {
        View page = tab(orders, tab).getView();
        // null while the tab's fragment has no view yet, i.e. its page has not been created.
        return page == null ? null : ((PullToRefreshListView) page.findViewById(R.id.fragment_pull_list)).getRefreshableView();
    }

    /** The IDs of the orders a tab lists (its first row is the list's head). */
    private static List<Integer> ids(MallOrderActivity orders, int tab) {
        List<Integer> ids = new ArrayList<Integer>();
        ListView list = list(orders, tab);
        // Starting at 1 skips the list's head. The guard gives an empty list while the view or
        // adapter is missing, so settle conditions can poll before the first load.
        for (int i = 1; list != null && list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
            ids.add(((MallOrder) list.getAdapter().getItem(i)).getId());
        return ids;
    }

    private static View row(MallOrderActivity orders, int tab, int position) {
        ListView list = list(orders, tab);
        // Builds a fresh row from the adapter with no view to reuse. Positions count the head, so
        // a tab's first order is at 1.
        return list.getAdapter().getView(position, null, list);
    }

    /** The next screen the activity started, for a result or not (taken from both of Robolectric's lists). */
    private static IntentForResult forResult(Activity from) {
        // Robolectric records a start for result in its plain started list too. Popping that list
        // as well keeps the two aligned, so a later call sees no stale entry.
        IntentForResult next = shadowOf(from).getNextStartedActivityForResult();
        if (next != null)
            shadowOf(from).getNextStartedActivity();
        return next;
    }

    /** Taps a tab's row: the detail opens for a result. */
    private static IntentForResult tapRow(MallOrderActivity orders, int tab, int position) {
        ListView list = list(orders, tab);
        // The item click needs the row view, its position and an ID; the ID is unused here and
        // passed as 0.
        list.performItemClick(row(orders, tab, position), position, 0);
        IntentForResult detail = forResult(orders);
        // Returned so the test can open the detail and later pass the detail's result back with
        // the same intent.
        assertEquals(OrderInfoActivity.class.getName(), detail.intent.getComponent().getClassName());
        return detail;
    }

    /** Picks an entry of the option list that the screen popped up. */
    private static void pick(int position) {
        // The popup is taken from the application's shadow, and the item click is made with no
        // view, by position only.
        View popup = shadowOf(CHApplication.getInstance()).getLatestPopupWindow().getContentView();
        ((ListView) popup.findViewById(R.id.list)).performItemClick(null, position, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The lines a MallOrderInfoLayout shows. */
    private static String lines(View layout) {
        // Every child must be a TextView. Joining them with newlines lets contains check two
        // consecutive lines, such as the contact line followed by the address line.
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < ((ViewGroup) layout).getChildCount(); i++)
            text.append(((TextView) ((ViewGroup) layout).getChildAt(i)).getText()).append('\n');
        return text.toString();
    }

    @Test
    public void checkoutOfCartGoodsCreatesTheOrderAndChargesItUnpaidUntilTheSdkSaysPaid() throws Exception {
        // Seeds the cart directly: two of goods 1, option 11, at 39.9 each, so the total is 79.80.
        mall().cartOf(userId).add(map("CartItemID", backend.store.newId(), "ID", 1, "ShopID", 1, "PurchaseID", 11, "Num", 2));
        MallCartActivity cart = open(MallCartActivity.class, new Intent());
        ListView goods = cart.findViewById(android.R.id.list);
        LoginJobsTest.settle(() -> goods.getAdapter() != null && goods.getAdapter().getCount() == 1);
        // Selecting the row's checkbox puts the goods into the settlement.
        tap(goods.getAdapter().getView(0, null, goods).findViewById(R.id.selected));
        tap(cart.findViewById(R.id.btn_settle));
        IntentForResult settle = forResult(cart);
        MallPayCartActivity pay = open(MallPayCartActivity.class, settle.intent);
        // 2 × 39.9 = 79.80. The address is province, city, area and street joined with no
        // separator.
        LoginJobsTest.settle(() -> "￥79.80".equals(text(pay, R.id.txt_price)) && "北京市北京市朝阳区幸福路8号".equals(text(pay, R.id.address)));
        assertEquals("包邮", text(pay, R.id.postage));

        tap(pay.findViewById(R.id.wx_pay));
        // The two channel checkboxes are exclusive: picking one clears the other.
        assertTrue(((CheckBox) pay.findViewById(R.id.wx_pay_check)).isChecked());
        assertFalse(((CheckBox) pay.findViewById(R.id.alipay_check)).isChecked());
        tap(pay.findViewById(R.id.btn_pay));
        settleToast(UNPAID);
        // The unpaid charge still leaves exactly one order, in status 1, and empties the cart.
        assertEquals(1, mall().ordersOf(userId).size());
        int id = (Integer) mall().ordersOf(userId).get(0).get("ID");
        assertEquals(1, status(id));
        assertTrue(mall().cartOf(userId).isEmpty());
        assertEquals("wx", lastCharge().get("channel"));
        // 79.80 is charged as 7980 cents.
        assertEquals(7980.0, lastCharge().get("amount"));
        assertTrue(shadowOf(pay).getResultIntent().getBooleanExtra("order_created", false));
        // The pay screen's result is passed back to the cart by hand; after it, the cart lists no
        // goods.
        shadowOf(cart).receiveResult(settle.intent, Activity.RESULT_OK, shadowOf(pay).getResultIntent());
        assertEquals(0, goods.getAdapter().getCount());

        Pingpp.setResultForTest("success");
        // A second pay on the same screen charges the same order again instead of creating a new
        // one: two charges and still one order.
        tap(pay.findViewById(R.id.btn_pay));
        IntentForResult[] started = new IntentForResult[1];
        LoginJobsTest.settle(() -> (started[0] = forResult(pay)) != null);
        Intent result = started[0].intent;
        assertEquals(PayResultActivity.class.getName(), result.getComponent().getClassName());
        // The price extra is "79.8", with no trailing zero, unlike the "￥79.80" shown on the pay
        // screen.
        assertEquals("79.8", result.getStringExtra("price"));
        LoginJobsTest.settle(() -> status(id) == 2);
        assertEquals(2, Pingpp.charges.size());
        assertEquals(1, mall().ordersOf(userId).size());
        assertTrue(pay.isFinishing());
        assertTrue(shadowOf(pay).getResultIntent().getBooleanExtra("pay_success", false));
    }

    @Test
    public void buyNowOfATicketReSettlesItsQuantityAndOrdersItForTheTicketOwner() throws Exception {
        // Goods index 2 is the ticket; its first option is option 21 at 80 with a limit of 2.
        Object option = ((List<?>) mall().goods.get(2).get("StockPriceConfig")).get(0);
        // Going through the backend's JSON and back builds the bean the same way the app receives
        // goods.
        MallGoodSimple ticket = new Gson().fromJson(BackendServer.GSON.toJson(map("ID", 2, "Name", "景区门票", "IsEntity", false,
                "BuyLimit", 2, "Purchase", option)), MallGoodSimple.class);
        MallPayNowActivity pay = open(MallPayNowActivity.class, new Intent().putExtra("goods", ticket).putExtra("shopID", 1));
        // Goods that are not physical show the ticket owner, with name and phone separated by
        // three spaces, instead of an address.
        LoginJobsTest.settle(() -> "￥80.00".equals(text(pay, R.id.txt_price)) && "李雷   13700000001".equals(text(pay, R.id.name_and_phone)));
        assertEquals("取票人", text(pay, R.id.address_title));

        ListView goods = pay.findViewById(android.R.id.list);
        // One add makes two tickets: 2 × 80 = 160.00.
        tap(goods.getAdapter().getView(0, null, goods).findViewById(R.id.pop_add));
        LoginJobsTest.settle(() -> "￥160.00".equals(text(pay, R.id.txt_price)));
        // A third ticket would exceed the limit of 2, so a toast is shown instead.
        tap(goods.getAdapter().getView(0, null, goods).findViewById(R.id.pop_add));
        settleToast("每个账户限购2件");

        tap(pay.findViewById(R.id.btn_pay));
        settleToast(UNPAID);
        int id = (Integer) mall().ordersOf(userId).get(0).get("ID");
        assertEquals(1, status(id));
        // TotalPrice is stored as a string with two decimals, and the charge asks for 16000 cents.
        assertEquals("160.00", stored(id).get("TotalPrice"));
        assertEquals(2, line(id, 0).get("Num"));
        assertEquals("李雷", ((Map<?, ?>) line(id, 0).get("ConsumerInfos")).get("ContactPersonName"));
        // With no channel tapped, the charge goes out on the alipay channel.
        assertEquals("alipay", lastCharge().get("channel"));
        assertEquals(16000.0, lastCharge().get("amount"));
    }

    @Test
    public void payingAnUnpaidOrderMovesItToTheShippingTabOnlyOnceTheSdkSaysPaid() throws Exception {
        int id = order(1, 11, 1);
        MallOrderActivity orders = myOrders();
        LoginJobsTest.settle(() -> ids(orders, 0).equals(Arrays.asList(id)));
        // The unpaid row's button starts the pay screen with request code 1.
        tap(row(orders, 0, 1).findViewById(R.id.order_btn));
        IntentForResult payIntent = forResult(orders);
        assertEquals(1, payIntent.requestCode);
        PayActivity pay = open(PayActivity.class, payIntent.intent);
        // One of option 11 shows as 39.90.
        assertEquals("39.90", text(pay, R.id.total_price));
        tap(pay.findViewById(R.id.payment_wechatpay));
        assertTrue(((CheckBox) pay.findViewById(R.id.wechatpay_check)).isChecked());
        tap(pay.findViewById(R.id.shop_pay));
        settleToast(UNPAID);
        // The unpaid charge leaves the order in status 1.
        assertEquals(1, status(id));
        assertEquals("wx", lastCharge().get("channel"));

        Pingpp.setResultForTest("success");
        tap(pay.findViewById(R.id.shop_pay));
        IntentForResult[] resultPage = new IntentForResult[1];
        LoginJobsTest.settle(() -> (resultPage[0] = forResult(pay)) != null);
        assertEquals(PayResultActivity.class.getName(), resultPage[0].intent.getComponent().getClassName());
        LoginJobsTest.settle(() -> status(id) == 2);
        // The result page is built from the intent the pay screen started.
        PayResultActivity done = open(PayResultActivity.class, resultPage[0].intent);
        assertEquals("39.90", text(done, R.id.payment_value));
        tap(done.findViewById(R.id.go_to_myorder));
        // Results are chained back by hand: from the result page to the pay screen, which then
        // finishes, and from the pay screen to my orders.
        shadowOf(pay).receiveResult(resultPage[0].intent, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
        assertTrue(pay.isFinishing());
        shadowOf(orders).receiveResult(payIntent.intent, shadowOf(pay).getResultCode(), shadowOf(pay).getResultIntent());
        // After the paid result, the order leaves tab 0 and is listed on tab 1.
        LoginJobsTest.settle(() -> ids(orders, 1).equals(Arrays.asList(id)));
        assertTrue(ids(orders, 0).isEmpty());
    }

    @Test
    public void anOrderNoLongerAwaitingPaymentIsDroppedAndThePayTabReloaded() throws Exception {
        int kept = order(1, 11, 1);
        int closed = order(1, 12, 1);
        MallOrderActivity orders = myOrders();
        // Newest first, so closed, placed second, is row 1.
        LoginJobsTest.settle(() -> ids(orders, 0).equals(Arrays.asList(closed, kept)));
        tap(row(orders, 0, 1).findViewById(R.id.order_btn));
        IntentForResult payIntent = forResult(orders);
        PayActivity pay = open(PayActivity.class, payIntent.intent);
        // The order is closed in the store behind the screen's back, after the pay screen opened.
        stored(closed).put("OrderStatus", 5);
        tap(pay.findViewById(R.id.shop_pay));
        LoginJobsTest.settle(pay::isFinishing);
        assertTrue(shadowOf(pay).getResultIntent().getBooleanExtra("invalid_order", false));
        // The pay screen finishes with invalid_order and no charge is made, so the status must be
        // checked before charging.
        assertTrue(Pingpp.charges.isEmpty());
        shadowOf(orders).receiveResult(payIntent.intent, shadowOf(pay).getResultCode(), shadowOf(pay).getResultIntent());
        // Passing that result back reloads tab 0 with only the order still unpaid.
        LoginJobsTest.settle(() -> ids(orders, 0).equals(Arrays.asList(kept)));
    }

    @Test
    public void myOrdersStillListAndMoveAPaidOrderAfterTheScreenIsRecreated() throws Exception {
        int id = order(1, 11, 1);
        myOrders();
        // screens.get(0) is the order screen, since myOrders made this test's first open. recreate
        // gives a new activity, which must list and reload on its own.
        MallOrderActivity orders = (MallOrderActivity) screens.get(0).recreate().get();
        LoginJobsTest.settle(() -> ids(orders, 0).equals(Arrays.asList(id)));
        pay(id, 3990);
        // Request code 1 matches the pay screen's, and pay_success carries the order ID.
        shadowOf(orders).callOnActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("pay_success", id));
        LoginJobsTest.settle(() -> ids(orders, 1).equals(Arrays.asList(id)));
        assertTrue(ids(orders, 0).isEmpty());
    }

    /** Pulls the tab's list up from its end, as the finger does. */
    private static void pullUp(MallOrderActivity orders, int tab) {
        // Scrolls to the last row and idles so the list is at its end before the drag starts.
        PullToRefreshListView pull = tab(orders, tab).getView().findViewById(R.id.fragment_pull_list);
        pull.getRefreshableView().setSelection(pull.getRefreshableView().getCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        long now = SystemClock.uptimeMillis();
        // A drag from y 400 to y 100 within 100 ms: 300 pixels upward, which the pull list takes
        // as pulling up from the end.
        pull.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 400, 0));
        pull.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 100, 100, 0));
    }

    private static String label(MallOrderActivity orders, int tab, int position) {
        // Reads the status text from a freshly built row, so it shows the adapter's current data.
        return ((TextView) row(orders, tab, position).findViewById(R.id.order_status_txt)).getText().toString();
    }

    @Test
    public void myOrdersListEachStatusOnItsTabAndPageUp() throws Exception {
        List<Integer> unpaid = new ArrayList<Integer>();
        // Inserting each new ID at the front keeps unpaid in newest-first order, as the list shows
        // it.
        for (int i = 0; i < 16; i++)
            unpaid.add(0, order(1, 11, 1));
        int paid = order(1, 12, 1);
        pay(paid, 3990);
        // Goods 3, option 31, is paid as 199900 cents; on tab 1 it is labelled as awaiting its
        // group.
        int group = order(3, 31, 1);
        pay(group, 199900);
        int shipped = order(1, 12, 1);
        pay(shipped, 3990);
        // Shipping gives the order a trace under SF plus its ID.
        mall().ship(userId, shipped, "顺丰速运");
        int done = order(1, 12, 1);
        pay(done, 3990);
        mall().ship(userId, done, "顺丰速运");
        // DONE_ORDER confirms receipt, the same step the list's receipt button takes.
        call(ApiEndpoint.DONE_ORDER, null, map("id", done));
        int closed = order(1, 12, 1);
        // CANCEL_ORDER takes the ID, a reason code and a reason text as query parameters.
        call(ApiEndpoint.CANCEL_ORDER, null, map("id", closed, "code", 1, "why", "不想买了"));
        // The paid order with a pending refund is listed on both tab 1 and tab 4.
        applyRefund(paid);

        MallOrderActivity orders = myOrders();
        // The first page of tab 0 holds 15 of the 16 unpaid orders; waiting for tab 4 too means
        // every tab has loaded.
        LoginJobsTest.settle(() -> ids(orders, 0).size() == 15 && ids(orders, 4).size() == 1);
        assertEquals(unpaid.subList(0, 15), ids(orders, 0));
        // group was placed after paid, so it comes first.
        assertEquals(Arrays.asList(group, paid), ids(orders, 1));
        assertEquals(Arrays.asList(shipped), ids(orders, 2));
        // closed is newer than done, so it comes first on tab 3.
        assertEquals(Arrays.asList(closed, done), ids(orders, 3));
        assertEquals(Arrays.asList(paid), ids(orders, 4));
        assertEquals("待付款", label(orders, 0, 1));
        assertEquals("待开团", label(orders, 1, 1));
        assertEquals("待发货", label(orders, 1, 2));
        assertEquals("待收货", label(orders, 2, 1));
        assertEquals("已关闭", label(orders, 3, 1));
        assertEquals("已完成", label(orders, 3, 2));
        assertEquals("退款待审核", label(orders, 4, 1));

        pullUp(orders, 0);
        // Pulling up loads the next page, which holds the one remaining order, in the same order.
        LoginJobsTest.settle(() -> ids(orders, 0).size() == 16);
        assertEquals(unpaid, ids(orders, 0));
    }

    @Test
    public void theDetailPaysOrCancelsAnUnpaidOrderWithItsReasonAndTheListMovesIt() throws Exception {
        int id = order(1, 11, 1);
        MallOrderActivity orders = myOrders();
        LoginJobsTest.settle(() -> ids(orders, 0).equals(Arrays.asList(id)));
        IntentForResult opened = tapRow(orders, 0, 1);
        OrderInfoActivity detail = open(OrderInfoActivity.class, opened.intent);
        // For an unpaid order, the first button cancels and the second pays.
        LoginJobsTest.settle(() -> "取消订单".equals(text(detail, R.id.btn_one)));
        assertEquals("去支付", text(detail, R.id.btn_two));
        assertTrue(lines(detail.findViewById(R.id.layout_order_address)).contains("王芳  13700000000\n北京市北京市朝阳区幸福路8号"));

        tap(detail.findViewById(R.id.btn_two));
        IntentForResult pay = forResult(detail);
        assertEquals(PayActivity.class.getName(), pay.intent.getComponent().getClassName());
        // The pay screen gets the whole order as a serializable extra.
        assertEquals(id, ((MallOrder) pay.intent.getSerializableExtra("order")).getId());

        tap(detail.findViewById(R.id.btn_one));
        // Reason 1 of the popped-up list; its text is what the store records as CloseReason.
        pick(1);
        tap(shadowOf(CHApplication.getInstance()).getLatestPopupWindow().getContentView().findViewById(R.id.done));
        LoginJobsTest.settle(detail::isFinishing);
        assertEquals(5, status(id));
        assertEquals("信息填写错误，重新下单", stored(id).get("CloseReason"));
        // Passing the detail's result back moves the order from tab 0 to tab 3 without a reload
        // being waited for.
        shadowOf(orders).receiveResult(opened.intent, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
        assertTrue(ids(orders, 0).isEmpty());
        assertEquals(Arrays.asList(id), ids(orders, 3));
    }

    @Test
    public void theDetailDeletesADoneOrderAndWithdrawsARefundStillUnderReview() throws Exception {
        int done = order(1, 11, 1);
        pay(done, 3990);
        mall().ship(userId, done, "顺丰速运");
        call(ApiEndpoint.DONE_ORDER, null, map("id", done));
        int refunded = order(1, 12, 1);
        pay(refunded, 3990);
        applyRefund(refunded);
        MallOrderActivity orders = myOrders();
        // Waits until both the done order and the refund are listed.
        LoginJobsTest.settle(() -> ids(orders, 3).size() == 1 && ids(orders, 4).size() == 1);

        IntentForResult opened = tapRow(orders, 3, 1);
        OrderInfoActivity detail = open(OrderInfoActivity.class, opened.intent);
        // For a done order, the second button deletes it; deleting removes it from the store.
        LoginJobsTest.settle(() -> "删除订单".equals(text(detail, R.id.btn_two)));
        tap(detail.findViewById(R.id.btn_two));
        LoginJobsTest.settle(detail::isFinishing);
        assertNull(stored(done));
        shadowOf(orders).receiveResult(opened.intent, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
        assertTrue(ids(orders, 3).isEmpty());

        IntentForResult refundOpened = tapRow(orders, 4, 1);
        // A row on the refund tab opens the detail with status extra 5.
        assertEquals(5, refundOpened.intent.getIntExtra("status", 0));
        OrderInfoActivity refundDetail = open(OrderInfoActivity.class, refundOpened.intent);
        LoginJobsTest.settle(() -> "取消申请".equals(text(refundDetail, R.id.btn_two)));
        assertTrue(lines(refundDetail.findViewById(R.id.layout_refund_detail)).contains("退款待审核"));
        // Withdrawing the refund clears the line's RefundContent and takes the order off tab 4.
        tap(refundDetail.findViewById(R.id.btn_two));
        LoginJobsTest.settle(refundDetail::isFinishing);
        assertNull(line(refunded, 0).get("RefundContent"));
        shadowOf(orders).receiveResult(refundOpened.intent, shadowOf(refundDetail).getResultCode(), shadowOf(refundDetail).getResultIntent());
        assertTrue(ids(orders, 4).isEmpty());
    }

    @Test
    public void deletingADoneOrderAfterARefundAppliedOnItsDetailStillTakesItOffTheList() throws Exception {
        // Two lines, two of them at 39.9 each, so the charge is 7980 cents.
        int id = order(1, 11, 1, 1, 12, 1);
        pay(id, 7980);
        mall().ship(userId, id, "顺丰速运");
        call(ApiEndpoint.DONE_ORDER, null, map("id", id));
        MallOrderActivity orders = myOrders();
        LoginJobsTest.settle(() -> ids(orders, 3).equals(Arrays.asList(id)));
        IntentForResult opened = tapRow(orders, 3, 1);
        OrderInfoActivity detail = open(OrderInfoActivity.class, opened.intent);
        ViewGroup goods = detail.findViewById(R.id.container);
        LoginJobsTest.settle(() -> goods.getChildCount() == 2 && "删除订单".equals(text(detail, R.id.btn_two)));
        // The second line's button opens the refund form for option 12. The form's own result is
        // skipped: the refund is applied through the API, and the detail gets only the success
        // result.
        tap(goods.getChildAt(1).findViewById(R.id.statement_pay_now));
        IntentForResult form = forResult(detail);
        applyRefund(id);
        shadowOf(detail).receiveResult(form.intent, Activity.RESULT_OK, new Intent().putExtra("refund_success", true));
        // The line shows refund pending, and the delete button must stay.
        LoginJobsTest.settle(() -> "退款待审核".equals(((TextView) goods.getChildAt(1).findViewById(R.id.statement_text)).getText().toString())
                && "删除订单".equals(text(detail, R.id.btn_two)));
        tap(detail.findViewById(R.id.btn_two));
        LoginJobsTest.settle(detail::isFinishing);
        assertNull(stored(id));
        shadowOf(orders).receiveResult(opened.intent, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
        assertTrue(ids(orders, 3).isEmpty());
    }

    @Test
    public void theRefundFormAppliesForOneLinesAmountWithStateReasonNoteAndPhotos() throws Exception {
        // Two of option 11 plus one of option 12: 3 × 39.9 = 119.70, charged as 11970 cents.
        int id = order(1, 11, 2, 1, 12, 1);
        pay(id, 11970);
        MallOrderActivity orders = myOrders();
        LoginJobsTest.settle(() -> ids(orders, 1).equals(Arrays.asList(id)));
        OrderInfoActivity detail = open(OrderInfoActivity.class, tapRow(orders, 1, 1).intent);
        ViewGroup goods = detail.findViewById(R.id.container);
        LoginJobsTest.settle(() -> goods.getChildCount() == 2);
        TextView apply = goods.getChildAt(0).findViewById(R.id.statement_pay_now);
        assertEquals("申请退款", apply.getText().toString());
        tap(apply);
        IntentForResult form = forResult(detail);
        // The first line's button opens the form for option 11.
        assertEquals(11, form.intent.getIntExtra("purchaseId", 0));
        MallRefundActivity refund = open(MallRefundActivity.class, form.intent);
        // The form offers the whole line's amount: 2 × 39.9 = 79.8.
        LoginJobsTest.settle(() -> "￥79.8".equals(text(refund, R.id.refund_money_txt)));

        tap(refund.findViewById(R.id.Layout_goods_status));
        // The first goods state on the list; it is stored as IsReturnGoods true.
        pick(0);
        tap(refund.findViewById(R.id.Layout_refund_reason));
        pick(0);
        ((TextView) refund.findViewById(R.id.refund_explanation)).setText("杯盖漏水");
        GridView photos = refund.findViewById(R.id.refund_gridview);
        // Grid item 0 opens the photo source popup; its first line starts the gallery for a
        // result.
        photos.performItemClick(null, 0, 0);
        tap(shadowOf(CHApplication.getInstance()).getLatestPopupWindow().getContentView().findViewById(R.id.txt_popup_alt_line1));
        Intent gallery = forResult(refund).intent;
        ArrayList<String> paths = new ArrayList<String>();
        for (int i = 0; i < 2; i++) {
            File photo = new File(refund.getCacheDir(), "refund" + i + ".png");
            try (FileOutputStream out = new FileOutputStream(photo)) {
                // Two real 40 × 40 PNG files are written to the cache, so the form has files to
                // upload.
                Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            paths.add(photo.getPath());
        }
        shadowOf(refund).receiveResult(gallery, Activity.RESULT_OK, new Intent().putStringArrayListExtra("select_pic_list", paths));
        // Two photos plus one more cell make three.
        assertEquals(3, photos.getAdapter().getCount());
        tap(((ActivityHeaderLayout) refund.findViewById(R.id.title_layt)).getmBtnRt());
        LoginJobsTest.settle(refund::isFinishing);

        Map<?, ?> applied = (Map<?, ?>) ((List<?>) line(id, 0).get("RefundContent")).get(0);
        assertEquals(1, applied.get("RefundStatus"));
        assertEquals(79.8, ((Number) applied.get("RefundedMoney")).doubleValue(), 0.001);
        assertEquals("商品质量问题", applied.get("RefundReason"));
        assertEquals("杯盖漏水", applied.get("RefundRemark"));
        assertEquals(true, applied.get("IsReturnGoods"));
        // Images holds the uploaded files' IDs joined by '|', and each one must exist in the
        // backend's file store.
        String[] images = String.valueOf(applied.get("Images")).split("\\|");
        assertEquals(2, images.length);
        for (String image : images)
            assertTrue(backend.store.files.containsKey(Integer.valueOf(image)));
        // Only the line the form was opened for gets a refund.
        assertNull(line(id, 1).get("RefundContent"));
        shadowOf(detail).receiveResult(form.intent, shadowOf(refund).getResultCode(), shadowOf(refund).getResultIntent());
        LoginJobsTest.settle(() -> "退款待审核".equals(((TextView) goods.getChildAt(0).findViewById(R.id.statement_text)).getText().toString()));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void logisticsShowTheOrdersTraceAndRefreshItAndReceiptMovesTheOrderToDone() throws Exception {
        int id = order(1, 11, 1);
        pay(id, 3990);
        mall().ship(userId, id, "顺丰速运");
        MallOrderActivity orders = myOrders();
        LoginJobsTest.settle(() -> ids(orders, 2).equals(Arrays.asList(id)));
        OrderInfoActivity detail = open(OrderInfoActivity.class, tapRow(orders, 2, 1).intent);
        View logistics = detail.findViewById(R.id.layout_order_Logistics);
        LoginJobsTest.settle(() -> lines(logistics).startsWith("卖家已发货\n"));
        tap(logistics);
        MallExpressDetailActivity express = open(MallExpressDetailActivity.class, forResult(detail).intent);
        // The trace is looked up under SF plus the order ID.
        assertTrue(lines(express.findViewById(R.id.express_title)).contains("SF" + id));
        ListView trace = express.findViewById(R.id.pull_list_view);
        assertEquals(1, trace.getAdapter().getCount());

        ((List<Object>) mall().shippings.get("SF" + id).get("data")).add(0, map("time", "2024-05-02 08:00", "context", "到达北京分拨中心"));
        express.onRefresh();
        // onRefresh reloads the trace, and the list then holds both entries, newest first.
        LoginJobsTest.settle(() -> trace.getAdapter().getCount() == 2);
        View newest = trace.getAdapter().getView(0, null, trace);
        assertEquals("到达北京分拨中心", ((TextView) newest.findViewById(R.id.express_info)).getText().toString());

        // The order screen opened earlier is still live; its shipped row offers receipt.
        TextView receive = row(orders, 2, 1).findViewById(R.id.order_btn);
        assertEquals("确认收货", receive.getText().toString());
        tap(receive);
        settleToast("确认订单成功！");
        // Receipt moves the order to status 4, and from tab 2 to tab 3.
        assertEquals(4, status(id));
        assertTrue(ids(orders, 2).isEmpty());
        assertEquals(Arrays.asList(id), ids(orders, 3));
    }

    @Test
    public void thePaymentResultPageLeadsToMyOrdersOrBackToTheMall() throws Exception {
        PayResultActivity afterCheckout = open(PayResultActivity.class, new Intent().putExtra("price", "79.8"));
        assertEquals("79.8", text(afterCheckout, R.id.payment_value));
        AnimationDrawable gif = (AnimationDrawable) ((ImageView) afterCheckout.findViewById(R.id.gif_view)).getDrawable();
        // The animation is not running at first and shows its first frame; after one idle second
        // it runs.
        assertFalse(gif.isRunning());
        assertEquals(gif.getFrame(0), gif.getCurrent());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(gif.isRunning());
        tap(afterCheckout.findViewById(R.id.go_to_myorder));
        // Going to my orders starts the order screen and finishes the result page.
        assertEquals(MallOrderActivity.class.getName(), forResult(afterCheckout).intent.getComponent().getClassName());
        assertTrue(afterCheckout.isFinishing());

        PayResultActivity afterOrder = open(PayResultActivity.class, new Intent().putExtra("price", "39.90").putExtra("fromOrderActivity", true));
        tap(afterOrder.findViewById(R.id.back_to_mall));
        assertTrue(afterOrder.isFinishing());
        // Coming from the order screen, back to mall starts nothing and finishes with toMall in
        // its result.
        assertNull(forResult(afterOrder));
        assertTrue(shadowOf(afterOrder).getResultIntent().getBooleanExtra("toMall", false));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void chargesAskForTheOrderTotalInWholeCents() throws Exception {
        // Goods index 1, option index 1, is option 12.
        Map<String, Object> option = (Map<String, Object>) ((List<?>) mall().goods.get(1).get("StockPriceConfig")).get(1);
        // 2.1f is not exact in binary, about 2.0999999, so a truncating cast of price × 100 gives
        // 209. The test expects 210 cents on both the buy-now and the pay-order paths.
        option.put("SellPrice", 2.1f);
        try {
            MallGoodSimple cup = new Gson().fromJson(BackendServer.GSON.toJson(map("ID", 1, "Name", "保温杯", "IsEntity", true, "Purchase", option)),
                    MallGoodSimple.class);
            MallPayNowActivity buy = open(MallPayNowActivity.class, new Intent().putExtra("goods", cup).putExtra("shopID", 1));
            LoginJobsTest.settle(() -> "￥2.10".equals(text(buy, R.id.txt_price)) && "王芳   13700000000".equals(text(buy, R.id.name_and_phone)));
            tap(buy.findViewById(R.id.btn_pay));
            settleToast(UNPAID);
            assertEquals(210.0, lastCharge().get("amount"));

            int id = (Integer) mall().ordersOf(userId).get(0).get("ID");
            // The order detail endpoint answers a MallOrder bean, which then feeds the pay screen
            // as its order extra.
            MallOrder order = (MallOrder) call(ApiEndpoint.QUERY_ORDER_DETAIL, null, map("id", id));
            assertEquals("2.10", order.getTotalPrice());
            PayActivity pay = open(PayActivity.class, new Intent().putExtra("order", order));
            // The same toast is already the latest, so it is reset before waiting again.
            ShadowToast.reset();
            tap(pay.findViewById(R.id.shop_pay));
            settleToast(UNPAID);
            assertEquals(2, Pingpp.charges.size());
            assertEquals(210.0, lastCharge().get("amount"));
        } finally {
            // The goods are shared by the whole class, so the price is put back even when an
            // assertion fails.
            option.put("SellPrice", 39.9f);
        }
    }

    /** Buy now of a 保温杯 (39.90) to the default address, the price summary shown. */
    @SuppressWarnings("unchecked")
    private MallPayNowActivity buyACup() throws Exception {
        // Option index 1 is option 12 at 39.9; it is left unchanged, so the screen shows 39.90.
        Map<String, Object> option = (Map<String, Object>) ((List<?>) mall().goods.get(1).get("StockPriceConfig")).get(1);
        MallGoodSimple cup = new Gson().fromJson(BackendServer.GSON.toJson(map("ID", 1, "Name", "保温杯", "IsEntity", true, "Purchase", option)),
                MallGoodSimple.class);
        MallPayNowActivity buy = open(MallPayNowActivity.class, new Intent().putExtra("goods", cup).putExtra("shopID", 1));
        LoginJobsTest.settle(() -> "￥39.90".equals(text(buy, R.id.txt_price)) && "王芳   13700000000".equals(text(buy, R.id.name_and_phone)));
        return buy;
    }

    @Test
    public void aSecondTapOnPayWhileTheOrderIsBeingMadeMakesNoSecondOrder() throws Exception {
        MallPayNowActivity buy = buyACup();
        // Both clicks are made without idling between them, so the second lands while the first
        // order request is still in flight.
        buy.findViewById(R.id.btn_pay).performClick();
        buy.findViewById(R.id.btn_pay).performClick();
        settleToast(UNPAID);
        // One order and one charge prove the second tap was ignored.
        assertEquals(1, mall().ordersOf(userId).size());
        assertEquals(1, Pingpp.charges.size());
    }

    @Test
    public void aQuantityChangedAfterAnUnpaidOrderIsChargedAtTheNewQuantity() throws Exception {
        MallPayNowActivity buy = buyACup();
        tap(buy.findViewById(R.id.btn_pay));
        settleToast(UNPAID);
        ListView goods = buy.findViewById(android.R.id.list);
        // After the unpaid order, one add makes two cups: 2 × 39.9 = 79.80.
        tap(goods.getAdapter().getView(0, null, goods).findViewById(R.id.pop_add));
        LoginJobsTest.settle(() -> "￥79.80".equals(text(buy, R.id.txt_price)));
        ShadowToast.reset();
        tap(buy.findViewById(R.id.btn_pay));
        settleToast(UNPAID);
        // The new charge asks for the new total of 7980 cents, not the first order's 3990.
        assertEquals(7980.0, lastCharge().get("amount"));
    }
}
