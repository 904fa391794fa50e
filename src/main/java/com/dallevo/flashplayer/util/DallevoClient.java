package com.dallevo.flashplayer.util;

import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class DallevoClient {
	private static final DallevoClient instance = new DallevoClient();

	private HttpClient httpClient = null;

	private DallevoClient() {
	}

	public static DallevoClient getInstance() {
		return instance;
	}

	/**
	 * The params only take effect on the first call; later requests share the existing client and
	 * its settings.
	 */
	public DallevoRequest createRequest() {
		HttpParams params = new BasicHttpParams();
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, "utf-8");
		HttpConnectionParams.setConnectionTimeout(params, 10000);
		HttpConnectionParams.setSoTimeout(params, 10000);
		if (httpClient == null) {
			// Screens send requests from several threads at once: the pooling manager lets them
			// share the client (the default one allows one request at a time and throws).
			httpClient = new DefaultHttpClient(new PoolingClientConnectionManager(), params);
		}
		return new DallevoRequest(httpClient);
	}

	/**
	 * Throws if called before any request or twice; afterwards the next createRequest builds a new
	 * client.
	 */
	public void shutdown() {
		if (httpClient == null)
			throw new NullPointerException();
		httpClient.getConnectionManager().shutdown();
		httpClient = null;
	}
}
