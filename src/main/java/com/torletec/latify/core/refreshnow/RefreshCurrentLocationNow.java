package com.torletec.latify.core.refreshnow;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.torletec.latify.core.R;
import com.torletec.latify.core.location.gps.poller.LocationReceiver;
import com.torletec.latify.core.util.Utils;

/**
 * Handles the refreshing of the current location. This can be requested from any activity, however
 * you must pass in the context of the activity.
 */
public class RefreshCurrentLocationNow {

  /**
   * refreshLocationClicked marks a request in flight, and at most one of the GPS and network flags
   * is set with it; a fix or a timeout clears all three.
   */
  private boolean refreshUsingGpsClicked = false;
  private boolean refreshUsingNetworkClicked = false;
  private boolean refreshLocationClicked = false;
  private Toast refreshUsingGpsToast = null;
  private Toast refreshUsingWifiToast = null;
  private boolean locationUsingWifiFound = false;
  /**
   * The GPS timeout reports failure only while this is still true; a fix or a switch to network
   * clears it.
   */
  private boolean displayGpsTimeoutMsg = true;

  private ImageView btnRefreshMyLocation;
  private LocationManager locationManager;
  private Context context;
  /** Holds the pending timeouts of both providers; a fix removes them. */
  private Handler locationManagerTimeoutHandler = new Handler();

  public RefreshCurrentLocationNow(Context context, ImageView btnRefreshMyLocation) {
    this.context = context;
    this.btnRefreshMyLocation = btnRefreshMyLocation;

    locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

    btnRefreshMyLocation.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        // Reset on every click so a found flag left from an earlier request cannot keep a new
        // network timeout silent.
        locationUsingWifiFound = false;
        refreshCurrentLocation();
      }
    });

  }

  /**
   * The first click uses GPS if it is enabled, else the network. A click while GPS runs switches
   * to the network; a click while the network runs is ignored.
   */
  private void refreshCurrentLocation() {

    // if refreshLocation not clicked
    if (!refreshLocationClicked) {
      // handle gps refresh
      if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
        refreshCurrentLocationUsingGps();
      }
      // handle network refresh
      else {
        refreshCurrentLocationUsingWifi();
      }
    }
    // refresh location already clicked
    else {
      // if a gps refresh is running, switch to a wifi request to get the new location
      if (refreshUsingGpsClicked) {
        refreshCurrentLocationUsingWifi();
      }
      // a network refresh is already running, so don't do anything
      else {
        // do nothing
        Utils.logDebugMsg(this, "Doing nothing");
      }
    }
  }

  /**
   * This will refresh the current location using wifi with a timeout of 15 seconds. After that,
   * the request will be destroyed and the user's location will not be updated. This is done to
   * prevent the request from hanging if the location is not found.
   */
  private void refreshCurrentLocationUsingWifi() {
    // handle if network refresh
    if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
      // Clears displayGpsTimeoutMsg, so a GPS timeout still pending from before the switch stays
      // silent.
      toggleRefreshNetworkClicked();
      if (refreshUsingGpsToast != null) {
        refreshUsingGpsToast.cancel();
      }

      Utils.logDebugMsg(this, "Removing updates...");
      refreshUsingWifiToast =
          Toast.makeText(context, "Looking up and refreshing your location using WiFi/3G.",
              Toast.LENGTH_SHORT);
      refreshUsingWifiToast.show();
      // The same listener serves both providers, so this removal ends any running GPS lookup
      // before the network request starts.
      locationManager.removeUpdates(listener);
      Utils.logDebugMsg(this, "refreshing current location using network");
      // Zero minimum time and distance asks for fixes as often as possible; the listener
      // unregisters itself on the first one.
      locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, listener);

      /**
       * Time out if no location found. After 15 seconds, we must remove the network lookup and
       * notify the user that the location was not found.
       */
      // Set the delay to 15 seconds
      locationManagerTimeoutHandler.postDelayed(new Runnable() {
        @Override
        public void run() {

          // A network fix removes this posted runnable before it runs, and sets the flag too.
          if (!locationUsingWifiFound) {
            Utils.logDebugMsg(this, "Removing updates after 15 seconds of no location found...");
            locationManager.removeUpdates(listener);
            // Notify user that location was not found.
            Toast.makeText(context,
                "Unable to update your location using WiFi/3G. Giving up after 15 seconds",
                Toast.LENGTH_SHORT).show();
            // toggle the icon back to normal
            toggleDoneRefreshClicked();
          }
        }
      }, 15000);
    }
    // network provider not available on the device
    else {
      Utils.logDebugMsg(this, "Network provider not available on device");
    }
  }

  /**
   * This will refresh the current location using gps with a timeout of 15 seconds. After that,
   * the request will be destroyed and the user's location will not be updated. This is done to
   * prevent the request from hanging if the location is not found.
   */
  private void refreshCurrentLocationUsingGps() {
    // Sets displayGpsTimeoutMsg so this request's timeout can report failure; a later switch to
    // the network clears it.
    toggleRefreshGpsClicked();
    Utils.logDebugMsg(this, "refreshing current location using gps");

    refreshUsingGpsToast =
        Toast
            .makeText(
                context,
                "Looking up and refreshing your location using GPS. Click the icon again to stop GPS lookup and use Wifi/3G instead.",
                Toast.LENGTH_LONG);
    refreshUsingGpsToast.show();

    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, listener);

    /**
     * Time out if no location found. After 15 seconds, we must remove the gps lookup and notify the
     * user that the location was not found.
     */
    // Set the delay to 15 seconds
    locationManagerTimeoutHandler.postDelayed(new Runnable() {
      @Override
      public void run() {

        // Only a GPS request that has neither received a fix nor been switched to the network
        // gives up after 15000 ms.
        if (displayGpsTimeoutMsg) {
          Utils.logDebugMsg(this, "Removing updates after 15 seconds of no location found...");
          locationManager.removeUpdates(listener);
          // Notify user that location was not found.
          Toast.makeText(context,
              "Unable to update your location using GPS. Giving up after 15 seconds",
              Toast.LENGTH_SHORT).show();
          // toggle the icon back to normal
          toggleDoneRefreshClicked();
        }
      }
    }, 15000);

  }

  private void toggleRefreshGpsClicked() {
    refreshLocationClicked = true;
    refreshUsingGpsClicked = true;
    refreshUsingNetworkClicked = false;
    displayGpsTimeoutMsg = true;
    btnRefreshMyLocation.setImageResource(R.drawable.refresh_my_location_gps);
  }

  private void toggleRefreshNetworkClicked() {
    refreshLocationClicked = true;
    refreshUsingGpsClicked = false;
    refreshUsingNetworkClicked = true;
    displayGpsTimeoutMsg = false;
    btnRefreshMyLocation.setImageResource(R.drawable.refresh_my_location_wifi);
  }

  /**
   * displayGpsTimeoutMsg and locationUsingWifiFound are left unchanged here; the next toggle or
   * click sets them.
   */
  private void toggleDoneRefreshClicked() {
    refreshLocationClicked = false;
    refreshUsingGpsClicked = false;
    refreshUsingNetworkClicked = false;
    btnRefreshMyLocation.setImageResource(R.drawable.refresh_my_location_normal);
  }

  private LocationListener listener = new LocationListener() {
    @Override
    public void onProviderDisabled(String provider) {}

    @Override
    public void onProviderEnabled(String provider) {}

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {}

    @Override
    public void onLocationChanged(Location location) {
      // Only a network request marks locationUsingWifiFound; for GPS, clearing
      // displayGpsTimeoutMsg below is what silences the timeout.
      if (refreshUsingNetworkClicked) {
        locationUsingWifiFound = true;
      }
      // location found, so the pending gps timeout must not report a failure
      displayGpsTimeoutMsg = false;
      // nor may a timeout of this request end a request started after it
      locationManagerTimeoutHandler.removeCallbacksAndMessages(null);

      Utils.logDebugMsg(this, "found location while refreshing location");

      Intent intent = new Intent(context, LocationReceiver.class);
      // Hands the fix to LocationReceiver as an extra under this key.
      intent.putExtra("com.commonsware.cwac.locpoll.EXTRA_LOCATION", location);
      context.sendBroadcast(intent);
      Utils.logDebugMsg(this, "Removing updates...");

      // remove update to location
      locationManager.removeUpdates(listener);

      // cancel all toasts if still present
      if (refreshUsingGpsToast != null) {
        refreshUsingGpsToast.cancel();
      }
      if (refreshUsingWifiToast != null) {
        refreshUsingWifiToast.cancel();
      }

      Toast.makeText(context, "Updated your location", Toast.LENGTH_SHORT).show();

      // toggle the icon back to normal
      toggleDoneRefreshClicked();
    }
  };

}
