// Stand-in for Google Play services' Polyline (no Play services or map renderer here): a line kept
// in its map's list until removed.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
	private final List<LatLng> points;
	private final int color;
	private final List<Polyline> owner;

	/** Public only because GoogleMap lives in another package; owner is the map's polyline list. */
	public Polyline(PolylineOptions options, List<Polyline> owner) {
		points = new ArrayList<LatLng>(options.getPoints());
		// Width is dropped, so there is no getWidth as in Play services.
		color = options.getColor();
		this.owner = owner;
	}

	public void remove() {
		owner.remove(this);
	}

	public List<LatLng> getPoints() {
		return points;
	}

	public int getColor() {
		return color;
	}
}
