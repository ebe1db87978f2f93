/*
 * Holds the value attribute of the writersCanInvite element as a string.
 */
package com.torletec.latify.core.google.docs.model;

import com.google.api.client.util.Key;

public class WritersCanInvite {

	@Key("@value")
	public String value;
}
