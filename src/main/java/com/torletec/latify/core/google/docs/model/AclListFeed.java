/*
 * Holds a feed's ACL entries and searches them: getAclEntryForUser returns the first entry whose
 * scope value equals the given name, or null if none does. getAclEntryForRole returns a new list
 * of every entry with an equal role, empty when none match.
 */
package com.torletec.latify.core.google.docs.model;

import com.torletec.latify.core.util.Utils;
import com.google.api.client.util.Key;

import java.util.ArrayList;
import java.util.List;

public class AclListFeed extends Feed {

	@Key("entry")
    public List<AclListEntry> acls = new ArrayList<AclListEntry>();
	
	public AclListEntry getAclEntryForUser(final String userName) {
		AclListEntry rtn = null;
		
		for (AclListEntry acl: acls) {
			if (acl.aclScope.value.equals(userName)) {
				rtn = acl;
				break;
			}
		}
		
		return rtn;
	}
	
	public List<AclListEntry> getAclEntryForRole(final AclRole role) {
		Utils.logDebugMsg(this, "Getting ACL entries for role " + role);
		List<AclListEntry> rtn = new ArrayList<AclListEntry>();
		for (AclListEntry acl: acls) {
			if (acl.aclRole.equals(role)) {
				Utils.logDebugMsg(this, "Found " + acl);
				rtn.add(acl);
			}
		}
		
		return rtn;
	}
}
