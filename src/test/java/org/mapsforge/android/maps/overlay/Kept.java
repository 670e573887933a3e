package org.mapsforge.android.maps.overlay;

import java.util.List;

import org.mapsforge.core.GeoPoint;

/** Test helper: reads what the map stand-in's overlays keep. */
public final class Kept {
	public static GeoPoint circle(OverlayCircle circle) {
		return circle.center;
	}

	public static List<OverlayItem> items(ArrayItemizedOverlay overlay) {
		return overlay.items;
	}

	public static GeoPoint point(OverlayItem item) {
		return item.point;
	}

	/** The points of the overlay's last way, or none. */
	public static GeoPoint[] lastWay(ArrayWayOverlay overlay) {
		return overlay.ways.isEmpty() ? new GeoPoint[0] : overlay.ways.get(overlay.ways.size() - 1).wayNodes[0];
	}
}
