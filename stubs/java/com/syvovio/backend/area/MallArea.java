package com.syvovio.backend.area;

import com.syvovio.backend.BackendServer;
import com.syvovio.backend.BackendServer.ApiError;
import com.syvovio.backend.Store;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Backend stand-in, mall area (the paths of ApiEndpoints, under Mall2/), under the app's field
 * names (MallGoodsInfo, MallBuyOption, MallCart, MallShopSimple, MallGoodSimple, MallOpContent):
 * <ul>
 * <li>goods: the shop's catalogue, its configuration, seeded below. GET Mall2/Goods lists them,
 * Goods/Detail?id= gives one with IsFavor for the user, Goods/BuyNum?id= how many of it the user
 * may still buy (none when unlimited);</li>
 * <li>favourites per user: POST and DELETE Mall2/GoodsFavor?id= (-1 if it isn't kept), GET lists
 * them;</li>
 * <li>the cart per user: GET Mall2/Cart answers the MallCart (goods by shop); POST
 * [{ID goods, ShopID, PurchaseID, GoodsNum}] adds to the line of that buy option, PUT
 * [{ID cart line, GoodsNum}] sets a line's number, DELETE ?purchaseIds=a,b drops lines; each answers
 * the cart. A number past the goods' buy limit is refused with -25, past the option's stock with
 * -6, unknown goods with -1.</li>
 * <li>orders per user (MallOrder, one per shop): POST Mall2/Order/Settle prices a MallOp (OpType 4
 * cart lines by CartItemID, 5 buy now by goods and option) as {shop ID: MallSettleView}, POST
 * Mall2/Order creates the order from it (status 1, unpaid; cart lines ordered leave the cart; the
 * address is the one the address area answers for ShippingAddrID) and answers [MallOrderSimple].
 * Payment: POST Mall2/Order/Charge [MallPayInfo] answers a charge per unpaid order whose Amount is
 * its total in cents (-12 if the order isn't awaiting payment, -1 for another amount), PUT
 * Mall2/Order/Charge/success marks a charged order paid (2, or 10 awaiting its group). The shop
 * ships with ship(...) (3, with a delivery number whose trace GET Mall2/Order/Shipping?deliveryNo=
 * answers); PUT Mall2/Order/Done?id= receives it (4); DELETE Mall2/Order/Cancel?id=&code=&why=
 * closes an unpaid one with its reason (5); DELETE Mall2/Order?id= drops a done or closed one.
 * GET Mall2/Order?type=a,b lists them by status, newest first (skip and count, or startIndex -1).
 * Refunds, per goods line of a paid order: GET Mall2/Order/RefundAmount?orderID=&purchaseID=
 * (price times number), POST Mall2/Order/Refund MallApplyRefund (status 1, awaiting review; no
 * more money than that), DELETE Mall2/Order/Refund?orderID=&purchaseID= withdraws one still at 0
 * or 1; GET Mall2/RefundOrder lists and Mall2/RefundOrder/Detail?id=(refund ID) shows the orders
 * with their refunded lines.</li>
 * </ul>
 */
@SuppressWarnings("unchecked")
public class MallArea implements BackendServer.Area {
	/** Goods ID -> MallGoodsInfo. */
	public final Map<Integer, Map<String, Object>> goods = new LinkedHashMap<Integer, Map<String, Object>>();
	/** User ID -> the goods he keeps. */
	public final Map<Integer, Set<Integer>> favours = new ConcurrentHashMap<Integer, Set<Integer>>();
	/** User ID -> his cart lines {CartItemID, ID (goods), ShopID, PurchaseID, Num}. */
	public final Map<Integer, List<Map<String, Object>>> carts = new ConcurrentHashMap<Integer, List<Map<String, Object>>>();
	/** User ID -> his orders (MallOrder), newest first. */
	public final Map<Integer, List<Map<String, Object>>> orders = new ConcurrentHashMap<Integer, List<Map<String, Object>>>();
	/** Delivery number -> its trace (MallShipping). */
	public final Map<String, Map<String, Object>> shippings = new ConcurrentHashMap<String, Map<String, Object>>();
	private final Set<Object> charged = ConcurrentHashMap.newKeySet();
	private final Map<String, Object> shop = map("ID", 1, "Name", "家庭商城");

	public MallArea() {
		Date end = new Date(System.currentTimeMillis() + 7L * 24 * 3600 * 1000);
		addGoods(map("ID", 1, "Name", "保温杯", "Brief", "一杯热水暖一天", "Label", "家居", "IsEntity", true, "EndTime", end),
				option(11, "颜色", "白", 49.9f, 39.9f, 20), option(12, "颜色", "蓝", 49.9f, 39.9f, 5));
		addGoods(map("ID", 2, "Name", "景区门票", "Brief", "周末带家人去走走", "Label", "门票", "IsEntity", false, "BuyLimit", 2, "EndTime", end),
				option(21, "票种", "成人", 100f, 80f, 100));
		addGoods(map("ID", 3, "Name", "按摩椅", "Brief", "给爸妈的礼物", "Label", "团购", "IsEntity", true, "IsTuan", true, "BuyLimit", 1, "EndTime", end),
				option(31, "颜色", "棕", 2999f, 1999f, 10));
	}

	@Override
	public void register(BackendServer server) {
		Store store = server.store;
		server.route("GET", "Mall2/Goods", request -> new ArrayList<Object>(goods.values()));
		server.route("GET", "Mall2/Goods/Detail", request -> {
			Map<String, Object> one = new LinkedHashMap<String, Object>(goodsOf(request.query.get("id")));
			one.put("IsFavor", favoursOf(store.userOf(request)).contains(one.get("ID")));
			return one;
		});
		server.route("GET", "Mall2/Goods/BuyNum", request -> {
			Map<String, Object> one = goodsOf(request.query.get("id"));
			return one.get("BuyLimit") == null ? null : (Integer) one.get("BuyLimit") - bought(store.userOf(request), one.get("ID"));
		});
		server.route("GET", "Mall2/GoodsFavor", request -> {
			List<Object> kept = new ArrayList<Object>();
			for (Integer id : favoursOf(store.userOf(request)))
				kept.add(goods.get(id));
			return kept;
		});
		server.route("POST", "Mall2/GoodsFavor", request -> {
			favoursOf(store.userOf(request)).add((Integer) goodsOf(request.query.get("id")).get("ID"));
			return null;
		});
		server.route("DELETE", "Mall2/GoodsFavor", request -> {
			if (!favoursOf(store.userOf(request)).remove(Integer.valueOf(request.query.get("id"))))
				throw new ApiError(-1, "not kept");
			return null;
		});
		server.route("GET", "Mall2/Cart", request -> cart(store.userOf(request)));
		server.route("POST", "Mall2/Cart", request -> {
			List<Map<String, Object>> lines = cartOf(store.userOf(request));
			synchronized (lines) {
				for (Object item : request.json(List.class)) {
					Map<String, Object> op = (Map<String, Object>) item;
					option(goodsOf(String.valueOf(Store.number(op, "ID"))), Store.number(op, "PurchaseID"));
					Map<String, Object> line = lineOf(lines, "PurchaseID", Store.number(op, "PurchaseID"));
					boolean added = line == null;
					if (added)
						line = map("CartItemID", store.newId(), "ID", Store.number(op, "ID"), "ShopID",
								Store.number(op, "ShopID"), "PurchaseID", Store.number(op, "PurchaseID"), "Num", 0);
					setNum(lines, line, (Integer) line.get("Num") + Store.number(op, "GoodsNum"));
					if (added)
						lines.add(line);
				}
			}
			return cart(store.userOf(request));
		});
		server.route("PUT", "Mall2/Cart", request -> {
			List<Map<String, Object>> lines = cartOf(store.userOf(request));
			synchronized (lines) {
				for (Object item : request.json(List.class)) {
					Map<String, Object> op = (Map<String, Object>) item;
					Map<String, Object> line = lineOf(lines, "CartItemID", Store.number(op, "ID"));
					if (line == null)
						throw new ApiError(-1, "no such cart line");
					setNum(lines, line, Store.number(op, "GoodsNum"));
				}
			}
			return cart(store.userOf(request));
		});
		server.route("DELETE", "Mall2/Cart", request -> {
			List<String> ids = Arrays.asList(String.valueOf(request.query.get("purchaseIds")).split(","));
			cartOf(store.userOf(request)).removeIf(line -> ids.contains(String.valueOf(line.get("PurchaseID"))));
			return cart(store.userOf(request));
		});
		registerOrders(server);
	}

	private void registerOrders(BackendServer server) {
		Store store = server.store;
		server.route("POST", "Mall2/Order/Settle", request -> {
			List<Map<String, Object>> lines = lines(store.userOf(request), request.json(Map.class));
			return map(String.valueOf(shop.get("ID")), map("GoodsNum", number(lines, "Num"), "ShippingPrice", 0, "NeedPayPrice", cents(lines) / 100.0));
		});
		server.route("POST", "Mall2/Order", request -> {
			int userId = store.userOf(request);
			Map<String, Object> op = request.json(Map.class);
			List<Map<String, Object>> lines = lines(userId, op);
			Object addressId = op.get("ShippingAddrID");
			Object address = addressId == null ? null : server.answer("GET", "Mall2/ShippingAddr", "id=" + addressId, request);
			for (Map<String, Object> line : lines)
				if (Boolean.TRUE.equals(line.get("IsEntity")) && address == null)
					throw new ApiError(-1, "no shipping address");
			int id = store.newId();
			Map<String, Object> vendor = new LinkedHashMap<String, Object>(shop);
			vendor.put("Goods", lines);
			Map<String, Object> order = map("ID", id, "OrderNum", now("yyyyMMddHHmm") + id, "OrderStatus", 1, "Vendors", vendor,
					"TotalNum", number(lines, "Num"), "TotalPrice", String.format("%.2f", cents(lines) / 100.0), "ShippingPrice", "0.00",
					"ShippingAddr", address, "OrderTime", map("ID", id, "Submit", now("yyyy-MM-dd HH:mm")));
			ordersOf(userId).add(0, order);
			if (Store.number(op, "OpType") == 4)
				for (Object content : (List<?>) op.get("Contents"))
					cartOf(userId).removeIf(line -> line.get("CartItemID").equals(Store.number((Map<String, Object>) content, "ID")));
			return Arrays.asList(map("OrderID", id, "NeedPayPrice", cents(lines) / 100.0));
		});
		server.route("POST", "Mall2/Order/Charge", request -> {
			int userId = store.userOf(request);
			List<Object> charges = new ArrayList<Object>();
			for (Object item : request.json(List.class)) {
				Map<String, Object> pay = (Map<String, Object>) item;
				Map<String, Object> order = orderOf(userId, Store.number(pay, "OrderID"), 1);
				if (Store.number(pay, "Amount") != cents((List<Map<String, Object>>) ((Map<String, Object>) order.get("Vendors")).get("Goods")))
					throw new ApiError(-1, "not the order's amount");
				charged.add(order.get("ID"));
				charges.add(map("id", "ch_" + store.newId(), "order_no", order.get("OrderNum"), "channel", pay.get("Channel"),
						"amount", pay.get("Amount"), "client_ip", pay.get("ClientIP")));
			}
			return charges;
		});
		server.route("PUT", "Mall2/Order/Charge/success", request -> {
			Map<String, Object> paid = request.json(Map.class);
			Map<String, Object> order = orderOf(store.userOf(request), Store.number(paid, "OrderID"), 1);
			if (!charged.contains(order.get("ID")))
				throw new ApiError(-12, "no charge for the order");
			boolean group = false;
			for (Map<String, Object> line : goodsOf(order))
				group |= Boolean.TRUE.equals(goods.get(line.get("ID")).get("IsTuan"));
			order.put("OrderStatus", group ? 10 : 2);
			((Map<String, Object>) order.get("OrderTime")).put("Pay", paid.get("PayTime"));
			return null;
		});
		server.route("GET", "Mall2/Order", request -> {
			List<Object> found = new ArrayList<Object>();
			List<String> types = Arrays.asList(String.valueOf(request.query.get("type")).split(","));
			for (Map<String, Object> order : ordersOf(store.userOf(request)))
				if (types.contains(String.valueOf(order.get("OrderStatus"))))
					found.add(order);
			return page(found, request);
		});
		server.route("GET", "Mall2/Order/Detail", request -> orderOf(store.userOf(request), id(request, "id"), 0));
		server.route("PUT", "Mall2/Order/Done", request -> {
			Map<String, Object> order = orderOf(store.userOf(request), id(request, "id"), 3);
			order.put("OrderStatus", 4);
			((Map<String, Object>) order.get("OrderTime")).put("Finish", now("yyyy-MM-dd HH:mm"));
			return order.get("ID");
		});
		server.route("DELETE", "Mall2/Order/Cancel", request -> {
			Map<String, Object> order = orderOf(store.userOf(request), id(request, "id"), 1);
			order.put("OrderStatus", 5);
			order.put("CloseReason", request.query.get("why"));
			((Map<String, Object>) order.get("OrderTime")).put("Close", now("yyyy-MM-dd HH:mm"));
			return order.get("ID");
		});
		server.route("DELETE", "Mall2/Order", request -> {
			int userId = store.userOf(request);
			Map<String, Object> order = orderOf(userId, id(request, "id"), 0);
			if ((Integer) order.get("OrderStatus") != 4 && (Integer) order.get("OrderStatus") != 5)
				throw new ApiError(-1, "the order isn't done or closed");
			ordersOf(userId).remove(order);
			return order.get("ID");
		});
		server.route("GET", "Mall2/Order/Shipping", request -> {
			Map<String, Object> trace = shippings.get(String.valueOf(request.query.get("deliveryNo")));
			if (trace == null)
				throw new ApiError(-1, "no such delivery");
			return trace;
		});
		server.route("GET", "Mall2/Order/RefundAmount", request -> cents(Arrays.asList(refundable(store.userOf(request), request))) / 100f);
		server.route("POST", "Mall2/Order/Refund", request -> {
			Map<String, Object> apply = request.json(Map.class);
			Map<String, Object> line = refundable(store.userOf(request), Store.number(apply, "OrderId"), Store.number(apply, "PurchaseID"));
			if (line.get("RefundContent") != null)
				throw new ApiError(-1, "a refund is under way");
			if (cents(((Number) apply.get("RefundMoney")).floatValue()) > cents(Arrays.asList(line)))
				throw new ApiError(-1, "more than the goods cost");
			String id = String.valueOf(store.newId());
			line.put("RefundContent", Arrays.asList(map("ID", id, "RefundStatus", 1, "ApplyTime", now("yyyy-MM-dd HH:mm"),
					"RefundedMoney", apply.get("RefundMoney"), "IsReturnGoods", apply.get("IsReturnGoods"), "RefundReason", apply.get("Reason"),
					"RefundRemark", apply.get("Remark"), "Images", apply.get("Image"))));
			return Integer.valueOf(id);
		});
		server.route("DELETE", "Mall2/Order/Refund", request -> {
			Map<String, Object> line = refundable(store.userOf(request), request);
			List<Map<String, Object>> refund = (List<Map<String, Object>>) line.get("RefundContent");
			if (refund == null || (Integer) refund.get(0).get("RefundStatus") > 1)
				throw new ApiError(-1, "no refund to withdraw");
			line.remove("RefundContent");
			return 0;
		});
		server.route("GET", "Mall2/RefundOrder", request -> page(refunds(store.userOf(request), null), request));
		server.route("GET", "Mall2/RefundOrder/Detail", request -> {
			List<Object> found = refunds(store.userOf(request), request.query.get("id"));
			if (found.isEmpty())
				throw new ApiError(-1, "no such refund");
			return found.get(0);
		});
	}

	/** The shop sends an order awaiting shipment: it is then awaiting receipt, with a delivery number and its trace. */
	public void ship(int userId, int orderId, String company) throws ApiError {
		Map<String, Object> order = orderOf(userId, orderId, 2);
		String number = "SF" + orderId;
		order.put("OrderStatus", 3);
		order.put("ShippingNum", number);
		((Map<String, Object>) order.get("OrderTime")).put("Shipping", now("yyyy-MM-dd HH:mm"));
		List<Object> trace = new ArrayList<Object>();
		trace.add(map("time", now("yyyy-MM-dd HH:mm"), "context", "卖家已发货"));
		shippings.put(number, map("comname", company, "state", "运输中", "nu", number, "data", trace));
	}

	public List<Map<String, Object>> ordersOf(int userId) {
		return orders.computeIfAbsent(userId, id -> java.util.Collections.synchronizedList(new ArrayList<Map<String, Object>>()));
	}

	/** The user's order, which must be in the given status unless that is 0 (-12 otherwise). */
	private Map<String, Object> orderOf(int userId, int id, int status) throws ApiError {
		for (Map<String, Object> order : ordersOf(userId))
			if (order.get("ID").equals(id) && (status == 0 || order.get("OrderStatus").equals(status)))
				return order;
		throw new ApiError(-12, "no such order in that state");
	}

	private static List<Map<String, Object>> goodsOf(Map<String, Object> order) {
		return (List<Map<String, Object>>) ((Map<String, Object>) order.get("Vendors")).get("Goods");
	}

	/** A paid order's line of that option (awaiting shipment or receipt, or done): its price times number is what it refunds. */
	private Map<String, Object> refundable(int userId, int orderId, int purchaseId) throws ApiError {
		Map<String, Object> order = orderOf(userId, orderId, 0);
		int status = (Integer) order.get("OrderStatus");
		for (Map<String, Object> line : goodsOf(order))
			if (status >= 2 && status <= 4 && ((Map<String, Object>) line.get("Purchase")).get("PurchaseID").equals(purchaseId))
				return line;
		throw new ApiError(-1, "nothing to refund");
	}

	private Map<String, Object> refundable(int userId, BackendServer.Request request) throws ApiError {
		return refundable(userId, id(request, "orderID"), id(request, "purchaseID"));
	}

	/** The user's orders with refunded lines, each with just those lines (just the one of that refund ID if given). */
	private List<Object> refunds(int userId, String refundId) {
		List<Object> found = new ArrayList<Object>();
		for (Map<String, Object> order : ordersOf(userId)) {
			List<Object> lines = new ArrayList<Object>();
			for (Map<String, Object> line : goodsOf(order)) {
				List<Map<String, Object>> refund = (List<Map<String, Object>>) line.get("RefundContent");
				if (refund != null && (refundId == null || refund.get(0).get("ID").equals(refundId)))
					lines.add(line);
			}
			if (!lines.isEmpty()) {
				Map<String, Object> copy = new LinkedHashMap<String, Object>(order);
				Map<String, Object> vendor = new LinkedHashMap<String, Object>(shop);
				vendor.put("Goods", lines);
				copy.put("Vendors", vendor);
				found.add(copy);
			}
		}
		return found;
	}

	/** The goods lines a MallOp buys, as order lines, within the stock (-6) and the buy limit less what the user ordered (-25). */
	private List<Map<String, Object>> lines(int userId, Map<String, Object> op) throws ApiError {
		List<Map<String, Object>> lines = new ArrayList<Map<String, Object>>();
		for (Object item : (List<?>) op.get("Contents")) {
			Map<String, Object> content = (Map<String, Object>) item;
			Map<String, Object> cartLine = Store.number(op, "OpType") == 4 ? lineOf(cartOf(userId), "CartItemID", Store.number(content, "ID")) : null;
			if (Store.number(op, "OpType") == 4 && cartLine == null)
				throw new ApiError(-1, "no such cart line");
			Map<String, Object> source = cartLine == null ? content : cartLine;
			Map<String, Object> one = goodsOf(String.valueOf(Store.number(source, "ID")));
			Map<String, Object> option = option(one, Store.number(source, "PurchaseID"));
			int num = Store.number(source, cartLine == null ? "GoodsNum" : "Num");
			if (num < 1 || num > (Integer) option.get("Stock"))
				throw new ApiError(-6, "out of stock");
			if (one.get("BuyLimit") != null && bought(userId, one.get("ID")) + num > (Integer) one.get("BuyLimit"))
				throw new ApiError(-25, "over the buy limit");
			lines.add(map("ID", one.get("ID"), "Name", one.get("Name"), "Photo", one.get("Photo"), "IsEntity", one.get("IsEntity"),
					"Num", num, "Price", option.get("SellPrice"), "Purchase", option, "ConsumerInfos", content.get("ConsumerInfos"),
					"CustomerService", map("CustomerServicePhone", "4000000000"), "ReturnAddr", map("Name", "家庭商城售后", "Phone", "4000000000", "Where", "北京市朝阳区商城路1号")));
		}
		return lines;
	}

	/** How many of the goods the user has in orders that aren't closed. */
	private int bought(int userId, Object goodsId) {
		int count = 0;
		for (Map<String, Object> order : ordersOf(userId))
			for (Map<String, Object> line : goodsOf(order))
				if (line.get("ID").equals(goodsId) && !order.get("OrderStatus").equals(5))
					count += (Integer) line.get("Num");
		return count;
	}

	private static int number(List<Map<String, Object>> lines, String key) {
		int sum = 0;
		for (Map<String, Object> line : lines)
			sum += (Integer) line.get(key);
		return sum;
	}

	/** Price times number over the lines, in cents. */
	private static int cents(List<Map<String, Object>> lines) {
		int sum = 0;
		for (Map<String, Object> line : lines)
			sum += cents((Float) line.get("Price")) * (Integer) line.get("Num");
		return sum;
	}

	private static int cents(float yuan) {
		return new java.math.BigDecimal(Float.toString(yuan)).movePointRight(2).intValue();
	}

	private static List<Object> page(List<Object> found, BackendServer.Request request) {
		int skip = request.query.containsKey("skip") ? Integer.parseInt(request.query.get("skip")) : 0;
		int count = request.query.containsKey("count") ? Integer.parseInt(request.query.get("count")) : found.size();
		return new ArrayList<Object>(found.subList(Math.min(skip, found.size()), Math.min(skip + count, found.size())));
	}

	private static int id(BackendServer.Request request, String key) throws ApiError {
		try {
			return Integer.parseInt(request.query.get(key));
		} catch (NumberFormatException e) {
			throw new ApiError(-1, "bad " + key);
		}
	}

	private static String now(String pattern) {
		return new java.text.SimpleDateFormat(pattern).format(new Date());
	}

	/** The user's cart as MallCart: his lines by shop, each a MallGoodSimple with its buy option. */
	public Map<String, Object> cart(int userId) throws ApiError {
		List<Object> shopGoods = new ArrayList<Object>();
		int count = 0;
		for (Map<String, Object> line : cartOf(userId)) {
			Map<String, Object> one = goods.get(line.get("ID"));
			Map<String, Object> simple = map("ID", one.get("ID"), "CartItemID", line.get("CartItemID"), "Name", one.get("Name"),
					"Photo", one.get("Photo"), "IsEntity", one.get("IsEntity"), "Num", line.get("Num"), "GoodsStatus", 0,
					"Purchase", option(one, (Integer) line.get("PurchaseID")));
			if (one.get("BuyLimit") != null)
				simple.put("BuyLimit", one.get("BuyLimit"));
			shopGoods.add(simple);
			count += (Integer) line.get("Num");
		}
		Map<String, Object> vendor = new LinkedHashMap<String, Object>(shop);
		vendor.put("Goods", shopGoods);
		return map("GoodsNum", count, "CartNum", shopGoods.size(), "IsEmpty", shopGoods.isEmpty(),
				"Vendors", shopGoods.isEmpty() ? new ArrayList<Object>() : Arrays.asList(vendor));
	}

	public List<Map<String, Object>> cartOf(int userId) {
		return carts.computeIfAbsent(userId, id -> java.util.Collections.synchronizedList(new ArrayList<Map<String, Object>>()));
	}

	public Set<Integer> favoursOf(int userId) {
		return favours.computeIfAbsent(userId, id -> ConcurrentHashMap.newKeySet());
	}

	/** Sets a line's number within the goods' buy limit (over all its lines) and the option's stock. */
	private void setNum(List<Map<String, Object>> lines, Map<String, Object> line, int num) throws ApiError {
		Map<String, Object> one = goods.get(line.get("ID"));
		int ofGoods = num;
		for (Map<String, Object> other : lines)
			if (other != line && other.get("ID").equals(line.get("ID")))
				ofGoods += (Integer) other.get("Num");
		if (one.get("BuyLimit") != null && ofGoods > (Integer) one.get("BuyLimit"))
			throw new ApiError(-25, "over the buy limit");
		if (num > (Integer) option(one, (Integer) line.get("PurchaseID")).get("Stock"))
			throw new ApiError(-6, "out of stock");
		line.put("Num", num);
	}

	private Map<String, Object> goodsOf(String id) throws ApiError {
		Map<String, Object> one = id == null ? null : goods.get(Integer.valueOf(id));
		if (one == null)
			throw new ApiError(-1, "no such goods");
		return one;
	}

	private static Map<String, Object> option(Map<String, Object> one, int purchaseId) throws ApiError {
		for (Object option : (List<?>) one.get("StockPriceConfig"))
			if (((Map<String, Object>) option).get("PurchaseID").equals(purchaseId))
				return (Map<String, Object>) option;
		throw new ApiError(-1, "no such buy option");
	}

	private static Map<String, Object> lineOf(List<Map<String, Object>> lines, String key, int value) {
		for (Map<String, Object> line : lines)
			if (line.get(key).equals(value))
				return line;
		return null;
	}

	private void addGoods(Map<String, Object> one, Map<String, Object>... options) {
		int stock = 0;
		for (Map<String, Object> option : options)
			stock += (Integer) option.get("Stock");
		one.put("StockPriceConfig", Arrays.asList(options));
		one.put("TotalStock", stock);
		one.put("BuyAble", true);
		one.put("MinSellPrice", String.valueOf(options[0].get("SellPrice")));
		one.put("Shop", shop);
		goods.put((Integer) one.get("ID"), one);
	}

	private static Map<String, Object> option(int purchaseId, String attribute, String value, float originalPrice, float price, int stock) {
		return map("PurchaseID", purchaseId, "AttributesContent", map(attribute, value), "OrigiPrice", originalPrice,
				"SellPrice", price, "Stock", stock);
	}

	private static Map<String, Object> map(Object... pairs) {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		for (int i = 0; i < pairs.length; i += 2)
			map.put((String) pairs[i], pairs[i + 1]);
		return map;
	}
}
