// Stand-in for Google Play services' MapFragment (no Play services or map renderer here): its view
// is a MapView, and getMap() hands out that view's GoogleMap.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class MapFragment extends Fragment {
	private MapView mapView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mapView = new MapView(getActivity());
		return mapView;
	}

	/** The map of this fragment's view, or null before the view is created. */
	public final GoogleMap getMap() {
		// Play services' getMap also gives null when Play services are missing.
		return mapView == null ? null : mapView.getMap();
	}
}
