package com.syvovio.backend.area;

import com.syvovio.backend.BackendServer;

import java.util.Map;

/**
 * Backend stand-in, app area: the latest app version (MinVer, DevVer, UserVer, DownLoadURL,
 * Pics) as last published; none until published.
 */
public class AppArea implements BackendServer.Area {
	private volatile Map<String, Object> latestVersion;

	@Override
	public void register(BackendServer server) {
		server.route("GET", "AppVersion/Latest", request -> latestVersion);
		server.route("GET", "AppVersion", request -> latestVersion);
	}

	/** Publishes a new app version (the operator's side of the server). */
	public void publish(Map<String, Object> version) {
		latestVersion = version;
	}
}
