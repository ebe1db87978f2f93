/*
 * Holds a link's rel and href. find returns the href of the first link whose rel equals the given
 * one, else null, including for a null list.
 */
package com.torletec.latify.core.google.docs.model;

import com.google.api.client.util.Key;

import java.util.List;

public class Link {
	
	@Key("@rel")
	public String rel;
	
	@Key("@href")
	public String href;

	static public String find(List<Link> links, String rel) {
	    if (links != null) {
	      for (Link link : links) {
	        if (rel.equals(link.rel)) {
	          return link.href;
	        }
	      }
	    }
	    return null;
	}
	
	public String toString() {
		return rel + " = " + href;
	}
	
}
