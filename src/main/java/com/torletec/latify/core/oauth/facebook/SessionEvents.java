/*
 * A static listener list shared by the whole process. Each event walks a copy of the list, so a
 * listener may remove itself or add another while being notified.
 */
package com.torletec.latify.core.oauth.facebook;

import java.util.LinkedList;

/**
 * Tells the registered listeners how a Facebook sign-in ended. Listeners stay registered until
 * they are removed.
 */
public class SessionEvents {

	private static LinkedList<AuthListener> authListeners = new LinkedList<AuthListener>();

	public static void addAuthListener(AuthListener listener) {
		authListeners.add(listener);
	}

	public static void removeAuthListener(AuthListener listener) {
		// Removes only the first equal registration; a listener added twice is notified twice.
		authListeners.remove(listener);
	}

	public static void onLoginSuccess() {
		for (AuthListener listener : new LinkedList<AuthListener>(authListeners)) {
			listener.onAuthSucceed();
		}
	}

	public static void onLoginError(String error) {
		for (AuthListener listener : new LinkedList<AuthListener>(authListeners)) {
			listener.onAuthFail(error);
		}
	}

	public static interface AuthListener {

		public void onAuthSucceed();

		public void onAuthFail(String error);
	}
}
