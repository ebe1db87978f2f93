// Stand-in for the outside HTTP services the app calls: Google's OAuth2 token endpoint, the URL
// shortener, static map images and Twitter (OAuth 1 and the REST calls twitter4j makes). One small
// server on loopback; start() points the app (services.base.url) and twitter4j at it.
package com.torletec.latify.stubs;

import com.google.api.client.json.jackson.JacksonFactory;
import com.google.api.client.util.GenericData;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ServicesServer implements HttpHandler {

	/** A plain 8x8 grey-green PNG. */
	private static final byte[] MAP_PNG = Base64.getDecoder().decode(
			"iVBORw0KGgoAAAANSUhEUgAAAAgAAAAICAIAAABLbSncAAAAE0lEQVR4XmM4cf0AVsSAKTSYJQBNPZfBovAH/gAAAABJRU5ErkJggg==");

	private static final Pattern OAUTH_TOKEN = Pattern.compile("oauth_token=\"([^\"]+)\"");

	private static String baseUrl;
	private static int counter;
	private static final List<String> STATUSES = Collections.synchronizedList(new ArrayList<String>());
	private static final Map<String, String> SHORT_URLS = Collections.synchronizedMap(new LinkedHashMap<String, String>());

	/**
	 * Starts the server once, on the port of the system property services.port (a free one when
	 * unset), and sets services.base.url and twitter4j's URL properties to it.
	 * @return the base url, e.g. http://127.0.0.1:8765
	 */
	public static synchronized String start() throws IOException {
		if (baseUrl == null) {
			HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("services.port", 0)), 0);
			server.createContext("/", new ServicesServer());
			FusionTablesStandIn.register(server);
			server.start();
			baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
		}
		System.setProperty("services.base.url", baseUrl);
		System.setProperty("twitter4j.restBaseURL", baseUrl + "/1/");
		System.setProperty("twitter4j.oauth.requestTokenURL", baseUrl + "/oauth/request_token");
		System.setProperty("twitter4j.oauth.authorizationURL", baseUrl + "/oauth/authorize");
		System.setProperty("twitter4j.oauth.accessTokenURL", baseUrl + "/oauth/access_token");
		return baseUrl;
	}

	/** The text of every status posted to Twitter, oldest first. */
	public static List<String> statuses() {
		return STATUSES;
	}

	/** Every long url shortened, with its short url. */
	public static Map<String, String> shortUrls() {
		return SHORT_URLS;
	}

	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String body = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
		Map<String, String> form = parseForm(body);
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		Matcher token = OAUTH_TOKEN.matcher(authorization == null ? "" : authorization);
		int n = next();
		if (path.equals("/o/oauth2/token")) {
			// Google sign-in: any code or refresh token gets a fresh token.
			Map<String, Object> json = new HashMap<String, Object>();
			json.put("access_token", "access-" + n);
			json.put("expires_in", 3600);
			json.put("refresh_token", "refresh-" + n);
			send(exchange, 200, "application/json", new JacksonFactory().toString(json));
		} else if (path.equals("/urlshortener/v1/url")) {
			GenericData data = new JacksonFactory().fromString(body, GenericData.class);
			String longUrl = (String) data.get("longUrl");
			synchronized (SHORT_URLS) {
				if (!SHORT_URLS.containsKey(longUrl)) {
					// The short url is only recorded; a request to it gets 404 here, while the
					// real shortener redirects to the long url.
					SHORT_URLS.put(longUrl, baseUrl + "/s/" + n);
				}
			}
			Map<String, Object> json = new HashMap<String, Object>();
			json.put("id", SHORT_URLS.get(longUrl));
			json.put("longUrl", longUrl);
			send(exchange, 200, "application/json", new JacksonFactory().toString(json));
		} else if (path.equals("/maps/api/staticmap")) {
			// Served as a plain byte stream: Android's URL.getContent() gives a stream for any type, the
			// desktop JDK's only when no image handler claims the type.
			send(exchange, 200, "application/octet-stream", MAP_PNG);
		} else if (path.equals("/oauth/request_token")) {
			send(exchange, 200, "application/x-www-form-urlencoded",
					"oauth_token=request-" + n + "&oauth_token_secret=request-secret-" + n + "&oauth_callback_confirmed=true");
		} else if (path.equals("/oauth/authorize")) {
			// The user allows access at once.
			redirect(exchange, "http://localhost/?oauth_token=" + exchange.getRequestURI().getQuery().replaceAll(".*oauth_token=([^&]*).*", "$1")
					+ "&oauth_verifier=verifier-" + n);
		} else if (path.equals("/oauth/access_token")) {
			// The request token and verifier are not checked, and every exchange gives a new
			// access token for the same account.
			send(exchange, 200, "application/x-www-form-urlencoded",
					"oauth_token=access-" + n + "&oauth_token_secret=access-secret-" + n + "&user_id=1&screen_name=latify");
		} else if (path.startsWith("/1/") && !token.find()) {
			// Twitter REST calls need an access token.
			send(exchange, 401, "application/json", "{\"error\":\"Could not authenticate you.\",\"request\":\"" + path + "\"}");
		} else if (path.equals("/1/account/settings.json")) {
			send(exchange, 200, "application/json",
					"{\"sleep_time\":{\"enabled\":false,\"start_time\":null,\"end_time\":null},\"trend_location\":null,\"geo_enabled\":true}");
		} else if (path.equals("/1/statuses/update.json")) {
			// Every text is recorded and echoed, including duplicates that Twitter would refuse.
			STATUSES.add(form.get("status"));
			SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
			format.setTimeZone(TimeZone.getTimeZone("GMT"));
			String createdAt = format.format(new Date());
			Map<String, Object> user = new HashMap<String, Object>();
			user.put("id", 1);
			user.put("screen_name", "latify");
			Map<String, Object> json = new HashMap<String, Object>();
			json.put("id", n);
			json.put("text", form.get("status"));
			json.put("created_at", createdAt);
			json.put("user", user);
			send(exchange, 200, "application/json", new JacksonFactory().toString(json));
		} else {
			send(exchange, 404, "text/plain", "Not found");
		}
	}

	private static synchronized int next() {
		return ++counter;
	}

	/** The parameters of a url-encoded form body. */
	private static Map<String, String> parseForm(String body) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return form;
	}

	private static void redirect(HttpExchange exchange, String location) throws IOException {
		exchange.getResponseHeaders().set("Location", location);
		send(exchange, 302, "text/plain", location);
	}

	private static void send(HttpExchange exchange, int code, String contentType, String body) throws IOException {
		send(exchange, code, contentType, body.getBytes("UTF-8"));
	}

	private static void send(HttpExchange exchange, int code, String contentType, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(code, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
