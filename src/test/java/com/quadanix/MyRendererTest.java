/*
 * Tests how the renderer places, picks, moves, resizes and updates photos. Robolectric never runs
 * the GL thread, so each test makes the surface calls itself. A proxy GL10 records every
 * glTranslatef, and drawnAt holds the last frame's photo positions as fractions of the view
 * height. A shadow of GLUtils keeps the size of the last texture. Taps go through the activity's
 * container, and drags and pinches go straight to the GL surface.
 */
package com.quadanix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.ExifInterface;
import android.net.Uri;
import android.opengl.GLUtils;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.renbetro.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.microedition.khronos.opengles.GL10;

/** Under Robolectric the GL thread never draws: these tests drive MyRenderer as it would. */
@Config(shadows = MyRendererTest.TextureSizes.class)
public class MyRendererTest extends AppTestBase {
	/** Keeps the longest side of the last bitmap made a texture. */
	@Implements(GLUtils.class)
	public static class TextureSizes {
		static int longestSide;

		@Implementation
		protected static void texImage2D(int target, int level, Bitmap bitmap, int border) {
			// Only the size is recorded; no texture is loaded.
			longestSide = Math.max(bitmap.getWidth(), bitmap.getHeight());
		}
	}

	MyRenderer renderer;
	View mapView;
	/** The translations the last frame drew photos at. */
	List<float[]> drawnAt = new ArrayList<float[]>();
	/**
	 * Any GL call other than glTranslatef does nothing.
	 */
	GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class}, (proxy, method, args) -> {
		if (method.getName().equals("glTranslatef")) {
			drawnAt.add(new float[] {(Float) args[0], (Float) args[1]});
		}
		// Boolean calls return false and int calls return 0. Every other call, void ones included,
		// returns null.
		return method.getReturnType() == boolean.class ? false : method.getReturnType() == int.class ? 0 : null;
	});

	@Before
	public void startWithASurface() {
		start();
		renderer = activity.mRenderer;
		mapView = activity.getFragmentManager().findFragmentById(R.id.map).getView();
		// The calls the GL thread would make, with a surface the size of the map view.
		renderer.onSurfaceCreated(gl, null);
		renderer.onSurfaceChanged(gl, mapView.getWidth(), mapView.getHeight());
	}

	void drawFrame() {
		// Cleared so drawnAt holds only this frame's translations.
		drawnAt.clear();
		renderer.onDrawFrame(gl);
	}

	/** A photo file with its position at a pixel of the map. */
	String addPhoto(String name, int x, int y) throws Exception {
		return addPhoto(name, x, y, 8);
	}

	String addPhoto(String name, int x, int y, int width) throws Exception {
		File file = new File(activity.getCacheDir(), name);
		// Always 8 pixels high. The image format is the name's last three letters, "jpg" or "png".
		ImageIO.write(new BufferedImage(width, 8, BufferedImage.TYPE_INT_RGB), name.substring(name.length() - 3), file);
		// The pixel is turned into a map position through the map's projection, so the photo is
		// drawn back at that pixel.
		LatLng at = PinboardActivity.map.getProjection().fromScreenLocation(new Point(x, y));
		// This only succeeds while recording is on, which start leaves it.
		Singleton.getInstance().addPhoto(file.getPath(), at.longitude, at.latitude);
		// A frame is drawn so the renderer takes in the new photo before the test asserts.
		drawFrame();
		return file.getPath();
	}

	static void touch(View view, int action, float x, float y) {
		MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
		idle();
	}

	/** A tap where the app's views sit over the map: the GL surface, then the map below it. */
	void tap(int x, int y) {
		// Events go to the container so they reach the GL surface and then the map below, as a
		// real touch would.
		View container = activity.findViewById(R.id.container);
		touch(container, MotionEvent.ACTION_DOWN, x, y);
		touch(container, MotionEvent.ACTION_UP, x, y);
	}

	@Test
	public void photosAreDrawnAtTheirPlacesThroughTheVisibleRegion() throws Exception {
		addPhoto("a.jpg", 100, 150);
		assertEquals(1, renderer.mPhotos.size());
		assertTrue(renderer.unloadedPhotos.isEmpty());
		float h = mapView.getHeight();
		// The translation is the pixel divided by the view height. For example, x of 100 on a view
		// 800 high gives 0.125.
		assertEquals(100 / h, drawnAt.get(0)[0], 1e-3);
		assertEquals(150 / h, drawnAt.get(0)[1], 1e-3);
		assertEquals(8, TextureSizes.longestSide);

		addPhoto("wide.jpg", 10, 10, 2100);
		// A photo 2100 pixels wide becomes a texture with a longest side of 525.
		assertEquals(525, TextureSizes.longestSide);
	}

	@Test
	public void aTapOnAPhotoSelectsItAndUnselectBringsTheMenuBack() throws Exception {
		String path = addPhoto("a.jpg", 100, 100);
		// This point lies outside the photo placed at 100,100, so nothing is selected and the
		// normal menu stays.
		tap(200, 200);
		assertFalse(renderer.selection);
		assertNotNull(menu().findItem(R.id.record));

		// The middle of the photo, drawn 0.08 view heights wide.
		int middle = 100 + (int) (0.04 * mapView.getHeight());
		tap(middle, middle);
		assertTrue(renderer.selection);
		assertEquals(path, renderer.selectedFilename);
		// While a photo is selected the menu shows the photo actions and not record.
		assertNotNull(menu().findItem(R.id.updategeo));
		assertNull(menu().findItem(R.id.record));

		click(R.id.unselect);
		assertFalse(renderer.selection);
		assertNotNull(menu().findItem(R.id.record));
	}

	@Test
	public void dragMovesAndPinchResizesTheSelectedPhoto() throws Exception {
		addPhoto("a.jpg", 100, 100);
		// Just inside the photo's corner, so it is selected.
		tap(101, 101);
		float h = mapView.getHeight();
		touch(PinboardActivity.glSurface, MotionEvent.ACTION_DOWN, 50, 50);
		touch(PinboardActivity.glSurface, MotionEvent.ACTION_MOVE, 80, 50);
		touch(PinboardActivity.glSurface, MotionEvent.ACTION_MOVE, 110, 50);
		touch(PinboardActivity.glSurface, MotionEvent.ACTION_UP, 110, 50);
		drawFrame();
		// The drag moved 60 pixels in x, from 50 to 110, so the photo's corner moves from 100 to
		// 160.
		assertEquals(160 / h, drawnAt.get(0)[0], 1e-3);
		assertEquals(100 / h, drawnAt.get(0)[1], 1e-3);
		click(R.id.unselect);
		// The photo's new place is tapped to select it again.
		tap(165, 105);
		assertTrue(renderer.selection);

		double size = renderer.selectedPhoto.tSize;
		// The fingers start 300 pixels apart, then spread to 360 and 460.
		pinch(new float[] {100, 300, 400, 300}, new float[] {70, 300, 430, 300}, new float[] {20, 300, 480, 300});
		assertTrue(renderer.selectedPhoto.tSize > size * 1.1);
	}

	/** Two fingers through the given x,y pairs. */
	void pinch(float[]... steps) {
		MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
		props[1].id = 1;
		// Two more entries than steps: a second finger down first, then moves, then that finger up
		// last.
		int[] actions = new int[steps.length + 2];
		for (int i = 0; i < actions.length; i++) {
			actions[i] = MotionEvent.ACTION_MOVE;
		}
		// The pointer index 1 is packed into the action, so the event is about the second finger.
		actions[0] = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
		actions[actions.length - 1] = MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
		// The first finger goes down alone, as on a screen, before the second joins.
		touch(PinboardActivity.glSurface, MotionEvent.ACTION_DOWN, steps[0][0], steps[0][1]);
		for (int i = 0; i < actions.length; i++) {
			// Entry i uses step i-1, held within bounds. With three steps, entries 0 to 4 use
			// steps 0, 0, 1, 2, 2.
			float[] xy = steps[Math.max(0, Math.min(steps.length - 1, i - 1))];
			MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
			coords[0].x = xy[0];
			coords[0].y = xy[1];
			coords[1].x = xy[2];
			coords[1].y = xy[3];
			// Two pointers at event time i times 10 ms, so the moves arrive in order.
			MotionEvent event = MotionEvent.obtain(0, i * 10, actions[i], 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
			PinboardActivity.glSurface.dispatchTouchEvent(event);
			event.recycle();
		}
		touch(PinboardActivity.glSurface, MotionEvent.ACTION_UP, steps[0][0], steps[0][1]);
	}

	@Test
	public void openShowsTheSelectedPhotoInAViewer() throws Exception {
		String path = addPhoto("a.jpg", 100, 100);
		tap(101, 101);
		click(R.id.open);
		Intent viewer = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, viewer.getAction());
		assertEquals("image/jpeg", viewer.getType());
		// The viewer gets the photo's own file as a file URI.
		assertEquals(Uri.fromFile(new File(path)), viewer.getData());
	}

	@Test
	public void updateGeoWritesTheSelectedJpegsPositionOnly() throws Exception {
		String jpg = addPhoto("west.jpg", 100, 100);
		tap(101, 101);
		click(R.id.updategeo);
		float[] latLong = new float[2];
		assertTrue(new ExifInterface(jpg).getLatLong(latLong));
		assertEquals(renderer.sLat, latLong[0], 1e-5);
		assertEquals(renderer.sLon, latLong[1], 1e-5);
		// The map opens near longitude -4.24, so the longitude written to the EXIF data must keep
		// its minus sign.
		assertTrue(latLong[1] < 0);

		String png = addPhoto("east.png", 200, 200);
		byte[] before = Files.readAllBytes(new File(png).toPath());
		click(R.id.unselect);
		tap(201, 201);
		assertEquals(png, renderer.selectedFilename);
		click(R.id.updategeo);
		// The PNG's bytes must match exactly, so updategeo leaves files that are not JPEG alone.
		assertArrayEquals(before, Files.readAllBytes(new File(png).toPath()));
	}
}
