/*
 * JSON response model for the shortener: the response's id field lands in shortUrl, and longUrl is
 * read under its own name.
 */
package com.torletec.latify.core.urlshortener;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

public class UrlShortenerResult extends GenericJson {
	@Key("id")
	public String shortUrl;

	@Key("longUrl")
	public String longUrl;
}
