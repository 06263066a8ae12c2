package com.syvovio.backend.area;

import com.syvovio.backend.BackendServer;
import com.syvovio.backend.BackendServer.ApiError;
import com.syvovio.backend.BackendServer.Request;
import com.syvovio.backend.BackendServer.Stated;
import com.syvovio.backend.Store;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Backend stand-in, diary area: family diaries (PersonalDiary, FamilyDiary, Diary), their
 * comments (DiaryComment) and likes (Support with Type 1). Diaries and comments are JSON objects
 * under the app's field names (DiaryInfo, DiaryComment) as the app sent them, with the server's
 * own fields: ID, UID (the sender), Time, Pics (the uploaded photos' file IDs, "|"-joined, served
 * at File?pid=), CommentCnt and SupportUsers (the IDs of the users who like it); a comment gets
 * UName and ReplyUName (member names in the diary's family; ReplyID is the user replied to).
 * <p>
 * A diary with Priv 1 is seen by the members of its family (FID), one with Priv 0 by its author
 * only. Lists take the app's range: IDs above startIndex and below endIndex (each when above 0);
 * count above 0 gives the newest that many, below 0 the oldest -count, none all of them; State 1
 * says the range holds more than the page; an empty page has no Data.
 * <p>
 * States: -1 bad parameters, -7 no right (not a member, not the author), -12 no such diary.
 */
public class DiaryArea implements BackendServer.Area {
	/** Diaries: ID -> DiaryInfo. */
	public final Map<Integer, Map<String, Object>> diaries = new LinkedHashMap<Integer, Map<String, Object>>();
	/** Comments: ID -> DiaryComment. */
	public final Map<Integer, Map<String, Object>> comments = new LinkedHashMap<Integer, Map<String, Object>>();
	private Store store;

	@Override
	public void register(BackendServer server) {
		store = server.store;
		server.route("POST", "PersonalDiary", request -> {
			int user = store.userOf(request);
			Map<String, List<byte[]>> form = request.form();
			Map<String, Object> diary = BackendServer.GSON.fromJson(
					new String(form.get("Data").get(0), StandardCharsets.UTF_8), Map.class);
			String text = (String) diary.get("Text");
			if (text == null || text.trim().isEmpty())
				throw new ApiError(-1, "empty diary");
			int family = Store.number(diary, "FID");
			if (family != 0 && !store.familiesOf(user).contains(family))
				throw new ApiError(-7, "not a member");
			List<String> pics = new ArrayList<String>();
			for (byte[] photo : form.getOrDefault("file", Collections.<byte[]>emptyList()))
				pics.add(String.valueOf(store.putFile(photo)));
			int id = store.newId();
			diary.put("ID", id);
			diary.put("UID", user);
			diary.put("Time", new Date());
			diary.put("Pics", String.join("|", pics));
			diary.put("CommentCnt", 0);
			diary.put("SupportUsers", new ArrayList<Integer>());
			diaries.put(id, diary);
			return diary;
		});
		server.route("GET", "FamilyDiary", request -> {
			int user = store.userOf(request);
			int family = query(request, "fid");
			if (!store.familiesOf(user).contains(family))
				throw new ApiError(-7, "not a member");
			List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> diary : diaries.values())
				if (Store.number(diary, "UID") == user || Store.number(diary, "FID") == family && Store.number(diary, "Priv") == 1)
					found.add(diary);
			return page(found, request);
		});
		server.route("GET", "PersonalDiary", request -> {
			int user = store.userOf(request);
			int author = request.query.containsKey("uid") ? query(request, "uid") : user;
			int family = request.query.containsKey("fid") ? query(request, "fid") : 0;
			if (author != user && !store.familiesOf(user).contains(family))
				throw new ApiError(-7, "not a member");
			List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> diary : diaries.values())
				if (Store.number(diary, "UID") == author && (author == user
						|| Store.number(diary, "FID") == family && Store.number(diary, "Priv") == 1))
					found.add(diary);
			return page(found, request);
		});
		server.route("DELETE", "PersonalDiary", request -> {
			Map<String, Object> diary = seen(request, query(request, "id"));
			if (Store.number(diary, "UID") != store.userOf(request))
				throw new ApiError(-7, "not the author");
			diaries.remove(Store.number(diary, "ID"));
			comments.values().removeIf(comment -> Store.number(comment, "DiaryID") == Store.number(diary, "ID"));
			return null;
		});
		server.route("GET", "Diary", request -> seen(request, query(request, "id")));
		server.route("POST", "DiaryComment", request -> {
			int user = store.userOf(request);
			Map<String, Object> comment = request.json(Map.class);
			Map<String, Object> diary = seen(request, Store.number(comment, "DiaryID"));
			String text = (String) comment.get("Text");
			if (text == null || text.trim().isEmpty())
				throw new ApiError(-1, "empty comment");
			int id = store.newId();
			int family = Store.number(diary, "FID");
			comment.put("ID", id);
			comment.put("UID", user);
			comment.put("Time", new Date());
			comment.put("UName", name(family, user));
			comment.put("ReplyUName", comment.get("ReplyID") == null ? null : name(family, Store.number(comment, "ReplyID")));
			comments.put(id, comment);
			diary.put("CommentCnt", Store.number(diary, "CommentCnt") + 1);
			server.area(OfflineMessageArea.class).diary(222, user, comment, diary);
			return id;
		});
		server.route("GET", "DiaryComment", request -> {
			int diaryId = Store.number(seen(request, query(request, "id")), "ID");
			List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> comment : comments.values())
				if (Store.number(comment, "DiaryID") == diaryId)
					found.add(comment);
			return found;
		});
		server.route("POST", "Support", request -> {
			int user = store.userOf(request);
			Map<String, Object> support = request.json(Map.class);
			if (Store.number(support, "Type") != 1)
				throw new ApiError(-1, "not a diary");
			List<Integer> likers = (List<Integer>) seen(request, Store.number(support, "Tid")).get("SupportUsers");
			likers.remove(Integer.valueOf(user));
			if (Store.number(support, "Op") == 1)
				likers.add(user);
			if (Store.number(support, "Op") == 1)
				server.area(OfflineMessageArea.class).diary(223, user, null, diaries.get(Store.number(support, "Tid")));
			return null;
		});
	}

	private static int query(Request request, String name) throws ApiError {
		try {
			return Integer.parseInt(request.query.get(name));
		} catch (NumberFormatException e) {
			throw new ApiError(-1, "bad " + name);
		}
	}

	/** The diary if the requesting user may see it. */
	private Map<String, Object> seen(Request request, int id) throws ApiError {
		int user = store.userOf(request);
		Map<String, Object> diary = diaries.get(id);
		if (diary == null)
			throw new ApiError(-12, "no such diary");
		if (Store.number(diary, "UID") != user && (Store.number(diary, "Priv") != 1
				|| !store.familiesOf(user).contains(Store.number(diary, "FID"))))
			throw new ApiError(-7, "not seen");
		return diary;
	}

	/** The user's name in the family: the member name, else the nickname, else the account name. */
	private String name(int family, int user) {
		Map<Integer, Map<String, Object>> members = store.members.get(family);
		Map<String, Object> member = members == null ? null : members.get(user);
		if (member != null && member.get("MemberName") != null)
			return (String) member.get("MemberName");
		Map<String, Object> account = store.users.get(user);
		return (String) (account.get("NickName") != null ? account.get("NickName") : account.get("Name"));
	}

	/** The diaries in the request's range, as described above. */
	private static Stated page(List<Map<String, Object>> found, Request request) throws ApiError {
		int above = request.query.containsKey("startIndex") ? query(request, "startIndex") : 0;
		int below = request.query.containsKey("endIndex") ? query(request, "endIndex") : 0;
		int count = request.query.containsKey("count") ? query(request, "count") : 0;
		List<Map<String, Object>> range = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> diary : found) {
			int id = Store.number(diary, "ID");
			if ((above <= 0 || id > above) && (below <= 0 || id < below))
				range.add(diary);
		}
		range.sort((a, b) -> count < 0 ? Store.number(a, "ID") - Store.number(b, "ID") : Store.number(b, "ID") - Store.number(a, "ID"));
		int size = count == 0 ? range.size() : Math.min(Math.abs(count), range.size());
		return new Stated(size < range.size() ? 1 : 0, size == 0 ? null : new ArrayList<Map<String, Object>>(range.subList(0, size)));
	}
}
