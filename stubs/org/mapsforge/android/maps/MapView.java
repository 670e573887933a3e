// Stand-in for the mapsforge 0.3 map library, which no registry serves. It renders no map: it keeps
// the centre, zoom and overlays, checks the theme file, and turns a tap into a GeoPoint for the overlays.
package org.mapsforge.android.maps;

import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import org.mapsforge.android.maps.overlay.Overlay;
import org.mapsforge.core.GeoPoint;

public class MapView extends View {
	GeoPoint center = new GeoPoint(0.0, 0.0);
	int zoomLevel = 10;
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapScaleBar mapScaleBar = new MapScaleBar();
	private final MapController mapController = new MapController(this);
	private final Projection projection = new Projection(this);
	private float downX, downY;

	public MapView(Context context) {
		super(context);
		setBackgroundColor(Color.LTGRAY);
	}

	public void setMapFile(File mapFile) {
		redrawTiles();
	}

	public void setRenderTheme(File renderTheme) throws FileNotFoundException {
		if (!renderTheme.isFile()) {
			throw new FileNotFoundException(renderTheme.getPath());
		}
		redrawTiles();
	}

	public void setBuiltInZoomControls(boolean builtInZoomControls) {
	}

	public MapScaleBar getMapScaleBar() {
		return mapScaleBar;
	}

	public MapController getController() {
		return mapController;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public void setCenter(GeoPoint center) {
		this.center = center;
		redrawTiles();
	}

	public void redrawTiles() {
		invalidate();
	}

	public Projection getProjection() {
		return projection;
	}

	// A touch down and up at one spot is a tap: its GeoPoint goes to each overlay until one takes it.
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			downX = event.getX();
			downY = event.getY();
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
			if (Math.abs(event.getX() - downX) <= slop && Math.abs(event.getY() - downY) <= slop) {
				GeoPoint geoPoint = projection.fromPixels(event.getX(), event.getY());
				for (Overlay overlay : overlays) {
					if (overlay.onTap(geoPoint, this)) {
						break;
					}
				}
			}
		}
		return true;
	}
}
