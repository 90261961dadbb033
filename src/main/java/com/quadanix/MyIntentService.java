package com.quadanix;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.FileObserver;
import android.os.IBinder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

/**
 * Background service that tracks position and watches the camera folder. lastLat and lastLon are
 * shared statics holding the latest known position. The defaults apply until the cache file or a
 * location fix replaces them.
 */
public class MyIntentService extends Service { 

  public static double lastLat = 51.5073;
  public static double lastLon = -0.1277;
  
  @Override
  public IBinder onBind(Intent intent)
  {
    return null;
  }
  
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) 
  {
	  // The base implementation calls onStart, which does the actual setup.
	  super.onStartCommand(intent, flags, startId);

      // Asks the system to recreate the service after it has been killed.
      return START_STICKY;
  }
  
  @Override  
  public void onStart(Intent intent, int startId)  
  {
	  System.out.println("SERVICE START");
	  Singleton.getInstance().setCacheDir(getCacheDir());
	  
	  BufferedReader br = null;
	  try
	  {
	    // get the location of our working directory
	    File cDir = getCacheDir();

	    // load the last known position from the track cache file
	    File tempFile = new File(cDir.getPath() + "/trackinfo.txt");

	    FileReader fReader = new FileReader(tempFile);
	    br = new BufferedReader(fReader);
	    String tag = br.readLine();
	    
	    // The cache file holds repeated records: a "T" line, then latitude, then longitude. The
	    // last complete record wins. A missing file or malformed number lands in the catch and
	    // keeps the values read so far, and finally closes the reader.
	    while(tag != null && tag.equals("T"))
	    {
	    	MyIntentService.lastLat = Double.parseDouble(br.readLine());
	    	MyIntentService.lastLon = Double.parseDouble(br.readLine());
	    	
	    	tag = br.readLine();
	    }
	  }
	  catch(Exception e)
	  {
	    e.printStackTrace();
	  }
	  finally
	  {
	    try { if (br != null) br.close(); } catch (Exception e) {}
	  }
	  
    // Acquire a reference to the system Location Manager
	final LocationManager locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
		
	// The Singleton lists stop repeated starts from registering a second listener or observer.
	if (Singleton.getInstance().activeLocationListeners.size() < 1)
	{
	    System.out.println("GPS POSITION OBSERVER CREATED");
	    // Define a listener that responds to location updates
	    LocationListener locationListener = new MyLocationListener();
	    
	    // Updates arrive at most every 30 s and only after a move of at least 10 m.
	    final int interval = 30000; // 30 seconds
	    // Register the listener with the Location Manager to receive location updates
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, interval, 10, locationListener);
		locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, interval, 10, locationListener);
		Singleton.getInstance().activeLocationListeners.add(locationListener);
	}
	else System.out.println("GPS POSITION OBSERVER ALREADY PRESENT");
	
	
	
	// start observing the requested camera directory
    final File camPath = Environment.getExternalStoragePublicDirectory (Environment.DIRECTORY_DCIM) ;

    if (Singleton.getInstance().activeFileObservers.size()<1)
    {
    	System.out.println("FILE OBSERVER CREATED (" + camPath.getAbsolutePath() + ")");
    	FileObserver observer = new RecursiveFileObserver(camPath.getAbsolutePath()) 
    	{
    		
			@Override
			public void onEvent(int event, String file) 
			{
				// Only an event value exactly equal to CLOSE_WRITE is handled: the photo is added once
				// the camera has written and closed it, not when the empty file is created.
				if (event == FileObserver.CLOSE_WRITE)
				{
					// Get the Criteria object.
					Criteria myCriteria = new Criteria();
					// Use the default location provider for the Criteria.
					String myProvider = locationManager.getBestProvider(myCriteria, false);	
					// Get the last location measured by the new provider.
					Location myLocation = locationManager.getLastKnownLocation(myProvider);
					
					// getLastKnownLocation returns null when there is no fix. The catch then keeps
					// the previous position for this photo.
					try
					{
						// try getting location from Gps 
						MyIntentService.lastLat = myLocation.getLatitude(); 
						MyIntentService.lastLon = myLocation.getLongitude(); 
					}

				  catch ( java.lang.NullPointerException e1 )
				  {
					  System.out.println("Warning: no gps locator detected");
				  }
				  
				  // Arguments are longitude, then latitude. The database is saved and the activity
				  // notified only when addPhoto returns true.
				  if ( Singleton.getInstance().addPhoto(file, MyIntentService.lastLon, MyIntentService.lastLat) )
				  {
					Singleton.getInstance().savePhotoDB();
					try
					{
					  // let the main activity know so that the render can be updated and display the new item.
					  Intent arrayUpdateIntent = new Intent("com.quadanix.PinboardActivity.ADD_PHOTO");
					  arrayUpdateIntent.putExtra("text", "Pinboard: Added your latest photo to your photo map! (at GPS position " + MyIntentService.lastLon + "," + MyIntentService.lastLat + ")");
					  MyIntentService.this.sendBroadcast(arrayUpdateIntent);   
					}
					catch(Exception e)
					{
					}
				  }
				}
			}
    	};
    	observer.startWatching();
    	Singleton.getInstance().activeFileObservers.add(observer);
    }
    else System.out.println("FILE OBSERVER ALREADY PRESENT");
  }
  
  
  @Override
  public void onDestroy()
  {
    super.onDestroy();
  }

  
  // Define a listener that responds to location updates
  private class MyLocationListener implements LocationListener
  {
	  
	    @Override
	    public void onLocationChanged(Location loc)
	    {
	    	// Longitude first, as in addPhoto.
	    	Singleton.getInstance().addGPSPosition(loc.getLongitude(), loc.getLatitude());
	    	MyIntentService.lastLon = loc.getLongitude();
			MyIntentService.lastLat = loc.getLatitude();

	    	System.out.println("Location at " + MyIntentService.lastLat + "," + MyIntentService.lastLon);
	    }

	    @Override
	    public void onProviderDisabled(String provider)
	    {
	    }

	    @Override
	    public void onProviderEnabled(String provider)
	    {
	    }

	    @Override
	    public void onStatusChanged(String provider, int status, Bundle extras)
	    {

	    }
	}
  
}
