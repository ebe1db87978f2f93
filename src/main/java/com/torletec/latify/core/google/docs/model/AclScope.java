/*
 * Holds a scope type and value read from attributes; the one-argument constructor builds a scope
 * of type user for an email.
 */
package com.torletec.latify.core.google.docs.model;

import com.google.api.client.util.Key;

public class AclScope {

	@Key("@type")
    public String type;
    
    @Key("@value")
    public String value;

    public AclScope() {
    }
    
    public AclScope(String email) {
    	this("user", email);
    }
    
    public AclScope(String type, String value) {
		this.type = type;
		this.value = value;
	}

    public String toString() {
    	return type + " = " + value;
    }
}
