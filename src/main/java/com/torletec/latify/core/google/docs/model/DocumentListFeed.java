/*
 * Holds the document entries parsed from the feed's entry elements; the list starts empty.
 */
package com.torletec.latify.core.google.docs.model;

import com.google.api.client.util.Key;

import java.util.ArrayList;
import java.util.List;

public class DocumentListFeed extends Feed {

	@Key("entry")
    public List<DocumentListEntry> docs = new ArrayList<DocumentListEntry>();
}
