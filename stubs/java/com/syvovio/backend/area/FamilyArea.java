package com.syvovio.backend.area;

import com.syvovio.backend.BackendServer;
import com.syvovio.backend.BackendServer.ApiError;
import com.syvovio.backend.BackendServer.Request;
import com.syvovio.backend.Store;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Backend stand-in, family area (paths under Family/ and FamilyDate): families (Type 0 a user's
 * own family, Type 1 a life circle), their members, join requests, invitations and anniversaries.
 * Families and members live in the server's {@link Store}; a member entry's MemberState is 3 for a
 * member, 1 for a waiting join request and 2 for a waiting invitation (members only through
 * {@link Store#putMember}, which puts a member into the family's chat group).
 * <p>
 * Each request and invitation is also kept as a message for the notification centre, under the
 * app's offline-message field names: Type 100 (request: SUID the asking user, RID the family) or
 * 102 (invitation: SUID the inviting member, RID the invited user), Op 0 waiting, 1 agreed,
 * 2 refused, 3 out of date (the family was dismissed), TimeStamp, and Val {FamilyID, FamilyName,
 * UserID, NickName, Remark}. {@link #messagesFor} lists those a user is to answer.
 * <p>
 * States: -1 bad parameters, -3 no such user, -6 already in a family (or already a member),
 * -7 no right (not the creator, not a member), -12 no such family (or dismissed).
 */
public class FamilyArea implements BackendServer.Area {
	public final List<Map<String, Object>> messages = new ArrayList<Map<String, Object>>();
	/** Anniversaries: ID -> FamilyDateView. */
	public final Map<Integer, Map<String, Object>> dates = new LinkedHashMap<Integer, Map<String, Object>>();
	private Store store;

	@Override
	public void register(BackendServer server) {
		store = server.store;
		server.route("POST", "Family", request -> {
			int user = store.userOf(request);
			Map<String, Object> form = request.json(Map.class);
			String name = (String) form.get("Name");
			if (name == null || name.trim().isEmpty())
				throw new ApiError(-1, "no name");
			if (Store.number(form, "Type") == 0 && store.ownFamily(user) != 0)
				throw new ApiError(-6, "already in a family");
			Map<String, Object> family = new LinkedHashMap<String, Object>();
			int id = store.newId();
			family.put("ID", id);
			family.put("Name", name);
			family.put("Sign", form.get("Sign"));
			family.put("PhotoUrl", form.get("PhotoUrl"));
			family.put("HouseAddr", form.get("HouseAddr"));
			family.put("ChatID", "family_" + id);
			family.put("Type", Store.number(form, "Type"));
			family.put("Status", 0);
			family.put("CreatorID", user);
			family.put("Level", 1);
			family.put("Balance", 0);
			store.families.put(id, family);
			store.putMember(member(id, user, 3, null));
			return family;
		});
		server.route("GET", "Family", request -> families(store.familiesOf(store.userOf(request))));
		server.route("PUT", "Family", request -> {
			Map<String, Object> form = request.json(Map.class);
			Map<String, Object> family = createdFamily(request, Store.number(form, "ID"));
			for (String key : Arrays.asList("Name", "Sign", "PhotoUrl", "HouseAddr"))
				family.put(key, form.get(key));
			return null;
		});
		server.route("DELETE", "Family/Photo", request -> {
			createdFamily(request, id(request, "fid")).remove("PhotoUrl");
			return null;
		});
		server.route("GET", "Family/Search", request -> {
			store.userOf(request);
			String key = request.query.get("key");
			List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> family : store.families.values())
				if (Store.number(family, "Type") == 0 && Store.number(family, "Status") == 0
						&& (key.equals(String.valueOf(family.get("ID"))) || ((String) family.get("Name")).contains(key)))
					found.add(family);
			int skip = Math.min(found.size(), id(request, "skip"));
			return found.subList(skip, Math.min(found.size(), skip + id(request, "count")));
		});
		server.route("GET", "Family/Multi", request -> {
			store.userOf(request);
			return families(ids(request));
		});
		server.route("GET", "Family/Members", request -> {
			store.userOf(request);
			return members(id(request, "fid"));
		});
		server.route("GET", "Family/Members/Multi", request -> {
			store.userOf(request);
			Map<String, Object> all = new LinkedHashMap<String, Object>();
			for (int id : ids(request))
				all.put(String.valueOf(id), members(id));
			return all;
		});
		server.route("GET", "Family/Member", request -> {
			store.userOf(request);
			List<Object> found = new ArrayList<Object>();
			for (Object member : members(id(request, "fid")))
				if (Store.number((Map<String, Object>) member, "UserId") == id(request, "uid"))
					found.add(member);
			return found;
		});
		server.route("PUT", "Family/Member", request -> changeMember(request, "MemberName"));
		server.route("PUT", "Family/Member/Relation", request -> changeMember(request, "Relation"));
		server.route("DELETE", "Family/Member", request -> {
			Map<String, Object> family = createdFamily(request, id(request, "fid"));
			int user = id(request, "uid");
			if (user == Store.number(family, "CreatorID") || entry(Store.number(family, "ID"), user, 3) == null)
				throw new ApiError(-1, "not a member to remove");
			store.members.get(Store.number(family, "ID")).remove(user);
			return null;
		});
		server.route("POST", "Family/Quit", request -> {
			Map<String, Object> form = request.json(Map.class);
			int user = store.userOf(request), id = Store.number(form, "FamilyID");
			if (user != Store.number(form, "UserId") || entry(id, user, 3) == null)
				throw new ApiError(-7, "not a member");
			Map<String, Object> family = store.families.get(id);
			if (user == Store.number(family, "CreatorID")) {
				family.put("Status", 1);
				store.members.remove(id);
				for (Map<String, Object> message : messages)
					if (Store.number(message, "Op") == 0 && Store.number((Map<String, Object>) message.get("Val"), "FamilyID") == id)
						message.put("Op", 3);
			} else
				store.members.get(id).remove(user);
			return null;
		});
		server.route("POST", "Family/Join", request -> {
			Map<String, Object> form = request.json(Map.class);
			int user = store.userOf(request);
			Map<String, Object> family = liveFamily(Store.number(form, "FamilyID"));
			checkFree(user, family);
			Map<String, Object> member = member(Store.number(family, "ID"), user, 1, form.get("Relation"));
			store.putMember(member);
			addMessage(100, user, Store.number(family, "ID"), family, user, form.get("Remark"));
			return null;
		});
		server.route("POST", "Family/Invite", request -> {
			Map<String, Object> form = request.json(Map.class);
			int user = store.userOf(request);
			Map<String, Object> family = liveFamily(Store.number(form, "FamilyID"));
			if (entry(Store.number(family, "ID"), user, 3) == null)
				throw new ApiError(-7, "not a member");
			Map<String, Object> invited = store.userByName((String) form.get("UserName"));
			if (invited == null)
				throw new ApiError(-3, "no such user");
			int id = Store.number(invited, "ID");
			if (entry(Store.number(family, "ID"), id, 3) != null)
				throw new ApiError(-6, "already a member");
			store.putMember(member(Store.number(family, "ID"), id, 2, form.get("Relation")));
			addMessage(102, user, id, family, id, form.get("Remark"));
			return null;
		});
		server.route("POST", "Family/Join/Answer", request -> {
			Map<String, Object> form = request.json(Map.class);
			int user = store.userOf(request), asking = Store.number(form, "UserId");
			Map<String, Object> family = liveFamily(Store.number(form, "FamilyID"));
			int id = Store.number(family, "ID");
			int state = user == asking ? 2 : 1;
			Map<String, Object> member = entry(id, asking, state);
			if (member == null || state == 1 && user != Store.number(family, "CreatorID"))
				throw new ApiError(-7, "nothing to answer");
			boolean agree = Boolean.TRUE.equals(form.get("Agree"));
			if (agree) {
				checkFree(asking, family);
				member.put("MemberState", 3);
				if (form.get("MemberName") != null)
					member.put("MemberName", form.get("MemberName"));
				if (form.get("Relation") != null)
					member.put("Relation", form.get("Relation"));
				store.putMember(member);
			} else
				store.members.get(id).remove(asking);
			for (Map<String, Object> message : messages) {
				Map<String, Object> val = (Map<String, Object>) message.get("Val");
				if (Store.number(message, "Type") == (state == 1 ? 100 : 102) && Store.number(message, "Op") == 0
						&& Store.number(val, "FamilyID") == id && Store.number(val, "UserID") == asking)
					message.put("Op", agree ? 1 : 2);
			}
			return null;
		});
		server.route("GET", "FamilyDate", request -> {
			store.userOf(request);
			List<Object> found = new ArrayList<Object>();
			for (Map<String, Object> date : dates.values())
				if (Store.number(date, "FID") == id(request, "fid"))
					found.add(date);
			return found;
		});
		server.route("POST", "FamilyDate", request -> {
			store.userOf(request);
			Map<String, Object> date = request.json(Map.class);
			int id = store.newId();
			date.put("ID", id);
			dates.put(id, date);
			return id;
		});
		server.route("PUT", "FamilyDate", request -> {
			store.userOf(request);
			Map<String, Object> date = request.json(Map.class);
			if (dates.replace(Store.number(date, "ID"), date) == null)
				throw new ApiError(-1, "no such anniversary");
			return null;
		});
		server.route("DELETE", "FamilyDate", request -> {
			store.userOf(request);
			dates.remove(id(request, "id"));
			return null;
		});
	}

	/** The waiting and answered requests and invitations for the user: requests to the families he created, invitations to him. */
	public List<Map<String, Object>> messagesFor(int userId) {
		List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> message : messages) {
			int receiver = Store.number(message, "RID");
			if (Store.number(message, "Type") == 102 ? receiver == userId
					: Store.number(store.families.get(receiver), "CreatorID") == userId)
				found.add(message);
		}
		return found;
	}

	private static int id(Request request, String key) throws ApiError {
		try {
			return Integer.parseInt(request.query.get(key));
		} catch (NumberFormatException e) {
			throw new ApiError(-1, "bad " + key);
		}
	}

	private static List<Integer> ids(Request request) throws ApiError {
		List<Integer> ids = new ArrayList<Integer>();
		try {
			for (String id : request.query.get("ids").split(","))
				ids.add(Integer.parseInt(id.trim()));
		} catch (RuntimeException e) {
			throw new ApiError(-1, "bad ids");
		}
		return ids;
	}

	private List<Object> families(List<Integer> ids) {
		List<Object> found = new ArrayList<Object>();
		for (int id : ids)
			if (store.families.containsKey(id))
				found.add(store.families.get(id));
		return found;
	}

	/** The family's members (MemberState 3), each with its UserInfo. */
	private List<Object> members(int familyId) {
		List<Object> found = new ArrayList<Object>();
		Map<Integer, Map<String, Object>> family = store.members.get(familyId);
		for (Map<String, Object> member : family == null ? new ArrayList<Map<String, Object>>() : family.values())
			if (Store.number(member, "MemberState") == 3) {
				Map<String, Object> withUser = new LinkedHashMap<String, Object>(member);
				withUser.put("UserInfo", store.userInfo(Store.number(member, "UserId"), familyId));
				found.add(withUser);
			}
		return found;
	}

	private Map<String, Object> member(int familyId, int userId, int state, Object relation) {
		Map<String, Object> user = store.users.get(userId);
		Map<String, Object> member = new LinkedHashMap<String, Object>();
		member.put("FamilyID", familyId);
		member.put("UserId", userId);
		member.put("MemberName", user.get("NickName") != null ? user.get("NickName") : user.get("Name"));
		member.put("MemberState", state);
		member.put("UserExp", 0);
		member.put("Relation", relation);
		return member;
	}

	/** The user's entry in the family if it has the state, else null. */
	private Map<String, Object> entry(int familyId, int userId, int state) {
		Map<Integer, Map<String, Object>> family = store.members.get(familyId);
		Map<String, Object> member = family == null ? null : family.get(userId);
		return member != null && Store.number(member, "MemberState") == state ? member : null;
	}

	private Map<String, Object> liveFamily(int id) throws ApiError {
		Map<String, Object> family = store.families.get(id);
		if (family == null || Store.number(family, "Status") != 0)
			throw new ApiError(-12, "no such family");
		return family;
	}

	/** A family the session's user created. */
	private Map<String, Object> createdFamily(Request request, int id) throws ApiError {
		int user = store.userOf(request);
		Map<String, Object> family = liveFamily(id);
		if (Store.number(family, "CreatorID") != user)
			throw new ApiError(-7, "not the creator");
		return family;
	}

	/** -6 if the user is a member already, or has an own family and the family is one (Type 0). */
	private void checkFree(int userId, Map<String, Object> family) throws ApiError {
		if (entry(Store.number(family, "ID"), userId, 3) != null
				|| Store.number(family, "Type") == 0 && store.ownFamily(userId) != 0)
			throw new ApiError(-6, "already in a family");
	}

	/** A member changes a member's MemberName or Relation. */
	private Object changeMember(Request request, String key) throws ApiError {
		Map<String, Object> form = request.json(Map.class);
		int familyId = Store.number(form, "FamilyID");
		if (entry(familyId, store.userOf(request), 3) == null)
			throw new ApiError(-7, "not a member");
		Map<String, Object> member = entry(familyId, Store.number(form, "UserId"), 3);
		if (member == null)
			throw new ApiError(-1, "no such member");
		member.put(key, form.get(key));
		return null;
	}

	private void addMessage(int type, int sender, int receiver, Map<String, Object> family, int userId, Object remark) {
		Map<String, Object> val = new LinkedHashMap<String, Object>();
		val.put("FamilyID", family.get("ID"));
		val.put("FamilyName", family.get("Name"));
		val.put("UserID", userId);
		Map<String, Object> user = store.users.get(sender);
		val.put("NickName", user.get("NickName") != null ? user.get("NickName") : user.get("Name"));
		val.put("Remark", remark);
		Map<String, Object> message = new LinkedHashMap<String, Object>();
		message.put("ID", store.newId());
		message.put("Type", type);
		message.put("SUID", sender);
		message.put("RID", receiver);
		message.put("Op", 0);
		message.put("TimeStamp", System.currentTimeMillis());
		message.put("Val", val);
		messages.add(message);
	}
}
