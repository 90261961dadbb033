/*
 * Turns the notification's button broadcasts and the service's photo message into user feedback
 * and recording state. EXIT, STOP and RECORD each set Singleton's mRecording, show a toast, and
 * update the static mStartButt menu item when it exists. STOP and RECORD repost the notification
 * with the opposite button, while EXIT cancels it. rebuildNotification posts the ongoing
 * notification under id 0, so each call replaces the previous one.
 */
package com.quadanix;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.Toast;

import com.renbetro.R;

public class NotificationReceiver extends BroadcastReceiver
{
	
	/**
	 * The toggle and Exit PendingIntents share request code 0 but carry different actions, so they
	 * stay distinct and each broadcasts its own action.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public static void rebuildNotification(Context context, String contentMsg, String action, String actionName, int icon)
	{
		// build the new notification
		final Notification noti = new Notification.Builder(context)
	        .setContentTitle("Photo Map")
	        .setContentText(contentMsg)
	        .setSmallIcon(R.drawable.ic_launcher)
	        .setContentIntent(PendingIntent.getActivity(context, 0, new Intent(context, PinboardActivity.class), 0))
	        .addAction(icon, actionName, PendingIntent.getBroadcast(context, 0, new Intent(action), 0))
	        .addAction(R.drawable.exit, "Exit", PendingIntent.getBroadcast(context, 0, new Intent("com.quadanix.PinboardActivity.EXIT"), 0))
	        .setOngoing(true)
	        .build();
        
        // get the manager to actually display the notification
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Id 0 matches the cancel that onReceive performs for EXIT.
        notificationManager.notify(0, noti);
	}
	
    @Override
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void onReceive(Context context, Intent intent) 
    {
		   String action = intent.getAction();
		   if (action.equals("com.quadanix.PinboardActivity.EXIT"))
		   {
			   // Unlike STOP, EXIT removes the notification entirely, leaving no Record button to
			   // resume from.
			   Toast.makeText( context, "Photos will no longer be added automatically to the map, nor will footsteps be recorded.",  Toast.LENGTH_SHORT).show();
			   
			   // update main activity
			   Singleton.getInstance().mRecording = false;
			   
			   // cancel the existing notification
	           NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	           notificationManager.cancel(0);
	           
	           // When mStartButt is null, only the flag and the notification change, and the menu
	           // keeps its old title.
	           if (PinboardActivity.mStartButt != null)
	           {
		           PinboardActivity.mStartButt.setTitle("Record");
				   PinboardActivity.mStartButt.setIcon(R.drawable.record);
	           }
		   }
		   else if (action.equals("com.quadanix.PinboardActivity.STOP"))
		   {
			   Toast.makeText( context, "Photos will no longer be added automatically to the map, nor will footsteps be recorded.",  Toast.LENGTH_SHORT).show();
			   
			   // update main activity 
			   Singleton.getInstance().mRecording = false;
			   
			   // rebuild the notification's buttons
			   NotificationReceiver.rebuildNotification(context, "Any photos captured now will not be added to the map. Press Record to re-enable automatic photo geo-tracking at any time.", "com.quadanix.PinboardActivity.RECORD", "Record", R.drawable.record);
			   
		       // The title and icon mirror the notification's new Record action.
		       if (PinboardActivity.mStartButt != null)
		       {
			       PinboardActivity.mStartButt.setTitle("Record");
			       PinboardActivity.mStartButt.setIcon(R.drawable.record);
		       }
		   }
		   else if (action.equals("com.quadanix.PinboardActivity.RECORD"))
		   {
			   // RECORD mirrors STOP: the flag turns on and the notification and menu switch to
			   // offering Stop.
			   Toast.makeText(context, "Photos will be added automatically to the map and footsteps will be recorded.", Toast.LENGTH_SHORT).show();
			   
			   // update main activity 
			   Singleton.getInstance().mRecording = true;
			   
			   // rebuild the notification's buttons
			   NotificationReceiver.rebuildNotification(context, "Any photos captured will automatically be added to the map at the device location.", "com.quadanix.PinboardActivity.STOP", "Stop", R.drawable.stop);

			   if (PinboardActivity.mStartButt != null)
			   {
				   // The menu now offers Stop, matching the notification's new action.
				   PinboardActivity.mStartButt.setTitle("Stop");
				   PinboardActivity.mStartButt.setIcon(R.drawable.stop);
			   }
		   }
		   else if (action.equals("com.quadanix.PinboardActivity.LOC_DISABLED"))
		   {
			   
		   }
		   else if (action.equals("com.quadanix.PinboardActivity.LOC_UPDATE"))
		   {
			   
		   }
		   else if (action.equals("com.quadanix.PinboardActivity.ADD_PHOTO"))
		   {
			   // The text comes from the service's ADD_PHOTO broadcast and includes the position
			   // the photo was placed at.
			   String txt = intent.getStringExtra("text");
			   Toast.makeText( context, txt, Toast.LENGTH_SHORT ).show();
		   }
    }
}
