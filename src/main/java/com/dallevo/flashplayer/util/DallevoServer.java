package com.dallevo.flashplayer.util;

/**
 * Where the board (dallevo.net) lives: the base URL of its server, without a trailing slash.
 * The system property {@code dallevo.server} points the app at another server.
 */
public class DallevoServer {
	public static final String DEFAULT_SERVER_URL = "http://127.0.0.1:8080";

	public static String getServerURL() {
		String url = System.getProperty("dallevo.server", DEFAULT_SERVER_URL);
		return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
	}
}
