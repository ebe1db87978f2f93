/*
 * Signs the user in with Google OAuth 2.0 in a WebView, stores the resulting tokens and opens
 * GpsView. onCreate builds the authorization URL with offline access and forced approval, then
 * loads it in a WebView with cleared cache, history and form data. Every finished page starts
 * ProcessToken, which acts only on the redirect URI. A code is exchanged for tokens that
 * SharedPreferencesCredentialStore saves, the current location is fetched and GpsView is opened.
 * An error redirect clears stored credentials, and an IOException restarts the activity.
 */
package com.torletec.latify.core.oauth2;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.torletec.latify.core.GpsView;
import com.torletec.latify.core.data.LocationResource;
import com.torletec.latify.core.latitude.service.GoogleLatitudeLocationService;
import com.torletec.latify.core.latitude.service.GoogleLatitudeLocationServiceException;
import com.torletec.latify.core.oauth2.store.CredentialStore;
import com.torletec.latify.core.oauth2.store.SharedPreferencesCredentialStore;
import com.torletec.latify.core.util.Utils;
import com.google.api.client.auth.oauth2.draft10.AccessTokenResponse;
import com.google.api.client.googleapis.auth.oauth2.draft10.GoogleAccessTokenRequest;
import com.google.api.client.googleapis.auth.oauth2.draft10.GoogleAuthorizationRequestUrl;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson.JacksonFactory;

import java.io.IOException;
import java.net.URLDecoder;

public class OAuthAccessTokenActivity extends Activity {

	final String TAG = "Latify_Security : ";

	private SharedPreferences prefs;
	private WebView webview;
	private GoogleLatitudeLocationService googleLatitudeLocationService;
	/**
	 * Set in the background only when the location lookup succeeds, and read in onPostExecute; it
	 * stays null otherwise.
	 */
	private LocationResource location;
	private OAuth2Access auth2Access;

 
	 @Override
    public void onCreate(Bundle savedInstanceState) {
         super.onCreate(savedInstanceState);
         // hasLoggedIn is an instance field whose initializer has already run, so this always logs
         // false.
         Log.i("Latify", "_________OAuthAccessTokenActivity onCreate "+hasLoggedIn);

         Log.i(TAG, "Starting task to retrieve request token.");
     	prefs = PreferenceManager.getDefaultSharedPreferences(this);
         googleLatitudeLocationService = Utils.createGoogleLatitudeLocationService(this);
         
         Utils.showWhatsNewPopup(this);
         
	         // The client id used for the authorization URL and the client id and secret used in
	         // the code exchange all come from this one object, so both steps use the same client.
	         auth2Access = Utils.getOAuth2Access(getApplicationContext());
	         
	 		webview = new WebView(this);
	 		webview.getSettings().setJavaScriptEnabled(true);        
	         webview.setVisibility(View.VISIBLE);
	         
	         // Clearing these keeps pages and form entries cached by an earlier sign-in from being
	         // shown again.
	         webview.clearCache(true);
	         webview.clearHistory();
	         webview.clearFormData();
	         
	         
	         setContentView(webview);
	             
	 		GoogleAuthorizationRequestUrl googleAuthorizationRequestUrl = new GoogleAuthorizationRequestUrl(auth2Access.getClientId(), 
	 				OAuth2ClientCredentials.REDIRECT_URI, OAuth2ClientCredentials.SCOPE);
	 		// Offline access asks Google for a refresh token along with the access token, and a
	 		// forced prompt shows the consent screen on every sign-in.
	 		googleAuthorizationRequestUrl.setAccessType("offline");
	 		googleAuthorizationRequestUrl.setApprovalPrompt("force");
	 	    
	 	    String authorizationUrl =  googleAuthorizationRequestUrl.build();

	 		webview.setWebViewClient(new WebViewClient() {
	 		    public void onPageStarted(WebView view, String url, Bitmap favicon){
	 		    	Utils.logDebugMsg(this, TAG+ "onPageStarted : "+url);
	 		    	// hide the redirect page, show every other page
	 		    	if(url.startsWith(OAuth2ClientCredentials.REDIRECT_URI)){
	 		    		Utils.logDebugMsg(this, TAG+ "setting webview invisible");
	 		    		webview.setVisibility(View.INVISIBLE);
	 		    	}else{
	 		    		Utils.logDebugMsg(this, TAG+ "setting webview visible");
	 		    		webview.setVisibility(View.VISIBLE);
	 		    	}
	 		    }
	 		    
	 		   public void onPageFinished(WebView view, String url) {
	 			   Utils.logDebugMsg(this, TAG+ "onPageFinished : "+url);
	 			 // Fires for Google's own pages too; ProcessToken does nothing unless the URL
	 			 // starts with REDIRECT_URI.
	 			 new ProcessToken(url).execute();
	 		   }

	 		});

	         Log.i(TAG, "Launching URL : " + authorizationUrl);
	 		webview.loadUrl(authorizationUrl);
	 		

     } 
     
    /**
     * Set once tokens are stored, so that returning to this activity, for example with Back from
     * GpsView, closes it instead of showing the sign-in page again.
     */
    private boolean hasLoggedIn = false;
     @Override
    protected void onResume() {
         Log.i("Latify", "_________OAuthAccessTokenActivity onResume hasLoggedIn "+hasLoggedIn);
         super.onResume();
         if(hasLoggedIn){
        	 finish();
         }
     }

     
     private class ProcessToken extends AsyncTask<Uri, Void, Void> {

    	 boolean startActivity = false;
    	 /**
    	  * Set only when an IOException interrupts the exchange; in onPostExecute startActivity is
    	  * checked first.
    	  */
    	 boolean failed = false;
    	 String url = null;
    	 
    	  public ProcessToken(String url) {
			super();
			this.url = url;
		}

		@Override
         protected Void doInBackground(Uri... params) {
			 Utils.logDebugMsg(this, TAG + "doInBackground with "+ params + " and url = "+url);
            if(url.startsWith(OAuth2ClientCredentials.REDIRECT_URI)){
       	        	
            	try{
                    // The code= test comes first, so a redirect containing both markers takes the
                    // code path.
                    if(url.indexOf("code=")!=-1){

                    	// the redirect looks like http://localhost/?code=..., so skip "/?code=" (7 chars)
		        		final String code = url.substring(OAuth2ClientCredentials.REDIRECT_URI.length()+7,url.length());
                    	
                        Utils.logDebugMsg(this, TAG + "Found code");
                                
		        		// The code is URL-decoded before it is sent, and the same redirect URI
		        		// used in the authorization request is passed again, because the token
		        		// endpoint expects them to match.
		        		GoogleAccessTokenRequest.GoogleAuthorizationCodeGrant request = new GoogleAccessTokenRequest.GoogleAuthorizationCodeGrant(new NetHttpTransport(), new JacksonFactory(),auth2Access.getClientId(), auth2Access.getClientSecret(), URLDecoder.decode(code), OAuth2ClientCredentials.REDIRECT_URI);		        		
		        		request.authorizationServerUrl = Utils.toServiceUrl(request.authorizationServerUrl);

		        		AccessTokenResponse accessTokenResponse = request.execute();		        		
						CredentialStore credentialStore = new SharedPreferencesCredentialStore(prefs);
						// The tokens are written before the service is recreated on the next line,
						// so the new service is created after the credentials exist.
						credentialStore.write(accessTokenResponse);
						googleLatitudeLocationService = Utils.createGoogleLatitudeLocationService(OAuthAccessTokenActivity.this);
               	    	// Both flags are set before the location lookup, so a failed lookup still
               	    	// opens GpsView, only without the location extra.
               	    	startActivity = true;
               	    	hasLoggedIn = true;
               	    	try {
							location = googleLatitudeLocationService.getCurrentLocation();
						} catch (GoogleLatitudeLocationServiceException e) {
							Utils.addErrorMsg(this, "Error retrieving location after authentication", e);
						}
          	        	
                    }else if(url.indexOf("error=")!=-1){
                        Utils.logDebugMsg(this, TAG + "Found error");

                    	// An error redirect clears any stored credentials and still opens GpsView.
                    	new SharedPreferencesCredentialStore(prefs).clearCredentials();
                    	startActivity = true;
                    }
            	}catch(IOException e){
            		e.printStackTrace();
            		Utils.logDebugMsg(this, TAG + "Error occured : "+ e.getMessage());
            		failed = true;

            	}
            }
            Utils.logDebugMsg(this, TAG + "onPageFinished : " + url);
            		      	        	 
               return null;
         }

         @Override
         protected void onPreExecute() {
         }
         
      
         @Override
         protected void onPostExecute(Void result) {
   	        Utils.logDebugMsg(this, TAG + "onPostExecute with startActivity = " + startActivity);
   	     if(startActivity){
   	    	webview.setVisibility(View.INVISIBLE);
			Intent intent = new Intent(OAuthAccessTokenActivity.this, GpsView.class);
			if(location != null)
			intent.putExtra("current_location", location);
			// This flag is always true on this path.
			intent.putExtra("internet_connection_available", true);
			startActivity(intent);
   	     }else if(failed){
   	    	// the code could not be exchanged for a token: sign in again
   	    	Toast.makeText(OAuthAccessTokenActivity.this, "Sign-in failed, please try again", Toast.LENGTH_LONG).show();
   	    	// Relaunching the same intent and finishing this instance starts the sign-in again
   	    	// from a fresh WebView.
   	    	startActivity(getIntent());
   	    	finish();
   	     }
         }
     }

    	  

     
}
