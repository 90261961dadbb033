/*
 * Sends HTTP requests to one server, building each URL from server() plus a path and query.
 * verifyMapname checks a name locally and then asks the server, blocking until the answer comes.
 * upload copies the photo list and posts each photo file on a background thread. When all succeed
 * it calls back into the activity on the UI thread. Both go through request, which turns any reply
 * other than 200 into an IOException.
 */
package com.quadanix;

import android.app.Activity;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Scanner;

/**
 * Talks to the map upload server: checks whether a map name may be used and sends a map's photos
 * with their positions. The server's address is the system property photomap.server, by default
 * the app's own upload address.
 */
public class Uploader {

	static String server() {
		// The default is used only when the property is unset.
		return System.getProperty("photomap.server", "http://uploads.example/maptest/");
	}

	/**
	 * Returns 0 for a free name, 2 for an empty one, 6 for one shorter than 3 characters, 5 for one
	 * longer than 32, 3 for one with characters other than letters, digits, '_' and '-', 4 when the
	 * server already holds a map of that name and 1 when the server could not be asked.
	 */
	public static int verifyMapname(final String mapName) {
		// The empty check comes first, so "" gives 2, not 6. "ab" gives 6, and "a b c" gives 3 for
		// its spaces.
		if (mapName.length() == 0) return 2;
		if (mapName.length() < 3) return 6;
		if (mapName.length() > 32) return 5;
		if (!mapName.matches("[A-Za-z0-9_-]+")) return 3;

		// Android refuses network use on the UI thread, so the lookup runs on a thread of its own
		// and is waited for.
		final int[] ret = {1};
		Thread lookup = new Thread(new Runnable() {
			public void run() {
				try {
					// Any reply other than "taken", even an empty one, counts as a free name.
					ret[0] = request("check?mapname=" + encode(mapName), null).equals("taken") ? 4 : 0;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});
		lookup.start();
		try {
			// The caller waits here until the lookup ends. On interruption, whatever ret[0] holds
			// by then is returned.
			lookup.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return ret[0];
	}

	/**
	 * Sends the map and each photo of Singleton.photoArray, away from the UI thread, then shows the
	 * activity's upload complete dialog.
	 */
	public static void upload(final Activity activity, final String mapName, final String delPass) {
		// The list is copied at the call, so photos added while the upload runs are not sent.
		final ArrayList<Singleton.Photo> photos = new ArrayList<Singleton.Photo>(Singleton.getInstance().photoArray);
		new Thread(new Runnable() {
			public void run() {
				try {
					// The map's name and password are repeated in every photo request, so the
					// server can tie each photo to the map.
					String map = "mapname=" + encode(mapName) + "&delpass=" + encode(delPass);
					request("upload?" + map, null);
					for (Singleton.Photo p : photos) {
						// The first request that fails ends the loop, so later photos are not sent
						// and the dialog is not shown.
						request("photo?" + map + "&name=" + encode(p.filename) + "&lon=" + p.lon + "&lat=" + p.lat,
								new FileInputStream(p.filename));
					}
					activity.runOnUiThread(new Runnable() {
						public void run() {
							((PinboardActivity) activity).dialogUploadComplete();
						}
					});
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	static String encode(String s) throws IOException {
		return URLEncoder.encode(s, "UTF-8");
	}

	/** GETs the path, or POSTs the body when there is one; returns the reply's text. */
	static String request(String path, InputStream body) throws IOException {
		HttpURLConnection con = (HttpURLConnection) new URL(server() + path).openConnection();
		try {
			if (body != null) {
				con.setDoOutput(true);
				OutputStream out = con.getOutputStream();
				byte[] buf = new byte[8192];
				// Copies the body in 8 KB pieces until read returns -1 or 0.
				for (int n; (n = body.read(buf)) > 0;) {
					out.write(buf, 0, n);
				}
				body.close();
				out.close();
			}
			// Any status other than 200 ends the request with an IOException, so callers only see
			// successful replies.
			if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("Upload server answered " + con.getResponseCode() + " to " + path);
			}
			// With the "\A" delimiter the whole reply is one token. An empty reply has no token,
			// so "" is returned.
			Scanner reply = new Scanner(con.getInputStream(), "UTF-8").useDelimiter("\\A");
			return reply.hasNext() ? reply.next().trim() : "";
		} finally {
			con.disconnect();
		}
	}
}
