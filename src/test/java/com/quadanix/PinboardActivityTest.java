/*
 * Tests what the activity shows and does from its menu, dialogs and notification, after start runs
 * it and the service. Camera positions are read from the static map. The saved camera is
 * map_default.txt in the cache folder, written as longitude, latitude, zoom, and tests write it
 * before a start or a refresh. Track tests write trackinfo.txt and await the lines, because they
 * are drawn off the main thread. Dialog tests press buttons and read the newest dialog each time.
 */
package com.quadanix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.renbetro.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class PinboardActivityTest extends AppTestBase {

	/**
	 * Compares the map target to 1e-9 degrees and the zoom to 1e-6.
	 */
	static void assertCamera(double lat, double lng, float zoom) {
		CameraPosition camera = PinboardActivity.map.getCameraPosition();
		assertEquals(lat, camera.target.latitude, 1e-9);
		assertEquals(lng, camera.target.longitude, 1e-9);
		assertEquals(zoom, camera.zoom, 1e-6);
	}

	@Test
	public void startShowsMapMenuNotificationAndStartsTheService() {
		start();
		// With no saved camera file the map opens at this default spot.
		assertCamera(55.859819, -4.244319, 15);
		assertEquals(GoogleMap.MAP_TYPE_NORMAL, PinboardActivity.map.getMapType());
		assertEquals("Stop", menu().findItem(R.id.record).getTitle());
		assertEquals("Satelite", menu().findItem(R.id.maptype).getTitle());
		assertTrue(Singleton.getInstance().mRecording);
		Notification n = notification();
		assertEquals("Photo Map", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Stop", n.actions[0].title);
		assertEquals("Exit", n.actions[1].title);
		// Sending the content intent starts the activity again.
		send(n.contentIntent);
		assertEquals(PinboardActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
		assertEquals(MyIntentService.class.getName(), serviceIntent.getComponent().getClassName());
		// The service registered exactly one file observer and one location listener.
		assertEquals(1, Singleton.getInstance().activeFileObservers.size());
		assertEquals(1, Singleton.getInstance().activeLocationListeners.size());
	}

	@Test
	public void startRestoresTheSavedCameraAndOutlivesTruncatedFiles() throws IOException {
		// An empty camera file and a photo record without its latitude must not stop the start.
		// The camera falls back to the default.
		write(cacheFile("map_default.txt"), "");
		write(cacheFile("photoinfo.txt"), "/sdcard/DCIM/a.jpg\n1.0\n");
		start();
		assertCamera(55.859819, -4.244319, 15);

		// Longitude, latitude, zoom, so "1.5, 2.5, 10" puts the camera at latitude 2.5, longitude
		// 1.5, zoom 10.
		write(cacheFile("map_default.txt"), "1.5\n2.5\n10.0\n");
		start();
		assertCamera(2.5, 1.5, 10);
	}

	@Test
	public void mapTypeSwitchesBothWays() {
		start();
		// In satellite mode the item offers "Normal" with the map icon, and the reverse after a
		// second click.
		click(R.id.maptype);
		MenuItem item = menu().findItem(R.id.maptype);
		assertEquals(GoogleMap.MAP_TYPE_SATELLITE, PinboardActivity.map.getMapType());
		assertEquals("Normal", item.getTitle());
		assertEquals(R.drawable.map, shadowOf(item.getIcon()).getCreatedFromResId());
		click(R.id.maptype);
		assertEquals(GoogleMap.MAP_TYPE_NORMAL, PinboardActivity.map.getMapType());
		assertEquals("Satelite", item.getTitle());
		assertEquals(R.drawable.earth, shadowOf(item.getIcon()).getCreatedFromResId());
	}

	@Test
	public void refreshReloadsTheSavedCameraAndDropsTheSelection() throws IOException {
		start();
		activity.mRenderer.selection = true;
		// Refresh must read the newer file. 7, 8, 12 means latitude 8, longitude 7, zoom 12.
		write(cacheFile("map_default.txt"), "7.0\n8.0\n12.0\n");
		click(R.id.refresh);
		assertCamera(8, 7, 12);
		assertFalse(activity.mRenderer.selection);
		assertEquals("Refreshing map.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void cameraStartsTheCameraAppElseShowsTheNotice() {
		start();
		click(R.id.camera);
		assertEquals("com.android.camera.CameraEntry", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// From now on a start of an intent no activity handles throws, so the second click shows
		// the notice instead.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		click(R.id.camera);
		assertTrue(shadowOf(dialog()).getMessage().toString().startsWith("Cannot load default camera activity"));
	}

	@Test
	public void galleryShowsTheNotice() {
		start();
		click(R.id.gallery);
		assertTrue(shadowOf(dialog()).getMessage().toString().contains("under developement"));
	}

	@Test
	public void shareDialogsEndInTheSubscribeNotice() {
		start();
		click(R.id.share);
		AlertDialog first = dialog();
		// No closes the first dialog without opening another, so it stays the newest.
		press(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(first.isShowing());
		assertEquals(first, dialog());

		click(R.id.share);
		press(DialogInterface.BUTTON_POSITIVE);
		AlertDialog price = dialog();
		assertEquals("The upload will cost you $1.99. Do you still wish to proceed?", shadowOf(price).getMessage());
		press(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(price.isShowing());
		assertEquals(price, dialog());

		click(R.id.share);
		press(DialogInterface.BUTTON_POSITIVE);
		// Yes twice leads to the map dialog, which here holds only the notice and no name field.
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(message().contains("this feature is temporarally disabled"));
		assertNull(dialog().findViewById(R.id.mapName));
	}

	@Test
	public void recordStopAndExitSwitchRecording() {
		start();
		// Recording starts on, so this click stops it, and the notification's first action changes
		// with it.
		click(R.id.record);
		assertFalse(Singleton.getInstance().mRecording);
		assertEquals("Record", menu().findItem(R.id.record).getTitle());
		assertEquals("Record", notification().actions[0].title);
		click(R.id.record);
		assertTrue(Singleton.getInstance().mRecording);
		assertEquals("Stop", menu().findItem(R.id.record).getTitle());

		// The notification's first action switches recording too, and the menu follows.
		send(notification().actions[0].actionIntent);
		assertFalse(Singleton.getInstance().mRecording);
		assertEquals("Record", menu().findItem(R.id.record).getTitle());
		send(notification().actions[0].actionIntent);
		assertTrue(Singleton.getInstance().mRecording);
		assertEquals("Stop", notification().actions[0].title);

		// Exit stops recording and cancels the notification.
		send(notification().actions[1].actionIntent);
		assertFalse(Singleton.getInstance().mRecording);
		assertNull(notification());
		assertEquals("Record", menu().findItem(R.id.record).getTitle());
	}

	static void send(PendingIntent intent) {
		try {
			intent.send();
		} catch (Exception e) {
			// The checked exception from send becomes a test failure.
			throw new AssertionError(e);
		}
		idle();
	}

	@Test
	public void showTracksDrawsEveryTwentiethPointAndHideRemovesThem() throws Exception {
		StringBuilder track = new StringBuilder();
		for (int i = 0; i < 41; i++) {
			// 41 points: point i has latitude 50 + i/1000 and longitude -3 - i/1000.
			track.append("T\n").append(50 + i / 1000.0).append("\n").append(-3 - i / 1000.0).append("\n");
		}
		write(cacheFile("trackinfo.txt"), track.toString());
		start();
		click(R.id.tracks);
		final GoogleMap map = PinboardActivity.map;
		// Every twentieth point, 0, 20 and 40, is joined. That gives two lines, 0 to 20 and 20 to
		// 40, and one marker at point 40.
		await(() -> map.getPolylines().size() == 2);
		assertEquals("Hide Tracks", menu().findItem(R.id.tracks).getTitle());
		assertEquals(1, map.getMarkers().size());
		assertEquals(50.04, map.getMarkers().get(0).getPosition().latitude, 1e-9);
		Polyline second = map.getPolylines().get(1);
		assertEquals(50.02, second.getPoints().get(0).latitude, 1e-9);
		// The second line ends at point 40, whose longitude is -3.04.
		assertEquals(-3.04, second.getPoints().get(1).longitude, 1e-9);
		assertEquals(android.graphics.Color.RED, second.getColor());

		click(R.id.tracks);
		assertEquals("Show Tracks", menu().findItem(R.id.tracks).getTitle());
		// Hiding removes every marker and line from the map.
		assertTrue(map.getMarkers().isEmpty());
		assertTrue(map.getPolylines().isEmpty());

		click(R.id.tracks);
		await(() -> !map.getPolylines().isEmpty());
		assertEquals(2, map.getPolylines().size());
		// Shown again, there are still two lines, and the first starts at point 0.
		assertEquals(50.0, map.getPolylines().get(0).getPoints().get(0).latitude, 1e-9);
	}

	@Test
	public void clearTracksDeletesTheTrackFile() throws IOException {
		write(cacheFile("trackinfo.txt"), "T\n1.0\n2.0\n");
		start();
		click(R.id.clearTracks);
		assertFalse(cacheFile("trackinfo.txt").exists());
	}

	@Test
	public void removeAllEmptiesThePhotosOnlyAfterYes() {
		start();
		Singleton s = Singleton.getInstance();
		// Added while recording is on and saved, then given to the renderer directly so both lists
		// hold it.
		s.addPhoto("/sdcard/DCIM/a.jpg", 1, 2);
		s.savePhotoDB();
		activity.mRenderer.addPhoto(s.photoArray.get(0));

		click(R.id.clear);
		// No leaves the list, the file and the renderer as they were.
		press(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(1, s.photoArray.size());
		assertEquals(1, activity.mRenderer.mPhotos.size());

		click(R.id.clear);
		// Yes empties all three and confirms with a dialog.
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(s.photoArray.isEmpty());
		assertFalse(cacheFile("photoinfo.txt").exists());
		assertTrue(activity.mRenderer.mPhotos.isEmpty());
		assertEquals("All images have been removed from the map.", shadowOf(dialog()).getMessage());
	}

	@Test
	public void stateIsSavedAndRestored() throws IOException {
		// Built without start, so no service is started.
		ActivityController<PinboardActivity> controller = Robolectric.buildActivity(PinboardActivity.class).setup();
		activity = controller.get();
		Singleton.getInstance().addPhoto("/sdcard/DCIM/b.jpg", 3, 4);
		PinboardActivity.map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(40, 5), 9));
		Bundle state = new Bundle();
		// Saving the state writes the camera as longitude, latitude, zoom: 5, 40, 9.
		controller.saveInstanceState(state);
		BufferedReader camera = new BufferedReader(new FileReader(cacheFile("map_default.txt")));
		assertEquals("5.0", camera.readLine());
		assertEquals("40.0", camera.readLine());
		assertEquals("9.0", camera.readLine());
		camera.close();
		// The list is emptied so setCacheDir reads it back. b.jpg being found shows the photo file
		// was written too.
		Singleton.getInstance().photoArray.clear();
		Singleton.getInstance().setCacheDir(activity.getCacheDir());
		assertEquals("/sdcard/DCIM/b.jpg", Singleton.getInstance().photoArray.get(0).filename);

		// The camera is moved away, so the check below can only pass if the state is restored.
		PinboardActivity.map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(0, 0), 3));
		controller.restoreInstanceState(state);
		idle();
		assertCamera(40, 5, 9);
	}
}
