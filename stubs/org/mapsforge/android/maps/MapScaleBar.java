// Stand-in for the mapsforge 0.3 map library, which no registry serves: the scale bar switch (nothing is drawn).
package org.mapsforge.android.maps;

public class MapScaleBar {
	public void setShowMapScaleBar(boolean showMapScaleBar) {
	}
}
