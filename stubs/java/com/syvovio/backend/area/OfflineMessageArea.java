package com.syvovio.backend.area;

import com.syvovio.backend.BackendServer;
import com.syvovio.backend.Store;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Backend stand-in, offline messages (GET OfflineMessage?uid&since&count&skip[&types=a,b]): the
 * messages for the session's user, newest first, those with a TimeStamp after since (-1 all), of
 * the types asked (all when none). They are the family area's requests and invitations
 * ({@link FamilyArea#messagesFor}) and those other areas record through {@link #add}: the diary
 * area's comments and likes ({@link #diary}); a forum's replies and likes (2080-2089, the forum
 * being elsewhere) are added the same way. Each answer carries its RouterType,
 * the service the type belongs to: 1xx FAMILY_MEMBER_SERVICE_ROUTER, 2xx FAMILY_DIARY_SERVICE_ROUTER,
 * 6xx FAMILY_PHOTOWALL_SERVICE_ROUTER, 2080-2089 CIRCLE_SERVICE_ROUTER.
 */
public class OfflineMessageArea implements BackendServer.Area {
	/** The messages recorded through add, each with its receiver under "To". */
	public final List<Map<String, Object>> messages = new ArrayList<Map<String, Object>>();
	private Store store;

	@Override
	public void register(BackendServer server) {
		store = server.store;
		server.route("GET", "OfflineMessage", request -> {
			int user = server.store.userOf(request);
			if (user != Integer.parseInt(request.query.get("uid")))
				throw new BackendServer.ApiError(-7, "not your messages");
			String types = request.query.get("types");
			long since = Long.parseLong(request.query.get("since"));
			List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
			List<Map<String, Object>> all = new ArrayList<Map<String, Object>>(server.area(FamilyArea.class).messagesFor(user));
			synchronized (messages) {
				for (Map<String, Object> message : messages)
					if (Store.number(message, "To") == user)
						all.add(message);
			}
			for (Map<String, Object> message : all) {
				int type = Store.number(message, "Type");
				if (((Number) message.get("TimeStamp")).longValue() > since
						&& (types == null || Arrays.asList(types.split(",")).contains(String.valueOf(type)))) {
					Map<String, Object> answer = new LinkedHashMap<String, Object>(message);
					answer.remove("To");
					answer.put("RouterType", type >= 2080 ? "CIRCLE_SERVICE_ROUTER" : type >= 600 ? "FAMILY_PHOTOWALL_SERVICE_ROUTER"
							: type >= 200 ? "FAMILY_DIARY_SERVICE_ROUTER" : "FAMILY_MEMBER_SERVICE_ROUTER");
					found.add(answer);
				}
			}
			found.sort((a, b) -> Long.compare(((Number) b.get("TimeStamp")).longValue(), ((Number) a.get("TimeStamp")).longValue()));
			int skip = Math.min(found.size(), Integer.parseInt(request.query.get("skip")));
			return found.subList(skip, Math.min(found.size(), skip + Integer.parseInt(request.query.get("count"))));
		});
	}

	/**
	 * A diary's comment (222) or like (223, no comment), for the diary's author and for the user a
	 * comment replies to (ReplyID), the sender left out. Val is the comment with the sender's UName,
	 * the DiaryID, the diary's Pics and Text (as Content), and FamilyId: the user the message is
	 * for (the app offers a quick reply on a comment when that is its reader).
	 */
	public void diary(int type, int sender, Map<String, Object> comment, Map<String, Object> diary) {
		List<Integer> receivers = new ArrayList<Integer>();
		receivers.add(Store.number(diary, "UID"));
		if (comment != null && comment.get("ReplyID") != null && !receivers.contains(Store.number(comment, "ReplyID")))
			receivers.add(Store.number(comment, "ReplyID"));
		Map<String, Object> user = store.users.get(sender);
		for (int receiver : receivers)
			if (receiver != sender) {
				Map<String, Object> val = new LinkedHashMap<String, Object>();
				if (comment != null)
					val.putAll(comment);
				val.putIfAbsent("UName", user.get("NickName") != null ? user.get("NickName") : user.get("Name"));
				val.put("DiaryID", diary.get("ID"));
				val.put("Pics", diary.get("Pics"));
				val.put("Content", diary.get("Text"));
				val.put("FamilyId", receiver);
				add(receiver, type, sender, Store.number(diary, "ID"), val);
			}
	}

	/**
	 * Records a message for the receiver (a user ID): its Type, the sender (SUID), RID and the
	 * content (Val) under the app's field names; it gets an ID and the TimeStamp of now.
	 */
	public Map<String, Object> add(int receiver, int type, int sender, int rid, Map<String, Object> val) {
		Map<String, Object> message = new LinkedHashMap<String, Object>();
		message.put("ID", store.newId());
		message.put("Type", type);
		message.put("SUID", sender);
		message.put("RID", rid);
		message.put("Op", 0);
		message.put("TimeStamp", System.currentTimeMillis());
		message.put("Val", val);
		message.put("To", receiver);
		synchronized (messages) {
			messages.add(message);
		}
		return message;
	}
}
