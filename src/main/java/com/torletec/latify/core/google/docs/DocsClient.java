/*
 * Wraps an HttpRequestFactory for the Docs List feeds. Every public call goes through execute,
 * which adds the version header and an Atom parser built on DICTIONARY, so responses map onto the
 * model classes by their @Key names. Reads parse the body into a type or return it as text; writes
 * discard it. Failures reach the caller as IOException.
 */
package com.torletec.latify.core.google.docs;

import com.torletec.latify.core.google.docs.model.DocumentListFeed;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.xml.atom.AtomContent;
import com.google.api.client.http.xml.atom.AtomParser;
import com.google.api.client.xml.XmlNamespaceDictionary;

import java.io.IOException;

/**
 * Reads and writes the Docs List API v3 feeds as Atom XML. Every request carries GData-Version 3.0.
 */
public class DocsClient {

	// Namespace aliases as the model's @Key names use them; "" is Atom itself.
	static final XmlNamespaceDictionary DICTIONARY = new XmlNamespaceDictionary()
			.set("", "http://www.w3.org/2005/Atom")
			.set("app", "http://www.w3.org/2007/app")
			.set("batch", "http://schemas.google.com/gdata/batch")
			.set("docs", "http://schemas.google.com/docs/2007")
			.set("gAcl", "http://schemas.google.com/acl/2007")
			.set("gd", "http://schemas.google.com/g/2005")
			.set("openSearch", "http://a9.com/-/spec/opensearch/1.1/")
			.set("xml", "http://www.w3.org/XML/1998/namespace");

	private final HttpRequestFactory requestFactory;

	public DocsClient(HttpRequestFactory requestFactory) {
		this.requestFactory = requestFactory;
	}

	private HttpResponse execute(HttpRequest request) throws IOException {
		// Set on each request rather than in the factory, so every verb carries it.
		request.getHeaders().set("GData-Version", "3.0");
		// Without a registered Atom parser, parseAs could not map the Atom XML onto the model
		// classes.
		request.addParser(new AtomParser(DICTIONARY));
		return request.execute();
	}

	public <T> T executeGet(GenericUrl url, Class<T> parseAsType) throws IOException {
		// parseAs reads the whole response into parseAsType through its @Key fields.
		return execute(requestFactory.buildGetRequest(url)).parseAs(parseAsType);
	}

	public String executeGetAsString(GenericUrl url) throws IOException {
		return execute(requestFactory.buildGetRequest(url)).parseAsString();
	}

	public DocumentListFeed executeGetDocumentListFeed(DocsUrl url) throws IOException {
		return executeGet(url, DocumentListFeed.class);
	}

	public void executePost(GenericUrl url, boolean isFeed, Object content) throws IOException {
		// ignore() releases the response without reading it; the entry a POST returns is not used
		// here.
		execute(requestFactory.buildPostRequest(url, toAtomContent(isFeed, content))).ignore();
	}

	/**
	 * Replaces the resource whatever its current version (If-Match: *).
	 */
	public void executePut(GenericUrl url, boolean isFeed, Object content) throws IOException {
		HttpRequest request = requestFactory.buildPutRequest(url, toAtomContent(isFeed, content));
		// With *, the put does not fail on a changed etag, so an edit made meanwhile on the server
		// is overwritten.
		request.getHeaders().setIfMatch("*");
		execute(request).ignore();
	}

	/**
	 * Deletes only that version of the resource; a null etag deletes whatever its version.
	 */
	public void executeDelete(GenericUrl url, String etag) throws IOException {
		HttpRequest request = requestFactory.buildDeleteRequest(url);
		// An etag that no longer matches makes the server refuse the delete (HTTP 412), which
		// reaches the caller as an IOException.
		request.getHeaders().setIfMatch(etag != null ? etag : "*");
		execute(request).ignore();
	}

	private AtomContent toAtomContent(boolean isFeed, Object content) {
		// A feed body wraps its entries in a feed element, an entry body is one entry element; the
		// caller's isFeed chooses.
		return isFeed ? AtomContent.forFeed(DICTIONARY, content) : AtomContent.forEntry(DICTIONARY, content);
	}
}
