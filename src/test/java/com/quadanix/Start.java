/*
 * A Robolectric run that only prints and asserts nothing. After AppTestBase's start(), it reads
 * the app's static map, its options menu and its notification, and writes each value to standard
 * output.
 */
package com.quadanix;

import android.app.Notification;
import android.view.Menu;

import org.junit.Test;

/**
 * Starts the app under Robolectric as the system would: PinboardActivity through create, start,
 * resume and visible, then MyIntentService from the intent the activity sent. It prints what the
 * screen offers. Run it with the README's start command; the test run leaves it out.
 */
public class Start extends AppTestBase {
	@Test
	public void printWhatTheScreenOffers() {
		start();

		System.out.println("== Photo Map is running ==");
		// PinboardActivity.map is static and must already be set by start(). With the stub map,
		// the camera is the last animated target, or 0,0 at zoom 2 if nothing moved it.
		System.out.println("Map camera: " + PinboardActivity.map.getCameraPosition().target.latitude + ", "
				+ PinboardActivity.map.getCameraPosition().target.longitude + " zoom " + PinboardActivity.map.getCameraPosition().zoom);
		Menu menu = menu();
		for (int i = 0; i < menu.size(); i++) {
			System.out.println("Menu: " + menu.getItem(i).getTitle());
		}
		Notification n = notification();
		System.out.println("Notification: " + n.extras.getString(Notification.EXTRA_TITLE) + ": " + n.extras.getString(Notification.EXTRA_TEXT));
		for (Notification.Action action : n.actions) {
			System.out.println("Notification action: " + action.title);
		}
	}
}
