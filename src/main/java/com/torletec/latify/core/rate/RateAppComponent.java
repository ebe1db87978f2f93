/*
 * Counts app launches in SharedPreferences and asks the user to rate the app once enough launches
 * have passed. showRateAppPopup first increments the counter, then shows the dialog only if the
 * stored flag still allows it. Choosing "later" resets the counter to zero, so the dialog returns
 * after ten more launches. Choosing "ok" opens the store page and turns the flag off, which stops
 * all later prompts.
 */
package com.torletec.latify.core.rate;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.torletec.latify.core.R;
import com.torletec.latify.core.util.Utils;

public class RateAppComponent {

  private SharedPreferences prefs;

  // Preference keys
  private static final String NR_OF_TIMES_STARTED = "NR_OF_TIMES_STARTED";
  private static final String RATING_REQUEST_DESIRED = "RATING_REQUEST_DESIRED";
  /**
   * Compared with >= against the counter after it has been incremented, so the prompt appears on
   * the tenth launch and on every launch after that until the user answers.
   */
  private static final int POP_AFTER_NR_STARTUPS = 10;

  public RateAppComponent(SharedPreferences prefs, Context context) {
    this.prefs = prefs;
  }

  public void showRateAppPopup(Context context) {
    logStartApp();
    int nrOfTimesStarted = getNrOfTimesStarted();
    Utils.logDebugMsg(this, "Application has been started " + nrOfTimesStarted + " times");

    Utils.logDebugMsg(this, "isRatingRequestDesired : " + isRatingRequestDesired());
    // Example: starting from 0, calls one to nine raise the counter to 1–9 and skip the dialog,
    // and the tenth call raises it to 10 and shows it.
    if (isRatingRequestDesired() && nrOfTimesStarted >= POP_AFTER_NR_STARTUPS) {
      showRateDialog(context);
    }
  }

  public void logStartApp() {
    int nrOfTimesStarted = getNrOfTimesStarted();
    // Read then write, so a missing key counts as 0 and the first launch stores 1.
    setNrOfTimesStarted(nrOfTimesStarted + 1);
  }

  public void resetStartApp() {
    setNrOfTimesStarted(0);
  }

  public int getNrOfTimesStarted() {
    return prefs.getInt(NR_OF_TIMES_STARTED, 0);
  }

  public void setNrOfTimesStarted(int nrOfTimesStarted) {
    Utils.logDebugMsg(this, "Setting nrOfTimesStarted to " + nrOfTimesStarted);
    SharedPreferences.Editor edit = prefs.edit();
    edit.putInt(NR_OF_TIMES_STARTED, nrOfTimesStarted);
    edit.commit();
  }

  public boolean isRatingRequestDesired() {
    // Defaults to true, so a fresh install is eligible for the prompt until the user accepts it.
    return prefs.getBoolean(RATING_REQUEST_DESIRED, true);
  }

  public void setRatingRequestDesired(boolean ratingRequestDesired) {
    SharedPreferences.Editor edit = prefs.edit();
    edit.putBoolean(RATING_REQUEST_DESIRED, ratingRequestDesired);
    edit.commit();
  }

  private void showRateDialog(final Context ctx) {
    AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
    builder.setTitle(R.string.rate_app_title);
    builder.setMessage(R.string.rate_app_description).setCancelable(false)
        .setPositiveButton(R.string.rate_app_ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(final DialogInterface dialog, final int id) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // If no installed app handles the market: scheme, startActivity throws
            // ActivityNotFoundException, which is caught and logged below.
            intent.setData(Uri.parse("market://details?id=" + ctx.getPackageName()));
            try {
              ctx.startActivity(intent);
            } catch (ActivityNotFoundException ex) {
              Utils.addErrorMsg(this, "No application opens the store page", ex);
            }
            // After the store page is opened (or no app could open it) the dialog never appears
            // again unless the flag is set back to true.
            setRatingRequestDesired(false);
            dialog.dismiss();
          }
        }).setNegativeButton(R.string.rate_app_later, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(final DialogInterface dialog, final int id) {
            // Only the counter is reset and the flag stays true, so the prompt returns after ten
            // more launches.
            resetStartApp();
            dialog.cancel();
          }
        });
    AlertDialog alert = builder.create();
    alert.show();
  }

}
