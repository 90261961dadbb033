// Stand-in for Google Play services' MapView (no Play services or map renderer here): draws nothing,
// owns one GoogleMap and turns a tap into that map's click.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;

public class MapView extends View {
	private final GoogleMap map;

	public MapView(Context context) {
		super(context);
		map = new GoogleMap(this);
	}

	public GoogleMap getMap() {
		return map;
	}

	/** A finger lifted on the view clicks the map at the LatLng under it. */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			return true;
		// Every lift clicks, even one ending a drag, which the real map takes as a pan.
		case MotionEvent.ACTION_UP:
			GoogleMap.OnMapClickListener listener = map.mapClickListener;
			if (listener != null) {
				Point p = new Point(Math.round(event.getX()), Math.round(event.getY()));
				LatLng point = map.getProjection().fromScreenLocation(p);
				listener.onMapClick(point);
			}
			return true;
		default:
			return super.onTouchEvent(event);
		}
	}
}
