/*
 * Tests the trips overview screen and the FusionTableService calls behind it. Setup signs in,
 * clears the record target, runs AsyncTasks inline and builds a service that the tests use to seed
 * tables, read documents and ACLs, and drop tables. Screen tests open the overview with open(),
 * find rows by title with row(), and drive quick-action popups, long-press menus and dialogs
 * through the helpers at the end. Gated actions must answer with a lite-version message. One test
 * changes the package name to reach the code behind the gate.
 */
package com.torletec.latify.core.storage;

import static com.torletec.latify.core.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.torletec.latify.core.R;
import com.torletec.latify.core.TestSupport;
import com.torletec.latify.core.data.LocationResource;
import com.torletec.latify.core.google.docs.model.AclRole;
import com.torletec.latify.core.google.docs.model.DocumentListEntry;
import com.torletec.latify.core.location.gps.poller.LocationReceiver;
import com.torletec.latify.core.util.LatifyPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.text.DateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * The trips overview of the lite edition against the stand-in Fusion Tables and Docs server, and
 * the service calls that lie behind its gates.
 */
@RunWith(RobolectricTestRunner.class)
public class FusionTablesOverviewTest {

	private Context context;
	private LatifyPreferences preferences;
	private FusionTableService service;
	/**
	 * Replaced by every call to open(), so helpers always act on the latest screen.
	 */
	private FusionTablesOverview overview;

	@Before
	public void signedInWithNoTarget() throws Exception {
		context = TestSupport.startServices();
		preferences = TestSupport.signIn(context);
		// With no target set, no row starts out marked as recording.
		preferences.clearFusionTableId();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		service = new FusionTableService(context, preferences);
	}

	@Test
	public void aTappedTripIsVerifiedAndBecomesTheRecordTarget() throws Exception {
		String id = service.createGeoTable("Tapped trip");
		TimeZone zone = TimeZone.getDefault();
		// A zone two hours from UTC makes the shown time differ from the feed's; the finally block
		// restores the zone even if the assertion fails.
		TimeZone.setDefault(TimeZone.getTimeZone("GMT+02:00"));
		try {
			open();
			// the feed's UTC time is shown in the device's zone
			Date updated = Date.from(Instant.parse(trip(id).updated));
			assertEquals(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(updated),
					text(row("Tapped trip"), R.id.row_tablemodified));
		} finally {
			TimeZone.setDefault(zone);
		}
		// Looked up again outside the try block.
		View row = row("Tapped trip");
		assertEquals("Latify User (latify.user@gmail.com)", text(row, R.id.row_tableowner));

		ListView list = overview.getListView();
		// The row's position is its index among the list's children; idle lets the verification
		// task finish before the target is checked.
		list.performItemClick(row, list.indexOfChild(row), 0);
		idle();
		assertEquals(id, preferences.getFusionTableId());
		assertEquals("Locations will now be recorded to Tapped trip", ShadowToast.getTextOfLatestToast());
		// The row is looked up again because the list is redrawn once the target changes.
		assertEquals("Tapped trip (recording)", text(row("Tapped trip"), R.id.row_tablename));
	}

	@Test
	public void quickActionsGiveInfoViewAndStopWhileRecordShareAndRemoveStayGated() throws Exception {
		String id = service.createGeoTable("Quick trip");
		// A reader is added so the info screen has a reader to list.
		service.updateAcl(trip(id), AclRole.READER, "friend@example.com");
		preferences.setFusionTableId(id);
		// One inserted row makes the info screen's record count 1.
		service.insertLocationIntoGeoTable(new LocationResource("1000", 50.1, 4.1));
		String other = service.createGeoTable("Other trip");
		open();
		// Returning false means the overview shows no options menu.
		assertFalse(overview.onCreateOptionsMenu(new RoboMenu(overview)));

		// A trip that is not the target offers Start recording; the target (checked below) offers
		// Stop recording instead.
		assertEquals("[Trip info, Share trip, Start recording, View trip]", quickAction("Other trip").toString());
		click("Start recording");
		assertEquals("recording is not supported in the lite version.", popupMessage());
		quickAction("Other trip");
		click("Share trip");
		assertEquals("Sharing is not supported in the lite version.", popupMessage());
		// Neither gated action changed the record target.
		assertEquals(id, preferences.getFusionTableId());

		assertEquals("[Trip info, Share trip, Stop recording, View trip]", quickAction("Quick trip").toString());
		click("Trip info");
		// The info screen is built from the intent the overview started; idle lets its loading
		// finish.
		FusionTableInfo info = Robolectric.buildActivity(FusionTableInfo.class, next()).setup().get();
		idle();
		assertEquals("Quick trip", text(info, R.id.fusion_table_name_value));
		assertEquals("1", text(info, R.id.fusion_table_nrofrecords_value));
		assertEquals("latify.user@gmail.com", text(info, R.id.fusion_table_owners_value));
		assertEquals("friend@example.com", text(info, R.id.fusion_table_readers_value));
		assertEquals("N/A", text(info, R.id.fusion_table_contributors_value));

		quickAction("Quick trip");
		click("View trip");
		assertEquals(id, next().getStringExtra("INTENT_EXTRA_FUSIONTABLEVIEWER_FUSIONTABLE_ID"));
		quickAction("Quick trip");
		click("Stop recording");
		assertNull(preferences.getFusionTableId());
		assertEquals("Quick trip", text(row("Quick trip"), R.id.row_tablename));
		service.dropTable(other);
	}

	@Test
	public void aLongPressedTripIsSharedOrRemovedOnlyOutsideTheLiteEdition() throws Exception {
		String id = service.createGeoTable("Pressed trip");
		open();
		longPress("Pressed trip", "Share trip");
		assertEquals("Sharing is not supported in the lite version.", popupMessage());
		longPress("Pressed trip", "Delete trip");
		assertEquals("Removing is not supported in the lite version.", popupMessage());
		// The unchanged title shows the gated delete removed nothing.
		assertEquals("Pressed trip", trip(id).title);

		// Behind the gate: the same code as the full edition runs it, under the full edition's package.
		Object loadedApk = ReflectionHelpers.getField(((Application) context).getBaseContext(), "mPackageInfo");
		// Changing the package name on the base context's LoadedApk makes the app report the full
		// edition's package. The service and the overview are then rebuilt so they read it.
		ReflectionHelpers.setField(loadedApk, "mPackageName", "com.torletec.latify");
		service = new FusionTableService(context, TestSupport.signIn(context));
		open();
		longPress("Pressed trip", "Share trip");
		// This cursor answers the email query for the picked contact with a single address.
		RoboCursor contact = new RoboCursor();
		contact.setColumnNames(Arrays.asList(Email.DATA));
		contact.setResults(new Object[][] { { "friend@example.com" } });
		shadowOf(context.getContentResolver()).setCursor(Email.CONTENT_URI, contact);
		// Hands the overview the result of the activity it started, as if a contact was picked.
		shadowOf(overview).receiveResult(next(), Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.android.contacts/contacts/7")));
		// The first dialog lists the contact's addresses, and index 0 is the only one.
		choose(0);
		choose(0); // Read
		assertEquals(AclRole.READER, service.getAcl(id).getAclEntryForUser("friend@example.com").aclRole);
		longPress("Pressed trip", "Delete trip");
		// A null result means the table is gone from the documents list.
		assertNull(trip(id));
	}

	@Test
	public void behindTheGatesATripIsCreatedSharedAndRemoved() throws Exception {
		String id = service.createGeoTable("Shared trip");
		// Verification succeeds for an existing table and, as checked at the end, fails once it is
		// dropped.
		assertTrue(service.verifyGeoTable(id));
		DocumentListEntry trip = trip(id);
		assertEquals("Shared trip", trip.title);

		service.updateAcl(trip, AclRole.READER, "friend@example.com");
		assertEquals(AclRole.READER, service.getAcl(id).getAclEntryForUser("friend@example.com").aclRole);
		service.updateAcl(trip, AclRole.WRITER, "friend@example.com");
		assertEquals(AclRole.WRITER, service.getAcl(id).getAclEntryForUser("friend@example.com").aclRole);
		assertEquals(2, service.getAcl(id).acls.size());
		// A null role removes the friend's entry altogether.
		service.updateAcl(trip, null, "friend@example.com");
		assertNull(service.getAcl(id).getAclEntryForUser("friend@example.com"));

		service.dropTable(id);
		assertNull(trip(id));
		assertFalse(service.verifyGeoTable(id));
	}

	@Test
	public void aPolledLocationIsRecordedToTheTargetTrip() throws Exception {
		String id = service.createGeoTable("Recorded trip");
		preferences.setFusionTableId(id);
		Location fix = new Location("gps");
		fix.setLatitude(50.85);
		fix.setLongitude(4.35);
		fix.setAccuracy(5);
		// A fixed time makes the stored timestamp string exact.
		fix.setTime(1300000000000L);
		// No idle or wait follows, so the row must be written by the time onReceive returns.
		new LocationReceiver().onReceive(context, new Intent().putExtra("com.commonsware.cwac.locpoll.EXTRA_LOCATION", fix));

		List<LocationResource> rows = service.getFusionTableData(id, null);
		assertEquals(1, rows.size());
		assertEquals("1300000000000", rows.get(0).getTimestampMs());
		assertEquals(50.85, rows.get(0).getLatitude(), 0);
		assertEquals(4.35, rows.get(0).getLongitude(), 0);
	}

	private void open() {
		overview = Robolectric.buildActivity(FusionTablesOverview.class).setup().get();
		idle();
	}

	private DocumentListEntry trip(String id) throws Exception {
		// A linear search of the listed documents by table id; the null result when nothing
		// matches is what tests use to show a table was dropped.
		for (DocumentListEntry trip : service.getFusionTableDocuments()) {
			if (trip.getTableId().equals(id)) {
				return trip;
			}
		}
		return null;
	}

	/** The list's row that shows the trip, laid out as on the screen. */
	private View row(String title) {
		ListView list = overview.getListView();
		// Robolectric does not lay out views by itself, so the list is measured and laid out at
		// 480×4000 px to create its child rows.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 4000);
		for (int i = 0; i < list.getChildCount(); i++) {
			// startsWith lets a title match even when the row adds " (recording)".
			if (text(list.getChildAt(i), R.id.row_tablename).startsWith(title)) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	/** Long-presses the trip's row and picks the choice from its context menu. */
	private void longPress(String title, String choice) {
		row(title).performLongClick();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		// Clicks every menu item whose text equals the choice.
		for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
			if (menu.getListView().getAdapter().getItem(i).toString().equals(choice)) {
				shadowOf(menu).clickOnItem(i);
			}
		}
		idle();
	}

	/** Checks the item in the latest dialog and confirms it. */
	private static void choose(int item) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(dialog).clickOnItem(item);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling runs the work started by confirming before the caller checks results.
		idle();
	}

	/** Opens the row's quick action and gives the titles it offers. */
	private List<String> quickAction(String title) {
		// The row's share icon opens the quick-action popup.
		row(title).findViewById(R.id.fusiontable_share_icon).performClick();
		List<String> titles = new ArrayList<String>();
		// The popup's content holds one TextView per action, in the order shown.
		ViewGroup items = popupItems();
		for (int i = 0; i < items.getChildCount(); i++) {
			titles.add(((TextView) items.getChildAt(i)).getText().toString());
		}
		return titles;
	}

	private void click(String title) {
		ViewGroup items = popupItems();
		for (int i = 0; i < items.getChildCount(); i++) {
			if (((TextView) items.getChildAt(i)).getText().toString().equals(title)) {
				items.getChildAt(i).performClick();
			}
		}
		idle();
	}

	private ViewGroup popupItems() {
		// Robolectric records the application's latest popup window, which is the one just opened.
		return (ViewGroup) shadowOf(overview.getApplication()).getLatestPopupWindow().getContentView();
	}

	private String popupMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private Intent next() {
		// Each call consumes the next recorded activity start, so a test calls it once per started
		// activity.
		return shadowOf(overview).getNextStartedActivity();
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/**
	 * Same lookup as above, for a whole screen rather than a row.
	 */
	private static String text(android.app.Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

}
