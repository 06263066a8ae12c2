package com.syvovio.backend.area;

import com.syvovio.backend.BackendServer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Backend stand-in, location area: each user's last location (Location?uid=, Data a Location with
 * Addr, Lat, Lng, or null while the user has sent none). The locations the phones upload are kept
 * in {@link #lastLocations}.
 */
public class LocationArea implements BackendServer.Area {
	/** User ID -> the last Location. */
	public final Map<Integer, Map<String, Object>> lastLocations = new ConcurrentHashMap<Integer, Map<String, Object>>();

	@Override
	public void register(BackendServer server) {
		server.route("GET", "Location", request -> {
			server.store.userOf(request);
			return lastLocations.get(Integer.parseInt(request.query.get("uid")));
		});
	}
}
