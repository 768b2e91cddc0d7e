package com.dorsavan.relation.app;

import android.content.Intent;

import com.dorsavan.relation.util.Log;
import com.google.android.gms.iid.InstanceIDListenerService;

public class RelationInstanceIDListenerService extends InstanceIDListenerService {

	private static final String TAG = "RelationInstanceIDListenerService";
	
	/**
     * Called if InstanceID token is updated. This may occur if the security of
     * the previous token had been compromised. Note that this is called when the InstanceID token
     * is initially generated so this is where you would retrieve the token.
     */
	@Override
	public void onTokenRefresh() {
		Log.i(TAG, "InstanceID token is updated... Start service RegistrationIntentService");
		
		// getToken blocks and must not run on this callback's thread, so fetching and sending are
		// handed to RegistrationIntentService.
		Intent intent = new Intent(this, RegistrationIntentService.class);
		// Start Service
		startService(intent);
	}
}
