package com.privivia.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.mapsforge.android.maps.MapView;
import org.mapsforge.core.GeoPoint;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCanvas;
import org.w3c.dom.Document;

/**
 * Base of the tests: drives the app as a user and the GPS do, and reads what it shows and writes.
 * Each test starts and ends idle, with no fix and no files.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public abstract class AppDriver {
	static final String MAPS = "/sdcard/privivia/maps/";
	static final double COUNTER = 0.21, TOTAL = 0.45, ROW1 = 0.57, ROW2 = 0.67, COORDS = 0.75, STATUS = 0.91;

	/** Trip state is static: every test starts idle, with no fix and no map or trip files. */
	@Before
	@After
	public void reset() {
		resetTrip();
		delete(new File("/sdcard/privivia"));
	}

	/** Idle, with no fix and no trip files, the map kept. */
	static void resetTrip() {
		MainActivity.start = 0;
		MainActivity.GravaNoteFlag = 0;
		MainActivity.numNota = MainActivity.numTotal = MainActivity.numContador = 0;
		MainActivity.maxSpeed = MainActivity.Speed = MainActivity.Elevacao = 0;
		MainActivity.AlSubida = MainActivity.AlDescida = 0;
		MainActivity.numDistToTrack = MainActivity.numDistanciaEndTrack = 0;
		MainActivity.ALat = MainActivity.ALon = MainActivity.BLat = MainActivity.BLon = 200;
		MainActivity.SaveNoteName = MainActivity.SaveTrackName = "";
		MainActivity.ContaTrackLog = 0;
		MainActivity.TrackToEnd.clear();
		MainActivity.TrackRasto.clear();
		MainActivity.GotoOn = MainActivity.info = false;
		MainActivity.rumo = 0;
		delete(external("privivia"));
	}

	static void delete(File f) {
		File[] children = f.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		f.delete();
	}

	static SharedPreferences settings() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	static SharedPreferences prefMap() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("prefMapSave", Context.MODE_PRIVATE);
	}

	/** Settings as key, value pairs, stored before the app starts. */
	static void set(String... pairs) {
		SharedPreferences.Editor editor = settings().edit();
		for (int i = 0; i < pairs.length; i += 2) {
			editor.putString(pairs[i], pairs[i + 1]);
		}
		editor.commit();
	}

	/** The activity that the last start built. */
	static MainActivity current;

	static MainActivity start() {
		current = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		return current;
	}

	/** Back from the settings that the Setup menu item opened. */
	static void leaveSettings(MainActivity main) {
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits until the panel's one-second timer has painted the current activity once more. */
	static void tick() {
		idle();
		int painted = shadowOf(current.canvas).getTextHistoryCount();
		for (int i = 0; i < 60 && shadowOf(current.canvas).getTextHistoryCount() == painted; i++) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			idle();
		}
	}

	/** A GPS fix, two seconds after the last one, speed in m/s, shown at the next timer tick. */
	static void fix(double lat, double lon, double altitude, float speed) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lon);
		location.setAltitude(altitude);
		location.setSpeed(speed);
		location.setAccuracy(5);
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(locationManager()).simulateLocation(location);
		tick();
	}

	static LocationManager locationManager() {
		return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
	}

	static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	/** A press on the panel that lasts the given time. */
	static void press(MainActivity activity, int millis) throws InterruptedException {
		touch(activity.layoutTodo, MotionEvent.ACTION_DOWN, 50, 50);
		Thread.sleep(millis);
		touch(activity.layoutTodo, MotionEvent.ACTION_UP, 50, 50);
		idle();
	}

	static void tap(MainActivity activity) throws InterruptedException {
		press(activity, 100);
	}

	static MapView mapView(MainActivity activity) {
		return (MapView) activity.layoutMapa.getChildAt(0);
	}

	/** A tap on the map view at a pixel. */
	static void tapMap(MainActivity activity, int x, int y) {
		touch(mapView(activity), MotionEvent.ACTION_DOWN, x, y);
		touch(mapView(activity), MotionEvent.ACTION_UP, x, y);
		idle();
	}

	/** The text last painted in a panel band (a fraction of trip_y), in its right or left half. */
	static String panel(MainActivity activity, double band, boolean right) {
		ShadowCanvas canvas = shadowOf(activity.canvas);
		float y = (float) (activity.trip_y * band);
		float x = right ? activity.trip_x - activity.gridSize * 2
				: (float) ((activity.trip_x * 0.5) - (activity.gridSize * 2));
		for (int i = canvas.getTextHistoryCount() - 1; i >= 0; i--) {
			ShadowCanvas.TextHistoryEvent event = canvas.getDrawnTextEvent(i);
			if (event.y == y && (band == STATUS || event.x == x)) {
				return event.text;
			}
		}
		return null;
	}

	static String status(MainActivity activity) {
		return panel(activity, STATUS, false);
	}

	static File external(String name) {
		return new File(Environment.getExternalStorageDirectory(), name);
	}

	/** The one file under external storage's /privivia whose name starts with the prefix. */
	static File written(String prefix) {
		File found = null;
		for (File f : external("privivia").listFiles()) {
			if (f.getName().startsWith(prefix)) {
				found = f;
			}
		}
		assertNotNull(prefix, found);
		return found;
	}

	static String read(File f) throws IOException {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	/**
	 * A trip with notes in the format (1 GPX, 2 KML) and two logged points: start, a note, stop.
	 * After each note the note file is well formed and holds one more element of the tag.
	 */
	static MainActivity stoppedTrip(String format, String tag) throws Exception {
		set("listNote", format, "listTrackStep", "1");
		MainActivity activity = start();
		fix(38.7000, -9.1, 10, 5);
		tap(activity);
		assertEquals(2, xml(written("N2")).getElementsByTagName(tag).getLength());
		fix(38.7002, -9.1, 11, 5);
		tap(activity);
		assertEquals(3, xml(written("N2")).getElementsByTagName(tag).getLength());
		fix(38.7004, -9.1, 12, 5);
		press(activity, 1100);
		return activity;
	}

	static void assertLatitudes(GeoPoint[] points, double... latitudes) {
		assertEquals(latitudes.length, points.length);
		for (int i = 0; i < latitudes.length; i++) {
			assertEquals(latitudes[i], points[i].getLatitude(), 1e-6);
		}
	}

	static Document xml(File f) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f);
	}
}
