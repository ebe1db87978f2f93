/*
 * Wraps a twitter4j client built from the access token and secret that TwitterCredentialStore
 * keeps in the given preferences. Each public call rebuilds the client from storage, so a token
 * written or cleared elsewhere is picked up on the next call, and logout removes the stored pair.
 */
package com.torletec.latify.core.oauth.connector;

import android.content.SharedPreferences;

import com.torletec.latify.core.oauth.twitter.TwitterCredentialStore;

import twitter4j.GeoLocation;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.http.AccessToken;

public class TwitterConnector {

    private SharedPreferences prefs;

    public TwitterConnector(SharedPreferences prefs) {
	this.prefs = prefs;
    }

    /**
     * Probes the stored token with a live account-settings request; any TwitterException, a
     * rejected token included, makes the result false and is only printed.
     */
    public boolean isAuthenticated() {
	boolean success = false;
	try {
	    Twitter twitter = getAuthenticatedTwitter();
	    twitter.getAccountSettings();
	    success = true;
	} catch (TwitterException e) {
	    success = false;
	    e.printStackTrace();
	}
	return success;
    }

    /**
     * Posts msg with the coordinates attached as its location; any failure propagates to the
     * caller as an exception.
     */
    public void sendTweet(String msg, double latitude, double longitude) throws Exception {
	Twitter twitter = getAuthenticatedTwitter();
	twitter.updateStatus(msg, new GeoLocation(latitude, longitude));
    }

    public void logout() {
	TwitterCredentialStore store = new TwitterCredentialStore(prefs);
	store.clearCredentials();
    }

    private Twitter getAuthenticatedTwitter() {
	TwitterCredentialStore store = new TwitterCredentialStore(prefs);
	String[] tokenAndSecret = store.read();
	// Index 0 is the token and index 1 the secret, the order in which TwitterCredentialStore.write
	// stores them.
	AccessToken accessToken = new AccessToken(tokenAndSecret[0], tokenAndSecret[1]);
	// with the stored access token the Twitter object can be created
	TwitterFactory factory = new TwitterFactory();
	Twitter twitter = factory.getInstance();
	twitter.setOAuthConsumer("YOUR_TWITTER_CONSUMER_KEY", "YOUR_TWITTER_CONSUMER_SECRET");
	twitter.setOAuthAccessToken(accessToken);
	return twitter;
    }



}
