/*
 * Declares an empty connector class that holds no state and defines no behaviour.
 */
package com.torletec.latify.core.oauth.connector;

public class BuzzConnector {
}
