/*
 * Builds the fixed feed urls, each passed through Utils.toServiceUrl, which can swap the scheme
 * and host. "%3A" is the encoded colon, so docId "abc" yields a path ending "full/table%3Aabc".
 */
package com.torletec.latify.core.google.docs;

import com.torletec.latify.core.util.Utils;
import com.google.api.client.http.GenericUrl;

/**
 * Urls of the Docs List API v3 feeds. Document ids are fusion table ids without their "table:"
 * prefix.
 */
public class DocsUrl extends GenericUrl {

	private static final String ROOT_URL = "https://docs.google.com/feeds/";

	public DocsUrl(String encodedUrl) {
		super(Utils.toServiceUrl(encodedUrl));
	}

	public static DocsUrl forDefaultMetaData() {
		return new DocsUrl(ROOT_URL + "metadata/default");
	}

	public static DocsUrl forDefaultPrivateFull(String docId) {
		return new DocsUrl(ROOT_URL + "default/private/full/table%3A" + docId);
	}

	public static DocsUrl forDefaultPrivateFullFusionTables() {
		return new DocsUrl(ROOT_URL + "default/private/full/-/table");
	}

	public static DocsUrl forAclListForDoc(String docId) {
		// The same entry url with "/acl" appended.
		return new DocsUrl(ROOT_URL + "default/private/full/table%3A" + docId + "/acl");
	}
}
