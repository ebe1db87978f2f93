/*
 * Declares an empty class with no fields or behavior.
 */
package com.torletec.latify.core.google.docs.model;

public class DocumentAuthor {
}
