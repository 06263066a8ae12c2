package com.syvovio.backend.area;

import com.syvovio.backend.BackendServer;
import com.syvovio.backend.BackendServer.ApiError;
import com.syvovio.backend.Store;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Backend stand-in, the mall's delivery addresses and ticket owners, kept per user under the app's
 * field names (MallReceiveAddress, MallTicketOwner), each with an ID from the store's counter.
 * GET Mall2/ShippingAddr lists the user's addresses, ?id= gives one (-1 if he has none of that ID);
 * POST adds the body and answers its ID; PUT ?id= writes the body over it; DELETE ?id= drops it.
 * Mall2/Ticket/Contact does the same for ticket owners. One saved with IsDefault takes the mark
 * from the user's others.
 */
@SuppressWarnings("unchecked")
public class MallAddressArea implements BackendServer.Area {
	/** User ID -> his addresses, in the order added. */
	public final Map<Integer, List<Map<String, Object>>> addresses = new ConcurrentHashMap<Integer, List<Map<String, Object>>>();
	/** User ID -> his ticket owners, in the order added. */
	public final Map<Integer, List<Map<String, Object>>> ticketOwners = new ConcurrentHashMap<Integer, List<Map<String, Object>>>();

	@Override
	public void register(BackendServer server) {
		book(server, "Mall2/ShippingAddr", addresses);
		book(server, "Mall2/Ticket/Contact", ticketOwners);
	}

	private void book(BackendServer server, String path, Map<Integer, List<Map<String, Object>>> books) {
		Store store = server.store;
		server.route("GET", path, request -> {
			List<Map<String, Object>> list = listOf(books, store.userOf(request));
			synchronized (list) {
				String id = request.query.get("id");
				return id == null ? new ArrayList<Object>(list) : find(list, id);
			}
		});
		server.route("POST", path, request -> {
			List<Map<String, Object>> list = listOf(books, store.userOf(request));
			Map<String, Object> entry = new LinkedHashMap<String, Object>();
			entry.put("ID", store.newId());
			synchronized (list) {
				list.add(entry);
				write(list, entry, request);
			}
			return entry.get("ID");
		});
		server.route("PUT", path, request -> {
			List<Map<String, Object>> list = listOf(books, store.userOf(request));
			synchronized (list) {
				Map<String, Object> entry = find(list, request.query.get("id"));
				write(list, entry, request);
				return entry.get("ID");
			}
		});
		server.route("DELETE", path, request -> {
			List<Map<String, Object>> list = listOf(books, store.userOf(request));
			synchronized (list) {
				list.remove(find(list, request.query.get("id")));
			}
			return null;
		});
	}

	private static void write(List<Map<String, Object>> list, Map<String, Object> entry, BackendServer.Request request) {
		Map<String, Object> body = request.json(Map.class);
		body.remove("ID");
		entry.putAll(body);
		if (Boolean.TRUE.equals(entry.get("IsDefault")))
			for (Map<String, Object> other : list)
				if (other != entry)
					other.put("IsDefault", false);
	}

	private static Map<String, Object> find(List<Map<String, Object>> list, String id) throws ApiError {
		for (Map<String, Object> entry : list)
			if (String.valueOf(entry.get("ID")).equals(id))
				return entry;
		throw new ApiError(-1, "no such entry");
	}

	private static List<Map<String, Object>> listOf(Map<Integer, List<Map<String, Object>>> books, int userId) {
		return books.computeIfAbsent(userId, id -> new ArrayList<Map<String, Object>>());
	}
}
