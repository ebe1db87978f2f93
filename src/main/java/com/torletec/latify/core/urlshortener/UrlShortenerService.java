/*
 * Shortens a URL by POSTing a JSON body holding longUrl to the Google URL shortener API, using the
 * API key from the stored OAuth2 access. It parses the reply into UrlShortenerResult and returns
 * its id field. The request factory built on each call adds the application-name header and a
 * Jackson JSON parser, and parseAs depends on that parser.
 */
package com.torletec.latify.core.urlshortener;

import android.content.Context;

import com.torletec.latify.core.oauth2.OAuth2Access;
import com.torletec.latify.core.util.Utils;
import com.google.api.client.googleapis.GoogleHeaders;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.apache.ApacheHttpTransport;
import com.google.api.client.http.json.JsonHttpContent;
import com.google.api.client.http.json.JsonHttpParser;
import com.google.api.client.json.jackson.JacksonFactory;
import com.google.api.client.util.GenericData;

public class UrlShortenerService {
	
	/**
	 * One Apache transport is created per service instance and reused by every shortenUrl call on
	 * it.
	 */
	private HttpTransport httpTransport = new ApacheHttpTransport();
	
	public UrlShortenerService() {}

	/**
	 * Any failure while fetching the key, sending the request or parsing the reply is thrown to
	 * the caller. The result is null if the reply has no id field.
	 */
	public String shortenUrl(Context context, String longUrl) throws Exception {

		OAuth2Access auth2Access = Utils
				.getOAuth2Access(context);

		final String API = "https://www.googleapis.com/urlshortener/v1/url?key="
				+ auth2Access.getApiKey();

		GenericData data = new GenericData();
		data.put("longUrl", longUrl);

		// JacksonFactory is used to serialize the JSON request body
		final JsonHttpContent content = new JsonHttpContent(
				new JacksonFactory(), data);

		final GenericUrl genericurl = new GenericUrl(Utils.toServiceUrl(API));

		// Instantiate a request factory
		final HttpRequestFactory requestFactory = createRequestFactory(httpTransport);

		// Build the request
		final HttpRequest request = requestFactory
				.buildPostRequest(genericurl, content);

		// Execute and parse result into a class designed for JSON
		HttpResponse response = request.execute();
		
		// parseAs can read the JSON body only because createRequestFactory registered a
		// JsonHttpParser on this request.
		UrlShortenerResult urlShortenerResult = response.parseAs(UrlShortenerResult.class);
		
		return urlShortenerResult.shortUrl;

	}
	
	/**
	 * The initializer runs as each request is built, so the headers and parser are in place before
	 * execute is called.
	 */
	private HttpRequestFactory createRequestFactory(
			final HttpTransport transport) {
		return transport.createRequestFactory(new HttpRequestInitializer() {
			public void initialize(HttpRequest request) {

				final GoogleHeaders headers = new GoogleHeaders();
				headers.setApplicationName("Latify");
				request.setHeaders(headers);

				 JsonHttpParser parser = new JsonHttpParser(new
				 JacksonFactory());
				 request.addParser(parser);

			}
		});
	}
}
