/*
 * Static helpers that open the app's screens with explicit Intents, passing their inputs as extras
 * under string keys that the target activities must read back. Each method builds the Intent, adds
 * its extras and calls startActivity on the given Context. The Context must be able to start
 * activities.
 */
package com.torletec.latify.core.util;

import android.content.Context;
import android.content.Intent;

import com.torletec.latify.core.data.LocationResource;
import com.torletec.latify.core.fusiontables.FusionTableViewer;
import com.torletec.latify.core.google.docs.model.DocumentListEntry;
import com.torletec.latify.core.history.HistoryBasedMapNoDragDrop;
import com.torletec.latify.core.storage.FusionTableInfo;
import com.torletec.latify.core.storage.FusionTablesOverview;

import java.io.Serializable;
import java.util.Calendar;
import java.util.List;

public class ActivityUtils {

	public static void showMapHistory(Context context, Calendar fromCal,
			Calendar toCal, List<LocationResource> allLocations) {
		Intent i = new Intent(context, HistoryBasedMapNoDragDrop.class);
		i.putExtra("RANGE_FROM_CAL", fromCal);
		i.putExtra("RANGE_TO_CAL", toCal);
		// The list is cast to Serializable so it travels as one extra. The cast throws
		// ClassCastException if the runtime list type is not Serializable.
		i.putExtra("HISTORY_ALL_LOCATION_RESOURCES",
				(Serializable) allLocations);

		context.startActivity(i);
	}

	public static void showFusionTableViewer(Context context,
			String fusionTableId, String fusionTableName) {
		Intent i = new Intent(context, FusionTableViewer.class);
		i.putExtra(
				"INTENT_EXTRA_FUSIONTABLEVIEWER_FUSIONTABLE_ID",
				fusionTableId);
		i.putExtra(
				"INTENT_EXTRA_FUSIONTABLEVIEWER_FUSIONTABLE_NAME",
				fusionTableName);

		context.startActivity(i);
	}

	public static void showFusionTableOverview(Context context) {
		Intent i = new Intent(context, FusionTablesOverview.class);
		context.startActivity(i);
	}

	public static void showFusionTableInfo(Context context,
			DocumentListEntry documentListEntry) {
		Intent i = new Intent(context, FusionTableInfo.class);

		// These keys use a dotted intent namespace, unlike the plain keys in the other methods.
		// FusionTableInfo must read the same three strings.
		i.putExtra("com.torletec.latify.intent.fusiontable.id",
				documentListEntry.getTableId());
		i.putExtra("com.torletec.latify.intent.fusiontable.title",
				documentListEntry.title);
		i.putExtra("com.torletec.latify.intent.fusiontable.modificationdate",
				documentListEntry.getFormattedUpdateDate());

		context.startActivity(i);
	}
}
