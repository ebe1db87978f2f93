package com.torletec.latify.core.history.gpx;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.text.Html;
import android.widget.Toast;

import com.torletec.latify.core.data.LocationResource;
import com.torletec.latify.core.util.Utils;

import java.util.List;

/**
 * Base for exporters that write the location list to a file on external storage and can share it.
 * Subclasses supply only the file body through getContentAsString.
 */
public abstract class LocationPointsExporter {

  // Used to build export file name
  private String fileExtension;

  protected List<LocationResource> locationResources;

  private Context context;

  // Contains the full file name(name + extension)
  private String fullFileName;

  // file written label displayed to the user after the export is done
  private int fileWrittenStringId;

  protected String title;

  public LocationPointsExporter(Context context,
      String title,
      String fileExtension,
      int fileWrittenStringId,
      List<LocationResource> locationResources) {
    this.context = context;
    this.title = title;
    this.fileExtension = fileExtension;
    this.fileWrittenStringId = fileWrittenStringId;
    this.locationResources = locationResources;
  }

  public String getFileExtension() {
    return this.fileExtension;
  }

  public String getExportFilePrefix() {
    // Example: extension "gpx" gives the prefix "latify-gpx-export".
    return "latify-" + getFileExtension() + "-export";
  }

  public abstract String getContentAsString();

  /**
   * Builds the file name from time, writes the content and, when showToast is set, shows the full
   * path. Any failure is logged and false is returned, and fullFileName may already hold the new
   * name.
   */
  public boolean exportLocations(boolean showToast, long time) {
    try {
      String date = Utils.getDateFormatted(time, "dd-MM-yyyy-HH-mm-ss");

      // Example: extension "gpx" gives "latify-gpx-export-<date>.gpx". Two exports within the same
      // second produce the same name.
      this.fullFileName = getExportFilePrefix() + "-" + date + "." + getFileExtension();

      String content = getContentAsString();

      Utils.writeToExternalStorage(fullFileName, content);

      if (showToast) {
        String msgFormat = context.getString(fileWrittenStringId);
        String msg = String.format(msgFormat, Environment.getExternalStorageDirectory() + "/" + fullFileName);
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
      }
      return true;

    } catch (Exception e) {
      Utils.addErrorMsg(this,"Error creating file", e);
      return false;
    }
  }

  public void shareLocations() {
    try {

      long time = System.currentTimeMillis();

      // Must run first because it sets fullFileName, which the subject and stream URI below read.
      // No toast is shown here. A file that was not written is not offered for sharing.
      if (!exportLocations(false, time)) {
        throw new Exception("Export file not written: " + fullFileName);
      }

      // Create the Intent
      final Intent i = new Intent(android.content.Intent.ACTION_SEND);
      i.setType("text/plain");
      i.putExtra(Intent.EXTRA_SUBJECT, fullFileName);
      i.putExtra(Intent.EXTRA_TEXT,
          Html.fromHtml("<p> The following KML has been shared with you : </p><p>" + fullFileName));
      i.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + Environment.getExternalStorageDirectory() + "/"
          + fullFileName));

      this.context.startActivity(Intent.createChooser(i, "Share your " + this.fileExtension.toUpperCase() + " file"));

    } catch (Exception ex) {
      Utils.addErrorMsg(this,"Error sharing " + this.fileExtension.toUpperCase(), ex);
      Toast.makeText(context, "Error sharing " + this.fileExtension.toUpperCase(), Toast.LENGTH_LONG).show();
    }
  }
}
