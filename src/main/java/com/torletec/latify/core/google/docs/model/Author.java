/*
 * Atom author element; getAuthorAndEmail gives "name (email)", with "null" in place of a missing
 * field.
 */
package com.torletec.latify.core.google.docs.model;

import com.google.api.client.util.Key;

public class Author {

	@Key
	public String name;

	@Key
	public String email;

	public String getAuthorAndEmail() {
		return name + " (" + email + ")";
	}
}
