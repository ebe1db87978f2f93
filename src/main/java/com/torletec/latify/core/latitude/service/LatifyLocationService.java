/*
 * Contract for reading, writing and deleting a user's location points through a remote history
 * service, implemented here by GoogleLatitudeLocationService. Timestamps pass as millisecond
 * strings for paging and deletion and as Calendars for bounded queries. Failures surface as
 * GoogleLatitudeLocationServiceException, except for the two lookups without a throws clause,
 * which the implementation answers with null.
 */
package com.torletec.latify.core.latitude.service;

import com.torletec.latify.core.data.LocationResource;
import com.torletec.latify.core.latitude.dashboard.HistoryFetcherListener;

import java.util.Calendar;
import java.util.List;

public interface LatifyLocationService {
  
  /**
   * Sort flags for getLocationHistory; in the implementation any value other than SORT_ASCENDING
   * gives newest first.
   */
  public static final int SORT_ASCENDING=0;
  public static final int SORT_DESCENDING=1;
  
  /**
   * Results go to the listener block by block rather than as a return value; stopAtTimeStamp names
   * the point where paging ends.
   */
  public abstract void getEntireLocationHistory(String fromTimeInMs, String toTimeInMs, String stopAtTimeStamp,
      HistoryFetcherListener historyFetcherLatifyListener) throws GoogleLatitudeLocationServiceException;

  public abstract List<LocationResource> getLocationHistory(Calendar fromCal, Calendar toCal, Integer results, int sortOrder) throws GoogleLatitudeLocationServiceException;

  public abstract List<LocationResource> getLocationHistory(Calendar fromCal, Calendar toCal) throws GoogleLatitudeLocationServiceException;

  public abstract void updatePastLocation(LocationResource locationResource) throws GoogleLatitudeLocationServiceException;

  public abstract void updateCurrentLocation(LocationResource locationResource, long timestamp) throws GoogleLatitudeLocationServiceException;

  public abstract void updateCurrentLocation(LocationResource locationResource) throws GoogleLatitudeLocationServiceException;

  public abstract void removeLocationHistoryEntry(String timestamp) throws GoogleLatitudeLocationServiceException;

  public abstract LocationResource getCurrentLocation() throws GoogleLatitudeLocationServiceException;

  public abstract LocationResource getMostRecentLocation();

  public abstract LocationResource getOldestLocation();
}
