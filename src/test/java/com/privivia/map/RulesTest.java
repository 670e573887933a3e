/*
 * Checks the rules behind the panel figures and files by driving MainActivity through AppDriver.
 * It covers distance units, coordinate formats, the chronometer and KML merging. It also covers
 * loading the app's own merged files and a reversed route as routes, and the ranges of the
 * note-number and total dialogs. Settings change mid-run through applySettings, which opens Setup,
 * stores the new values and returns, so the app reloads them.
 */
package com.privivia.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import org.junit.Test;
import org.mapsforge.android.maps.overlay.Kept;
import org.robolectric.shadows.ShadowAlertDialog;
import org.w3c.dom.Document;

/** The rules that the trip computer rests on: units, formats, files, routes and the number dialogs. */
public class RulesTest extends AppDriver {

	/** Settings changed, then Setup left, as the options menu does it. */
	static void applySettings(MainActivity activity, String... pairs) {
		// Menu item 4 is Setup; values set while it is open take effect on the cancelled return.
		shadowOf(activity).clickMenuItem(4);
		set(pairs);
		leaveSettings(activity);
	}

	/** The partial distance after a running trip of 0.001 degrees of latitude. */
	static String tripOfOneThousandth() throws Exception {
		// A running trip over 0.001 degrees of latitude, about 111 m.
		MainActivity activity = start();
		fix(38.700, -9.1, 0, 10);
		tap(activity);
		fix(38.701, -9.1, 0, 10);
		// Clears trip state and files so the next call starts fresh; the activity itself stays.
		resetTrip();
		return panel(activity, COUNTER, true);
	}

	@Test
	public void distancesFollowTheChosenUnit() throws Exception {
		assertEquals("0.11", tripOfOneThousandth());
		set("pref_KM", "0.621371");
		// With pref_KM at 0.621371, 0.111 × 0.621 = 0.069, shown as 0.07.
		assertEquals("0.07", tripOfOneThousandth());
		set("pref_KM", "2");
		// With pref_KM at 2 the factor comes from unidade1, so 0.111 × 10 = 1.11. A factor of 0.0
		// gives plain km again, 0.11.
		prefMap().edit().putString("unidade1", "10").commit();
		assertEquals("1.11", tripOfOneThousandth());
		prefMap().edit().putString("unidade1", "0.0").commit();
		assertEquals("0.11", tripOfOneThousandth());
	}

	@Test
	public void coordinatesShowInEachFormatWithTheirHemisphere() throws Exception {
		MainActivity activity = start();
		fix(-38.5125, 9.5125, 0, 0);
		assertEquals("E 9.51250000", panel(activity, COORDS, false));
		assertEquals("S 38.51250000", panel(activity, COORDS, true));
		// 0.5125 degrees is 30.75 minutes, so 30'45.000" or 30.750', with S and E taken from the
		// signs.
		applySettings(activity, "listLatLon", "1");
		assertEquals("E 09º30'45.000\"", panel(activity, COORDS, false));
		assertEquals("S 38º30'45.000\"", panel(activity, COORDS, true));
		applySettings(activity, "listLatLon", "2");
		assertEquals("E 09º30.750'", panel(activity, COORDS, false));
		assertEquals("S 38º30.750'", panel(activity, COORDS, true));
		fix(38.7, -9.1, 0, 0);
		// 9.1 degrees is 9º06.000', with the degrees padded to two digits.
		assertEquals("W 09º06.000'", panel(activity, COORDS, false));
		assertEquals("N 38º42.000'", panel(activity, COORDS, true));
		applySettings(activity, "listLatLon", "3");
		assertEquals("29 N 491304.38 4283490.85", panel(activity, COORDS, true));
		applySettings(activity, "listLatLon", "4");
		assertEquals("29SMC9130483490", panel(activity, COORDS, true));
		applySettings(activity, "listLatLon", "0");
		// At exactly 0, 0 the letters shown are W and S.
		fix(0, 0, 0, 0);
		assertEquals("W 0.00000000", panel(activity, COORDS, false));
		assertEquals("S 0.00000000", panel(activity, COORDS, true));
	}

	@Test
	public void theChronometerRunsFromStartAndStopsWithTheTrip() throws Exception {
		set("listExtra1", "10");
		MainActivity activity = start();
		fix(38.7, -9.1, 0, 0);
		tap(activity);
		tick();
		// 360000500 ms is 100 h and 0.5 s, so a tick later the hours show three digits, 100:00:01.
		MainActivity.TimeInicio = System.currentTimeMillis() - 360000500L;
		tick();
		assertEquals("100:00:01", panel(activity, ROW1, false));
		press(activity, 1100);
		// After the stop, the shown time no longer moves with the ticks.
		String stopped = panel(activity, ROW1, false);
		tick();
		assertEquals(stopped, panel(activity, ROW1, false));
		tap(activity);
		assertEquals("00:00:00", panel(activity, ROW1, false));
	}

	@Test
	public void kmlNotesStayWellFormedAndMergeWithTheTrackOnStop() throws Exception {
		stoppedTrip("2", "Placemark");
		Document merged = xml(written("NT"));
		// The merged KML holds five placemarks. The third name element is the track file's name,
		// and the track's coordinates are longitude,latitude,altitude for two points, the first at
		// 38.7002 and 11 m.
		assertEquals(5, merged.getElementsByTagName("Placemark").getLength());
		assertEquals("T" + written("T2").getName().substring(1), merged.getElementsByTagName("name").item(2).getTextContent());
		String[] track = merged.getElementsByTagName("coordinates").item(0).getTextContent().trim().split("\\s+");
		assertEquals("-9.10000000,38.70020000,11.0", track[0]);
		assertEquals(2, track.length);
	}

	/** A stopped trip, reset, then its NT file picked as the route. */
	static MainActivity tripThenRoute(String format, String tag) throws Exception {
		MainActivity activity = stoppedTrip(format, tag);
		// The tap resets the stopped trip. The NT file is then stored as the route, and an empty
		// applySettings makes the app load it.
		tap(activity);
		prefMap().edit().putString("TrackFileKmlGpx", written("NT").getAbsolutePath()).putBoolean("TrackRun", true).commit();
		applySettings(activity);
		return activity;
	}

	@Test
	public void theAppsOwnMergedFilesLoadAsRoutes() throws Exception {
		MainActivity activity = tripThenRoute("1", "wpt");
		// Only the two logged track points form the route, and the GPX file also yields four note
		// items.
		assertLatitudes(Kept.lastWay(activity.wayOverlayToEnd), 38.7002, 38.7004);
		assertEquals(4, Kept.items(activity.itemizedOverlay).size());
		resetTrip();
		activity = tripThenRoute("2", "Placemark");
		assertLatitudes(Kept.lastWay(activity.wayOverlayToEnd), 38.7002, 38.7004);
		fix(38.7001, -9.1, 0, 0);
		assertEquals(0.033, MainActivity.numDistToTrack, 0.001);
	}

	@Test
	public void aReverseRouteRunsToItsFirstPoint() throws Exception {
		// With TRACK_DIRECTO false the route runs backwards, ending at 38.700.
		prefMap().edit().putString("TrackFileKmlGpx", MainActivityTest.writeRoute().getPath())
				.putBoolean("TrackRun", true).putBoolean("TRACK_DIRECTO", false).commit();
		MainActivity activity = start();
		fix(38.7042, -9.1, 0, 5);
		// From 38.7042 it is about 22 m to the nearest point, 38.704, and 0.0042 degrees, about
		// 0.468 km, to 38.700. The line lists the points still ahead, then the position.
		assertEquals(0.022, MainActivity.numDistToTrack, 0.001);
		assertEquals(0.468, MainActivity.numDistanciaEndTrack, 0.002);
		assertLatitudes(Kept.lastWay(activity.wayOverlayToEnd), 38.700, 38.701, 38.702, 38.703, 38.7042);
		fix(38.7021, -9.1, 0, 5);
		// At 38.7021, 0.0021 degrees, about 0.234 km, remain.
		assertEquals(0.234, MainActivity.numDistanciaEndTrack, 0.002);
		fix(38.7009, -9.1, 0, 5);
		// At 38.7009, about 100 m from the first point, the route is done.
		assertFalse(activity.TrackRun);
	}

	@Test
	public void noteNumberAndTotalTakeOnlyNumbersInRange() throws Exception {
		MainActivity activity = start();
		shadowOf(activity).clickMenuItem(1);
		MainActivityTest.answer("12");
		// 0, 900 and -3 are each turned down, leaving the value at 12.
		for (String wrong : new String[] {"0", "900", "-3"}) {
			shadowOf(activity).clickMenuItem(1);
			MainActivityTest.answer(wrong);
		}
		assertEquals(12, MainActivity.numNota, 0);
		shadowOf(activity).clickMenuItem(1);
		// Text that is not a number gets a Not a number message and changes nothing.
		MainActivityTest.answer("x1");
		assertEquals("Not a number", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(12, MainActivity.numNota, 0);

		shadowOf(activity).clickMenuItem(2);
		MainActivityTest.answer("899,9");
		shadowOf(activity).clickMenuItem(2);
		// 899.9 is accepted but 900 is not, and an empty entry counts as not a number.
		MainActivityTest.answer("900");
		assertEquals(899.9, MainActivity.numTotal, 1e-9);
		shadowOf(activity).clickMenuItem(2);
		MainActivityTest.answer("");
		assertEquals("Not a number", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(899.9, MainActivity.numTotal, 1e-9);
	}
}
