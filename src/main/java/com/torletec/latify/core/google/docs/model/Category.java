/*
 * Atom category; its scheme and term come from XML attributes.
 */
package com.torletec.latify.core.google.docs.model;

import com.google.api.client.util.Key;

public class Category {

	@Key("@scheme")
	public String scheme;

	@Key("@term")
	public String term;
}
