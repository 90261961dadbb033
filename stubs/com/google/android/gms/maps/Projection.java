// Stand-in for Google Play services' Projection (no Play services or map renderer here): Web
// Mercator math over the camera and the MapView's size, with no tilt or bearing.
package com.google.android.gms.maps;

import android.graphics.Point;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.VisibleRegion;

public class Projection {
	private final float density;
	/** View size in dp. */
	private final double width;
	private final double height;
	/** The world is 256 * 2^zoom dp wide (and high). */
	private final double worldSize;
	/** World position in dp of the view's top-left corner. */
	private final double left;
	private final double top;

	Projection(CameraPosition camera, View view) {
		density = view.getResources().getDisplayMetrics().density;
		width = view.getWidth() / density;
		height = view.getHeight() / density;
		worldSize = 256 * Math.pow(2, camera.zoom);
		left = worldX(camera.target) - width / 2;
		top = worldY(camera.target) - height / 2;
	}

	/** farLeft/farRight are the top corners, nearLeft/nearRight the bottom ones. */
	public VisibleRegion getVisibleRegion() {
		LatLng nearLeft = fromWorld(left, top + height);
		LatLng nearRight = fromWorld(left + width, top + height);
		LatLng farLeft = fromWorld(left, top);
		LatLng farRight = fromWorld(left + width, top);
		return new VisibleRegion(nearLeft, nearRight, farLeft, farRight);
	}

	/** The LatLng at a pixel position in the view. */
	public LatLng fromScreenLocation(Point point) {
		return fromWorld(left + point.x / density, top + point.y / density);
	}

	private double worldX(LatLng latLng) {
		return (latLng.longitude + 180) / 360 * worldSize;
	}

	private double worldY(LatLng latLng) {
		double lat = Math.toRadians(latLng.latitude);
		return (0.5 - Math.log(Math.tan(Math.PI / 4 + lat / 2)) / (2 * Math.PI)) * worldSize;
	}

	private LatLng fromWorld(double x, double y) {
		// Not wrapped: a view wider than the world yields longitudes beyond ±180, which Play
		// services keeps within range.
		double longitude = x / worldSize * 360 - 180;
		double latitude = Math.toDegrees(2 * Math.atan(Math.exp((0.5 - y / worldSize) * 2 * Math.PI)) - Math.PI / 2);
		return new LatLng(latitude, longitude);
	}
}
