package com.syvovio.backend.area;

import com.syvovio.backend.BackendServer;

import java.util.ArrayList;

/**
 * Backend stand-in, photo wall area: a family's selected pictures (SelectedPics?fid=), for its
 * members only, as kept under the family's "SelectedPics"; none until chosen.
 */
public class PhotoWallArea implements BackendServer.Area {

	@Override
	public void register(BackendServer server) {
		server.route("GET", "SelectedPics", request -> {
			int userId = server.store.userOf(request);
			int familyId = Integer.parseInt(request.query.get("fid"));
			if (!server.store.familiesOf(userId).contains(familyId))
				throw new BackendServer.ApiError(-7, "not a member");
			Object pics = server.store.families.get(familyId).get("SelectedPics");
			return pics != null ? pics : new ArrayList<Object>();
		});
	}
}
