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
			store.userOf(request);
			return goodsOf(request.query.get("id")).get("BuyLimit");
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
