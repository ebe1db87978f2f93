/*
 * Runs the three-legged OAuth 1.0 sign-in with Twitter inside a WebView and then posts a geotagged
 * tweet. Each onResume starts ProcessRequestToken, which fetches a temporary token in the
 * background and loads the authorization page. Every finished page load starts ProcessToken, which
 * acts only on the localhost callback: it exchanges the returned token and verifier for an access
 * token and saves it through TwitterCredentialStore. Its onPostExecute then starts a task that
 * sends the tweet described by the launching intent's extras and opens GpsView. All steps share
 * the prefs loaded in onCreate and the current webview.
 */
package com.torletec.latify.core.oauth.twitter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.torletec.latify.core.GpsView;
import com.torletec.latify.core.R;
import com.torletec.latify.core.oauth.connector.TwitterConnector;
import com.torletec.latify.core.util.QueryStringParser;
import com.torletec.latify.core.util.Utils;
import com.google.api.client.auth.oauth.OAuthAuthorizeTemporaryTokenUrl;
import com.google.api.client.auth.oauth.OAuthCredentialsResponse;
import com.google.api.client.auth.oauth.OAuthGetAccessToken;
import com.google.api.client.auth.oauth.OAuthGetTemporaryToken;
import com.google.api.client.auth.oauth.OAuthHmacSigner;
import com.google.api.client.http.apache.ApacheHttpTransport;

import java.io.IOException;

public class OAuthAccessTokenActivity extends Activity {

	final String TAG = "Latify_Security : ";

	private SharedPreferences prefs;
	private WebView webview;
	/**
	 * Written by ProcessRequestToken in the background and read in its onPostExecute, which
	 * AsyncTask runs only after doInBackground has finished.
	 */
	private String authorizationUrl;

 
	 @Override
     public void onCreate(Bundle savedInstanceState) {
         super.onCreate(savedInstanceState);
         
         Log.i(TAG, "Starting task to retrieve request token.");
     	// The same default preferences are handed to every TwitterCredentialStore and
     	// TwitterConnector, so the token that ProcessToken writes is the one the tweet task reads.
     	prefs = PreferenceManager.getDefaultSharedPreferences(this);
 	}
	 

     protected void onResume() {
         super.onResume();         
         
 		// onResume runs on every return to the activity, so each time a new WebView replaces the
 		// content view and a new request-token fetch restarts the whole flow.
 		webview = new WebView(this);
 		webview.getSettings().setJavaScriptEnabled(true);        
         webview.setVisibility(View.VISIBLE);
         setContentView(webview);
         Log.i(TAG, "Retrieving request token from Google servers");
         // The task starts before the client below is set, but its onPostExecute, which calls
         // loadUrl, is delivered on the main thread only after this method returns, so every page
         // load goes through that client.
         new ProcessRequestToken().execute();
         
 		try {
 			
 			
 			webview.setWebViewClient(new WebViewClient() {
 			    public void onPageStarted(WebView view, String url, Bitmap favicon){
 			    	Utils.logDebugMsg(this, TAG+ "onPageStarted : "+url);
 			    	// hide the callback page, show every other page
 			    	if(url.startsWith("http://localhost")){
 			    		Utils.logDebugMsg(this, TAG+ "setting webview invisible");
 			    		webview.setVisibility(View.INVISIBLE);
 			    	}else{
 			    		Utils.logDebugMsg(this, TAG+ "setting webview visible");
 			    		webview.setVisibility(View.VISIBLE);
 			    	}
 			    }
 			    
 			   public void onPageFinished(WebView view, String url) {
 				   Utils.logDebugMsg(this, TAG+ "onPageFinished : "+url);
 				 // Fires for Twitter's own pages too; ProcessToken ignores any URL that does not
 				 // start with the localhost callback.
 				 new ProcessToken(url).execute();


 			   }

 			});

 			
 		} catch (Exception ex) {
 			ex.printStackTrace();
 		}

     } 
     
     /**
      * Reads tweet_msg, tweet_latitude and tweet_longitude from the launching intent, so that
      * intent must carry extras; a missing coordinate reads as 0.0 from the Bundle.
      */
     public void executeAfterAccessTokenRetrieval(Context context){
 		String msg = getIntent().getExtras().getString("tweet_msg");
 		double latitude = getIntent().getExtras().getDouble("tweet_latitude");
 		double longitude = getIntent().getExtras().getDouble("tweet_longitude");

 		new executeAfterAccessTokenRetrievalTask(msg, latitude, longitude).execute();
 	}
     
     final Handler mTwitterHandler = new Handler();

     final Runnable mUpdateTwitterNotification = new Runnable() {
     public void run() {
         Toast.makeText(getBaseContext(), R.string.location_share_twitter_success, Toast.LENGTH_LONG).show();
     }
     };
     
     
 	 /**
 	  * Sends the tweet off the main thread; the success flag is set in doInBackground and turned
 	  * into a toast in onPostExecute.
 	  */
 	 private class executeAfterAccessTokenRetrievalTask extends AsyncTask<Uri, Void, Void>{

 		private String msg;
 		private double latitude;
 		private double longitude;

 		public executeAfterAccessTokenRetrievalTask(String msg, double latitude, double longitude) {
 			super();
 			this.msg = msg;
 			this.latitude = latitude;
 			this.longitude = longitude;
 		}

 		private boolean success = false;
 		@Override
 		protected Void doInBackground(Uri... params) {
 			try {
 		    	// Runs only after ProcessToken has committed the new token, because this task is
 		    	// started from ProcessToken's onPostExecute.
 		    	new TwitterConnector(prefs).sendTweet(msg, latitude, longitude);
 				success = true;
 			} catch (Exception e) {
 				success = false;
 				e.printStackTrace();
 			}
 			return null;
 		}

 		@Override
 		protected void onPreExecute() {
 		}


 		@Override
 		protected void onPostExecute(Void result) {
 	        Utils.logDebugMsg(this, TAG + "onPostExecute with success = " + success);
 		    if (success) {
 		    	Toast.makeText(getBaseContext(), R.string.location_share_twitter_success, Toast.LENGTH_LONG).show();

 		    }else {
 		    	Toast.makeText(getBaseContext(), R.string.location_share_twitter_failure, Toast.LENGTH_LONG).show();
 		    } 			return;
 		}

 	 }
 	 
     /**
      * First OAuth step: obtains a temporary token signed with the consumer secret and builds the
      * URL where the user authorizes it.
      */
     private class ProcessRequestToken extends AsyncTask<Uri, Void, Void> {
   	  
    	  
    	 boolean startAuthInBrowser = false;
    	 
         @Override
         protected Void doInBackground(Uri... params) {

         	try{
         		OAuthHmacSigner signer = new OAuthHmacSigner();
         		// set the secret key
         		signer.clientSharedSecret = "YOUR_TWITTER_CONSUMER_SECRET";

         		// prepare the request to get a temporary credential
         		OAuthGetTemporaryToken temporaryToken = new OAuthGetTemporaryToken(Utils.toServiceUrl("https://api.twitter.com/oauth/request_token"));   		
         		temporaryToken.transport = new ApacheHttpTransport();
         		temporaryToken.signer = signer;
         		// Application consumer key
         		temporaryToken.consumerKey = "YOUR_TWITTER_CONSUMER_KEY";
           		// This callback is the prefix that both onPageStarted and ProcessToken test for,
           		// so all three must change together.
           		temporaryToken.callback = "http://localhost";
         		// fetch the temporary credential
         		OAuthCredentialsResponse tempCredentials =temporaryToken.execute();

         		// assign the token secret
         		signer.tokenSharedSecret = tempCredentials.tokenSecret;
           		// prepare the URL where the user authorizes the temporary token
         		OAuthAuthorizeTemporaryTokenUrl authorizeUrl = new OAuthAuthorizeTemporaryTokenUrl(Utils.toServiceUrl("https://api.twitter.com/oauth/authorize"));
         		// set the temporary token
         		authorizeUrl.temporaryToken = tempCredentials.token;
         		// assign the authorized URL
         		authorizationUrl = authorizeUrl.build();
         		startAuthInBrowser = true;
         	}catch(Exception ex){
         		   Utils.addErrorMsg(this, "Error during Oauth 1.0 step 1", ex);
         		   // With the flag false, onPostExecute loads nothing and the new WebView stays
         		   // empty.
         		   startAuthInBrowser = false;
         	}
         	
         	
             return null;
         }

         @Override
         protected void onPostExecute(Void result) {
            Utils.logDebugMsg(this, TAG + "onPostExecute with startAuthInBrowser = " + startAuthInBrowser);
         	if(startAuthInBrowser){
         		webview.loadUrl(authorizationUrl);
         		
         	}
        }
     }
     
     /**
      * Second OAuth step, started for each finished page and holding the URL of that page.
      */
     private class ProcessToken extends AsyncTask<Uri, Void, Void> {

    	 boolean startActivity = false;
    	 String url = null;
    	 
    	  public ProcessToken(String url) {
			super();
			this.url = url;
		}

		@Override
         protected Void doInBackground(Uri... params) {
			 Utils.logDebugMsg(this, TAG + "doInBackground with "+ params + " and url = "+url);
            if(url.startsWith("http://localhost")){            	
            	try{
                    // A callback carrying oauth_token is exchanged for an access token; an error=
                    // callback, or any other callback, leaves startActivity false so nothing
                    // follows.
                    if(url.indexOf("oauth_token=")!=-1){

      	        	        	String oauthToken = extractParamFromUrl(url, "oauth_token");
   	        	        	String oauthVerifier = extractParamFromUrl(url, "oauth_verifier");
      	        	        	
   	        	        	OAuthHmacSigner signer = new OAuthHmacSigner();
      	        	        	
      	        	        	signer.clientSharedSecret = "YOUR_TWITTER_CONSUMER_SECRET";

   	        	        	OAuthGetAccessToken accessToken = new OAuthGetAccessToken(Utils.toServiceUrl("https://api.twitter.com/oauth/access_token"));
      	        	        	accessToken.transport = new ApacheHttpTransport();
   	        	        	accessToken.temporaryToken = oauthToken;
      	        	        	accessToken.signer = signer;
      	        	        	accessToken.consumerKey = "YOUR_TWITTER_CONSUMER_KEY";
   	        	        	accessToken.verifier = oauthVerifier;
      	        	        	// fetch the credential response
   	        	        	OAuthCredentialsResponse credentials = accessToken.execute();
                               	        	        	
                   		signer.tokenSharedSecret = credentials.tokenSecret;
                		TwitterCredentialStore store = new TwitterCredentialStore(prefs);
                		// Stored as token then secret, matching the indexes that TwitterConnector
                		// reads.
                		store.write(new String[]{credentials.token, credentials.tokenSecret});

               	    	startActivity = true;
          	        	
                    }else if(url.indexOf("error=")!=-1){
                    	startActivity = false;
                    }
            	}catch(IOException ex){
            		Utils.addErrorMsg(this, "Error during retrieve access token", ex);
            	}
            }
            Utils.logDebugMsg(this, TAG + "onPageFinished : " + url);
            		      	        	 
               return null;
         }

         @Override
         protected void onPostExecute(Void result) {
   	        Utils.logDebugMsg(this, TAG + "onPostExecute with startActivity = " + startActivity);
   	     // On success the tweet task and GpsView are both started; the tweet is sent in the
   	     // background while GpsView opens, and this activity is not finished.
   	     if(startActivity){
   	    	webview.setVisibility(View.INVISIBLE);
   	    	executeAfterAccessTokenRetrieval(OAuthAccessTokenActivity.this);

			startActivity(new Intent(OAuthAccessTokenActivity.this, GpsView.class));

   	     }
         }
     }

     

 	/**
 	 * Takes everything after the first '?' as the query string; if there is no '?', indexOf gives
 	 * -1, the start becomes 0 and the whole URL is parsed as the query.
 	 */
 	private String extractParamFromUrl(String url, String paramName){
         final String query = url.substring(url.indexOf("?", 0)+1,url.length());
         QueryStringParser queryStringParser = new QueryStringParser(query);
         return queryStringParser.getQueryParamValue(paramName);
   	}
     
}
