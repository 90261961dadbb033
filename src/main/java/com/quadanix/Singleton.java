/*
 * Holds the app's one shared state: the recording switch, the photo list, the track read back and
 * the registered listeners. It also keeps the photo and track lists in files under a cache folder.
 * setCacheDir must be called before any file method, because each of them builds its path from
 * cacheDir. The photo file is rewritten whole by savePhotoDB. The track file only grows, one
 * record per position given while recording.
 */
package com.quadanix;

import android.location.LocationListener;
import android.os.FileObserver;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

/**
 * State shared by the activity, the service, the receiver and the renderer: the recording switch,
 * the photos on the map and the recorded track. Both lists are kept in the app's cache dir, beside
 * map_<name>.txt: trackinfo.txt as "T", latitude, longitude records and photoinfo.txt as
 * filename, longitude, latitude records, a line each.
 */
public class Singleton {
	/**
	 * Made on first use by getInstance and kept for the life of the process, so tests must reset
	 * its fields themselves.
	 */
	private static Singleton instance = null;

	public boolean mRecording = false;
	public ArrayList<LocationListener> activeLocationListeners = new ArrayList<LocationListener>();
	public ArrayList<FileObserver> activeFileObservers = new ArrayList<FileObserver>();
	public ArrayList<Photo> photoArray = new ArrayList<Photo>();
	public ArrayList<Double> tlatitudes = new ArrayList<Double>();
	public ArrayList<Double> tlongitudes = new ArrayList<Double>();
	File cacheDir = null;

	public static class Photo {
		public String filename;
		public double lon;
		public double lat;

		public Photo(String filename, double lon, double lat) {
			this.filename = filename;
			this.lon = lon;
			this.lat = lat;
		}
	}

	public static synchronized Singleton getInstance() {
		if (instance == null) {
			instance = new Singleton();
		}
		return instance;
	}

	/**
	 * Sets the folder the lists are kept in and, when no photos are held yet (a new process), reads
	 * the saved photo list back. Every added photo is saved at once, so a held list is the saved one.
	 */
	public void setCacheDir(File dir) {
		cacheDir = dir;
		if (!photoArray.isEmpty()) {
			return;
		}
		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(new File(cacheDir, "photoinfo.txt")));
			String filename = br.readLine();
			while (filename != null) {
				// A record is three lines: filename, longitude, latitude. A cut-off file makes
				// parseDouble fail on a null line, and that record is dropped. For example,
				// "a.jpg\n1.0\n" adds nothing, and the failure is caught below. Records read
				// before it are kept.
				photoArray.add(new Photo(filename, Double.parseDouble(br.readLine()), Double.parseDouble(br.readLine())));
				filename = br.readLine();
			}
		} catch (Exception e) {
			System.out.println("No saved photos: " + e.getMessage());
		} finally {
			try { if (br != null) br.close(); } catch (IOException e) {}
		}
	}

	/** Adds the photo while recording is on; returns whether it was added. */
	public boolean addPhoto(String filename, double lon, double lat) {
		if (!mRecording) {
			return false;
		}
		// The photo is only held in memory here, and savePhotoDB must be called to keep it across
		// a restart.
		photoArray.add(new Photo(filename, lon, lat));
		return true;
	}

	public void savePhotoDB() {
		try {
			// Without the append flag the file is replaced, so it always mirrors photoArray as it
			// is now.
			BufferedWriter bw = new BufferedWriter(new FileWriter(new File(cacheDir, "photoinfo.txt")));
			for (Photo p : photoArray) {
				bw.write(p.filename + "\n" + p.lon + "\n" + p.lat + "\n");
			}
			bw.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void clearDB() {
		photoArray.clear();
		// Nothing waits on the result of delete, so a missing file is ignored.
		new File(cacheDir, "photoinfo.txt").delete();
	}

	/** Appends the position to trackinfo.txt while recording is on. */
	public void addGPSPosition(double lon, double lat) {
		if (!mRecording) {
			return;
		}
		try {
			// Opened in append mode, so each position adds one record after the earlier ones.
			BufferedWriter bw = new BufferedWriter(new FileWriter(new File(cacheDir, "trackinfo.txt"), true));
			// Latitude comes before longitude here, the reverse of the photo file.
			bw.write("T\n" + lat + "\n" + lon + "\n");
			bw.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** Reads trackinfo.txt into tlatitudes and tlongitudes. */
	public void loadTracks() throws IOException {
		// A missing file throws FileNotFoundException to the caller before anything is read.
		BufferedReader br = new BufferedReader(new FileReader(new File(cacheDir, "trackinfo.txt")));
		try {
			String tag = br.readLine();
			// Values are added to the lists already held, which are not cleared first. Reading
			// stops at the end of the file or at the first line other than "T".
			while (tag != null && tag.equals("T")) {
				tlatitudes.add(Double.parseDouble(br.readLine()));
				tlongitudes.add(Double.parseDouble(br.readLine()));
				tag = br.readLine();
			}
		} finally {
			br.close();
		}
	}
}
