// Stand-in for the mapsforge 0.3 map library, which no registry serves: takes the GPS circle (nothing is drawn).
package org.mapsforge.android.maps.overlay;

import android.graphics.Paint;

public class ArrayCircleOverlay extends Overlay {
	public ArrayCircleOverlay(Paint fillPaint, Paint outlinePaint) {
	}

	public void addCircle(OverlayCircle circle) {
	}
}
