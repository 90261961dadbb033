/*
 * Shows a Google Maps map together with a GL surface view and an ad view, and routes action bar
 * commands to the map, the renderer referenced by mRenderer, and the shared Singleton that holds
 * recorded tracks and the photo database. The camera centre and zoom are kept per mapName in a
 * three-line text file in the cache directory. saveMapData writes that file from
 * onSaveInstanceState and before an upload, and loadMapData reads it from onCreate, onStart,
 * refresh and restore. Camera moves and map taps push the visible region into the renderer through
 * updateCam. Track drawing, photo geotagging, clearing and the upload flow are driven from the
 * menu, mostly through chains of AlertDialogs.
 */
package com.quadanix;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.apptentive.android.sdk.Apptentive;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.renbetro.R;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Stack;

public class PinboardActivity extends ActionBarActivity{
	static MyGlSurface glSurf = null;
	
	/**
	 * These fields are static, so a new instance of the activity, for example after a rotation,
	 * starts with the values the previous instance left here.
	 */
	public static MapView mapView = null;
	public static GoogleMap map = null;
	/**
	 * Holds the record item of the normal menu. It is null while the selection menu is shown.
	 */
	static MenuItem mStartButt = null;
	/**
	 * The static PlaceholderFragment has no reference to the activity, so it stores the views it
	 * inflates here. onResume, onPause and onDestroy then reach them through these fields.
	 */
	public static AdView adView = null;
	public static MyGlSurface glSurface = null;
	/**
	 * updateCam, onMapClick and onCreateOptionsMenu test this for null before use. The menu
	 * handlers for refresh, unselect, open, updategeo and clear read it directly.
	 */
	public MyRenderer mRenderer = null;
	/**
	 * Set in onStart to the id of the thread running onStart. Until then it is 0, so a loadMapData
	 * call made from onCreate never animates the camera, even if the static map still holds a map
	 * from an earlier instance.
	 */
	long MainThreadId = 0;

	MapFragment mFrag = null;
	
	/**
	 * While true, addGPSPos ignores every point. It becomes false only when the user picks Show
	 * Tracks.
	 */
	boolean tracksHidden = true;
	/**
	 * Every segment drawn by addGPSPos is kept here so that hideTracks can remove each one from
	 * the map.
	 */
	Stack<Polyline> tracks = new Stack<Polyline>();
	LatLng lastLatLng = null;
	Marker marker = null;
	Polyline popper = null;
	PolylineOptions pop = new PolylineOptions();
	/**
	 * -1000 lies outside any latitude or longitude, so it marks "no previous track point" for the
	 * test in addGPSPos.
	 */
	double lastTrackLat = -1000;
	double lastTrackLng = -1000;
	/**
	 * Selects the cache file map_<mapName>.txt. getMapAndUpload replaces it with the typed name,
	 * so later saves and loads go to that name's file.
	 */
	public String mapName = "default";
	/**
	 * These start as a fixed view and are overwritten by loadMapData whenever a saved file parses.
	 * onStart then animates the camera to them.
	 */
	double defaultLng = -4.244319;
    double defaultLat = 55.859819;
    float defaultZoom = 15;

	/**
	 * Dispatches on the item id. Every id handled here returns true, even when nothing could be
	 * done, and any other id falls through to super. Items come from either the pinboard menu or
	 * the selection menu, whichever onCreateOptionsMenu inflated.
	 */
	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// Handle action bar item clicks here.
		int id = item.getItemId();
		// Refresh reloads the saved camera for mapName. It then hands the renderer -1000 for both
		// coordinates, the same out-of-range pair this class uses for "no point".
		if (id == R.id.refresh) {
			Toast.makeText(this, "Refreshing map.", Toast.LENGTH_SHORT).show();
			reloadContent();
			mRenderer.onReleaseGPS(-1000,-1000);
			return true;
		}
		if(id == R.id.camera){
			captureImage();
			return true;
		}
		if(id == R.id.gallery){
			Apptentive.engage(this, "gallery_view");
			alert("This feature is currently under developement but will be featured in an update coming soon!");
	        return true;
		}
		// The item's title and icon name the type the next tap will switch to, not the type now
		// shown. When map is null nothing changes, but the tap is still reported as handled.
		if(id == R.id.maptype){
			if(map != null){
				if(map.getMapType() == GoogleMap.MAP_TYPE_NORMAL){
					Apptentive.engage(this, "map_satellite_to_normal");
					
					item.setTitle("Normal");
					item.setIcon(R.drawable.map);
					map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
					Toast.makeText(this, "Changing map to satellite view.", Toast.LENGTH_SHORT).show();
				}else{
					Apptentive.engage(this, "map_normal_to_satellite");
					
					item.setTitle("Satelite");
					item.setIcon(R.drawable.earth);
					map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
					Toast.makeText(this, "Changing map to normal view.", Toast.LENGTH_SHORT).show();
				}
			}
	        return true;
		}
		// The broadcast is chosen from the current title text, so a title equal to "Stop" sends
		// STOP and any other title sends RECORD. The title itself is not changed in this branch.
		if(id == R.id.record){
			if(item.getTitle().equals("Stop")){
				Intent stopIntent = new Intent("com.quadanix.PinboardActivity.STOP");
				sendBroadcast(stopIntent);
			}else{
				Intent startIntent = new Intent("com.quadanix.PinboardActivity.RECORD");
				sendBroadcast(startIntent);
			}
			return true;
		}
		// Shows or hides tracks based on the exact title text, which this branch swaps each time,
		// so the two states alternate.
		if(id == R.id.tracks){
			if(item.getTitle().equals("Show Tracks")){
				item.setTitle("Hide Tracks");
				tracksHidden = false;
				loadTracks();
				Toast.makeText(this, "Tracks shown reveal where the device has been.", Toast.LENGTH_SHORT).show();
			}else{
				item.setTitle("Show Tracks");
				tracksHidden = true;
				hideTracks();
			}
			return true;
		}
		if(id == R.id.share){
			testAlertUpload();
			return true;
		}
		// Clearing the selection and invalidating the menu makes onCreateOptionsMenu run again and
		// inflate the normal pinboard menu instead of the selection menu.
		if(id == R.id.unselect){
			mRenderer.selection = false;
			invalidateOptionsMenu();
			return true;
		}
		// Does nothing when the renderer has no selected file, but still reports the tap as
		// handled.
		if(id == R.id.open){
			if(mRenderer.selectedFilename != null){
				String path = mRenderer.selectedFilename;
				File file = new File(path);
				Uri u= Uri.fromFile(file);
				Intent openIntent = new Intent(Intent.ACTION_VIEW);
				// If no app handles image/jpeg, the ActivityNotFoundException is caught and a toast
				// says so.
				openIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				openIntent.setDataAndType(u,"image/jpeg"); 
				try 
				{
				    startActivity(openIntent);
				} 
				catch (ActivityNotFoundException e) 
				{
					Toast.makeText(this, "No app found to open this photo.", Toast.LENGTH_SHORT).show();
				}
			}
			return true;
		}
		// Writes the renderer's sLat and sLon into the EXIF GPS tags of the selected photo. Only
		// files whose extension matches "jpg" case-insensitively are touched, so "a.JPG" is
		// written while "a.jpeg" is skipped without any message.
		if(id == R.id.updategeo){
			if(mRenderer.selectedFilename != null){
				String path = mRenderer.selectedFilename;
				File file = new File(path);
				String photoPath = file.getAbsolutePath();
				
			    // lastIndexOf returns -1 when there is no dot, so the substring then starts at 0
			    // and the whole path becomes ext. "/d/a.jpg" gives "jpg".
			    String ext = photoPath.substring(photoPath.lastIndexOf(".") + 1,
			            photoPath.length());
			    if (ext.equalsIgnoreCase("jpg")) {
			    	try {
					ExifInterface exif = new ExifInterface(photoPath);
					
					// Convert the absolute decimal degrees to the EXIF rationals
					// "degrees/1,minutes/1,seconds/1000"
					double lon = Math.abs(mRenderer.sLon);
					int lonDegree = (int) lon;
					// Worked example for lon = -4.244319: the absolute value gives degrees = 4,
					// minutes = 14.65914 written as 14, seconds = 0.65914 * 60 = 39.5484, giving
					// "4/1,14/1,39548/1000". The sign is carried by the reference tag.
					double lonMinute = Math.abs((lon % 1) * 60);
					double lonSecond = (lonMinute % 1) * 60;
					String gpsLongtitude = lonDegree + "/1," + (int) lonMinute + "/1," + Math.round(lonSecond * 1000) + "/1000";
					
					double lat = Math.abs(mRenderer.sLat);
					// Worked example for the default lat = 55.859819: degrees = 55, minutes =
					// 51.58914 written as 51, seconds = 0.58914 * 60 = 35.3484, giving
					// "55/1,51/1,35348/1000".
					int latDegree = (int) lat;
					double latMinute = Math.abs((lat % 1) * 60);
					double latSecond = (latMinute % 1) * 60;
					String gpsLatitude = latDegree + "/1," + (int) latMinute + "/1," + Math.round(latSecond * 1000) + "/1000";
					
					exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE,
							gpsLatitude);
					// The reference tags carry the signs of sLat and sLon.
					exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF,
							mRenderer.sLat < 0 ? "S" : "N");
					exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE,
							gpsLongtitude);
					exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF,
							mRenderer.sLon < 0 ? "W" : "E");
					// commit the changes to the file system.
					exif.saveAttributes();
			    	
			    	} catch (IOException e) {
						e.printStackTrace();
						Toast.makeText(this, "Could not save the location to this photo.", Toast.LENGTH_SHORT).show();
					}
			    }
			}
			return true;
		}
		if(id == R.id.clear){
			removeAll();
			return true;
		}
		// Deletes trackinfo.txt in the cache directory. File.delete returns false without throwing
		// when the file is absent, and any track lines already on the map stay there.
		if(id == R.id.clearTracks){
			File cDir = this.getCacheDir();
			String Fpath = cDir.getPath() + "/trackinfo.txt";
			File pathFile = new File(Fpath);
			pathFile.delete();
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Any exception from the first attempt, including a null launch intent when that package is
	 * missing, moves on to the explicit component. If both attempts fail, the user is told to use
	 * their own camera app.
	 */
	public void captureImage(){
		try{
			Intent LaunchIntent = getPackageManager().getLaunchIntentForPackage("com.android.camera");
			startActivity(LaunchIntent);
		}catch(Exception e){
			try{
				Intent intent = new Intent();
				ComponentName comp = new ComponentName("com.android.camera","com.android.camera.CameraEntry");
				intent.setComponent(comp);
				startActivity(intent);
			}catch(Exception e2){
				alert("Cannot load default camera activity on your device. Please minimize Photo Map App to take a photo using your default camera app. It will still be added to the map on the go!");
			}
		}
	}
	
	/**
	 * Gives the Singleton the cache directory before any load runs, sets recording on, and posts a
	 * notification whose action is STOP, so the flag and the notification agree from the start.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// mStartButt is static and may still point at a menu item of an earlier instance, so it is
		// cleared until this instance inflates its own menu.
		mStartButt = null;
		Singleton.getInstance().setCacheDir(getCacheDir());
		Singleton.getInstance().mRecording = true;
		NotificationReceiver.rebuildNotification(this,
				"Any photos captured will automatically be added to the map at the device location.",
				"com.quadanix.PinboardActivity.STOP", "Stop", R.drawable.stop);
		
		setContentView(R.layout.activity_pinboard);
		// On recreation the fragment manager restores the existing fragment, so it is added only
		// on first creation to avoid a second copy.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.container, new PlaceholderFragment()).commit();
		}
		reloadContent();
	}

	/**
	 * The renderer's selection flag decides which menu appears. The selection menu leaves
	 * mStartButt null because it has no record item.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		if(mRenderer != null && mRenderer.selection){
			getMenuInflater().inflate(R.menu.selectedmenu, menu);
			mStartButt = null;
		}else{
			getMenuInflater().inflate(R.menu.pinboard, menu);
			mStartButt = menu.findItem(R.id.record);
		}
		return true;
	}
	
	/**
	 * Feeds the renderer the current view. tZoom is 2 raised to the camera zoom, so zoom 15 gives
	 * 32768. lDiff is the longitude width, from the far-left to the far-right corner. lDiff2 is
	 * nearLeft latitude minus farLeft latitude, which is negative on a north-up map because the
	 * near edge lies further south. onStart turns off rotation and tilt, so farLeft is the
	 * top-left corner.
	 */
	public void updateCam(){
		if(mRenderer != null){
			mRenderer.tZoom = (float) Math.pow(2, map.getCameraPosition().zoom);
	        mRenderer.lLon = map.getProjection().getVisibleRegion().farLeft.longitude;
	        mRenderer.lDiff = map.getProjection().getVisibleRegion().farRight.longitude - mRenderer.lLon;
	        mRenderer.lLat = map.getProjection().getVisibleRegion().farLeft.latitude;
	        mRenderer.lDiff2 = map.getProjection().getVisibleRegion().nearLeft.latitude - mRenderer.lLat;
		}
	}
	
	/**
	 * The analytics and Apptentive stop calls are made before super.onStop.
	 */
	@Override
	public void onStop() {
		Apptentive.onStop(this);
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
		super.onStop();
	}

	/**
	 * On each start this launches MyIntentService, records the UI thread id, and wires the map
	 * fragment. The map is looked up in the platform fragment manager, while the placeholder
	 * fragment goes through the support manager.
	 */
	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void onStart() {
		super.onStart();

		Apptentive.onStart(this);
		Apptentive.engage(this, "init");
		GoogleAnalytics.getInstance(this).reportActivityStart(this);

		Intent intent = new Intent(this, MyIntentService.class);
        this.startService(intent);
		
		MainThreadId = Thread.currentThread().getId();
		mFrag = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
		if(mFrag != null){
			map = mFrag.getMap();
			
			// Runs after MainThreadId is set, so a saved camera can animate here. The explicit
			// animateCamera below then moves to the same defaults, and it still runs when no file
			// existed.
			loadMapData();
			LatLng latLng = new LatLng(defaultLat, defaultLng);
	
            map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            map.getUiSettings().setCompassEnabled(true);
            map.getUiSettings().setTiltGesturesEnabled(false);
            map.getUiSettings().setRotateGesturesEnabled(false);
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, defaultZoom));

			// Every pan or zoom refreshes the renderer's view bounds, so they follow the camera.
			map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                @Override
                public void onCameraChange(CameraPosition position) {
                	updateCam();
                }
            });
            
            // Bounds are refreshed before the tap is passed on, so the renderer reads the tap
            // against the current region. Longitude is passed first, then latitude.
            map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                @Override
                public void onMapClick(LatLng point) {
                	updateCam();
                	if(mRenderer != null){
                		mRenderer.onReleaseGPS(point.longitude, point.latitude);
                	}
                }
            });
		}
	}
	
	/**
	 * Takes longitude first. It moves the single marker to the newest point and joins that point
	 * to the previous one. For calls with A and then B, the first places the marker at A and draws
	 * no line; the second moves the marker to B and pushes the segment A-B onto tracks.
	 */
	void addGPSPos(double lng, double lat){
		if(!tracksHidden){
			if(marker != null){
				marker.remove();
			}
			LatLng latLng2 = new LatLng(lat, lng);
			marker = map.addMarker(new MarkerOptions()
                .position(latLng2)
                .title("Last Spot")
                .snippet("You are probably here!")
                .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED)));
			// lastTrackLat starts at -1000, and no real latitude is below -90. A value above -999
			// therefore means an earlier point exists to connect to. The first point only places
			// the marker.
			if(lastTrackLat > -999){
				Polyline line = map.addPolyline(new PolylineOptions()
	            .add(new LatLng(lastTrackLat, lastTrackLng), new LatLng(lat, lng))
	            .width(5)
	            .color(Color.RED));
				tracks.push(line);
			}
			lastTrackLat = lat;
			lastTrackLng = lng;
		}
	}
	
	/**
	 * Removes the marker and every stored segment, then empties the stack.
	 */
	void hideTracks(){
		if(marker != null){
			marker.remove();
			marker = null;
		}
		for(Polyline p : tracks){
			p.remove();
		}
		// The next show starts a new line instead of joining its first point to the old last one.
		tracks.clear();
		// Resetting to the sentinel stops the next shown track from being joined to the last point
		// of the hidden one.
		lastTrackLat = -1000;
		lastTrackLng = -1000;
	}

	/**
	 * Inflates the fragment layout and stores its ad view and GL surface in the activity's static
	 * fields. The ad view is left disabled and invisible.
	 */
	public static class PlaceholderFragment extends Fragment {
		private View rootView;

		public PlaceholderFragment() {
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			rootView = inflater.inflate(R.layout.fragment_pinboard,
					container, false);

			adView = (AdView) rootView.findViewById(R.id.ad);
	        AdRequest adRequest = new AdRequest.Builder().build();
		    adView.setEnabled(false);
		    adView.setVisibility(View.INVISIBLE);
		    adView.resume();
			
			glSurface = (MyGlSurface) rootView.findViewById(R.id.gl);
			
			return rootView;
		}
	}

	public void reloadContent() {
		loadMapData();
	}

	public void saveContent() {
		saveMapData();
	}

	/**
	 * Overwrites map_<mapName>.txt with longitude, latitude and zoom, one per line, for example
	 * "-4.244319", "55.859819", "15.0". Any exception, including one from a null map, is caught
	 * and printed, and the file may then be left empty or partly written.
	 */
	void saveMapData(){
		BufferedWriter bw = null;
		try {
			File cDir = this.getCacheDir();
			File tempFile = new File(cDir.getPath() + "/map_" + mapName + ".txt");
			FileWriter fWriter = new FileWriter(tempFile);
		    bw = new BufferedWriter(fWriter);
		    
			bw.write(Double.toString(map.getCameraPosition().target.longitude));
			bw.newLine();
			bw.write(Double.toString(map.getCameraPosition().target.latitude));
			bw.newLine();
			bw.write(Float.toString(map.getCameraPosition().zoom));
			bw.newLine();
			System.out.println("saving "+map.getCameraPosition().target.longitude+" "+
			map.getCameraPosition().target.latitude + " "+map.getCameraPosition().zoom);
			// The writer is also closed in finally, and closing an already closed writer has no
			// effect.
			bw.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try { if (bw != null) bw.close(); } catch (Exception e) {}
		}
		
	}
	
	/**
	 * If latitude fails after longitude has parsed, defaultLng keeps the new value while
	 * defaultLat and defaultZoom keep the old ones.
	 */
	void loadMapData(){
		BufferedReader br = null;
		try {
			File cDir = this.getCacheDir();
			File tempFile = new File(cDir.getPath() + "/map_" + mapName + ".txt");
			FileReader fReader = new FileReader(tempFile);
		    br = new BufferedReader(fReader);
		    
			// The file holds three lines in the order saveMapData writes them: longitude,
			// latitude, zoom. A missing file raises FileNotFoundException, which is caught, and
			// the defaults stay as they were. A missing line or a non-numeric line throws outside
			// IOException, so the catch takes any exception, and finally closes the reader.
			defaultLng = Double.parseDouble(br.readLine());
			defaultLat = Double.parseDouble(br.readLine());
			defaultZoom = Float.parseFloat(br.readLine());

			LatLng latLng = new LatLng(defaultLat, defaultLng);
			// Camera animation is only allowed from the UI thread
			if(map != null  && MainThreadId == Thread.currentThread().getId()){
				map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, defaultZoom));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try { if (br != null) br.close(); } catch (Exception e) {}
		}
	}
	
	/**
	 * Shows a progress dialog and clears every marker and line from the map. The Singleton then
	 * reads the tracks on a worker thread, because that read may be slow, and the drawing is
	 * posted back to the UI thread, because the map may only be changed there.
	 */
	void loadTracks(){
		final ProgressDialog dialog = ProgressDialog.show(this, "",
				"Loading tracks...", true);
		map.clear();
		final PinboardActivity act = this;
		Thread mThread = new Thread(new Runnable() {  
            public void run() {  
                try {     
                	final Singleton s = Singleton.getInstance();
                    s.loadTracks();
                    act.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Only every 20th recorded point is drawn
							for(int i = 0; i < s.tlatitudes.size(); i+=20){
		                		addGPSPos(s.tlongitudes.get(i), s.tlatitudes.get(i));
		                    }
							// The point lists are emptied once drawn, so a later load does not add
							// its points to old ones.
							s.tlatitudes.clear();
							s.tlongitudes.clear();
		                    dialog.dismiss();
						}
                    });
                } catch (Exception e) {
                	e.printStackTrace();
                	System.out.println("Nooooooooooo......");
                	if(dialog.isShowing()){dialog.dismiss();}
                }  
            }
        });  
        mThread.start();
	}
	
	/**
	 * Each state save writes the camera for the current mapName and the photo database.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		saveContent();
		Singleton.getInstance().savePhotoDB();
	}

	/**
	 * After a restore the camera is read back from the file that onSaveInstanceState wrote.
	 */
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		reloadContent();
	}
	
	/**
	 * Forwards the resume to the GL surface and the ad view when they exist.
	 */
	@Override
	protected void onResume() {
	  super.onResume();
	  if(glSurface != null) {
	    /* You do NOT need to call this if your activity does not contain any GLSurfaceView */
		  glSurface.onResume();
	  }
	  if(adView != null){
		  adView.resume();
	  }
	}

	/**
	 * Forwards the pause to the GL surface and the ad view when they exist.
	 */
	@Override
	protected void onPause() { 
		Apptentive.engage(this, "on_paused");
	  super.onPause();
	  if(glSurface != null) {
	    /* You do NOT need to call this if your activity does not contain any GLSurfaceView. */
		  glSurface.onPause();
	  }
	  if(adView != null){
		  adView.pause();
	  }
	}
	
	/**
	 * The ad view is destroyed before super.onDestroy.
	 */
	@Override
	public void onDestroy() {
	  if(adView != null){
		  adView.destroy();
	  }
	  super.onDestroy();
	}
	
	/**
	 * Asks for a map name and a delete password. On OK the current camera is first saved under the
	 * old name, and then mapName is replaced before any check, so a rejected name still becomes
	 * the file name for later saves. Uploader.verifyMapname returns 0 to upload; the codes 2 to 6
	 * each show an error whose OK reopens this dialog; any other code is only printed.
	 */
	public void getMapAndUpload() {
		View promptsView = LayoutInflater.from(this).inflate(
				R.layout.chosemap, null);
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		// set dialog message
		alertDialogBuilder.setView(promptsView);
		final EditText mapNameText = (EditText) promptsView.findViewById(R.id.mapName);
		final EditText deletePass = (EditText) promptsView.findViewById(R.id.deletePass);
		final Activity activity = this;
		alertDialogBuilder
				.setCancelable(false)
				.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialog, int id) {

								saveContent();
								mapName = mapNameText.getText().toString();
								String delPass = deletePass.getText().toString();
								int ret = Uploader.verifyMapname(mapName);
								if(ret == 0){
									Uploader.upload(activity, mapName, delPass);
								}else if(ret == 5){
									dialogUploadError("This name is too long. Please select a map name shorter than 32 characters.");
								}else if(ret == 6){
									dialogUploadError("This name is too short. Please select a map name at least 3 characters.");
								}else if(ret == 2){
									dialogUploadError("You must select a name for your map before it can be uploaded.");
								}else if(ret == 3){
									dialogUploadError("This name is invalid. Please only use alphanumeric (a-z,0-9) and underscore (-) characters. Spaces for instance are not allowed.");
								}else if(ret == 4){
									dialogUploadError("Sorry, there is already a map present using that name. If this map is yours and you wish to update it, please go to your map online and enter your delete password before attempting to upload this map again.");
								}else{
									System.out.println("Unrecognised error: " + ret);
								}
							}
						})
				.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});

		// create alert dialog
		AlertDialog alertDialog = alertDialogBuilder.create();
		// show it
		alertDialog.show();
	}
    
    /**
     * The dialog cannot be dismissed by back, and its only button reopens the name dialog. The
     * loop therefore ends only on a valid name or on Cancel there.
     */
    public void dialogUploadError(String message){
    	View promptsView = LayoutInflater.from(this).inflate(
				R.layout.mapuploaded, null);
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setView(promptsView);
		
		TextView tv = (TextView) promptsView
				.findViewById(R.id.mapCMessage);
		tv.setText(message);
		tv.setMovementMethod(LinkMovementMethod.getInstance());

		// set dialog message
		
		alertDialogBuilder
				.setCancelable(false)
				.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialog, int id) {
								// close the dialog and ask for a map name again
								dialog.cancel();
								getMapAndUpload();
							}
						});

		// create alert dialog
		AlertDialog alertDialog = alertDialogBuilder.create();
		// show it
		alertDialog.show();
    	
    }
    
    /**
     * Shows the completion message with the current mapName appended to it.
     */
    public void dialogUploadComplete(){
    	View promptsView = LayoutInflater.from(this).inflate(
				R.layout.mapuploaded, null);
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setView(promptsView);
		
		TextView tv = (TextView) promptsView
				.findViewById(R.id.mapCMessage);
		tv.setText("Your map has been uploaded. You can view it now by clicking http://uploads.example/maptest/?mapname=" + mapName);
		tv.setMovementMethod(LinkMovementMethod.getInstance());

		// set dialog message
		
		alertDialogBuilder
				.setCancelable(false)
				.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});

		// create alert dialog
		AlertDialog alertDialog = alertDialogBuilder.create();
		// show it
		alertDialog.show();
    }
    
    /**
     * Shown instead of an upload when the user agrees to pay, so no upload starts from that path.
     */
    public void subscribeDialog() {
		View promptsView = LayoutInflater.from(this).inflate(
				R.layout.mapuploaded, null);
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setView(promptsView);

		TextView tv = (TextView) promptsView
				.findViewById(R.id.mapCMessage);
		tv.setText("We are sorry but this feature is temporarally disabled. Don't worry, no money has been exchanged. If you would like to be notified when the service is back up, and receive a discount, please subscribe to our mailing list by visiting our app-page http://homepage.example");
		tv.setMovementMethod(LinkMovementMethod.getInstance());

		// set dialog message
		alertDialogBuilder
				.setCancelable(false)
				.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});

		// create alert dialog
		AlertDialog alertDialog = alertDialogBuilder.create();
		// show it
		alertDialog.show();
	}
    
    /**
     * A plain notice with a single Close button that only dismisses it.
     */
    public void alert(String s){
    	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		// set title
		alertDialogBuilder.setTitle("Notice");
		// set dialog message
		alertDialogBuilder
				.setMessage(s)
				.setCancelable(false)
				.setPositiveButton("Close",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
						dialog.cancel();
					}
				});

			// create alert dialog
			AlertDialog alertDialog = alertDialogBuilder.create();
			// show it
			alertDialog.show();
    }
    
    /**
     * Runs a two-step dialog, an explanation and then a price question, and reports an Apptentive
     * event for each choice. "Pay to upload" leads only to subscribeDialog, so no upload starts
     * anywhere in this chain.
     */
    public void testAlertUpload(){
    	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		// set title
		alertDialogBuilder.setTitle("Upload your map!");
		Apptentive.engage(this, "upload_request");
		final Activity activity = this;
		// set dialog message
		alertDialogBuilder
				.setMessage("Uploading your map to the internet will allows others (your family and friends for example) to see your map in their browser. "
						+ "This will also allow you to forward your journey and trip to your online friends on Facebook, twitter, and lots more!")
				.setCancelable(false)
				.setPositiveButton("Continue",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int id) {
								Apptentive.engage(activity, "upload_continue_request");
								dialog.cancel();

								AlertDialog.Builder alertDialogBuilder2 = new AlertDialog.Builder(
										activity);
								// set title
								alertDialogBuilder2
										.setTitle("Upload your map!");
								// set dialog message
								alertDialogBuilder2
										.setMessage(
												"The upload will cost you $1.99. Do you still wish to proceed?")
										.setCancelable(false)
										.setPositiveButton(
												"Pay to upload",
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int id) {
														Apptentive.engage(activity, "upload_paid_request");
														dialog.cancel();

														subscribeDialog();
													}
												})
										.setNegativeButton(
												"Not right now",
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int id) {
														Apptentive.engage(activity, "upload_nrn2");

														// if this button is
														// clicked, just close
														// the dialog box and do
														// nothing
														dialog.cancel();
													}
												});

								// create alert dialog
								AlertDialog alertDialog2 = alertDialogBuilder2
										.create();
								// show it
								alertDialog2.show();
							}
						})
				.setNegativeButton("Not right now",
						new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialog, int id) {
								Apptentive.engage(activity, "upload_nrn");

								// if this button is clicked, just close
								// the dialog box and do nothing
								dialog.cancel();
							}
						});

		// create alert dialog
		AlertDialog alertDialog = alertDialogBuilder.create();
		// show it
		alertDialog.show();
    }
    
    /**
     * On Yes, the Singleton's database is cleared first and then the renderer's own state, and a
     * notice confirms the removal. The photo files themselves are left on the device.
     */
    public void removeAll(){
    	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		// set title
		alertDialogBuilder.setTitle("Warning");
		Apptentive.engage(this, "removeall_dialog");
		final Activity activity = this;
		// set dialog message
		alertDialogBuilder
				.setMessage("Clicking yes will remove all images from your map. The images will still exist on your device but the location data will be lost and all references removed from your map. Do you wish to continue?")
				.setCancelable(false)
				.setPositiveButton("Yes",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int id) {
								Apptentive.engage(activity, "removeall_confirm");
								dialog.cancel();

								Singleton.getInstance().clearDB();
								mRenderer.clearAll();
								alert("All images have been removed from the map.");
							}
						})
				.setNegativeButton("No",
						new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialog, int id) {
								Apptentive.engage(activity, "removeall_no");

								// if this button is clicked, just close
								// the dialog box and do nothing
								dialog.cancel();
							}
						});

		// create alert dialog
		AlertDialog alertDialog = alertDialogBuilder.create();
		// show it
		alertDialog.show();
    }
}
