/*
 * Base of the Robolectric tests. It resets the shared Singleton before each test and starts
 * PinboardActivity together with the service it asks for. The helpers drive the main looper, press
 * menu items and dialog buttons, and read back dialogs, notifications and cache files. Tests call
 * start first, because most helpers read the activity field it sets.
 */
package com.quadanix;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.FileObserver;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.TextView;

import com.renbetro.R;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.concurrent.Callable;

/** Starts the app as the system does and reads back what it shows; the shared state starts empty. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	PinboardActivity activity;
	Intent serviceIntent;

	/**
	 * The Singleton lives for the whole test JVM, so what one test leaves would leak into the
	 * next. Old file observers are stopped so they send no more events.
	 */
	@Before
	public void resetSharedState() {
		Singleton s = Singleton.getInstance();
		s.mRecording = false;
		s.photoArray.clear();
		s.tlatitudes.clear();
		s.tlongitudes.clear();
		s.activeLocationListeners.clear();
		for (FileObserver observer : s.activeFileObservers) {
			observer.stopWatching();
		}
		s.activeFileObservers.clear();
	}

	/** PinboardActivity through create, start, resume and visible, then the service it started. */
	PinboardActivity start() {
		activity = Robolectric.buildActivity(PinboardActivity.class).setup().get();
		// Robolectric's Resources load drawable classes (the ProgressDialog's spinner) through the
		// JVM's class loader, outside its sandbox; on a device that is the app's class loader.
		ReflectionHelpers.setField(activity.getResources(), "mClassLoader", AppTestBase.class.getClassLoader());
		ReflectionHelpers.setField(activity.getResources(), "mDrawableInflater", null);
		// Robolectric only records the startService call, so the service is built and started here
		// with that intent.
		serviceIntent = shadowOf(activity).getNextStartedService();
		Robolectric.buildService(MyIntentService.class, serviceIntent).create().startCommand(0, 1);
		idle();
		return activity;
	}

	static void idle() {
		// Runs every task queued on the main thread, including posted callbacks and dialogs.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, for work done on other threads. */
	static void await(Callable<Boolean> condition) throws Exception {
		// Gives up after five seconds without failing, so the caller's assertions report what went
		// wrong.
		long end = System.currentTimeMillis() + 5000;
		while (!condition.call() && System.currentTimeMillis() < end) {
			idle();
			Thread.sleep(20);
		}
	}

	Menu menu() {
		idle();
		// The menu is read from the Toolbar that serves as the action bar. The looper is idled
		// first so a menu rebuilt after a click is current.
		return ((Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
	}

	void click(int menuId) {
		menu().performIdentifierAction(menuId, 0);
		idle();
	}

	static AlertDialog dialog() {
		// Only the most recently shown dialog is returned, so a dialog closed without a new one
		// opening stays the latest.
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Presses a button of the newest dialog. */
	static void press(int button) {
		dialog().getButton(button).performClick();
		idle();
	}

	/** The message of the newest map dialog. */
	static String message() {
		return ((TextView) dialog().findViewById(R.id.mapCMessage)).getText().toString();
	}

	/**
	 * Notification id 0. It is null once the notification has been cancelled.
	 */
	Notification notification() {
		return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
	}

	static File cacheFile(String name) {
		return new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
	}

	static void write(File file, String text) throws IOException {
		FileWriter w = new FileWriter(file);
		w.write(text);
		w.close();
	}
}
