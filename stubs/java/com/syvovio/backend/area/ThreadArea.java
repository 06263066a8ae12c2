package com.syvovio.backend.area;

import com.syvovio.backend.BackendServer;
import com.syvovio.backend.BackendServer.ApiError;
import com.syvovio.backend.Store;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Backend stand-in, forum area. Two boards: Thread/ (the open forum's threads, each in a category,
 * and the circles' threads, category 3 with FID = the circle) and Recommend/ (recommended
 * articles, which the operator adds with {@link #recommend}). It keeps posts, their replies and
 * sub-replies (JSON maps under the app's field names, with ID, UID, UName and Timestamp added;
 * IDs from the Store's sequence) and each user's favours as "CID|ID".
 * <ul>
 * <li>Thread/Category?count=: the open forum's categories, seeded as the forum's configuration;</li>
 * <li>POST Thread publishes; GET Thread?cid=&fid=&uid= lists threads newest first (without fid only
 * the open forum's), GET Thread/Hot the open forum's by number of replies, GET Recommend the
 * articles;</li>
 * <li>per board: GET .../Detail?id= (the post with IsFavor and its Replies, each with its Subs),
 * POST .../Reply, .../Reply/Sub, POST .../Favor {ID, CID}, DELETE .../Favor?id=&cid= (-1 if not
 * kept), GET .../Favor (my favoured posts);</li>
 * <li>DELETE Thread/?id= (a post), Thread/Reply?id=, Thread/Reply/Sub?id=: only by its author
 * (-7), with what hangs on it.</li>
 * </ul>
 */
public class ThreadArea implements BackendServer.Area {
	private static final List<String> NUMBERS = Arrays.asList("ID", "CID", "FID", "TID", "RID", "UID", "ReplyUID", "ReplySRID");
	/** User ID -> the posts he keeps. */
	public final Map<Integer, Set<String>> favours = new ConcurrentHashMap<Integer, Set<String>>();
	/** The open forum's categories (3 is the circles'). */
	public final List<Map<String, Object>> categories = new ArrayList<Map<String, Object>>();
	/** Posts of both boards ("Board": Thread or Recommend), replies and sub-replies, by ID. */
	public final Map<Integer, Map<String, Object>> posts = new LinkedHashMap<Integer, Map<String, Object>>();
	public final Map<Integer, Map<String, Object>> replies = new LinkedHashMap<Integer, Map<String, Object>>();
	public final Map<Integer, Map<String, Object>> subs = new LinkedHashMap<Integer, Map<String, Object>>();
	private Store store;

	@Override
	public void register(BackendServer server) {
		store = server.store;
		for (Object[] category : new Object[][] { { 1, "健康" }, { 2, "美食" }, { 4, "旅行" }, { 5, "亲子" } }) {
			Map<String, Object> c = new LinkedHashMap<String, Object>();
			c.put("ID", category[0]);
			c.put("Name", category[1]);
			categories.add(c);
		}
		server.route("GET", "Thread/Category", request -> {
			store.userOf(request);
			String count = request.query.get("count");
			return categories.subList(0, count == null ? categories.size() : Math.min(Integer.parseInt(count), categories.size()));
		});
		server.route("POST", "Thread", request -> add(posts, board(request.json(Map.class), "Thread"), store.userOf(request)));
		server.route("GET", "Thread", request -> {
			store.userOf(request);
			return list("Thread", request.query, null);
		});
		server.route("GET", "Thread/Hot", request -> {
			store.userOf(request);
			return list("Thread", request.query, Comparator.comparing((Map<String, Object> p) -> -(int) p.get("ReplyCount")));
		});
		server.route("GET", "Recommend", request -> {
			store.userOf(request);
			return list("Recommend", request.query, null);
		});
		for (String board : new String[] { "Thread", "Recommend" }) {
			server.route("GET", board + "/Detail", request -> detail(board, store.userOf(request), Integer.parseInt(request.query.get("id"))));
			server.route("POST", board + "/Reply", request -> {
				Map<String, Object> reply = request.json(Map.class);
				post(board, Store.number(reply, "TID"));
				return add(replies, reply, store.userOf(request));
			});
			server.route("POST", board + "/Reply/Sub", request -> {
				Map<String, Object> sub = request.json(Map.class);
				synchronized (this) {
					Map<String, Object> reply = replies.get(Store.number(sub, "RID"));
					if (reply == null || post(board, Store.number(reply, "TID")) == null)
						throw new ApiError(-1, "no such reply");
				}
				return add(subs, sub, store.userOf(request));
			});
			server.route("POST", board + "/Favor", request -> {
				Map<String, Object> form = request.json(Map.class);
				favoursOf(store.userOf(request)).add(Store.number(form, "CID") + "|" + Store.number(form, "ID"));
				return null;
			});
			server.route("DELETE", board + "/Favor", request -> {
				if (!favoursOf(store.userOf(request)).remove(request.query.get("cid") + "|" + request.query.get("id")))
					throw new ApiError(-1, "not kept");
				return null;
			});
			server.route("GET", board + "/Favor", request -> {
				Set<String> kept = favoursOf(store.userOf(request));
				List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
				for (Map<String, Object> post : list(board, request.query, null))
					if (kept.contains(post.get("CID") + "|" + post.get("ID")))
						list.add(post);
				return list;
			});
		}
		server.route("DELETE", "Thread/", request -> remove(posts, store.userOf(request), request.query.get("id")));
		server.route("DELETE", "Thread/Reply", request -> remove(replies, store.userOf(request), request.query.get("id")));
		server.route("DELETE", "Thread/Reply/Sub", request -> remove(subs, store.userOf(request), request.query.get("id")));
	}

	public Set<String> favoursOf(int userId) {
		return favours.computeIfAbsent(userId, id -> ConcurrentHashMap.newKeySet());
	}

	/** The operator recommends an article (the Recommend board has no publish call in the app). */
	public Map<String, Object> recommend(int cid, String title, String content, int authorId) {
		Map<String, Object> article = new LinkedHashMap<String, Object>();
		article.put("CID", cid);
		article.put("Title", title);
		article.put("Content", content);
		return add(posts, board(article, "Recommend"), authorId);
	}

	private static Map<String, Object> board(Map<String, Object> post, String board) {
		post.put("Board", board);
		return post;
	}

	/** Keeps a post, reply or sub-reply written by the user; answers it with its new ID. */
	private synchronized Map<String, Object> add(Map<Integer, Map<String, Object>> into, Map<String, Object> item, int userId) {
		for (String key : NUMBERS)
			if (item.get(key) instanceof Number)
				item.put(key, Store.number(item, key));
		Map<String, Object> user = store.users.get(userId);
		item.put("ID", store.newId());
		item.put("UID", userId);
		item.put("UName", user.get("NickName") != null ? user.get("NickName") : user.get("Name"));
		item.put("Timestamp", System.currentTimeMillis());
		into.put((Integer) item.get("ID"), item);
		return item;
	}

	private synchronized Map<String, Object> post(String board, int id) throws ApiError {
		Map<String, Object> post = posts.get(id);
		if (post == null || !board.equals(post.get("Board")))
			throw new ApiError(-1, "no such post");
		return post;
	}

	/** A post as the pages show it: an anonymous author's name hidden, with its number of replies. */
	private Map<String, Object> view(Map<String, Object> post) {
		Map<String, Object> view = new LinkedHashMap<String, Object>(post);
		if (Boolean.TRUE.equals(post.get("IsAnonymous")))
			view.put("UName", "匿名");
		int count = 0;
		for (Map<String, Object> reply : replies.values())
			if (post.get("ID").equals(reply.get("TID")))
				count++;
		view.put("ReplyCount", count);
		return view;
	}

	/** The board's posts, newest first unless ordered otherwise, filtered by cid, uid and fid (0 without fid). */
	private synchronized List<Map<String, Object>> list(String board, Map<String, String> query, Comparator<Map<String, Object>> order) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> post : posts.values()) {
			if (board.equals(post.get("Board")) && matches(post, "CID", query.get("cid")) && matches(post, "UID", query.get("uid"))
					&& matches(post, "FID", query.getOrDefault("fid", board.equals("Thread") ? "0" : null)))
				list.add(0, view(post));
		}
		if (order != null)
			list.sort(order);
		return list;
	}

	private static boolean matches(Map<String, Object> post, String key, String value) {
		return value == null || value.equals(String.valueOf(Store.number(post, key)));
	}

	private synchronized Map<String, Object> detail(String board, int userId, int id) throws ApiError {
		Map<String, Object> post = view(post(board, id));
		post.put("IsFavor", favoursOf(userId).contains(post.get("CID") + "|" + id));
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> reply : replies.values()) {
			if (reply.get("TID").equals(id)) {
				Map<String, Object> floor = new LinkedHashMap<String, Object>(reply);
				List<Map<String, Object>> under = new ArrayList<Map<String, Object>>();
				for (Map<String, Object> sub : subs.values())
					if (sub.get("RID").equals(reply.get("ID")))
						under.add(sub);
				floor.put("Subs", under);
				list.add(floor);
			}
		}
		post.put("Replies", list);
		return post;
	}

	/** Deletes the user's own post, reply or sub-reply, and what hangs on it. */
	private synchronized Object remove(Map<Integer, Map<String, Object>> from, int userId, String id) throws ApiError {
		Map<String, Object> item = id == null ? null : from.get(Integer.valueOf(id));
		if (item == null)
			throw new ApiError(-1, "no such item");
		if (Store.number(item, "UID") != userId)
			throw new ApiError(-7, "not the author");
		from.remove(item.get("ID"));
		if (from == posts)
			replies.values().removeIf(reply -> item.get("ID").equals(reply.get("TID")));
		if (from != subs)
			subs.values().removeIf(sub -> item.get("ID").equals(sub.get(from == posts ? "TID" : "RID")));
		return null;
	}
}
