// Stand-in for the Apptentive SDK (no feedback service here): only records the events it is given.
package com.apptentive.android.sdk;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class Apptentive {
	/** Every event passed to engage, in order. */
	public static final List<String> events = new ArrayList<String>();

	private Apptentive() {
	}

	/**
	 * Always true; Apptentive's is true only when an interaction shows.
	 */
	public static boolean engage(Context context, String event) {
		events.add(event);
		return true;
	}

	public static void onStart(Activity activity) {
	}

	public static void onStop(Activity activity) {
	}
}
