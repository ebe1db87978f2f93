/*
 * Public class with no fields or methods.
 */
package com.torletec.latify.core.util;

public class UrlUtils {

}
