package com.quadanix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.Menu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric as the system would: PinboardActivity through create, start,
 * resume and visible, then MyIntentService from the intent the activity sent. It prints what the
 * screen offers. Run it with the README's start command; the test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() {
		PinboardActivity activity = Robolectric.buildActivity(PinboardActivity.class).setup().get();
		Robolectric.buildService(MyIntentService.class, shadowOf(activity).getNextStartedService()).create().startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();

		System.out.println("== Photo Map is running ==");
		System.out.println("Map camera: " + PinboardActivity.map.getCameraPosition().target.latitude + ", "
				+ PinboardActivity.map.getCameraPosition().target.longitude + " zoom " + PinboardActivity.map.getCameraPosition().zoom);
		Menu menu = ((Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
		for (int i = 0; i < menu.size(); i++) {
			System.out.println("Menu: " + menu.getItem(i).getTitle());
		}
		Notification n = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
		System.out.println("Notification: " + n.extras.getString(Notification.EXTRA_TITLE) + ": " + n.extras.getString(Notification.EXTRA_TEXT));
		for (Notification.Action action : n.actions) {
			System.out.println("Notification action: " + action.title);
		}
	}
}
