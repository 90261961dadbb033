// Stand-in for Google Play services' UiSettings (no Play services or map renderer here): keeps the
// switches it is given.
package com.google.android.gms.maps;

public class UiSettings {
	/**
	 * Kept only; no compass or gestures exist to switch.
	 */
	boolean compassEnabled = true;
	boolean tiltGesturesEnabled = true;
	boolean rotateGesturesEnabled = true;

	UiSettings() {
	}

	public void setCompassEnabled(boolean enabled) {
		compassEnabled = enabled;
	}

	public void setTiltGesturesEnabled(boolean enabled) {
		tiltGesturesEnabled = enabled;
	}

	public void setRotateGesturesEnabled(boolean enabled) {
		rotateGesturesEnabled = enabled;
	}
}
