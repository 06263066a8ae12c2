package com.syvovio.backend.area;

import com.syvovio.backend.BackendServer;
import com.syvovio.backend.Store;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Backend stand-in, location area: each user's last location (Location?uid=, Data a Location with
 * Addr, Lat, Lng, or null while the user has sent none). The locations the phones upload (POST
 * Location, a list, the newest last) are kept in {@link #lastLocations}.
 * <p>
 * Each upload also goes into the user's {@link #history} through {@link #record}, stamped with
 * UserID, ID and CurTime (the time the server got it). Location/List?uid= gives the last location
 * of each member of the families that user created (for a member of such a family);
 * Location/History?uid=&from=&to=&type= the user's locations from from to before to, by time:
 * type 0 every point, type 1 the timeline, each stay at one address as a pair (arrival, leaving).
 * States: -7 not the user nor one of the families' members.
 */
public class LocationArea implements BackendServer.Area {
	/** User ID -> the last Location. */
	public final Map<Integer, Map<String, Object>> lastLocations = new ConcurrentHashMap<Integer, Map<String, Object>>();
	/** User ID -> the user's locations, oldest first. */
	public final Map<Integer, List<Map<String, Object>>> history = new ConcurrentHashMap<Integer, List<Map<String, Object>>>();
	private Store store;

	@Override
	public void register(BackendServer server) {
		store = server.store;
		server.route("GET", "Location", request -> {
			server.store.userOf(request);
			return lastLocations.get(Integer.parseInt(request.query.get("uid")));
		});
		server.route("POST", "Location", request -> {
			int userId = server.store.userOf(request);
			List<Map<String, Object>> locations = request.json(List.class);
			if (locations == null || locations.isEmpty())
				throw new BackendServer.ApiError(-1, "no location");
			for (Map<String, Object> location : locations)
				record(userId, location);
			return null;
		});
		server.route("GET", "Location/List", request -> {
			int caller = store.userOf(request), owner = Integer.parseInt(request.query.get("uid"));
			List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
			for (int familyId : store.familiesOf(caller)) {
				if (Store.number(store.families.get(familyId), "CreatorID") != owner)
					continue;
				for (Map<String, Object> member : store.members.get(familyId).values()) {
					Map<String, Object> last = lastLocations.get(Store.number(member, "UserId"));
					if (Store.number(member, "MemberState") == 3 && last != null && !list.contains(last))
						list.add(last);
				}
			}
			return list;
		});
		server.route("GET", "Location/History", request -> {
			int caller = store.userOf(request), userId = Integer.parseInt(request.query.get("uid"));
			if (caller != userId && !shareFamily(caller, userId))
				throw new BackendServer.ApiError(-7, "not in a family with the user");
			String from = request.query.get("from"), to = request.query.get("to");
			List<Map<String, Object>> points = new ArrayList<Map<String, Object>>();
			synchronized (this) {
				for (Map<String, Object> location : history.getOrDefault(userId, new ArrayList<Map<String, Object>>())) {
					String time = (String) location.get("CurTime");
					if (time.compareTo(from) >= 0 && time.compareTo(to) < 0)
						points.add(location);
				}
			}
			points.sort((a, b) -> ((String) a.get("CurTime")).compareTo((String) b.get("CurTime")));
			return "1".equals(request.query.get("type")) ? stays(points) : points;
		});
	}

	/** Keeps an uploaded location as the user's last one and in the history. */
	public synchronized void record(int userId, Map<String, Object> location) {
		location.put("UserID", String.valueOf(userId));
		location.put("ID", store.newId());
		if (location.get("CurTime") == null)
			location.put("CurTime", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date()));
		history.computeIfAbsent(userId, id -> new ArrayList<Map<String, Object>>()).add(location);
		lastLocations.put(userId, location);
	}

	/** Each run of points at one address as its first and last point. */
	private static List<Map<String, Object>> stays(List<Map<String, Object>> points) {
		List<Map<String, Object>> pairs = new ArrayList<Map<String, Object>>();
		for (int i = 0, j; i < points.size(); i = j) {
			for (j = i + 1; j < points.size() && String.valueOf(points.get(j).get("Addr")).equals(String.valueOf(points.get(i).get("Addr"))); j++)
				;
			pairs.add(points.get(i));
			pairs.add(points.get(j - 1));
		}
		return pairs;
	}

	private boolean shareFamily(int a, int b) {
		for (int familyId : store.familiesOf(a))
			if (store.familiesOf(b).contains(familyId))
				return true;
		return false;
	}
}
