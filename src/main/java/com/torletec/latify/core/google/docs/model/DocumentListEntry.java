/*
 * A feed entry that adds the resource id. getTableId removes every "table:" occurrence, so
 * "table:abc" yields "abc".
 */
package com.torletec.latify.core.google.docs.model;

import com.google.api.client.util.Key;

public class DocumentListEntry extends Entry {

	private static final long serialVersionUID = 375346987483596435L;

	@Key("gd:resourceId")
	public String resourceId;
	
	public String getTableId() {
		return resourceId.replaceAll("table:", "");
	}
	
	public String toString() {
		return resourceId + " - " + title;
	}
}
