/*
 * Robolectric tests of the FusionTablesSetup screen and of FusionTableService. The first builds
 * the screen after sign-in and checks which section shows, that there is no options menu, and
 * where the store icon leads. The second works through the service alone: it creates a table,
 * finds it again by listing every table, checks it and drops it. Both tests start TestSupport's
 * services and sign in before anything else.
 */
package com.torletec.latify.core.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;

import com.torletec.latify.core.R;
import com.torletec.latify.core.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FusionTablesSetupTest {

	@Test
	public void theLiteEditionShowsOnlyTheFreeSectionWithTheStoreLink() throws Exception {
		// Sign-in has to come before the activity is built, since setup() runs the whole start of
		// the lifecycle at once.
		TestSupport.signIn(TestSupport.startServices());
		FusionTablesSetup setup = Robolectric.buildActivity(FusionTablesSetup.class).setup().get();
		assertEquals(View.VISIBLE, setup.findViewById(R.id.intro_section_free).getVisibility());
		assertEquals(View.GONE, setup.findViewById(android.R.id.empty).getVisibility());
		// A false return from onCreateOptionsMenu means the screen shows no options menu.
		assertFalse(setup.onCreateOptionsMenu(new RoboMenu(setup)));
		setup.findViewById(R.id.marketicon).performClick();
		// The click must start an activity whose data is the store page for this package.
		assertEquals("market://details?id=com.torletec.latify", shadowOf(setup).getNextStartedActivity().getDataString());
	}

	@Test
	public void behindTheGateTablesAreListedCheckedAndDropped() throws Exception {
		Context context = TestSupport.startServices();
		// The service is built from the context and the result of signIn, so the screen plays no
		// part in this test.
		FusionTableService service = new FusionTableService(context, TestSupport.signIn(context));
		String id = service.createGeoTable("Setup trip");
		assertEquals("Setup trip", name(service, id));
		assertTrue(service.verifyGeoTable(id));
		assertFalse(service.isTablePublic(id));

		service.dropTable(id);
		// Once the table is dropped, its id is missing from getFusionTables, so name returns null.
		assertEquals(null, name(service, id));
	}

	/**
	 * Matches each listed table on its "table id" entry and returns the "name" of the first match,
	 * or null when nothing matches.
	 */
	private static String name(FusionTableService service, String id) throws Exception {
		for (Map<String, String> table : service.getFusionTables()) {
			if (table.get("table id").equals(id)) {
				return table.get("name");
			}
		}
		return null;
	}
}
