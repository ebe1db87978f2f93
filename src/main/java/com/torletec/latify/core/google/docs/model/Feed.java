package com.torletec.latify.core.google.docs.model;

/**
 * Base of the Atom feeds. Subclasses map the "entry" elements; nothing else of a feed is read.
 */
public class Feed {
}
