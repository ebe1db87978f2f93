/*
 * Tests GoogleLatitudeLocationService against the Latitude client classes on the test classpath,
 * calling Latitude.clear() before each test. One test checks that range queries come back sorted
 * and that removing a point moves the current and oldest points. The other pages through the whole
 * history with a listener that throws a set number of times, and checks what fetchDone reports.
 */
package com.torletec.latify.core.latitude.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.preference.PreferenceManager;

import com.torletec.latify.core.data.LocationResource;
import com.torletec.latify.core.util.LatifyPreferences;
import com.torletec.latify.core.latitude.dashboard.HistoryFetcherListener;
import com.google.api.services.latitude.Latitude;
import com.google.api.services.latitude.model.Location;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GoogleLatitudeLocationServiceTest {

  private GoogleLatitudeLocationService service;

  @Before
  public void setUp() {
    Latitude.clear();
    Context context = RuntimeEnvironment.getApplication();
    service = new GoogleLatitudeLocationService(context,
        new LatifyPreferences(PreferenceManager.getDefaultSharedPreferences(context)));
  }

  @Test
  public void pushedLocationsComeBackInRangeAndInOrderAndCanBeRemoved() throws Exception {
    assertNull(service.getCurrentLocation());

    // Pushed out of order; the query for 1500 to 3500 is expected to return 2000 then 3000,
    // ascending.
    service.updatePastLocation(new LocationResource("3000", 50.3, 4.3));
    service.updatePastLocation(new LocationResource("1000", 50.1, 4.1));
    service.updatePastLocation(new LocationResource("2000", 50.2, 4.2));
    service.updatePastLocation(new LocationResource("4000", 50.4, 4.4));

    List<LocationResource> history = service.getLocationHistory(at(1500), at(3500));
    assertEquals(2, history.size());
    assertEquals("2000", history.get(0).getTimestampMs());
    assertEquals("3000", history.get(1).getTimestampMs());
    assertEquals(50.3, history.get(1).getLatitude(), 0);

    // Removing the newest point makes 3000 current; the oldest point stays 1000.
    service.removeLocationHistoryEntry("4000");
    assertEquals("3000", service.getCurrentLocation().getTimestampMs());
    assertEquals("1000", service.getOldestLocation().getTimestampMs());
  }

  @Test
  public void eachHistoryFetchEndsWithFetchDoneAndHasItsOwnRetries() throws Exception {
    // Points at timestamps 1 to 1100; the point without coordinates, inserted straight through the
    // client, shares timestamp 1050 with one of them.
    for (int t = 1; t <= 1100; t++) {
      service.updatePastLocation(new LocationResource(String.valueOf(t), 50, 4));
    }
    Location noCoordinates = new Location();
    noCoordinates.setTimestampMs("1050");
    new Latitude(null, null, null).location.insert(noCoordinates).execute();

    // a full page that holds a point without coordinates still pages on
    assertEquals(1099, fetch(null, null, 0));
    // nothing new since the point the last fetch ended at
    assertEquals(0, fetch(null, "1100", 0));
    // one passing failure in each of several fetches
    for (int n = 0; n < 5; n++) {
      // Starting at 1051, the fetch covers 1051 to 1100, which is 50 points; each call gets its
      // own single failure and still reports all 50.
      assertEquals(50, fetch("1051", null, 1));
    }
    assertEquals("1", service.getOldestLocation().getTimestampMs());
  }

  /** The number of points the fetch reports done; the listener fails the first failures times. */
  private int fetch(String fromTimeInMs, String stopAtTimeStamp, final int failures) throws Exception {
    // done[0] holds the size passed to fetchDone, or -1 if fetchDone never came; done[1] counts
    // the failures left. An array lets the listener change both.
    final int[] done = { -1, failures };
    service.getEntireLocationHistory(fromTimeInMs, null, stopAtTimeStamp, new HistoryFetcherListener() {
      public void locationsFound(int entireHistorySize, int historyBlockSize, long lastLocationTimestamp,
          long firstLocationTimestamp, List<LocationResource> historyBlock) {
        // Post-decrement: with failures at 1, the first call sees 1 and throws, the counter drops
        // to 0, and later calls pass.
        if (done[1]-- > 0) {
          throw new IllegalStateException("database busy");
        }
      }

      public void fetchDone(int entireHistorySize) {
        done[0] = entireHistorySize;
      }

      public void warningOccured(int retries, int retriesAllowed, Exception e) {
      }

      public void errorOccured(int retries, int retriesAllowed, Exception e) {
      }

      public void fetchStart() {
      }

      public void stopCalled() {
      }
    });
    // Read right after the call, so the result depends on the listener being called before
    // getEntireLocationHistory returns.
    return done[0];
  }

  private static Calendar at(long timeInMs) {
    Calendar calendar = Calendar.getInstance();
    // A calendar in the default time zone, set to the given epoch milliseconds.
    calendar.setTimeInMillis(timeInMs);
    return calendar;
  }
}
