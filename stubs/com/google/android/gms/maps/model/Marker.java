// Stand-in for Google Play services' Marker (no Play services or map renderer here): a marker kept
// in its map's list until removed.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
	private final LatLng position;
	private final List<Marker> owner;

	/** Public only because GoogleMap lives in another package; owner is the map's marker list. */
	public Marker(MarkerOptions options, List<Marker> owner) {
		// Title, snippet and icon are dropped; real markers keep them.
		position = options.getPosition();
		this.owner = owner;
	}

	public void remove() {
		owner.remove(this);
	}

	public LatLng getPosition() {
		return position;
	}
}
