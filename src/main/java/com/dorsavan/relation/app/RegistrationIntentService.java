/*
 * Fetches a GCM registration token on a worker thread, reports it to the backend as a setManPush
 * packet, and keeps it in the PREFS_GCM preferences. onHandleIntent stores the token in
 * mRegistrationId. sendRegistrationToServer builds the delimited payload from that field, and
 * requestToBackEnd wraps it in JSON and queues it through VolleySingleton. The server's reply
 * arrives later in mJSONObjectListener or mErrorListener, which only log it.
 */
package com.dorsavan.relation.app;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.dorsavan.relation.R;
import com.dorsavan.relation.client.VolleySingleton;
import com.dorsavan.relation.content.Constants;
import com.dorsavan.relation.util.Common;
import com.dorsavan.relation.util.Log;
import com.dorsavan.relation.util.StreamUtils;
import com.google.android.gms.iid.InstanceID;
import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

public class RegistrationIntentService extends IntentService {

	private static final String TAG = "RegistrationIntentService";
    
    /**
     * Set in onHandleIntent before makeSetManPushData reads it, so the token must be fetched
     * before the payload is built.
     */
    private String mRegistrationId; // GCM Registration ID
    
    private Response.Listener<JSONObject> mJSONObjectListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
        	if(response != null) {
        		// Convert to class
				Log.i(TAG, "Response String: " + response.toString());
				Gson gson = new Gson();
				// The raw JSON is serialized again and mapped onto the Response class so that
				// packetType and the result fields can be read as plain strings.
				com.dorsavan.relation.deserialization.Response res = gson.fromJson(response.toString(), com.dorsavan.relation.deserialization.Response.class);
				if (res.packetType.equals(getString(R.string.packet_set_man_push))) {
					// Result codes other than the success and fail constants fall through without
					// any log line.
					if (res.Result_Code.equals(Constants.RESPONSE_CODE_SUCCESS)) {
						Log.i(TAG, "Success to send registration to server - Result message: " + res.Result_Msg);
					} else if (res.Result_Code.equals(Constants.RESPONSE_CODE_FAIL)) {
						Log.i(TAG, "Failed to send registration to server - Result message: " + res.Result_Msg);
					}
				}

			} else {
				Log.i(TAG, "Response is NULL!!");
			}
        }
    };
    
    /**
     * Callback method when an error is returned by the server
     */
    private Response.ErrorListener mErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {

            Log.i(TAG, "Error Response Message: " + error.getMessage());
        }
    };
	
	public RegistrationIntentService() {
		super("RegistrationIntentService");
	}
	
	@Override
    protected void onHandleIntent(Intent intent) {
		
		SharedPreferences preference = getSharedPreferences(Constants.PREFS_GCM, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();
        
        try {
			String senderId = "YOUR_GCM_SENDER_ID"; // Project id
			InstanceID instanceId = InstanceID.getInstance(this);
			mRegistrationId = instanceId.getToken(senderId, "GCM", null);

			sendRegistrationToServer(mRegistrationId);

			// The id is saved as soon as the request is queued; the server's answer comes back
			// asynchronously and does not affect what is stored.
			editor.putString(Constants.KEY_GCM_REGISTRATION_ID, mRegistrationId);
			editor.apply();
        } catch (Exception e) {
        	e.printStackTrace();
			Log.i(TAG, "Failed to complete token refresh");

			// Writing null clears the stored id, so a failed refresh leaves no token in the
			// preferences.
			editor.putString(Constants.KEY_GCM_REGISTRATION_ID, null);
			editor.apply();
		}
	}
	
	private String makeSetManPushData() {
    	String data = "";
    	
    	// setManPush (1) 
    	// GCM Registration ID (gcmRegID)
    	data = "1" + "\u0018" + mRegistrationId + "\u0018" + "Y";
		
		return data;
    }
	
	private void sendRegistrationToServer(String token) {
		// Send the push registration id to the backend with a setManPush request
		requestToBackEnd(getString(R.string.packet_set_man_push), makeSetManPushData());
	}
	
	private void requestToBackEnd(String packetType, String data){
    	Log.i(TAG, "Packet Type: " + packetType + ",  Request Data: " + data);
    	
    	try {
			// Create JSON Object (packetType, UID, Data)
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("packetType", packetType);
			jsonObject.put("UID", Common.getLine1Number(this));
			jsonObject.put("Data", data);

			// Create Request Body (request)
			JSONObject request = new JSONObject();
			request.put("request", jsonObject);
			
			// JsonObjectRequest (Server URL, JSON Object - Request Body, Success Listener, Error Listener)
			JsonObjectRequest mJsonObjectRequest = new JsonObjectRequest(StreamUtils.getRequestUrl(), request, mJSONObjectListener, mErrorListener);
	    	
	    	// Add the request to the queue
			VolleySingleton.getInstance(this).addToRequestQueue(mJsonObjectRequest);
		} catch (JSONException e) {
			// A JSON build error is only printed, so no request is queued and neither listener is
			// called.
			e.printStackTrace();
		}
    }
}
