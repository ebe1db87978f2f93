/*
 * Wraps a role string read from the value attribute. The three constants give known roles, and
 * equality compares only that string.
 */
package com.torletec.latify.core.google.docs.model;

import com.google.api.client.util.Key;

public class AclRole {

	public static final AclRole WRITER = new AclRole("writer");
	public static final AclRole READER = new AclRole("reader");
	public static final AclRole OWNER = new AclRole("owner");
	
	@Key("@value")
	public String value;

	public AclRole() {
	}
	
	public AclRole(String value) {
		this.value = value;
	}
	
	public boolean equals(Object obj) {
		return value.equals(((AclRole)obj).value);
	}
	
	public String toString() {
		return value;
	}
}
