package com.torletec.latify.core.fusiontables;

import static com.torletec.latify.core.TestSupport.idle;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.torletec.latify.core.R;
import com.torletec.latify.core.TestSupport;
import com.torletec.latify.core.data.LocationResource;
import com.torletec.latify.core.storage.FusionTableService;
import com.torletec.latify.core.util.LatifyPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class FusionTableViewerTest {

	@Test
	public void theViewerShowsTheTripsRowsAndPicksUpNewOnesWhileTheClockIsOn() throws Exception {
		Context context = TestSupport.startServices();
		LatifyPreferences preferences = TestSupport.signIn(context);
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		FusionTableService service = new FusionTableService(context, preferences);
		String id = service.createGeoTable("Viewed trip");
		preferences.setFusionTableId(id);
		service.insertLocationIntoGeoTable(new LocationResource("2000", 50.2, 4.2));
		service.insertLocationIntoGeoTable(new LocationResource("1000", 50.1, 4.1));

		ActivityController<FusionTableViewer> controller = Robolectric.buildActivity(FusionTableViewer.class,
				new Intent().putExtra("INTENT_EXTRA_FUSIONTABLEVIEWER_FUSIONTABLE_ID", id)
						.putExtra("INTENT_EXTRA_FUSIONTABLEVIEWER_FUSIONTABLE_NAME", "Viewed trip")).setup();
		FusionTableViewer viewer = controller.get();
		idle();
		SeekBar seekBar = (SeekBar) viewer.findViewById(R.id.seekbar);
		TextView intro = (TextView) viewer.findViewById(R.id.fusion_table_viewer_text);
		assertEquals(2, markers(viewer));
		assertEquals(1, seekBar.getProgress());
		assertEquals("Location 2/2 at " + new LocationResource("2000", 50.2, 4.2).getDateFormatted(), text(viewer, R.id.pin_info));
		assertEquals("Location data for Viewed trip. Click on the clock icon to refresh the map.", intro.getText().toString());

		viewer.findViewById(R.id.clock).performClick();
		assertEquals("Location data for Viewed trip will be refreshed every 5 seconds", intro.getText().toString());
		service.insertLocationIntoGeoTable(new LocationResource("3000", 50.3, 4.3));
		for (int i = 0; i < 100 && seekBar.getProgress() < 2; i++) {
			Thread.sleep(50);
			idle();
		}
		assertEquals(3, markers(viewer));
		assertEquals(2, seekBar.getProgress());
		controller.pause();
	}

	private static int markers(FusionTableViewer viewer) {
		return ((ItemizedOverlay<?>) ((MapView) viewer.findViewById(R.id.map)).getOverlays().get(0)).size();
	}

	private static String text(FusionTableViewer viewer, int id) {
		return ((TextView) viewer.findViewById(id)).getText().toString();
	}

}
