package com.syvovio.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the app's own web API server (which can't be had): a JDK HTTP server on
 * 127.0.0.1 at a free port, keeping in memory what the app sends. The API lives under /api/.
 * Each area of the API is a class in com.syvovio.backend.area implementing {@link Area}; every
 * such class found there is created at start and registers its paths with {@link #route}. An
 * answer is the envelope the app parses: {"State":0,"Data":...}, or the State of an
 * {@link ApiError}; a route that returns bytes (an image, a file) answers them as they are. A path
 * nobody registered answers HTTP 404. The areas share one {@link Store}. The forum's pages call the API
 * from file:///android_asset, so every answer allows any origin (CORS) and a preflight is answered.
 */
public class BackendServer {
	public static final Gson GSON = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();

	/** One area of the API: registers its paths. */
	public interface Area {
		void register(BackendServer server);
	}

	/** Answers one path: returns the envelope's Data. */
	public interface Route {
		Object answer(Request request) throws Exception;
	}

	/** Refuses a request with the envelope's State (a negative number). */
	public static class ApiError extends Exception {
		final int state;

		public ApiError(int state, String desc) {
			super(desc);
			this.state = state;
		}
	}

	/** An answer with a State of its own, 0 or above (e.g. "done already"), and its Data. */
	public static class Stated {
		final int state;
		final Object data;

		public Stated(int state, Object data) {
			this.state = state;
			this.data = data;
		}
	}

	public static class Request {
		public final String method;
		public final String path;
		public final Map<String, String> query = new HashMap<String, String>();
		public final byte[] body;
		public final Headers headers;

		Request(String method, String path, String rawQuery, byte[] body, Headers headers) throws IOException {
			this.method = method;
			this.path = path;
			this.body = body;
			this.headers = headers;
			if (rawQuery != null) {
				for (String pair : rawQuery.split("&")) {
					int eq = pair.indexOf('=');
					query.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
							eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
		}

		public <T> T json(Class<T> type) {
			return GSON.fromJson(new String(body, StandardCharsets.UTF_8), type);
		}

		/** The parts of a multipart/form-data body by field name, each field's contents in order. */
		public Map<String, List<byte[]>> form() {
			String type = headers.getFirst("Content-Type");
			String mark = "--" + type.substring(type.indexOf("boundary=") + 9);
			String text = new String(body, StandardCharsets.ISO_8859_1);
			Map<String, List<byte[]>> form = new LinkedHashMap<String, List<byte[]>>();
			for (int start = text.indexOf(mark); ; ) {
				int next = text.indexOf(mark, start + mark.length());
				if (next < 0)
					return form;
				String part = text.substring(start + mark.length() + 2, next - 2);
				int head = part.indexOf("\r\n\r\n");
				String name = part.substring(part.indexOf("name=\"") + 6);
				name = name.substring(0, name.indexOf('"'));
				form.computeIfAbsent(name, n -> new ArrayList<byte[]>())
						.add(part.substring(head + 4).getBytes(StandardCharsets.ISO_8859_1));
				start = next;
			}
		}
	}

	/** The state the areas share: users, sessions, families and members, files. */
	public final Store store = new Store();

	private final HttpServer http;
	private final Map<String, Route> routes = new ConcurrentHashMap<String, Route>();
	private final Map<Class<?>, Area> areas = new LinkedHashMap<Class<?>, Area>();

	private BackendServer() throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/api/", this::handle);
	}

	public static BackendServer start() throws Exception {
		BackendServer server = new BackendServer();
		String pkg = Area.class.getPackage().getName() + ".area";
		Enumeration<URL> dirs = BackendServer.class.getClassLoader().getResources(pkg.replace('.', '/'));
		while (dirs.hasMoreElements()) {
			File[] files = new File(dirs.nextElement().toURI()).listFiles();
			for (File file : files == null ? new File[0] : files) {
				String name = file.getName();
				if (name.endsWith(".class") && !name.contains("$")) {
					Class<?> type = Class.forName(pkg + "." + name.substring(0, name.length() - 6));
					if (Area.class.isAssignableFrom(type) && !server.areas.containsKey(type)) {
						Area area = (Area) type.getDeclaredConstructor().newInstance();
						server.areas.put(type, area);
						area.register(server);
					}
				}
			}
		}
		server.http.start();
		return server;
	}

	/** The API base URL, ending in "/". */
	public String getBaseUrl() {
		return "http://127.0.0.1:" + http.getAddress().getPort() + "/api/";
	}

	/** Registers the answer for a method and a path relative to the base URL, e.g. "AppVersion/Latest". */
	public void route(String method, String path, Route route) {
		routes.put(method + " " + path, route);
	}

	/** What a route answers to a GET or DELETE like the given request, with this query: one area reading what another keeps. Null without the route. */
	public Object answer(String method, String path, String rawQuery, Request like) throws Exception {
		Route route = routes.get(method + " " + path);
		return route == null ? null : route.answer(new Request(method, path, rawQuery, new byte[0], like.headers));
	}

	/** The running instance of an area, e.g. for a test to look at what the app sent. */
	public <A extends Area> A area(Class<A> type) {
		return type.cast(areas.get(type));
	}

	public void stop() {
		http.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			exchange.getResponseHeaders().set("Access-Control-Allow-Origin", "*");
			if (exchange.getRequestMethod().equals("OPTIONS")) {
				exchange.getResponseHeaders().set("Access-Control-Allow-Headers", "Token, Content-Type");
				exchange.getResponseHeaders().set("Access-Control-Allow-Methods", "GET, POST, PUT, DELETE");
				send(exchange, 200, "");
				return;
			}
			String path = exchange.getRequestURI().getPath().substring("/api/".length());
			Route route = routes.get(exchange.getRequestMethod() + " " + path);
			if (route == null) {
				send(exchange, 404, "no such path: " + path);
				return;
			}
			Map<String, Object> envelope = new LinkedHashMap<String, Object>();
			try {
				InputStream in = exchange.getRequestBody();
				Object data = route.answer(new Request(exchange.getRequestMethod(), path,
						exchange.getRequestURI().getRawQuery(), in.readAllBytes(), exchange.getRequestHeaders()));
				if (data instanceof byte[]) {
					send(exchange, 200, "application/octet-stream", (byte[]) data);
					return;
				}
				boolean stated = data instanceof Stated;
				envelope.put("State", stated ? ((Stated) data).state : 0);
				envelope.put("Data", stated ? ((Stated) data).data : data);
			} catch (ApiError e) {
				envelope.put("State", e.state);
				envelope.put("Desc", e.getMessage());
			}
			send(exchange, 200, GSON.toJson(envelope));
		} catch (Exception e) {
			send(exchange, 500, String.valueOf(e));
		}
	}

	private static void send(HttpExchange exchange, int code, String text) throws IOException {
		send(exchange, code, "application/json; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, int code, String type, byte[] bytes) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
