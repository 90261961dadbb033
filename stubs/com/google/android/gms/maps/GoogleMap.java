// Stand-in for Google Play services' GoogleMap (no Play services or map renderer here): keeps what
// the app gives it (map type, camera, listeners, markers, polylines) and draws nothing.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_SATELLITE = 2;

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	private final MapView view;
	private final UiSettings uiSettings = new UiSettings();
	private final List<Marker> markers = new ArrayList<Marker>();
	private final List<Polyline> polylines = new ArrayList<Polyline>();
	private int mapType = MAP_TYPE_NORMAL;
	private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
	private OnCameraChangeListener cameraChangeListener;
	OnMapClickListener mapClickListener;

	GoogleMap(MapView view) {
		this.view = view;
	}

	public int getMapType() {
		return mapType;
	}

	public void setMapType(int type) {
		mapType = type;
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public CameraPosition getCameraPosition() {
		return camera;
	}

	/**
	 * Moves the camera at once; the camera-change listener set by the time the view runs the
	 * posted call (once it is laid out) hears of it afterwards, as with the real map.
	 */
	public void animateCamera(CameraUpdate update) {
		final CameraPosition moved = update.position;
		camera = moved;
		view.post(new Runnable() {
			@Override
			public void run() {
				OnCameraChangeListener listener = cameraChangeListener;
				if (listener != null) {
					listener.onCameraChange(moved);
				}
			}
		});
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		cameraChangeListener = listener;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		mapClickListener = listener;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options, markers);
		markers.add(marker);
		return marker;
	}

	public Polyline addPolyline(PolylineOptions options) {
		Polyline polyline = new Polyline(options, polylines);
		polylines.add(polyline);
		return polyline;
	}

	/** Removes every marker and polyline. */
	public void clear() {
		// Play services' clear also removes circles, polygons and other overlays, which don't
		// exist here.
		markers.clear();
		polylines.clear();
	}

	/** The markers now on the map, oldest first. */
	public List<Marker> getMarkers() {
		// Not in Play services' GoogleMap; the live list is handed out, so Marker.remove and clear
		// change it under a caller.
		return markers;
	}

	/** The polylines now on the map, oldest first. */
	public List<Polyline> getPolylines() {
		return polylines;
	}

	/** A projection for the current camera and view size. */
	public Projection getProjection() {
		return new Projection(camera, view);
	}
}
