package com.syvovio.backend.area;

import com.syvovio.backend.BackendServer;
import com.syvovio.backend.BackendServer.ApiError;
import com.syvovio.backend.Store;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

/**
 * Backend stand-in, account area (paths under Account/): registration sessions, verification
 * codes, registering, logging in (password, SMS code, third-party open id), binding a third-party
 * login, the profile, passwords and logging out. Users and login sessions live in the server's
 * {@link Store}.
 * <p>
 * No SMS is sent: each code request makes a new 6-digit code for the phone and prints it on standard
 * output, where the person trying the app reads it; only the newest code counts. From the third code
 * request for one phone in one registration session on, a graphic code is asked for too (State
 * -24): Account/GraphicCode draws a new 4-digit one (also printed). States: -1 bad parameters or
 * unknown registration session, -3 no such account, -4 wrong password, -6 open id bound to another
 * account, -8 wrong code, -17 phone already registered.
 */
public class AccountArea implements BackendServer.Area {
	private static final int[] SEGMENTS = {0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F};
	private static final int[][] SEGMENT_RECTS = {{2, 0, 12, 3}, {14, 2, 3, 12}, {14, 15, 3, 12}, {2, 27, 12, 3},
			{0, 15, 3, 12}, {0, 2, 3, 12}, {2, 13, 12, 3}};

	private final Set<String> sessions = ConcurrentHashMap.newKeySet();
	private final Map<String, String> codes = new ConcurrentHashMap<String, String>();
	private final Map<String, Integer> codeRequests = new ConcurrentHashMap<String, Integer>();
	private final Map<String, String> graphicCodes = new ConcurrentHashMap<String, String>();
	private final Random random = new SecureRandom();
	private Store store;

	@Override
	public void register(BackendServer server) {
		store = server.store;
		server.route("GET", "Account/Session", request -> {
			String id = UUID.randomUUID().toString();
			sessions.add(id);
			return Collections.singletonMap("sessionId", id);
		});
		server.route("GET", "Account/Registered", request -> {
			checkSession(request.query.get("sessionId"));
			return store.userByName(request.query.get("phone")) != null;
		});
		server.route("POST", "Account/VerifyCode", request -> sendCode(request.json(Map.class)));
		server.route("GET", "Account/GraphicCode", request -> {
			String phone = request.query.get("phone"), session = request.query.get("sessionId");
			checkSession(session);
			String code = digits(4);
			graphicCodes.put(session + "|" + phone, code);
			System.out.println("backend stand-in: graphic code for " + phone + ": " + code);
			return drawDigits(code);
		});
		server.route("POST", "Account/VerifyCode/Check", request -> {
			Map<String, Object> param = request.json(Map.class);
			checkCode((String) param.get("UserName"), (String) param.get("VerifyCode"), false);
			return null;
		});
		server.route("POST", "Account/Register", request -> {
			Map<String, Object> form = request.json(Map.class);
			String phone = (String) form.get("UserName"), password = (String) form.get("Password");
			if (store.userByName(phone) != null)
				throw new ApiError(-17, "phone already registered");
			if (password == null || password.length() < 6)
				throw new ApiError(-1, "password too short");
			checkCode(phone, (String) form.get("VerifyCode"), true);
			return store.addUser(phone, password).get("ID");
		});
		server.route("POST", "Account/Password/Reset", request -> {
			Map<String, Object> form = request.json(Map.class);
			int user = userId((String) form.get("UserName"));
			checkCode((String) form.get("UserName"), (String) form.get("VerifyCode"), true);
			store.passwords.put(user, (String) form.get("Password"));
			return null;
		});
		server.route("POST", "Account/Login", request -> {
			Map<String, Object> form = request.json(Map.class);
			int user = userId((String) form.get("UserName"));
			checkPassword(user, form.get("Password"));
			return store.login(user);
		});
		server.route("POST", "Account/SmsLogin", request -> {
			Map<String, Object> form = request.json(Map.class);
			String phone = (String) form.get("UserName");
			checkCode(phone, (String) form.get("VerifyCode"), true);
			Map<String, Object> user = store.userByName(phone);
			return store.login(Store.number(user != null ? user : store.addUser(phone, null), "ID"));
		});
		server.route("POST", "Account/ThirdLogin", request -> {
			Integer user = store.thirdLogins.get(thirdKey(request.json(Map.class)));
			if (user == null)
				throw new ApiError(-3, "no account bound to this open id");
			return store.login(user);
		});
		server.route("POST", "Account/ThirdLogin/Bind", request -> {
			int user = store.userOf(request);
			String key = thirdKey(request.json(Map.class));
			Integer bound = store.thirdLogins.get(key);
			if (bound != null && bound != user)
				throw new ApiError(-6, "open id bound to another account");
			store.thirdLogins.put(key, user);
			return null;
		});
		server.route("GET", "Account/ThirdLogin", request -> {
			int user = store.userOf(request);
			return store.thirdLogins.entrySet().stream().filter(e -> e.getValue() == user)
					.map(e -> Integer.valueOf(e.getKey().substring(0, e.getKey().indexOf(':')))).distinct().toArray();
		});
		server.route("DELETE", "Account/ThirdLogin", request -> {
			int user = store.userOf(request);
			store.thirdLogins.entrySet().removeIf(e -> e.getKey().startsWith(request.query.get("type") + ":") && e.getValue() == user);
			return null;
		});
		server.route("GET", "Account/UserInfo", request -> {
			int user = store.userOf(request);
			String id = request.query.get("id");
			int wanted = id == null || id.isEmpty() ? user : Integer.parseInt(id);
			if (!store.users.containsKey(wanted))
				throw new ApiError(-3, "no such user");
			return store.userInfo(wanted, store.ownFamily(wanted));
		});
		server.route("PUT", "Account/UserInfo", request -> {
			int user = store.userOf(request);
			Map<String, Object> profile = request.json(Map.class);
			profile.keySet().removeAll(Arrays.asList("ID", "Name", "ChatID", "UUID", "FamilyId"));
			store.users.get(user).putAll(profile);
			return null;
		});
		server.route("PUT", "Account/Password", request -> {
			int user = store.userOf(request);
			Map<String, Object> form = request.json(Map.class);
			checkPassword(user, form.get("PrePassword"));
			store.passwords.put(user, (String) form.get("Password"));
			return null;
		});
		server.route("POST", "Account/Logout", request -> {
			store.logout(request);
			return null;
		});
		server.route("GET", "Account/Users", request -> {
			store.userOf(request);
			String key = request.query.get("key");
			List<Object> found = new ArrayList<Object>();
			for (Map<String, Object> user : store.users.values())
				if (user.get("Name").equals(key) || user.get("NickName") != null && ((String) user.get("NickName")).contains(key))
					found.add(store.userInfo(Store.number(user, "ID"), store.ownFamily(Store.number(user, "ID"))));
			int skip = Math.min(found.size(), Integer.parseInt(request.query.get("skip")));
			return found.subList(skip, Math.min(found.size(), skip + Integer.parseInt(request.query.get("count"))));
		});
	}

	/** The newest code sent to the phone, for a test standing in for the person who reads it. */
	public String lastCode(String phone) {
		return codes.get(phone);
	}

	private Object sendCode(Map<String, Object> param) throws ApiError {
		String phone = (String) param.get("UserName"), session = (String) param.get("SessionId");
		checkSession(session);
		if (phone == null || phone.length() != 11)
			throw new ApiError(-1, "not a phone number");
		boolean registered = store.userByName(phone) != null;
		int type = Store.number(param, "Type");
		if (type == 0 && registered)
			throw new ApiError(-17, "phone already registered");
		if (type == 1 && !registered)
			throw new ApiError(-3, "phone not registered");
		String key = session + "|" + phone;
		if (codeRequests.merge(key, 1, Integer::sum) > 2) {
			String graphic = graphicCodes.remove(key);
			if (graphic == null || !graphic.equals(param.get("GphCode")))
				throw new ApiError(-24, "graphic code needed");
		}
		String code = digits(6);
		codes.put(phone, code);
		System.out.println("backend stand-in: SMS verification code for " + phone + ": " + code);
		return Collections.singletonMap("reqId", UUID.randomUUID().toString());
	}

	private void checkSession(String session) throws ApiError {
		if (session == null || !sessions.contains(session))
			throw new ApiError(-1, "unknown registration session");
	}

	/** Checks the code against the newest one sent to the phone; a used code is dropped. */
	private void checkCode(String phone, String code, boolean use) throws ApiError {
		String sent = phone == null ? null : codes.get(phone);
		if (sent == null || !sent.equals(code))
			throw new ApiError(-8, "wrong verification code");
		if (use)
			codes.remove(phone);
	}

	/** An account made by an SMS login has no password until one is set. */
	private void checkPassword(int user, Object password) throws ApiError {
		String known = store.passwords.get(user);
		if (known == null || !known.equals(password))
			throw new ApiError(-4, "wrong password");
	}

	private int userId(String phone) throws ApiError {
		Map<String, Object> user = store.userByName(phone);
		if (user == null)
			throw new ApiError(-3, "no such account");
		return Store.number(user, "ID");
	}

	private static String thirdKey(Map<String, Object> form) {
		return Store.number(form, "Type") + ":" + form.get("OpenId");
	}

	private String digits(int count) {
		StringBuilder digits = new StringBuilder();
		for (int i = 0; i < count; i++)
			digits.append(random.nextInt(10));
		return digits.toString();
	}

	/** A PNG of the digits in seven-segment strokes. */
	private static byte[] drawDigits(String digits) throws IOException {
		BufferedImage image = new BufferedImage(24 * digits.length() + 8, 40, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, image.getWidth(), image.getHeight());
		g.setColor(Color.DARK_GRAY);
		for (int i = 0; i < digits.length(); i++)
			for (int s = 0; s < 7; s++)
				if ((SEGMENTS[digits.charAt(i) - '0'] >> s & 1) != 0)
					g.fillRect(8 + 24 * i + SEGMENT_RECTS[s][0], 5 + SEGMENT_RECTS[s][1], SEGMENT_RECTS[s][2], SEGMENT_RECTS[s][3]);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		return png.toByteArray();
	}
}
