/*
 * Holds one HTTP exchange on a shared client. The caller sets the URL and the method, adds form
 * parameters, calls execute, and then reads the response as a string or a stream. execute stores
 * the response in a field that getResult and getResultInputStream read, so they must be called
 * after it. Errors inside execute are logged and leave the stored response unchanged, which is
 * null on a fresh request.
 */
package com.dallevo.flashplayer.util;

import com.fennenia.log.L;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class DallevoRequest {
	private HttpClient httpClient;
	private List<NameValuePair> params;
	private String url;
	private String method;
	private String result;
	private HttpResponse response;
	private HttpPost postRequest;
	private HttpGet getRequest;

	public DallevoRequest(HttpClient client) {
		this.httpClient = client;
		// Form parameters collect here and are sent only by the non-GET branch, and only when no
		// entity is passed.
		params = new ArrayList<NameValuePair>(2);
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUrl() {
		return this.url;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public String getMethod() {
		return this.method;
	}

	public void addParam(String name, String value) {
		params.add(new BasicNameValuePair(name, value));
	}

	/**
	 * On an I/O error null is returned, not a body; a null response throws NullPointerException.
	 */
	public String getResult() {
		try {
			HttpEntity entity = getResponse().getEntity();
			if (entity != null) {
				// Decoding consumes the entity's stream, and the decoded text is kept in result.
				result = EntityUtils.toString(entity, "UTF-8");
			}
		} catch (IOException e) {
			result = null;
		}
		return result;
	}

	public InputStream getResultInputStream() throws IllegalStateException, IOException, NullPointerException {
		return getResponse().getEntity().getContent();
	}

	public void execute(HttpEntity input) {
		try {
			L.v(getUrl());
			// The method name is matched ignoring case, so "get" and "GET" both take this branch.
			// A name that matches no branch sends nothing.
			if (method.compareToIgnoreCase("GET") == 0) {
				getRequest = new HttpGet(getUrl());
				setResponse(httpClient.execute(getRequest));
			} else if (method.compareToIgnoreCase("POST") == 0 || method.compareToIgnoreCase("PUT") == 0
					|| method.compareToIgnoreCase("DELETE") == 0) {
				postRequest = new HttpPost(getUrl());
				// With no entity given, params are URL-encoded as a form body; for example, a=1
				// and b=x y become a=1&b=x+y.
				if (input == null) {
					for (NameValuePair pair : params) {
						L.v(pair.getName() + "=" + pair.getValue());
					}

					postRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
				} else {
					postRequest.setEntity(input);
				}
				setResponse(httpClient.execute(postRequest));
			}
		} catch (ClientProtocolException e) {
			// Failures are logged and their message is stored in result, while the response field
			// keeps its earlier value.
			result = e.getMessage();
			L.e("Url=" + getUrl() + " result=" + result, e);
		} catch (IOException e) {
			result = e.getMessage();
			L.e("Url=" + getUrl() + " result=" + result, e);
		} catch (Exception e) {
			result = e.getMessage();
			L.e("Url=" + getUrl() + " result=" + result, e);
		}
	}

	/**
	 * Uses the collected params as the body for the non-GET methods.
	 */
	public void execute() {
		execute(null);
	}

	private void setResponse(HttpResponse response) {
		this.response = response;
	}

	public HttpResponse getResponse() {
		return this.response;
	}

	public HttpClient getHttpClient() {
		return this.httpClient;
	}
}
