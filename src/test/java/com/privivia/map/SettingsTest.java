/*
 * Drives the app's settings activity under Robolectric. Each test opens SetPreference, acts on a
 * preference by its key, then checks what was stored, the summary shown and, after leaving
 * settings, the fields MainActivity took up. A file preference is answered by building
 * FilePickerActivity from the intent SetPreference started, then handing its result back through
 * receiveResult. The download test serves pages from a local HttpServer and polls until the
 * background download ends.
 */
package com.privivia.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileWriter;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The settings screen, its file picker and its map download. */
public class SettingsTest extends AppDriver {

	/**
	 * Every key the first test expects findPreference to return; a key the screen lacks fails that
	 * test with the key as the message.
	 */
	static final String[] KEYS = {"WebServerMapsforge", "LoadMapFile", "LoadMapTheme", "TrackFileKmlGpx",
			"TRACK_DIRECTO", "toogle_key", "pref_KM", "listLatLon", "listExtra1", "listExtra2", "listExtra3",
			"listExtra4", "listTrackStep", "listNote", "colorLetter", "colorBack", "colorTrack", "colorRasto",
			"colorGrid"};

	/** Settings opened from the app's Setup menu item. */
	static SetPreference openSettings(MainActivity main) {
		// The started intent is only peeked, so it stays queued for a later
		// getNextStartedActivityForResult.
		shadowOf(main).clickMenuItem(4);
		return Robolectric.buildActivity(SetPreference.class, shadowOf(main).peekNextStartedActivityForResult().intent)
				.setup().get();
	}

	static void click(SetPreference settings, String key) {
		// performClick with the screen runs the preference's own click handling, and idle()
		// follows so that what the click posts has run before the caller checks.
		settings.findPreference(key).performClick(settings.getPreferenceScreen());
		idle();
	}

	/** Sets the user-defined factor through its input dialog. */
	static void unitsUserDefined(SetPreference settings, String factor) {
		((ListPreference) settings.findPreference("pref_KM")).setValue("2");
		// Choosing list value "2" is what brings up the factor input that answer fills in.
		MainActivityTest.answer(factor);
	}

	@Test
	public void settingsShowEveryPreferenceAndChangeTheApp() {
		set("listLatLon", "1");
		MainActivity main = start();
		SetPreference settings = openSettings(main);
		for (String key : KEYS) {
			assertNotNull(key, settings.findPreference(key));
		}
		assertEquals("Degrees, minutes, seconds", settings.findPreference("listLatLon").getSummary());
		assertEquals("Cell 1", settings.findPreference("listExtra1").getTitle());
		assertEquals("Note number", settings.findPreference("listExtra1").getSummary());

		// The comma in "1,5" is taken as the decimal separator, so the stored text is "1.5".
		unitsUserDefined(settings, "1,5");
		assertEquals("1.5", prefMap().getString("unidade1", ""));
		assertEquals("User defined", settings.findPreference("pref_KM").getSummary());
		((ListPreference) settings.findPreference("colorBack")).setValue("#FF0000");
		// The string value "#FF0000" is stored as the int Color.RED.
		assertEquals(Color.RED, settings().getInt("colorBack", 0));
		assertEquals("Red", settings.findPreference("colorBack").getSummary());

		leaveSettings(main);
		assertEquals(1.5, MainActivity.unidade, 0);
		assertEquals(Color.RED, main.PaintFundo.getColor());
		// Only the background took the new colour; the letter paint stays black.
		assertEquals(Color.BLACK, main.PaintTvContador.getColor());

		// Clicking toogle_key swaps the two colours after leaving: the background becomes black
		// and the letters red.
		click(openSettings(main), "toogle_key");
		leaveSettings(main);
		assertEquals(Color.BLACK, main.PaintFundo.getColor());
		assertEquals(Color.RED, main.PaintTvContador.getColor());
	}

	@Test
	public void aBadUserDefinedFactorShowsTheErrorAndKeepsTheLastOne() {
		// Seeds the last good factor before the app starts.
		prefMap().edit().putString("unidade1", "1.5").commit();
		MainActivity main = start();
		SetPreference settings = openSettings(main);
		unitsUserDefined(settings, "1.5x");
		// "1.5x" does not parse, so an error dialog shows and the stored factor stays "1.5".
		assertEquals("Not a number", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals("1.5", prefMap().getString("unidade1", ""));
		leaveSettings(main);
		assertEquals(1.5, MainActivity.unidade, 0);
	}

	/** Picks the row of the picker that shows the name, and returns what the picker left. */
	static Intent pick(FilePickerActivity picker, String... names) {
		// Each name is clicked at the level the picker then shows, so the names form a path:
		// folders first, the file last.
		for (String name : names) {
			ListView list = picker.getListView();
			int row = 0;
			// Rows are matched by building each row's view and reading its label.
			while (!((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.file_picker_text))
					.getText().toString().equals(name)) {
				row++;
			}
			shadowOf(list).performItemClick(row);
		}
		// The picker must finish with RESULT_OK once the last name is clicked.
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		return shadowOf(picker).getResultIntent();
	}

	static FilePickerActivity picker(SetPreference settings) {
		return Robolectric.buildActivity(FilePickerActivity.class,
				shadowOf(settings).peekNextStartedActivityForResult().intent).setup().get();
	}

	static void returnPicked(SetPreference settings, Intent picked) {
		// This call consumes the intent that picker() only peeked, then delivers picked as that
		// activity's result.
		shadowOf(settings).receiveResult(shadowOf(settings).getNextStartedActivityForResult().intent, Activity.RESULT_OK, picked);
	}

	@Test
	public void filesArePickedStoredShownAndRemoved() throws Exception {
		new File(MAPS + "europe").mkdirs();
		new FileWriter(MAPS + "europe/portugal.map").close();
		new FileWriter(MAPS + "readme.txt").close();
		external("privivia").mkdirs();
		new FileWriter(external("privivia/route.GPX")).close();
		SetPreference settings = Robolectric.buildActivity(SetPreference.class).setup().get();

		click(settings, "LoadMapFile");
		FilePickerActivity picker = picker(settings);
		ListView list = picker.getListView();
		// MAPS holds the europe folder and readme.txt, yet only one row shows: the .txt file is
		// left out and the folder gets the folder icon.
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(R.drawable.folder, shadowOf(((android.widget.ImageView) list.getAdapter().getView(0, null, list)
				.findViewById(R.id.file_picker_image)).getDrawable()).getCreatedFromResId());
		returnPicked(settings, pick(picker, "europe", "portugal.map"));
		assertEquals(MAPS + "europe/portugal.map", prefMap().getString("LoadMapFile", ""));
		assertEquals(MAPS + "europe/portugal.map", settings.findPreference("LoadMapFile").getSummary());

		click(settings, "TrackFileKmlGpx");
		// The track file first shows a dialog; its positive button goes on to the picker.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		returnPicked(settings, pick(picker(settings), "privivia", "route.GPX"));
		String route = external("privivia/route.GPX").getAbsolutePath();
		assertEquals(route, prefMap().getString("TrackFileKmlGpx", ""));
		assertEquals(route, settings.findPreference("TrackFileKmlGpx").getSummary());
		// Picking a track also sets TrackRun.
		assertTrue(prefMap().getBoolean("TrackRun", false));

		// With a track set, the dialog shows its path, and the neutral button clears both the path
		// and TrackRun.
		click(settings, "TrackFileKmlGpx");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(route, shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle();
		assertEquals("", prefMap().getString("TrackFileKmlGpx", "x"));
		assertFalse(prefMap().getBoolean("TrackRun", true));

		click(settings, "TRACK_DIRECTO");
		// The default true in the read means a missing key would fail, so the click must have
		// stored false.
		assertFalse(prefMap().getBoolean("TRACK_DIRECTO", true));
	}

	@Test
	public void aMapLinkIsDownloadedAndOtherLinksLoad() throws Exception {
		// Port 0 takes a free port; every path answers "map data" with 200, except a path ending
		// in gone.map, which gets 404.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = "map data".getBytes();
			exchange.sendResponseHeaders(exchange.getRequestURI().getPath().endsWith("gone.map") ? 404 : 200, body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		});
		server.start();
		try {
			String page = "http://127.0.0.1:" + server.getAddress().getPort() + "/maps/";
			SetPreference settings = Robolectric.buildActivity(SetPreference.class).setup().get();
			click(settings, "WebServerMapsforge");
			Intent intent = shadowOf(settings).getNextStartedActivityForResult().intent;
			// The URL extra is replaced so the web activity loads the local server's page.
			intent.putExtra(MapWebActivity.URL_WEB_PATH, page);
			MapWebActivity web = Robolectric.buildActivity(MapWebActivity.class, intent).setup().get();
			WebView view = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
			assertEquals(page, shadowOf(view).getLastLoadedUrl());

			// An .html link is loaded in the WebView itself, and the client reports it as handled.
			assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, page + "europe.html"));
			assertEquals(page + "europe.html", shadowOf(view).getLastLoadedUrl());

			// A .map link starts a download shown with a ProgressDialog, while the view keeps the
			// last page.
			shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, page + "portugal.map");
			Dialog progress = ShadowDialog.getLatestDialog();
			assertTrue(progress instanceof ProgressDialog);
			// The download is saved under MAPS with the link's file name.
			File map = new File(MAPS + "portugal.map");
			// Polls at most 100 times 50 ms, about 5 s, idling each time so that the dismissal
			// posted back to the main thread runs.
			for (int i = 0; i < 100 && progress.isShowing(); i++) {
				Thread.sleep(50);
				idle();
			}
			assertFalse(progress.isShowing());
			assertEquals("map data", read(map));
			assertEquals(page + "europe.html", shadowOf(view).getLastLoadedUrl());

			shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, page + "gone.map");
			// The 404 for gone.map ends in a toast instead of a file.
			for (int i = 0; i < 100 && ShadowToast.getLatestToast() == null; i++) {
				Thread.sleep(50);
				idle();
			}
			assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Download failed"));
		} finally {
			// Stopping in finally frees the port even when an assertion fails.
			server.stop(0);
		}
	}
}
