/*
 * Callback through which a finished request reports an integer status to its caller.
 */
package com.torletec.latify.core.util;

public interface UrlUtilsCallback {
	
	public void requestProcessed(int status);

}
