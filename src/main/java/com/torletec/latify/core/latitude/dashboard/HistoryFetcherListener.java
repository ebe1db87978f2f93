/*
 * Callbacks a paged history fetch reports to: locationsFound gets each block with the count
 * delivered before it, warningOccured a failure that will be retried, errorOccured the failure
 * that ends the fetch, fetchDone the total.
 */
package com.torletec.latify.core.latitude.dashboard;

import com.torletec.latify.core.data.LocationResource;

import java.util.List;

public interface HistoryFetcherListener {

  public abstract void locationsFound(int entireHistorySize, int historyBlockSize, long lastLocationTimestamp,
      long firstLocationTimestamp, List<LocationResource> historyBlock);

  public abstract void warningOccured(int retries, int retriesAllowed, Exception e);

  public abstract void errorOccured(int retries, int retriesAllowed, Exception e);

  public abstract void fetchDone(int entireHistorySize);

  public abstract void fetchStart();

  public abstract void stopCalled();
  
}
