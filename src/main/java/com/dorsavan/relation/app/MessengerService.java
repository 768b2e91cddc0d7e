/*
 * Runs a bound, sticky background service that keeps one SignalR hub connection to the backend and
 * turns its packets into local database changes, notifications and app broadcasts. Clients bind
 * through the AIDL stub to start the connection, read its state and send request packets. Each
 * incoming hub message is acknowledged where needed, dispatched by packet type when successful,
 * then always rebroadcast to the app. The static connection and proxy are shared by every use of
 * the service in the process. A repeating wake-up alarm runs only while disconnected: it is
 * scheduled on close and cancelled on connect, right after a login request is sent.
 */
package com.dorsavan.relation.app;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.dorsavan.relation.IMessengerAidl;
import com.dorsavan.relation.R;
import com.dorsavan.relation.RequestPacket;
import com.dorsavan.relation.ResponsePacket;
import com.dorsavan.relation.activity.LoginActivity;
import com.dorsavan.relation.activity.RelationActivity;
import com.dorsavan.relation.content.BroadcastManager;
import com.dorsavan.relation.content.Constants;
import com.dorsavan.relation.database.RoomDatabaseHelper;
import com.dorsavan.relation.model.Message;
import com.dorsavan.relation.model.Protocol;
import com.dorsavan.relation.model.Room;
import com.dorsavan.relation.model.Version;
import com.dorsavan.relation.util.Common;
import com.dorsavan.relation.util.Log;
import com.dorsavan.relation.util.SystemUtils;
import com.dorsavan.relation.util.StreamUtils;
import com.dorsavan.relation.util.WakeLock;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import com.github.signalr4j.client.Action;
import com.github.signalr4j.client.ConnectionState;
import com.github.signalr4j.client.ErrorCallback;
import com.github.signalr4j.client.LogLevel;
import com.github.signalr4j.client.Logger;
import com.github.signalr4j.client.MessageReceivedHandler;
import com.github.signalr4j.client.StateChangedCallback;
import com.github.signalr4j.client.hubs.HubConnection;
import com.github.signalr4j.client.hubs.HubProxy;

public class MessengerService extends Service {
    private static final String TAG = "MessengerService";

    /**
     * Static, so the proxy and connection outlive any single service instance within the process
     * and every path here uses the same pair; they are assigned together in initHubConnection.
     */
    private static HubProxy proxy;
    private static HubConnection conn = null;

    private GlobalState mGlobalState;
    /**
     * Guards against scheduling the reconnect alarm twice; set by scheduleAlarm, cleared by
     * cancelAlarm.
     */
    private boolean mIsScheduledAlarm = false;
    private RoomDatabaseHelper mRoomHelper;
    /**
     * Kept so that cancelAlarm can cancel the same PendingIntent that scheduleAlarm registered.
     */
    private PendingIntent mPendingIntentAlarm;

    public MessengerService() {
    }

    @Override
    public void onCreate(){
        super.onCreate();
        Log.i(TAG, "onCreate()");
        mGlobalState = (GlobalState)getApplicationContext();
        mRoomHelper = new RoomDatabaseHelper(getApplicationContext());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "onStartCommand()");

        // Only restarts a connection that already exists and has dropped; before initConnection
        // has been called through the binder, conn is null and this does nothing.
        if (conn != null && conn.getState() != null && conn.getState().toString().equals(Constants.HUB_CONNECTION_DISCONNECTED)) {
            conn.start();
        }

        return super.onStartCommand(intent, Service.START_STICKY, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * The binder handed to bound clients; its calls route into the service's private send and
     * connect logic and read the static connection.
     */
    private final IMessengerAidl.Stub mBinder = new IMessengerAidl.Stub() {

        @Override
        public void sendMessage(RequestPacket request) throws RemoteException {
            sendMessageToBackend(request);
        }

        @Override
        public void initConnection() throws RemoteException {
            initHubConnection();
        }

        @Override
        public String getHubConnectionState() throws RemoteException {
            // Reports the disconnected constant when no connection exists yet, so callers never
            // receive null.
            String state = Constants.HUB_CONNECTION_DISCONNECTED;
            if (conn != null && conn.getState() != null) {
                state = conn.getState().toString();
            }
            Log.i(TAG, "Get Hub Connection State - state: " + state);
            return state;
        }
    };

    public void initHubConnection() {
        Log.i(TAG, "---------- Initialize Hub Connection ----------");
        // Builds a new connection only when none exists or the current one is disconnected; a call
        // while connecting or connected is a no-op, so repeated calls do not stack connections.
        if (conn == null || conn.getState() == null || conn.getState().toString().equals(Constants.HUB_CONNECTION_DISCONNECTED)) {
            Logger logger = new Logger() {
                @Override
                public void log(String message, LogLevel level) {
                }
            };

            // The logger above discards every message, so the client library logs nothing.
            conn = new HubConnection(StreamUtils.getHubUrl(), "", true, logger);

            // create a proxy to execute calls against the hub
            proxy = conn.createHubProxy(Constants.HUB_NAME);

            // The error, connected, state and received handlers are registered before start()
            // below, so no early event is missed.
            conn.error(mErrorCallback);
            conn.connected(mConnected);
            // The webSockets transport takes the closed callback for itself, so the state change tells of the close.
            conn.stateChanged(new StateChangedCallback() {
                @Override
                public void stateChanged(ConnectionState oldState, ConnectionState newState) {
                    // Every transition into Disconnected runs mClosed, which schedules the
                    // reconnect alarm if none is pending.
                    if (newState == ConnectionState.Disconnected) mClosed.run();
                }
            });
            conn.received(mMessageReceivedHandler);

            // The subscribed object's method is matched by name to the hub event and is reached
            // only through this subscription, not called directly.
            proxy.subscribe(new Object() {
                @SuppressWarnings("unused")
                public void receivePendingCountUpdate(String count){
                    Log.i(TAG, "subscribe : ------------------------>>>>> Count: " + count);
                }
            });

            // start the connection
            conn.start().done(new Action<Void>() {
                @Override
                public void run(Void obj) throws Exception {

                }
            });
        }
    }

    private void scheduleAlarm() {
        Log.i(TAG, "Setup a recurring alarm every half hour");
        mIsScheduledAlarm = true;

        // Construct an intent that will be delivered to the BroadcastManager receiver
        Intent intent = new Intent(this, BroadcastManager.class);
        // Every alarm firing delivers this action to BroadcastManager.
        intent.setAction(Constants.ACTION_HUB_CONNECTION_ALARM);

        // Create a PendingIntent to be triggered when the alarm goes off
        mPendingIntentAlarm = PendingIntent.getBroadcast(this, Constants.REQUEST_CODE_HUB_CONNECTION, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarm = (AlarmManager)getSystemService(Context.ALARM_SERVICE);

        // The first trigger is now, then roughly every 30 * 60 * 1000 = 1,800,000 ms; the
        // repeating is inexact and RTC_WAKEUP wakes the device.
        long firstTime = System.currentTimeMillis();
        alarm.setInexactRepeating(AlarmManager.RTC_WAKEUP, firstTime, 30 * 60 * 1000L, mPendingIntentAlarm);
    }

    private void cancelAlarm() {
        Log.i(TAG, "Cancel scheduled alarm when connected to server.");

        mIsScheduledAlarm = false;
        AlarmManager alarm = (AlarmManager)getSystemService(Context.ALARM_SERVICE);

        // Cancels the PendingIntent stored by scheduleAlarm, matching on the same receiver, action
        // and request code.
        alarm.cancel(mPendingIntentAlarm);
    }

    /**
     * Errors are only logged; reconnection is driven by the state change to Disconnected, not by
     * this callback.
     */
    ErrorCallback mErrorCallback = new ErrorCallback() {
        @Override
        public void onError(Throwable throwable) {
            Log.i(TAG, "onError : " + throwable.toString());
        }
    };

    /**
     * On connect, login is requested first, then the reconnect alarm is stopped because the link
     * is up again.
     */
    Runnable mConnected = new Runnable() {
        @Override
        public void run() {
            Log.i(TAG, "CONNECTED");

            requestLogin();
            cancelAlarm();
        }
    };

    /**
     * The flag check means repeated disconnect events register the repeating alarm only once.
     */
    Runnable mClosed = new Runnable() {
        @Override
        public void run() {
            Log.i(TAG, "DISCONNECTED");

            if (! mIsScheduledAlarm) {
                scheduleAlarm();
            }
        }
    };

    /**
     * Handles every raw hub frame; frames without an "A" array are ignored, and any parse or
     * handler exception is caught and logged so one bad packet does not break the receiver.
     */
    MessageReceivedHandler mMessageReceivedHandler = new MessageReceivedHandler() {
        @Override
        public void onMessageReceived(JsonElement res) {
            try {
                // Only the first element of "A" is read, as the JSON of a single ResponsePacket.
                JsonArray jArrayObject = res.getAsJsonObject().getAsJsonArray("A");
                if (jArrayObject != null) {
                    ResponsePacket response = ResponsePacket.fromJson(jArrayObject.get(0).toString());

                    Log.i(TAG, "Response Data: " + new Gson().toJson(response));
                    // The acknowledgement is sent before dispatch and whatever the result code;
                    // sendResponseToServer itself filters by packet type.
                    sendResponseToServer(response);

                    // Type-specific handling runs only for successful responses; unknown types
                    // fall through the switch untouched.
                    if (response.Result_Code.equals(Constants.RESPONSE_CODE_SUCCESS)) {
                        switch (response.packetType) {
                            case Protocol.RELOGIN:
                                requestLogin();
                                break;

                            case Protocol.LOGIN:
                                performLogin(response);
                                break;

                            case Protocol.MESSAGE_MAN_SEND:
                                performReceivedMessage(response);
                                break;

                            case Protocol.ROOM_INFO:
                                performReceivedRoomInfo(response);
                                break;

                            case Protocol.MESSAGE_MAN_READ:
                                performReceivedRead(response);
                                break;

                            case Protocol.ROOM_OUT:
                                performReceivedRoomLeave(response);
                                break;

                            case Protocol.ROOM_JOIN:
                                performReceivedRoomJoin(response);
                                break;

                            case Protocol.LEAVE_SERVICE:
                                performReceivedLeaveService(response);
                                break;
                        }
                    }

                    // Broadcast for every parsed packet, success or not, after any database
                    // updates above, so receivers see the stored state.
                    performBroadcast(response);
                }
            } catch (Exception ex) {
                // Also catches exceptions thrown by the perform methods, for example an index
                // beyond a split field array.
                Log.i(TAG, "Exception  : " + ex.toString());
            }

        }
    };


    /**
     * Sends only when the hub reports connected; otherwise, or when invoke throws, a synthetic
     * failure response is broadcast in place of a reply.
     */
    private void sendMessageToBackend(RequestPacket request) {

        try {
            // If conn is still null, getState() throws here and the catch below reports the
            // failure the same way as a disconnected state.
            if (conn.getState().toString().equals(Constants.HUB_CONNECTION_CONNECTED)) {
                Log.i(TAG, "Send Message To Backend - request: " + new Gson().toJson(request));
                proxy.invoke("sendmessage", request);

            } else {
                Log.i(TAG, "서버와 연결이 끊어졌습니다. ");
                performSendMessageFail(request);
            }
        } catch(Exception e) {
            Log.i(TAG, "MessengerServiceManager SendMessage()");
            performSendMessageFail(request);
        }
    }

    /**
     * Acknowledges received message, read, room-out and room-join packets by echoing the packet
     * back; all other types are not acknowledged, and an acknowledgement while disconnected is
     * dropped.
     */
    private void sendResponseToServer(ResponsePacket response) {
        switch(response.packetType) {
            case Protocol.MESSAGE_MAN_SEND:
            case Protocol.MESSAGE_MAN_READ:
            case Protocol.ROOM_OUT:
            case Protocol.ROOM_JOIN:
                try {
                    if (conn.getState().toString().equals(Constants.HUB_CONNECTION_CONNECTED)) {
                        proxy.invoke("sendmessagecheck", response);

                    } else {
                        Log.i(TAG, "서버와 연결이 끊어졌습니다. ");
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
        }
    }

    /**
     * Shows a new-message notification when the message preference allows it, holding a CPU wake
     * lock for the whole check and build.
     */
    private void notifyMessageReceived(Message m, Room r) {
        SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(this);
        // Message, sound and vibrate preferences all default to true when unset.
        boolean isMessageNotify = preference.getBoolean(getString(R.string.preference_notification_message), true);
        if (isMessageNotify) {
            WakeLock.acquireCpuWakeLock(this);
            // A notification is suppressed only when the room screen is on top, the screen is
            // unlocked and that screen shows this message's room; if any of the three fails, it is
            // posted.
            if (!SystemUtils.getTopActivity(this).equals(Constants.ACTIVITY_ROOM)
                    || SystemUtils.isLockScreen(this) || !r.mRoomKey.equals(mGlobalState.mRoomData.mRoomKey)) {
                Intent i;

                // The tap target depends on whether the main activity's task is running:
                // RelationActivity if so, LoginActivity if not.
                if (SystemUtils.isTaskRunning(this, Constants.ACTIVITY_RELATION)) {
                    i = new Intent(this, RelationActivity.class);
                } else{
                    i = new Intent(this, LoginActivity.class);
                }

                // NEW_TASK and CLEAR_TASK start the target in a fresh task; the bundle carries the
                // room and sender so the target can open that room.
                i.setAction(Constants.ACTION_FROM_NOTIFICATION);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                Bundle bundle = new Bundle();
                bundle.putString("roomKey", r.mRoomKey);
                bundle.putString("memberCode", m.mMemberCode);
                bundle.putString("memberName", r.mMemberName);
                bundle.putString("profileUrl", m.mProfileUrl);
                bundle.putString("roomType", r.mRoomType);
                if (Constants.ROOM_TYPE_CONNECTIONS_GROUP.equals(r.mRoomType)) {
                    bundle.putString("connectionsGroupName", r.mRoomName);
                }
                i.putExtras(bundle);

                // The request code is fixed and FLAG_UPDATE_CURRENT is set, so the pending
                // intent's extras are replaced by the latest message's room.
                PendingIntent pi = PendingIntent.getActivity(this, 10010, i,  PendingIntent.FLAG_UPDATE_CURRENT);

                NotificationCompat.Builder mBuilder =
                        new NotificationCompat.Builder(this)
                                .setSmallIcon(R.mipmap.ic_launcher)
                                .setTicker(getString(R.string.received_new_message))
                                .setContentTitle(m.mMemberName)
                                .setContentText(m.mMessage)
                                .setAutoCancel(true);

                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)  {
                    mBuilder.setPriority(Notification.PRIORITY_MAX);
                }

                // Lights are always on; sound and vibration are added per preference, for example
                // with both enabled the value is LIGHTS | SOUND | VIBRATE.
                int defaults = 0;
                defaults = defaults | Notification.DEFAULT_LIGHTS;
                if (preference.getBoolean(getString(R.string.preference_sound), true)) {
                    defaults = defaults | Notification.DEFAULT_SOUND;
                }
                if (preference.getBoolean(getString(R.string.preference_vibrate), true)) {
                    defaults = defaults | Notification.DEFAULT_VIBRATE;
                }
                mBuilder.setDefaults(defaults);

                // 확장 Notification
                NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle();
                bigStyle.setBigContentTitle(m.mMemberName);
                bigStyle.bigText(m.mMessage);
                mBuilder.setStyle(bigStyle);


                mBuilder.setContentIntent(pi);
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                // The ID is fixed, so each new message replaces the previous notification instead
                // of adding another.
                notificationManager.notify(Constants.NOTIFICATION_ID_MESSAGE, mBuilder.build());
            }
            // Released on every path inside the preference branch, including when the notification
            // is suppressed.
            WakeLock.releaseCpuLock();
        }
    }


    private void performLogin(ResponsePacket r) {

        // A limit of -1 keeps trailing empty fields, so an empty profile URL still yields index 2.
        String[] responseUserDatas = r.Data.split("\u0018", -1);
        mGlobalState.mRoomData.mMyCode = responseUserDatas[0];
        mGlobalState.mRoomData.mMyName = responseUserDatas[1];
        mGlobalState.mRoomData.mMyProfileURL = responseUserDatas[2];

        // The offline request carries only its packet type.
        RequestPacket request = new RequestPacket();
        request.packetType = Protocol.OFFLINE_MESSAGE;
        sendMessageToBackend(request);
    }

    /**
     * Stores a chat message from another member, creates or updates its room, notifies the user
     * and bumps the launcher badge.
     */
    private void performReceivedMessage(ResponsePacket r) {

        // Expected field order: room key, message key, sender code, text, member count, unread
        // count, date, sender name, profile URL, room name, room type (indices 0 to 10).
        String[] responseData = r.Data.split("\u0018", -1);
        Log.i(TAG, "Received Message - Response data length: " + responseData.length);

        if (responseData.length != 0 && !responseData[0].isEmpty()) {
            // Echoes of the user's own messages are only logged; nothing is stored or notified for
            // them.
            if (mGlobalState.mRoomData.mMyCode.equals(responseData[2])) {
                Log.i(TAG, "My Message Received - my code: " + mGlobalState.mRoomData.mMyCode + "   receive code: " + responseData[2]);
            } else {
                Message m = new Message();
                m.mRoomKey = responseData[0];
                m.mMessageKey = responseData[1];
                m.mMemberCode = responseData[2];
                m.mMessage = responseData[3];
                m.mMemberCount = responseData[4];
                m.mUnreadCount = responseData[5];
                m.mDate = responseData[6];
                m.mMemberName = responseData[7];
                m.mProfileUrl = responseData[8];

                m.mIsMyMessage = false;
                m.mIsReadMe = false;

                Room room = new Room();
                room.mRoomKey = responseData[0];
                room.mOwnerCode = "";
                room.mMemberCode = "";
                // In single rooms the room's member name is the sender's name; in other rooms the
                // room name field is used.
                if (Constants.ROOM_TYPE_SINGLE.equals(responseData[10])) {
                    room.mMemberName = responseData[7];
                } else {
                    room.mMemberName = responseData[9];
                }
                room.mDate = responseData[6];
                room.mMessage = responseData[3];
                room.mUnReadCount = responseData[5];
                room.mRoomName = responseData[9];
                room.mRoomType = responseData[10];

                // The message is inserted before the room row is touched, so the content exists
                // whichever of update or create follows.
                mRoomHelper.insertRoomContent(m, false);

                // A null key on the queried room means no row exists for that key.
                Room dbRoom = mRoomHelper.queryRoom(room.mRoomKey);
                if (dbRoom.mRoomKey != null) {
                    mRoomHelper.updateRoom(room);
                } else {
                    // A room first seen here is created locally and a ROOM_INFO request is sent
                    // with the sender code; the reply fills in members through
                    // performReceivedRoomInfo.
                    mRoomHelper.createRoom(room, mGlobalState.mRoomData);

                    RequestPacket request = new RequestPacket();
                    request.packetType = Protocol.ROOM_INFO;
                    request.roomCode = m.mRoomKey;
                    request.Data = m.mMemberCode;
                    sendMessageToBackend(request);
                }

                // The notification is built from the room as parsed here, not from the row just
                // written.
                notifyMessageReceived(m, room);

                // The stored badge count is read, incremented and written back, then the same
                // value is pushed to the launcher, e.g. stored 4 becomes 5 in both places.
                int count = mRoomHelper.queryBadgeCount() + 1;
                mRoomHelper.updateBadgeCount(String.valueOf(count));

                // set badge to launcher
                Common.setBadgeCountToLauncher(this, count);
            }
        }
    }

    private void performReceivedRoomInfo(ResponsePacket r) {

        try {
            // Without a limit, trailing empty records are dropped.
            String[] responseArray = r.Data.split("\u0019");
    
            Log.i(TAG, "Received Room Info - Response array size: " + responseArray.length);
    
            if (responseArray.length != 0 && !responseArray[0].isEmpty()) {
                // Room fields used: 0 key, 1 name, 2 type, 3 owner code.
                String[] roomInfo = responseArray[0].split("\u0018");
                StringBuilder memberCode = new StringBuilder();
                StringBuilder memberName = new StringBuilder();
                for (int i=1 ; i<responseArray.length ; i++) {
                    String[] memberArray = responseArray[i].split("\u0018", -1);
                    memberCode.append(memberArray[0]);
                    memberCode.append(",");
                    memberName.append(memberArray[1]);
                    memberName.append(",");
                }
    
                // At least one member record is required; with none the builder is empty, the end
                // index is -1 and substring throws, ending the method through the catch below.
                String responseMemberCode = memberCode.toString().substring(0, memberCode.length()-1);
                String responseMemberName = memberName.toString().substring(0, memberName.length()-1);
                // Continuing the example, codes "A,B" give the key "TAB": "T" followed by the
                // codes with their commas removed.
                String tempRoomKey = "T" + responseMemberCode.replace(",", "");
    
                // If a room row exists under that derived key, the global room key is set to the
                // server's key and both keys go to updateRoomTempRoomKey.
                Room room = mRoomHelper.queryRoom(tempRoomKey);
                if (room.mRoomKey != null) {
                    mGlobalState.mRoomData.mRoomKey = roomInfo[0];
                    mRoomHelper.updateRoomTempRoomKey(tempRoomKey, mGlobalState.mRoomData);
                }
    
                Room room2 = new Room();
                room2.mRoomKey = roomInfo[0];
                room2.mMemberCode = responseMemberCode;
                room2.mMemberName = responseMemberName;
                // Only connections-group rooms keep the server's room name; all others are named
                // after their member list.
                if (Constants.ROOM_TYPE_CONNECTIONS_GROUP.equals(roomInfo[2])) {
                    room2.mRoomName = roomInfo[1];
                } else {
                    room2.mRoomName = responseMemberName;
                }
                room2.mOwnerCode = roomInfo[3];
                mRoomHelper.updateRoomResponseRoomInfo(room2);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void performReceivedRead(ResponsePacket r) {

        if (r.Result_Code.equals(Constants.RESPONSE_CODE_SUCCESS)) {
            String[] datas = r.Data.split("\u0019");

            Log.i(TAG, "Response array size: " + datas.length);
    
            for (int j = 0; j < datas.length; j++) {
                // Field 4 is compared with the user's own code to mark whether this read was the
                // user's own.
                String[] d = datas[j].split("\u0018", -1);

                if (d.length == 0 || d[0].isEmpty()) {
                } else {
                    String isMyRead;
                    if (mGlobalState.mRoomData.mMyCode.equals(d[4])) {
                        isMyRead = Constants.YES;
                    } else {
                        isMyRead = Constants.NO;
                    }
                    mRoomHelper.updateRoomContentReadMe(d[0], d[1], isMyRead, d[2]);
                }
            }
        }
    }

    /**
     * Handles a member leaving a room: logs an exit entry and removes that member from the stored
     * group room.
     */
    private void performReceivedRoomLeave(ResponsePacket r) {

        if (r.Result_Code.equals(Constants.RESPONSE_CODE_SUCCESS)) {
            String[] datas = r.Data.split("\u0019");

            Log.i(TAG, "Received Room leave - Response array size: " + datas.length);

            if (datas.length != 0 && !datas[0].isEmpty()) {
                // The first record holds room fields (0 key, 2 date), the second the leaving
                // member's code and name.
                String[] roomData = datas[0].split("\u0018");
                String[] memberData = datas[1].split("\u0018");

                // When the leaver is the user, nothing is changed here.
                if (! memberData[0].equals(mGlobalState.mRoomData.mMyCode)) {
                    Message m = new Message();
                    m.mRoomKey = roomData[0];
                    m.mMessageKey = Constants.CONTENT_TYPE_EXIT_ROOM;
                    m.mMemberCode = memberData[0];
                    m.mMemberName = memberData[1];
                    m.mDate = roomData[2];
                    m.mIsMyMessage = true;
                    m.mIsReadMe = true;

                    mRoomHelper.insertRoomContent(m, true);

                    // Member lists are edited only for group and connections-group rooms; other
                    // room types get just the exit entry.
                    Room room = mRoomHelper.queryRoom(roomData[0]);
                    if (Constants.ROOM_TYPE_GROUP.equals(room.mRoomType) || Constants.ROOM_TYPE_CONNECTIONS_GROUP.equals(room.mRoomType)) {
                        // With several members, the code is removed together with one neighbouring
                        // comma: in "A,B,C", removing B gives "A,C", and removing C (no "C,")
                        // falls to ",C" and gives "A,B".
                        String[] memberCodeArray = room.mMemberCode.split(",");
                        if (memberCodeArray.length > 1) {
                            room.mMemberCode = room.mMemberCode.replace(memberData[0] + ",", "");
                            room.mMemberCode = room.mMemberCode.replace("," + memberData[0], "");

                            room.mMemberName = room.mMemberName.replace(memberData[1] + ",", "");
                            room.mMemberName = room.mMemberName.replace("," + memberData[1], "");

                            room.mRoomName = room.mRoomName.replace(memberData[1] + ",", "");
                            room.mRoomName = room.mRoomName.replace("," + memberData[1], "");
                        } else {
                            // With a single member, the code and name are removed outright,
                            // leaving the lists empty.
                            room.mMemberCode = room.mMemberCode.replace(memberData[0], "");
                            room.mMemberName = room.mMemberName.replace(memberData[1], "");

                            room.mRoomName = room.mRoomName.replace(memberData[1], "");
                        }
                        mRoomHelper.updateRoomResponseRoomInfo(room);
                    }

                    // If a connections group loses its owner, the room is updated with
                    // ROOM_TYPE_GROUP as its type.
                    if (Constants.ROOM_TYPE_CONNECTIONS_GROUP.equals(room.mRoomType) && room.mOwnerCode.equals(memberData[0])) {
                        mRoomHelper.updateRoomForLeaveOwner(room.mRoomKey, room.mMemberName, Constants.ROOM_TYPE_GROUP);
                    }
                }
            }
        }
    }

    private void performReceivedRoomJoin(ResponsePacket r) {

        String[] responseArray = r.Data.split("\u0019");

        Log.i(TAG, "Received Room Join - Response array size: " + responseArray.length);

        if (responseArray.length != 0 && !responseArray[0].isEmpty()) {
            String[] roomInfo = responseArray[0].split("\u0018");
            StringBuilder memberCode = new StringBuilder();
            StringBuilder memberName = new StringBuilder();
            for (int i=1 ; i<responseArray.length ; i++) {
                String[] memberArray = responseArray[i].split("\u0018", -1);
                memberCode.append(memberArray[0]);
                memberCode.append(",");
                memberName.append(memberArray[1]);
                memberName.append(",");
            }

            // As in performReceivedRoomInfo, a reply with no member records makes substring throw;
            // here the exception reaches the message handler's catch.
            String responseMemberCode = memberCode.toString().substring(0, memberCode.length()-1);
            String responseMemberName = memberName.toString().substring(0, memberName.length()-1);

            Room room = mRoomHelper.queryRoom(roomInfo[0]);
            // When the stored member list is empty, the new lists are passed bare, e.g. "A,B";
            // otherwise they are passed with a leading comma, e.g. ",A,B".
            if (room.mMemberCode.isEmpty()) {
                mRoomHelper.updateRoomMember(roomInfo[0], roomInfo[1], responseMemberCode, responseMemberName);
            } else {
                mRoomHelper.updateRoomMember(roomInfo[0], roomInfo[1], "," + responseMemberCode, "," + responseMemberName);
            }

            // The invite entry lists all joined members in one content row, dated from room field
            // 3.
            Message m = new Message();
            m.mRoomKey = roomInfo[0];
            m.mMessageKey = Constants.CONTENT_TYPE_INVITE_ROOM;
            m.mMemberCode = responseMemberCode;
            m.mMemberName = responseMemberName;
            m.mDate = roomInfo[3];
            m.mIsMyMessage = true;
            m.mIsReadMe = true;

            mRoomHelper.insertRoomContent(m, true);
        }
    }

    /**
     * Every response, real or synthetic, reaches app receivers through this single action with the
     * packet as an extra.
     */
    private void performBroadcast(ResponsePacket r) {
        Intent broadcastIntent = new Intent(Constants.ACTION_RECEIVE_FROM_BACKEND);
        broadcastIntent.putExtra("responsePacket", r);
        sendBroadcast(broadcastIntent);
    }

    /**
     * Builds a failure response that mirrors the request's type, request value and room code, so
     * receivers can match it to what they sent.
     */
    private void performSendMessageFail(RequestPacket request) {
        ResponsePacket response = new ResponsePacket();
        response.packetType = request.packetType;
        response.Result_Code = Constants.RESPONSE_CODE_FAIL;
        response.requestValue = request.requestValue;
        response.roomCode = request.roomCode;

        performBroadcast(response);
    }

    /**
     * Only refreshes the top-level list; the packet itself is broadcast afterwards by the message
     * handler like every other packet.
     */
    private void performReceivedLeaveService(ResponsePacket r) {
        // update first level ui
        Intent broadcastIntent = new Intent(Constants.ACTION_UPDATE_FIRST_LEVEL_LIST);
        sendBroadcast(broadcastIntent);
    }


    /**
     * Sent on every connect and on a RELOGIN packet; its reply is handled by performLogin.
     */
    private void requestLogin() {
        String phoneNumber = Common.getLine1Number(getApplicationContext());
        String sAndroidID = SystemUtils.getDeviceSerialNumber();
        Version v = Common.getVersion(getApplicationContext());

        RequestPacket request = new RequestPacket();
        request.packetType = Protocol.LOGIN;
        request.Data = "1" + "\u0018" + phoneNumber + "\u0018" + v.mVersionCode + "\u0018" +
                "N" + "\u0019" + sAndroidID + "\u0019" + "1";

        sendMessageToBackend(request);
    }
}
