/*
 * Tests map uploading against a local UploadServer that each test starts fresh on a temporary maps
 * folder, with its URL put in the photomap.server property. The dialog test checks both the
 * messages shown and the files the server wrote; the other test pins the return codes of
 * Uploader.verifyMapname.
 */
package com.quadanix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.EditText;

import com.renbetro.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;

import server.UploadServer;

public class UploaderTest extends AppTestBase {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	HttpServer server;
	File maps;

	@Before
	public void startTheUploadServer() throws Exception {
		maps = folder.newFolder("maps");
		// Port 0 makes the server take any free port, so runs never clash over one; the port it
		// got is read back on the next line.
		server = UploadServer.start(0, maps);
		System.setProperty("photomap.server", "http://127.0.0.1:" + server.getAddress().getPort() + "/maptest/");
	}

	@After
	public void stopTheUploadServer() {
		server.stop(0);
		// System properties are JVM-wide, so this keeps a stopped server's address from reaching
		// later tests.
		System.clearProperty("photomap.server");
	}

	/** Types into the newest name prompt and presses OK. */
	static void enter(String name, String deletePass) {
		((EditText) dialog().findViewById(R.id.mapName)).setText(name);
		((EditText) dialog().findViewById(R.id.deletePass)).setText(deletePass);
		press(DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void getMapAndUploadChecksTheNameAndUploadsTheMap() throws Exception {
		start();
		File photo = folder.newFile("IMG_1.jpg");
		Files.write(photo.toPath(), new byte[] {1, 2, 3});
		Singleton.getInstance().addPhoto(photo.getPath(), -4.25, 55.86);

		activity.getMapAndUpload();
		enter("my map", "secret");
		// A space is not allowed in a map name; the press on the next line closes this message
		// before the name is entered again.
		assertTrue(message().startsWith("This name is invalid."));
		press(DialogInterface.BUTTON_POSITIVE);

		enter("my_map", "secret");
		// The upload completes asynchronously, so the test waits until the confirmation dialog
		// holding mapCMessage appears.
		await(() -> dialog().findViewById(R.id.mapCMessage) != null);
		assertEquals("Your map has been uploaded. You can view it now by clicking http://uploads.example/maptest/?mapname=my_map", message());
		assertEquals("secret", Files.readString(new File(maps, "my_map/delpass").toPath()));
		// The server writes name, lon, lat, so this line shows the app sent -4.25 as lon and 55.86
		// as lat.
		assertEquals("IMG_1.jpg -4.25 55.86\n", Files.readString(new File(maps, "my_map/photos.txt").toPath()));
		// These are the 3 bytes written to the photo above, so the request body was copied whole.
		assertEquals(3, new File(maps, "my_map/IMG_1.jpg").length());

		press(DialogInterface.BUTTON_POSITIVE);
		activity.getMapAndUpload();
		// The map folder now exists, so the same name must be refused whatever delete password is
		// given.
		enter("my_map", "other");
		assertTrue(message().startsWith("Sorry, there is already a map present using that name."));
	}

	@Test
	public void verifyMapnameCodes() throws Exception {
		// As these asserts pin them: 0 good, 1 server stopped, 2 empty, 3 bad character, 4 taken,
		// 5 longer than 32, 6 shorter than 3.
		assertEquals(2, Uploader.verifyMapname(""));
		assertEquals(6, Uploader.verifyMapname("ab"));
		assertEquals(0, Uploader.verifyMapname("abc"));
		// substring(0, 32) keeps exactly 32 characters, the longest accepted; the full
		// 33-character string on the next line gets 5.
		assertEquals(0, Uploader.verifyMapname("Trip_2-x0123456789012345678901234".substring(0, 32)));
		assertEquals(5, Uploader.verifyMapname("Trip_2-x0123456789012345678901234"));
		assertEquals(3, Uploader.verifyMapname("trip/2"));
		// The server's check only asks whether this folder exists, so making it directly marks the
		// name as taken.
		new File(maps, "taken").mkdir();
		assertEquals(4, Uploader.verifyMapname("taken"));
		// With the server stopped, the same name that gave 4 above now gives 1.
		server.stop(0);
		assertEquals(1, Uploader.verifyMapname("taken"));
	}
}
