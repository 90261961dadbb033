/*
 * Tests the service's photo and track recording through the file observers and the location
 * manager it registers. A photo is written to the camera folder, and the CLOSE_WRITE event is
 * delivered by hand. The test then waits until it appears in the Singleton's list and file, with a
 * toast. Track tests feed fixes and read trackinfo.txt back, then check the position a new service
 * instance restores from it.
 */
package com.quadanix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.FileObserver;

import com.renbetro.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class MyIntentServiceTest extends AppTestBase {

	static LocationManager locationManager() {
		return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * Time in milliseconds and elapsed time in nanoseconds come from the same count of seconds.
	 * For example, 100 gives 100000 ms and 100000000000 ns.
	 */
	static Location fix(double lat, double lon, long seconds) {
		Location loc = new Location(LocationManager.GPS_PROVIDER);
		loc.setLatitude(lat);
		loc.setLongitude(lon);
		loc.setTime(seconds * 1000);
		loc.setElapsedRealtimeNanos(seconds * 1000000000L);
		return loc;
	}

	static File cameraFolder() {
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
	}

	/** The app started with a camera folder below DCIM. */
	@Override
	PinboardActivity start() {
		// The folder must exist before the service starts, or there would be nothing to watch.
		cameraFolder().mkdirs();
		return super.start();
	}

	/**
	 * A new photo in the camera folder. Robolectric's file observer reports no CLOSE_WRITE, so the
	 * watcher gets it as the kernel would hand it on once the camera closes the file.
	 */
	static String takePhoto(String name) throws IOException {
		File photo = new File(cameraFolder(), name);
		write(photo, "jpeg");
		// Every registered observer gets the event with the absolute path, as the service's
		// watcher would pass it.
		for (FileObserver observer : Singleton.getInstance().activeFileObservers) {
			observer.onEvent(FileObserver.CLOSE_WRITE, photo.getAbsolutePath());
		}
		return photo.getAbsolutePath();
	}

	static String read(File file) throws IOException {
		StringBuilder text = new StringBuilder();
		BufferedReader br = new BufferedReader(new FileReader(file));
		for (String line; (line = br.readLine()) != null;) {
			text.append(line).append("\n");
		}
		br.close();
		return text.toString();
	}

	@Test
	public void newPhotoIsAddedAtTheDevicePositionSavedToastedAndBackAfterARestart() throws Exception {
		start();
		shadowOf(locationManager()).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(48.85, 2.35, 1));
		final Singleton s = Singleton.getInstance();
		// Creating the file alone sends no CLOSE_WRITE, and the sleep gives any background work
		// time, so the empty list shows nothing was added.
		new File(cameraFolder(), "IMG_1.jpg").createNewFile();
		Thread.sleep(500);
		assertTrue(s.photoArray.isEmpty());
		final String path = takePhoto("IMG_1.jpg");
		// Both conditions are awaited, because the toast may come after the photo is added.
		await(() -> s.photoArray.size() > 0 && ShadowToast.getTextOfLatestToast() != null);
		assertEquals(1, s.photoArray.size());
		assertEquals(path, s.photoArray.get(0).filename);
		assertEquals(2.35, s.photoArray.get(0).lon, 1e-9);
		assertEquals(48.85, s.photoArray.get(0).lat, 1e-9);
		// The saved record reads filename, longitude, latitude.
		assertEquals(path + "\n2.35\n48.85\n", read(cacheFile("photoinfo.txt")));
		assertEquals("Pinboard: Added your latest photo to your photo map! (at GPS position 2.35,48.85)", ShadowToast.getTextOfLatestToast());

		// With the list emptied, the new activity's start reads photoinfo.txt back.
		s.photoArray.clear();
		Robolectric.buildActivity(PinboardActivity.class).setup();
		assertEquals(path, s.photoArray.get(0).filename);
	}

	@Test
	public void withoutAFixThePhotoTakesTheLastRecordedPosition() throws Exception {
		// Records are T, latitude, longitude. The last one, 11.0 and 21.0, is the position the
		// photo must take, since no fix is set.
		write(cacheFile("trackinfo.txt"), "T\n10.0\n20.0\nT\n11.0\n21.0\n");
		start();
		takePhoto("IMG_2.jpg");
		final Singleton s = Singleton.getInstance();
		await(() -> s.photoArray.size() > 0);
		assertEquals(21.0, s.photoArray.get(0).lon, 1e-9);
		assertEquals(11.0, s.photoArray.get(0).lat, 1e-9);
	}

	@Test
	public void nothingIsAddedWhileRecordingIsOff() throws Exception {
		start();
		// Recording starts on, so this click turns it off and IMG_3 must be ignored.
		click(R.id.record);
		takePhoto("IMG_3.jpg");
		Thread.sleep(500);
		// Back on, so only IMG_4 is added.
		click(R.id.record);
		String path = takePhoto("IMG_4.jpg");
		final Singleton s = Singleton.getInstance();
		await(() -> s.photoArray.size() > 0);
		assertEquals(1, s.photoArray.size());
		assertEquals(path, s.photoArray.get(0).filename);
	}

	@Test
	public void fixesAreRecordedOnlyWhileRecordingAndReadBackAtTheNextStart() throws Exception {
		start();
		shadowOf(locationManager()).simulateLocation(fix(52.1, 1.1, 100));
		idle();
		shadowOf(locationManager()).simulateLocation(fix(52.2, 1.2, 200));
		idle();
		// Both fixes were written as latitude, longitude while recording was on.
		assertEquals("T\n52.1\n1.1\nT\n52.2\n1.2\n", read(cacheFile("trackinfo.txt")));

		click(R.id.record);
		shadowOf(locationManager()).simulateLocation(fix(52.3, 1.3, 300));
		idle();
		// 52.3 was given after recording stopped, so the file is unchanged.
		assertEquals("T\n52.1\n1.1\nT\n52.2\n1.2\n", read(cacheFile("trackinfo.txt")));

		// Zeroed so the values below can only come from the new service reading trackinfo.txt,
		// whose last record is 52.2, 1.2.
		MyIntentService.lastLat = 0;
		MyIntentService.lastLon = 0;
		Robolectric.buildService(MyIntentService.class).create().startCommand(0, 2);
		assertEquals(52.2, MyIntentService.lastLat, 1e-9);
		assertEquals(1.2, MyIntentService.lastLon, 1e-9);
	}
}
