/*
 * Exercises MainActivity end to end through AppDriver. Each test starts the activity and feeds it
 * timed GPS fixes, taps and menu clicks. It then checks the text last painted in the panel, the
 * overlays read through Kept, the two preference stores and the files written under external
 * storage. Trip state lives in static fields of MainActivity, which AppDriver clears before and
 * after each test, so tests also set some of those fields directly to move clocks or state.
 */
package com.privivia.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.location.LocationManager;
import android.provider.Settings;
import android.widget.Button;
import android.widget.EditText;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.mapsforge.android.maps.MapView;
import org.mapsforge.android.maps.overlay.Kept;
import org.mapsforge.android.maps.overlay.OverlayItem;
import org.mapsforge.core.GeoPoint;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.w3c.dom.Document;

/** One test for each thing the trip computer does, run as the user and the GPS run it. */
public class MainActivityTest extends AppDriver {

	@Test
	public void firstStartCopiesTheBundledMapAndBuildsTheScreen() {
		// A stored map whose file is gone counts as none.
		prefMap().edit().putString("LoadMapFile", MAPS + "gone.map").commit();
		MainActivity activity = start();

		assertTrue(new File(MAPS + "world.map").isFile());
		assertFalse(new File(MAPS + "world.mp3").exists());
		assertTrue(new File(MAPS + "theme1.xml").isFile());
		// The stale path is replaced by the path of the copied map.
		assertEquals(MAPS + "world.map", prefMap().getString("LoadMapFile", ""));
		assertEquals("READY", status(activity));
		assertEquals("0.00", panel(activity, COUNTER, true));
		assertEquals("No GPS fix", panel(activity, COORDS, false));
		// The overlay order is asserted exactly: track, GPS circle, line to the end, then the note
		// items.
		assertEquals(Arrays.asList(activity.wayOverlay, activity.circleOverlay, activity.wayOverlayToEnd,
				activity.itemizedOverlay), mapView(activity).getOverlays());
		// Starting registers at least one GPS location request.
		assertFalse(shadowOf(locationManager()).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
	}

	@Test
	public void aFixShowsItsCoordinatesAndMovesCircleAndMap() {
		MainActivity activity = start();
		fix(38.7, -9.1, 0, 0);

		// Longitude goes on the left and latitude on the right, each with its hemisphere letter
		// and eight decimals.
		assertEquals("W 9.10000000", panel(activity, COORDS, false));
		assertEquals("N 38.70000000", panel(activity, COORDS, true));
		assertEquals(38.7, Kept.circle(activity.circleGPS).getLatitude(), 1e-6);
		MapView mapView = mapView(activity);
		Point centre = mapView.getProjection().toPixels(new GeoPoint(38.7, -9.1), new Point());
		// The fix lands on the map view's centre pixel, so the map followed it.
		assertEquals(new Point(mapView.getWidth() / 2, mapView.getHeight() / 2), centre);
	}

	@Test
	public void aTripCountsOnlyWhileRunning() throws Exception {
		set("listExtra2", "1", "listExtra3", "7", "listExtra4", "8");
		MainActivity activity = start();
		fix(38.700, -9.1, 100, 20);
		// Before the trip runs, a 20 m/s fix leaves the speed cell at 0.0.
		assertEquals("0.0", panel(activity, ROW1, true));

		tap(activity);
		assertEquals("RUN", status(activity));
		// Each tap while running adds a note, numbered 001, 002 and so on, and the stop adds one
		// too.
		assertEquals("001", panel(activity, ROW1, false));
		fix(38.701, -9.1, 105, 10);
		// 0.001 degrees of latitude is about 111 m, shown as 0.11 km. 10 m/s times 3.6 gives 36.0
		// km/h, and the climb from 100 to 105 gives 5.0.
		assertEquals("0.11", panel(activity, COUNTER, true));
		assertEquals("36.0", panel(activity, ROW1, true));
		assertEquals("5.0", panel(activity, ROW2, false));
		tap(activity);
		assertEquals("002", panel(activity, ROW1, false));
		fix(38.702, -9.1, 102, 10);
		// The note made the partial counter start again, so it shows the new 0.11 while the total
		// reaches 0.22. The drop from 105 to 102 gives 3.0.
		assertEquals("0.11", panel(activity, COUNTER, true));
		assertEquals("0.22", panel(activity, TOTAL, true));
		assertEquals("3.0", panel(activity, ROW2, true));

		press(activity, 1500);
		assertEquals("STOP", status(activity));
		assertEquals("003", panel(activity, ROW1, false));
		// Once stopped, a faster and lower fix changes neither the total nor the speed cell.
		fix(38.703, -9.1, 90, 30);
		assertEquals("0.22", panel(activity, TOTAL, true));
		assertEquals("36.0", panel(activity, ROW1, true));

		tap(activity);
		// A tap on a stopped trip resets it to READY, with zero total and note number.
		assertEquals("READY", status(activity));
		assertEquals("0.00", panel(activity, TOTAL, true));
		assertEquals("000", panel(activity, ROW1, false));
	}

	@Test
	public void aRunningTripLogsTheTrackAndTheBreadcrumb() throws Exception {
		set("listTrackStep", "1");
		MainActivity activity = start();
		fix(38.7000, -9.1, 10, 5);
		tap(activity);
		fix(38.70005, -9.1, 11, 5);
		fix(38.7001, -9.1, 12, 5);
		fix(38.7003, -9.1, 13, 5);

		// Steps of 5.6, 5.6 and 22 m: each counts once, and a row is written once the sum passes 10 m.
		assertEquals("0.03", panel(activity, TOTAL, true));
		// Each row is latitude;longitude;altitude;UTC time, written at 38.7001 and at 38.7003.
		String[] rows = read(written("T2")).split("\n");
		assertEquals(2, rows.length);
		assertTrue(rows[0], rows[0].matches("38\\.70010000;-9\\.10000000;12\\.0;\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\dZ"));
		assertTrue(rows[1].startsWith("38.70030000;-9.10000000;13.0;"));
		assertEquals(2, Kept.lastWay(activity.wayOverlay).length);

		// The first click hides the breadcrumb, and the second rebuilds it from the rows of the
		// track file.
		activity.btSaveTrack.performClick();
		assertEquals(0, Kept.lastWay(activity.wayOverlay).length);
		activity.btSaveTrack.performClick();
		GeoPoint[] rebuilt = Kept.lastWay(activity.wayOverlay);
		assertEquals(2, rebuilt.length);
		assertEquals(38.7003, rebuilt[1].getLatitude(), 1e-6);
	}

	@Test
	public void notesGoToAGpxFileMergedWithTheTrackOnStop() throws Exception {
		stoppedTrip("1", "wpt");
		Document merged = xml(written("NT"));
		// The merged file is named NT followed by whatever follows the N in the note file's name.
		assertEquals(written("NT").getName().substring(2), written("N2").getName().substring(1));
		// The fourth waypoint of the merged file carries 003, the note the stop made, and the two
		// logged rows become two track points.
		assertEquals("003", merged.getElementsByTagName("wpt").item(3).getChildNodes().item(5).getTextContent());
		assertEquals(2, merged.getElementsByTagName("trkpt").getLength());
	}

	/**
	 * Taken relative to external storage, as external() resolves it.
	 */
	private static final String ROUTE = "/privivia/route.gpx";

	/**
	 * A GPX route of 11 points, 0.001 degrees of latitude apart, and one waypoint. The last point
	 * spans three lines and has a short longitude.
	 */
	static File writeRoute() throws Exception {
		File route = external(ROUTE);
		route.getParentFile().mkdirs();
		FileWriter out = new FileWriter(route);
		// The waypoint named Start becomes the first note item once the route loads.
		out.write("<?xml version=\"1.0\"?>\n<gpx>\n  <wpt lat=\"38.70000000\" lon=\"-9.10000000\">\n    <name>Start</name>\n  </wpt>\n  <trk>\n    <trkseg>\n");
		for (int i = 0; i < 10; i++) {
			out.write("      <trkpt lat=\"" + (38.700 + i / 1000.0) + "\" lon=\"-9.10000000\"></trkpt>\n");
		}
		// The last point, 38.71, is split over three lines with an ele child and shorter numbers.
		// The 11-point assertion shows it is still read.
		out.write("      <trkpt lat=\"38.71\" lon=\"-9.1\">\n        <ele>0</ele>\n      </trkpt>\n");
		out.write("    </trkseg>\n  </trk>\n</gpx>\n");
		out.close();
		return route;
	}

	@Test
	public void aPickedRouteIsFollowedToItsEnd() throws Exception {
		set("listExtra3", "12", "listExtra4", "13");
		// The route path and the TrackRun flag are stored before start, so the route loads when
		// the activity is created.
		prefMap().edit().putString("TrackFileKmlGpx", writeRoute().getPath()).putBoolean("TrackRun", true).commit();
		// A goto left from before ends when the route loads.
		MainActivity.GotoOn = true;
		MainActivity activity = start();
		assertEquals(11, Kept.lastWay(activity.wayOverlayToEnd).length);
		assertEquals("Start", Kept.items(activity.itemizedOverlay).get(0).getTitle());

		// At 38.7042 the nearest route point is 38.704, 0.0002 degrees or about 22 m away. The
		// distance to the end is that 0.022 km plus the 0.006 degrees, about 0.667 km, of route up
		// to 38.71, near 0.691.
		fix(38.7042, -9.1, 0, 5);
		assertEquals("0.022", panel(activity, ROW2, false));
		assertEquals(0.691, Double.parseDouble(panel(activity, ROW2, true)), 0.002);
		// The line to the end runs from the route's last point back to the current position.
		GeoPoint[] line = Kept.lastWay(activity.wayOverlayToEnd);
		assertEquals(38.710, line[0].getLatitude(), 1e-6);
		assertEquals(38.7042, line[line.length - 1].getLatitude(), 1e-6);

		// At 0.0001 degrees, about 11 m, from the end the route is done and TrackRun is cleared.
		fix(38.7099, -9.1, 0, 5);
		assertEquals(0.011, Double.parseDouble(panel(activity, ROW2, true)), 0.002);
		assertFalse(activity.TrackRun);
	}

	@Test
	public void aMapTapAddsANoteOrOpensThePointDialog() throws Exception {
		MainActivity activity = start();
		fix(38.7, -9.1, 0, 0);
		MapView mapView = mapView(activity);
		int x = mapView.getWidth() / 2, y = mapView.getHeight() / 2;

		// A tap on an empty spot adds note 001 there. The spot is the fix, which sits at the
		// centre.
		tapMap(activity, x, y);
		List<OverlayItem> items = Kept.items(activity.itemizedOverlay);
		assertEquals("001", items.get(0).getTitle());
		assertEquals(38.7, Kept.point(items.get(0)).getLatitude(), 1e-6);

		// A tap 10 px from an existing item opens that item's dialog instead.
		tapMap(activity, x, y - 10);
		assertEquals("001", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

		// With note saving switched off, a tap opens the point dialog prefilled with the next
		// number, 002. The comma in 38,75 is read as 38.75.
		activity.btSavePoint.performClick();
		tapMap(activity, x + 100, y);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("002", ((EditText) dialog.findViewById(R.id.text_note)).getText().toString());
		((EditText) dialog.findViewById(R.id.text_lat)).setText("38,75");
		((EditText) dialog.findViewById(R.id.text_lon)).setText("-9.05");
		((Button) dialog.findViewById(R.id.dialogButtonAdd)).performClick();
		assertFalse(dialog.isShowing());
		assertEquals(38.75, Kept.point(items.get(1)).getLatitude(), 1e-6);
		assertEquals(2.0, MainActivity.numNota, 0);

		tapMap(activity, x + 100, y);
		dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.text_lat)).setText("38.702");
		((EditText) dialog.findViewById(R.id.text_lon)).setText("-9.1");
		((Button) dialog.findViewById(R.id.dialogButtonGoto)).performClick();
		// The goto from 38.7001 to 38.702 spans 0.0019 degrees, about 0.212 km, drawn as a
		// two-point line.
		fix(38.7001, -9.1, 0, 0);
		assertEquals(0.212, MainActivity.numDistanciaEndTrack, 0.001);
		assertEquals(2, Kept.lastWay(activity.wayOverlayToEnd).length);
		// At 0.0003 degrees, about 33 m, away the goto counts as reached: it ends and its line is
		// cleared.
		fix(38.7017, -9.1, 0, 0);
		assertFalse(MainActivity.GotoOn);
		assertEquals(0, Kept.lastWay(activity.wayOverlayToEnd).length);

		tapMap(activity, x + 100, y);
		dialog = ShadowDialog.getLatestDialog();
		((Button) dialog.findViewById(R.id.dialogButtonCancel)).performClick();
		// Cancel adds no item, so the count stays at three.
		assertFalse(dialog.isShowing());
		assertEquals(3, items.size());

		tapMap(activity, x + 100, y);
		((Button) ShadowDialog.getLatestDialog().findViewById(R.id.dialogButtonGoto)).performClick();
		// Menu item 3, the reset, also ends a goto that has just started.
		shadowOf(activity).clickMenuItem(3);
		fix(38.7001, -9.1, 0, 0);
		assertFalse(MainActivity.GotoOn);
	}

	@Test
	public void panelButtonsFlipSwapAndSave() {
		MainActivity activity = start();
		// Each of the three buttons flips its icon and stores the new state in prefMapSave; a
		// second click flips it back.
		activity.btGpsCenter.performClick();
		activity.btSavePoint.performClick();
		activity.btSaveTrack.performClick();

		assertEquals(R.drawable.centermapoff, shadowOf(activity.btGpsCenter.getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.addnoteno, shadowOf(activity.btSavePoint.getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.trackoff, shadowOf(activity.btSaveTrack.getDrawable()).getCreatedFromResId());
		assertFalse(prefMap().getBoolean("ShowCenterGps", true));
		assertFalse(prefMap().getBoolean("SaveCenterGps", true));
		assertFalse(prefMap().getBoolean("SaveTrack", true));

		activity.btGpsCenter.performClick();
		assertEquals(R.drawable.centermapon, shadowOf(activity.btGpsCenter.getDrawable()).getCreatedFromResId());
		assertTrue(prefMap().getBoolean("ShowCenterGps", false));
	}

	@Test
	public void theOptionsMenuRunsSetupInfoNoteTotalAndReset() throws Exception {
		MainActivity activity = start();
		fix(38.7, -9.1, 0, 0);

		// Menu item 4 opens SetPreference. A setting changed before the result comes back is
		// applied on return, here the UTM format.
		shadowOf(activity).clickMenuItem(4);
		Intent setup = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(SetPreference.class.getName(), setup.getComponent().getClassName());
		set("listLatLon", "3");
		shadowOf(activity).receiveResult(setup, android.app.Activity.RESULT_CANCELED, null);
		assertEquals("29 N 491304.38 4283490.85", panel(activity, COORDS, true));

		// Menu item 5 shows the Trip label in the counter. Moving timehelp back 5 s lets the next
		// ticks bring the number back.
		shadowOf(activity).clickMenuItem(5);
		assertEquals("Trip", panel(activity, COUNTER, true));
		MainActivity.timehelp -= 5000;
		tick();
		tick();
		assertEquals("0.00", panel(activity, COUNTER, true));

		// Item 1 sets the note number, shown with three digits. Item 2 sets the total and accepts
		// a comma decimal.
		shadowOf(activity).clickMenuItem(1);
		answer("12");
		assertEquals("012", panel(activity, ROW1, false));
		shadowOf(activity).clickMenuItem(2);
		answer("123,5");
		assertEquals("123.50", panel(activity, TOTAL, true));

		// Item 3 resets both of them to zero.
		shadowOf(activity).clickMenuItem(3);
		assertEquals("000", panel(activity, ROW1, false));
		assertEquals("0.00", panel(activity, TOTAL, true));
	}

	/** Types into the latest input dialog and presses OK. */
	static void answer(String text) {
		// The dialog's view is taken to be its EditText.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(text);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void eachCellCodePaintsItsValueEverySecond() throws Exception {
		set("listExtra1", "10", "listExtra2", "9", "listExtra3", "6", "listExtra4", "5");
		MainActivity activity = start();
		assertEquals("00:00:00", panel(activity, ROW1, false));
		fix(38.7, -9.1, 0, 0);
		tap(activity);
		tick();
		// A tick has just painted; the next comes about a second later, at 01:02:03 and a half.
		MainActivity.TimeInicio = System.currentTimeMillis() - 3722500;
		tick();
		// 3722500 ms is 3600000 + 120000 + 2500, so a second later the chronometer shows 01:02:03.
		assertEquals("01:02:03", panel(activity, ROW1, false));
		assertTrue(panel(activity, ROW1, true).matches("\\d\\d:\\d\\d:\\d\\d"));

		android.location.Location location = new android.location.Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(38.701);
		location.setLongitude(-9.1);
		location.setBearing(90);
		// The direct call paints at once. The bearing cell shows 90, and the last line drawn, the
		// pointer, starts at 0.75 of trip_x and 0.64 of trip_y.
		activity.onLocationChanged(location);
		assertEquals("90", panel(activity, ROW2, false));
		org.robolectric.shadows.ShadowCanvas canvas = shadowOf(activity.canvas);
		org.robolectric.shadows.ShadowCanvas.LinePaintHistoryEvent pointer = canvas.getDrawnLine(canvas.getLinePaintHistoryCount() - 1);
		assertEquals(activity.trip_x * 0.5 + activity.trip_x * 0.25, pointer.startX, 0.5);
		assertEquals(activity.trip_y * 0.6 + activity.trip_y * 0.04, pointer.startY, 0.5);
	}

	@Test
	public void gpsOffAsksForTheLocationSettingsAndGpsOnSaysSo() {
		MainActivity activity = start();
		// Switching the GPS provider off makes the app ask to open the location settings; yes
		// starts that settings screen.
		shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("GPS is off. Turn it on?", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

		// Switching it back on shows a toast.
		shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		idle();
		assertEquals("GPS enabled", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void exitWritesTheLastNoteAndTheMergedFileThenEnds() throws Exception {
		set("listNote", "2", "listTrackStep", "1");
		MainActivity activity = start();
		fix(38.7000, -9.1, 10, 5);
		tap(activity);
		fix(38.7002, -9.1, 11, 5);

		// With KML notes, confirming the exit writes the last note into N2 (three placemarks) and
		// the merged NT file (four), then kills the process.
		activity.onBackPressed();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();

		assertEquals(3, xml(written("N2")).getElementsByTagName("Placemark").getLength());
		assertEquals(4, xml(written("NT")).getElementsByTagName("Placemark").getLength());
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}
}
