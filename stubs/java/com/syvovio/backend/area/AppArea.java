package com.syvovio.backend.area;

import com.syvovio.backend.BackendServer;

import java.util.List;
import java.util.Map;

/**
 * Backend stand-in, app area: the latest app version (MinVer, DevVer, UserVer, DownLoadURL,
 * Pics) as last published, none until published; and files: uploads (File, multipart field "file",
 * answering the new file's ID) kept in the server's Store and served at File?pid=.
 */
public class AppArea implements BackendServer.Area {
	private volatile Map<String, Object> latestVersion;

	@Override
	public void register(BackendServer server) {
		server.route("GET", "AppVersion/Latest", request -> latestVersion);
		server.route("GET", "AppVersion", request -> latestVersion);
		server.route("POST", "File", request -> {
			List<byte[]> files = request.form().get("file");
			if (files == null)
				throw new BackendServer.ApiError(-1, "no file");
			return String.valueOf(server.store.putFile(files.get(0)));
		});
		server.route("GET", "File", request -> {
			byte[] file = server.store.files.get(Integer.valueOf(request.query.get("pid")));
			if (file == null)
				throw new BackendServer.ApiError(-12, "no such file");
			return file;
		});
	}

	/** Publishes a new app version (the operator's side of the server). */
	public void publish(Map<String, Object> version) {
		latestVersion = version;
	}
}
