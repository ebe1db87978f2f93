/*
 * Reads and writes a user's location history through a Latitude API client built once in the
 * constructor from the stored OAuth2 token, client id, secret and API key.
 * getEntireLocationHistory pages backward through history and hands each block to a
 * HistoryFetcherListener, keeping its counters in instance fields between its recursive calls. The
 * getLocationHistory overloads make one bounded request and sort the result in memory. The update
 * methods insert a LocationResource stamped with a timestamp, removeLocationHistoryEntry deletes
 * by timestamp, and the current-location methods make a single GET. Most failures are wrapped in
 * GoogleLatitudeLocationServiceException, while getMostRecentLocation and getOldestLocation log
 * them and return null.
 */
package com.torletec.latify.core.latitude.service;

import android.content.Context;
import android.content.SharedPreferences;

import com.torletec.latify.core.Constants;
import com.torletec.latify.core.data.LocationResource;
import com.torletec.latify.core.latitude.dashboard.HistoryFetcherListener;
import com.torletec.latify.core.oauth2.OAuth2Access;
import com.torletec.latify.core.oauth2.store.CredentialStore;
import com.torletec.latify.core.util.LatifyPreferences;
import com.torletec.latify.core.util.UrlUtils;
import com.torletec.latify.core.util.Utils;
import com.google.api.client.auth.oauth2.draft10.AccessTokenResponse;
import com.google.api.client.googleapis.auth.oauth2.draft10.GoogleAccessProtectedResource;
import com.google.api.client.http.HttpResponseException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.apache.ApacheHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson.JacksonFactory;
import com.google.api.services.latitude.Latitude;
import com.google.api.services.latitude.model.Location;
import com.google.api.services.latitude.model.LocationFeed;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Implementation backed by the Latitude API. Fetch state (recursionLevel, entireHistorySize, retries, stop)
 * lives in fields, so concurrent fetches on one instance would share these counters.
 */
public class GoogleLatitudeLocationService implements LatifyLocationService {

  /**
   * Page number shown in log lines; only the stop paths reset it, so it keeps growing across
   * fetches that finish normally.
   */
  private int recursionLevel = 0;
  /**
   * Running count of points delivered in the current fetch. Each locationsFound call gets the
   * value before its block is added, and fetchDone gets the final total; e.g. pages of 1000 and
   * 400 give locationsFound(0, 1000, ...), locationsFound(1000, 400, ...), then fetchDone(1400).
   */
  private int entireHistorySize = 0;
  /**
   * Counts failures across a whole fetch, including recursive retries. Once it exceeds
   * retriesAllowed, that is on the fourth failure, the fetch gives up. Reset when a fetch ends.
   */
  int retries = 0;
  /**
   * Not final and package-visible, so the limit can be changed between fetches from within this
   * package.
   */
  int retriesAllowed = 3;

  /**
   * Checked before the request and again after sorting. When set, the listener gets stopCalled and
   * recursionLevel and entireHistorySize are reset to zero.
   */
  public boolean stop = false;

  /**
   * Every request in this class goes through this client.
   */
  private Latitude latitude;
  private JsonFactory jsonFactory;
  private HttpTransport httpTransport;
  /**
   * Read once from the store at construction; its access and refresh tokens seed
   * accessProtectedResource.
   */
  private AccessTokenResponse accessTokenResponse;
  private CredentialStore store;
  private GoogleAccessProtectedResource accessProtectedResource;
  /**
   * Source of the credential store and target of storeLastKnownLocation in updateCurrentLocation.
   */
  private LatifyPreferences preferences;

  public GoogleLatitudeLocationService(Context context, LatifyPreferences preferences) {
    this.preferences = preferences;
    this.store = preferences.getCredentialStore();
    this.jsonFactory = new JacksonFactory();
    this.httpTransport = new ApacheHttpTransport();
    // The store must already hold a token: its accessToken and refreshToken fields are read
    // directly below, so a null result here throws NullPointerException.
    this.accessTokenResponse = this.store.read();
    OAuth2Access auth2Access = Utils.getOAuth2Access(context);
    // The access token is given together with the client id, secret and refresh token from the
    // same OAuth2Access.
    this.accessProtectedResource = new GoogleAccessProtectedResource(this.accessTokenResponse.accessToken,
        this.httpTransport, this.jsonFactory, auth2Access.getClientId(), auth2Access.getClientSecret(),
        this.accessTokenResponse.refreshToken);
    this.latitude = new Latitude(this.httpTransport, this.accessProtectedResource, this.jsonFactory);
    // The API key is set on the client and so applies to each request built from it.
    this.latitude.setKey(auth2Access.getApiKey());

  }

  /**
   * Pages backward through history in blocks of up to 1000, newest first. Each page uses the
   * previous block's oldest timestamp - 1 as maxTime. Recursion ends when a page is short,
   * stopAtTimeStamp is seen, or stop is set.
   */
  @Override
  public void getEntireLocationHistory(String fromTimeInMs, String toTimeInMs, String stopAtTimeStamp,
      HistoryFetcherListener historyFetcherLatifyListener) throws GoogleLatitudeLocationServiceException {
    // Set when the stop point is found so that even a full page does not trigger another page.
    boolean isStopAtTimeStampReached = false;
    
    // First stop check: no request is made, and the counters are reset so the next fetch starts
    // from zero.
    if (stop) {
      Utils.logDebugMsg(this, "Stopped was detected in service.... not processing anymore...");
      historyFetcherLatifyListener.stopCalled();
      //reset counters
      recursionLevel = 0;
      entireHistorySize = 0;
      retries = 0;
    } else {

      Utils.logDebugMsg(this, "Service not stopped... continue processing...");
      try {

        // recursionLevel only numbers recursion levels in the log. It is decremented on a failed attempt so the
        // retry keeps the same number.
        recursionLevel = recursionLevel + 1;

        String dfFrom = null;
        if (fromTimeInMs != null) {
          // A non-numeric bound makes parseLong throw here; the catch-all below counts that as a
          // failure and retries with the same arguments until the limit. The formatted dates are
          // used only in the debug log.
          dfFrom = getDateFormatted(Long.parseLong(fromTimeInMs));
        }

        String dfTo = null;
        if (toTimeInMs != null) {
          dfTo = getDateFormatted(Long.parseLong(toTimeInMs));
        }

        Utils.logDebugMsg(this, " +++ getEntireLocationHistory from from=" + fromTimeInMs + "(" + dfFrom + ") to="
            + toTimeInMs + "(" + dfTo + ")");

        // Collects only points that have a timestamp, latitude and longitude.
        List<LocationResource> historyBlock = new ArrayList<LocationResource>();

        Latitude.Location.List list = latitude.location.list();
        // The value 1000 must match the comparison on locationsFromLatitudeSize below, which
        // decides whether older history may remain.
        list.setMaxResults(String.valueOf(Constants.MAX_HISTORY_RESULTS));
        list.setGranularity("best");
        // A null bound is passed through as is; recursive pages pass a null minTime, so only
        // maxTime limits them.
        list.setMinTime(fromTimeInMs);
        list.setMaxTime(toTimeInMs);

        // Any request failure lands in the catch-all below and is retried.
        LocationFeed locationFeed = list.execute();

        List<Location> locations = locationFeed.getItems();
        // Raw feed size, taken before filtering and the stop-point cut, so dropped points still
        // count toward a full page.
        int locationsFromLatitudeSize = locations.size();
        if (locationsFromLatitudeSize > 0) {
          Utils.logDebugMsg(this, "Found " + locations.size() + " records");

          // The feed is scanned in its own order; the break below drops the matching point and
          // every point after it in that order.
          for (Location location : locations) {
            if (location.getTimestampMs() != null && location.getLatitude() != null && location.getLongitude() != null) {
             
              // The match is a string comparison of millisecond timestamps, so stopAtTimeStamp
              // must be in the same form as getTimestampMs; the matching point itself is not
              // added.
              LocationResource locationResource = new LocationResource(location);
              
              // Stop once the point where the previous fetch ended is reached
              if(locationResource.getTimestampMs().equals(stopAtTimeStamp)){ 
                isStopAtTimeStampReached =true;
                break;
              }
              
              historyBlock.add(locationResource);

            }
          }

          // Clearing up

          locations.clear();

          Utils.logDebugMsg(this, "Before storting");
          // Sorts newest first by parsing timestamps to long; a non-numeric timestamp throws
          // NumberFormatException and is handled as a failed attempt. This order makes index 0 the
          // newest point and the last index the oldest, which the paging below relies on.
          Collections.sort(historyBlock, new Comparator<LocationResource>() {
            public int compare(LocationResource object1, LocationResource object2) {
              Long ts1 = Long.parseLong(object1.getTimestampMs());
              Long ts2 = Long.parseLong(object2.getTimestampMs());

              return ts2.compareTo(ts1);
            }
          });
          Utils.logDebugMsg(this, "After storting");

          // Second stop check, after the request: the block already fetched is dropped without
          // reaching the listener.
          if (stop) {
            
            Utils.logDebugMsg(this, "Stopped was detected in service.... not processing anymore...");
            historyFetcherLatifyListener.stopCalled();
            //reset counters
            recursionLevel = 0;
            entireHistorySize = 0;
            retries = 0;
            
          } else if (historyBlock.isEmpty()) {
            // Nothing newer than stopAtTimeStamp, or no point with a timestamp and coordinates
            historyFetcherLatifyListener.fetchDone(entireHistorySize);
            entireHistorySize = 0;
            retries = 0;
          } else {

            Utils.logDebugMsg(this, "Service still not stopped... continuing...");
            int historyBlockSize = historyBlock.size();
            Utils.logDebugMsg(this, historyBlockSize + (" items found in block"));

            // Oldest point, since the block is sorted newest first; e.g. an oldest timestamp of
            // 5000 makes the next page's maxTime "4999".
            long lastLocationTimestamp = historyBlock.get(historyBlock.size() - 1).getTimestamp();
            // Newest point of the block.
            long firstLocationTimestamp = historyBlock.get(0).getTimestamp();

            // The listener receives the list itself; the first argument is the total delivered
            // before this block.
            historyFetcherLatifyListener.locationsFound(entireHistorySize, historyBlockSize, lastLocationTimestamp,
                firstLocationTimestamp, historyBlock);

            entireHistorySize = entireHistorySize + historyBlockSize;

            // Paging continues only when the raw page was full and the stop point was not seen;
            // e.g. 1000 raw points of which 990 pass the filter still recurse.
            Utils.logDebugMsg(this,"Seeing if we need to recursing with " + lastLocationTimestamp + "("
                + getDateFormatted(lastLocationTimestamp)+")");
            
            // A full page means there may be older history left to fetch
            if (locationsFromLatitudeSize >= Constants.MAX_HISTORY_RESULTS && !isStopAtTimeStampReached) {
              Utils.logDebugMsg(this,recursionLevel + ".Recursing with " + lastLocationTimestamp + "("
                  + getDateFormatted(lastLocationTimestamp) + ")");

              // The next page drops minTime (null) and uses one ms before this block's oldest
              // timestamp as maxTime. The return keeps this level from running on.
              getEntireLocationHistory(null, "" + (lastLocationTimestamp - 1), stopAtTimeStamp, historyFetcherLatifyListener);
              return;
            } else {
              Utils.logDebugMsg(this, "Records dryed out with " + historyBlockSize);

              historyFetcherLatifyListener.fetchDone(entireHistorySize);
              // Reset so the next fetch on this instance counts from zero. recursionLevel is not reset here.
              entireHistorySize = 0;
              retries = 0;
              return;
            }

          }

        } else {
          // An empty feed (no history, or the page after an exact multiple of 1000) ends the
          // fetch too.
          Utils.logDebugMsg(this, "Returning existing history");
          historyFetcherLatifyListener.fetchDone(entireHistorySize);
          entireHistorySize = 0;
          retries = 0;
          return;
        }

      } catch (GoogleLatitudeLocationServiceException e) {
        // A deeper page that gave up has told the listener already
        throw e;
      } catch (Exception e) {
        // Catches any other failure of this page, such as parse or request errors. The retry
        // re-runs only this page with the same bounds, and blocks already given to the listener
        // stay delivered.
        Utils.addErrorMsg(this, "Error retrieving recursive history", e);
        retries = retries + 1;
        recursionLevel = recursionLevel - 1;
        if (retries > retriesAllowed) {
          Utils.logDebugMsg(this, "Not going to retry " + retries + "/" + retriesAllowed);
          historyFetcherLatifyListener.errorOccured(retries, retriesAllowed, e);
          // Reset before throwing so the next fetch starts with no failures; entireHistorySize and
          // recursionLevel are left as they are.
          retries = 0;
          // Outer recursion levels rethrow this unchanged, so it reaches the first caller without
          // further retries or listener calls.
          throw new GoogleLatitudeLocationServiceException("Error retrieving history. Gave up after " + retriesAllowed
              + " retries.", e);
        } else {
          Utils.logDebugMsg(this, "Going to retry " + retries + "/" + retriesAllowed);
          // The warning is sent before the retry, so the listener sees it even when the retry
          // succeeds.
          historyFetcherLatifyListener.warningOccured(retries, retriesAllowed, e);
          // The retry's outcome is this call's outcome: after it returns, nothing else runs at
          // this level.
          getEntireLocationHistory(fromTimeInMs, toTimeInMs, stopAtTimeStamp, historyFetcherLatifyListener);
        }
      }
    }
  }
  
  @Override
  public List<LocationResource> getLocationHistory(Calendar fromCal, Calendar toCal) throws GoogleLatitudeLocationServiceException{
    // Both bounds, no result cap, oldest first.
    return getLocationHistory(fromCal, toCal, null, LatifyLocationService.SORT_ASCENDING);
  }

  /**
   * One request with no paging; when results is null no maxResults is sent.
   */
  @Override
  public List<LocationResource> getLocationHistory(Calendar fromCal, Calendar toCal, Integer results,final int sortOrder)
      throws GoogleLatitudeLocationServiceException {
    try {

      List<LocationResource> historyLatifyLocations = new ArrayList<LocationResource>();

      String start = null;
      String end = null;

      if (fromCal != null) {
        // start and end feed only the debug log; the request gets raw milliseconds below.
        start = getDateFormatted(fromCal.getTimeInMillis());
      }

      if (toCal != null) {
        end = getDateFormatted(toCal.getTimeInMillis());
      }

      Utils.logDebugMsg(this, " +++ BEGIN +++ getLocationHistory (" + start + " - " + end + " , " + results + ")");

      Latitude.Location.List list = latitude.location.list();
      if (results != null) {
        list.setMaxResults(String.valueOf(results));
      }
      list.setGranularity("best");

      
      if (fromCal != null) {
        list.setMinTime(String.valueOf(fromCal.getTimeInMillis()));
      }

      if (toCal != null) {
        list.setMaxTime(String.valueOf(toCal.getTimeInMillis()));
      }

      LocationFeed locationFeed = list.execute();

      List<Location> locations = locationFeed.getItems();

      // Points without a timestamp or coordinates are dropped.
      for (Location location : locations) {
        if (location.getTimestampMs() != null && location.getLatitude() != null && location.getLongitude() != null) {        
          historyLatifyLocations.add(new LocationResource(location));            
        }
      }

      // Any sortOrder other than SORT_ASCENDING, including SORT_DESCENDING, sorts newest first.
      Collections.sort(historyLatifyLocations, new Comparator<LocationResource>() {
        public int compare(LocationResource object1, LocationResource object2) {
          Long ts1 = Long.parseLong(object1.getTimestampMs());
          Long ts2 = Long.parseLong(object2.getTimestampMs());

          if (sortOrder == LatifyLocationService.SORT_ASCENDING) {
            return ts1.compareTo(ts2);
          }

          return ts2.compareTo(ts1);
        }
      });

      return historyLatifyLocations;
    } catch (Exception e) {
      // Every failure, including a timestamp that does not parse, is wrapped, and no partial list
      // is returned.
      throw new GoogleLatitudeLocationServiceException("Error retrieving history", e);
    }
  }

  /**
   * Only a result cap, no time bounds; not declared in LatifyLocationService, so callers need this
   * class type.
   */
  public List<LocationResource> getLocationHistory(int results,int sortOrder) throws GoogleLatitudeLocationServiceException {
    return getLocationHistory(null, null, results, sortOrder);
  }

  @Override
  public void updatePastLocation(LocationResource locationResource) throws GoogleLatitudeLocationServiceException {
    Utils.logDebugMsg(this, " +++ BEGIN +++ updatePastLocation");

    // Built with the point's own timestamp string, so the inserted entry keeps its original time.
    LocationResource newLocationResource = new LocationResource(locationResource, locationResource.getTimestampMs());

    try {
      latitude.location.insert(newLocationResource.getLatitudeLocationModel()).execute();
      Utils.logDebugMsg(this, " +++ END +++ updatePastLocation");
    } catch (Exception e) {
      Utils.logDebugMsg(this, " +++ ERROR +++ updatePastLocation");
      throw new GoogleLatitudeLocationServiceException("Error during updateLocationHistory", e);
    }
  }

  @Override
  public void updateCurrentLocation(LocationResource locationResource, long timestamp)
      throws GoogleLatitudeLocationServiceException {
    Utils.logDebugMsg(this, " +++ BEGIN +++ updateCurrentLocation");

    LocationResource newLocationResource = new LocationResource(locationResource, String.valueOf(timestamp));
    // Stored before the insert, so the preference holds this point even when the request below
    // fails.
    preferences.storeLastKnownLocation(newLocationResource);

    try {
      latitude.location.insert(newLocationResource.getLatitudeLocationModel()).execute();

      Utils.logDebugMsg(this, " +++ END +++ updateCurrentLocation");
    } catch (Exception e) {
      Utils.logDebugMsg(this, " +++ ERROR +++ updateCurrentLocation");
      throw new GoogleLatitudeLocationServiceException("Error during updateCurrentLocation", e);
    }
  }

  @Override
  public void updateCurrentLocation(LocationResource locationResource) throws GoogleLatitudeLocationServiceException {
    // Uses the resource's own timestamp.
    updateCurrentLocation(locationResource, locationResource.getTimestamp());
  }

  @Override
  public void removeLocationHistoryEntry(String timestamp) throws GoogleLatitudeLocationServiceException {
    Utils.logDebugMsg(this, " +++ BEGIN +++ removeLocationHistoryEntry");

    try {
      // The history entry is addressed by its millisecond timestamp string.
      Latitude.Location.Delete delete = latitude.location.delete(timestamp);

      delete.execute();

      Utils.logDebugMsg(this, " +++ END +++ removeLocationHistoryEntry");
    } catch (Exception e) {
      Utils.logDebugMsg(this, " +++ ERROR +++ removeLocationHistoryEntry");
      throw new GoogleLatitudeLocationServiceException("Unable to update current location", e);
    }

  }

  @Override
  public LocationResource getCurrentLocation() throws GoogleLatitudeLocationServiceException {
    Utils.logDebugMsg(this, " +++ BEGIN +++ getCurrentLocation");
    try {

      Latitude.CurrentLocation.Get get = latitude.currentLocation().get();
      get.setGranularity("best");

      Location latitudeCurrentlocationResourceJson = get.execute();
      LocationResource locationResource = new LocationResource(latitudeCurrentlocationResourceJson);
      Utils.logDebugMsg(this, " +++ END +++ getCurrentLocation");
      // A point that fails isValid is returned as null instead of raising an exception.
      if (locationResource.isValid() == false) {
        locationResource = null;
      }
      return locationResource;

    } catch (Exception e) {
      Utils.addErrorMsg(this, " +++ ERROR +++ getCurrentLocation", e);
      throw new GoogleLatitudeLocationServiceException("Unable to retrieve current location", e);
    }
  }

  /**
   * A current-location GET serves as the credential check: success gives true, HTTP error
   * responses and other non-IO failures are logged and give false, and an IOException is rethrown
   * as a plain Exception. HttpResponseException is handled before the IOException clause, so error
   * responses return false instead of being rethrown.
   */
  public boolean isConsumerValid(SharedPreferences prefs) throws Exception {
    boolean valid = false;
    Utils.logDebugMsg(this, " +++ BEGIN +++ isConsumerValid");
    try {
      Location latitudeLocationResourceJson = latitude.currentLocation().get().execute();
      Utils.logDebugMsg(this, " +++ BEGIN +++ isConsumerValid = true " + latitudeLocationResourceJson);
      valid = true;
    } catch (HttpResponseException e) {
      // A 401 is logged with its status message; any other HTTP status gets the general message.
      if (e.getResponse().getStatusCode() == 401) {
        Utils.addErrorMsg(UrlUtils.class,
            "Error validating consumer : Unauthorized : " + e.getResponse().getStatusMessage(), e);
      } else {
        Utils.addErrorMsg(UrlUtils.class, "Error validating consumer", e);
      }

    } catch (IOException e) {
      throw new Exception("Error validating consumer due to IO exception ", e);
    } catch (Exception e) {
      Utils.addErrorMsg(UrlUtils.class, "Error validating consumer", e);
    }

    return valid;
  }

  /**
   * Used only to render timestamps in debug logs, with the default time zone and locale.
   */
  private String getDateFormatted(long timestamp) {
    Date date = new Date(timestamp);
    SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss dd/MM/yyyy");
    return formatter.format(date);
  }

  /**
   * Null when the current location is invalid or the request fails; the failure is only logged.
   */
  public LocationResource getMostRecentLocation() {
    LocationResource mostRecentLocation = null;
    try {
      mostRecentLocation = getCurrentLocation();
    } catch (GoogleLatitudeLocationServiceException e) {
      Utils.addErrorMsg(this, "Error finding most recent location", e);
    }

    return mostRecentLocation;
  }

  @Override
  public LocationResource getOldestLocation() {
    // Fetches the points from the epoch to now, sorted oldest first, and returns index 0, which
    // is the smallest timestamp among them. Returns null when none are found or the request
    // fails.
    try {
      Calendar c = GregorianCalendar.getInstance();
      // Start from the epoch
      c.setTimeInMillis(0l);
      // The current time, so the query spans the epoch to now.
      Calendar toCal = GregorianCalendar.getInstance();

      // No maxResults is sent; the oldest point is chosen only among those this single response
      // holds.
      List<LocationResource> historyLatifyLocationFetched = getLocationHistory(c, toCal, null, SORT_ASCENDING);
      for(LocationResource locationResource : historyLatifyLocationFetched){
        Utils.logDebugMsg(this, "Found " + locationResource);
      }
      if (historyLatifyLocationFetched.size() > 0) {
        return historyLatifyLocationFetched.get(0);
      }

    } catch (GoogleLatitudeLocationServiceException e) {
      Utils.addErrorMsg(this, "Error finding most recent location", e);
    }
    return null;
  }

}
