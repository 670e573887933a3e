/*
 * Runs a landscape trip computer beside an offline mapsforge map. The left third of the screen is
 * a bitmap that the texto* methods paint and MeteExtra refreshes once a second. Each GPS fix in
 * onLocationChanged updates shared static counters for distance, speed and climb. It also appends
 * points to a semicolon CSV, extends the breadcrumb overlay and steers along a loaded GPX or KML
 * route or a single goto point. Touches on the panel drive the start state (0 idle, 1 running, 2
 * stopped), which writes notes to a GPX or KML file; on stop or exit that file is merged with the
 * CSV. Settings come from the "prefMapSave" file and the default preferences. Their paints and
 * overlays must exist before anything draws.
 */
package com.privivia.map;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.mapsforge.android.maps.MapActivity;
import org.mapsforge.android.maps.MapController;
import org.mapsforge.android.maps.MapScaleBar;
import org.mapsforge.android.maps.MapView;
import org.mapsforge.android.maps.overlay.ArrayCircleOverlay;
import org.mapsforge.android.maps.overlay.ArrayItemizedOverlay;
import org.mapsforge.android.maps.overlay.ArrayWayOverlay;
import org.mapsforge.android.maps.overlay.Overlay;
import org.mapsforge.android.maps.overlay.OverlayCircle;
import org.mapsforge.android.maps.overlay.OverlayItem;
import org.mapsforge.android.maps.overlay.OverlayWay;
import org.mapsforge.core.GeoPoint;

/**
 * Implements the touch listener for the panel and the GPS listener itself. Most trip state is
 * static, so it outlives a recreated instance of the activity within the same process.
 */
public class MainActivity extends MapActivity implements View.OnTouchListener,
		LocationListener {
	/**
	 * Altitude accumulators. AlUltima is the elevation of the previous fix, used to get each
	 * delta. AlSubida and AlDescida sum climbs and descents, both kept positive. AlInicial is set
	 * when a trip starts.
	 */
	static double AlDescida, AlInicial, AlSubida, AlUltima;
	static double Elevacao;
	public static GeoPoint geoPointOldSave;
	public static GeoPoint geoPointGPS;
	static long GpsTime;
	/**
	 * Radius passed to calculateDistanceMeters. Distances come out in kilometres multiplied by
	 * unidade, not in metres.
	 */
	static double EARTH_RADIUS_KM = 6386.0;
	/**
	 * Multiplier applied to every distance and speed. It is 1 for kilometres, or a custom factor
	 * read in checkPref1, and it is forced to be positive.
	 */
	static double unidade = 1.0;
	static int heightScreen;
	/**
	 * 200 lies outside any valid latitude or longitude, so it marks "no fix yet". A is the latest
	 * fix and B is the reference point that the next distance is measured from.
	 */
	static double ALat = 200, ALon = 200, BLat = 200, BLon = 200;
	/**
	 * numContador is the partial distance since the last note, and numTotal is the running trip
	 * distance. Both are in the same units as calculateDistanceMeters.
	 */
	static double numContador = 0, numTotal = 0;
	/**
	 * trackStep is the minimum distance between logged CSV points, and 0 turns logging off. The
	 * three speeds are the maximum, the whole-trip average and the average since the last note.
	 */
	static double trackStep = 0, maxSpeed, medSpeed, ParcialMedSpeed;
	static int CorFundo = Color.WHITE, CorLetra = Color.BLACK,
			CorTrack = Color.GREEN, CorRasto = Color.RED;
	/**
	 * extra1 to extra4 choose what each small panel cell shows, using codes 0 to 13 from
	 * MeteExtra. rumo is the GPS bearing in whole degrees. GravaNoteFlag remembers which note
	 * format already has a header this session. Graus selects the coordinate format, 0 to 4.
	 */
	static int extra1 = 11, extra2 = 9, extra3 = 3, extra4 = 4, rumo = 0,
			GravaNoteFlag = 0, Graus = 0;
	/**
	 * Millisecond timestamps. TimeInicio is the trip start, TimeInicioMedSpeed is the start of the
	 * partial average, and TimeStop freezes the chronometer once stopped.
	 */
	static long TimeInicio, TimeInicioMedSpeed, TimeStop = 0;
	/**
	 * numNota is the last note number used. numDistanciaEndTrack is the remaining distance along
	 * the followed route. Speed is in km/h times unidade.
	 */
	static double numNota, numDistanciaEndTrack, Speed;
	/**
	 * While true, MeteExtra paints labels instead of values. It clears itself five seconds after
	 * timehelp.
	 */
	static boolean info = false;
	/**
	 * Paths relative to external storage, such as "/privivia/T" plus a 12-digit stamp plus ".csv".
	 * An empty value means no file has been started.
	 */
	static String SaveNoteName = "", SaveTrackName = "",FileNota="";
	/**
	 * When set, each fix draws a straight line to TrackToEnd[0] instead of following a route.
	 */
	static boolean  GotoOn = false;
	public static boolean btGoto = false, pointGpsFlag = false;
	/**
	 * Distance gathered since the last logged CSV point. It is compared with trackStep in
	 * onLocationChanged.
	 */
	double DISTANCIA_ENTRE_PONTOS = 0;
	/**
	 * Zero-padded formats: two digits for clock parts and coordinate degrees, three digits for
	 * note numbers (7 becomes "007").
	 */
	private DecimalFormat f00 = new DecimalFormat("00");
	private DecimalFormat f000 = new DecimalFormat("000");
	float ecran_x, ecran_y;

	private MapView mapView;
	/**
	 * numDistToTrack is the distance from the current position to the nearest point of the
	 * followed route or goto target.
	 */
	static double bBearing = 20, numDistToTrack = 0;
	/**
	 * TrackToEnd holds the loaded route, or the single goto target. TrackRasto holds the
	 * breadcrumb of logged points that wayOverlay draws.
	 */
	static List<GeoPoint> TrackToEnd = new ArrayList<GeoPoint>();
	static List<GeoPoint> TrackRasto = new ArrayList<GeoPoint>();

	Paint wayPaintToEnd, wayPaintTrack;
	ArrayWayOverlay wayOverlay, wayOverlayToEnd;
	ArrayCircleOverlay circleOverlay;
	ArrayItemizedOverlay itemizedOverlay;

	ImageView drawingImageView;
	LinearLayout layMain;
	LinearLayout layoutMapa;
	LinearLayout layoutTodo;
	LinearLayout layoutTerraTrip;
	LinearLayout layoutTerraBotao;

	ImageButton btGpsCenter;
	ImageButton btSavePoint;
	ImageButton btSaveTrack;

	Paint PaintFundo;
	Paint PaintRetangulo;
	Paint PaintTvContador;
	Paint PaintTvTotal;
	Paint PaintTvExtra;
	Paint PaintTvLatLon;
	Paint PaintTvStatus;
	Paint PaintBussola;
	/**
	 * Backed by the panel bitmap shown in drawingImageView. Every texto* method paints here, then
	 * the view is invalidated so it shows the change.
	 */
	Canvas canvas;

	public LocationManager lm;
	/**
	 * stStatus is indexed by start to give the status text. StatusCor is indexed by the colour
	 * argument of MeteStatus; AlterarCor overwrites its entry 3 with the background colour.
	 */
	public String[] stStatus;
	public int[] StatusCor;

	Bitmap bussola;

	Typeface font;

	/**
	 * trip_x is one third of the screen width and trip_y is 90% of its height. All panel geometry
	 * is a fraction of these two values.
	 */
	int trip_x;
	int trip_y;
	/**
	 * Radius handed to the GPS circle. onLocationChanged clamps it to at least 20.
	 */
	int accuracy;

	/**
	 * MAPNAME is the mapsforge map file path and MAPNAMExml is the render theme path. Both come
	 * from prefMapSave.
	 */
	String MAPNAME = "",MAPNAMExml = "";

	/**
	 * Toggles persisted in prefMapSave. ShowCenterGps recentres the map on each fix. SaveCenterGps
	 * makes a map tap add a note at the GPS position instead of opening the point dialog.
	 * SaveTrack shows the breadcrumb. TrackRun follows the loaded route. TRACK_DIRECTO picks the
	 * direction of travel along it.
	 */
	boolean ShowCenterGps = true;
	boolean SaveCenterGps = true;
	boolean INIT_START = true;
	boolean TrackRun = false;
	boolean SaveTrack = true;
	boolean TRACK_DIRECTO = true;
	OverlayCircle circleGPS;

	int gridSize = 2;
	int CorGrid = Color.MAGENTA;
	int CorStatus = Color.YELLOW;

	public static final int DIALOG_DOWNLOAD_PROGRESS = 0;
	/**
	 * start is the trip state: 0 idle, 1 running, 2 stopped. GravaNote is the note format: 0 none,
	 * 1 GPX, 2 KML. ContaTrackLog counts points in the current CSV.
	 */
	static int start = 0, GravaNote = 0, ContaTrackLog = 0;
	/**
	 * longpressTimer holds the ACTION_DOWN time used to tell a long press from a tap. timehelp
	 * holds when the info labels were shown.
	 */
	static long longpressTimer,timehelp;

	// //////////////////////// Inicio activity /////////////////////////////
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Creates the storage and map folders first, so later CSV writes and asset copies have a
		// target.
		File f = new File("/sdcard/privivia");
		if (!f.isDirectory()) {
			f.mkdirs();
		}
        File f1 = new File("/sdcard/privivia/maps");
        if (!f1.isDirectory()) {
               f1.mkdirs();
        }
		stStatus = getResources().getStringArray(R.array.arStatus);

		StatusCor = getResources().getIntArray(R.array.arStatusCor);

		// Must run before setContentView, which comes at the end of this method.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		// On a 1280 by 800 landscape screen, trip_x becomes 426 and trip_y becomes 720, which
		// sizes the panel bitmap and every band drawn on it.
		ecran_x = dm.widthPixels;
		ecran_y = dm.heightPixels;

		trip_x = (int) (ecran_x / 3.0F);
		trip_y = (int) (ecran_y * 0.9);

		// GPS

		lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// Fixes arrive at most once per 1000 ms, or after 1 m of movement, and are delivered to
		// onLocationChanged on this activity.
		lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 1, this);

		layoutTodo = new LinearLayout(this);
		layoutTodo.setOrientation(LinearLayout.HORIZONTAL);
		layoutTodo.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));

		// The root layout gets the touch listener, so touches that reach it drive the state
		// machine in onTouch.
		layoutTodo.setOnTouchListener(this);

		layoutTerraTrip = new LinearLayout(this);
		layoutTerraTrip.setOrientation(LinearLayout.VERTICAL);
		layoutTerraTrip.setLayoutParams(new LayoutParams(trip_x,
				LayoutParams.MATCH_PARENT));

		// The bitmap is 2 px smaller than the panel in each direction. Its canvas is kept in a
		// field for all later drawing.
		Bitmap bitmap = Bitmap.createBitmap(trip_x - 2, trip_y - 2,
				Bitmap.Config.ARGB_8888);
		canvas = new Canvas(bitmap);

		drawingImageView = new ImageView(this);
		drawingImageView.setImageBitmap(bitmap);
		layoutTerraTrip.addView(drawingImageView);

		// checkPref1 must come first. It loads the toggles that set the button icons, and the
		// colours that iniciarPontos puts into the track paints.
		checkPref1();
		addListenerOnButton();

		layoutTerraBotao = new LinearLayout(this);
		layoutTerraBotao.setOrientation(LinearLayout.HORIZONTAL);
		layoutTerraBotao.setLayoutParams(new LayoutParams(trip_x,
				LayoutParams.MATCH_PARENT));

		layoutTerraBotao.addView(btGpsCenter);
		layoutTerraBotao.addView(btSavePoint);
		layoutTerraBotao.addView(btSaveTrack);

		layoutTerraTrip.addView(layoutTerraBotao);

		layoutMapa = new LinearLayout(this);
		layoutMapa.setOrientation(LinearLayout.HORIZONTAL);
		layoutMapa.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));

		// Overlays are built before createMapView, because that method adds them to the new
		// MapView.
		iniciarPontos();
		createMapView();
		layoutMapa.addView(mapView);

		layoutTodo.addView(layoutTerraTrip);
		layoutTodo.addView(layoutMapa);

		setContentView(layoutTodo);

		// ecran_horizontal creates the Paint objects that AlterarCor, MeteStatus and MeteExtra use,
		// so it must run before them.
		ecran_horizontal();
		AlterarCor();
		// In the running state the status band is painted with colour index 3, which AlterarCor has
		// just set to the background colour. The text still comes from stStatus[start].
		if (start == 1) {
			MeteStatus(3);
		} else
			MeteStatus(start);
		MeteExtra();

		// The route is loaded after the map view exists, because the loaders fill wayOverlayToEnd
		// and itemizedOverlay.
		checkPref_track();

		MeteCoordenadas();
 		// The timer fires on a background thread every second. TimerMethod passes the work to the
 		// UI thread, because MeteExtra draws on a view.
 		myTimer = new Timer();
		myTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				TimerMethod();
			}
		}, 0, 1000);
		
	}

	private Timer myTimer;
	@SuppressWarnings("unused")
	private void TimerMethod() {
		this.runOnUiThread(Timer_Tick);
	}
	@SuppressWarnings("unused")
	private Runnable Timer_Tick = new Runnable() {
		public void run() {
			MeteExtra();
		}
	};

	@SuppressWarnings({ "deprecation", "unused" })
	public void createMapView() {
		// The MapView is built and given the overlays only when the stored map file exists on
		// disk.
		File teste = new File(MAPNAME);
		if (teste.exists()) {
			mapView = new MapView(this); 
			Log.i("MAPNAME", MAPNAME);
			mapView.setMapFile(new File(MAPNAME));
			mapView.setClickable(true);
			mapView.setFocusable(true);
			mapView.setBuiltInZoomControls(true);
			MapScaleBar mapScaleBar = mapView.getMapScaleBar();
			mapScaleBar.setShowMapScaleBar(true);
			MapController myMapController = mapView.getController();
			// Only the bundled world map starts zoomed out to level 3; other maps keep the zoom
			// the library chooses.
			if (MAPNAME.equals("/sdcard/privivia/maps/world.map")){
				myMapController.setZoom(3);
				Log.i("MAPNAME", MAPNAME);
			}
			// A missing theme file throws FileNotFoundException, which is ignored, so the view
			// keeps the theme it already had.
			try {
			    mapView.setRenderTheme(new File(MAPNAMExml));
			}
			catch (FileNotFoundException e) {
			}
			// The four overlays are added in a fixed order: breadcrumb, GPS circle, route and note
			// markers.
			mapView.getOverlays().add(wayOverlay);
			mapView.getOverlays().add(circleOverlay);
			mapView.getOverlays().add(wayOverlayToEnd);
			mapView.getOverlays().add(itemizedOverlay);
		}
	}

	/**
	 * Builds the three panel buttons. Each click flips one flag, swaps the icon and writes the
	 * flag to prefMapSave at once, so the choice survives a restart.
	 */
	public void addListenerOnButton() {

		btGpsCenter = new ImageButton(this);
		btGpsCenter.setImageResource(R.drawable.centermapon);

		btGpsCenter.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				if (ShowCenterGps) {
					btGpsCenter.setImageResource(R.drawable.centermapoff);
					ShowCenterGps = false;
				} else {
					btGpsCenter.setImageResource(R.drawable.centermapon);
					ShowCenterGps = true;
				}
				SharedPreferences prefMap = getSharedPreferences(
						"prefMapSave",Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefMap.edit();
				editor.putBoolean("ShowCenterGps", ShowCenterGps);
				editor.commit(); // não esqueça de commitar!
			}

		});

		btSavePoint = new ImageButton(this);
		btSavePoint.setImageResource(R.drawable.addnote);

		btSavePoint.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				if (SaveCenterGps) {
					btSavePoint.setImageResource(R.drawable.addnoteno);
					SaveCenterGps = false;

				} else {
					btSavePoint.setImageResource(R.drawable.addnote);
					SaveCenterGps = true;
				}
				SharedPreferences prefMap = getSharedPreferences(
						"prefMapSave", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefMap.edit();
				editor.putBoolean("SaveCenterGps", SaveCenterGps);
				editor.commit(); // não esqueça de commitar!

			}

		});

		btSaveTrack = new ImageButton(this);
		btSaveTrack.setImageResource(R.drawable.trackok);

		btSaveTrack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// Turning the breadcrumb off clears the overlay. Turning it back on is allowed
				// only when logging is active (trackStep not 0); it then rebuilds the breadcrumb
				// from the current CSV when a track name is set.
				if (SaveTrack) {
					btSaveTrack.setImageResource(R.drawable.trackoff);
					SaveTrack = false;
					wayOverlay.clear();

				} else if (trackStep != 0) {
					btSaveTrack.setImageResource(R.drawable.trackok);
					SaveTrack = true;
					if (SaveTrackName != "")
						lercsv();
				}
				SharedPreferences prefMap = getSharedPreferences(
						"prefMapSave", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefMap.edit();
				editor.putBoolean("SaveTrack", SaveTrack);
				editor.commit(); // não esqueça de commitar!

			}

		});

		// The initial icons follow the flags loaded by checkPref1, which must already have run.
		if (ShowCenterGps)
			btGpsCenter.setImageResource(R.drawable.centermapon);
		else
			btGpsCenter.setImageResource(R.drawable.centermapoff);

		if (SaveCenterGps)
			btSavePoint.setImageResource(R.drawable.addnote);
		else
			btSavePoint.setImageResource(R.drawable.addnoteno);

		if (SaveTrack)
			btSaveTrack.setImageResource(R.drawable.trackok);
		else
			btSaveTrack.setImageResource(R.drawable.trackoff);

	}

	// ////////////////// TOUCH SCREEN ///////////////////////////

	@Override
	public boolean onTouch(View layoutTodo, MotionEvent event) {
		boolean TOUCH = false;
		// The outcome is decided from ACTION_DOWN and ACTION_UP together; ACTION_MOVE does
		// nothing.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			longpressTimer = System.currentTimeMillis();
			switch (start) {
			// Starting a trip records the start time and sets the altitude baseline. It writes the
			// note file header once per session, when the format differs from the one already
			// written, then saves note numNota at the current fix and switches to running.
			case 0:
				TimeInicio = System.currentTimeMillis();
				if (GravaNoteFlag != GravaNote) {
                    if (GravaNote==1)Gravar_cabecalhoNoteGPX();
                    if (GravaNote==2)Gravar_cabecalhoNoteKML();
                    GravaNoteFlag = GravaNote;
                }

				AlInicial = Elevacao;
				AlUltima = Elevacao;
				if (GravaNote==1)SaveNoteGPX(ALat, ALon, f000.format(numNota));
				if (GravaNote==2)SaveNoteKML(ALat, ALon, f000.format(numNota));
				MeteExtra();
				start = 1;
				break;
			case 1:
				MeteStatus(start);
				break;
			// A press while stopped calls ApagaTudo, which resets the state to 0. The release that
			// follows then only refreshes the extras.
			case 2:
				ApagaTudo();
				break;
			}
			TOUCH = true;
			break;

		case MotionEvent.ACTION_MOVE:

			break;

		// A release more than 1000 ms after the press, while running, stops the trip. It takes the
		// next note number, freezes the chronometer, writes the final note and merges the note and
		// track files. Resetting GravaNoteFlag to 0 makes the next start write a new header.
		// Because ACTION_DOWN already moved state 0 to 1, the short tap that starts a trip also
		// reaches adicionanota on release.
		case MotionEvent.ACTION_UP:
			if ((System.currentTimeMillis() - longpressTimer) > 1000
					&& start == 1) {
				start = 2;
				numNota++;
				TimeStop = System.currentTimeMillis();
				MeteStatus(start);
				if (GravaNote==1) {
					SaveNoteGPX(ALat, ALon,f000.format(numNota));
					UnirFilesGPX();
                    GravaNoteFlag=0;
				}
				if (GravaNote==2) {
					SaveNoteKML(ALat, ALon, f000.format(numNota));
					UnirFilesKML();
					GravaNoteFlag=0;
				}
				itemizedOverlay.addItem(new OverlayItem(new GeoPoint(ALat, ALon),f000.format(numNota), String.valueOf(numNota)));
			} else if (start == 1)
				adicionanota();
			MeteExtra();
			break;
		}
		// Returning true for ACTION_DOWN is what makes Android deliver the later ACTION_UP of the
		// same gesture to this listener.
		return TOUCH;
	}

	/**
	 * Adds an intermediate note at the current fix. It paints the status band in colour index 3,
	 * bumps the note number, writes the note in the chosen format and adds a marker. It then
	 * zeroes the partial distance and partial average, so they restart from this note.
	 */
	public void adicionanota() {

		MeteStatus(3);
		numNota++;
        if (GravaNote==1)SaveNoteGPX(ALat, ALon,f000.format(numNota));
        if (GravaNote==2)SaveNoteKML(ALat, ALon, f000.format(numNota));
		itemizedOverlay.addItem(new OverlayItem(new GeoPoint(ALat, ALon),f000.format(numNota), String.valueOf(numNota)));
		numContador = 0;
		ParcialMedSpeed = 0;

	}

	// ///////////////// Leitura do GPS /////////////////////////////
	@Override
	public void onLocationChanged(Location location) {
		ALat = location.getLatitude();
		ALon = location.getLongitude();
		GpsTime = location.getTime();
		Elevacao = location.getAltitude();
		rumo = (int) location.getBearing();
		// Converts metres per second to km/h, then applies unidade. For example, 10 m/s becomes 36
		// when unidade is 1.
		Speed = location.getSpeed() * 3.6 * unidade;
		// The reported accuracy in metres is the circle's radius, at least 20 m after the clamp
		// below. For example, 8 becomes 20.
		accuracy = (int) location.getAccuracy();
		MeteCoordenadas();

		if (accuracy < 20)
			accuracy = 20;
	
		// The first fix seeds the reference point B, so the first distance added is zero rather
		// than measured from the 200 sentinel.
		if (BLon == 200) {
			BLon = ALon;
			BLat = ALat;
			// GeoPoint takes integer microdegrees here. For example, 38.5 degrees becomes
			// 38500000.
			geoPointOldSave = new GeoPoint((int) (ALat * 1E6), (int) (ALon * 1E6));

		}
		geoPointGPS = new GeoPoint((int) (ALat * 1E6), (int) (ALon * 1E6));
		circleGPS.setCircleData(geoPointGPS, accuracy);

		if (ShowCenterGps) {
			mapView.setCenter(geoPointGPS);
		}
		Log.i("SaveTrack",String.valueOf(SaveTrack));
		// Distances, speeds and climbs build up only while the trip is running (start 1).
		if (start == 1) {
			double Dis = calculateDistanceMeters(ALon, ALat, BLon, BLat);
			numTotal = numTotal + Dis;

//Velocidade media parcial (entre notas)
			if (numContador < 0.01) {
				long vel_time = (long) (Dis / Speed * 3600000);
				TimeInicioMedSpeed = System.currentTimeMillis() - vel_time;
			}
//Velocidade maxima
			if (maxSpeed < Speed)
				maxSpeed = Speed;

// Altitude 
			double AlTmp = Elevacao - AlUltima;
			// Altitude jumps of more than 10 between two fixes count as 0. A zero delta goes to
			// the descent branch but adds nothing.
			if (AlTmp > 10 || AlTmp < -10)
				AlTmp = 0;
			if (AlTmp > 0) {
				AlSubida = (AlSubida + AlTmp);
			} else {
				AlDescida = (AlDescida + AlTmp * -1);
			}
			AlUltima = Elevacao;
			MeteExtra();

			// B follows every fix in both branches, so each fix's Dis is only its own segment.
			// When logging is on, a point is written once the sum of segments passes trackStep.
			if (trackStep!=0) {
				DISTANCIA_ENTRE_PONTOS = DISTANCIA_ENTRE_PONTOS + Dis;
				numContador = numContador + Dis;
				if (DISTANCIA_ENTRE_PONTOS > trackStep) {
					DISTANCIA_ENTRE_PONTOS = 0;
					gravacsv();
					ContaTrackLog++;
					// After 5000 logged points the name is cleared, so gravacsv opens a new
					// timestamped CSV, and the breadcrumb list starts again.
					if (ContaTrackLog >= 5000) {
						ContaTrackLog = 0;
						SaveTrackName = "";
						TrackRasto.clear();
					}
				}
				BLon = ALon;
				BLat = ALat;

			} else {
				numContador = numContador + Dis;
				BLon = ALon;
				BLat = ALat;
			}

		}

		// Route following needs at least two points; the goto line uses TrackToEnd[0].
		if (TrackRun && TrackToEnd.size() > 1)
			segueTrack(geoPointGPS);
		if (GotoOn) 
			segueGoTo(geoPointGPS);

	}

	// ////////////////////// Menus ////////////////////
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result = super.onCreateOptionsMenu(menu);
		super.onCreateOptionsMenu(menu);

		// The item ids 1 to 5 added here are the cases handled in onOptionsItemSelected; the order
		// argument sets the menu position.
		menu.add(0, 4, 1, R.string.stSetup).setIcon(R.drawable.setup);
		menu.add(0, 5, 2, R.string.stInfo).setIcon(R.drawable.info);
		menu.add(0, 1, 3, R.string.stNote).setIcon(R.drawable.edit);
		menu.add(0, 2, 4, R.string.stTotal).setIcon(R.drawable.edit);
		menu.add(0, 3, 5, R.string.stReset).setIcon(R.drawable.reset);
		return result;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 1:
			MeteNota();
			break;
		case 2:
			MeteTotal();
			break;
		case 3:
			ApagaTudo();
			break;
		case 4:
			Intent intent = new Intent(this, SetPreference.class);
			// Opens the settings screen. When it returns, onActivityResult reloads the preferences
			// and reapplies the map, theme and colours.
			startActivityForResult(intent, 1);
			break;
		case 5:
            // Shows the field labels. MeteExtra turns them off again five seconds after timehelp.
            info=true;
            timehelp = System.currentTimeMillis();
            MeteExtra();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	// ////////////// Inicios da APP ///////////////

	private void checkPref1() {

        // The stored map path wins while its file exists. When none is stored, or its file is gone,
        // world.map on storage is used if present; otherwise the bundled assets are copied, and
        // CopyAssets records the path.
        SharedPreferences prefMap = getSharedPreferences("prefMapSave", Context.MODE_PRIVATE);
        MAPNAME= prefMap.getString("LoadMapFile", "");

       	if (!new File(MAPNAME).exists()) {
            File teste = new File("/sdcard/privivia/maps/world.map");
            if (teste.exists()) {
                MAPNAME="/sdcard/privivia/maps/world.map";
                SharedPreferences.Editor editor = prefMap.edit();
                editor.putString("LoadMapFile", MAPNAME);
                editor.commit(); // não esqueça de commitar!
             }
             else
             CopyAssets();
        }
        MAPNAMExml= prefMap.getString("LoadMapTheme", "");
		ShowCenterGps = prefMap.getBoolean("ShowCenterGps",true);
		SaveCenterGps = prefMap.getBoolean("SaveCenterGps",true);
		SaveTrack = prefMap.getBoolean("SaveTrack",true);

		SharedPreferences myPref = PreferenceManager.getDefaultSharedPreferences(this);

		// pref_KM is parsed as the unit factor. The value 2 means a custom factor stored under
		// "unidade1" in prefMapSave, and a factor of zero or less falls back to 1.
		unidade = Double.parseDouble(myPref.getString("pref_KM", "1"));

		if (unidade == 2) {
			String teste = prefMap.getString("unidade1", "1");
			unidade = Double.parseDouble(teste);
		}

		if (unidade <= 0)
			unidade = 1;

		Graus = Integer.parseInt(myPref.getString("listLatLon","0"));

		extra1 = Integer.parseInt(myPref.getString("listExtra1","11"));
		extra2 = Integer.parseInt(myPref.getString("listExtra2","9"));
		extra3 = Integer.parseInt(myPref.getString("listExtra3","3"));
		extra4 = Integer.parseInt(myPref.getString("listExtra4","4"));
		// The track-step choice 0 turns logging and the breadcrumb off. Choices 1, 2 and 3 give
		// 0.01, 0.02 and 0.05 distance units, which is 10, 20 and 50 m when unidade is 1. Any
		// other value leaves trackStep as it was.
		int tmp = Integer.parseInt(myPref.getString("listTrackStep","0"));
		if (tmp == 0) {
			trackStep = 0;
			SaveTrack = false;
		}
		if (tmp == 1)
			trackStep = 0.01;
		if (tmp == 2)
			trackStep = 0.02;
		if (tmp == 3)
			trackStep = 0.05;

        GravaNote = Integer.parseInt(myPref.getString("listNote","0"));
		
		// The toggle swaps the letter and background colours, giving an inverted panel.
		boolean corinversa = myPref.getBoolean("toogle_key", false);
		if (!corinversa) {
			CorLetra = myPref.getInt("colorLetter", Color.BLACK);
			CorFundo = myPref.getInt("colorBack", Color.WHITE);
		} else {
			CorFundo = myPref.getInt("colorLetter", Color.BLACK);
			CorLetra = myPref.getInt("colorBack", Color.WHITE);
		}
		CorTrack = myPref.getInt("colorTrack", Color.GREEN);
		CorRasto = myPref.getInt("colorRasto", Color.RED);
		CorGrid = myPref.getInt("colorGrid", Color.MAGENTA);

	}

	private void checkPref_track() {
		SharedPreferences prefMap = getSharedPreferences("prefMapSave", Context.MODE_PRIVATE);
		// Route following defaults to on. TrackFileKmlGpx may be empty, and carrega_track then
		// loads nothing.
		TrackRun = prefMap.getBoolean("TrackRun",true);

		if (TrackRun) {
			String fileTrackName = prefMap.getString("TrackFileKmlGpx", "");
			TRACK_DIRECTO = prefMap.getBoolean("TRACK_DIRECTO", true);
			carrega_track(fileTrackName);
		}
		MeteCoordenadas();
	}

	/**
	 * Returns a 12-digit stamp in yyyyMMddHHmm form. File names and the merge check in UnirFiles*
	 * depend on exactly this length.
	 */
	private String filedata() {
		DateFormat dyMdHm = new SimpleDateFormat("yyyyMMddHHmm");
		return dyMdHm.format(new Date());
	}

	private void AlterarCor() {
		// Colour index 3 becomes the background, so the running state's status band, drawn with
		// index 3, blends in.
		StatusCor[3]=CorFundo;
		PaintTvExtra.setColor(CorLetra);

		PaintTvContador.setColor(CorLetra);
		PaintTvTotal.setColor(CorLetra);
		PaintTvLatLon.setColor(CorLetra);
		PaintTvExtra.setColor(CorLetra);

		PaintTvStatus.setColor(CorLetra);
		PaintBussola.setColor(CorGrid);

		PaintFundo.setColor(CorFundo);
		PaintRetangulo.setColor(CorGrid);
		// The compass strip is rebuilt in the letter colour so it matches the rest of the text.
		bussola = CriaBussola(CorLetra);
		MeteCoordenadas();

	}

	private void MeteExtra() {

		DateFormat hhmmss = new SimpleDateFormat("HH:mm:ss");
// In info mode each cell shows its label, and the mode ends on the first tick more than 5000 ms
// after timehelp.
if (info) {
 textoContador(getString(R.string.stTrip));
    textoTotal(getString(R.string.stTotal));
    textoExtra1(getString(R.string.stExtra1));
    textoExtra2(getString(R.string.stExtra2));
    textoExtra3(getString(R.string.stExtra3));
    textoExtra4(getString(R.string.stExtra4));
    long timeTMP=System.currentTimeMillis();
    if ((timehelp+5000) < timeTMP)info=false;
    }
else {

        // Partial average = distance times 3600 over elapsed whole seconds. For example, 2.0 units
        // in 600 s gives 12 per hour. At or below 0.1 units the current speed is shown instead.
        if (numContador > 0.1) {
            long timeParTmp = (System.currentTimeMillis() - TimeInicioMedSpeed);
            ParcialMedSpeed = (numContador * 3600) / (timeParTmp / 1000);
        } else ParcialMedSpeed = Speed;

        // The whole-trip average uses the same formula from TimeInicio over numTotal.
        if (numTotal > 0.1) {
            long timeParTmp = (System.currentTimeMillis() - TimeInicio);
            medSpeed = (numTotal * 3600) / (timeParTmp / 1000);
        } else medSpeed = Speed;

        long timenow;
        // When stopped, the chronometer shows the time at stop; when idle it shows zeros.
        if (start == 2)
            timenow = TimeStop;
        else
            timenow = System.currentTimeMillis();

        String EntradaCrono;
        if (start == 0)
            EntradaCrono = "00:00:00";
        else {
            long timeTMP = timenow - TimeInicio;
            EntradaCrono = time2string(timeTMP);
        }

        Date date = new Date();
        String EntradaTime = hhmmss.format(date);

        // Codes shared by all four cells: 0 speed, 1 max, 2 average, 3 partial average, 4
        // elevation, 5 compass, 6 bearing, 7 climb, 8 descent, 9 clock, 10 chronometer, 11 note
        // number, 12 distance to route, 13 remaining route. Any other code leaves the cell as it
        // was.
        switch (extra1) {
            case 0:
                textoExtra1(digital1(Speed));
                break;
            case 1:
                textoExtra1(digital1(maxSpeed));
                break;
            case 2:
                textoExtra1(digital1(medSpeed));
                break;
            case 3:
                textoExtra1(digital1(ParcialMedSpeed));
                break;
            case 4:
                textoExtra1(digital1(Elevacao));
                break;
            case 5:
                // Code 5 passes the cell index (0 here) and the bearing to MeteBussola instead of
                // printing text.
                MeteBussola(0, rumo);
                break;
            case 6:
                textoExtra1(String.valueOf(rumo));
                break;
            case 7:
                textoExtra1(digital1(AlSubida));
                break;
            case 8:
                textoExtra1(digital1(AlDescida));
                break;
            case 9:
                textoExtra1(EntradaTime);
                break;
            case 10:
                textoExtra1(EntradaCrono);
                break;
            case 11:
                textoExtra1(f000.format(numNota));
                break;
            case 12:
                textoExtra1(digital03(numDistToTrack));
                break;
            case 13:
                textoExtra1(digital03(numDistanciaEndTrack));
                break;
        }

        switch (extra2) {
            case 0:
                textoExtra2(digital1(Speed));
                break;
            case 1:
                textoExtra2(digital1(maxSpeed));
                break;
            case 2:
                textoExtra2(digital1(medSpeed));
                break;
            case 3:
                textoExtra2(digital1(ParcialMedSpeed));
                break;
            case 4:
                textoExtra2(digital1(Elevacao));
                break;
            case 5:
                MeteBussola(1, rumo);
                break;
            case 6:
                textoExtra2(String.valueOf(rumo));
                break;
            case 7:
                textoExtra2(digital1(AlSubida));
                break;
            case 8:
                textoExtra2(digital1(AlDescida));
                break;
            case 9:
                textoExtra2(EntradaTime);
                break;
            case 10:
                textoExtra2(EntradaCrono);
                break;
            case 11:
                textoExtra2(f000.format(numNota));
                break;
            case 12:
                textoExtra2(digital03(numDistToTrack));
                break;
            case 13:
                textoExtra2(digital03(numDistanciaEndTrack));
                break;
        }

        switch (extra3) {
            case 0:
                textoExtra3(digital1(Speed));
                break;
            case 1:
                textoExtra3(digital1(maxSpeed));
                break;
            case 2:
                textoExtra3(digital1(medSpeed));
                break;
            case 3:
                textoExtra3(digital1(ParcialMedSpeed));
                break;
            case 4:
                textoExtra3(digital1(Elevacao));
                break;
            case 5:
                MeteBussola(2, rumo);
                break;
            case 6:
                textoExtra3(String.valueOf(rumo));
                break;
            case 7:
                textoExtra3(digital1(AlSubida));
                break;
            case 8:
                textoExtra3(digital1(AlDescida));
                break;
            case 9:
                textoExtra3(EntradaTime);
                break;
            case 10:
                textoExtra3(EntradaCrono);
                break;
            case 11:
                textoExtra3(f000.format(numNota));
                break;
            case 12:
                textoExtra3(digital03(numDistToTrack));
                break;
            case 13:
                textoExtra3(digital03(numDistanciaEndTrack));
                break;
        }

        switch (extra4) {
            case 0:
                textoExtra4(digital1(Speed));
                break;
            case 1:
                textoExtra4(digital1(maxSpeed));
                break;
            case 2:
                textoExtra4(digital1(medSpeed));
                break;
            case 3:
                textoExtra4(digital1(ParcialMedSpeed));
                break;
            case 4:
                textoExtra4(digital1(Elevacao));
                break;
            case 5:
                MeteBussola(3, rumo);
                break;
            case 6:
                textoExtra4(String.valueOf(rumo));
                break;
            case 7:
                textoExtra4(digital1(AlSubida));
                break;
            case 8:
                textoExtra4(digital1(AlDescida));
                break;
            case 9:
                textoExtra4(EntradaTime);
                break;
            case 10:
                textoExtra4(EntradaCrono);
                break;
            case 11:
                textoExtra4(f000.format(numNota));
                break;
            case 12:
                textoExtra4(digital03(numDistToTrack));
                break;
            case 13:
                textoExtra4(digital03(numDistanciaEndTrack));
                break;
        }



        // Below 99.9 the partial distance gets two decimals. Above, it is cut to the first five
        // characters of the double's text, so 123.456 shows as "123.4".
        if (numContador < 99.9)
            textoContador(digital2(numContador));
        else
            textoContador(String.valueOf(numContador).substring(0, 5));

        // The total allows one more digit: 1234.56 is cut to six characters and shows as "1234.5".
        if (numTotal < 999.9)
            textoTotal(digital2(numTotal));
        else
            textoTotal(String.valueOf(numTotal).substring(0, 6));

        // The drawing went into the bitmap, so the ImageView must be invalidated before it shows
        // anything new.
        drawingImageView.invalidate();
}
	}

	private void MeteCoordenadas() {
		// With no fix yet, both coordinate cells show the same placeholder string.
		if (ALon == 200) {
			String tmp = getString(R.string.stLat);
			textoLatLon(tmp, tmp);
		} else {
			// Graus 0 shows decimal degrees, 1 degrees-minutes-seconds and 2 degrees with decimal
			// minutes, with longitude in the left cell. Graus 3 and 4 show the single string from
			// latLon2UTM or latLon2MGRUTM across the whole row.
			switch (Graus) {
			case 0:
				textoLatLon(Longitude(ALon), Latitude(ALat));
				break;
			case 1:
				textoLatLon(Lon2GraMS(ALon), Lat2GraMS(ALat));
				break;
			case 2:
				textoLatLon(Lon2GraM(ALon), Lat2GraM(ALat));
				break;
			case 3:
				UtmCoordinateConversion utm = new UtmCoordinateConversion();
				String tmp = utm.latLon2UTM(ALat, ALon);
				textoLatLonUtm(tmp);
				break;
			case 4:
				utm = new UtmCoordinateConversion();
				tmp = utm.latLon2MGRUTM(ALat, ALon);
				textoLatLonUtm(tmp);
				break;
			}
		}

	}

	/**
	 * Splits milliseconds into hours, minutes and seconds. For example, 3723000 ms gives
	 * "01:02:03". Hours do not wrap, so 100 hours or more shows three digits.
	 */
	private String time2string(long timeTMP) {

		int h = (int) ((timeTMP / 1000) / 3600);
		int m = (int) (((timeTMP / 1000) / 60) % 60);
		int s = (int) ((timeTMP / 1000) % 60);
		return f00.format(h) + ":"
				+ f00.format(m) + ":"
				+ f00.format(s);
	}

	private void gravacsv() {
		// The breadcrumb overlay is cleared because the whole polyline is re-added below. Past
		// 5500 points the list is rebuilt from the CSV by lercsv.
		if (SaveTrack) {
			wayOverlay.clear();
			if (TrackRasto.size() > 5500)
				lercsv();
		}

		// With no current track file, a new timestamped name is made and shown in a toast.
		if (SaveTrackName == "") {
			SaveTrackName = "/privivia/T" + filedata() + ".csv";
			Toast.makeText(getApplicationContext(), SaveTrackName,
					Toast.LENGTH_SHORT).show();
		}

		try {
			File root = Environment.getExternalStorageDirectory();
			if (root.canWrite()) {
				File f = new File(root + "/privivia");
				if (!f.isDirectory()) {
					f.mkdirs();
				}
				// Each point opens the file in append mode and closes it again, so the file is
				// complete after every write. The row is "lat;lon;elevation;UTC time", with
				// coordinates to eight decimals.
				File teste = new File(root + SaveTrackName);
				FileWriter testeWriter = new FileWriter(teste, true);
				BufferedWriter out = new BufferedWriter(testeWriter, 8 * 1024);
				out.write(digital8(ALat) + ";"
						+ digital8(ALon) + ";"
						+ digital1(Elevacao) + ";" + getGpsTime()+"\n");
				out.close();
			}
		} catch (IOException e) {
			Toast.makeText(getApplicationContext(), R.string.stFileError,
					Toast.LENGTH_SHORT).show();
		}
		// The new fix joins the breadcrumb list and the whole list is drawn again as one way.
		if (SaveTrack) {
			TrackRasto.add(geoPointGPS);
			wayOverlay.addWay(new OverlayWay(
					new GeoPoint[][] { TrackRasto.toArray(new GeoPoint[0]) }));
			geoPointOldSave = geoPointGPS;
		}
	}

	// ///////////////////// Calculo lat LOn - Emisferio ////////////////////
	private String Lon2GraMS(double lon2dec) {
		String LonGra;
		String s;
		// Zero counts as west, and the absolute value is split after the letter is chosen. For
		// example, 9.5125 gives 9 degrees and 30.75 minutes, so 30 minutes and 45 seconds, shown
		// as "E 09º30'45.000\"".
		if (lon2dec > 0) {
			s = "E ";
		} else {
			s = "W ";
		}
		if (lon2dec < 0) {
			lon2dec = lon2dec * -1;
		}

		int thora = (int) (lon2dec);
		int tminuto = (int) (60 * ((lon2dec) - thora));
		double tsegundo = (((60 * ((lon2dec) - thora)) - tminuto) * 60);

		LonGra = s + f00.format(thora) + "º";
		LonGra = LonGra + f00.format(tminuto) + "'";
		LonGra = LonGra + digital3(tsegundo) + "\"";
		return LonGra;
	}

	/**
	 * Same split as Lon2GraMS, with N or S, and zero counting as south.
	 */
	private String Lat2GraMS(double lat2dec) {
		String LatGra;
		String s;
		if (lat2dec > 0) {
			s = "N ";
		} else {
			s = "S ";
		}
		if (lat2dec < 0) {
			lat2dec = lat2dec * -1;
		}

		int thora = (int) (Math.abs(lat2dec));
		int tminuto = (int) (60 * ((lat2dec) - thora));
		double tsegundo = (((60 * ((lat2dec) - thora)) - tminuto) * 60);

		LatGra = s + f00.format(thora) + "º";
		LatGra = LatGra + f00.format(tminuto) + "'";
		LatGra = LatGra + digital3(tsegundo) + "\"";
		return LatGra;
	}

	/**
	 * Keeps the minutes decimal. For example, 9.5125 becomes "E 09º30.750'".
	 */
	private String Lon2GraM(double lon2dec) {
		String LonGra;
		String s;
		if (lon2dec > 0) {
			s = "E ";
		} else {
			s = "W ";
		}
		if (lon2dec < 0) {
			lon2dec = (lon2dec * -1);
		}
		int thora = (int) (lon2dec);
		double tminuto = 60 * ((lon2dec) - thora);
		LonGra = s + f00.format(thora) + "º";
		LonGra = LonGra + digital3(tminuto) + "'";
		return LonGra;
	}

	private String Lat2GraM(double lat2dec) {
		String LatGra;
		String s;
		if (lat2dec > 0) {
			s = "N ";
		} else {
			s = "S ";
		}
		if (lat2dec < 0) {
			lat2dec = (lat2dec * -1);
		}
		int thora = (int) (Math.abs(lat2dec));
		double tminuto = 60 * ((lat2dec) - thora);
		LatGra = s + f00.format(thora) + "º";
		LatGra = LatGra + digital3(tminuto) + "'";
		return LatGra;
	}

	/**
	 * Hemisphere letter plus the absolute value to eight decimals; zero counts as south.
	 */
	private String Latitude(double lat2dec) {
		String LatDeg;
		String s;
		if (lat2dec > 0) {
			s = "N ";
		} else {
			s = "S ";
		}
		if (lat2dec < 0) {
			lat2dec = (lat2dec * -1);
		}
		LatDeg = s + digital8(lat2dec);
		return LatDeg;

	}

	private String Longitude(double lon2dec) {
		String LonDeg;
		String s;
		if (lon2dec > 0) {
			s = "E ";
		} else {
			s = "W ";
		}
		if (lon2dec < 0) {
			lon2dec = (lon2dec * -1);
		}
		LonDeg = s + digital8(lon2dec);
		return LonDeg;

	}

	// ///////////// Calculo distancia (haversine) //////////////////////

	private double calculateDistanceMeters(double aLong, double aLat,
			double bLong, double bLat) {
		// Haversine on a sphere with radius EARTH_RADIUS_KM, scaled by unidade. For example, a
		// 0.001 degree change in latitude gives about 0.1115 with unidade 1.
		double d2r = (Math.PI / 180);
		double dLat = (bLat - aLat) * d2r;
		double dLon = (bLong - aLong) * d2r;
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(aLat * d2r) * Math.cos(bLat * d2r)
				* Math.sin(dLon / 2) * Math.sin(dLon / 2);
		double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
		return EARTH_RADIUS_KM * c * unidade;
	}

	private String getGpsTime() {

		// The 'Z' is literal text. The local zone and DST offsets are subtracted first, so the
		// formatted wall-clock time is UTC.
		DateFormat DateGpsTime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");

		Calendar c = Calendar.getInstance();
		int zoneOffset = c.get(Calendar.ZONE_OFFSET);
		int dstOffset = c.get(Calendar.DST_OFFSET);
		c.add(Calendar.MILLISECOND, -(zoneOffset + dstOffset));

		return DateGpsTime.format(c.getTime());
	}

	// ////////////////////////// digitos ///////////////////////////
	private String digital1(double value) {
		// Each digital* helper formats to a fixed number of decimals and turns a locale decimal
		// comma into a dot. The CSV, GPX and KML files, and the Double.parseDouble calls that read
		// them back, rely on the dot.
		DecimalFormat df1 = new DecimalFormat("0.0");
		return df1.format(value).replace(",", ".");
	}

	private String digital03(double value) {
		DecimalFormat df1 = new DecimalFormat("0.000");
		return df1.format(value).replace(",", ".");
	}

	private String digital2(double value) {
		DecimalFormat df2 = new DecimalFormat("0.00");
		return df2.format(value).replace(",", ".");
	}

	private String digital3(double value) {
		DecimalFormat df3 = new DecimalFormat("00.000");
		return df3.format(value).replace(",", ".");
	}

	private String digital8(double value) {
		DecimalFormat df8 = new DecimalFormat("0.00000000");
		return df8.format(value).replace(",", ".");
	}

	// ///////////////////////////// NOTA //////////////////////////////

	private void MeteNota() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle(R.string.stNoteNumber);

		// Set an EditText view to get user input
		final EditText input = new EditText(this);
		input.setInputType(InputType.TYPE_CLASS_PHONE);
		alert.setView(input);

		alert.setPositiveButton(R.string.stOk, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {

				String value = input.getText().toString();
				String entrada = value.replace(",", ".");
				double temp = 0;
				try {
					temp = (int) Double.parseDouble(entrada);
				} catch (NumberFormatException e) {
					new AlertDialog.Builder(MainActivity.this).setTitle(value)
							.setMessage(R.string.stWrongNumber)
							.setPositiveButton(R.string.stOk, null).show();
				}
				if (temp > 0 && temp < 900) {
					numNota = temp;
					MeteExtra();
				}
			}
		});

		alert.setNegativeButton(R.string.stCancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

					}
				});

		alert.show();
	}

	/**
	 * Same dialog for the total distance, keeping decimals. Only values strictly between 0 and 900
	 * replace numTotal.
	 */
	private void MeteTotal() {

		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle(R.string.stTotal);

		// Set an EditText view to get user input
		final EditText input = new EditText(this);
		input.setInputType(InputType.TYPE_CLASS_PHONE);
		alert.setView(input);

		alert.setPositiveButton(R.string.stOk, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {

				String value = input.getText().toString();
				String entrada = value.replace(",", ".");
				double temp = 0;
				try {
					temp = Double.parseDouble(entrada);
				} catch (NumberFormatException e) {
					new AlertDialog.Builder(MainActivity.this).setTitle(value)
							.setMessage(R.string.stWrongNumber)
							.setPositiveButton(R.string.stOk, null).show();
				}
				if (temp > 0 && temp < 900) {
					numTotal = temp;
					MeteExtra();
				}
			}
		});

		alert.setNegativeButton(R.string.stCancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

					}
				});

		alert.show();
	}

	/**
	 * Returns everything to the idle state: counters, speeds, altitude sums, route distances and
	 * the track file name. The breadcrumb, markers and the loaded route or goto are also cleared.
	 * GravaNoteFlag 0 makes the next start write a new note header.
	 */
	private void ApagaTudo() {
		start = 0;
		numContador = 0;
		Speed = 0;
		numTotal = 0;
		numNota = 0;
		ContaTrackLog = 0;
		maxSpeed = 0;
		medSpeed = 0;
		Elevacao = 0;
		rumo = 0;
		AlSubida = 0;
		AlDescida = 0;
		AlInicial = 0;
		ParcialMedSpeed = 0;
		GravaNoteFlag = 0;
		numDistToTrack = 0;
		numDistanciaEndTrack = 0;
		SaveTrackName = "";

		wayOverlay.clear();
		itemizedOverlay.clear();
		wayOverlayToEnd.clear();
		TrackRasto.clear();
		TrackToEnd.clear();
		GotoOn = false;

		MeteExtra();
		MeteStatus(start);
	}

	// ///Reset apos Settings ////
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Request code 4 forces the bundled world map path before the reload below.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 4:
				Log.i("LoadMapFile", "LoadMapFile");
				SharedPreferences prefMap = getSharedPreferences("prefMapSave", MODE_PRIVATE);
				SharedPreferences.Editor editor = prefMap.edit();
				editor.putString("LoadMapFile", "/sdcard/privivia/maps/world.map");
				editor.commit(); // não esqueça de commitar!
                MAPNAME ="/sdcard/privivia/maps/world.map";
				break;

			}
		}

		super.onResume();
		// After settings the preferences are read again, the route is reloaded, colours are
		// applied, and the map file and theme are set on the existing MapView.
		checkPref1();
		checkPref_track();
		AlterarCor();
		mapView.setMapFile(new File(MAPNAME));
		try {
			mapView.setRenderTheme(new File(MAPNAMExml));
		}
		catch (FileNotFoundException e) {
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();

	}

	@Override
	protected void onStop() {
		super.onStop();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		myTimer.cancel();
		lm.removeUpdates(this);
	}

	/**
	 * Builds the overlays. The GPS circle is translucent blue, with fill alpha 48 and stroke alpha
	 * 128. The breadcrumb is dashed, 20 px on and 20 px off, and the route line is solid; both are
	 * 12 px wide with alpha 160.
	 */
	public void iniciarPontos() {

		circleOverlay = new ArrayCircleOverlay(getCirclePaintFill(), getCirclePaintStroke());
		circleGPS = new OverlayCircle();
		circleOverlay.addCircle(circleGPS);

		wayPaintTrack = new Paint(Paint.ANTI_ALIAS_FLAG);
		wayPaintTrack.setStyle(Paint.Style.STROKE);
		wayPaintTrack.setColor(CorRasto);
		wayPaintTrack.setAlpha(160);
		wayPaintTrack.setStrokeWidth(12);
		wayPaintTrack.setStrokeJoin(Paint.Join.ROUND);
		wayPaintTrack.setStrokeCap(Paint.Cap.ROUND);
		wayPaintTrack.setPathEffect(new DashPathEffect(new float[] { 20, 20 },
				0));

		wayPaintToEnd = new Paint(Paint.ANTI_ALIAS_FLAG);
		wayPaintToEnd.setStyle(Paint.Style.STROKE);
		wayPaintToEnd.setColor(CorTrack);
		wayPaintToEnd.setAlpha(160);
		wayPaintToEnd.setStrokeWidth(12);
		wayPaintToEnd.setStrokeJoin(Paint.Join.ROUND);
		wayPaintToEnd.setStrokeCap(Paint.Cap.ROUND);

		wayOverlay = new ArrayWayOverlay(wayPaintTrack, null);
		wayOverlayToEnd = new ArrayWayOverlay(wayPaintToEnd, null);

		Drawable itemNote = getResources().getDrawable(R.drawable.note);
		// Note markers use the note drawable and the tap handling in MyItemizedOverlay.
		itemizedOverlay = new MyItemizedOverlay(itemNote,this);

	}

	private static Paint getCirclePaintFill() {
		return getPaint(Style.FILL, Color.BLUE, 48);
	}

	private static Paint getCirclePaintStroke() {
		Paint paint = getPaint(Style.STROKE, Color.BLUE, 128);
		paint.setStrokeWidth(2);
		return paint;
	}

	private static Paint getPaint(Style style, int color, int alpha) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(style);
		paint.setColor(color);
		paint.setAlpha(alpha);
		return paint;
	}

	/**
	 * Losing the GPS provider raises a modal dialog whose positive button opens the system
	 * location settings.
	 */
	@Override
	public void onProviderDisabled(String provider) {
		Toast.makeText(getApplicationContext(), R.string.stGpsDisable,
				Toast.LENGTH_SHORT).show();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		builder.setMessage(R.string.stGpsDown)
				.setCancelable(false)
				.setPositiveButton(R.string.stGpsEnabled,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
								Intent gpsOptionsIntent = new Intent(
										android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
								startActivity(gpsOptionsIntent);
							}
						});
		builder.setNegativeButton(R.string.stCancel,
				new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog,
							final int id) {
						dialog.cancel();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	@Override
	public void onProviderEnabled(String provider) {
		Toast.makeText(getApplicationContext(), R.string.stGpsEnable,
				Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

    /**
     * Merges the KML note file and the CSV track into "NT" plus the stamp plus ".kml". It runs
     * only when both names carry the same 12-digit stamp, taken at character 11 after "/privivia/N"
     * or "/privivia/T", as happens when Gravar_cabecalhoNoteKML names them together.
     */
    private void UnirFilesKML(){

        String teste1=SaveNoteName.substring(11,23);
        String teste2=SaveTrackName.substring(11,23);

        if (teste1.equals(teste2)){
            String SaveFileNT = "/privivia/NT" + teste1  + ".kml";
            try {
                File root = Environment.getExternalStorageDirectory();
                if (root.canWrite()) {
                    File FileNT = new File(root, SaveFileNT);
                    File FileN = new File(root, SaveNoteName);
                    File FileCSV = new File(root, SaveTrackName);
                    if (FileN.exists() && FileCSV.exists()) {
                        Toast.makeText(getApplicationContext(),"save new file NT" + teste2 + ".kml",Toast.LENGTH_SHORT).show();
                        BufferedReader brN = new BufferedReader(new FileReader(FileN),8*1024);
                        BufferedReader brCSV = new BufferedReader(new FileReader(FileCSV),8*1024);
                        PrintWriter pwNT = new PrintWriter(new FileWriter(FileNT));
                        // Note
                        String line;
                        // Copies the note file up to its first "<Folder>" line; the rest is
                        // written after the track folder.
                        while ((line = brN.readLine()) != null) {
                            if (line.trim().equals("<Folder>")) {
                                break;
                            }
                            pwNT.println(line);
                            pwNT.flush();
                        }
                        // Track
                          pwNT.println("    <Folder>\n" +
                                "        <name>Track</name>\n"+
                                "        <open>1</open>\n" +
                                "        <Placemark>\n" +
                                "            <name>T" + teste2 + ".csv</name>\n" +
                                "            <open>1</open>\n" +
                                "            <Snippet maxLines=\"0\"></Snippet>\n" +
                                "            <description>Generated by Privivia</description>\n" +
                                "            <styleUrl>#PriviviaStyle</styleUrl>\n" +
                                "            <LineString>\n" +
                                "                <extrude>1</extrude>\n" +
                                "                <tessellate>1</tessellate>\n" +
                                "                <coordinates>");

                          // Each CSV row "lat;lon;ele;time" becomes a KML coordinate
                          // "lon,lat,ele", because KML puts longitude first.
                          while ((line = brCSV.readLine()) != null) {
                            String[] items = line.split(";");
                            if (items[0] == "" || items[1] == "") {
                                break;
                            }
                            pwNT.println("                    " + items[1] + "," + items[0] + "," + items[2]);
                            pwNT.flush();

                        }

                        // Closes the track folder and reopens "<Folder>", because the copy loop
                        // consumed the original opening line; the placemarks that follow are
                        // copied into it.
                        pwNT.println("                </coordinates>\n" +
                                "            </LineString>\n" +
                                "            <altitudeMode>relativeToGround</altitudeMode>\n" +
                                "        </Placemark>\n" +
                                "    </Folder>\n" +
                                "    <Folder>");

                        while ((line = brN.readLine()) != null) {
                            pwNT.println(line);
                            pwNT.flush();
                        }
                    pwNT.flush();
                    pwNT.close();
                    brN.close();
                    brCSV.close();
                    }
                }
            } catch (IOException e) {
                Toast.makeText(getApplicationContext(),R.string.stFileError, Toast.LENGTH_SHORT).show();
            }

        }
    }

    /**
     * GPX version of the merge, written to "NT" plus the stamp plus ".gpx", with the same stamp
     * check.
     */
    private void UnirFilesGPX(){

        String teste1=SaveNoteName.substring(11,23);
        String teste2=SaveTrackName.substring(11,23);

        if (teste1.equals(teste2)){
            String SaveFileNT = "/privivia/NT" + teste1  + ".gpx";
            try {
                File root = Environment.getExternalStorageDirectory();
                if (root.canWrite()) {
                    File FileNT = new File(root, SaveFileNT);
                    File FileN = new File(root, SaveNoteName);
                    File FileCSV = new File(root, SaveTrackName);
                    if (FileN.exists() && FileCSV.exists()) {
                        Toast.makeText(getApplicationContext(), "save new file NT" + teste2 + ".gpx", Toast.LENGTH_SHORT).show();
                        BufferedReader brN = new BufferedReader(new FileReader(FileN), 8 * 1024);
                        BufferedReader brCSV = new BufferedReader(new FileReader(FileCSV),8*1024);
                        PrintWriter pwNT = new PrintWriter(new FileWriter(FileNT));
                        // Note
                        String line;
                        // Copies the note file without its closing "</gpx>" line, so the track can
                        // be added inside the root element.
                        while ((line = brN.readLine()) != null) {
                            if (line.trim().equals("</gpx>")) {
                                break;
                            }
                            pwNT.println(line);
                            pwNT.flush();
                        }
                        // Track
                        String entrada = getString(R.string.stTRKname);

                        pwNT.println("  <trk>\n" +
                                "      <name>"+entrada+"</name>\n" +
                                "      <trkseg>");
                        // Each CSV row becomes a trkpt, with elevation and time from the third and
                        // fourth fields. Reading stops at the first row with an empty latitude or
                        // longitude.
                        while ((line = brCSV.readLine()) != null) {
                            String[] items = line.split(";");
                            if (items[0] == "" || items[1] == "") {
                                break;
                            }
                            pwNT.println("      <trkpt lat=\"" + items[0] + "\" lon=\"" + items[1]  + "\">\n" +
                                        "          <ele>"+items[2]+"</ele>\n" +
                                        "          <time>"+items[3]+"</time>\n" +
                                        "      </trkpt>");
                            pwNT.flush();
                        }

                        pwNT.println("    </trkseg>\n  </trk>\n</gpx>\n");
                        pwNT.flush();
                        pwNT.close();
                        brN.close();
                        brCSV.close();
                    }
                }
            } catch (IOException e) {
                Toast.makeText(getApplicationContext(), R.string.stFileError, Toast.LENGTH_SHORT).show();
            }

        }
    }

	// Recarrega o rasto gravado a partir do ficheiro csv
	private void lercsv() { 
		// Rebuilds the breadcrumb from the current CSV. The overlay and list are cleared first, so
		// the file becomes the only source.
		wayOverlay.clear();
		TrackRasto.clear();

		List<GeoPoint> listaPontos = new ArrayList<GeoPoint>();

		try {
			File root = Environment.getExternalStorageDirectory();
			if (root.canWrite()) {
				File fLoad = new File(root + SaveTrackName);
				if (fLoad.exists()) {
					FileReader fRead = new FileReader(fLoad);
					BufferedReader leitor = new BufferedReader(fRead, 8 * 1024);

					String[] items = leitor.readLine().split(";");
					if (items[0] == "" || items[1] == "") {
						leitor.close();
						fRead.close();
						return;
					}
					// Coordinates are turned into microdegrees. A zero value ends the reload
					// early, leaving the list empty.
					int lat = (int) (Double.parseDouble(items[0]) * 1e6);
					int lon = (int) (Double.parseDouble(items[1]) * 1e6);
					if (lat == 0 || lon == 0)
						return;
					listaPontos.add(new GeoPoint(lat, lon));

					String linha;
					while ((linha = leitor.readLine()) != null) {
						items = linha.split(";");
						if (items[0] == "" || items[1] == "")
							break;
						lat = (int) (Double.parseDouble(items[0]) * 1e6);
						lon = (int) (Double.parseDouble(items[1]) * 1e6);
						if (lat == 0 || lon == 0)
							return;
						listaPontos.add(new GeoPoint(lat, lon));
					}
					// The last row becomes reference point B, so the next fix's distance is
					// measured from the last logged point.
					BLat = Double.parseDouble(items[0]);
					BLon = Double.parseDouble(items[1]);

					leitor.close();
					fRead.close();

					TrackRasto.addAll(listaPontos);
					wayOverlay.addWay(new OverlayWay(
							new GeoPoint[][] { TrackRasto
									.toArray(new GeoPoint[0]) }));
					listaPontos.clear();
					if (lat == 0 || lon == 0)
						return;
					// The GPS circle moves to the last logged point, with radius 20, and the map
					// recentres there if ShowCenterGps is set.
					circleGPS.setCircleData(new GeoPoint(lat, lon), 20);

					if (ShowCenterGps) {
						mapView.setCenter(new GeoPoint(lat, lon));
					}

				}
			}

		} catch (IOException e) {

		}
	}

	/**
	 * Line-by-line GPX reader that expects one tag per line, with lat before lon. The path is
	 * opened as given, without the storage root. Waypoints become markers, and each closing </trk>
	 * adds the points collected so far to TrackToEnd as a new way.
	 */
	public void RouteLoaderGPX(String stFileGpx, int cor) {
		List<GeoPoint> listaPontos = new ArrayList<GeoPoint>();
		TrackToEnd.clear();
		wayOverlayToEnd.clear();
		double lat,lon;
		GeoPoint geoPointTmp=null;
		boolean namewpt=false;
		String name="";
		// Needed to open the file in SD Card
		try {
			File root = Environment.getExternalStorageDirectory();
			if (root.canWrite()) {
				File fLoad = new File(stFileGpx);
				FileReader fRead = new FileReader(fLoad);
				BufferedReader leitor = new BufferedReader(fRead,8 * 1024);
				
				leitor.readLine();
				String linha;
				while ((linha = leitor.readLine()) != null) {
 
					if (linha.equals("")) 
						continue;
					linha = linha.trim();
		
		// Hack para ler no modo consola o Mapsource
					int len = linha.length();
					
					// Removing the quotes and splitting on spaces turns `<wpt lat="38.5"
					// lon="-9.1">` into "lat=38.5" and "lon=-9.1>". Dropping four leading
					// characters, and the trailing '>' for lon, gives 38.5 and -9.1.
					if (linha.substring(0, 4).equals("<wpt")) {
						String entrada1 = linha.replace("\"", "");
						String[] items = entrada1.split(" ");
						lat = Double.parseDouble(items[1].substring(4, items[1].length()));
						lon = Double.parseDouble(items[2].substring(4, items[2].length() - 1));
						geoPointTmp = new GeoPoint((int)(lat*1E6),(int)(lon*1E6));
						namewpt=true;
					}
		
					// A name line is read only after a wpt opened, as in "<name>Foo</name>", where
					// characters 6 up to length minus 7 give "Foo".
					if (linha.substring(0, 4).equals("<nam") && namewpt) {
						name=linha.substring(6,linha.length()-7);
					}

					if (linha.substring(0, 4).equals("</wp") &&  geoPointTmp != null) {
						itemizedOverlay.addItem(new OverlayItem(geoPointTmp,name,name));  
						namewpt=false;
					}


					if (len > 5 && linha.substring(0, 6).equals("<trkpt")) {
						String entrada1 = linha.replace("\"", "");
						String[] items = entrada1.split(" ");
						lat = Double.parseDouble(items[1].substring(4,items[1].length()));
						String entrada2=items[2].substring(4, items[2].length() - 1);
						// When the trkpt closes on the same line, "lon=2></trkpt>" leaves
						// "2></trkpt" after the cut. The eight-character suffix is then removed,
						// leaving "2"; a shorter "2" is taken as it is.
						if (entrada2.endsWith("></trkpt"))
							lon = Double.parseDouble(entrada2.substring(0,entrada2.length() -8));
						else
							lon = Double.parseDouble(entrada2);
						listaPontos.add(new GeoPoint((int)(lat*1E6),(int)(lon*1E6)));
					}
						
					if (len > 5 && linha.substring(0, 6).equals("</trk>")) {
						TrackToEnd.addAll(listaPontos);
						wayOverlayToEnd.addWay(new OverlayWay(new GeoPoint[][] {TrackToEnd.toArray(new GeoPoint[0])}));
						listaPontos.clear();
					}
				}

				leitor.close();

			}
		} catch (IOException e) {
			Toast.makeText(getApplicationContext(), stFileGpx+"  "+getString(R.string.stFileError), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * KML reader. The path is opened as given, and an empty path shows a prompt to pick a file.
	 * Every coordinates block found is added to one route.
	 */
	public void RouteLoaderKML(String mFilePath, int cor) {

		if (mFilePath == "") {
			Toast.makeText(getApplicationContext(), R.string.stFileSelect,
					Toast.LENGTH_SHORT).show();
		} else {
			wayOverlayToEnd.clear();
			TrackToEnd.clear();
			List<GeoPoint> listaPontos = new ArrayList<GeoPoint>();
			// Needed to open the file in SD Card
			try {
				File root = Environment.getExternalStorageDirectory();
				if (root.canWrite()) {
					File fLoad = new File(mFilePath);
					FileReader fRead = new FileReader(fLoad);
					BufferedReader leitor = new BufferedReader(fRead,
							8 * 1024);
					leitor.readLine();
					String linha;
					while ((linha = leitor.readLine()) != null) {
						linha = linha.trim();
						// Expects the layout that UnirFilesKML writes: after <LineString>, the
						// extrude line is skipped and lines are read until <coordinates>. Lines
						// after that are "lon,lat[,alt]" until </coordinates>, and the search for
						// the next <LineString> goes on from </LineString>.
						if (linha.equals("<LineString>")) {
							leitor.readLine().trim();
							while ((linha = leitor.readLine()) != null && !linha.trim().equals("</LineString>")) {
								linha = linha.trim();
								if (linha.equals("<coordinates>")) {
									while ((linha = leitor.readLine()) != null) {
										if (linha.equals("</coordinates>"))break;
										linha = linha.trim();
										if (linha.equals("</coordinates>"))break;
										String[] items = linha.split(",");
										if (items[0] == "" || items[1] == "")
											break;
										double lat = Double.parseDouble(items[1]);
										double lon = Double.parseDouble(items[0]);
										listaPontos.add(new GeoPoint((int)(lat*1E6),(int)(lon*1E6)));
									}
								}
							}
						}
					}
					leitor.close();
					TrackToEnd.addAll(listaPontos);
					wayOverlayToEnd.addWay(new OverlayWay(
							new GeoPoint[][] { TrackToEnd.toArray(new GeoPoint[0]) }));
					listaPontos.clear();

				}
			} catch (IOException e) {
				Toast.makeText(getApplicationContext(), mFilePath+"  "+getString(R.string.stFileError),Toast.LENGTH_SHORT).show();
			}
		}
	}

	// Carrega uma rota de um ficheiro GPX ou KML
	public void carrega_track(String fileGPXKMLName) {

		// The last three characters choose the loader; anything other than "gpx" is read as KML.
		// Both loaders open the name as given, and the route replaces any goto.
		if (!fileGPXKMLName.equals("")) {
			GotoOn = false;
			String extencion = fileGPXKMLName.substring(fileGPXKMLName.length() - 3, fileGPXKMLName.length());

			if (extencion.equals("gpx")) {
				RouteLoaderGPX(fileGPXKMLName, 0);
			} 
			else {
				RouteLoaderKML(fileGPXKMLName, 0);
			}
		}

	}
	// Faz o auto track da pista seleccionada
	public void segueTrack(GeoPoint geoP0) {
		wayOverlayToEnd.clear();

		double d,dist0 = 0;
		double lat0 = geoP0.getLatitude();
		double lon0 = geoP0.getLongitude();
		GeoPoint geoP1 = TrackToEnd.get(TrackToEnd.size() - 1);
		double lat1 = geoP1.getLatitude();
		double lon1 = geoP1.getLongitude();

		List<GeoPoint> TrackActive = new ArrayList<GeoPoint>();

		// Acha o ponto mais perto da pista seleccionada.

		double dist2 = dist0 = calculateDistanceMeters(lon0, lat0, lon1, lat1);
		int indice1 = TrackToEnd.size() - 1;
		int indice0;
		for (indice0 = TrackToEnd.size() - 2; indice0 > 0; indice0--) {
			GeoPoint geoP11 = TrackToEnd.get(indice0);
			lat1 = geoP11.getLatitude();
			lon1 = geoP11.getLongitude();
			d = calculateDistanceMeters(lon0, lat0, lon1, lat1);
			if (dist0 > d) {
				if (dist2 > d) {
					dist2 = d;
					indice1 = indice0;
				}
				dist0 = d;
			}
		}
		dist0 = 0;
		numDistanciaEndTrack = numDistToTrack = 0; 

		Log.i("indice0",indice0 + " " + indice1+" "+TrackToEnd.size());
		// In direct mode the route runs toward its last point. It sums the segment lengths from
		// the nearest point to the end and collects those points from the end backwards. The
		// remaining distance is that sum plus the gap to the nearest point, and following stops
		// under 0.2 (200 m when unidade is 1).
		if (TRACK_DIRECTO) {

			for (indice0 = TrackToEnd.size() - 1; indice0 > indice1; indice0--) {
				GeoPoint geoP11 = TrackToEnd.get(indice0);
				lat1 = geoP11.getLatitude();
				lon1 = geoP11.getLongitude();
				GeoPoint geoP2 = TrackToEnd.get(indice0 - 1);
				double lat2 = geoP2.getLatitude();
				double lon2 = geoP2.getLongitude();
				d = calculateDistanceMeters(lon2, lat2, lon1, lat1);
				dist0 = dist0 + d;
				TrackActive.add(TrackToEnd.get(indice0));
			}

			GeoPoint geoP11 = TrackToEnd.get(indice1);
			lat1 = geoP11.getLatitude();
			lon1 = geoP11.getLongitude();
			numDistToTrack = calculateDistanceMeters(lon0, lat0, lon1, lat1);
			numDistanciaEndTrack = numDistToTrack + dist0;
			if (numDistanciaEndTrack < 0.2)
				TrackRun=false;
		}

		else {
            // In reverse mode the route runs toward index 0. A nearest index below 2 means the end
            // is reached, which stops following and zeroes both distances.
			if (indice1 < 2) {
				numDistanciaEndTrack = numDistToTrack = 0;
				TrackRun = false;
				return;
			}

			// Sums the segments from index 0 up to the nearest point and collects those points, so
			// the drawn line runs from the start of the route to here.
			for (indice0 = 0; indice0 < indice1; indice0++) {
				
				GeoPoint geoP11 = TrackToEnd.get(indice0);
				lat1 = geoP11.getLatitude();
				lon1 = geoP11.getLongitude();
				GeoPoint geoP2 = TrackToEnd.get(indice0 + 1);
				double lat2 = geoP2.getLatitude();
				double lon2 = geoP2.getLongitude();
				d = calculateDistanceMeters(lon2, lat2, lon1, lat1);
				dist0 = dist0 + d;
				TrackActive.add(TrackToEnd.get(indice0));
			}
			GeoPoint geoP11 = TrackToEnd.get(indice1);
			lat1 = geoP11.getLatitude();
			lon1 = geoP11.getLongitude();
			numDistToTrack = calculateDistanceMeters(lon0, lat0, lon1, lat1);
			numDistanciaEndTrack = numDistToTrack + dist0;
			if (numDistanciaEndTrack < 0.2)
				TrackRun=false;
		}
		// The current position closes the drawn line, so it joins the route at the point where the
		// user is.
		TrackActive.add(geoP0);
		wayOverlayToEnd.addWay(new OverlayWay(new GeoPoint[][] { TrackActive.toArray(new GeoPoint[0]) }));
 
	}

	// Traça a linha GOTO para o ponto seleccionado
	public void segueGoTo(GeoPoint geoP0) {
		wayOverlayToEnd.clear();
		double lat2 = geoP0.getLatitude();
		double lon2 = geoP0.getLongitude();
		GeoPoint geoP1 = TrackToEnd.get(0);
		double lat1 = geoP1.getLatitude();
		double lon1 = geoP1.getLongitude();
		numDistanciaEndTrack = calculateDistanceMeters(lon2, lat2, lon1, lat1);
		if (numDistanciaEndTrack > 0.05) {
			wayOverlayToEnd.addWay(new OverlayWay(new GeoPoint[][] {{ geoP0, geoP1 }}));
			numDistToTrack =numDistanciaEndTrack;
		} else {
			TrackToEnd.clear();
			numDistToTrack = numDistanciaEndTrack = 0;
			mapView.redrawTiles();
			GotoOn=false;
		}

	}

	/**
	 * Marker overlay that shows a note's title and snippet when tapped. A tap on empty map either
	 * adds a note at the GPS position or opens the point dialog.
	 */
	public class MyItemizedOverlay extends ArrayItemizedOverlay {

		public final Context context;

		MyItemizedOverlay(Drawable defaultMarker,Context context) {
			super(defaultMarker);
			this.context = context;

		}

		@Override
		protected boolean onTap(int index) {

			OverlayItem item = createItem(index);
			if (item != null) {
			
				AlertDialog.Builder builder = new AlertDialog.Builder(context);

				builder.setIcon(R.drawable.note);
				builder.setTitle(item.getTitle());
				builder.setMessage(item.getSnippet());
				builder.setPositiveButton("OK",null);
				builder.show();
			}

			return true;
		}
		

		@Override
		public boolean onTap(GeoPoint geoPoint, MapView mapViewTmp) {
			// Stores the map height in the static heightScreen for the check below.
			heightScreen=mapViewTmp.getHeight();
			Point screenCoordsGeo = new Point();
			mapViewTmp.getProjection().toPixels(geoPoint, screenCoordsGeo);

			boolean ret = checkItemHit(geoPoint, mapViewTmp, Overlay.EventType.TAP);
			// Taps are handled only when y times 1.15 is below the map height, which skips the
			// bottom strip of the map. On an 800 px map that means y under about 695.
			int pontoVertical = (int) (screenCoordsGeo.y * 1.15);
			if (!ret && pontoVertical < heightScreen) {
				if (SaveCenterGps){
					adicionanota();
					mapViewTmp.redrawTiles();	
				}
				else {
					balao(geoPoint);
				}
			}
		
			return ret;
		}

		/**
		 * Dialog prefilled with the next note number and the tapped coordinates, all editable.
		 * Commas are accepted as decimal marks when the values are read back.
		 */
		public void balao(GeoPoint geoPoint) {

		    final Dialog dialog;
			btGoto=true;
			final double aLon = geoPoint.getLongitude();	
			final double aLat = geoPoint.getLatitude();
			
			dialog = new Dialog(context);
            dialog.setContentView(R.layout.toast_layout);
 			dialog.setTitle(f000.format(numNota+1));
            
 			final EditText textNote = (EditText) dialog.findViewById(R.id.text_note);
			textNote.setText(f000.format(numNota+1));
                        
 			final EditText textLat = (EditText) dialog.findViewById(R.id.text_lat);
 	        textLat.setText(String.valueOf(aLat));

 	        final EditText textLon = (EditText) dialog.findViewById(R.id.text_lon);
	        textLon.setText(String.valueOf(aLon));

            Button buttonAdd = (Button) dialog.findViewById(R.id.dialogButtonAdd);
            buttonAdd.setText("Add");
            buttonAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	
                	String entrada1=textLat.getText().toString().replace(",", ".");
                    double tempLat = (Double.parseDouble(entrada1));
                    double tempLon = (Double.parseDouble(textLon.getText().toString().replace(",", ".")));
 	                String entrada= textNote.getText().toString();
	                // Add bumps the note number, places a marker and writes the note in the chosen
	                // format, with the typed text as its name. It also restarts the partial
	                // distance and partial average.
	                numNota++;
	               if (!btGoto) 
	            	   itemizedOverlay.addItem(new OverlayItem(new GeoPoint(tempLat, tempLon), f000.format(numNota), entrada));
	               else
	            	   itemizedOverlay.addItem(new OverlayItem(new GeoPoint(tempLat, tempLon), f000.format(numNota), entrada));
	               
	                if (GravaNote==1)SaveNoteGPX(tempLat, tempLon, entrada);
	                if (GravaNote==2)SaveNoteKML(tempLat, tempLon, entrada);
	                numContador = 0;
	        		ParcialMedSpeed = 0;
	        		pointGpsFlag = false;
                    dialog.dismiss();
                }
            });

            Button buttonGoto = (Button) dialog.findViewById(R.id.dialogButtonGoto);
            buttonGoto.setText("Goto");
            if (!btGoto)
            	buttonGoto.setEnabled(false);            	
            buttonGoto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	
                    String entrada1=textLat.getText().toString().replace(",", ".");
                    double tempLat = (Double.parseDouble(entrada1));
                    double tempLon = (Double.parseDouble(textLon.getText().toString().replace(",", ".")));
 	                String entrada= textNote.getText().toString();

 	                // Goto replaces any route: it clears the stored route file, turns off route
 	                // following and makes the typed point the only TrackToEnd entry. segueGoTo
 	                // then steers to it on each fix.
 	                TrackToEnd.clear();
	                wayOverlayToEnd.clear();
	   				SharedPreferences prefMap = getSharedPreferences("prefMapSave", Context.MODE_PRIVATE);
			 		SharedPreferences.Editor editor = prefMap.edit();
	                editor.putString("TrackFileKmlGpx", "");
	                editor.putBoolean("TrackRun", false);
	                editor.commit(); // não esqueça de commitar!
	                TrackRun=false;
                    GotoOn=true;
	                TrackToEnd.add(new GeoPoint(tempLat, tempLon));

                    numNota++;
	               	itemizedOverlay.addItem(new OverlayItem(new GeoPoint(tempLat, tempLon), f000.format(numNota), entrada));
	       
	                if (GravaNote==1)SaveNoteGPX(tempLat, tempLon, entrada);
	                if (GravaNote==2)SaveNoteKML(tempLat, tempLon, entrada);
	                numContador = 0;
	        		ParcialMedSpeed = 0;
	        		pointGpsFlag = false;
                   dialog.dismiss();
                }
            });

            Button buttonCancel = (Button) dialog.findViewById(R.id.dialogButtonCancel);
            buttonCancel.setText("Cancel");
            buttonCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v){pointGpsFlag = false;
                    dialog.dismiss();
                }
            });

            // posiciona o diálogo no canto superior esquerdo
            WindowManager.LayoutParams WMLP = dialog.getWindow().getAttributes();
            // The dialog is anchored at the top-left corner, 10 px in from each edge.
            WMLP.gravity = Gravity.TOP | Gravity.LEFT;
            WMLP.x = 10;
            WMLP.y = 10;
            dialog.getWindow().setAttributes(WMLP);
            dialog.show();
		}

	}

	/**
	 * Draws an 891 by 80 strip with a cardinal letter every 100 px (S W N E repeating from x 15)
	 * and an intercardinal label halfway between. 100 px per 90 degrees gives the 1.1111 px per
	 * degree that bussolaHorizontal uses.
	 */
	public Bitmap CriaBussola(int cor) {

		String pontosCardiais = "SWNESWNESWNESWNE";
		String pontosCardiaisIntermedios = "SWNWNESESWNWNESESWNWNESE";

		int w = 891, h = 80;
		float risco;
		int largura = 891;
		Paint PaintLinha = new Paint();
		PaintLinha.setColor(cor);
		PaintLinha.setStrokeWidth(1);
		PaintLinha.setStyle(Paint.Style.STROKE);
		Bitmap.Config conf = Bitmap.Config.ARGB_8888;
		Bitmap bmp = Bitmap.createBitmap(w, h, conf);
		Canvas canvas = new Canvas(bmp);

		// Three tick sizes: short ticks every 10 px from x 5, medium ticks under the
		// intercardinals from x 65, and thick ticks under the cardinal letters from x 15.
		for (risco = 5; risco < largura; risco = risco + 10)
			canvas.drawLine(risco, 80, risco, 52, PaintLinha);

		for (risco = 65; risco < largura; risco = risco + 100)
			canvas.drawLine(risco, 80, risco, 39, PaintLinha);

		PaintLinha.setStrokeWidth(3);
		for (risco = 15; risco < largura; risco = risco + 100)
			canvas.drawLine(risco, 80, risco, 30, PaintLinha);

		PaintLinha.setTextSize(32);
		PaintLinha.setTextAlign(Paint.Align.CENTER);
		PaintLinha.setStyle(Paint.Style.FILL);
		int risco1;
		for (risco1 = 0; risco1 < 9; risco1++) {
			String st = pontosCardiais.substring(risco1, risco1 + 1);
			canvas.drawText(st, (risco1 * 100) + 15, 27, PaintLinha);
		}
		PaintLinha.setTextSize(20);
		for (risco1 = 0; risco1 < 17; risco1 = risco1 + 2) {
			String st = pontosCardiaisIntermedios.substring(risco1, risco1 + 2);
			canvas.drawText(st, (risco1 * 50) + 65, 36, PaintLinha);
		}

		return bmp;

	}

	/**
	 * Cuts a 200 px window out of the compass strip, offset by the bearing, and scales its height
	 * to 9% of trip_y. For trip_x 426, janela is 110: bearing 0 starts the window at 110, centring
	 * it near N at 215, and bearing 90 starts it at 210, centring it near E at 315.
	 */
	public void bussolaHorizontal(float pos_x, float pos_y, int bearing) {
		Matrix matrix = new Matrix();
		float height = bussola.getHeight();
		int width = 200;

		int meio = (int) (trip_x * 0.5);
		int janela = 216 - (int) (meio * 0.5);

		// deslocamento horizontal da janela da bússola conforme o rumo
		bearing = janela + (int) (bearing * 1.1111);
		float scaleHeight = (float) ((trip_y * 0.09) / height);
		matrix.postScale(1, scaleHeight);

		Bitmap newBitmap = Bitmap.createBitmap(bussola, bearing, 0,width, (int) height, matrix, false);
		canvas.drawBitmap(newBitmap, pos_x, 2 + pos_y, null);
		// The two lines form a pointer at a quarter of trip_x from pos_x, which is the middle of a
		// half-width cell.
		canvas.drawLine((float) (pos_x + (trip_x * 0.25)),(float) (pos_y + (trip_y * 0.04)),(float) (pos_x + (trip_x * 0.29)),(float) (pos_y + (trip_y * 0.099)),PaintBussola);
		canvas.drawLine((float) (pos_x + (trip_x * 0.25)),(float) (pos_y + (trip_y * 0.04)),(float) (pos_x + (trip_x * 0.21)),(float) (pos_y + (trip_y * 0.099)),PaintBussola);

	}

	/**
	 * Paints extras cell 0 to 3 (left and right at 0.5 of trip_y, left and right at 0.6) like
	 * textoExtra1 to textoExtra4, then shows the compass strip for the bearing in it.
	 */
	public void MeteBussola(int cell, int bearing) {
		float pos_x = (cell % 2 == 0) ? 1 : (float) (trip_x * 0.5);
		float end_x = (cell % 2 == 0) ? (float) (trip_x * 0.5) : trip_x - gridSize;
		float pos_y = (float) (trip_y * (cell < 2 ? 0.5 : 0.6));

		canvas.drawRect(pos_x, pos_y, end_x, (float) (pos_y + trip_y * 0.1), PaintFundo);
		canvas.drawRect(pos_x, pos_y, end_x, (float) (pos_y + trip_y * 0.1), PaintRetangulo);
		bussolaHorizontal(pos_x, pos_y, bearing);
	}

	/**
	 * The band colour comes from the argument and the text from stStatus[start]; the text is then
	 * drawn in the letter colour.
	 */
	public void MeteStatus(int cor) {

		PaintTvStatus.setColor(StatusCor[cor]);
		canvas.drawRect(1, (float) (trip_y * 0.78), trip_x - gridSize,(float) (trip_y * 0.99), PaintTvStatus);
		canvas.drawRect(1, (float) (trip_y * 0.78), trip_x - gridSize,(float) (trip_y * 0.99), PaintRetangulo);
		PaintTvStatus.setColor(CorLetra);
		canvas.drawText(stStatus[start], (float) (trip_x * 0.5),(float) (trip_y * 0.91), PaintTvStatus);
		drawingImageView.invalidate();
	}

	/**
	 * Text sizes are fractions of trip_x. For trip_x 426, the partial counter is about 158 px and
	 * the total about 128 px. All text is right-aligned except the centred status.
	 */
	public void ecran_horizontal() {

		PaintFundo = new Paint();
		PaintFundo.setColor(CorFundo);
		PaintFundo.setStyle(Paint.Style.FILL);

		PaintRetangulo = new Paint();
		PaintRetangulo.setColor(CorGrid);
		PaintRetangulo.setStrokeWidth(gridSize);
		PaintRetangulo.setStyle(Paint.Style.STROKE);

		PaintTvContador = new Paint();
		PaintTvContador.setTextSize((float) (trip_x * 0.37));
		PaintTvContador.setTextAlign(Paint.Align.RIGHT);
		PaintTvContador.setTypeface(Typeface.DEFAULT_BOLD);

		PaintTvTotal = new Paint();
		PaintTvTotal.setTextSize((float) (trip_x * 0.30));
		PaintTvTotal.setTextAlign(Paint.Align.RIGHT);
		PaintTvTotal.setTypeface(Typeface.DEFAULT_BOLD);

		PaintTvLatLon = new Paint();
		PaintTvLatLon.setTextSize((float) (trip_x * 0.06));
		PaintTvLatLon.setTextAlign(Paint.Align.RIGHT);
		PaintTvLatLon.setTypeface(Typeface.DEFAULT_BOLD);

		PaintTvExtra = new Paint();
		PaintTvExtra.setTextSize((float) (trip_x * 0.11));
		PaintTvExtra.setTextAlign(Paint.Align.RIGHT);
		PaintTvExtra.setTypeface(Typeface.DEFAULT_BOLD);

		PaintTvStatus = new Paint();
		PaintTvStatus.setTextSize((float) (trip_x * 0.20));
		PaintTvStatus.setTextAlign(Paint.Align.CENTER);
		PaintTvStatus.setTypeface(Typeface.DEFAULT_BOLD);

		PaintBussola = new Paint();
		PaintBussola.setTextAlign(Paint.Align.CENTER);
		PaintBussola.setStrokeWidth(gridSize*2);
		PaintBussola.setColor(CorGrid);

	}

	/**
	 * Band layout by fraction of trip_y: counter 0 to 0.30, total to 0.50, extras in two
	 * half-width rows to 0.70, coordinates to 0.78, status to 0.99. Each method fills its band,
	 * draws the border and writes right-aligned text inset by 2 times gridSize.
	 */
	public void textoContador(String st_A) {

		canvas.drawRect(1, 1, trip_x - gridSize, (float) (trip_y * 0.3),PaintFundo);
		canvas.drawRect(1, 1, trip_x - gridSize, (float) (trip_y * 0.3),PaintRetangulo);
		canvas.drawText(st_A, trip_x - gridSize * 2, (float) (trip_y * 0.21),PaintTvContador);
	}

	public void textoTotal(String st_A) {

		canvas.drawRect(1, (float) (trip_y * 0.3),trip_x - gridSize, (float) (trip_y * 0.5), PaintFundo);
		canvas.drawRect(1, (float) (trip_y * 0.3),trip_x - gridSize, (float) (trip_y * 0.5), PaintRetangulo);
		canvas.drawText(st_A, trip_x - gridSize * 2, (float) (trip_y * 0.45),PaintTvTotal);
	}

	public void textoExtra1(String st_A) {

		canvas.drawRect(1, (float) (trip_y * 0.5),(float) (trip_x * 0.5), (float) (trip_y * 0.6), PaintFundo);
		canvas.drawRect(1, (float) (trip_y * 0.5),(float) (trip_x * 0.5), (float) (trip_y * 0.6), PaintRetangulo);
		canvas.drawText(st_A, (float) ((trip_x * 0.5) - (gridSize * 2)),(float) (trip_y * 0.57), PaintTvExtra);
	}

	public void textoExtra2(String st_A) {
		canvas.drawRect((float) (trip_x * 0.5), (float) (trip_y * 0.5),trip_x - gridSize, (float) (trip_y * 0.6), PaintFundo);
		canvas.drawRect((float) (trip_x * 0.5), (float) (trip_y * 0.5),trip_x - gridSize, (float) (trip_y * 0.6), PaintRetangulo);

		canvas.drawText(st_A, trip_x - (gridSize * 2), (float) (trip_y * 0.57),PaintTvExtra);
	}

	public void textoExtra3(String st_A) {
		canvas.drawRect(1, (float) (trip_y * 0.6),(float) (trip_x * 0.5), (float) (trip_y * 0.7), PaintFundo);
		canvas.drawRect(1, (float) (trip_y * 0.6),(float) (trip_x * 0.5), (float) (trip_y * 0.7), PaintRetangulo);
		canvas.drawText(st_A, (float) ((trip_x * 0.5) - (gridSize * 2)),(float) (trip_y * 0.67), PaintTvExtra);
	}

	public void textoExtra4(String st_A) {

		canvas.drawRect((float) (trip_x * 0.5), (float) (trip_y * 0.6),trip_x - gridSize, (float) (trip_y * 0.7), PaintFundo);
		canvas.drawRect((float) (trip_x * 0.5), (float) (trip_y * 0.6),trip_x - gridSize, (float) (trip_y * 0.7), PaintRetangulo);
		canvas.drawText(st_A, trip_x - (gridSize * 2), (float) (trip_y * 0.67),PaintTvExtra);
	}

	/**
	 * Two half-width cells: st_A on the left, st_B on the right.
	 */
	public void textoLatLon(String st_A, String st_B) {
		canvas.drawRect(1, (float) (trip_y * 0.7),(float) (trip_x * 0.5), (float) (trip_y * 0.78), PaintFundo);
		canvas.drawRect(1, (float) (trip_y * 0.7),(float) (trip_x * 0.5), (float) (trip_y * 0.78), PaintRetangulo);
		canvas.drawRect((float) (trip_x * 0.5), (float) (trip_y * 0.7),trip_x - gridSize, (float) (trip_y * 0.78), PaintFundo);
		canvas.drawRect((float) (trip_x * 0.5), (float) (trip_y * 0.7),trip_x - gridSize, (float) (trip_y * 0.78), PaintRetangulo);
		canvas.drawText(st_A, (float) ((trip_x * 0.5) - (gridSize * 2)),(float) (trip_y * 0.75), PaintTvLatLon);

		canvas.drawText(st_B, trip_x - (gridSize * 2), (float) (trip_y * 0.75),PaintTvLatLon);
	}

	public void textoLatLonUtm(String st_A) {
		canvas.drawRect(1, (float) (trip_y * 0.7), trip_x - gridSize,(float) (trip_y * 0.78), PaintFundo);
		canvas.drawRect(1, (float) (trip_y * 0.7), trip_x - gridSize,(float) (trip_y * 0.78), PaintRetangulo);
		canvas.drawText(st_A, trip_x - (gridSize * 2), (float) (trip_y * 0.75),PaintTvLatLon);
	}
 
	/**
	 * Gives the note and track files the same stamp, which UnirFilesGPX relies on. It writes a
	 * minimal GPX shell only if the file is new; a restart within the same minute reuses the
	 * existing file.
	 */
	private void Gravar_cabecalhoNoteGPX() {
		String entrada = filedata();

        SaveNoteName = "/privivia/N" + entrada + ".gpx";
		SaveTrackName = "/privivia/T" + entrada + ".csv";

		Toast toast = Toast.makeText(getApplicationContext(), SaveNoteName,Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.TOP, 0, 0);
		toast.show();
		try {
			File root = Environment.getExternalStorageDirectory();
			if (root.canWrite()) {
				File fd = new File(root + "/privivia");
				if (!fd.isDirectory()) {
					fd.mkdirs();
				}
				File teste = new File(root, SaveNoteName);
				if (!teste.exists()) {
					FileWriter testeWriter = new FileWriter(teste, true);
					BufferedWriter out = new BufferedWriter(testeWriter,8 * 1024);
					out.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n"+
							"<gpx xmlns=\"http://www.topografix.com/GPX/1/1\"\n"+
							"     version=\"1.1\"\n"+
							"     creator=\"Privivia 1.2\">\n\n"+
							"  <metadata>\n"+
							"     <link href=\"http://www.tracklog.example/tracklog\">\n"+
							"        <text>Privivia</text>\n"+
							"     </link>\n"+
							"     <time>"+getGpsTime()+"</time>\n"+
							"  </metadata>\n\n"+
							"  </gpx>\n");

					out.close();
				}
			}
		} catch (IOException e) {
			Toast.makeText(getApplicationContext(), R.string.stFileError,Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * KML version of the header: style maps for the start, running and stop states, their styles,
	 * and an empty notes folder. It shares one stamp with the track CSV.
	 */
	private void Gravar_cabecalhoNoteKML() {
		String entrada = filedata();

        SaveNoteName = "/privivia/N" + entrada + ".kml";
		SaveTrackName = "/privivia/T" + entrada + ".csv";
		String DocumentName=entrada;

		Toast toast = Toast.makeText(getApplicationContext(), SaveNoteName,Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.TOP, 0, 0);
		toast.show();
		try {
			File root = Environment.getExternalStorageDirectory();
			if (root.canWrite()) {
				File fd = new File(root + "/privivia");
				if (!fd.isDirectory()) {
					fd.mkdirs();
				}
				File teste = new File(root, SaveNoteName);
				if (!teste.exists()) {
					FileWriter testeWriter = new FileWriter(teste, true);
					BufferedWriter out = new BufferedWriter(testeWriter,8 * 1024);
					out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"+
							"<kml xmlns=\"http://www.opengis.net/kml/2.2\" xmlns:gx=\"http://www.google.com/kml/ext/2.2\"\n"+
							"     xmlns:kml=\"http://www.opengis.net/kml/2.2\" xmlns:atom=\"http://www.w3.org/2005/Atom\">\n"+
							"<Document>\n"+
							"\t<name>"+DocumentName+"</name>\n"+
                			"\t<StyleMap id=\"PriviviaStart\">\n"+
                			"\t\t<Pair>\n"+
                			"\t\t\t<key>normal</key>\n"+
                			"\t\t\t<styleUrl>#gpstrip1</styleUrl>\n"+
                			"\t\t</Pair>\n"+
                			"\t\t<Pair>\n"+
                			"\t\t\t<key>highlight</key>\n"+
                			"\t\t\t<styleUrl>#gpstrip1</styleUrl>\n"+
                			"\t\t</Pair>\n"+
                			"\t</StyleMap>\n"+
                			"\t<StyleMap id=\"PriviviaPlay\">\n"+
                			"\t\t<Pair>\n"+
                			"\t\t\t<key>normal</key>\n"+
                			"\t\t\t<styleUrl>#gpstrip2</styleUrl>\n"+
                			"\t\t</Pair>\n"+
                			"\t\t<Pair>\n"+
                			"\t\t\t<key>highlight</key>\n"+
                			"\t\t\t<styleUrl>#gpstrip2</styleUrl>\n"+
                			"\t\t</Pair>\n"+
                			"\t</StyleMap>\n"+
                			"\t<StyleMap id=\"PriviviaStop\">\n"+
                			"\t\t<Pair>\n"+
                			"\t\t\t<key>normal</key>\n"+
                			"\t\t\t<styleUrl>#gpstrip3</styleUrl>\n"+
                			"\t\t</Pair>\n"+
                			"\t\t<Pair>\n"+
                			"\t\t\t<key>highlight</key>\n"+
                			"\t\t\t<styleUrl>#gpstrip3</styleUrl>\n"+
                			"\t\t</Pair>\n"+
                			"\t</StyleMap>\n");
					out.write("\t<Style id=\"privivia1\">\n"+
						    "\t\t<IconStyle>\n"+
						    "\t\t\t<color>ff00ffff</color>\n"+
						    "\t\t\t<scale>1.1</scale>\n"+
						    "\t\t\t<Icon>\n"+
						    "\t\t\t\t<href>http://maps.google.com/mapfiles/kml/paddle/ylw-square.png</href>\n"+
						    "\t\t\t</Icon>\n"+
						    "\t\t\t<hotSpot x=\"20\" y=\"2\" xunits=\"pixels\" yunits=\"pixels\"/>\n"+
						    "\t\t</IconStyle>\n"+
						    "\t\t<LabelStyle>\n"+
						    "\t\t\t<color>ff00ffff</color>\n"+
						    "\t\t</LabelStyle>\n"+
						    "\t</Style>\n"+
						    "\t<Style id=\"privivia2\">\n"+
						    "\t\t<IconStyle>\n"+
						    "\t\t\t<color>ff00ff00</color>\n"+
						    "\t\t\t<scale>1.1</scale>\n"+
						    "\t\t\t<Icon>\n"+
						    "\t\t\t\t<href>http://maps.google.com/mapfiles/kml/paddle/go.png</href>\n"+
						    "\t\t\t</Icon>\n"+
						    "\t\t\t<hotSpot x=\"20\" y=\"2\" xunits=\"pixels\" yunits=\"pixels\"/>\n"+
						    "\t\t</IconStyle>\n"+
						    "\t\t<LabelStyle>\n"+
						    "\t\t\t<color>ff00ff00</color>\n"+
						    "\t\t</LabelStyle>\n"+
						    "\t</Style>\n"+
						    "\t<Style id=\"privivia3\">\n"+
						    "\t\t<IconStyle>\n"+
						    "\t\t\t<color>ff0000ff</color>\n"+
						    "\t\t\t<scale>1.1</scale>\n"+
						    "\t\t\t<Icon>\n"+
						    "\t\t\t\t<href>http://maps.google.com/mapfiles/kml/paddle/stop.png</href>\n"+
						    "\t\t\t</Icon>\n"+
						    "\t\t\t<hotSpot x=\"20\" y=\"2\" xunits=\"pixels\" yunits=\"pixels\"/>\n"+
						    "\t\t</IconStyle>\n"+
						    "\t\t<LabelStyle>\n"+
						    "\t\t\t<color>ff0000ff</color>\n"+
						    "\t\t</LabelStyle>\n"+
						    "\t</Style>\n"+
						    "\t<Style id=\"PriviviaStyle\">\n"+
                            "\t\t<LineStyle>\n"+
                            "\t\t\t<color>ff00ffff</color>\n"+
                            "\t\t\t<width>5</width>\n"+
                            "\t\t</LineStyle>\n"+
                            "\t</Style>\n"+
  							"\t<Folder>\n"+
							"\t\t<name>Note Number's</name>\n"+
  							"\t\t<open>1</open>\n"+
  							"\t\t<styleUrl>#GpstripStyle</styleUrl>\n"+
  							"\t</Folder>\n"+
  							"</Document>\n"+
  							"</kml>");

					out.close();
				}
			}
		} catch (IOException e) {
			Toast.makeText(getApplicationContext(), R.string.stFileError,Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * Writes the header first when no note file exists. A waypoint exactly at 0,0 is skipped.
	 * Otherwise the closing tag is cut and the waypoint plus a new "</gpx>" are appended, so the
	 * file is well formed after every note.
	 */
	private void SaveNoteGPX(double tempLat, double tempLon, String note) {

		if (SaveNoteName.equals(""))
			Gravar_cabecalhoNoteGPX();

			if (tempLon != 0 || tempLat != 0 ) {

				removeLineFromFile(SaveNoteName,"</gpx>");
				
				try {
					File root = Environment.getExternalStorageDirectory();
	
					if (root.canWrite()) {
						File f = new File(root + "/privivia");
	
						if (!f.isDirectory()) {
							f.mkdirs();
						}
	
						File teste = new File(root, SaveNoteName);
						FileWriter testeWriter = new FileWriter(teste, true);
						BufferedWriter out = new BufferedWriter(testeWriter,8 * 1024);

						out.write("  <wpt lat=\""+digital8(tempLat) +"\" lon=\""+digital8(tempLon)+"\">\n"+
								"    <ele>"+digital1(Elevacao) +"</ele>\n"+
								"    <time>"+getGpsTime()+"</time>\n"+
								"    <name>"+note+"</name>\n"+
								"    <sym>Flag, Green</sym>\n"+
								"    <extensions>\n"+
								"      <gpxx:WaypointExtension xmlns:gpxx=\"http://www.garmin.com/xmlschemas/GpxExtensions/v3\">\n"+
								"        <gpxx:DisplayMode>SymbolAndName</gpxx:DisplayMode>\n"+
								"        <gpxx:Address>\n"+
								"          <gpxx:StreetAddress>"+digital2(numContador) +"</gpxx:StreetAddress>\n"+
								"          <gpxx:City>"+digital2(numTotal) +"</gpxx:City>\n"+
								"        </gpxx:Address>\n"+
							    "      </gpxx:WaypointExtension>\n"+
							    "    </extensions>\n"+
							    "  </wpt>\n\n"+
								"</gpx>\n");
						out.close();
					}
		
				} catch (IOException e) {
					Toast.makeText(getApplicationContext(), R.string.stFileError,Toast.LENGTH_SHORT).show();
				}


			}
	}

    /**
     * Same pattern for KML: removeLineFromFile drops everything from "</Folder>" on, and the
     * Placemark is appended with the folder, document and kml closing tags.
     */
    private void SaveNoteKML(double tempLat, double tempLon, String note) {

        if (SaveNoteName.equals("")){
            Gravar_cabecalhoNoteKML();
        }


        if (tempLon != 0 || tempLat != 0 ) {

            removeLineFromFile(SaveNoteName,"</Folder>");

            try {
                File root = Environment.getExternalStorageDirectory();

                if (root.canWrite()) {
                    File f = new File(root + "/privivia");

                    if (!f.isDirectory()) {
                        f.mkdirs();
                    }
  
                    File teste = new File(root, SaveNoteName);
                    FileWriter testeWriter = new FileWriter(teste, true);
                    BufferedWriter out = new BufferedWriter(testeWriter,8 * 1024);
                    out.write("        <Placemark>\n"+
        						"            <name>"+note+"</name>\n");
        			// The placemark style follows the trip state: start in state 0, running in 1,
        			// stop in 2.
        			if (start==0)
        					out.write("            <styleUrl>#PriviviaStart</styleUrl>\n");
        			if (start == 1)
            				out.write("            <styleUrl>#PriviviaPlay</styleUrl>\n");
            		if (start == 2)
            				out.write("            <styleUrl>#PriviviaStop</styleUrl>\n");
 
                     out.write("            <ExtendedData>\n");

           			String entrada = getGpsTime();
          			// Splits the UTC stamp at 'T' into date and time, and drops the 'Z' from the
          			// time part.
          			String[] items = entrada.split("T");
        			// data
        			out.write("                <Data name=\"" +getString(R.string.stData)+"\">\n"+
                     "                    <value>"+ items[0] +"</value>\n"+
				     	     "                </Data>\n");
        			// hora
        			entrada=items[1];
        			String entrada1 = entrada.replace("Z", "");
                	out.write("                <Data name=\""+getString(R.string.stTime)+"\">\n" +
                    "                    <value>"+entrada1+"</value>\n" +
                    "                </Data>\n");
        			// cronometro
        			long timenow=System.currentTimeMillis();
        			long timeTMP = timenow-TimeInicio;
        			if (start==0) 
        				entrada= "00:00:00";
        			else 
        				entrada= time2string(timeTMP);

        			out.write("                <Data name=\""+getString(R.string.stCronometro)+"\">\n"+
        					"                    <value>"+ entrada +"</value>\n"+
        					"                </Data>\n"+
        					"                <Data name=\""+getString(R.string.stTrip)+"\">\n"+
        					"                    <value>"+digital2(numContador)+"</value>\n"+
        					"                </Data>\n"+
        					"                <Data name=\""+getString(R.string.stTotal)+"\">\n"+
        					"                    <value>"+digital2(numTotal)+"</value>\n"+
        					"                </Data>\n"+
        					"                <Data name=\""+getString(R.string.stTulip)+"\">\n"+
        					"                    <value></value>\n"+
        					"                </Data>\n");
        			out.write("                <Data name=\""+getString(R.string.stDescida)+"\">\n"+
        					"                    <value>"+digital1(AlDescida)+"</value>\n"+
						    "                </Data>\n"+
        					"                <Data name=\""+getString(R.string.stSubida)+"\">\n"+
        					"                    <value>"+digital1(AlSubida)+"</value>\n"+
        					"                </Data>\n"+
        					"            </ExtendedData>\n");
        			out.write("            <Point>\n"+
        					"                <coordinates>"+digital8(tempLon)+","+digital8(tempLat)+","+digital1(Elevacao)+"</coordinates>\n"+
        					"            </Point>\n" +
        					"        </Placemark>\n"+
        					"    </Folder>\n"+
        					"</Document>\n" +
        					"</kml>\n");
                    out.close();
                }

            } catch (IOException e) {
                Toast.makeText(getApplicationContext(), R.string.stFileError,Toast.LENGTH_SHORT).show();
            }


        }
    }


  	/**
  	 * Copies lines to "/privivia/temp.tmp" until the first line whose trimmed text equals
  	 * lineToRemove. That line and all later ones are dropped, then the original is replaced by the
  	 * temp file. A failed delete or rename shows a toast and leaves the temp file in place.
  	 */
  	private void removeLineFromFile(String Savein,String lineToRemove) {

		String tempFileSave = "/privivia/temp.tmp";

		try {
			 File root = Environment.getExternalStorageDirectory();
		        if (root.canWrite()) {
		        	File inFile = new File(root, Savein);
		        	File tempFile = new File(root, tempFileSave);
	        	BufferedReader br = new BufferedReader(new FileReader(inFile),8 * 1024);
		        	PrintWriter pw = new PrintWriter(new FileWriter(tempFile));
		        	
		        	String line;
		        	while ((line = br.readLine()) != null) {
		        		if (line.trim().equals(lineToRemove)) 
		        			break;
		        		pw.println(line);
		        		pw.flush();
		        	}
		        	pw.close();
		        	br.close();
		        	
		        	if (!inFile.delete()) {
		        		Toast.makeText(getApplicationContext(), "2131165215 "+inFile,Toast.LENGTH_SHORT).show();
		        		return;
	               
		        	}

		        	if (!tempFile.renameTo(inFile))
		        		Toast.makeText(getApplicationContext(), "2131165216 "+tempFile,Toast.LENGTH_SHORT).show();
		        	
		        	
				}

		} catch (FileNotFoundException ex) {
			ex.printStackTrace();
		} catch (IOException ex) {
			ex.printStackTrace();
		}

	}

    /**
     * Confirms exit. On OK, an open note session gets a final note and its merged file before the
     * process is killed.
     */
    @Override
 	public void onBackPressed() {

		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle(R.string.stExit);
		alert.setMessage(R.string.stExitYes);
		alert.setPositiveButton(R.string.stOk, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
                numNota++;
                if (GravaNote==1 && GravaNoteFlag!=0) {
                    SaveNoteGPX(ALat, ALon, f000.format(numNota));
                    UnirFilesGPX();
                }
                if (GravaNote==2 && GravaNoteFlag!=0) {
                    SaveNoteKML(ALat, ALon, f000.format(numNota));
                    UnirFilesKML();
                }
                android.os.Process.killProcess(android.os.Process.myPid());
			}
		});

		alert.setNegativeButton(R.string.stCancel,new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
		alert.show();
	}

	/**
	 * Copies every asset under "Files" into the maps folder. After each copy it tries to rename
	 * world.mp3 to world.map and record that path, and unzips theme1.zip there through Decompress.
	 * Once the first rename succeeds, later ones find no source; failures are only logged.
	 */
	private void CopyAssets() {
		AssetManager assetManager = getAssets();
		String[] files = null;
		try {
			files = assetManager.list("Files");
		} catch (IOException e) {
			Log.e("tag", e.getMessage());
		}
		for (String filename : files) {
			File f = new File("/sdcard/privivia");
			if (!f.isDirectory()) {
				f.mkdirs();
			}
	        File f1 = new File("/sdcard/privivia/maps/");
	        if (!f1.isDirectory()) {
	               f1.mkdirs();
	        }

			InputStream in = null;
			OutputStream out = null;
			try {

				
				in = assetManager.open("Files/" + filename);
				out = new FileOutputStream("/sdcard/privivia/maps/" + filename);
				copyFile(in, out);
				
				in.close();
				in = null;
				out.flush();
				out.close();
				out = null;

				File temp = new File("/sdcard/privivia/maps/world.mp3");
				File inFile = new File("/sdcard/privivia/maps/world.map");
				if (temp.renameTo(inFile)){
					SharedPreferences prefMap = getSharedPreferences("prefMapSave", MODE_PRIVATE);
					MAPNAME="/sdcard/privivia/maps/world.map";
					SharedPreferences.Editor editor = prefMap.edit();
					editor.putString("LoadMapFile", MAPNAME);
					editor.commit(); // não esqueça de commitar!
				}
				String zipFile = "/sdcard/privivia/maps/theme1.zip";
	            String unzipLocation = "/sdcard/privivia/maps/";

	            Decompress d = new Decompress(zipFile, unzipLocation);
	            d.unzip();
			} catch (Exception e) {
				Log.e("tag", e.getMessage());
			}
		

		}
	}

	/**
	 * Copies in 1 KB chunks until read returns -1. The caller closes both streams.
	 */
	private void copyFile(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[1024];
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
	}

}
