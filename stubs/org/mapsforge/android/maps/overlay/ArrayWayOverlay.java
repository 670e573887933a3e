// Stand-in for the mapsforge 0.3 map library, which no registry serves: keeps the ways it is given.
package org.mapsforge.android.maps.overlay;

import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;

public class ArrayWayOverlay extends Overlay {
	final List<OverlayWay> ways = new ArrayList<OverlayWay>();

	public ArrayWayOverlay(Paint fillPaint, Paint outlinePaint) {
	}

	public void addWay(OverlayWay way) {
		ways.add(way);
	}

	public void clear() {
		ways.clear();
	}
}
