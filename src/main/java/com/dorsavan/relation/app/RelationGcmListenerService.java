/*
 * Handles an incoming GCM push. The tickerText extra becomes a status-bar notification, subject to
 * the user's preferences. The message extra is split into fields to decide which in-app list
 * broadcasts to send. Every broadcast is limited to this app's package and uses actions that
 * BroadcastManager dispatches on. The request-list refresh is sent only while the request-list
 * screen is on top and the screen is not locked.
 */
package com.dorsavan.relation.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.dorsavan.relation.R;
import com.dorsavan.relation.activity.RelationActivity;
import com.dorsavan.relation.content.Constants;
import com.dorsavan.relation.model.GcmItem;
import com.dorsavan.relation.util.Log;
import com.dorsavan.relation.util.SystemUtils;
import com.google.android.gms.gcm.GcmListenerService;

public class RelationGcmListenerService extends GcmListenerService {

	private static final String TAG = "RelationGcmListenerService";
	
	@Override
	public void onMessageReceived(String from, Bundle bundle) {
		
		String tickerText = bundle.getString("tickerText");
		String message = bundle.getString("message");
		
		Log.i(TAG, "From: " + from);
        Log.i(TAG, "Ticker Text: " + tickerText);
        Log.i(TAG, "Message: " + message);
		
		// Call to create notification with message & vibration
		sendNotification(tickerText);
		setGcmItem(message);
		
		if(SystemUtils.getTopActivity(this).equals(Constants.ACTIVITY_REQUEST_LIST) && !SystemUtils.isLockScreen(this)) {
			// Send broadcast to RequestListActivity
			Intent intent = new Intent();
	        intent.setAction(Constants.ACTION_UPDATE_REQUEST_LIST);
	        intent.setPackage(getPackageName());
	        sendBroadcast(intent);
		}
	}
	
	/**
	 * Create and show a simple notification containing the received GCM message.
	 *
	 * @param message GCM message received.
	 */
	private void sendNotification(String message) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        boolean isMessageNotify;

        // Notifications are on unless the user has turned them off, while sound and vibration
        // below default to off.
        isMessageNotify = preferences.getBoolean(getString(R.string.preference_notification_connection), true);
        if(isMessageNotify) {
            Intent intent = new Intent(this, RelationActivity.class);
            // Opening the notification starts RelationActivity in a fresh task, clearing whatever
            // task it had before.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.setAction(Constants.ACTION_REQUEST_CONNECTION);

            // FLAG_CANCEL_CURRENT drops any earlier pending intent for the same request code, so
            // the one attached here is always the newly built intent.
            PendingIntent notifyIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
            builder.setAutoCancel(true);
            builder.setContentIntent(notifyIntent);
            builder.setSmallIcon(R.mipmap.ic_launcher); // Icon at left top side in the notification
            builder.setContentTitle(getString(R.string.app_name));
            builder.setContentText(message);
            builder.setTicker(message);
            int defaults = 0;
            // Lights are always requested; sound and vibration bits are added only if enabled.
            defaults |= Notification.DEFAULT_LIGHTS;

            // Notification sound
            if (isNotificationSound(builder, preferences)) {
                defaults |= Notification.DEFAULT_SOUND;
            }

            // Notification vibrate
            if (isNotificationVibrate(builder, preferences)) {
                defaults |= Notification.DEFAULT_VIBRATE;
            }

            builder.setDefaults(defaults);

            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // The fixed id makes each push replace the previous notification, so only one is
            // shown at a time.
            manager.notify(Constants.NOTIFICATION_ID_CONNECTION, builder.build());
        }
	}

    private boolean isNotificationSound(NotificationCompat.Builder builder, SharedPreferences preferences) {
        return preferences.getBoolean(getString(R.string.preference_sound), false);
    }

    private boolean isNotificationVibrate(NotificationCompat.Builder builder, SharedPreferences preferences) {
        return preferences.getBoolean(getString(R.string.preference_vibrate), false);
    }

    private void setGcmItem(String gcmMessage) {
    	// A limit of -1 keeps trailing empty strings, so positions stay fixed even when the last
    	// fields are blank; a message whose final field is empty still yields seven entries.
    	String[] fields = gcmMessage.split("\u0018", -1);
    	GcmItem gcmItem = new GcmItem();
    	if(fields.length != 0) {
    		// Fields are read by position: sender code and name, receiver code and name, status,
    		// message text and sender mobile. An empty first field leaves the item unfilled.
    		if(!fields[0].isEmpty()) {
    			gcmItem.mSendManCode = fields[0];
    			gcmItem.mSendManName = fields[1];
    			gcmItem.mReceiveManCode = fields[2];
    			gcmItem.mReceiveManName = fields[3];
    			gcmItem.mStatus = fields[4];
    			gcmItem.mMessage = fields[5];
                gcmItem.mSendManMobile = fields[6];
    		}
    	}
    	
    	// The constant is the receiver of equals, so a null status simply fails every test and no
    	// broadcast is sent.
    	if(Constants.CONNECTION_ACCEPT.equals(gcmItem.mStatus) || Constants.CONNECTION_AUTO_ACCEPT.equals(gcmItem.mStatus) || Constants.CONNECTION_DISCONNECT.equals(gcmItem.mStatus) || Constants.CONNECTION_REJECT.equals(gcmItem.mStatus)) { // In connection or connected status
	    	// Send broadcast for update first level list
    		Intent intent = new Intent(Constants.ACTION_UPDATE_FIRST_LEVEL_LIST);
	        intent.setPackage(getPackageName());
	        sendBroadcast(intent);
	        
	        // Send broadcast for update contacts list (like realtime)
	        intent = new Intent(Constants.ACTION_UPDATE_CONTACTS_LIST);
            // The contacts listener receives the new status together with the sender's mobile.
            intent.putExtra("connectionStatus", gcmItem.mStatus);
            intent.putExtra("updateContactsMobile", gcmItem.mSendManMobile);
            intent.setPackage(getPackageName());
	        sendBroadcast(intent);
    	}
	}
}
