package com.syvovio.backend.area;

import com.syvovio.backend.BackendServer;
import com.syvovio.backend.BackendServer.ApiError;
import com.syvovio.backend.BackendServer.Request;
import com.syvovio.backend.Store;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Backend stand-in, feature-phone area (paths under FPhone, a phone named by id): the GPS feature
 * phones bound to each account, under the app's field names. A phone is bound to an account when
 * the binding SMS ({@link #BIND_COMMAND}) that the account's phone sent reaches it: the app sends
 * it through the host's SmsManager, and a test or run says it arrived with {@link #smsArrived}.
 * A bound phone reports its position with {@link #report}; it counts as online while its last
 * report is no older than two report intervals (PositionMode, seconds, 300 at first).
 * <p>
 * FPhone lists the caller's phones {Id, NickName}; FPhone/Position?id&sn the sn-th newest report
 * (1 the newest) {DevId, Lat, Lng, GpsTime, Status, Power, Gsm}; FPhone/Fence?id&from&to&page&size
 * the reports from from to before to, by time, a page of size; FPhone/PositionMode (GET, PUT
 * with mode: Data the phone's answer {State}); FPhone/Nick (PUT nick); FPhone/Numbers and
 * FPhone/Number (PUT a FuncFamNumView, DELETE id&seq): the three family numbers (Seq 1-3, an
 * 11-digit Phone, a Name); DELETE FPhone unbinds. States: -1 bad parameters, -7 not the caller's phone.
 */
public class FPhoneArea implements BackendServer.Area {
	public static final String BIND_COMMAND = "BD";
	/** Phone ID -> {Id, NickName, Phone, OwnerID, Mode, Numbers (Seq -> number), Reports}. */
	public final Map<Long, Map<String, Object>> phones = new LinkedHashMap<Long, Map<String, Object>>();
	private static final Comparator<Map<String, Object>> BY_TIME =
			(a, b) -> ((String) a.get("GpsTime")).compareTo((String) b.get("GpsTime"));
	private Store store;

	@Override
	public void register(BackendServer server) {
		store = server.store;
		server.route("GET", "FPhone", request -> {
			int user = store.userOf(request);
			List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
			synchronized (this) {
				for (Map<String, Object> phone : phones.values())
					if (Store.number(phone, "OwnerID") == user)
						list.add(view(phone, "Id", "NickName"));
			}
			return list;
		});
		server.route("GET", "FPhone/Position", request -> {
			List<Map<String, Object>> reports = new ArrayList<Map<String, Object>>(reports(phone(request)));
			reports.sort(BY_TIME);
			int sn = Integer.parseInt(request.query.get("sn"));
			if (sn < 1 || sn > reports.size())
				return null;
			Map<String, Object> report = new LinkedHashMap<String, Object>(reports.get(reports.size() - sn));
			Date time = parse((String) report.get("GpsTime"));
			report.put("Status", System.currentTimeMillis() - time.getTime() <= 2000L * Store.number(phone(request), "Mode") ? 1 : 0);
			return report;
		});
		server.route("GET", "FPhone/Fence", request -> {
			String from = request.query.get("from"), to = request.query.get("to");
			List<Map<String, Object>> points = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> report : reports(phone(request))) {
				String time = (String) report.get("GpsTime");
				if (time.compareTo(from) >= 0 && time.compareTo(to) < 0)
					points.add(view(report, "Lat", "Lng", "GpsTime"));
			}
			points.sort(BY_TIME);
			int size = Integer.parseInt(request.query.get("size")), start = Integer.parseInt(request.query.get("page")) * size;
			return start >= points.size() ? Collections.emptyList() : points.subList(start, Math.min(points.size(), start + size));
		});
		server.route("GET", "FPhone/PositionMode", request -> phone(request).get("Mode"));
		server.route("PUT", "FPhone/PositionMode", request -> {
			int mode = Integer.parseInt(request.query.get("mode"));
			if (mode <= 0)
				throw new ApiError(-1, "bad interval");
			phone(request).put("Mode", mode);
			return Collections.singletonMap("State", 0);
		});
		server.route("PUT", "FPhone/Nick", request -> {
			phone(request).put("NickName", request.query.get("nick"));
			return null;
		});
		server.route("DELETE", "FPhone", request -> {
			Map<String, Object> phone = phone(request);
			synchronized (this) {
				phones.remove(((Number) phone.get("Id")).longValue());
			}
			return null;
		});
		server.route("GET", "FPhone/Numbers", request -> new ArrayList<Object>(numbers(phone(request)).values()));
		server.route("PUT", "FPhone/Number", request -> {
			Map<String, Object> number = request.json(Map.class);
			int seq = Store.number(number, "Seq");
			Object phoneNumber = number.get("Phone"), name = number.get("Name");
			if (seq < 1 || seq > 3 || phoneNumber == null || !((String) phoneNumber).matches("\\d{11}") || name == null)
				throw new ApiError(-1, "bad number");
			Object devId = number.get("DevId");
			Map<String, Object> phone = phone(devId == null ? null : String.valueOf(((Number) devId).longValue()), request);
			number.put("Seq", seq);
			number.put("DevId", phone.get("Id"));
			numbers(phone).put(seq, number);
			return null;
		});
		server.route("DELETE", "FPhone/Number", request -> {
			numbers(phone(request)).remove(Integer.parseInt(request.query.get("seq")));
			return null;
		});
	}

	/**
	 * The binding SMS from the account's phone (its login name) reaches the feature phone number
	 * to: binds the phone to that account (a new phone, named by its number, or one bound before).
	 * Returns the phone's ID, 0 when the text is no binding command or no account has that phone.
	 */
	public synchronized long smsArrived(String from, String to, String text) {
		Map<String, Object> owner = store.userByName(from);
		if (owner == null || text == null || !BIND_COMMAND.equals(text.trim()))
			return 0;
		for (Map<String, Object> phone : phones.values()) {
			if (to.equals(phone.get("Phone"))) {
				phone.put("OwnerID", owner.get("ID"));
				return ((Number) phone.get("Id")).longValue();
			}
		}
		long id = store.newId();
		Map<String, Object> phone = new LinkedHashMap<String, Object>();
		phone.put("Id", id);
		phone.put("NickName", to);
		phone.put("Phone", to);
		phone.put("OwnerID", owner.get("ID"));
		phone.put("Mode", 300);
		phone.put("Numbers", new TreeMap<Integer, Map<String, Object>>());
		phone.put("Reports", new ArrayList<Map<String, Object>>());
		phones.put(id, phone);
		return id;
	}

	/** The phone reports its position (GCJ-02), battery (%) and signal level (1-6) at that time. */
	public synchronized void report(long id, double lat, double lng, Date time, int power, int gsm) {
		Map<String, Object> report = new LinkedHashMap<String, Object>();
		report.put("DevId", id);
		report.put("Lat", lat);
		report.put("Lng", lng);
		report.put("GpsTime", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(time));
		report.put("Power", power);
		report.put("Gsm", gsm);
		reports(phones.get(id)).add(report);
	}

	private Map<String, Object> phone(Request request) throws ApiError {
		return phone(request.query.get("id"), request);
	}

	/** The caller's phone with that ID. */
	private synchronized Map<String, Object> phone(String id, Request request) throws ApiError {
		int user = store.userOf(request);
		Map<String, Object> phone = id == null ? null : phones.get(Long.parseLong(id));
		if (phone == null || Store.number(phone, "OwnerID") != user)
			throw new ApiError(-7, "not your phone");
		return phone;
	}

	@SuppressWarnings("unchecked")
	private static List<Map<String, Object>> reports(Map<String, Object> phone) {
		return (List<Map<String, Object>>) phone.get("Reports");
	}

	@SuppressWarnings("unchecked")
	private static Map<Integer, Map<String, Object>> numbers(Map<String, Object> phone) {
		return (Map<Integer, Map<String, Object>>) phone.get("Numbers");
	}

	private static Map<String, Object> view(Map<String, Object> from, String... keys) {
		Map<String, Object> view = new LinkedHashMap<String, Object>();
		for (String key : keys)
			view.put(key, from.get(key));
		return view;
	}

	private static Date parse(String time) throws ParseException {
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(time);
	}
}
