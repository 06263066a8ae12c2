package com.syvovio.backend.area;

import com.syvovio.backend.BackendServer;
import com.syvovio.backend.BackendServer.ApiError;
import com.syvovio.backend.BackendServer.Request;
import com.syvovio.backend.Store;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Backend stand-in, photo wall area, for a family's members: the family album (photos?fid=; a
 * POST to photo?fid= uploads a picture, multipart "file" with its "Desc", and answers the new
 * PhotoView with ID, UID, FID, Time, Desc; photo?pid= serves the picture to anyone, as File?pid=
 * does; DELETE photo?pid= by its uploader or the family's creator, else State -7) and the home
 * tab's selected pictures (SelectedPics?fid=; a POST replaces them with the list sent, each given
 * an ID, the FID and the Time, and answers it), kept under the family's "SelectedPics"; none until
 * chosen.
 */
public class PhotoWallArea implements BackendServer.Area {
	/** Album photos: ID (the picture's file ID) -> PhotoView. */
	public final Map<Integer, Map<String, Object>> photos = new LinkedHashMap<Integer, Map<String, Object>>();

	@Override
	public void register(BackendServer server) {
		Store store = server.store;
		server.route("GET", "SelectedPics", request -> {
			Object pics = store.families.get(family(store, request)).get("SelectedPics");
			return pics != null ? pics : new ArrayList<Object>();
		});
		server.route("POST", "SelectedPics", request -> {
			int familyId = family(store, request);
			List<Map<String, Object>> pics = request.json(List.class);
			for (Map<String, Object> pic : pics) {
				pic.put("ID", store.newId());
				pic.put("FID", familyId);
				pic.put("Time", new Date());
			}
			store.families.get(familyId).put("SelectedPics", pics);
			return pics;
		});
		server.route("GET", "photos", request -> {
			int familyId = family(store, request);
			List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> photo : photos.values())
				if (Store.number(photo, "FID") == familyId)
					found.add(photo);
			return found;
		});
		server.route("POST", "photo", request -> {
			int familyId = family(store, request);
			Map<String, List<byte[]>> form = request.form();
			if (form.get("file") == null)
				throw new ApiError(-1, "no file");
			Map<String, Object> photo = new LinkedHashMap<String, Object>();
			int id = store.putFile(form.get("file").get(0));
			photo.put("ID", id);
			photo.put("UID", store.userOf(request));
			photo.put("FID", familyId);
			photo.put("Time", new Date());
			photo.put("Desc", form.containsKey("Desc") ? new String(form.get("Desc").get(0), StandardCharsets.UTF_8) : "");
			photos.put(id, photo);
			return photo;
		});
		server.route("GET", "photo", request -> {
			// 图片地址不带登录令牌（同 File?pid=）
			if (!photos.containsKey(Integer.valueOf(request.query.get("pid"))))
				throw new ApiError(-12, "no such photo");
			return store.files.get(Integer.valueOf(request.query.get("pid")));
		});
		server.route("DELETE", "photo", request -> {
			Map<String, Object> photo = photos.get(Integer.valueOf(request.query.get("pid")));
			if (photo == null)
				throw new ApiError(-12, "no such photo");
			int user = store.userOf(request);
			if (Store.number(photo, "UID") != user
					&& Store.number(store.families.get(Store.number(photo, "FID")), "CreatorID") != user)
				throw new ApiError(-7, "no right");
			photos.remove(Store.number(photo, "ID"));
			return null;
		});
	}

	/** The family in fid, if the requesting user is one of its members. */
	private static int family(Store store, Request request) throws ApiError {
		int userId = store.userOf(request);
		int familyId = Integer.parseInt(request.query.get("fid"));
		if (!store.familiesOf(userId).contains(familyId))
			throw new ApiError(-7, "not a member");
		return familyId;
	}

}
