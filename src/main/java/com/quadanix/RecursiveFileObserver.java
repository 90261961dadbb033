/*
 * Watches a folder tree by giving each folder its own FileObserver, found by walking the tree at
 * start and again whenever a folder is created. Every per-folder observer passes its events up to
 * the subclass's onEvent with the full path. The outer observer built by super(path) is never
 * started itself. stopWatching stops and forgets every per-folder observer kept in mObservers.
 */
package com.quadanix;

import android.os.FileObserver;

import java.io.File;
import java.util.ArrayList;

/**
 * A FileObserver that watches its folder and every folder below it, including folders created
 * later, and hands each event to onEvent with the file's full path.
 */
public abstract class RecursiveFileObserver extends FileObserver {
	String mPath;
	/**
	 * Every started per-folder observer. The list is locked because folders created later are
	 * added from the observers' own event callbacks.
	 */
	ArrayList<FileObserver> mObservers = new ArrayList<FileObserver>();

	public RecursiveFileObserver(String path) {
		super(path);
		mPath = path;
	}

	@Override
	public void startWatching() {
		watch(new File(mPath));
	}

	void watch(File dir) {
		final String dirPath = dir.getAbsolutePath();
		FileObserver observer = new FileObserver(dirPath) {
			@Override
			public void onEvent(int event, String name) {
				// A null name means the event concerns the watched folder itself, so the folder's
				// path is reported.
				String path = (name == null) ? dirPath : dirPath + "/" + name;
				// A new folder is watched before the event is passed on, so files created in it
				// from then on are reported.
				if ((event & FileObserver.CREATE) != 0 && new File(path).isDirectory()) {
					watch(new File(path));
				}
				RecursiveFileObserver.this.onEvent(event, path);
			}
		};
		observer.startWatching();
		synchronized (mObservers) {
			mObservers.add(observer);
		}
		// listFiles returns null for an unreadable folder or one that is not a folder, and then
		// the walk stops there.
		File[] children = dir.listFiles();
		if (children != null) {
			for (File child : children) {
				if (child.isDirectory()) {
					watch(child);
				}
			}
		}
	}

	@Override
	public void stopWatching() {
		synchronized (mObservers) {
			for (FileObserver observer : mObservers) {
				observer.stopWatching();
			}
			mObservers.clear();
		}
	}
}
