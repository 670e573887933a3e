// Stand-in for the mapsforge 0.3 map library, which no registry serves: the Activity that hosts a MapView.
package org.mapsforge.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {
}
