/*
 * Checked exception the location service throws for a failed operation, carrying a message and
 * cause.
 */
package com.torletec.latify.core.latitude.service;

public class GoogleLatitudeLocationServiceException extends Exception {

  private static final long serialVersionUID = 7205196400789863636L;

    public GoogleLatitudeLocationServiceException(String message, Throwable cause) {
        super(message, cause);
    }    
}
