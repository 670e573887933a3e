// Stand-in for the mapsforge 0.3 map library, which no registry serves: keeps its items and finds
// the one whose marker holds a tapped point.
package org.mapsforge.android.maps.overlay;

import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

import org.mapsforge.android.maps.MapView;
import org.mapsforge.core.GeoPoint;

public class ArrayItemizedOverlay extends Overlay {
	final Drawable defaultMarker;
	final List<OverlayItem> items = new ArrayList<OverlayItem>();

	public ArrayItemizedOverlay(Drawable defaultMarker) {
		this.defaultMarker = defaultMarker;
	}

	public void addItem(OverlayItem item) {
		items.add(item);
	}

	public void clear() {
		items.clear();
	}

	protected OverlayItem createItem(int index) {
		return index < items.size() ? items.get(index) : null;
	}

	protected boolean onTap(int index) {
		return false;
	}

	// The marker is the default drawable's size, centred on the item's pixel horizontally and
	// standing on it.
	protected boolean checkItemHit(GeoPoint geoPoint, MapView mapView, EventType eventType) {
		Point tap = mapView.getProjection().toPixels(geoPoint, new Point());
		Point itemPixel = new Point();
		int width = defaultMarker.getIntrinsicWidth();
		int height = defaultMarker.getIntrinsicHeight();
		for (int index = items.size() - 1; index >= 0; index--) {
			mapView.getProjection().toPixels(items.get(index).point, itemPixel);
			Rect marker = new Rect(itemPixel.x - width / 2, itemPixel.y - height, itemPixel.x + width / 2, itemPixel.y);
			if (marker.contains(tap.x, tap.y)) {
				return onTap(index);
			}
		}
		return false;
	}
}
