package com.syvovio.backend;

import com.hyphenate.chat.ChatServer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Backend stand-in: the state its areas share, in memory. Users, families and members are JSON
 * objects under the app's field names (User, Family, FamilyMemberInfo), so an area keeps whatever
 * fields the app sends; an area with state of its own keeps that in its own class.
 * <ul>
 * <li>users: ID -> User (ID, Name = the phone number, NickName, ChatID = the chat password, Status 0
 * until the profile is first saved, ...), with their passwords and third-party logins;</li>
 * <li>sessions: each login opens one; the app sends its token in the header "Token". A newer login
 * of the same user replaces it ({@link #userOf} answers -15);</li>
 * <li>families: ID -> Family (ID, Name, ChatID = the family's chat group, Type 0 = a user's own
 * family, ...); members: family ID -> user ID -> FamilyMemberInfo (FamilyID, UserId, MemberName,
 * MemberState: 3 is a member, other states are requests and invitations). Store a member with
 * {@link #putMember}: a member joins the family's chat group there;</li>
 * <li>files: ID -> contents (served at File?pid=).</li>
 * </ul>
 * Users, families and files share one ID sequence, starting at 1.
 */
public class Store {
	public final Map<Integer, Map<String, Object>> users = new LinkedHashMap<Integer, Map<String, Object>>();
	public final Map<Integer, String> passwords = new HashMap<Integer, String>();
	/** "<type>:<open id>" (type 1 QQ, 2 WeChat) -> user ID. */
	public final Map<String, Integer> thirdLogins = new HashMap<String, Integer>();
	public final Map<Integer, Map<String, Object>> families = new LinkedHashMap<Integer, Map<String, Object>>();
	public final Map<Integer, Map<Integer, Map<String, Object>>> members = new LinkedHashMap<Integer, Map<Integer, Map<String, Object>>>();
	public final Map<Integer, byte[]> files = new ConcurrentHashMap<Integer, byte[]>();
	private final Map<String, Integer> sessions = new HashMap<String, Integer>();
	private final Map<Integer, String> newestSession = new HashMap<Integer, String>();
	/** One counter for every stand-in started in this JVM: the chat stand-in keeps its accounts (u_ID) across them. */
	private static final AtomicInteger ids = new AtomicInteger();

	public int newId() {
		return ids.incrementAndGet();
	}

	public static int number(Map<String, Object> json, String key) {
		Object value = json.get(key);
		return value == null ? 0 : ((Number) value).intValue();
	}

	public synchronized Map<String, Object> userByName(String name) {
		for (Map<String, Object> user : users.values())
			if (user.get("Name").equals(name))
				return user;
		return null;
	}

	/** A new user, not yet set up (Status 0), with a chat password of its own. */
	public synchronized Map<String, Object> addUser(String name, String password) {
		Map<String, Object> user = new LinkedHashMap<String, Object>();
		user.put("ID", newId());
		user.put("Name", name);
		user.put("ChatID", UUID.randomUUID().toString());
		user.put("Status", 0);
		users.put(number(user, "ID"), user);
		passwords.put(number(user, "ID"), password);
		return user;
	}

	public synchronized int putFile(byte[] contents) {
		int id = newId();
		files.put(id, contents);
		return id;
	}

	/** The user whose session the request carries: -2 without a known session, -15 if a newer login replaced it. */
	public synchronized int userOf(BackendServer.Request request) throws BackendServer.ApiError {
		String token = request.headers.getFirst("Token");
		Integer user = token == null ? null : sessions.get(token);
		if (user == null)
			throw new BackendServer.ApiError(-2, "not logged in");
		if (!token.equals(newestSession.get(user)))
			throw new BackendServer.ApiError(-15, "logged in elsewhere");
		return user;
	}

	public synchronized void logout(BackendServer.Request request) {
		Integer user = sessions.remove(request.headers.getFirst("Token"));
		if (user != null)
			newestSession.remove(user);
	}

	/** Stores a member, a request or an invitation; a member (MemberState 3) joins the family's chat group. */
	public synchronized void putMember(Map<String, Object> member) {
		int familyId = number(member, "FamilyID"), userId = number(member, "UserId");
		Map<Integer, Map<String, Object>> family = members.get(familyId);
		if (family == null)
			members.put(familyId, family = new LinkedHashMap<Integer, Map<String, Object>>());
		family.put(userId, member);
		if (number(member, "MemberState") == 3)
			ChatServer.joinGroup((String) families.get(familyId).get("ChatID"), "u_" + userId);
	}

	/** The families the user is a member of (MemberState 3). */
	public synchronized List<Integer> familiesOf(int userId) {
		List<Integer> ids = new ArrayList<Integer>();
		for (Map.Entry<Integer, Map<Integer, Map<String, Object>>> family : members.entrySet()) {
			Map<String, Object> member = family.getValue().get(userId);
			if (member != null && number(member, "MemberState") == 3)
				ids.add(family.getKey());
		}
		return ids;
	}

	/** The user's own family (Type 0), 0 if none. */
	public synchronized int ownFamily(int userId) {
		for (int id : familiesOf(userId))
			if (number(families.get(id), "Type") == 0)
				return id;
		return 0;
	}

	/** The user as the app gets it: seen in a family (FamilyId), with the UUID "<family ID>|<user ID>". */
	public synchronized Map<String, Object> userInfo(int userId, int familyId) {
		Map<String, Object> user = new LinkedHashMap<String, Object>(users.get(userId));
		user.put("FamilyId", familyId);
		user.put("UUID", familyId + "|" + userId);
		return user;
	}

	/**
	 * Opens a new session for the user and answers the login as UserDataSync saves it: UserInfo,
	 * GetFamilyInfoList, each family's members (with their UserInfo) under the family's ID, and Token.
	 */
	public synchronized Map<String, Object> login(int userId) {
		String token = UUID.randomUUID().toString();
		sessions.put(token, userId);
		newestSession.put(userId, token);
		Map<String, Object> answer = new LinkedHashMap<String, Object>();
		List<Object> familyList = new ArrayList<Object>();
		for (int familyId : familiesOf(userId)) {
			familyList.add(families.get(familyId));
			List<Object> memberList = new ArrayList<Object>();
			for (Map<String, Object> member : members.get(familyId).values()) {
				Map<String, Object> withUser = new LinkedHashMap<String, Object>(member);
				withUser.put("UserInfo", userInfo(number(member, "UserId"), familyId));
				memberList.add(withUser);
			}
			answer.put(String.valueOf(familyId), memberList);
		}
		answer.put("UserInfo", userInfo(userId, ownFamily(userId)));
		answer.put("GetFamilyInfoList", familyList);
		answer.put("Token", Collections.singletonMap("Token", token));
		return answer;
	}
}
