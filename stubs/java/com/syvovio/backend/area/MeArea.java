package com.syvovio.backend.area;

import com.syvovio.backend.BackendServer;
import com.syvovio.backend.BackendServer.ApiError;
import com.syvovio.backend.Store;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Backend stand-in, the "Me" screens' paths: the daily coin claim (Account/Treasure adds 50 to the
 * user's Exp once a day, State 1 when today's was claimed; Account/SignIn answers State 3 then, else
 * 0), donating coins to a family the user is a member of (Account/GoldCoin/Donate moves Number from
 * the user's Exp to the family's Balance and the member's UserExp; -5 for more than the user has),
 * feedback (Feedback, kept as sent) and the install package last published (Apk).
 */
public class MeArea implements BackendServer.Area {
	/** The feedback the app sent, in order. */
	public final List<Map<String, Object>> feedback = new CopyOnWriteArrayList<Map<String, Object>>();
	private final Map<Integer, LocalDate> claimed = new ConcurrentHashMap<Integer, LocalDate>();
	private volatile byte[] apk;
	private Store store;

	@Override
	public void register(BackendServer server) {
		store = server.store;
		server.route("GET", "Account/SignIn", request ->
				new BackendServer.Stated(LocalDate.now().equals(claimed.get(store.userOf(request))) ? 3 : 0, null));
		server.route("GET", "Account/Treasure", request -> {
			int user = store.userOf(request);
			if (LocalDate.now().equals(claimed.put(user, LocalDate.now())))
				return new BackendServer.Stated(1, null);
			addExp(store.users.get(user), 50);
			return null;
		});
		server.route("POST", "Account/GoldCoin/Donate", request -> {
			int user = store.userOf(request);
			Map<String, Object> form = request.json(Map.class);
			int familyId = Store.number(form, "FamilyID"), number = Store.number(form, "Number");
			synchronized (store) {
				Map<Integer, Map<String, Object>> members = store.members.get(familyId);
				Map<String, Object> member = members == null ? null : members.get(user);
				if (member == null || Store.number(member, "MemberState") != 3)
					throw new ApiError(-1, "not a member of this family");
				if (number <= 0 || number > exp(store.users.get(user)))
					throw new ApiError(-5, "not that many coins");
				addExp(store.users.get(user), -number);
				member.put("UserExp", Store.number(member, "UserExp") + number);
				Map<String, Object> family = store.families.get(familyId);
				family.put("Balance", Store.number(family, "Balance") + number);
			}
			return null;
		});
		server.route("POST", "Feedback", request -> {
			store.userOf(request);
			feedback.add(request.json(Map.class));
			return null;
		});
		server.route("GET", "Apk", request -> {
			if (apk == null)
				throw new ApiError(-12, "no package published");
			return apk;
		});
	}

	/** Publishes the app's install package (the operator's side of the server). */
	public void publishApk(byte[] contents) {
		apk = contents;
	}

	private static double exp(Map<String, Object> user) {
		Object exp = user.get("Exp");
		return exp == null ? 0 : ((Number) exp).doubleValue();
	}

	private static void addExp(Map<String, Object> user, double amount) {
		synchronized (user) {
			user.put("Exp", exp(user) + amount);
		}
	}
}
