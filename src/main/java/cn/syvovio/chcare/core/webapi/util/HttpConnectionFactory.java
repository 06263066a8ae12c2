package cn.syvovio.chcare.core.webapi.util;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public abstract class HttpConnectionFactory {

	static {
		// This setting applies to every HttpURLConnection in the process, once this class loads.
		HttpURLConnection.setFollowRedirects(true);
	}

	/**
	 * Opens an HTTP connection to the given URL.
	 * 
	 * @param url
	 *            the URL of the resource.
	 * @return an {@link HttpURLConnection} instance.
	 * @throws IOException
	 *             if an I/O error occurs while opening the connection.
	 */
	public abstract HttpURLConnection openConnection(URL url) throws IOException;

	public static class DefaultHttpConnectionFactory extends HttpConnectionFactory {
		private String userAgent;

		public DefaultHttpConnectionFactory(Context context) {
			disableKeepAliveOnOldDevices();
			userAgent = getUserAgent(context);
		}

		public static void disableKeepAliveOnOldDevices() {
			// Turn off HTTP keep-alive below API level 8
			if (Build.VERSION.SDK_INT < 8) {
				System.setProperty("http.keepAlive", "false");
			}
		}

		@Override
		public HttpURLConnection openConnection(URL url) throws IOException {
			final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
				// Below KitKat, request bodies are streamed in 32 * 1024 = 32768 byte chunks
				// rather than buffered whole.
				connection.setChunkedStreamingMode(32 * 1024); // 32k
			}
			connection.addRequestProperty("User-Agent", userAgent);
			return connection;
		}
	}

	/**
	 * The system's default user agent: a non-empty value.
	 */
	private static String getSystemUserAgent() {
		String userAgent = System.getProperty("http.agent");
		return userAgent != null ? userAgent : ("Java" + System.getProperty("java.version"));
	}

	/**
	 * Builds a user agent from the app version and the device's build information.
	 * 
	 * @param context
	 *            the application context.
	 * @return the custom user agent for our device.
	 */
	private static String buildDefaultUserAgent(Context context) {
		final StringBuilder result = new StringBuilder(64);
		result.append("com.example.familyapp").append('/');
		result.append("2.2.18").append('.').append(8422);
		result.append(" (Linux; U; Android ");

		final String version = Build.VERSION.RELEASE;
		// An empty release string is replaced by "1.0".
		result.append(version.length() > 0 ? version : "1.0");

		// add the model for the release build
		if ("REL".equals(Build.VERSION.CODENAME)) {
			final String model = Build.MODEL;
			// Non-Latin-1 model names are percent-encoded, leaving / . space ( ; ) , literal.
			if (!isLatin1(model)) {
				result.append("; ");
				result.append(Uri.encode(model, "/. (;),"));
			} else {
				if (model.length() > 0) {
					result.append("; ");
					result.append(model);
				}
			}
		}

		final String id = Build.ID;
		if (id.length() > 0) {
			result.append(" Build/");
			result.append(id);
		}

		result.append("; Dalvik/").append(System.getProperty("java.vm.version")).append(")");

		return result.toString();
	}
	
	private static boolean isLatin1(String text) {
		try {
			// The ISO-8859-1 round trip matches only when every char fits; unmappable chars come
			// back changed.
			final String s = new String(text.getBytes("ISO-8859-1"), "ISO-8859-1");
			return s.equals(text);
		} catch (final Exception e) {
			return false;
		}
	}

	protected static String getUserAgent(Context context){
		try {
			String systemUA = getSystemUserAgent();
			if (!isLatin1(systemUA)) {
				systemUA = Uri.encode(systemUA, "/. (;),");
			}

			// Rearrange "product (details)" into "(details; product)" after the app's own token
			final int index = systemUA.indexOf(" (");
			if (index >= 0 && systemUA.endsWith(")")) {
				// "Dalvik/2.1.0 (Linux; U; Android 9)" becomes "com.example.familyapp/2.2.18.8422
				// (Linux; U; Android 9; Dalvik/2.1.0)".
				String suffix = systemUA.substring(index, systemUA.length() - 1) + "; " + systemUA.substring(0, index) + ")";
				return "com.example.familyapp/2.2.18.8422" + suffix;
			}
		} catch (final Exception e) {
		}
		// Reached when the system agent lacks " (", does not end with ")", or any step throws.
		return buildDefaultUserAgent(context);
	}

	private static HttpConnectionFactory instance;

	/**
	 * Only the first call's context is used; later calls do nothing.
	 */
	public static void init(Context context) {
		if (instance == null) {
			synchronized (HttpConnectionFactory.class) {
				if (instance == null) {
					instance = new DefaultHttpConnectionFactory(context);
				}
			}
		}
	}

	public static HttpConnectionFactory getInstance() {
		if (instance == null) {
			// Throws until init has been called.
			throw new IllegalStateException("Must Init first!!!");
		}
		return instance;
	}
}
