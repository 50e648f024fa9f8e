// Stand-in for the device's map library (com.google.android.maps), which this machine lacks.
// Only the members the app calls; see README.
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {
	protected abstract boolean isRouteDisplayed();
}
