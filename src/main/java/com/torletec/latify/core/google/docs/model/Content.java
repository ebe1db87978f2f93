/*
 * Atom content element; type and src are read from attributes.
 */
package com.torletec.latify.core.google.docs.model;

import com.google.api.client.util.Key;

public class Content {

	@Key("@type")
	public String type;

	@Key("@src")
	public String src;
}
