// Stand-in for Google Play services' BitmapDescriptor (no Play services here): holds the hue of a
// default marker.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
	final float hue;

	BitmapDescriptor(float hue) {
		this.hue = hue;
	}
}
