package com.syvovio.backend.area;

import com.syvovio.backend.BackendServer;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Backend stand-in, location area: each user's last location (Location?uid=, Data a Location with
 * Addr, Lat, Lng, or null while the user has sent none). The locations the phones upload (POST
 * Location, a list, the newest last) are kept in {@link #lastLocations}.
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
		server.route("POST", "Location", request -> {
			int userId = server.store.userOf(request);
			List<Map<String, Object>> locations = request.json(List.class);
			if (locations == null || locations.isEmpty())
				throw new BackendServer.ApiError(-1, "no location");
			lastLocations.put(userId, locations.get(locations.size() - 1));
			return null;
		});
	}
}
