package com.torletec.latify.core.latitude.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.preference.PreferenceManager;

import com.torletec.latify.core.data.LocationResource;
import com.torletec.latify.core.util.LatifyPreferences;
import com.google.api.services.latitude.Latitude;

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

    service.updatePastLocation(new LocationResource("3000", 50.3, 4.3));
    service.updatePastLocation(new LocationResource("1000", 50.1, 4.1));
    service.updatePastLocation(new LocationResource("2000", 50.2, 4.2));
    service.updatePastLocation(new LocationResource("4000", 50.4, 4.4));

    List<LocationResource> history = service.getLocationHistory(at(1500), at(3500));
    assertEquals(2, history.size());
    assertEquals("2000", history.get(0).getTimestampMs());
    assertEquals("3000", history.get(1).getTimestampMs());
    assertEquals(50.3, history.get(1).getLatitude(), 0);

    service.removeLocationHistoryEntry("4000");
    assertEquals("3000", service.getCurrentLocation().getTimestampMs());
    assertEquals("3000", service.getOldestLocation().getTimestampMs());
  }

  private static Calendar at(long timeInMs) {
    Calendar calendar = Calendar.getInstance();
    calendar.setTimeInMillis(timeInMs);
    return calendar;
  }
}
