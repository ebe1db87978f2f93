/*
 * Holds one ACL entry from the feed: its role and scope, both read from gAcl elements.
 */
package com.torletec.latify.core.google.docs.model;

import com.google.api.client.util.Key;

public class AclListEntry extends Entry {

	@Key("gAcl:role")
    public AclRole aclRole;

    @Key("gAcl:scope")
    public AclScope aclScope;
    
    public String toString() {
    	return "role = " + aclRole + " , scope = " + aclScope;
    }
}
