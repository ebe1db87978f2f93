/*
 * Holds a name and email pair, filled by parsing or by the two-argument constructor.
 */
package com.torletec.latify.core.google.docs.model;

import com.google.api.client.util.Key;

public class ModifiedBy {

	@Key
	public String name;
	
	@Key
	public String email;
	
	public ModifiedBy() {
	}
	
	public ModifiedBy(String name, String email) {
		this.name = name;
		this.email = email;
	}

}
