/*
 * Checks FusionTableViewer against a geo table created through FusionTableService. The first test
 * loads the rows as map markers and seek-bar positions, then turns on the clock refresh and checks
 * that new rows show only once the main looper runs. The second replays the trip and checks that
 * the seek bar moves only on the main thread, and that a stop or a seek-bar drag before a queued
 * replay starts leaves play usable. ShadowPausedAsyncTask.overrideExecutor decides where the
 * viewer's AsyncTasks run: inline, on a new thread, or queued in a list the test runs by hand.
 */
package com.torletec.latify.core.fusiontables;

import static com.torletec.latify.core.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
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

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FusionTableViewerTest {

	@Test
	public void theViewerShowsTheTripsRowsAndPicksUpNewOnesWhileTheClockIsOn() throws Exception {
		Context context = TestSupport.startServices();
		LatifyPreferences preferences = TestSupport.signIn(context);
		// Runs AsyncTasks inline on the calling thread, so loading during setup completes before
		// the checks.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		FusionTableService service = new FusionTableService(context, preferences);
		String id = service.createGeoTable("Viewed trip");
		preferences.setFusionTableId(id);
		service.insertLocationIntoGeoTable(new LocationResource("2000", 50.2, 4.2));
		// Rows are inserted with the newer timestamp first.
		service.insertLocationIntoGeoTable(new LocationResource("1000", 50.1, 4.1));

		ActivityController<FusionTableViewer> controller = Robolectric.buildActivity(FusionTableViewer.class,
				new Intent().putExtra("INTENT_EXTRA_FUSIONTABLEVIEWER_FUSIONTABLE_ID", id)
						.putExtra("INTENT_EXTRA_FUSIONTABLEVIEWER_FUSIONTABLE_NAME", "Viewed trip")).setup();
		FusionTableViewer viewer = controller.get();
		idle();
		SeekBar seekBar = (SeekBar) viewer.findViewById(R.id.seekbar);
		TextView intro = (TextView) viewer.findViewById(R.id.fusion_table_viewer_text);
		assertEquals(2, markers(viewer));
		// The seek bar ends at index 1 of 2, and the pin info names the fix with timestamp 2000.
		assertEquals(1, seekBar.getProgress());
		assertEquals("Location 2/2 at " + new LocationResource("2000", 50.2, 4.2).getDateFormatted(), text(viewer, R.id.pin_info));
		assertEquals("Location data for Viewed trip. Click on the clock icon to refresh the map.", intro.getText().toString());

		// Inserted before the clock is turned on, so a refresh tick can pick it up.
		service.insertLocationIntoGeoTable(new LocationResource("3000", 50.3, 4.3));
		viewer.findViewById(R.id.clock).performClick();
		assertEquals("Location data for Viewed trip will be refreshed every 5 seconds", intro.getText().toString());
		idle();
		// the tick's rows reach the list and the map only when the main thread runs
		for (int i = 0; i < 100 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
			Thread.sleep(50);
		}
		assertEquals(2, viewer.allLocationResources.size());
		assertEquals(2, markers(viewer));
		// Idles the looper until the seek bar reaches index 2, the third row.
		for (int i = 0; i < 100 && seekBar.getProgress() < 2; i++) {
			Thread.sleep(50);
			idle();
		}
		assertEquals(3, markers(viewer));
		assertEquals(2, seekBar.getProgress());
		controller.pause();
	}

	@Test
	public void theReplayMovesTheMarkersOnTheMainThreadAndPlaysAgainAfterAStopBeforeItStarted() throws Exception {
		Context context = TestSupport.startServices();
		LatifyPreferences preferences = TestSupport.signIn(context);
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		FusionTableService service = new FusionTableService(context, preferences);
		String id = service.createGeoTable("Replayed trip");
		preferences.setFusionTableId(id);
		for (int i = 1; i <= 3; i++) {
			// Timestamps 1000, 2000 and 3000 at 50.1/4.1, 50.2/4.2 and 50.3/4.3.
			service.insertLocationIntoGeoTable(new LocationResource(i + "000", 50 + i / 10.0, 4 + i / 10.0));
		}
		FusionTableViewer viewer = Robolectric.buildActivity(FusionTableViewer.class,
				new Intent().putExtra("INTENT_EXTRA_FUSIONTABLEVIEWER_FUSIONTABLE_ID", id)).setup().get();
		idle();
		SeekBar seekBar = (SeekBar) viewer.findViewById(R.id.seekbar);
		// Starts the replay from the first row, so it should end at index 2.
		seekBar.setProgress(0);

		// the replay runs on its own thread, and the markers and seek bar follow on the main thread
		ShadowPausedAsyncTask.overrideExecutor(command -> new Thread(command).start());
		viewer.findViewById(R.id.play).performClick();
		// Waits up to 5 s for the replay thread to clear its in-progress state.
		for (int i = 0; i < 100 && viewer.isPlaybackInProgress(); i++) {
			Thread.sleep(50);
		}
		// The seek bar is still 0 because the replay's updates are queued on the main looper; only
		// idle moves it to 2 and shows play again.
		assertEquals(0, seekBar.getProgress());
		idle();
		assertEquals(2, seekBar.getProgress());
		assertEquals(View.VISIBLE, viewer.findViewById(R.id.play).getVisibility());

		// a replay stopped before its task started leaves play working
		List<Runnable> queued = new ArrayList<Runnable>();
		// Submitted tasks are collected without running.
		ShadowPausedAsyncTask.overrideExecutor(queued::add);
		viewer.findViewById(R.id.play).performClick();
		viewer.findViewById(R.id.stop).performClick();
		idle();
		viewer.findViewById(R.id.play).performClick();
		assertEquals(View.VISIBLE, viewer.findViewById(R.id.stop).getVisibility());
		// Each play click submitted a task, and the second play shows stop although the first
		// replay was stopped before it ran.
		assertEquals(2, queued.size());

		// a drag on the seek bar while that replay waits to start stops it at once, and it plays on from the chosen point
		SeekBar.OnSeekBarChangeListener listener = shadowOf(seekBar).getOnSeekBarChangeListener();
		// onStartTrackingTouch must return within 2 s; if it waits on playbackInProgress, the
		// watchdog clears that field and the assertion fails.
		assertTrue(TestSupport.returnsAtOnce(viewer, "playbackInProgress", () -> listener.onStartTrackingTouch(seekBar)));
		seekBar.setProgress(1);
		listener.onStopTrackingTouch(seekBar);
		// The map is centred on row index 1: 50.2 degrees is 50200000 in E6 units.
		assertEquals(50200000, ((MapView) viewer.findViewById(R.id.map)).getMapCenter().getLatitudeE6());
		// Releasing the drag submitted a third task; running it replays from index 1 to 2 and
		// brings back the play button.
		assertEquals(3, queued.size());
		queued.get(2).run();
		idle();
		assertEquals(2, seekBar.getProgress());
		assertEquals(View.VISIBLE, viewer.findViewById(R.id.play).getVisibility());
	}

	private static int markers(FusionTableViewer viewer) {
		// Takes the first map overlay as the marker overlay; its size is the marker count.
		return ((ItemizedOverlay<?>) ((MapView) viewer.findViewById(R.id.map)).getOverlays().get(0)).size();
	}

	private static String text(FusionTableViewer viewer, int id) {
		return ((TextView) viewer.findViewById(id)).getText().toString();
	}

}
