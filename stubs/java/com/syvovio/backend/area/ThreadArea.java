package com.syvovio.backend.area;

import com.syvovio.backend.BackendServer;
import com.syvovio.backend.BackendServer.ApiError;
import com.syvovio.backend.Store;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Backend stand-in, forum area (paths under Thread/): so far the threads each user keeps in his
 * collection, as "CID|ID": POST Thread/Favor {ID, CID} keeps one, DELETE Thread/Favor?id=&cid=
 * drops it (-1 if it isn't kept).
 */
public class ThreadArea implements BackendServer.Area {
	/** User ID -> the threads he keeps. */
	public final Map<Integer, Set<String>> favours = new ConcurrentHashMap<Integer, Set<String>>();

	@Override
	public void register(BackendServer server) {
		Store store = server.store;
		server.route("POST", "Thread/Favor", request -> {
			Map<String, Object> form = request.json(Map.class);
			favoursOf(store.userOf(request)).add(Store.number(form, "CID") + "|" + Store.number(form, "ID"));
			return null;
		});
		server.route("DELETE", "Thread/Favor", request -> {
			if (!favoursOf(store.userOf(request)).remove(request.query.get("cid") + "|" + request.query.get("id")))
				throw new ApiError(-1, "not kept");
			return null;
		});
	}

	public Set<String> favoursOf(int userId) {
		return favours.computeIfAbsent(userId, id -> ConcurrentHashMap.newKeySet());
	}
}
