// Stand-in for Google Play services' VisibleRegion (no Play services here): the four corners of the
// visible map; far is the top of the view, near the bottom.
package com.google.android.gms.maps.model;

public final class VisibleRegion {
	public final LatLng nearLeft;
	public final LatLng nearRight;
	public final LatLng farLeft;
	public final LatLng farRight;

	/**
	 * Lacks the latLngBounds field Play services' VisibleRegion has.
	 */
	public VisibleRegion(LatLng nearLeft, LatLng nearRight, LatLng farLeft, LatLng farRight) {
		this.nearLeft = nearLeft;
		this.nearRight = nearRight;
		this.farLeft = farLeft;
		this.farRight = farRight;
	}
}
