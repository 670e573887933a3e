// Stand-in for the mapsforge 0.3 map library, which no registry serves: a marked point with a title and a snippet.
package org.mapsforge.android.maps.overlay;

import org.mapsforge.core.GeoPoint;

public class OverlayItem {
	final GeoPoint point;
	private final String title;
	private final String snippet;

	public OverlayItem(GeoPoint point, String title, String snippet) {
		this.point = point;
		this.title = title;
		this.snippet = snippet;
	}

	public String getTitle() {
		return title;
	}

	public String getSnippet() {
		return snippet;
	}
}
