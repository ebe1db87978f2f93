/*
 * Unit tests for parsing "key=value,…" configs into a map, applying that map to a
 * PollingProfileData, and round-tripping a profile through toLocaleString. parsed() starts from
 * one fixed home profile, so each assertion shows which fields a config changes and which keep
 * their starting values.
 */
package com.torletec.latify.core.location.polling.profiles;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Map;

public class PollingProfileDataTest {

	private static PollingProfileData parsed(String config) {
		// The 600000 ms polling interval given here is the one the last assertion expects to
		// survive a config that doesn't name it.
		PollingProfileData data = new PollingProfileData("home", "2", 600000, 0, false, true, 0, 3, 0, 0);
		data.assignProperties(PollingProfileData.getProperties(config));
		return data;
	}

	@Test
	public void configKeepsOnlyWellFormedPairsTheLastOneWinning() {
		// "b" has no '=', "c=2=3" has two and "d=" has an empty value, so all three are dropped;
		// the later a=4 replaces a=1.
		Map<String, String> properties = PollingProfileData.getProperties("a=1,b,c=2=3,d=,a=4");
		assertEquals(1, properties.size());
		assertEquals("4", properties.get("a"));
	}

	@Test
	public void intervalsAreSecondsWithFloorsAndUnknownValuesKeepTheirDefaults() {
		PollingProfileData data = parsed("polling_interval=10,republish_interval=900,wifi_fallback_on_gps_failure_int=1,wifi_fallback=TRUE,wifi_prefer=maybe,sync_strategy=wifi");
		// A 10 s interval is raised to 30000 ms, while 0 (checked below) stays 0.
		assertEquals(30000, data.getPollingInterval());
		assertEquals(900000, data.getRefreshInterval());
		assertEquals(3, data.getWifiFallBackOnGpsFailure());
		assertEquals(true, data.isWifiFallbackEnabled());
		assertEquals(false, data.isPreferWifi());
		// Sync strategy words map to codes: "wifi" and "sometimes" give "1", "never" gives "0".
		assertEquals("1", data.getSyncStrategy());
		assertEquals(0, parsed("polling_interval=0").getPollingInterval());
		assertEquals("0", parsed("sync_strategy=never").getSyncStrategy());
		assertEquals("1", parsed("sync_strategy=sometimes").getSyncStrategy());
		assertEquals(600000, parsed("minimum_distance=25").getPollingInterval());
	}

	@Test
	public void localeStringReadsBackToTheSameProfile() {
		PollingProfileData data = new PollingProfileData("travel", "0", 120000, 1800000, true, false, 50, 5, 100, 60000);
		PollingProfileData back = new PollingProfileData("travel", null, 0, 0, false, false, 0, 0, 0, 0);
		// back starts with null and zeros, so every field that matches must have come from the
		// string.
		back.assignProperties(PollingProfileData.getProperties(data.toLocaleString()));
		assertEquals(data.toLocaleString(), back.toLocaleString());
	}
}
