/*
 * Receives system and in-app broadcasts and either starts MessengerService or forwards the event
 * to screens that registered a callback. Callbacks are held in static fields, so every receiver
 * instance sees the same registrations. The request, contacts and room lists each have one slot,
 * which a new set call replaces. First-level list and backend listeners are kept in lists and
 * called in the order they were added, and they must remove themselves.
 */
package com.dorsavan.relation.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.dorsavan.relation.ResponsePacket;
import com.dorsavan.relation.app.GlobalState;
import com.dorsavan.relation.app.MessengerService;
import com.dorsavan.relation.util.Log;
import com.dorsavan.relation.util.NetworkUtils;

import java.util.ArrayList;

public class BroadcastManager extends BroadcastReceiver {

	private static final String TAG = "BroadcastManager";
	private static UpdateRequestList mUpdateRequestList;
	private static ArrayList<UpdateFirstLevelList> mUpdateFirstLevelList = new ArrayList<UpdateFirstLevelList>();
	private static UpdateContactsList mUpdateContactsList;
	private static ArrayList<ReceiveFromBackend> mReceiveFromBackendList = new ArrayList<ReceiveFromBackend>();
	private static UpdateRoomList mUpdateRoomList;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		
		Log.i(TAG, "Received action: " + action);
		
		if(action.equals(Constants.ACTION_BOOT_COMPLETED)){
			// MessengerService 실행
			Intent serviceIntent = new Intent(context, MessengerService.class);
			context.startService(serviceIntent);
		} else if(action.equals("android.net.conn.CONNECTIVITY_CHANGE")) {
			// Only Wi-Fi or mobile data counts as connected; any other result from NetworkUtils
			// starts nothing.
			if(NetworkUtils.getConnectivityStatus(context) == ConnectivityManager.TYPE_WIFI || NetworkUtils.getConnectivityStatus(context) == ConnectivityManager.TYPE_MOBILE) {
				// MessengerService 실행
				Intent serviceIntent = new Intent(context, MessengerService.class);
				context.startService(serviceIntent);
				
				if(mUpdateContactsList != null) {
					// The contacts listener is passed CONTACTS_RELOAD and a null mobile rather
					// than a single contact.
					mUpdateContactsList.updateContactsList(Constants.CONTACTS_RELOAD, null);
				}
			}
		} else if(action.equals(Constants.ACTION_UPDATE_REQUEST_LIST)) {
			if(mUpdateRequestList != null) {
				mUpdateRequestList.updateRequestList();
			}
		} else if(action.equals(Constants.ACTION_UPDATE_FIRST_LEVEL_LIST)) {
			for(int i=0; i<mUpdateFirstLevelList.size(); i++) {
				mUpdateFirstLevelList.get(i).updateFirstLevelList();
			}
		} else if(action.equals(Constants.ACTION_UPDATE_CONTACTS_LIST)) {
			if(mUpdateContactsList != null) {
				String connectionStatus = intent.getStringExtra("connectionStatus");
                String updateContactsMobile = intent.getStringExtra("updateContactsMobile");
				mUpdateContactsList.updateContactsList(connectionStatus, updateContactsMobile);
			} else {
				// Set boolean flag so the contacts list is updated later
				GlobalState globalState = (GlobalState) context.getApplicationContext();
				// The flag is set on the application object only when no contacts listener is
				// registered, and the broadcast's status and mobile extras are not kept.
				globalState.mIsExecuteUpdateContacts = true;
			}
		} else if(action.equals(Constants.ACTION_RECEIVE_FROM_BACKEND)) {
			// The same ResponsePacket instance is handed to each backend listener in turn.
			ResponsePacket responsePacket = (ResponsePacket) intent.getExtras().getParcelable("responsePacket");
			
			for(int i=0; i<mReceiveFromBackendList.size(); i++) {
				mReceiveFromBackendList.get(i).receiveFromBackend(responsePacket);
			}
		} else if(action.equals(Constants.ACTION_UPDATE_ROOM_LIST)) {
			if(mUpdateRoomList != null) {
				// The room list arrives as a JSON string and is passed on without parsing; when no
				// listener is set, it is dropped.
				String jsonStringRoomList = intent.getStringExtra("updateRoomList");
				mUpdateRoomList.updateRoomList(jsonStringRoomList);
			}
		} else if(action.equals(Constants.ACTION_HUB_CONNECTION_ALARM)) {
			// MessengerService 실행
            Intent serviceIntent = new Intent(context, MessengerService.class);
            context.startService(serviceIntent);
		}
	}
	
	public interface UpdateRequestList {
		public void updateRequestList();
	}
	
	public static void setUpdateRequestList(UpdateRequestList updateRequestList) {
		mUpdateRequestList = updateRequestList;
	}
	
	public interface UpdateFirstLevelList {
		public void updateFirstLevelList();
	}
	
	public static void setUpdateFirstLevelList(UpdateFirstLevelList updateFirstLevelList) {
		mUpdateFirstLevelList.add(updateFirstLevelList);
	}
	
	/**
	 * List.remove drops the first entry equal to the argument; removing a listener that was never
	 * added does nothing.
	 */
	public static void removeUpdateFirstLevelList(UpdateFirstLevelList updateFirstLevelList) {
		mUpdateFirstLevelList.remove(updateFirstLevelList);
	}
	
	public interface UpdateContactsList {
		void updateContactsList(String connectionStatus, String updateContactsMobile);
	}
	
	public static void setUpdateContactsList(UpdateContactsList updateContactsList) {
		mUpdateContactsList = updateContactsList;
	}
	
	public interface ReceiveFromBackend {
		void receiveFromBackend(ResponsePacket responsePacket);
	}
	
	/**
	 * Adding the same listener twice registers it twice, so it would receive each packet twice.
	 */
	public static void setReceiveFromBackend(ReceiveFromBackend receiveFromBackend) {
		mReceiveFromBackendList.add(receiveFromBackend);
	}
	
	public static void removeReceiveFromBackend(ReceiveFromBackend receiveFromBackend) {
		mReceiveFromBackendList.remove(receiveFromBackend);
	}
	
	/**
	 * Removes the first listener whose runtime class matches the argument's, comparing class
	 * names. Calling it before setReceiveFromBackend keeps a recreated screen from having two
	 * listeners of its class in the list.
	 */
	public static void removeDuplicateReceiveFromBackend(ReceiveFromBackend receiveFromBackend) {
		
		// Compare the classes of receiveFromBackend in ArrayList
		for(int i=0; i<mReceiveFromBackendList.size(); i++) {
			if(receiveFromBackend.getClass().toString().equals(mReceiveFromBackendList.get(i).getClass().toString())) {
				mReceiveFromBackendList.remove(mReceiveFromBackendList.get(i));
				break;
			}
		}
	}
	
	public interface UpdateRoomList {
		void updateRoomList(String jsonStringRoomList);
	}
	
	public static void setUpdateRoomList(UpdateRoomList updateRoomList) {
		mUpdateRoomList = updateRoomList;
	}
}
