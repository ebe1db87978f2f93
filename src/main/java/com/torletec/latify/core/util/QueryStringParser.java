/*
 * Scans the query anew on each call; nothing is parsed ahead or cached, and duplicate names return
 * the first match.
 */
package com.torletec.latify.core.util;

import java.net.URLDecoder;

/**
 * Reads parameter values from a query string such as "a=1&b=2".
 */
public class QueryStringParser {

	private String query;

	public QueryStringParser(String query) {
		this.query = query;
	}

	/**
	 * Returns the decoded value of the first parameter with this name, or null if it is absent.
	 */
	public String getQueryParamValue(String name) {
		// A null query throws here. For "a=1&b&c=x%20y", b gives "" and c gives "x y".
		for (String pair : query.split("&")) {
			int idx = pair.indexOf('=');
			String key = idx < 0 ? pair : pair.substring(0, idx);
			if (key.equals(name)) {
				try {
					return idx < 0 ? "" : URLDecoder.decode(pair.substring(idx + 1), "UTF-8");
				} catch (Exception e) {
					// A value that cannot be decoded, such as "%zz", is returned raw.
					return pair.substring(idx + 1);
				}
			}
		}
		return null;
	}
}
