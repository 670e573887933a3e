// Stand-in for the mapsforge 0.3 map library, which no registry serves: keeps the circles it is given.
package org.mapsforge.android.maps.overlay;

import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;

public class ArrayCircleOverlay extends Overlay {
	final Paint fillPaint;
	final Paint outlinePaint;
	final List<OverlayCircle> circles = new ArrayList<OverlayCircle>();

	public ArrayCircleOverlay(Paint fillPaint, Paint outlinePaint) {
		this.fillPaint = fillPaint;
		this.outlinePaint = outlinePaint;
	}

	public void addCircle(OverlayCircle circle) {
		circles.add(circle);
	}
}
